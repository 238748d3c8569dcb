/*
 * Draws JTree cells with icons from IconRegistry and the dark grey and orange colour scheme set
 * once in the constructor. For each cell, the default renderer first fills in the text, colours
 * and the open, closed or leaf icon. Then leaf nodes that ClipLibrary.isChildNode accepts get the
 * empty icon instead.
 */
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

final class TreeIconRenderer extends DefaultTreeCellRenderer implements Constants
{
	ImageIcon emptyIcon;
	ImageIcon openIcon;
	ImageIcon closedIcon;
	ImageIcon leafIcon;

	public TreeIconRenderer()
	{
		// load icons and set them
  	 	openIcon	= IconRegistry.getIcon("tree_open");
		closedIcon	= IconRegistry.getIcon("tree_closed");
		emptyIcon	= IconRegistry.getIcon("tree_empty");
		leafIcon 	= IconRegistry.getIcon("tree_leaf");
		
		setOpenIcon(openIcon);
		setClosedIcon(closedIcon);
		setLeafIcon(leafIcon);
		setBackgroundNonSelectionColor(DARK_GREY);
		setBackgroundSelectionColor(ORANGE_COLOR);
		setBorderSelectionColor(DARK_GREY);
		setTextNonSelectionColor(ORANGE_COLOR);
		setTextSelectionColor(DARK_GREY);
		
  	} // constructor


	public Component getTreeCellRendererComponent(
		JTree tree, Object value, boolean selected,
		boolean expanded, boolean leaf, int row, boolean hasFocus) 
	{
		// This call must come first because it picks the icon, so the empty-icon override only
		// takes effect when it is applied afterwards.
		super.getTreeCellRendererComponent(
			tree, value, selected,
			expanded, leaf, row, hasFocus);

		// leaf nodes accepted by the library check get the empty icon
		if (leaf && ClipLibrary.isChildNode(value)) 
			setIcon(emptyIcon);

		return this;

	} // getTreeCellRendererComponent()

} // class TreeIconRenderer
