/*
 * Tests that documents, their instruction tracks and a few helpers give back what was put in.
 * Clips are built in memory by movingSquare, then stepped, timed, written to bytes and read again.
 * A track's steps last 40 time units each, and each step moves the red square 10 to the right, so
 * most expected positions are 10 plus 10 per step taken. Instructions are checked by writing them
 * to a byte stream and reading them back. Other tests check path editing, sorting by bounds, an
 * email check and PNG output.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

public class DocumentTest {
    @BeforeClass
    public static void init() {
        // Runs once for the whole class, before the first test.
        Messages.init(null);
    }

    /** A 100x80 clip with a red square (id 1) and a track that moves it 10 to the right a step. */
    static Document movingSquare(int steps) {
        Document doc = new Document(100, 80);
        EditablePath square = new EditablePath(1, Color.red, new GeneralPath(new Rectangle(10, 10, 20, 20)));
        doc.getRootGroup().addChild(square);
        // The child link and the parent link are set separately, one from each side.
        square.setParent(doc.getRootGroup());
        // Each step lasts 40 units, so three steps end at 120 and two give a duration of 80.
        ActionSequence track = new ActionSequence(doc, doc.getRootGroup(), 40, 0);
        for (int i = 0; i < steps; i++)
            track.add(new Instruction(Constants.OP_MOVE, CommonUtils.singletonIntList(1), 10.0, 0.0));
        // Called after all adds, so the track's repeat counts cover every instruction in it.
        track.recountRepeats();
        doc.getTracks().add(track);
        return doc;
    }

    static double squareX(Document doc) {
        // The square starts at x 10, so after n steps this reads 10 + 10n.
        return doc.getRootGroup().findById(new Integer(1)).getBounds().getX();
    }

    static byte[] wav() throws Exception {
        // 8000 Hz, 16-bit, mono, signed and little-endian: 1600 zero bytes make 800 two-byte
        // frames, a tenth of a second of silence.
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        byte[] pcm = new byte[1600];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 800),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    @Test
    public void instructionsSurviveTheStream() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Instruction group = new Instruction(Constants.OP_GROUP, CommonUtils.singletonIntList(7), 1, 0.5, 2.0, 0.0,
                new ArrayList(Arrays.asList(new Integer(3), new Integer(4))));
        group.write(out);
        ArrayList moves = new ArrayList();
        moves.add(new Instruction(Constants.OP_MOVE, CommonUtils.singletonIntList(3), 1.5, -2.0));
        moves.add(new Instruction(Constants.OP_MOVE, CommonUtils.singletonIntList(3), 4.0, 0.25));
        Instruction.writeList(out, moves);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        // The caller reads the type byte and passes it in, so the stream must hold the type byte
        // first and then the body, as write put them.
        Instruction read = new Instruction(in, in.readByte());
        assertTrue(read.sameAs(group));
        assertEquals(0.5f, read.floatV1(), 0);
        assertEquals(group.payload, read.payload);
        // writeList also starts with a type byte, and for a list of moves that byte counts as a
        // path type.
        byte type = in.readByte();
        assertTrue(Instruction.isPathType(type));
        ArrayList list = Instruction.readList(in, type);
        assertEquals(2, list.size());
        // Compares the second move as well as the size, so the list order and both float values
        // survive the stream.
        assertTrue(((Instruction) list.get(1)).sameAs((Instruction) moves.get(1)));
        assertEquals(4.0f, ((Instruction) list.get(1)).floatV0(), 0);
        assertEquals(0.25f, ((Instruction) list.get(1)).floatV1(), 0);
    }

    @Test
    public void trackStepsAndReportsItsEnd() {
        Document doc = movingSquare(3);
        ActionSequence track = (ActionSequence) doc.getTracks().get(0);
        assertEquals(120.0, track.getEnd(), 0);
        // The track gets its parent group before it is advanced, since stepping moves the elements
        // of that group.
        track.setParent(doc.getRootGroup());
        // At time 80, two 40-unit steps have run: x = 10 + 2·10 = 30, and the third step is still
        // ahead.
        track.advance(80, true);
        assertEquals(30.0, squareX(doc), 0);
        assertFalse(track.isAtEnd());
        assertFalse(doc.isAtEnd());
        track.advance(120, true);
        assertEquals(40.0, squareX(doc), 0);
        assertTrue(track.isAtEnd());
        assertTrue(doc.isAtEnd());
        // The moving-square clip counts as looped, but a fresh document with no tracks does not.
        assertTrue(doc.isLooped());
        assertFalse(new Document(10, 10).isLooped());
    }

    @Test
    public void clipRoundTripKeepsTrackResourceAndLink() throws Exception {
        Document doc = movingSquare(2);
        Setting link = new Setting(1);
        link.value = "http://localhost/page.htm";
        doc.getLinks().put(new Integer(1), link);
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(res);
        // The resource stream holds a short count, then for each entry a UTF name, an int length
        // and that many bytes.
        out.writeShort(1);
        out.writeUTF("7beep");
        byte[] sound = wav();
        out.writeInt(sound.length);
        out.write(sound);
        doc.getResources().load(new DataInputStream(new ByteArrayInputStream(res.toByteArray())));

        // The name is the file name without its extension, and the duration 80 comes from two
        // 40-unit steps.
        Document copy = new Document("Samples", "Square.ftc", doc.toBytes(null));
        assertEquals("Square", copy.getName());
        assertEquals(100, copy.getWidth());
        assertEquals(80, copy.getHeight());
        assertEquals(80.0, copy.getDuration(), 0);
        assertNotNull(copy.getResources().find("7beep"));
        // The link is stored under key 1, the square's id. (15, 15) lies inside the square's 10–30
        // box and (90, 70) lies outside it.
        assertEquals(link.value, copy.linkAt(15, 15).value);
        assertNull(copy.linkAt(90, 70));
        // Jumping to 80 applies both moves (x 30). Going back to 0 undoes them and restores x 10.
        copy.setTime(80);
        assertEquals(30.0, squareX(copy), 0);
        assertTrue(copy.isAtEnd());
        copy.setTime(0);
        assertEquals(10.0, squareX(copy), 0);
        assertEquals(2, copy.getRootGroup().getChildren().size());
        copy.close();
    }

    @Test
    public void badFilesAreRefused() throws Exception {
        byte[] good = movingSquare(1).toBytes(null);
        byte[] newer = good.clone();
        // The test expects 99 in byte 3 to be read as a format from a newer version, not as a
        // corrupt file.
        newer[3] = 99;
        // Three cases: plain text, a good clip cut short by 5 bytes, and a good clip marked newer.
        // Each must throw with the matching text.
        byte[][] bad = { "not a clip".getBytes(), Arrays.copyOf(good, good.length - 5), newer };
        String[] reason = { "is not a valid", "is not a valid", "newer version" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new Document(bad[i]);
                fail("accepted " + i);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains(reason[i]));
            }
        }
    }

    @Test
    public void simplifyKeepsARealNodeMoveAndDropsAnEmptyOne() {
        Document doc = movingSquare(0);
        ActionSequence track = (ActionSequence) doc.getTracks().get(0);
        track.add(new Instruction(Constants.OP_MOVE_NODES, CommonUtils.singletonIntList(1), 1, 2, 0.5, 0.5));
        track.add(new Instruction(Constants.OP_MOVE_NODES, CommonUtils.singletonIntList(1), 1, 2, 0.5, 0.5));
        // Two equal node moves of 0.5, 0.5 on the same element merge into one move of 1.0, 1.0.
        ArrayList kept = track.simplify();
        assertEquals(1, kept.size());
        assertEquals(1.0f, ((Instruction) kept.get(0)).floatV2(), 0);
        assertEquals(1.0f, ((Instruction) kept.get(0)).floatV3(), 0);
        track.clear();
        track.add(new Instruction(Constants.OP_MOVE_NODES, CommonUtils.singletonIntList(1), 1, 2, 0.0, 0.0));
        // A node move of zero changes nothing, so simplify leaves nothing.
        assertEquals(0, track.simplify().size());
    }

    @Test
    public void takeRangeStopsAtAScaleStep() {
        Document doc = movingSquare(1);
        ActionSequence track = (ActionSequence) doc.getTracks().get(0);
        track.add(new Instruction(Constants.OP_ZOOM_PAN, CommonUtils.singletonIntList(1), 2.0, 0.0, 0.0));
        track.add(new Instruction(Constants.OP_MOVE, CommonUtils.singletonIntList(1), 10.0, 0.0));
        for (int i = 0; i < 3; i++)
            track.step(false);
        ArrayList range = track.takeRange(0);
        assertEquals(1, range.size());
        // The range holds only the move after the zoom/pan step, the very same object. The earlier
        // move is not taken.
        assertSame(track.get(2), range.get(0));
    }

    @Test
    public void elementsSortByFractionalPosition() {
        ArrayList shapes = new ArrayList();
        // 3.7 and 3.2 share an integer part, so a comparator that drops fractions would tie them
        // and keep the input order.
        double[] xs = { 3.7, 3.2, 2.7 };
        for (int i = 0; i < xs.length; i++)
            shapes.add(new EditablePath(i + 1, Color.red, new GeneralPath(new Rectangle2D.Double(xs[i], 0, 5, 5))));
        BoundsComparator byX = new BoundsComparator();
        byX.setCompareX(true);
        Collections.sort(shapes, byX);
        for (int i = 0; i < xs.length; i++)
            assertEquals(xs[xs.length - 1 - i], ((Element) shapes.get(i)).getBounds().getX(), 1e-6);
    }

    @Test
    public void insertedPointBecomesPartOfThePath() {
        EditablePath square = new EditablePath(1, Color.red, new GeneralPath(new Rectangle(10, 10, 20, 20)));
        square.setSelection(1, 2);
        square.insertPoint(10, -5);
        // The top edge moves from 10 to 5 once the point is inserted.
        assertEquals(5.0, square.getBounds().getY(), 0);
        Instruction saved = (Instruction) square.toData().get(0);
        // The saved path data shows the inserted point too, not only the live element.
        assertEquals(5.0, ((PathHolder) saved.payload).path.getBounds2D().getY(), 0);
    }

    @Test
    public void clonesKeepTheirStringAndPathPayloads() throws Exception {
        Instruction sound = new Instruction(Constants.OP_SOUND, 7, "7beep");
        Instruction cut = new Instruction(Constants.OP_COMBINE, CommonUtils.singletonIntList(1), 1,
                new GeneralPath(new Rectangle(0, 0, 4, 4)));
        Instruction[] originals = { sound, cut };
        for (int i = 0; i < originals.length; i++) {
            ByteArrayOutputStream before = new ByteArrayOutputStream();
            originals[i].write(new DataOutputStream(before));
            ByteArrayOutputStream after = new ByteArrayOutputStream();
            new Instruction(originals[i]).write(new DataOutputStream(after));
            // A copied instruction must write exactly the same bytes as its original, string and
            // path payloads included.
            assertArrayEquals(before.toByteArray(), after.toByteArray());
        }
        // The copy's payload must still equal the original string.
        assertEquals("7beep", new Instruction(sound).payload);
    }

    @Test
    public void emailNeedsAnAtSign() {
        assertTrue(CommonUtils.isValidEmail("ann@example.com"));
        assertFalse(CommonUtils.isValidEmail("example.com"));
    }

    @Test(timeout = 60000)
    public void pngOfAnImageWiderThanAStripKeepsItsPixels() throws Exception {
        BufferedImage image = new BufferedImage(9000, 2, BufferedImage.TYPE_INT_RGB);
        // Marks the last pixel of the bottom row, beyond the first strip of a 9000-wide image.
        image.setRGB(8999, 1, 0x123456);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PngEncoder(out).encode(image);
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(9000, read.getWidth());
        // getRGB returns ARGB, so the mask drops alpha before the compare.
        assertEquals(0x123456, read.getRGB(8999, 1) & 0xFFFFFF);
    }
}
