/*
 * Renders a status strip off-screen. componentResized tiles the edge and tile images into a
 * background, copies that into a buffer and draws the current text or counter on top, and
 * paintComponent only blits the buffer. The constructor pre-renders one image per digit plus the
 * parentheses and comma and fixes their positions, so a counter update is a few image copies
 * rather than text drawing. setText and setTime both draw through bufferGraphics, which exists
 * only after a resize with positive size, so that resize must come first.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel that paints a tiled strip carrying either a free text message or a fixed "(dddd,dddd)"
 * counter. All drawing goes into an off-screen buffer, and paintComponent only copies it. The
 * showingText flag is true while text is shown and false while the counter is shown.
 */
class TimeDisplay extends JPanel implements ComponentListener {
    private Image leftEdge;
    private Image rightEdge;
    private Image tileImage;
    /**
     * background holds the tiled strip alone and is copied back under the text or counter to erase
     * them. buffer holds the finished picture that paintComponent copies.
     */
    private BufferedImage background;
    private BufferedImage buffer;
    /**
     * Created with each new buffer in componentResized, with the text color and font already set,
     * so setText and drawText draw without setting them.
     */
    private Graphics2D bufferGraphics;
    private int leftEdgeWidth;
    private int rightEdgeWidth;
    private int tileWidth;
    /**
     * The width seen at the previous resize, starting at 0. A larger new width reallocates both
     * images, and a smaller one reuses them.
     */
    private int lastWidth;
    /**
     * The tile image height, used as the height of both images and as the fixed height in every
     * size hint.
     */
    private int imageHeight;
    /**
     * Top-left of the text and counter area in panel coordinates. originX is also the right margin
     * of textRect.
     */
    private int originX;
    private int originY;
    /**
     * Indexed by digit value 0 to 9. The counter fields below point into this array, so comparing
     * references tells whether a digit's value changed.
     */
    private BufferedImage[] digitImages;
    /**
     * The image currently shown at each counter position: digit0 to digit3 for whole seconds and
     * digit4 to digit7 for the frame-rate value.
     */
    private BufferedImage digit0;
    private BufferedImage digit1;
    private BufferedImage digit2;
    private BufferedImage digit3;
    private BufferedImage digit4;
    private BufferedImage digit5;
    private BufferedImage digit6;
    private BufferedImage digit7;
    private BufferedImage openParenImage;
    private BufferedImage closeParenImage;
    private BufferedImage commaImage;
    /**
     * Positions of the counter cells, laid out once in buildImages and never changed by resizing.
     */
    private Rectangle digit0Rect;
    private Rectangle digit1Rect;
    private Rectangle digit2Rect;
    private Rectangle digit3Rect;
    private Rectangle digit4Rect;
    private Rectangle digit5Rect;
    private Rectangle digit6Rect;
    private Rectangle digit7Rect;
    private Rectangle openParenRect;
    private Rectangle commaRect;
    private Rectangle closeParenRect;
    /**
     * The strip that is erased and redrawn when text changes or the display switches mode. Its
     * height is the font line height, and its width is reset on every resize.
     */
    private Rectangle textRect;
    private Font font;
    private Color textColor;
    private String currentText;
    private String defaultText;
    /**
     * Starts false, so the first resize shows the all-zero counter rather than defaultText.
     */
    private boolean showingText;

    public TimeDisplay(ImageIcon leftEdgeIcon, ImageIcon rightEdgeIcon, ImageIcon tileIcon,
                       Font font, Color textColor, String defaultText,
                       int originX, int originY) {
        super();
        setOpaque(true);
        addComponentListener(this);
        this.leftEdge = leftEdgeIcon.getImage();
        this.rightEdge = rightEdgeIcon.getImage();
        this.tileImage = tileIcon.getImage();
        this.font = font;
        this.textColor = textColor;
        this.defaultText = defaultText;
        this.currentText = defaultText;
        this.originX = originX;
        this.originY = originY;
        this.leftEdgeWidth = this.leftEdge.getWidth(null);
        this.rightEdgeWidth = this.rightEdge.getWidth(null);
        this.tileWidth = this.tileImage.getWidth(null);
        this.imageHeight = this.tileImage.getHeight(null);
        // The minimum width fits both caps and one tile. Every size hint pins the height to the
        // tile height, while the preferred and maximum widths are large so a layout can stretch
        // the strip.
        setMinimumSize(new Dimension(this.leftEdgeWidth + this.rightEdgeWidth + this.tileWidth,
                                     this.imageHeight));
        setPreferredSize(new Dimension(2048, this.imageHeight));
        setMaximumSize(new Dimension(0x10000, this.imageHeight));
        // Glyph cells are filled with the panel's background color as it is now, so a later
        // setBackground does not change them.
        buildImages();
    }

