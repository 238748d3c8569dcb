/*
 * Drives the editor through its toolbar actions and dialogs: opening, creating, saving and
 * organizing clips, the settings and activation dialogs, help, playback and the button bars. Each
 * test arranges its dialog handling through the fixture's when and answer helpers before the press
 * that opens the dialog, because the dialogs are answered as they appear. Message checks compare
 * against Messages entries rather than literal text. Tests that change files, settings or system
 * properties put them back before ending, so later tests see the same library and settings.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

/** The editor window's file, settings, activation, help and playback jobs. */
public class EditorTest extends EditorFixture {

    @Test
    public void startsWithTheClipNamedOrABlankOneWhenItCannotBeRead() throws Exception {
        // Starting with a clip path must leave a showing frame whose title ends in the clip's
        // name, Still.
        FT.main(new String[] { "clips/Samples/Still.ftc" });
        boolean shown = false;
        for (Frame f : Frame.getFrames()) shown |= f.isShowing() && f.getTitle().equals("FluxTime Studio - Still");
        assertTrue(shown);
        // answer returns the list the shown message lands in, so seen.get(0) is the first message
        // text.
        ArrayList seen = answer(JOptionPane.OK_OPTION);
        // A path that cannot be read reports it through message M.m.1 and leaves a blank clip, 640
        // wide.
        editor.open("clips/Samples/Missing.ftc");
        assertEquals(Messages.formatOne("M.m.1", "clips/Samples/Missing.ftc"), seen.get(0));
        assertEquals(640, editor.document.getWidth());
    }

    @Test
    public void newClipOfTypedSizeRefusesABadOne() throws Exception {
        ArrayList seen = answer(JOptionPane.OK_OPTION);
        // The first OK carries width -5 and must be refused with message D.fn.m.1, keeping the
        // dialog open for the second OK with 200 by 100.
        when(NewFileDialog.class, w -> {
            ((AbstractButton) field(w, "blankOption")).doClick();
            ((JTextField) field(w, "widthField")).setText("-5");
            ((AbstractButton) field(w, "okButton")).doClick();
            ((JTextField) field(w, "widthField")).setText("200");
            ((JTextField) field(w, "heightField")).setText("100");
            ((AbstractButton) field(w, "okButton")).doClick();
        });
        press("FileNew");
        assertEquals(Messages.getString("D.fn.m.1"), seen.get(0));
        assertEquals(200, editor.document.getWidth());
        assertEquals(100, editor.document.getHeight());
    }

    @Test
    public void newFromAnExistingClipAsksItsPasswordAndStartsAtZero() throws Exception {
        Document current = editor.document;
        // Choosing the file option with nothing picked in the tree must neither replace the clip
        // nor leave the dialog confirmed.
        when(NewFileDialog.class, w -> {
            ((AbstractButton) field(w, "fileOption")).doClick();
            ((AbstractButton) field(w, "okButton")).doClick();
        });
        press("FileNew");
        assertSame(current, editor.document);
        assertFalse(AppServices.getNewFileDialog().isConfirmed());
        when(NewFileDialog.class, w -> {
            ((JTree) field(w, "fileTree")).setSelectionPath(ClipLibrary.findPath("Samples", "Secret"));
            ((AbstractButton) field(w, "okButton")).doClick();
        });
        // Cancelling the password of a protected clip also keeps the current clip.
        when(PasswordDialog.class, clicks("Cancel"));
        press("FileNew");
        assertSame(current, editor.document);
        // The preview is stopped and moved to time 500 so the check below shows the new clip
        // starts at 0, not at the preview's time.
        when(NewFileDialog.class, w -> {
            ((JTree) field(w, "fileTree")).setSelectionPath(ClipLibrary.findPath("Samples", "Ball"));
            ((PlaybackThread) field(w, "playback")).stop();
            ((Document) field(w, "previewDoc")).setTime(500);
            ((AbstractButton) field(w, "okButton")).doClick();
        });
        press("FileNew");
        assertNotSame(current, editor.document);
        assertEquals(0, editor.document.getTime(), 0);
    }

