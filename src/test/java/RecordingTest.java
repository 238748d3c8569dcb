/*
 * Drives the editor through recording, undo and redo, and trim, then checks element bounds, clip
 * duration and tracks. Each test builds its scene with the EditorFixture input helpers (click,
 * drag, and press by action name). Replies to dialogs are armed with answer or when before the
 * press that raises the dialog. The messages answer collects are compared at the end.
 */
import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.junit.Test;

/** Recording, undo and redo, and trim. */
public class RecordingTest extends EditorFixture {

    /** Still: background 0, square 1 at 40,60 100x100, circle 2 at 170,60 100x100, text 3. */
    void openStill() throws Exception {
        // The click at 90,110 falls inside square 1 (40..140 by 60..160) and selects it, and
        // MouseMove makes every later drag there move it.
        editor.open("clips/Samples/Still.ftc");
        click(90, 110, 0);
        press("MouseMove");
    }

    @Test
    public void aRecordingOfTwoMovesPlaysBack() throws Exception {
        openStill();
        press("MovieRecord");
        // Two 20 px drags move square 1 right to 60,60, then down to 60,80. The assertions expect
        // each drag to fill 40 units of clip time, giving duration 80 and the square at 60,60 at
        // time 40.
        drag(90, 110, 110, 110, 0);
        drag(110, 110, 110, 130, 0);
        // Armed before MovieStop, which raises the M.m.82 prompt; YES keeps the take.
        ArrayList seen = answer(JOptionPane.YES_OPTION);
        press("MovieStop");
        assertEquals(Messages.getString("M.m.82"), seen.get(0));
        Document clip = editor.document;
        assertEquals(1, clip.getTracks().size());
        assertEquals(80, clip.getDuration(), 0);
        assertEquals(new Rectangle2D.Double(60, 80, 100, 100), element(1).getBounds());
        clip.setTime(0);
        assertEquals(new Rectangle2D.Double(40, 60, 100, 100), element(1).getBounds());
        clip.setTime(40);
        assertEquals(new Rectangle2D.Double(60, 60, 100, 100), element(1).getBounds());
        // A round trip through toBytes and the byte constructor must keep the recorded motion, so
        // time 80 still gives 60,80.
        Document saved = new Document(clip.toBytes(null));
        saved.setTime(80);
        assertEquals(new Rectangle2D.Double(60, 80, 100, 100),
                saved.getRootGroup().findById(new Integer(1)).getBounds());
    }

    @Test
    public void undoTakesTheLastChangeOffAndRedoPutsItBack() throws Exception {
        openStill();
        // Not recording, so this 20 px move is plain history: undo returns x to 40 and redo
        // returns it to 60.
        drag(90, 110, 110, 110, 0);
        press("EditUndo");
        assertEquals(40, element(1).getBounds().getX(), 0);
        press("EditRedo");
        assertEquals(60, element(1).getBounds().getX(), 0);

        editor.document.getSelection().add(element(1));
        press("MovieRecord");
        // A recorded 30 px drag down moves y from 60 to 90. Undo must also take its repeat off
        // recordTrack (0), and redo must restore both.
        drag(110, 110, 110, 140, 0);
        press("EditUndo");
        assertEquals(60, element(1).getBounds().getY(), 0);
        assertEquals(0, editor.recordTrack.getRepeats());
        press("EditRedo");
        assertEquals(90, element(1).getBounds().getY(), 0);
        assertEquals(1, editor.recordTrack.getRepeats());
    }

    @Test
    public void aTakeNotKeptLeavesTheClipWhereItBegan() throws Exception {
        openStill();
        press("MovieRecord");
        drag(90, 110, 110, 110, 0);
        // NO at stop discards the take, so square 1 is back at 40,60.
        answer(JOptionPane.NO_OPTION);
        press("MovieStop");
        assertEquals(new Rectangle2D.Double(40, 60, 100, 100), element(1).getBounds());
        press("MovieRecord");
        drag(90, 110, 110, 110, 0);
        answer(JOptionPane.YES_OPTION);
        press("MovieStop");
        // The kept second take starts at offset 0, so the refused first take left no time behind.
        assertEquals(0, ((ActionSequence) editor.document.getTracks().get(0)).getOffset(), 0);
    }

    /**
     * Sets the time first, because trim works from the current time. It then arms TrimDialog to
     * pick the given radio and press OK before MovieTrim opens it.
     */
    void trim(String radio, double at) throws Exception {
        editor.document.setTime(at);
        when(TrimDialog.class, w -> {
            ((AbstractButton) field(w, radio)).doClick();
            ((AbstractButton) field(w, "okButton")).doClick();
        });
        press("MovieTrim");
    }

    @Test
    public void trimErasesBeforeOrAfterTheCurrentTime() throws Exception {
        editor.document.setTime(1000);
        Rectangle2D cut = element(1).getBounds();
        // keepOriginalRadio at 1000 leaves duration 1000. cutRadio at 400 then shortens it to 400,
        // while square 1 keeps the bounds it had at 1000.
        trim("keepOriginalRadio", 1000);
        assertEquals(1000, editor.document.getDuration(), 0);
        assertEquals(cut, element(1).getBounds());
        trim("cutRadio", 400);
        assertEquals(400, editor.document.getDuration(), 0);
        assertEquals(cut, element(1).getBounds());
    }

    @Test
    public void trimAndBlankTimeAreRefusedWhereTheyCannotWork() throws Exception {
        // Each answer is armed just before the press it refuses: MovieTime while not recording,
        // MovieTrim while playing, MovieTrim while recording, and MovieTrim on the freshly opened
        // Still. The MovieStop presses return to a stopped state between cases.
        ArrayList notRecording = answer(JOptionPane.OK_OPTION);
        press("MovieTime");
        press("MoviePlay");
        ArrayList playing = answer(JOptionPane.OK_OPTION);
        press("MovieTrim");
        press("MovieStop");
        press("MovieRecord");
        ArrayList recording = answer(JOptionPane.OK_OPTION);
        press("MovieTrim");
        press("MovieStop");
        editor.open("clips/Samples/Still.ftc");
        ArrayList still = answer(JOptionPane.OK_OPTION);
        press("MovieTrim");
        assertEquals(Messages.getString("M.m.15"), notRecording.get(0));
        assertEquals(Messages.getString("M.m.13"), playing.get(0));
        assertEquals(Messages.getString("M.m.12"), recording.get(0));
        assertEquals(Messages.getString("M.m.14"), still.get(0));
    }
}
