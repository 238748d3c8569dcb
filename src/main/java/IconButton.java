/*
 * Builds a button with no margin or border that shows one image normally and when disabled, and a
 * second image while pressed. The nested UI class draws the pressed image at the top-left corner
 * during a press.
 */
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.plaf.metal.MetalButtonUI;

class IconButton extends NoFocusButton {
    static class PressedIconUI extends MetalButtonUI {
        private final IconButton owner;

        public PressedIconUI(IconButton owner) {
            this.owner = owner;
        }

        protected void paintButtonPressed(Graphics g, AbstractButton b) {
            b.getPressedIcon().paintIcon(b, g, 0, 0);
        }
    }

    protected IconButton(ImageIcon icon, ImageIcon pressedIcon) {
        super(icon);
        // Reusing the normal image as the disabled image stops Swing from generating a greyed
        // copy.
        setDisabledIcon(icon);
        setPressedIcon(pressedIcon);
        setMargin(new Insets(0, 0, 0, 0));
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        setBorderPainted(false);
        setUI(new PressedIconUI(this));
    }
}