    @Test
    public void openProtectedClipAsksItsPassword() throws Exception {
        ArrayList seen = answer(JOptionPane.OK_OPTION);
        when(PreviewDialog.class, w -> {
            ((JTree) field(w, "fileTree")).setSelectionPath(ClipLibrary.findPath("Samples", "Secret"));
            ((AbstractButton) field(w, "okButton")).doClick();
        });
        // The wrong guess must bring message D.pw.m.1 and keep the password dialog open for the
        // right word.
        when(PasswordDialog.class, w -> {
            ((JTextField) field(w, "mPasswordField")).setText("guess");
            ((AbstractButton) field(w, "mOkButton")).doClick();
            ((JTextField) field(w, "mPasswordField")).setText("secret");
            ((AbstractButton) field(w, "mOkButton")).doClick();
        });
        press("FileOpen");
        assertEquals(Messages.getString("D.pw.m.1"), seen.get(0));
        assertEquals("Secret", editor.document.getName());
    }

    @Test
    public void saveAsksForActivationThenWritesToTheLibrary() throws Exception {
        File saved = new File("clips/Samples/Saved.ftc");
        // Deleted first so the exists check below proves the refused save wrote nothing.
        saved.delete();
        when(RegisterDialog.class, clicks("Cancel"));
        press("FileSave");
        assertFalse(saved.exists());

        // With flag 1 set the save goes on to the file dialog instead of the activation dialog
        // cancelled above.
        AppSettings.setFlags(1);
        when(FileSelectDialog.class, w -> {
            ((JTree) field(w, "mTree")).setSelectionPath(ClipLibrary.findPath("Samples", null));
            ((JTextField) field(w, "mPathField")).setText("Saved");
            ((AbstractButton) field(w, "mOkButton")).doClick();
        });
        ArrayList seen = answer(JOptionPane.OK_OPTION);
        press("FileSave");
        assertEquals(Messages.formatOne("M.m.28", "Saved"), seen.get(0));
        // The file is read back into a Document to check the bytes hold the same clip; the
        // editor's clip also takes the folder it was saved in as its category.
        Document copy = new Document(Files.readAllBytes(saved.toPath()));
        assertEquals(editor.document.getDuration(), copy.getDuration(), 0);
        assertEquals("Samples", editor.document.getCategory());
        saved.delete();
    }

    @Test
    public void organizeMovingAClipIntoItsOwnFolderKeepsIt() throws Exception {
        // The size of Ball before the move is the measure: moving it into the folder it already
        // lives in must leave the file as it was.
        AppSettings.setFlags(1);
        long size = new File("clips/Samples/Ball.ftc").length();
        // The dialogs nest: browsing in the file dialog opens the organize tree, whose move button
        // opens an input dialog for the target folder, answered Samples, and a confirmation
        // answered yes.
        when(FileSelectDialog.class, w -> {
            when(RegistrationTreeDialog.class, t -> {
                ((JTree) field(t, "itemTree")).setSelectionPath(ClipLibrary.findPath("Samples", "Ball"));
                when(JDialog.class, d -> {
                    JOptionPane pane = (JOptionPane) find(d, JOptionPane.class, null);
                    pane.setInputValue("Samples");
                    pane.setValue(JOptionPane.OK_OPTION);
                    answer(JOptionPane.YES_OPTION);
                });
                ((AbstractButton) field(t, "moveButton")).doClick();
                ((AbstractButton) field(t, "closeButton")).doClick();
            });
            ((AbstractButton) field(w, "mBrowseButton")).doClick();
            ((AbstractButton) field(w, "mCancelButton")).doClick();
        });
        press("FileSave");
        assertEquals(size, new File("clips/Samples/Ball.ftc").length());
    }

    @Test
    public void settingsBehindActivationAreSaved() throws Exception {
        when(RegisterDialog.class, clicks("Cancel"));
        press("Settings");
        // Cancelling activation must keep the settings dialog from writing FT.ini.
        assertFalse(new File(".\\FT.ini").exists());

        AppSettings.setFlags(1);
        when(SettingsDialog.class, w -> {
            ((AbstractButton) field(w, "antiAliasOff")).doClick();
            ((AbstractButton) field(w, "okButton")).doClick();
        });
        press("Settings");
        Properties saved = new Properties();
        saved.load(Files.newInputStream(Paths.get(".\\FT.ini")));
        assertEquals("false", saved.getProperty("AntiAlias"));
        // Anti-aliasing is turned back on and saved so other tests start with the usual settings.
        SettingsStore.setBooleanSetting("AntiAlias", true);
        SettingsStore.saveSettings();
    }

