/*
 * Gives GUI tests a real editor to work on. Once per run, it copies the app folder tree into the
 * working directory and sets up the application's shared registries, settings and dialogs. Before
 * each test it opens the Ball sample in a new MainFrame and parks playback at time 0. Helpers send
 * button commands and mouse events through the event thread. Background watcher threads wait for a
 * modal window and answer it, and each test's leftover watchers are stopped after it.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * The editor as FT builds it, in a working folder holding a copy of app/, and ways to answer its
 * modal dialogs from the test.
 */
public class EditorFixture {
    /**
     * Shared by every test class that extends this fixture, so start does its work only once per
     * JVM.
     */
    static boolean started;
    /**
     * Holds the watcher threads that when starts, which stopWatchers interrupts after each test.
     */
    static ArrayList watchers = new ArrayList();
    MainFrame editor;
    JPanel canvas;

    @BeforeClass
    public static void start() throws Exception {
        if (started) return;
        started = true;
        // The app folder comes from the basedir system property, or ../.. when it is unset.
        Path app = Paths.get(System.getProperty("basedir", "../.."), "app");
        Path here = Paths.get(System.getProperty("user.dir"));
        // Files.walk lists a directory before its entries, so each folder is created before any
        // file is copied into it.
        try (Stream<Path> files = Files.walk(app)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = here.resolve(app.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Removed before loadSettings runs, so an earlier run's saved settings are not read.
        new File(".\\FT.ini").delete();
        Messages.init(null);
        IconRegistry.registerIcons();
        ClipLibrary.initTree();
        Catalog.loadCatalog();
        SettingsStore.loadSettings();
        AppServices.init(new JFrame());
        AppServices.getNewFileDialog().initLibraries();
        AppServices.getFontShapeDialog().initDialog();
    }

    @Before
    public void openEditor() throws Exception {
        AppSettings.setFlags(0);
        JFrame frame = new JFrame();
        editor = new MainFrame(frame, frame);
        editor.open("clips/Samples/Ball.ftc");
        // Waits until events queued while opening the clip have been handled.
        SwingUtilities.invokeAndWait(() -> { });
        canvas = (JPanel) field(editor, "canvas");
        // a recording's frames end where the test's mouse release ends them, not by the clock
        ((Timer) field(editor, "recorder")).setInitialDelay(Integer.MAX_VALUE);
        editor.document.setTime(0);
        editor.stop();
    }

    /** Watchers left waiting by a test end with it. */
    @After
    public void stopWatchers() {
        // A watcher that is not sleeping keeps the interrupt flag, and its next sleep throws at
        // once, so it still ends.
        for (int i = 0; i < watchers.size(); i++) ((Thread) watchers.get(i)).interrupt();
        watchers.clear();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A button of the bars, clicked on the event thread. */
    void press(String label) throws Exception {
        // Sends the label straight to actionPerformed as the command; no button is looked up.
        SwingUtilities.invokeAndWait(() -> editor.actionPerformed(
                new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label)));
    }

    /** A mouse press, drag in steps and release on the canvas; right or shift as asked. */
    void drag(double x1, double y1, double x2, double y2, int modifiers) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1, modifiers);
        for (int i = 1; i <= 4; i++) {
            // Four equal steps: from (0, 0) to (40, 20) this drags through (10, 5), (20, 10), (30,
            // 15) and (40, 20).
            mouse(MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, modifiers);
        }
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2, modifiers);
    }

    void click(double x, double y, int modifiers) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, modifiers);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, modifiers);
    }

    void mouse(int id, double x, double y, int modifiers) throws Exception {
        boolean right = (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0;
        // Coordinates are cut to int, and the button is 3 when the right-button mask is set, else
        // 1.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(),
                modifiers, (int) x, (int) y, 1, false, right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
    }

    Element element(int id) {
        return editor.document.getRootGroup().findById(new Integer(id));
    }

    /**
     * Once a window of the type shows (for JDialog: a message or question), runs the action on the
     * event thread. The texts of the messages answered are collected in the returned list.
     */
    static ArrayList when(final Class type, final Action action) {
        final ArrayList seen = new ArrayList();
        Thread watcher = new Thread(() -> {
            // Polls up to 200 times, 50 ms apart, so it gives up after about ten seconds.
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    JOptionPane pane = (JOptionPane) find(w, JOptionPane.class, null);
                    // a window under construction reads as showing until its peer is made
                    if (w.isShowing() && w.isDisplayable() && type.isInstance(w) && (type == JDialog.class) == (pane != null)) {
                        if (pane != null) seen.add(pane.getMessage());
                        SwingUtilities.invokeLater(() -> {
                            try {
                                action.run(w);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        });
                        // Acts on the first match only, then ends.
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Marked as a daemon so that a watcher still waiting does not keep the JVM running.
        watcher.setDaemon(true);
        watcher.start();
        watchers.add(watcher);
        return seen;
    }

    /** What a test does with a dialog once it shows. */
    interface Action {
        void run(Window w) throws Exception;
    }

    /** Answers the next message or question with the given option. */
    static ArrayList answer(final Object option) {
        // Setting the pane's value gives the dialog that choice, which ends it.
        return when(JDialog.class, w -> ((JOptionPane) find(w, JOptionPane.class, null)).setValue(option));
    }

    /** Clicks the button of the dialog that carries the text. */
    static Action clicks(final String text) {
        return w -> ((AbstractButton) find(w, AbstractButton.class, text)).doClick();
    }

    static Component find(Component c, Class type, String text) {
        // The text check casts to AbstractButton, so give a text only when looking for a button
        // type.
        if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
