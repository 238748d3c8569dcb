/*
 * Holds one toolbar button as a rectangle, whose position ButtonBar sets and whose size is the up
 * image's size, together with its label, group number and enabled, hovered and pressed flags. The
 * setters only change flags, and paint draws the image that matches them.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.ImageIcon;

final class ImageButton extends Rectangle
  {
    private String  label;
    private int     group;
    private Image   upImage;
    private Image   hoverImage;
    private Image   pressedImage;
    private Image   disabledImage;
    private boolean enabled;
    private boolean hovered;
    private boolean pressed;

    protected ImageButton(String aLabel,
                          int aGroup,
                          ImageIcon anImageUp,
                          ImageIcon anImageOver,
                          ImageIcon anImagePressed,
                          ImageIcon anImageDisabled)
      {
        label = aLabel;
        group = aGroup;
        upImage = anImageUp.getImage();
        hoverImage = anImageOver.getImage();
        pressedImage = anImagePressed.getImage();
        disabledImage = anImageDisabled.getImage();
        // The hit area comes from the up image alone; the other images are drawn at the same
        // top-left corner.
        width = upImage.getWidth(null);
        height = upImage.getHeight(null);
        enabled = true;
      }

    protected String getLabel()
      {
        return label;
      }

    protected int getGroup()
      {
        return group;
      }

    protected boolean isPressed()
      {
        return pressed;
      }

    protected void setPressed(boolean isPressed)
      {
        pressed = isPressed;
      }

    protected boolean isEnabled()
      {
        return enabled;
      }

    protected void setEnabled(boolean isEnabled)
      {
        enabled = isEnabled;
      }

    protected boolean isHovered()
      {
        return hovered;
      }

    protected void setHovered(boolean isHovered)
      {
        hovered = isHovered;
      }

    protected void paint(Graphics g2)
      {
        // Disabled wins over every other state, then pressed over hovered, so the up image shows
        // only when the button is enabled, not pressed and not hovered.
        g2.drawImage(enabled ? (pressed ? pressedImage : hovered ? hoverImage : upImage) : disabledImage, x, y, null);
      }
  }
