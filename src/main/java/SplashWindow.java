/*
 * A borderless window that draws the splash icon, a program note and a license note into an
 * off-screen image, shows it in a bevelled panel and centres it on the screen. All work happens in
 * the constructor, which also makes the window visible.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.border.SoftBevelBorder;

/**
 * The field initialisers load the icon and size the image before the constructor body draws on it.
 */
final class SplashWindow extends JWindow implements Constants, AppConstants {

    /**
     * The license branch depends on AppSettings.hasFlag(1). When the flag is set, the user name
     * from LicenseManager is drawn below the note.
     */
    public SplashWindow () {
        // Render the image with the product name to an off-screen image
        Graphics2D graphics = mSplashImage.createGraphics();
        // The icon fills the image first, so the text is drawn on top of it.
        graphics.drawImage(mSplashIcon.getImage(), 0, 0, null);

        // Enable anti-aliasing just for this program note
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setPaint(new Color(108, 2, 0));
        graphics.setFont(new Font("SansSerif", Font.BOLD, 17));
        graphics.drawString(Messages.getString(splashKeyPrefix + "l.1"), 100, 105);

        // Display the license note
        graphics.setFont(new Font("SansSerif", Font.BOLD, 12));
        if (AppSettings.hasFlag(1)) {
            graphics.drawString(Messages.getString(splashKeyPrefix + "l.2"), 100, 140);
            graphics.drawString(LicenseManager.getLicensedUser(), 100, 158);
        } else {
            graphics.drawString(Messages.getString(splashKeyPrefix + "l.3"), 100, 140);
            graphics.drawString("http://www.product.example", 100, 158);
        }
        
        // Show this in a frameless component
        mImageLabel = new JLabel(new ImageIcon(mSplashImage));

        JPanel splashPanel = new JPanel();
        // The image sits in a label inside a raised bevelled panel that fills the window.
        setContentPane(splashPanel);
        splashPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        splashPanel.setLayout(new BorderLayout());
        splashPanel.add(mImageLabel, BorderLayout.CENTER);

        // Center the component on the screen
        pack();
        // The size is read after pack, so it reflects the image plus the border.
        Dimension windowSize = getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres horizontally and places the window 10 pixels above the vertical centre. For a
        // 1920 x 1080 screen and a 400 x 300 window, this gives 760, 380.
        setLocation((screenSize.width - windowSize.width)/2,
            (screenSize.height - windowSize.height)/2 - 10);

        // Show the splash screen and place it on top
        setVisible(true);
        // Brings the window above others right after showing it.
        toFront();
    }

    // =========================================================================

    private static final String splashKeyPrefix = "SP.";
    private JLabel mImageLabel;
    /**
     * Loaded before mSplashImage, which reads its width and height.
     */
    private ImageIcon mSplashIcon = IconRegistry.getIcon("splash");
    /**
     * An RGB image sized exactly to the icon, which the constructor paints into.
     */
    private BufferedImage mSplashImage = new BufferedImage(
        mSplashIcon.getIconWidth(), mSplashIcon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
}
