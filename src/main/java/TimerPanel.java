import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A component that renders a timer panel with a state image and numerical
 * digits, directly from bitmaps.
 */

final class TimerPanel extends JPanel {

    /**
     * The 10 digits (0 - 9) references.
     */
    private Image[] digitImages;

    /**
     * The state images references.
     */
    private Image[] stateImages;

    /**
     * The background image reference.
     */
    private Image background;

    /**
     * The current visible state image.
     */
    private Image stateImage;

    /**
     * The first digit for the minutes, currently visible.
     */
    private Image minuteTensImage;

    /**
     * The second digit for the minutes, currently visible.
     */
    private Image minuteOnesImage;

    /**
     * The first digit for the seconds, currently visible.
     */
    private Image secondTensImage;

    /**
     * The second digit for the seconds, currently visible.
     */
    private Image secondOnesImage;

    /**
     * The first digit for the hundredths of a second, currently visible.
     */
    private Image hundredthsTensImage;

    /**
     * The second digit for the hundredths of a second, currently visible.
     */
    private Image hundredthsOnesImage;

    /**
     * The colon separator symbol.
     */
    private Image colonImage;

    /**
     * A buffer that holds the rendered panel image.
     */
    private BufferedImage buffer;

    /**
     * The state image bounds.
     */
    private Rectangle stateBounds;

    /**
     * The first digit for the minutes image bounds.
     */
    private Rectangle minuteTensBounds;

    /**
     * The second digit for the minutes image bounds.
     */
    private Rectangle minuteOnesBounds;

    /**
     * The first digit of seconds image bounds.
     */
    private Rectangle secondTensBounds;

    /**
     * The second digit of seconds image bounds.
     */
    private Rectangle secondOnesBounds;

    /**
     * The first digit of hundredths image bounds.
     */
    private Rectangle hundredthsTensBounds;

    /**
     * The second digit of hundredths image bounds.
     */
    private Rectangle hundredthsOnesBounds;

    /**
     * The first colon separator bounds.
     */
    private Rectangle colonBounds1;

    /**
     * The second colon separator bounds.
     */
    private Rectangle colonBounds2;

    /**
     * The graphics setup for the buffer drawings.
     */
    private Graphics2D bufferGraphics;

    /**
     * Builds a new timer panel using the provided digit images, background,
     * state images and relative positions for the image insets.
     * 
     * @param backgroundImage the background image
     * @param colonImage the colon separator image
     * @param digits the digit images
     * @param states the state images
     * @param stateX the state image X inset
     * @param stateY the state image Y inset
     * @param characterGap the character gap
     * @param digitGap the digit gap
     */
    public TimerPanel(final ImageIcon backgroundImage, final ImageIcon colonImage, final ImageIcon[] digits,
            final ImageIcon[] states, final int stateX, final int stateY, final int characterGap, final int digitGap) {
        super();
        // The buffer drawn in paintComponent covers the panel, which is sized to it below, so
        // declaring the panel opaque lets Swing skip painting whatever lies behind it.
        setOpaque(true);
        this.background = backgroundImage.getImage();
        // Keep references to the target images.
        this.colonImage = colonImage.getImage();
        // Only the first ten icons are loaded, so digits needs at least ten entries, and entry i
        // must show digit i because showTime indexes this array by digit value.
        this.digitImages = new Image[digits.length];
        for (int i = 0; i < 10; i++) {
            this.digitImages[i] = digits[i].getImage();
        }
        this.stateImages = new Image[states.length];
        // Only the first three state icons are loaded, so states needs at least three entries.
        for (int i = 0; i < 3; i++) {
            this.stateImages[i] = states[i].getImage();
        }
        // State image area
        int currentX = stateX;
        int currentY = stateY;
        // Every cell in the row takes its height from the first state image, and every digit cell
        // takes the width of the zero image, so the images are expected to share those sizes.
        Image image = this.stateImages[0];
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        this.stateBounds = new Rectangle(currentX, currentY, imageWidth, imageHeight);
        // Minutes area
        currentX += imageWidth + characterGap;
        imageWidth = this.digitImages[0].getWidth(null);
        int colonWidth = this.colonImage.getWidth(null);
        this.minuteTensBounds = new Rectangle(currentX, currentY, imageWidth, imageHeight);
        currentX += imageWidth + digitGap;
        this.minuteOnesBounds = new Rectangle(currentX, currentY, imageWidth, imageHeight);
        currentX += imageWidth + digitGap;
        this.colonBounds1 = new Rectangle(currentX, currentY, colonWidth, imageHeight);
        currentX += colonWidth + digitGap;
        this.secondTensBounds = new Rectangle(currentX, currentY, imageWidth, imageHeight);
        currentX += imageWidth + digitGap;
        this.secondOnesBounds = new Rectangle(currentX, currentY, imageWidth, imageHeight);
        currentX += imageWidth + digitGap;
        this.colonBounds2 = new Rectangle(currentX, currentY, colonWidth, imageHeight);
        currentX += colonWidth + digitGap;
        this.hundredthsTensBounds = new Rectangle(currentX, currentY, imageWidth, imageHeight);
        currentX += imageWidth + digitGap;
        this.hundredthsOnesBounds = new Rectangle(currentX, currentY, imageWidth, imageHeight);
        // Background image area
        imageWidth = this.background.getWidth(null);
        imageHeight = this.background.getHeight(null);
        // An image compatible with the screen can be copied to the display on each repaint without
        // a pixel format conversion.
        this.buffer = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().createCompatibleImage(imageWidth, imageHeight);
        // Prepare the buffer graphics.
        this.bufferGraphics = this.buffer.createGraphics();
        // The hints favour speed over quality for the frequent digit redraws.
        this.bufferGraphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        this.bufferGraphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        // Set the panel size.
        setMinimumSize(new Dimension(imageWidth, imageHeight));
        setPreferredSize(new Dimension(imageWidth, imageHeight));
        setMaximumSize(new Dimension(imageWidth, imageHeight));
        setSize(new Dimension(imageWidth, imageHeight));
        // This must run last, because it needs the bounds and bufferGraphics set up above.
        drawStaticParts();
    }