    @Test
    public void activationRefusesAWrongKey() throws Exception {
        ArrayList seen = answer(JOptionPane.OK_OPTION);
        // Activate with the wrong key, then cancel: the key is refused with message D.rg.m.2 and
        // flag 1 stays unset.
        when(RegisterDialog.class, w -> {
            ((JTextField) field(w, "userField")).setText("someone");
            ((JTextField) field(w, "passwordField")).setText("WRONG-KEY-123");
            ((AbstractButton) field(w, "activateButton")).doClick();
            ((AbstractButton) field(w, "cancelButton")).doClick();
        });
        press("Settings");
        assertEquals(Messages.getString("D.rg.m.2"), seen.get(0));
        assertFalse(AppSettings.hasFlag(1));
    }

    @Test
    public void helpOpensContentsAndThePageOfTheNextButton() throws Exception {
        // HTMLVIEW_LOG names the file in which each opened page is recorded; deleting it first
        // leaves only this test's pages.
        File log = new File(System.getenv("HTMLVIEW_LOG"));
        log.delete();
        press("HelpContent");
        // After HelpWhatis the next button pressed opens its own page, MouseZoom.htm, instead of
        // acting, so the tool stays MousePointer.
        press("HelpWhatis");
        press("MouseZoom");
        String opened = new String(Files.readAllBytes(log.toPath()));
        assertTrue(opened, opened.contains("help/en/content.htm"));
        assertTrue(opened, opened.contains("help/en/MouseZoom.htm"));
        assertEquals("MousePointer", editor.tool);
    }

    @Test
    public void playRunsTheClipAndStopHaltsIt() throws Exception {
        press("MoviePlay");
        // 300 ms of playing must move the clip's time above zero, and the 200 ms wait after stop
        // must leave it where stop put it.
        Thread.sleep(300);
        press("MovieStop");
        double stopped = editor.document.getTime();
        assertTrue(stopped > 0);
        Thread.sleep(200);
        assertEquals(stopped, editor.document.getTime(), 0);
    }

    @Test
    public void aChangedClipAsksBeforeItIsReplacedOrSavesByItself() throws Exception {
        // Selecting element 1 and dragging it 10 pixels with the move tool marks the clip changed.
        editor.document.getSelection().add(element(1));
        press("MouseMove");
        drag(50, 120, 60, 120, 0);
        // Cancel in the keep-or-discard question must return false, after message M.m.9 was shown.
        ArrayList seen = answer(JOptionPane.CANCEL_OPTION);
        assertFalse(editor.keepOrDiscard());
        assertEquals(Messages.getString("M.m.9"), seen.get(0));

        // With AutoSave on and activation given, the clip is saved without asking, and cancelling
        // the file dialog again returns false with the clip still changed.
        SettingsStore.setBooleanSetting("AutoSave", true);
        AppSettings.setFlags(1);
        when(FileSelectDialog.class, clicks("Cancel"));
        assertFalse(editor.keepOrDiscard());
        SettingsStore.setBooleanSetting("AutoSave", false);
        assertTrue(editor.changed);
    }