    private void buildImages() {
        // Uses no transform, antialiasing and integer metrics. Ascent and height are rounded to
        // whole pixels for the cell size and the baseline.
        FontRenderContext renderContext = new FontRenderContext(null, true, false);
        LineMetrics metrics = this.font.getLineMetrics("ABC123(,.)", renderContext);
        int ascent = Math.round(metrics.getAscent());
        int lineHeight = Math.round(metrics.getHeight());
        // Every cell takes the width of "8", so the counter is laid out in fixed-width cells, even
        // for narrower characters such as the comma.
        java.awt.geom.Rectangle2D digitBounds = this.font.getStringBounds("8", renderContext);
        int digitWidth = (int) Math.round(digitBounds.getWidth());
        this.textRect = new Rectangle(this.originX, this.originY, 0, lineHeight);
        java.awt.GraphicsConfiguration graphicsConfig = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
        this.digitImages = new BufferedImage[10];
        // Each cell is filled with the solid background color, not the tiled image. The glyph is
        // drawn at the rounded ascent so baselines match across cells.
        for (int i = 0; i < 10; i++) {
            this.digitImages[i] = graphicsConfig.createCompatibleImage(digitWidth, lineHeight);
            Graphics2D g = this.digitImages[i].createGraphics();
            g.setColor(getBackground());
            g.fillRect(0, 0, digitWidth, lineHeight);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(this.textColor);
            g.setFont(this.font);
            g.drawString(""+i, 0, ascent);
        }
        // Every position starts at the zero image, so the counter reads (0000,0000) until setTime
        // changes it.
        this.digit6 = this.digitImages[0];
        this.digit5 = this.digitImages[0];
        this.digit4 = this.digitImages[0];
        this.digit3 = this.digitImages[0];
        this.digit7 = this.digitImages[0];
        this.digit2 = this.digitImages[0];
        this.digit1 = this.digitImages[0];
        this.digit0 = this.digitImages[0];
        this.openParenImage = graphicsConfig.createCompatibleImage(digitWidth, lineHeight);
        Graphics2D g = this.openParenImage.createGraphics();
        g.setColor(getBackground());
        g.fillRect(0, 0, digitWidth, lineHeight);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(this.textColor);
        g.setFont(this.font);
        g.drawString("(", 0, ascent);
        this.commaImage = graphicsConfig.createCompatibleImage(digitWidth, lineHeight);
        g = this.commaImage.createGraphics();
        g.setColor(getBackground());
        g.fillRect(0, 0, digitWidth, lineHeight);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(this.textColor);
        g.setFont(this.font);
        g.drawString(",", 0, ascent);
        this.closeParenImage = graphicsConfig.createCompatibleImage(digitWidth, lineHeight);
        g = this.closeParenImage.createGraphics();
        g.setColor(getBackground());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
        g.fillRect(0, 0, digitWidth, lineHeight);
        g.setColor(this.textColor);
        g.setFont(this.font);
        g.drawString(")", 0, ascent);
        // Lays out the cells left to right from the origin. Example: with digit width 7 and
        // originX 4, the open parenthesis sits at 4, the seconds digits at 11, 18, 25 and 32, the
        // comma at 39, the frame-rate digits at 46, 53, 60 and 67, and the close parenthesis at
        // 74.
        int left = this.originX;
        int top = this.originY;
        int parenWidth = this.openParenImage.getWidth(null);
        int closeWidth = this.closeParenImage.getWidth(null);
        int commaWidth = this.commaImage.getWidth(null);
        int digitW = this.digitImages[0].getWidth(null);
        int height = this.openParenImage.getHeight(null);
        this.openParenRect = new Rectangle(left, top, parenWidth, height);
        left += parenWidth;
        this.digit0Rect = new Rectangle(left, top, digitW, height);
        left += digitW;
        this.digit1Rect = new Rectangle(left, top, digitW, height);
        left += digitW;
        this.digit2Rect = new Rectangle(left, top, digitW, height);
        left += digitW;
        this.digit3Rect = new Rectangle(left, top, digitW, height);
        left += digitW;
        this.commaRect = new Rectangle(left, top, commaWidth, height);
        left += commaWidth;
        this.digit4Rect = new Rectangle(left, top, digitW, height);
        left += digitW;
        this.digit5Rect = new Rectangle(left, top, digitW, height);
        left += digitW;
        this.digit6Rect = new Rectangle(left, top, digitW, height);
        left += digitW;
        this.digit7Rect = new Rectangle(left, top, digitW, height);
        left += digitW;
        this.closeParenRect = new Rectangle(left, top, closeWidth, height);
    }

