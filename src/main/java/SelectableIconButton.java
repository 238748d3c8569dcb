/*
 * Icon button that toggles between a normal and a selected icon, starting unselected.
 */
import javax.swing.ImageIcon;

/**
 * Like an IconButton but can be selected (= toggled). 
 */
final class SelectableIconButton extends IconButton {
  private ImageIcon normalIcon;
  private ImageIcon selectedIcon;
  private boolean selected;

  protected SelectableIconButton(ImageIcon normalIcon, ImageIcon selectedIcon) {
    super(normalIcon, selectedIcon);
    this.normalIcon = normalIcon;
    this.selectedIcon = selectedIcon;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    // Calls with the current state do nothing, so the icon swaps and repaints only on a real
    // change.
    if (selected == this.selected) {
      return;
    }
    
    setIcon(selected ? selectedIcon : normalIcon);
    repaint();

    this.selected = selected;
  }
}