    @Test
    public void aButtonReleasedOffTheBarSpringsBackAndABarNotYetShownTakesChanges() throws Exception {
        // A press released off the bar must not take: MouseZoom springs back up, MousePointer
        // stays down and stays the tool.
        ButtonBar tools = (ButtonBar) field(editor, "toolBar");
        press("MousePointer");
        pressOff(tools, "MouseZoom");
        pressOff(tools, "MousePointer");
        assertFalse(button(tools, "MouseZoom").isPressed());
        assertTrue(button(tools, "MousePointer").isPressed());
        assertEquals("MousePointer", editor.tool);
        ButtonBar files = (ButtonBar) field(editor, "fileBar");
        // HelpContent released off the bar must be drawn back unpressed, with white just inside
        // its corner of the bar's buffer.
        pressOff(files, "HelpContent");
        Rectangle help = button(files, "HelpContent");
        assertEquals(Color.white.getRGB(), ((BufferedImage) field(files, "backBuffer")).getRGB(help.x + 1, help.y + 1));

        // A bar never shown still has to take its group change once it gets a size, as the light
        // gray at 9,9 of its buffer shows.
        ButtonBar bar = new ButtonBar(IconRegistry.downIcon("bar"), IconRegistry.downIcon("bar"),
                IconRegistry.downIcon("bar"), 4, 4, 4, 12);
        ImageIcon up = IconRegistry.getIcon("button");
        bar.addButton("A", 1, up, up, IconRegistry.downIcon("button"), up);
        bar.updateGroup("A", 1);
        // setSize also queues a resize for the event thread: both run there, one after the other.
        SwingUtilities.invokeAndWait(() -> {
            bar.setSize(100, 40);
            bar.componentResized(null);
        });
        // An empty task on the event thread waits out the resize queued by setSize before the
        // buffer is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(Color.lightGray.getRGB(), ((BufferedImage) field(bar, "backBuffer")).getRGB(9, 9));
    }

    /**
     * Finds the bar's button by label; with no match the loop runs past the list and ArrayList.get
     * throws IndexOutOfBoundsException.
     */
    static ImageButton button(ButtonBar bar, String label) throws Exception {
        ArrayList buttons = (ArrayList) field(bar, "buttons");
        for (int i = 0;; i++) if (((ImageButton) buttons.get(i)).getLabel().equals(label)) return (ImageButton) buttons.get(i);
    }

    /** A press on the button, a drag off the bar and the release there. */
    static void pressOff(ButtonBar bar, String label) throws Exception {
        Rectangle b = button(bar, label);
        // Move and press 2 pixels inside the button, then drag and release at x -50, left of the
        // bar, all at the button's height.
        int[][] steps = { { MouseEvent.MOUSE_MOVED, b.x + 2 }, { MouseEvent.MOUSE_PRESSED, b.x + 2 },
                { MouseEvent.MOUSE_DRAGGED, -50 }, { MouseEvent.MOUSE_RELEASED, -50 } };
        // Each event is sent on the event thread and waited for, so the bar handles them in order
        // as it would real ones.
        for (int[] s : steps) SwingUtilities.invokeAndWait(() -> bar.dispatchEvent(new MouseEvent(bar, s[0],
                System.currentTimeMillis(), 0, s[1], b.y + 2, 1, false, MouseEvent.BUTTON1)));
    }

    @Test
    public void theStatusLineRedrawsItsEdgesWhenItShrinksAfterAText() throws Exception {
        TimeDisplay display = new TimeDisplay(IconRegistry.getIcon("display"), IconRegistry.downIcon("display"),
                IconRegistry.getIcon("display"), new Font("SansSerif", Font.PLAIN, 12), Color.black, "", 8, 4);
        // Shrinking from 300 to 200 after a text is set must redraw the right edge at the new
        // width, so pixel 195,0 of the buffer is light gray.
        SwingUtilities.invokeAndWait(() -> {
            display.setSize(300, 20);
            display.componentResized(null);
            display.setText("hint");
            display.setSize(200, 20);
            display.componentResized(null);
        });
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(Color.lightGray.getRGB(), ((BufferedImage) field(display, "buffer")).getRGB(195, 0));
    }

    @Test
    public void aLibraryWithoutItsBundledClipsStartsEmpty() throws Exception {
        // An empty temporary folder as both working and home folder gives a library with none of
        // the bundled clips.
        Path dir = Files.createTempDirectory("ft");
        String userDir = System.getProperty("user.dir");
        String home = System.getProperty("user.home");
        System.setProperty("user.dir", dir.toString());
        System.setProperty("user.home", dir.toString());
        try {
            ClipLibrary.initTree();
            // initTree must create the library folder there and find no categories in it.
            assertTrue(new File(dir.toFile(), "FluxTime").isDirectory());
            assertEquals(0, ClipLibrary.getRoot().getChildCount());
        } finally {
            // The properties are put back and the tree rebuilt so later tests see the usual
            // library.
            System.setProperty("user.dir", userDir);
            System.setProperty("user.home", home);
            ClipLibrary.initTree();
        }
    }