    /**
     * Draws all the static elements of the timer panel, rendering the background
     * image and using zeros as starting digits.
     */
    private void drawStaticParts() {
        // Setting the current-image fields matters as much as the drawing, since setState and
        // showTime compare against them by reference to skip unchanged cells.
        this.stateImage = this.stateImages[0];
        // Draw initial state.
        this.minuteTensImage = this.minuteOnesImage = this.secondTensImage = this.secondOnesImage = this.hundredthsTensImage = this.hundredthsOnesImage = this.digitImages[0];
        // The background goes first so everything else draws over it. Later updates draw new
        // digits and states straight over the old ones without redrawing the background, so those
        // images need to cover their whole cell.
        this.bufferGraphics.drawImage(this.background, 0, 0, null);
        this.bufferGraphics.drawImage(this.colonImage, this.colonBounds1.x, this.colonBounds1.y, null);
        this.bufferGraphics.drawImage(this.colonImage, this.colonBounds2.x, this.colonBounds2.y, null);
        this.bufferGraphics.drawImage(this.stateImage, this.stateBounds.x, this.stateBounds.y, null);
        this.bufferGraphics.drawImage(this.minuteTensImage, this.minuteTensBounds.x, this.minuteTensBounds.y, null);
        this.bufferGraphics.drawImage(this.minuteOnesImage, this.minuteOnesBounds.x, this.minuteOnesBounds.y, null);
        this.bufferGraphics.drawImage(this.secondTensImage, this.secondTensBounds.x, this.secondTensBounds.y, null);
        this.bufferGraphics.drawImage(this.secondOnesImage, this.secondOnesBounds.x, this.secondOnesBounds.y, null);
        this.bufferGraphics.drawImage(this.hundredthsTensImage, this.hundredthsTensBounds.x, this.hundredthsTensBounds.y, null);
        this.bufferGraphics.drawImage(this.hundredthsOnesImage, this.hundredthsOnesBounds.x, this.hundredthsOnesBounds.y, null);
    }

