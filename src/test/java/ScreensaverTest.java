/*
 * Runs the screensaver entry FTS.main with /c, no argument, /s, /a and /i, then checks FT.dat and
 * the dialog texts. A class-wide setup traps System.exit and writes a 200-wide clip, Wide, into
 * clips/ScreensaverTest so the library picker can offer it. After each test the quit listener,
 * player and windows are removed and the trapped exit status is cleared. Runs that end in a modal
 * message go through answer, which starts FTS.main on its own thread because that dialog blocks.
 * The others call it directly and click its windows through the event queue, then wait for the
 * exit.
 */
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.AWTEventListenerProxy;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screensaver as FTS.main starts it, with FT.dat in the working folder; System.exit is trapped.
 */
public class ScreensaverTest {
    /**
     * Read and written in the working folder, where FTS.main looks for it.
     */
    static final File dat = new File("FT.dat");
    static final File folder = new File("clips/ScreensaverTest");

    @BeforeClass
    public static void trapExit() throws Exception {
        PlayerTest.trapExit();
        folder.mkdirs();
        // clip(200, 50, ...) makes Wide 200 wide, unlike the 100-wide clip that writeDat stores,
        // so a width of 200 in FT.dat shows the picked clip was written.
        Files.write(new File(folder, "Wide.ftc").toPath(), PlayerTest.clip(200, 50, 1, 0).toBytes(null));
    }

    @AfterClass
    public static void releaseExit() throws Exception {
        PlayerTest.releaseExit();
        new File(folder, "Wide.ftc").delete();
        folder.delete();
        ClipLibrary.initTree();
    }

    @After
    public void closeSaver() throws Exception {
        // the quit listener of /s stays on the toolkit, as the program ends there
        for (AWTEventListener l : Toolkit.getDefaultToolkit().getAWTEventListeners())
            if (((AWTEventListenerProxy) l).getListener().getClass().getName().startsWith("FTS$"))
                Toolkit.getDefaultToolkit().removeAWTEventListener(l);
        // The player is stopped before the reference is dropped, so a saver left playing by /s
        // does not run on into the next test.
        if (FTS.player != null) FTS.player.stop();
        FTS.player = null;
        PlayerTest.disposeWindows();
        // Cleared so an exit recorded in this test cannot be read by the next one.
        PlayerTest.trap.status = null;
    }

    static byte[] writeDat() throws Exception {
        // A 100x80 clip. cancelLeavesFtDat compares against these bytes, and the configure tests
        // expect them to be replaced by Wide.
        byte[] bytes = PlayerTest.clip(100, 80, 1, 10).toBytes(null);
        Files.write(dat.toPath(), bytes);
        return bytes;
    }

