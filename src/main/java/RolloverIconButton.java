/*
 * Adds a third image, shown while the pointer is over the button, to the pressed-image button.
 */
import javax.swing.ImageIcon;

final class RolloverIconButton extends IconButton {
    protected RolloverIconButton(
                   ImageIcon icon,
                   ImageIcon pressedIcon,
                   ImageIcon rolloverIcon) {
        super(icon, pressedIcon);
        setRolloverIcon(rolloverIcon);
    }
}