    /**
     * Sets the timer state.
     * 
     * @param state a state value (must match one of the specified state image
     *        indexes)
     */
    public void setState(final int state) {
        // state must be a valid index into stateImages, or an ArrayIndexOutOfBoundsException is
        // thrown. The reference check skips both the redraw and the repaint when the state is
        // unchanged.
        if (this.stateImage == this.stateImages[state]) {
            return;
        }
        this.stateImage = this.stateImages[state];
        this.bufferGraphics.drawImage(this.stateImage, this.stateBounds.x, this.stateBounds.y, null);
        // Only the state cell is marked for repainting.
        repaint(this.stateBounds);
    }

    /**
     * Sets the text shown in the timer ("mm:ss.hh") for the specified amount of
     * milliseconds.
     * 
     * @param millis amount of milliseconds
     */
    public void showTime(final double millis) {
        // This converts to whole hundredths, rounding half up. For example, 754326.4 ms gives
        // 75433, which splits into 754 s and 33 hundredths, then 12 min 34 s, shown as 12:34.33.
        // millis must not be negative, since negative remainders would index digitImages below
        // zero.
        int totalHundredths = (int) Math.round(millis / 10);
        int seconds = totalHundredths / 100;
        int minutes;
        int hundredths = totalHundredths % 100;
        minutes = seconds / 60;
        seconds = seconds % 60;
        // Minutes wrap at 60, so only the minutes past the hour are shown; 3600000 ms displays as
        // 00:00.00.
        minutes = minutes % 60;
        // Compute digits.
        int minutesTens = minutes / 10;
        // This is the same as minutes % 10 for the non-negative values used here.
        int minutesOnes = minutes - minutesTens * 10;
        int secondsTens = seconds / 10;
        int secondsOnes = seconds - secondsTens * 10;
        int hundredthsTens = hundredths / 10;
        int hundredthsOnes = hundredths - hundredthsTens * 10;
        // Possible change area.
        Rectangle changes = new Rectangle();
        // A digit is redrawn only when its image reference changes, so an unchanged digit costs
        // nothing per call.
        if (this.minuteTensImage != this.digitImages[minutesTens]) {
            this.minuteTensImage = this.digitImages[minutesTens];
            this.bufferGraphics.drawImage(this.minuteTensImage, this.minuteTensBounds.x, this.minuteTensBounds.y, null);
            changes.add(this.minuteTensBounds);
        }
        if (this.minuteOnesImage != this.digitImages[minutesOnes]) {
            this.minuteOnesImage = this.digitImages[minutesOnes];
            this.bufferGraphics.drawImage(this.minuteOnesImage, this.minuteOnesBounds.x, this.minuteOnesBounds.y, null);
            changes.add(this.minuteOnesBounds);
        }
        if (this.secondTensImage != this.digitImages[secondsTens]) {
            this.secondTensImage = this.digitImages[secondsTens];
            this.bufferGraphics.drawImage(this.secondTensImage, this.secondTensBounds.x, this.secondTensBounds.y, null);
            changes.add(this.secondTensBounds);
        }
        if (this.secondOnesImage != this.digitImages[secondsOnes]) {
            this.secondOnesImage = this.digitImages[secondsOnes];
            this.bufferGraphics.drawImage(this.secondOnesImage, this.secondOnesBounds.x, this.secondOnesBounds.y, null);
            changes.add(this.secondOnesBounds);
        }
        if (this.hundredthsTensImage != this.digitImages[hundredthsTens]) {
            this.hundredthsTensImage = this.digitImages[hundredthsTens];
            this.bufferGraphics.drawImage(this.hundredthsTensImage, this.hundredthsTensBounds.x, this.hundredthsTensBounds.y, null);
            changes.add(this.hundredthsTensBounds);
        }
        if (this.hundredthsOnesImage != this.digitImages[hundredthsOnes]) {
            this.hundredthsOnesImage = this.digitImages[hundredthsOnes];
            this.bufferGraphics.drawImage(this.hundredthsOnesImage, this.hundredthsOnesBounds.x, this.hundredthsOnesBounds.y, null);
            changes.add(this.hundredthsOnesBounds);
        }
        // Only the changed areas are updated.
        repaint(changes);
    }

    /**
     * Draws the panel.
     * 
     * @param g the graphics reference
     */
    public void paintComponent(final Graphics g) {
        // The buffer is copied unscaled at the origin, and Swing clips this to the area requested
        // through repaint.
        g.drawImage(this.buffer, 0, 0, null);
    }

}