    /** Threads playing a clip. */
    static long playing() {
        // Counts threads whose stack holds a PlaybackThread frame, so a preview left running shows
        // as one more.
        return Thread.getAllStackTraces().values().stream()
                .filter(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().equals("PlaybackThread"))).count();
    }

    @Test
    public void organizeRenamePlaysOnePreviewAndAnUnreadableClipNone() throws Exception {
        RegistrationTreeDialog dialog = AppServices.getRegistrationTreeDialog();
        JTree tree = (JTree) field(dialog, "itemTree");
        AbstractButton rename = (AbstractButton) field(dialog, "renameButton");
        // Copy is a playable clip and Bad holds bytes that are not a clip, both put into Samples
        // for renaming.
        ClipLibrary.writeFile("Samples", "Copy", Files.readAllBytes(Paths.get("clips/Samples/Ball.ftc")));
        ClipLibrary.writeFile("Samples", "Bad", "junk".getBytes());
        // The tree gets a fresh model so the two new files appear in it before they are selected.
        SwingUtilities.invokeAndWait(() -> {
            dialog.pack();
            dialog.clearDocument();
            tree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
        });
        long before = playing();
        // Each rename asks for the new name in an input dialog answered Renamed.
        when(JDialog.class, d -> {
            JOptionPane pane = (JOptionPane) find(d, JOptionPane.class, null);
            pane.setInputValue("Renamed");
            pane.setValue(JOptionPane.OK_OPTION);
        });
        try {
            SwingUtilities.invokeAndWait(() -> {
                tree.setSelectionPath(ClipLibrary.findPath("Samples", "Copy"));
                rename.doClick();
                dialog.clearDocument();
            });
            // Renaming a clip must not leave more playing threads than before it.
            assertTrue(playing() <= before);

            // Renaming Bad, which cannot be read, is answered with cancel.
            answer(JOptionPane.CANCEL_OPTION);
            SwingUtilities.invokeAndWait(() -> {
                tree.setSelectionPath(ClipLibrary.findPath("Samples", "Bad"));
                rename.doClick();
            });
        } finally {
            // The finally block clears the dialog's clip, deletes every file the test could have
            // made and rebuilds the tree.
            SwingUtilities.invokeAndWait(() -> dialog.clearDocument());
            for (String name : new String[] { "Copy", "Renamed", "Bad" }) new File("clips/Samples/" + name + ".ftc").delete();
            ClipLibrary.initTree();
        }
    }

    @Test
    public void newShowsALibraryLoadedInTheBackgroundFromTheEventThread() throws Exception {
        NewFileDialog dialog = AppServices.getNewFileDialog();
        JPanel thumbnails = (JPanel) field(dialog, "thumbnailPanel");
        JComboBox libraries = (JComboBox) field(dialog, "libraryCombo");
        // A second template library, loaded from lib/scenes.ftc, is added to the catalog and
        // chosen in the combo.
        ResourceEntry other = new ResourceEntry("Other", new File("lib/scenes.ftc").toURI().toURL());
        Catalog.getTemplates().add(other);
        // Vector is synchronized, since the listener may run on any thread while this thread reads
        // it.
        Vector onEventThread = new Vector();
        ContainerAdapter watch = new ContainerAdapter() {
            public void componentAdded(ContainerEvent e) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }
        };
        thumbnails.addContainerListener(watch);
        SwingUtilities.invokeAndWait(() -> {
            libraries.addItem("Other");
            libraries.setSelectedItem("Other");
        });
        // Polls every 50 ms up to 200 times, about 10 seconds, until the background load has added
        // a thumbnail.
        for (int i = 0; i < 200 && thumbnails.getComponentCount() == 0; i++) Thread.sleep(50);
        // The listener is removed and the first library chosen again before the catalog entry is
        // dropped, so the dialog is left as other tests expect.
        SwingUtilities.invokeAndWait(() -> {
            thumbnails.removeContainerListener(watch);
            libraries.setSelectedIndex(0);
            libraries.removeItem("Other");
        });
        Catalog.getTemplates().remove(other);
        // At least one thumbnail must have been added, and every add on the event thread.
        assertFalse(onEventThread.isEmpty());
        assertFalse(onEventThread.contains(false));
    }
}