    public void setText(String text) {
        // Null falls back to defaultText. Drawing is skipped only when text is already showing
        // with the same string; coming from the counter always redraws.
        if (text == null) {
            text = this.defaultText;
        }
        if (this.showingText && this.currentText.equals(text)) {
            return;
        }
        this.currentText = text;
        // The clip lets a full background copy erase only the text strip and leave the rest of the
        // buffer untouched. The clip stays in effect after this call until componentResized clears
        // it.
        this.bufferGraphics.setClip(this.textRect);
        this.bufferGraphics.drawImage(this.background, 0, 0, null);
        // The baseline sits font.getSize() pixels below originY. drawText uses the same offset, so
        // a resize redraws the text in the same place.
        this.bufferGraphics.drawString(text, this.originX,
                                       this.originY + this.font.getSize());
        repaint(this.textRect);
        this.showingText = true;
    }

    public void setTime(double seconds, double fps) {
        // The int casts truncate toward zero, and the clamps keep both values within 0 to 9999 so
        // each fits four cells. Example: seconds 12.9 and fps 30.0 show (0012,0030), and seconds
        // -3 shows 0000.
        int secondsInt = (int) seconds;
        int fpsInt = (int) fps;
        if (secondsInt < 0) {
            secondsInt = 0;
        }
        if (secondsInt > 9999) {
            secondsInt = 9999;
        }
        if (fpsInt < 0) {
            fpsInt = 0;
        }
        if (fpsInt > 9999) {
            fpsInt = 9999;
        }
        // Splits each value into four decimal digits. For example, 1234 gives secondsThousands 1,
        // secondsHundreds 2, secondsTens 3, and leaves 4 in secondsInt.
        int secondsThousands = secondsInt / 1000;
        secondsInt -= secondsThousands * 1000;
        int secondsHundreds = secondsInt / 100;
        secondsInt -= secondsHundreds * 100;
        int secondsTens = secondsInt / 10;
        secondsInt -= secondsTens * 10;
        int fpsThousands = fpsInt / 1000;
        fpsInt -= fpsThousands * 1000;
        int fpsHundreds = fpsInt / 100;
        fpsInt -= fpsHundreds * 100;
        int fpsTens = fpsInt / 10;
        fpsInt -= fpsTens * 10;
        // Coming from text, every position is reassigned and the whole strip is erased and
        // redrawn, because the text may have covered any cell.
        if (this.showingText) {
            this.digit0 = this.digitImages[secondsThousands];
            this.digit1 = this.digitImages[secondsHundreds];
            this.digit2 = this.digitImages[secondsTens];
            this.digit3 = this.digitImages[secondsInt];
            this.digit4 = this.digitImages[fpsThousands];
            this.digit5 = this.digitImages[fpsHundreds];
            this.digit6 = this.digitImages[fpsTens];
            this.digit7 = this.digitImages[fpsInt];
            this.bufferGraphics.setClip(this.textRect);
            this.bufferGraphics.drawImage(this.background, 0, 0, null);
            drawDigits();
            repaint(this.textRect);
            this.showingText = false;
        } else {
            // When the counter is already showing, only cells whose image changed are drawn. Each
            // cell image is filled edge to edge, so drawing it over its own rectangle replaces the
            // old digit with no background copy.
            Rectangle dirtyRect = null;
            if (this.digit0 != this.digitImages[secondsThousands]) {
                this.digit0 = this.digitImages[secondsThousands];
                this.bufferGraphics.drawImage(this.digit0, this.digit0Rect.x, this.digit0Rect.y, null);
                if (dirtyRect == null) {
                    dirtyRect = this.digit0Rect;
                } else {
                    dirtyRect.add(this.digit0Rect);
                }
            }
            if (this.digit1 != this.digitImages[secondsHundreds]) {
                this.digit1 = this.digitImages[secondsHundreds];
                this.bufferGraphics.drawImage(this.digit1, this.digit1Rect.x, this.digit1Rect.y, null);
                if (dirtyRect == null) {
                    dirtyRect = this.digit1Rect;
                } else {
                    dirtyRect.add(this.digit1Rect);
                }
            }
            if (this.digit2 != this.digitImages[secondsTens]) {
                this.digit2 = this.digitImages[secondsTens];
                this.bufferGraphics.drawImage(this.digit2, this.digit2Rect.x, this.digit2Rect.y, null);
                if (dirtyRect == null) {
                    dirtyRect = this.digit2Rect;
                } else {
                    dirtyRect.add(this.digit2Rect);
                }
            }
            if (this.digit3 != this.digitImages[secondsInt]) {
                this.digit3 = this.digitImages[secondsInt];
                this.bufferGraphics.drawImage(this.digit3, this.digit3Rect.x, this.digit3Rect.y, null);
                if (dirtyRect == null) {
                    dirtyRect = this.digit3Rect;
                } else {
                    dirtyRect.add(this.digit3Rect);
                }
            }
            if (this.digit4 != this.digitImages[fpsThousands]) {
                this.digit4 = this.digitImages[fpsThousands];
                this.bufferGraphics.drawImage(this.digit4, this.digit4Rect.x, this.digit4Rect.y, null);
                if (dirtyRect == null) {
                    dirtyRect = this.digit4Rect;
                } else {
                    dirtyRect.add(this.digit4Rect);
                }
            }
            if (this.digit5 != this.digitImages[fpsHundreds]) {
                this.digit5 = this.digitImages[fpsHundreds];
                this.bufferGraphics.drawImage(this.digit5, this.digit5Rect.x, this.digit5Rect.y, null);
                if (dirtyRect == null) {
                    dirtyRect = this.digit5Rect;
                } else {
                    dirtyRect.add(this.digit5Rect);
                }
            }
            if (this.digit6 != this.digitImages[fpsTens]) {
                this.digit6 = this.digitImages[fpsTens];
                this.bufferGraphics.drawImage(this.digit6, this.digit6Rect.x, this.digit6Rect.y, null);
                if (dirtyRect == null) {
                    dirtyRect = this.digit6Rect;
                } else {
                    dirtyRect.add(this.digit6Rect);
                }
            }
            if (this.digit7 != this.digitImages[fpsInt]) {
                this.digit7 = this.digitImages[fpsInt];
                this.bufferGraphics.drawImage(this.digit7, this.digit7Rect.x, this.digit7Rect.y, null);
                if (dirtyRect == null) {
                    dirtyRect = this.digit7Rect;
                } else {
                    dirtyRect.add(this.digit7Rect);
                }
            }
            // No repaint is requested when no digit changed.
            if (dirtyRect != null) {
                repaint(dirtyRect);
            }
        }
    }

