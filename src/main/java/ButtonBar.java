/*
 * Draws a horizontal toolbar whose background is a left cap, a tiled middle image and a right cap,
 * with image buttons placed left to right on top of it. Mouse input on the bar becomes
 * ActionEvents whose command is the clicked button's label. componentResized paints the background
 * and every button into a back buffer, and paintComponent only copies that buffer to the screen.
 * repaintButton redraws one button in the buffer and copies just its area. Mouse motion sets the
 * hovered button, press and release change the pressed state, and buttons sharing a non-zero group
 * act like radio buttons. Buttons added after the last resize are not in the buffer until the next
 * resize or a repaintButton call on them.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class ButtonBar extends JPanel implements MouseListener, MouseMotionListener, ComponentListener
  {
    private Image         leftImage;
    private Image         rightImage;
    private Image         middleImage;
    private BufferedImage backBuffer;
    private int           leftWidth;
    private int           rightWidth;
    private int           middleWidth;
    /**
     * Width the background was last drawn for; a new back buffer is made whenever the bar becomes
     * wider than this.
     */
    private int           bufferWidth;
    private int           barHeight;
    private int           spacing;
    private int           buttonGap;
    /**
     * X where the next button's leading gap begins; it starts at marginLeft, and addButton and
     * addSpacing advance it.
     */
    private int           nextX;
    private int           marginLeft;
    private int           marginTop;
    /**
     * Enabled button under the mouse, or null; only updateHover changes it.
     */
    private ImageButton   hoverButton;
    private ImageButton   pressedButton;
    /**
     * Pressed state that pressedButton had before the current press, which mouseReleased uses to
     * decide whether a grouped button dragged off should spring back.
     */
    private boolean       wasPressed;
    private ArrayList     buttons;
    private ArrayList     actionListeners;

    public ButtonBar(ImageIcon aLeftImage, ImageIcon aRightImage, ImageIcon aMiddleImage,
                     int aMarginLeft, int aMarginTop, int aGap, int aSpacing)
      {
        super();
        setOpaque(true);
        addComponentListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);

        leftImage = aLeftImage.getImage();
        rightImage = aRightImage.getImage();
        middleImage = aMiddleImage.getImage();
        leftWidth = leftImage.getWidth(null);
        rightWidth = rightImage.getWidth(null);
        middleWidth = middleImage.getWidth(null);
        barHeight = middleImage.getHeight(null);
        // The minimum size fits both caps and one middle tile; the large preferred and maximum
        // widths let layouts stretch the bar, while the height stays the middle image's height.
        setMinimumSize(new Dimension(leftWidth + rightWidth + middleWidth, barHeight));
        setPreferredSize(new Dimension(2048, barHeight));
        setMaximumSize(new Dimension(65536, barHeight));
        buttons = new ArrayList();
        actionListeners = new ArrayList();

        marginLeft = aMarginLeft;
        marginTop = aMarginTop;
        buttonGap = aGap;
        spacing = aSpacing;
        nextX = marginLeft;
      }

    public void addButton(String aLabel,
                          ImageIcon anImageUp,
                          ImageIcon anImageOver,
                          ImageIcon anImagePressed,
                          ImageIcon anImageDisabled)
      {
        addButton(aLabel, 0, anImageUp, anImageOver, anImagePressed, anImageDisabled);
      }

    public void addButton(String aLabel,
                          int aGroup,
                          ImageIcon anImageUp,
                          ImageIcon anImageOver,
                          ImageIcon anImagePressed,
                          ImageIcon anImageDisabled)
      {
        ImageButton btn = new ImageButton(aLabel, aGroup, anImageUp, anImageOver, anImagePressed, anImageDisabled);

        // Each button is preceded by the gap, so with marginLeft 4, gap 2 and 30-wide buttons the
        // first sits at x 6 and the second at x 38, both at y marginTop.
        nextX += buttonGap;
        btn.setLocation(nextX, marginTop);
        nextX += btn.width;
        buttons.add(btn);
      }

    public void addSpacing()
      {
        nextX += spacing;
      }

    public void setButtonEnabled(String aLabel, boolean isEnabled)
      {
        for (int i = 0; i < buttons.size(); i++)
          {
            ImageButton btn = (ImageButton)buttons.get(i);

            // Only the first button with this label is changed; a label that matches no button
            // does nothing.
            if (aLabel.equals(btn.getLabel()))
              {
                btn.setEnabled(isEnabled);
                repaintButton(btn);
                break;
              }
          }
      }

    /**
     * Presses the labelled button of aGroup and releases any other pressed button in that group,
     * repainting each change; if the labelled button is already pressed the method returns at
     * once, leaving the buttons after it unchecked.
     */
    public void updateGroup(String aLabel, int aGroup)
      {
        for (int i = 0; i < buttons.size(); i++)
          {
            ImageButton btn = (ImageButton)buttons.get(i);

            if (btn.getGroup() == aGroup)
              {
                if (btn.getLabel().equals(aLabel))
                  {
                    if (btn.isPressed()) return;

                    btn.setPressed(true);
                    repaintButton(btn);
                  }
                else if (btn.isPressed())
                  {
                    btn.setPressed(false);
                    repaintButton(btn);
                  }
              }
          }
      }

    public void addActionListener(ActionListener aListener)
      {
        actionListeners.add(aListener);
      }

    public void removeActionListener(ActionListener aListener)
      {
        actionListeners.remove(aListener);
      }

    /**
     * Returns the label of the first button whose rectangle holds the point, disabled buttons
     * included, or null when none does.
     */
    public String getButtonAt(int anX, int aY)
      {
        for (int i = 0; i < buttons.size(); i++)
          {
            ImageButton btn = (ImageButton)buttons.get(i);

            if (btn.contains(anX, aY)) return btn.getLabel();
          }

        return null;
      }

    public void mouseClicked(MouseEvent anEvent)
      {
      }

    public void mouseEntered(MouseEvent anEvent)
      {
      }

    public void mouseExited(MouseEvent anEvent)
      {
      }

    public void mouseMoved(MouseEvent anEvent)
      {
        updateHover(anEvent.getX(), anEvent.getY());
      }

    public void mouseDragged(MouseEvent anEvent)
      {
        updateHover(anEvent.getX(), anEvent.getY());
      }

    public void mousePressed(MouseEvent anEvent)
      {
        // Only a left press starts a press, and only on the button updateHover picked, which must
        // have been enabled when it was picked.
        if (SwingUtilities.isLeftMouseButton(anEvent) && hoverButton != null)
          {
            wasPressed = hoverButton.isPressed();
            hoverButton.setPressed(true);
            pressedButton = hoverButton;
            repaintButton(pressedButton);
          }
      }

    public void mouseReleased(MouseEvent anEvent)
      {
        // A click counts only when the release happens over the same button that was pressed; the
        // release itself may come from any mouse button.
        if (hoverButton != null && hoverButton == pressedButton)
          {
            int grp = pressedButton.getGroup();

            // grouped buttons stay pressed and release the previously pressed one of their group
            if (grp > 0)
              {
                for (int i = 0; i < buttons.size(); i++)
                  {
                    ImageButton btn = (ImageButton)buttons.get(i);

                    // Only the first other pressed button of the group is released, then the loop
                    // stops.
                    if (btn != pressedButton && btn.getGroup() == grp && btn.isPressed())
                      {
                        btn.setPressed(false);
                        repaintButton(btn);
                        break;
                      }
                  }
              }
            else
              {
                hoverButton.setPressed(false);
                repaintButton(hoverButton);
              }

            if (actionListeners.size() > 0)
              {
                // The button's label becomes the action command, and listeners are called in the
                // order they were added, on the thread delivering the mouse event.
                ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, hoverButton.getLabel());

                for (int i = 0; i < actionListeners.size(); i++)
                  {
                    ((ActionListener)actionListeners.get(i)).actionPerformed(evt);
                  }
              }
          }

        // Released elsewhere, a plain button, or a grouped one that was not pressed before, springs
        // back.
        if (pressedButton != null)
          {
            if (hoverButton != pressedButton && (pressedButton.getGroup() == 0 || !wasPressed))
              {
                pressedButton.setPressed(false);
                repaintButton(pressedButton);
              }

            pressedButton = null;
          }
      }

    /**
     * Finds the first enabled button under the point and marks it hovered; the old and new buttons
     * are repainted only when the hovered button changes, so moving within one button draws
     * nothing.
     */
    private void updateHover(int aX, int aY)
      {
        ImageButton hb = null;

        for (int i = 0; i < buttons.size(); i++)
          {
            ImageButton btn = (ImageButton)buttons.get(i);

            if (btn.isEnabled() && btn.contains(aX, aY))
              {
                btn.setHovered(true);
                hb = btn;
                break;
              }
          }

        if (hoverButton != hb)
          {
            if (hoverButton != null)
              {
                hoverButton.setHovered(false);
                repaintButton(hoverButton);
              }

            if (hb != null)
              {
                repaintButton(hb);
              }

            hoverButton = hb;
          }
      }

    public void componentHidden(ComponentEvent anEvent)
      {
      }

    public void componentMoved(ComponentEvent anEvent)
      {
      }

    public void componentShown(ComponentEvent anEvent)
      {
      }

    public void componentResized(ComponentEvent anEvent)
      {
        int w = getWidth();
        int h = getHeight();

        if (w <= 0 || h <= 0) return;

        // A narrower bar keeps the existing, wider image and redraws only its left part.
        if (bufferWidth < w)
          {
            backBuffer = GraphicsEnvironment.getLocalGraphicsEnvironment()
                                            .getDefaultScreenDevice()
                                            .getDefaultConfiguration()
                                            .createCompatibleImage(w, barHeight);
          }

        bufferWidth = w;

        int nx = 0;
        Graphics2D g2 = backBuffer.createGraphics();

        g2.setColor(getBackground());
        g2.fillRect(0, 0, bufferWidth, barHeight);
        g2.drawImage(leftImage, nx, 0, null);
        nx += leftWidth;

        // Tiles are drawn until one would start at or past the right cap's x; for example width
        // 100, caps 10 wide and tiles 30 wide put tiles at 10, 40 and 70, and the right cap drawn
        // at 90 covers the last tile's overhang.
        while (nx < bufferWidth - rightWidth)
          {
            g2.drawImage(middleImage, nx, 0, null);
            nx += middleWidth;
          }

        g2.drawImage(rightImage, bufferWidth - rightWidth, 0, null);

        // Buttons are clipped to the area between the left and right margins and below the top
        // margin, so a button reaching past the right margin is cut off.
        g2.setClip(new Rectangle(marginLeft, marginTop, w - 2 * marginLeft, h - marginTop));

        for (int i = 0; i < buttons.size(); i++)
          {
            ImageButton btn = (ImageButton)buttons.get(i);

            btn.paint(g2);
          }

        g2.dispose();

        // The resize event comes after the first paint, which had no image yet.
        repaint();
      }

    public void paintComponent(Graphics g2)
      {
        // Only copies the back buffer; all drawing into it happens in componentResized and
        // repaintButton.
        g2.drawImage(backBuffer, 0, 0, null);
      }

    /**
     * Redraws one button into the back buffer and copies just its area to the screen at once.
     * Before the first componentResized there is no back buffer, and the button is drawn then.
     */
    public void repaintButton(ImageButton aButton)
      {
        if (backBuffer == null) return;

        Graphics2D g2 = backBuffer.createGraphics();
        g2.setClip(new Rectangle(marginLeft, marginTop,
                                 getWidth() - 2 * marginLeft,
                                 getHeight() - marginTop));
        aButton.paint(g2);
        g2.dispose();

        // Drawing straight through getGraphics shows the change at once instead of queueing a
        // repaint.
        Graphics g0 = getGraphics();

        // Not displayable yet: the next paint copies the back buffer.
        if (g0 == null) return;

        // Clipping to the button's rectangle makes paintComponent copy only that area of the
        // buffer.
        g0.setClip(aButton);
        paintComponent(g0);
        g0.dispose();
      }
  }
