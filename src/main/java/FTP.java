import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.event.MouseInputAdapter;

/**
 * Stand-alone FluxTime clip player.
 */
public class FTP implements Constants {

	// Constants
	static final String emptyImageName = "Empty";
	// Components
	static JFrame frame;
	static JWindow window;
	static JPanel contentPanel;
	static JPanel videoPanel;
	// Helpers
	static Document clip;
	static CanvasRenderer renderer;
	static PlaybackThread player;
	static FrameListener listener;
	// State
	static float scale = 1.0f;						// scaling factor
	static boolean loading = true;					// true until setup has finished

	/**
	 * Main entry point
	 */
	public static void main(String[] args) {
		String file;
		boolean loop = false;
		boolean full = false;
		// Params
		if (args.length < 1) printUsage();
		// printUsage exits, so args[0] is read only when at least one argument exists.
		file = args[0];
		// Messages first, as the error dialog of a file that does not load shows one.
		Messages.init(null);
		// Load file
		try {
			byte[] b = ClipLibrary.fetchBytes(CommonUtils.toFileUrl(file),false);
			clip = new Document(null,file,b,file);
		} catch (Exception e) {
			ErrorLogger.handleFatal(e);
		}
		// Flags
		if (args.length > 1) {
			// Flags are case-insensitive, so "LF" works like "fl". Any other letter prints usage
			// and exits.
			String flags = args[1].toLowerCase();
			for (int i=0; i<flags.length(); i++) {
				char c = flags.charAt(i);
				switch (c) {
					case 'l': loop = true; break;
					case 'f': full = true; break;
					default: printUsage();
				}
			}
			// Looping is kept only for animated clips.
			loop = loop && (clip.isAnimated());	// dont loop images
		}
		if (full) {
			// Full screen, borderless
			window = new JWindow();
			window.addWindowListener(new WindowAdapter() {
				public void windowDeactivated(WindowEvent e) {
					// Pulls the full-screen window back on top whenever it loses focus.
					window.toFront();
				}
			});
		} else {
			// Regular window
			IconRegistry.registerIcons();
			frame = new JFrame("FluxTime Studio Player");
			frame.setIconImage(IconRegistry.getIcon("FT").getImage());
			listener = new FrameListener();
			frame.addWindowListener(listener);
			frame.addComponentListener(listener);
		}
		//  Create panel to paint on
		videoPanel = new JPanel() {
			protected void paintComponent(Graphics g) {
				if (renderer == null) super.paintComponent(g);
				else renderer.paint((Graphics2D)g);
			}
		};
		videoPanel.setOpaque(true);
		// Attach mouse listener
		if (full) {
			// Exit fullscreen view on click or mouse move
			MouseInputAdapter exitListener = new MouseInputAdapter() {
				public void mouseMoved(MouseEvent e) {
					exitOnClick();
				}
				public void mousePressed(MouseEvent e) {
					exitOnClick();
				}
				private void exitOnClick() {
					// Ignored until setup finishes, because the player and renderer may not exist
					// yet.
					if (loading) return;
					window.hide();
					if (player != null) player.stop();
					clip.close();
					window.dispose();
					System.exit(0);
				}
			};
			videoPanel.addMouseListener(exitListener);
			videoPanel.addMouseMotionListener(exitListener);
		} else {
			// Open hyperlink on click
			videoPanel.addMouseListener(new MouseInputAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Panel pixels are divided by the scale to get clip coordinates. For example,
					// at scale 0.5 a click at (100,40) maps to (200,80).
					double x = (double)e.getX()/scale;
					double y = (double)e.getY()/scale;
					Setting link = clip.linkAt(x,y);
					if (link != null) handleHotspot(link);
				}
			});
		}
		// Build content panel
		contentPanel = new JPanel();
		// Screen size
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		if (full) {
			window.setContentPane(contentPanel);
			contentPanel.setLayout(null);
			contentPanel.add(videoPanel);
			// Size to screen
			window.setBounds(0,0,screen.width,screen.height);
			// Show window
			window.setVisible(true);
			// Perform video layout on screen
			layoutVideo();
			// Hide cursor
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			videoPanel.setCursor(toolkit.createCustomCursor(IconRegistry.getIcon(emptyImageName).getImage(),
															new Point(8,8),
															"invisible"));
		} else {
			// Size window to video clip
			int clipWidth = clip.getWidth();
			int clipHeight = clip.getHeight();
			videoPanel.setPreferredSize(new Dimension(clipWidth,clipHeight));
			contentPanel.setLayout(new BorderLayout());
			contentPanel.add(videoPanel,BorderLayout.CENTER);
			frame.setContentPane(contentPanel);
			frame.pack();
			// Determine window insets
			int windowInsetsX = frame.getWidth()-contentPanel.getWidth();
			int windowInsetsY = frame.getHeight()-contentPanel.getHeight();
			// Scale down to fit at 100%, if needed
			int maxWinWidth = screen.width-windowInsetsX;
			int maxWinHeight = screen.height-windowInsetsY;
			// The fit scale is the smaller of the two ratios, so the aspect ratio is kept. For
			// example, a 2000x1000 clip with 1600x1000 free gives min(0.8, 1.0) = 0.8, so the
			// panel is 1600x800.
			if (clipWidth > maxWinWidth || clipHeight > maxWinHeight) {
				// Determine scale needed to fit
				scale = Math.min((float)maxWinWidth/clipWidth,
								 (float)maxWinHeight/clipHeight);
				// Reduce panel and repack window
				videoPanel.setPreferredSize(new Dimension((int)(clipWidth*scale),
													  	  (int)(clipHeight*scale)));
				frame.pack();
			}
			// Center window
			frame.setLocation((screen.width-frame.getWidth())/2,
							  (screen.height-frame.getHeight())/2);
			// Set window title
			updateTitle();
			// Show window
			frame.setVisible(true);
		}
		// Load into memory
		clip.loadAll(true);
		// Attach to new canvas renderer
		renderer = new CanvasRenderer(clip);
		// The clip is fully loaded and the scale is final before the renderer attaches at that
		// scale.
		renderer.attach(videoPanel,scale);
		// Start player
		player = new PlaybackThread(clip,loop);
		player.start();
		// Ready
		loading = false;
	}

	private static void printUsage() {
		System.out.println("--------------------------------------------");
		System.out.println("Usage: FTP < file> <flags>");
		System.out.println("--------------------------------------------");
		System.out.println("< file>  full path to FluxTime clip");
		System.out.println("<flags> [f][l]");
		System.out.println("f - show at full screen size");
		System.out.println("l - loop forever (ignored for images)");
		System.out.println("--------------------------------------------");
		System.exit(0);
	}

	/**
	 * The title shows the name, the clip size and the truncated scale percentage, for example
	 * "640x480 at 80%".
	 */
	private static void updateTitle() {
		StringBuffer sb = new StringBuffer(80);
		sb.append("FluxTime Studio Player");
		sb.append(" - ");
		sb.append(clip.getName());
		sb.append(" - [");
		sb.append(clip.getWidth());
		sb.append("x");
		sb.append(clip.getHeight());
		sb.append(" at ");
		sb.append((int)(scale*100));
		sb.append("%]");
		frame.setTitle(sb.toString());
	}

	/**
	 * Layout clip to fit within panel region (centers, if needed).
	 */
	private static void layoutVideo() {
		// Get video size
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
			// The scale is recomputed whenever the scaled clip does not exactly fill the panel.
			// For example, a 640x480 clip in 1920x1080 gives min(3.0, 2.25) = 2.25, so the video
			// is 1440x1080 placed at x = 240, y = 0.
			twidth = Math.round(width*scale);
			theight = Math.round(height*scale);
		}
		// Center video (if needed)
		int x = Math.round((swidth-twidth)/2);
		int y = Math.round((sheight-theight)/2);
		// Size panel to fit
		videoPanel.setBounds(x,y,twidth,theight);
	}

	/**
	 * Click on a hyperlink hotspot in the clip.
	 */
	private static void handleHotspot(Setting link) {
		// Test for non-null
		if (link == null) return;
		// Kinds 0 (with key "_") and 1 open the link value in the browser. Every other kind acts
		// only when the key is "_".
		if (link.kind == 0 && link.key.equals("_")) {
			// Open native browser
			CommonUtils.openInBrowser(link.value);
		} else if (link.kind == 1) {
			// Open native browser
			CommonUtils.openInBrowser(link.value);
		} else if (link.key.equals("_")) {
			switch (link.kind) {
				case 2:
					clip.control(1,link.value);
					break;
				case 17:
					// Only the value "false" has an effect; any other value is ignored.
					if (link.value.equals("false")) clip.stopLooping();
					break;
				case 20:
					try {
						// Load new clip
						String file = link.value;
						// The next clip is loaded before the current one is stopped, so a failed
						// load leaves the current clip playing.
						byte[] b = ClipLibrary.fetchBytes(CommonUtils.toFileUrl(file),false);
						Document next = new Document(null,file,b,file);
						// Kill playback thread and current clip
						player.stop();
						clip.close();
						// Attach to new clip
						clip = next;
						// Initialize next clip
						renderer = new CanvasRenderer(clip);
						// Reposition and size clip to fit
						layoutVideo();
						// Attach to new canvas renderer
						renderer.attach(videoPanel,scale);
						// Set window title
						updateTitle();
						// Start playing the new clip
						player = new PlaybackThread(clip,false);
						player.start();
					} catch (Exception e) {
					}
					break;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	/**
	 * Helper class to listen for window close.
	 */
	private static class FrameListener extends WindowAdapter implements ComponentListener {
		/**
		 * Window is closing.
		 */
		public void windowClosing(WindowEvent e) {
			// The player is null if the window closes before setup reaches playback.
			if (player != null) player.stop();
			clip.close();
			System.exit(0);
		}
		/**
		 * Window is shown or hidden.
		 */
		public void componentShown(ComponentEvent e) {
		}
		public void componentHidden(ComponentEvent e) {
		}
		/**
		 * Window is moved or resized.
		 */
		public void componentMoved(ComponentEvent e) {
		}

		public void componentResized(ComponentEvent e) {
			// Resize events fired by pack and setVisible during setup are skipped. Afterwards,
			// playback stops while the layout and scale change, then restarts.
			if (!loading) {
				// Pause player
				player.stop();
				// Reposition and then resize clip to fit
				layoutVideo();
				// Reattach renderer at the new scale. Its new buffer is blank; as the stopped player
				// leaves nothing marked dirty, redraw draws the whole clip into it.
				renderer.attach(videoPanel,scale);
				renderer.redraw();
				// Set window title
				updateTitle();
				// Restart animation
				player.restart();
			}
		}
	}

}//FTP