    /**
     * Used by componentResized after the background copy, with the same baseline offset as
     * setText.
     */
    private void drawText() {
        this.bufferGraphics.drawString(this.currentText, this.originX, this.originY + this.font.getSize());
    }

    /**
     * Draws all eleven cells at their fixed rectangles. The punctuation images never change; only
     * the digit fields vary.
     */
    private void drawDigits() {
        this.bufferGraphics.drawImage(this.openParenImage, this.openParenRect.x, this.openParenRect.y, null);
        this.bufferGraphics.drawImage(this.digit0, this.digit0Rect.x, this.digit0Rect.y, null);
        this.bufferGraphics.drawImage(this.digit1, this.digit1Rect.x, this.digit1Rect.y, null);
        this.bufferGraphics.drawImage(this.digit2, this.digit2Rect.x, this.digit2Rect.y, null);
        this.bufferGraphics.drawImage(this.digit3, this.digit3Rect.x, this.digit3Rect.y, null);
        this.bufferGraphics.drawImage(this.commaImage, this.commaRect.x, this.commaRect.y, null);
        this.bufferGraphics.drawImage(this.digit4, this.digit4Rect.x, this.digit4Rect.y, null);
        this.bufferGraphics.drawImage(this.digit5, this.digit5Rect.x, this.digit5Rect.y, null);
        this.bufferGraphics.drawImage(this.digit6, this.digit6Rect.x, this.digit6Rect.y, null);
        this.bufferGraphics.drawImage(this.digit7, this.digit7Rect.x, this.digit7Rect.y, null);
        this.bufferGraphics.drawImage(this.closeParenImage, this.closeParenRect.x, this.closeParenRect.y, null);
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentResized(ComponentEvent e) {
        int width = getWidth();
        int height = getHeight();
        // Image creation rejects a zero width or height, so such resize events are ignored.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Images are reallocated only when the width grows past the last one. Example: widths 300,
        // 200 and 250 reallocate at 300, reuse at 200, then reallocate at 250, because lastWidth
        // dropped to 200. The buffer height is always the tile height, whatever the panel height.
        if (this.lastWidth < width) {
            java.awt.GraphicsConfiguration graphicsConfig = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration();
            this.buffer = graphicsConfig.createCompatibleImage(width, this.imageHeight);
            this.background = graphicsConfig.createCompatibleImage(width, this.imageHeight);
            if (this.bufferGraphics != null) {
                // The old graphics context is disposed before it is replaced, which releases its
                // resources.
                this.bufferGraphics.dispose();
            }
            this.bufferGraphics = this.buffer.createGraphics();
            this.bufferGraphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                                                 RenderingHints.VALUE_RENDER_SPEED);
            this.bufferGraphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                                                 RenderingHints.VALUE_COLOR_RENDER_SPEED);
            this.bufferGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                                 RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            this.bufferGraphics.setColor(this.textColor);
            this.bufferGraphics.setFont(this.font);
        }
        this.lastWidth = width;
        // Tiles from just after the left cap while x is short of the right cap, then draws the
        // right cap over any overhang. Example: caps 10 wide, a tile 20 wide and width 105 place
        // tiles at 10, 30, 50, 70 and 90, then the right cap at 95 overwrites the last tile past
        // 95.
        Graphics2D g = this.background.createGraphics();
        int x = 0;
        g.drawImage(this.leftEdge, x, 0, null);
        x += this.leftEdgeWidth;
        while (x < this.lastWidth - this.rightEdgeWidth) {
            g.drawImage(this.tileImage, x, 0, null);
            x += this.tileWidth;
        }
        g.drawImage(this.rightEdge, this.lastWidth - this.rightEdgeWidth, 0, null);
        g.dispose();
        // Leaves originX free on both sides; for example, width 200 and originX 6 give 188.
        this.textRect.width = width - 2 * this.originX;
        // The whole background is copied, not just the strip that setText clipped to.
        this.bufferGraphics.setClip(null);
        this.bufferGraphics.drawImage(this.background, 0, 0, null);
        if (this.showingText) {
            drawText();
        } else {
            drawDigits();
        }
        // Repaints the whole panel, because the entire buffer was redrawn.
        repaint();
    }

    public void paintComponent(Graphics g) {
        g.drawImage(this.buffer, 0, 0, null);
    }
}
