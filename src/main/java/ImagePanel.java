/*
 * A fixed-size Swing panel shows a document rendered once into an image, inset by the margin on
 * every side, while reporting the full width and height as its preferred size.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

final class ImagePanel extends JPanel {

    Document source;
    Dimension preferredSize;
    BufferedImage image;
    int margin;
    
    protected ImagePanel(Document document, int width, int height, int margin) {
        source = document;
        preferredSize = new Dimension(width, height);
        this.margin = margin;
		// Rendering happens only here, leaving room for the margin on each side, and
		// paintComponent only redraws this stored image.
		image = CommonUtils.renderShape(document, width - 2*margin, height - 2*margin, true);        
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.drawImage(image, margin, margin, null);
    }

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    public Document getDocument() {
        return source;
    }

}
