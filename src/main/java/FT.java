/*
 * Starts the studio application. It sets up messages, icons and the Metal look and feel, builds
 * the frame, loads the license, clip tree, catalog and settings while a splash window shows, then
 * hands the frame to a MainFrame that opens the file given as first argument. Any startup
 * exception goes to ErrorLogger.handleFatal.
 */
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class FT implements Constants,ServerConstants {
	public static void main(String[] args) {
		String fileArg = null;
		// With no arguments fileArg stays null and is passed to main.open as such.
		if (args.length > 0) fileArg = args[0];
		try {
			// Initialize
			Messages.init(null);
			IconRegistry.registerIcons();
			MetalLookAndFeel feel = new MetalLookAndFeel();
			MetalLookAndFeel.setCurrentTheme(new StudioTheme());
			UIManager.setLookAndFeel(feel);
			// Start application
			JFrame f = new JFrame();
			f.setIconImage(IconRegistry.getIcon("FT").getImage());
			f.setTitle("FluxTime Studio");
			// License
			LicenseManager.loadLicense();
			// Flags are set to 1 only when a license is loaded; otherwise they are left untouched.
			if (LicenseManager.isLicensed()) AppSettings.setFlags(1);
			// Show splash
			SplashWindow splash = new SplashWindow();
			// Initialize objects
			ClipLibrary.initTree();
			Catalog.loadCatalog();
			SettingsStore.loadSettings();
			// Init services
			AppServices.init(f);
			// Create composite windows
			AppServices.getNewFileDialog().initLibraries();
			AppServices.getFontShapeDialog().initDialog();
			// Start frame
			MainFrame main = new MainFrame(f,f);
			// The splash is hidden before the file opens, but only disposed after main.open
			// returns.
			splash.hide();
			main.open(fileArg);
			splash.dispose();
		} catch (Exception e) {
			ErrorLogger.handleFatal(e);
		}
	}
}
