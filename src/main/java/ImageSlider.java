/*
 * Shows a vertical 0 to 255 slider whose thumb is painted as the given icon, using a Metal UI
 * delegate that reads the slider's size fields. The preferred height is 240 and the minimum height
 * is 120, and the width matches the icon image.
 */
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.plaf.metal.MetalSliderUI;

/**
 * Slider with an image as a thumb.
 */
final class ImageSlider extends JSlider
{
    private ImageIcon icon;
    private int width;
    private Dimension tallSize;
    private Dimension shortSize;
    /**
     * Constructor.
     */
    protected ImageSlider(ImageIcon icon)
    {
        super(SwingConstants.VERTICAL, 0x00, 0xff, 0x00);
        this.icon = icon;
        // Image.getWidth returns -1 when the width is not yet known, which would give negative
        // sizes.
        width = icon.getImage().getWidth(null);
        tallSize = new Dimension(width, 240);
        shortSize = new Dimension(width, 120);
        setUI(new ThumbSliderUI(this));
    }
    /**
     * Slider UI delegate.
     */
    static class ThumbSliderUI extends MetalSliderUI
    {
        private final ImageSlider imageSlider;
        /**
         * Constructor.
         */
        public ThumbSliderUI(ImageSlider imageSlider)
        {
            super();
            this.imageSlider = imageSlider;
        }
        public Dimension getPreferredVerticalSize()
        {
            return imageSlider.tallSize;
        }
        public Dimension getMinimumVerticalSize()
        {
            return imageSlider.shortSize;
        }
        protected int getThumbOverhang()
        {
            // For example, a 16-pixel-wide icon gives an overhang of 16 / 4 + 1 = 5.
            return (imageSlider.width / 4) + 1;
        }
        protected Dimension getThumbSize()
        {
            // The thumb is a square whose side equals the icon width.
            return new Dimension(imageSlider.width, imageSlider.width);
        }
        public void paintThumb(Graphics g)
        {
            // Shifting the origin lets the icon be drawn at 0, 0; translating back afterwards
            // keeps later painting from being offset.
            g.translate(thumbRect.x, thumbRect.y);
            imageSlider.icon.paintIcon(slider, g, 0, 0);
            g.translate(-thumbRect.x, -thumbRect.y);
        }
    }
}