    static Window showing(Class type) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals. When
        // several windows match, the last one found is kept.
        Window[] found = new Window[1];
        PlayerTest.waitFor(type.getName(), () -> {
            for (Window w : Window.getWindows())
                // a window under construction reads as showing until its peer is made
                if (type.isInstance(w) && w.isShowing() && w.isDisplayable()) found[0] = w;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Matches the button by its localized caption. The click is posted with invokeLater so that a
     * button which opens a modal dialog does not block the test thread.
     */
    static void press(Container c, String key) {
        AbstractButton button = (AbstractButton) PlayerTest.find(c,
                b -> b instanceof AbstractButton && ((AbstractButton) b).getText().equals(Messages.getString(key)));
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Runs FTS.main on its own thread, returns the message of the dialog it shows and answers it. */
    static String answer(String... args) throws Exception {
        // A SecurityException that ends FTS.main is swallowed, so the thread just finishes.
        Thread main = new Thread(() -> {
            try {
                FTS.main(args);
            } catch (SecurityException e) {
            }
        });
        main.start();
        JOptionPane pane = (JOptionPane) PlayerTest.find(showing(JDialog.class), c -> c instanceof JOptionPane);
        // a modal dialog shown off the event thread is visible before its modal loop runs, and a
        // hide before that loop leaves the loop running for good
        PlayerTest.waitFor("modal loop", () -> Arrays.stream(main.getStackTrace())
                .anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport")));
        // Setting the value closes the dialog that JOptionPane built and lets FTS.main go on to
        // exit; join then waits at most 10 s.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        main.join(10000);
        PlayerTest.waitForExit();
        // Read after the dialog has closed; the pane still holds its message.
        return (String) pane.getMessage();
    }

    @Test
    public void configureSetsTheClipPickedFromTheLibrary() throws Exception {
        writeDat();
        // FT.dat already holds the 100-wide clip, so the final check sees 200 only if Wide
        // replaced it.
        setClipFromTheLibrary();
    }

    @Test
    public void configureWithoutFtDatShowsTheDialogAndSetsTheClip() throws Exception {
        dat.delete();
        // The same path with no FT.dat: the settings dialog must still appear and write a new
        // file.
        setClipFromTheLibrary();
    }

    /** Runs /c, picks Wide with Set Clip..., and OK writes it as FT.dat. */
    static void setClipFromTheLibrary() throws Exception {
        FTS.main(new String[] { "/c" });
        Window settings = showing(ScreensaverDialog.class);
        // D.ss.l.1 is the button whose press brings up the PreviewDialog picker.
        press(settings, "D.ss.l.1");
        Window picker = showing(PreviewDialog.class);
        JTree tree = (JTree) PlayerTest.find(picker, c -> c instanceof JTree);
        SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(ClipLibrary.findPath("ScreensaverTest", "Wide")));
        press(picker, "ok");
        // Settings OK is pressed only after the picker has closed with Wide chosen.
        PlayerTest.waitFor("picker closed", () -> !picker.isShowing());
        press(settings, "ok");
        PlayerTest.waitForExit();
        assertEquals(200, new Document(Files.readAllBytes(dat.toPath())).getWidth());
    }

    @Test
    public void cancelLeavesFtDat() throws Exception {
        byte[] bytes = writeDat();
        // With no argument FTS.main shows the same settings dialog as /c.
        FTS.main(new String[0]);
        press(showing(ScreensaverDialog.class), "cancel");
        PlayerTest.waitForExit();
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(dat.toPath())));
    }

    @Test
    public void saverPlaysFullScreenUntilAKey() throws Exception {
        writeDat();
        FTS.main(new String[] { "/s" });
        // FTS.main returns with /s while the clip plays, so the window can be checked here:
        // screen-sized, with an invisible cursor.
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), FTS.window.getSize());
        assertEquals("invisible", FTS.videoPanel.getCursor().getName());
        PlayerTest.waitFor("playback", () -> FTS.clip.getTime() > 0);
        // Robot key events go to the focused window, so focus must arrive before the Shift press
        // that ends the saver.
        PlayerTest.waitFor("focus", () -> FTS.window.isFocused());
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_SHIFT);
        robot.keyRelease(KeyEvent.VK_SHIFT);
        PlayerTest.waitForExit();
    }

    @Test
    public void saverWithoutFtDatShowsSs1() throws Exception {
        dat.delete();
        // With FT.dat missing, /s shows ss.1 instead of playing.
        assertEquals(Messages.formatOne("ss.1", "FluxTime Studio"), answer("/s"));
    }

    @Test
    public void aboutShowsSs2() throws Exception {
        assertEquals(Messages.formatOne("ss.2", "FluxTime Studio"), answer("/a"));
    }

    @Test
    public void installCopiesTheClipOrShowsTheError() throws Exception {
        String file = PlayerTest.write("Install.ftc", PlayerTest.clip(120, 90, 1, 0));
        // /i copies the named clip byte for byte to FT.dat and reports ss.3. A missing source
        // gives ss.4 with the error text.
        assertEquals(Messages.formatOne("ss.3", "FluxTime Studio"), answer("/i", file));
        assertTrue(Arrays.equals(Files.readAllBytes(new File(file).toPath()), Files.readAllBytes(dat.toPath())));
        assertEquals(Messages.formatOne("ss.4", "no such source file: ptest/None.ftc"), answer("/i", "ptest/None.ftc"));
    }
}
