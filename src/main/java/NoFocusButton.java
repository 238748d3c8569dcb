/*
 * A JButton that never takes keyboard focus: it reports itself as not focus traversable and
 * ignores every focus event.
 */
import java.awt.event.FocusEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;

class NoFocusButton extends JButton
  {
    public NoFocusButton(String aText)
      {
        super(aText);
      }

    public NoFocusButton(ImageIcon anImage)
      {
        super(anImage);
      }

    public boolean isFocusTraversable()
      {
        return false;
      }

    public void processFocusEvent(FocusEvent event)
      {
      }
  }
