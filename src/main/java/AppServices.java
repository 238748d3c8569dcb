import java.awt.Frame;

/**
 * Holds the main frame and one shared instance of each dialog, each owned by that frame.
 */
final class AppServices {
    private static NewFileDialog playerWindow;
    private static FontShapeDialog timelineView;
    private static PreviewDialog exportDialog;
    private static FileSelectDialog preferencesDialog;
    private static RegisterDialog aboutDialog;
    private static RegistrationTreeDialog openDialog;
    private static PasswordDialog errorDialog;
    private static TrimDialog trimDialog;
    private static SettingsDialog helpDialog;
    private static FramerateDialog exitDialog;
    private static Frame frame;

    private AppServices() {
    }

    /**
     * Must run before any getter. The first two dialogs are built here, and the lazy getters pass
     * the stored frame as owner.
     */
    public static void init(Frame frame) throws Exception {
        AppServices.frame = frame;
        playerWindow = new NewFileDialog(frame);
        timelineView = new FontShapeDialog(frame);
    }

    /**
     * Returns null until init has run.
     */
    public static NewFileDialog getPlayerWindow() {
        return playerWindow;
    }

    public static FontShapeDialog getTimelineView() {
        return timelineView;
    }

    /**
     * Each remaining dialog is created on its first request and reused afterwards, so its state
     * carries over between uses.
     */
    public static PreviewDialog getExportDialog() {
        if (exportDialog == null) {
            exportDialog = new PreviewDialog(frame);
        }
        return exportDialog;
    }

    public static FileSelectDialog getPreferencesDialog() {
        if (preferencesDialog == null) {
            preferencesDialog = new FileSelectDialog(frame);
        }
        return preferencesDialog;
    }

    public static RegisterDialog getAboutDialog() {
        if (aboutDialog == null) {
            aboutDialog = new RegisterDialog(frame);
        }
        return aboutDialog;
    }

    public static RegistrationTreeDialog getOpenDialog() {
        if (openDialog == null) {
            openDialog = new RegistrationTreeDialog(frame);
        }
        return openDialog;
    }

    public static PasswordDialog getErrorDialog() {
        if (errorDialog == null) {
            errorDialog = new PasswordDialog(frame);
        }
        return errorDialog;
    }

    public static TrimDialog getTrimDialog() {
        if (trimDialog == null) {
            trimDialog = new TrimDialog(frame);
        }
        return trimDialog;
    }

    public static SettingsDialog getHelpDialog() {
        if (helpDialog == null) {
            helpDialog = new SettingsDialog(frame);
        }
        return helpDialog;
    }

    public static FramerateDialog getExitDialog() {
        if (exitDialog == null) {
            exitDialog = new FramerateDialog(frame);
        }
        return exitDialog;
    }
}
