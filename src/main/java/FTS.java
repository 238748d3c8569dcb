import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Launches as a FluxTime screensaver.  Loads a pre-defined FluxTime
 * clip to play full-screen until the user presses any key.
 */
public class FTS implements Constants {
	// Paths
	static final String dataFileName = "FT.dat";
	static final String emptyImageName = "Empty";
	// Components
	static JFrame window;
	static JPanel contentPanel;
	static JPanel videoPanel;
	// Helpers
	static Document clip;
	static CanvasRenderer renderer;
	static PlaybackThread player;

	/**
	 * Main entry point.
	 */
	public static void main(String[] args) {
		String arg = null;
		// Parse flags
		if (args.length < 1) arg = "/c";
		else arg = args[0].substring(0,2).toLowerCase();
		// Start mode
		if (arg.equals("/s")) {
			// Screen saver mode
			try {
				// Load data file, if any
				byte[] b = ClipLibrary.fetchBytes(CommonUtils.toFileUrl(dataFileName),false);
				// A missing or unreadable data file shows an error and exits instead of playing.
				clip = new Document(b);
			} catch (Exception e) {
				Messages.init(null);
				JOptionPane.showMessageDialog(
						null,
						Messages.formatOne("ss.1",
							"FluxTime Studio"),
							"FluxTime Studio Screensaver",
							JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
		} else if (arg.equals("/c")) {
			// Configure mode
			try {
				Messages.init(null);
				IconRegistry.registerIcons();
				MetalLookAndFeel feel = new MetalLookAndFeel();
				MetalLookAndFeel.setCurrentTheme(new StudioTheme());
				UIManager.setLookAndFeel(feel);
				// Initialize clip library
				ClipLibrary.initTree();
				// New frame:
				JFrame owner = new JFrame();
				owner.setIconImage(IconRegistry.getIcon("FT").getImage());
				// Show screensaver settings dialog
				new ScreensaverDialog(owner).loadScreensaver(dataFileName);
			} catch (Exception e) {
				ErrorLogger.handleFatal(e);
			}
			// Configure mode returns here, so it never reaches the playback code below.
			return;
		} else if (arg.equals("/a")) {
			// About mode
			Messages.init(null);
			JOptionPane.showMessageDialog(
					null,
					Messages.formatOne("ss.2",
						"FluxTime Studio"),
						"FluxTime Studio Screensaver",
						JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
		} else if (arg.equals("/i")) {
			// Install mode
			Messages.init(null);
			try {
				// The file named by the second argument becomes the data file.
				CommonUtils.copyFile(args[1],dataFileName);
				JOptionPane.showMessageDialog(
					null,
					Messages.formatOne("ss.3",
						"FluxTime Studio"),
					"FluxTime Studio Screensaver",
					JOptionPane.INFORMATION_MESSAGE);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(
						null,
						Messages.formatOne("ss.4",
							e.getMessage()),
							"FluxTime Studio Screensaver",
							JOptionPane.ERROR_MESSAGE);
			}
			System.exit(0);
		} else {
			// An unrecognised mode exits silently.
			System.exit(0);
		}
		// Reach here if in screen saver mode
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// Register icons
		IconRegistry.registerIcons();
		// Build custom cursor
		Cursor emptyCursor = toolkit.createCustomCursor(
				IconRegistry.getIcon(emptyImageName).getImage(),
				new Point(8,8),
				"invisible");
		// Listen for keyboard and mouse events, to quit screensaver
		AWTEventListener listener = new AWTEventListener() {
			// Any key, mouse button or mouse motion ends the screensaver; the pointer entering or
			// leaving the window, as when it opens under the pointer, does not.
			public void eventDispatched(AWTEvent e) {
				if (e.getID() == MouseEvent.MOUSE_ENTERED || e.getID() == MouseEvent.MOUSE_EXITED) return;
				window.hide();
				if (player != null) player.stop();
				clip.close();
				window.dispose();
				System.exit(0);
			}
		};
		//  Create panel to paint on
		videoPanel = new JPanel() {
			protected void paintComponent(Graphics g) {
				if (renderer == null) super.paintComponent(g);
				else renderer.paint((Graphics2D)g);
			}
		};
		videoPanel.setOpaque(true);
		// Build content panel
		contentPanel = new JPanel();
		contentPanel.setLayout(null);
		contentPanel.add(videoPanel);
		// Screen size
		Dimension screen = toolkit.getScreenSize();
		// Full screen, borderless; a frame, so that it takes the keyboard focus
		window = new JFrame();
		window.setUndecorated(true);
		window.setContentPane(contentPanel);
		// Size to screen
		window.setBounds(0,0,screen.width,screen.height);
		// Show window
		window.setVisible(true);
		window.toFront();
		// Perform layout
		float scale = 1.0f;
		// The clip is fitted to the screen, keeping its aspect ratio, and centered. For example, a
		// 800x600 clip on 1280x1024 gives min(1.6, 1.71) = 1.6, so the video is 1280x960 at y =
		// 32.
		int width = clip.getWidth();
		int height = clip.getHeight();
		// Get target video size
		int twidth = Math.round(width*scale);
		int theight = Math.round(height*scale);
		// Get parent size
		int swidth = contentPanel.getWidth();
		int sheight = contentPanel.getHeight();
		// Rescale, if needed
		if (twidth != swidth || theight != sheight) {
			// Determine scale needed to fit
			scale = Math.min((float)swidth/width,
							 (float)sheight/height);
			twidth = Math.round(width*scale);
			theight = Math.round(height*scale);
		}
		// Center video (if needed)
		int x = Math.round((swidth-twidth)/2);
		int y = Math.round((sheight-theight)/2);
		// Size panel to fit
		videoPanel.setBounds(x,y,twidth,theight);
		// Hide cursor
		videoPanel.setCursor(emptyCursor);
		// Attach to new canvas renderer
		renderer = new CanvasRenderer(clip);
		renderer.attach(videoPanel,scale);
		// Start player
		player = new PlaybackThread(clip,true);
		// Add listener
		toolkit.addAWTEventListener(listener,
			AWTEvent.KEY_EVENT_MASK|
			AWTEvent.MOUSE_EVENT_MASK|
			AWTEvent.MOUSE_MOTION_EVENT_MASK);
		// Playback starts only after the quit listener is registered and the renderer is attached.
		player.start();
	}

	/**
	 * Saves the clip as the screensaver data file, then exits.
	 */
	public static void saveClip(Document imageClip) {
		// Save clip
		if (imageClip != null) {
			// A null clip writes nothing. Whether or not the save succeeds, the program exits
			// afterwards.
			try {
				FileOutputStream out = new FileOutputStream(dataFileName);
				out.write(imageClip.toBytes(null));
				out.close();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(
					null,
					Messages.formatTwo("ss.5",
						imageClip.getName(),
						e.getMessage()),
					"FluxTime Studio Screensaver",
					JOptionPane.ERROR_MESSAGE);
			}
		}
		System.exit(0);
	}
}
