/*
 * Starts the stand-alone player FTP.main on clips built here, written to the ptest folder by
 * Document, and checks its window, scaling, looping, hotspots, sound and ending. A security
 * manager turns each System.exit into a SecurityException and keeps its status, so a test can wait
 * for the exit code instead of the JVM stopping. Events are posted to the system queue so the
 * player handles them, and any exit they cause, on the event thread. After each test the player is
 * stopped and its static fields put back, because every FTP.main call shares that state.
 */
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player as FTP.main starts it, on clips written by Document; System.exit is trapped.
 */
public class PlayerTest {
    /** Turns System.exit into an exception and keeps the status. */
    static class ExitTrap extends SecurityManager {
        volatile Integer status;
        /**
         * Empty checks let every other permission through, so only exits are stopped.
         */
        public void checkPermission(Permission p) {}
        public void checkPermission(Permission p, Object context) {}
        public void checkExit(int code) {
            // The status is kept before the throw so tests can read it even when the exception
            // ends up on another thread.
            status = code;
            throw new SecurityException("exit " + code);
        }
    }

    static ExitTrap trap = new ExitTrap();
    static Thread.UncaughtExceptionHandler handler;

    @BeforeClass
    public static void trapExit() {
        Messages.init(null);
        new File("ptest").mkdirs();
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // the exits trapped on the event thread are expected there
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (!String.valueOf(e.getMessage()).startsWith("exit ")) e.printStackTrace();
        });
        System.setSecurityManager(trap);
    }

    @AfterClass
    public static void releaseExit() {
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @After
    public void closePlayer() throws Exception {
        // The player is stopped before its clip is closed, then the static fields go back to their
        // starting values so the next FTP.main starts fresh.
        if (FTP.player != null) FTP.player.stop();
        if (FTP.clip != null) FTP.clip.close();
        disposeWindows();
        FTP.loading = true;
        FTP.scale = 1.0f;
        FTP.player = null;
        FTP.renderer = null;
        FTP.clip = null;
        trap.status = null;
    }

    static void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) if (w.isShowing()) w.dispose();
        });
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails with no plus the name once 10 seconds pass without the
        // condition.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) fail("no " + what);
    }

    static void waitForExit() throws Exception {
        // Each test that ends the player expects exit status 0.
        waitFor("exit", () -> trap.status != null);
        assertEquals(0, trap.status.intValue());
    }

    /** Posts an event as the system does, so an exit it causes lands on the event thread. */
    static void post(AWTEvent event) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    static void mouse(Component c, int id, int x, int y) {
        post(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false));
    }

    static Component find(Container c, Predicate<Component> wanted) {
        // Searches depth first and returns the first component that matches, or null when none
        // does.
        for (Component child : c.getComponents()) {
            if (wanted.test(child)) return child;
            Component found = child instanceof Container ? find((Container) child, wanted) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** A w x h clip with red squares 1..shapes along the top, square 1 nudged by a track of moves steps. */
    static Document clip(int w, int h, int shapes, int moves) {
        Document doc = new Document(w, h);
        for (int i = 1; i <= shapes; i++) {
            // Square i is 20 pixels wide at x = 30i - 20 and y 10: square 1 spans 10 to 30, square
            // 5 spans 130 to 150.
            EditablePath square = new EditablePath(i, Color.red, new GeneralPath(new Rectangle(30 * i - 20, 10, 20, 20)));
            doc.getRootGroup().addChild(square);
            square.setParent(doc.getRootGroup());
        }
        if (moves > 0) {
            ActionSequence track = track(doc);
            for (int i = 0; i < moves; i++) track.add(move());
            // recountRepeats follows the adds, as each track built here does.
            track.recountRepeats();
        }
        return doc;
    }

    static ActionSequence track(Document doc) {
        ActionSequence track = new ActionSequence(doc, doc.getRootGroup(), 40, 0);
        doc.getTracks().add(track);
        return track;
    }

    static Instruction move() {
        // Each move shifts square 1, by 0.1 and 0.0.
        return new Instruction(Constants.OP_MOVE, CommonUtils.singletonIntList(1), 0.1, 0.0);
    }

    /** Adds resources given as key, data, key, data... */
    static void resources(Document doc, Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Written as a count, then each key as UTF with an int length and its bytes, the form the
        // resources read back.
        out.writeShort(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2) {
            out.writeUTF((String) entries[i]);
            out.writeInt(((byte[]) entries[i + 1]).length);
            out.write((byte[]) entries[i + 1]);
        }
        doc.getResources().load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    static String write(String name, Document doc) throws Exception {
        String file = "ptest/" + name;
        Files.write(new File(file).toPath(), doc.toBytes(null));
        return file;
    }

    /** One second of silence. */
    static byte[] wav() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 16000 bytes of 16-bit mono at 8000 Hz make 8000 frames, one second.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]),
                new AudioFormat(8000f, 16, 1, true, false), 8000), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** A one-second note. */
    static byte[] midi() throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        sequence.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        // Note off at tick 960 is two quarter notes at 480 ticks each, one second at the MIDI
        // default tempo of 120 beats a minute.
        sequence.getTracks()[0].add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 960));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, out);
        return out.toByteArray();
    }

    /** Whether the sound or MIDI resource of the playing clip has started. */
    static boolean played(String key) throws Exception {
        // Reads the resource's private line, its clip for a sound or its sequencer for MIDI, and
        // counts it started once its position is past zero.
        AbstractNamedData resource = FTP.clip.getResources().find(key);
        Field f = resource.getClass().getDeclaredField(resource instanceof SoundClip ? "clip" : "sequencer");
        f.setAccessible(true);
        Object line = f.get(resource);
        return line instanceof Clip ? ((Clip) line).getLongFramePosition() > 0
                : ((Sequencer) line).getTickPosition() > 0;
    }

    @Test
    public void playsOnceInAWindowFittedToTheScreenAndClosingEnds() throws Exception {
        // A 3000 by 2000 clip must be scaled below 100% to fit the screen, with the scale in the
        // title: a scale of 0.4 gives Big - [3000x2000 at 40%].
        FTP.main(new String[] { write("Big.ftc", clip(3000, 2000, 1, 3)) });
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        assertTrue(FTP.frame.isShowing());
        assertTrue(FTP.scale < 1);
        assertTrue(FTP.frame.getWidth() <= screen.width && FTP.frame.getHeight() <= screen.height);
        assertTrue(FTP.frame.getTitle(),
                FTP.frame.getTitle().endsWith("Big - [3000x2000 at " + (int) (FTP.scale * 100) + "%]"));
        waitFor("end", () -> FTP.clip.isAtEnd());
        // Five reads 40 ms apart must all find the time at the duration, showing the clip stopped
        // rather than looped.
        for (int i = 0; i < 5; i++, Thread.sleep(40))
            assertEquals("played once", FTP.clip.getDuration(), FTP.clip.getTime(), 0);
        // Closing the window must exit with status 0.
        post(new WindowEvent(FTP.frame, WindowEvent.WINDOW_CLOSING));
        waitForExit();
    }

    @Test
    public void fullScreenLoopsAndAMouseMoveEnds() throws Exception {
        FTP.main(new String[] { write("Loop.ftc", clip(100, 80, 1, 3)), "fl" });
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), FTP.window.getSize());
        // With fl the window fills the screen; time reaching 80 and then falling below it again
        // shows the clip started a second round.
        waitFor("end of the first round", () -> FTP.clip.getTime() >= 80);
        waitFor("second round", () -> FTP.clip.getTime() < 80);
        mouse(FTP.videoPanel, MouseEvent.MOUSE_MOVED, 5, 5);
        waitForExit();
    }

    @Test
    public void usageOnNoArgumentOrAnUnknownFlag() throws Exception {
        // Both no argument and an unknown argument x must print the usage and exit with 0; the
        // exit throws inside main, so the catch is reached.
        String[][] calls = { {}, { write("Still.ftc", clip(100, 80, 1, 0)), "x" } };
        PrintStream stdout = System.out;
        for (String[] args : calls) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.setOut(new PrintStream(out, true));
            try {
                FTP.main(args);
                fail("no exit");
            } catch (SecurityException e) {
                assertEquals(0, trap.status.intValue());
            } finally {
                System.setOut(stdout);
            }
            assertTrue(out.toString(), out.toString().contains("Usage: FTP"));
        }
    }

    @Test
    public void hotspotsActOnTheirKind() throws Exception {
        File log = new File(System.getenv("HTMLVIEW_LOG"));
        log.delete();
        Document doc = clip(200, 50, 5, 25);
        // Square i gets the kind and value at i - 1; the clicks below check, in order, a web page
        // opened, a help page taken from the clip's folder, the 7beep sound played, looping turned
        // off and Next.ftc loaded.
        int[] kinds = { 1, 0, 2, 17, 20 };
        String[] values = { "http://localhost/web.htm", "help.htm", "7beep", "false", "Next.ftc" };
        for (int i = 0; i < kinds.length; i++) {
            Setting link = new Setting(kinds[i]);
            link.value = values[i];
            doc.getLinks().put(new Integer(i + 1), link);
        }
        resources(doc, "7beep", wav());
        write("Next.ftc", clip(200, 50, 1, 0));
        FTP.main(new String[] { write("Links.ftc", doc), "l" });
        Callable<String> opened = () -> log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";

        // Clicks go to square centers: x 15, 45, 75, 105 and 135 at y 20 fall inside squares 1 to
        // 5.
        mouse(FTP.videoPanel, MouseEvent.MOUSE_CLICKED, 15, 20);
        waitFor("web page", () -> opened.call().contains("htmlview: open http://localhost/web.htm\n"));
        mouse(FTP.videoPanel, MouseEvent.MOUSE_CLICKED, 45, 20);
        waitFor("help page", () -> opened.call().contains("htmlview: open ptest/help.htm\n"));
        mouse(FTP.videoPanel, MouseEvent.MOUSE_CLICKED, 75, 20);
        waitFor("sound", () -> played("7beep"));
        mouse(FTP.videoPanel, MouseEvent.MOUSE_CLICKED, 105, 20);
        waitFor("stop looping", () -> !FTP.clip.isLooped());
        mouse(FTP.videoPanel, MouseEvent.MOUSE_CLICKED, 135, 20);
        waitFor("next clip", () -> FTP.frame.getTitle().endsWith("Next - [200x50 at 100%]"));
    }

    @Test
    public void resizingRescalesAndPlaybackResumes() throws Exception {
        FTP.main(new String[] { write("Resize.ftc", clip(100, 80, 1, 50)), "l" });
        // Growing a 100 by 80 window by the same size again doubles the room, so the title must
        // show 200%, and the time must go on changing after the rescale.
        SwingUtilities.invokeAndWait(() -> FTP.frame.setSize(FTP.frame.getWidth() + 100, FTP.frame.getHeight() + 80));
        waitFor("title at 200%", () -> FTP.frame.getTitle().endsWith("[100x80 at 200%]"));
        double time = FTP.clip.getTime();
        waitFor("playback", () -> FTP.clip.getTime() != time);
    }

    @Test
    public void aResizedStillShowsItsPageAtTheNewScale() throws Exception {
        FTP.main(new String[] { write("Still.ftc", clip(100, 80, 1, 0)) });
        SwingUtilities.invokeAndWait(() -> FTP.frame.setSize(FTP.frame.getWidth() + 100, FTP.frame.getHeight() + 80));
        waitFor("title at 200%", () -> FTP.frame.getTitle().endsWith("[100x80 at 200%]"));
        // At 200% square 1 covers 20 to 60 in both x and y, so 40,40 is red while 150,120 lies
        // outside it on the white page.
        BufferedImage shown = new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> FTP.videoPanel.paint(shown.getGraphics()));
        assertEquals("page", Color.white.getRGB(), shown.getRGB(150, 120));
        assertEquals("square at 200%", Color.red.getRGB(), shown.getRGB(40, 40));
    }

    @Test
    public void soundAndMidiPlayAtTheirTrackSteps() throws Exception {
        Document doc = clip(100, 80, 1, 0);
        ActionSequence track = track(doc);
        // Sounds sit at the first and fourth steps, with moves between, so each one starts only
        // when playback reaches its step.
        track.add(new Instruction(Constants.OP_SOUND, 1, "6tune"));
        track.add(move());
        track.add(move());
        track.add(new Instruction(Constants.OP_SOUND, 1, "7beep"));
        track.add(move());
        track.recountRepeats();
        resources(doc, "6tune", midi(), "7beep", wav());
        FTP.main(new String[] { write("Sound.ftc", doc) });
        waitFor("MIDI", () -> played("6tune"));
        waitFor("sound", () -> played("7beep"));
    }
}
