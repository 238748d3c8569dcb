/*
 * Holds one shared instance of each application dialog in static fields, all owned by the frame
 * given to init. init must run first: it stores the frame and builds the new-file and font-shape
 * dialogs at once. The getters for those two only return the field. Every other getter creates its
 * dialog on first call from the stored frame and returns that same instance afterwards, so a
 * dialog keeps its field values between showings.
 */
import java.awt.Frame;

final class AppServices {
    private static NewFileDialog newFileDialog;
    private static FontShapeDialog fontShapeDialog;
    private static PreviewDialog previewDialog;
    private static FileSelectDialog fileSelectDialog;
    private static RegisterDialog registerDialog;
    private static RegistrationTreeDialog registrationTreeDialog;
    private static PasswordDialog passwordDialog;
    private static TrimDialog trimDialog;
    private static SettingsDialog settingsDialog;
    private static FramerateDialog framerateDialog;
    private static Frame frame;

    /**
     * The private constructor blocks instances; all access goes through the static members.
     */
    private AppServices() {
    }

    /**
     * Calling init again replaces the frame and rebuilds both eager dialogs, but any lazily built
     * dialog that already exists keeps its old owner.
     */
    public static void init(Frame frame) throws Exception {
        AppServices.frame = frame;
        newFileDialog = new NewFileDialog(frame);
        fontShapeDialog = new FontShapeDialog(frame);
    }

    /**
     * Returns null until init has run, unlike the lazily created getters below.
     */
    public static NewFileDialog getNewFileDialog() {
        return newFileDialog;
    }

    public static FontShapeDialog getFontShapeDialog() {
        return fontShapeDialog;
    }

    public static PreviewDialog getPreviewDialog() {
        // The frame field is read only at this first call, so calling before init passes a null
        // frame to the constructor, and that instance is then kept for good.
        if (previewDialog == null) {
            previewDialog = new PreviewDialog(frame);
        }
        return previewDialog;
    }

    public static FileSelectDialog getFileSelectDialog() {
        if (fileSelectDialog == null) {
            fileSelectDialog = new FileSelectDialog(frame);
        }
        return fileSelectDialog;
    }

    public static RegisterDialog getRegisterDialog() {
        if (registerDialog == null) {
            registerDialog = new RegisterDialog(frame);
        }
        return registerDialog;
    }

    public static RegistrationTreeDialog getRegistrationTreeDialog() {
        if (registrationTreeDialog == null) {
            registrationTreeDialog = new RegistrationTreeDialog(frame);
        }
        return registrationTreeDialog;
    }

    public static PasswordDialog getPasswordDialog() {
        if (passwordDialog == null) {
            passwordDialog = new PasswordDialog(frame);
        }
        return passwordDialog;
    }

    public static TrimDialog getTrimDialog() {
        if (trimDialog == null) {
            trimDialog = new TrimDialog(frame);
        }
        return trimDialog;
    }

    public static SettingsDialog getSettingsDialog() {
        if (settingsDialog == null) {
            settingsDialog = new SettingsDialog(frame);
        }
        return settingsDialog;
    }

    public static FramerateDialog getFramerateDialog() {
        if (framerateDialog == null) {
            framerateDialog = new FramerateDialog(frame);
        }
        return framerateDialog;
    }
}
