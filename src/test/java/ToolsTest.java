/*
 * Exercises each canvas tool on the Ball clip by clicking and dragging at fixed page points, then
 * checks bounds, selection, z-order and the last entry of editor.history. The points come from the
 * class comment: ball 1 spans 20..80 by 90..150, and square 2 spans 200..250 by 20..70. Shape
 * tools get their FontShapeDialog answer armed through when. The two dialog-only tests drive the
 * dialog's private fields on the event thread instead of the canvas.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

/**
 * The canvas tools on the Ball clip: page background 0, ball 1 at 20,90 60x60, square 2 at
 * 200,20 50x50.
 */
public class ToolsTest extends EditorFixture {
    /**
     * Modifier masks passed to click and drag.
     */
    static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;
    static final int RIGHT = InputEvent.BUTTON3_DOWN_MASK;

    /**
     * Root children in order; the z-order test reads positions here, with the background at 0.
     */
    ArrayList children() {
        return editor.document.getRootGroup().getChildren();
    }

    /**
     * The newest history entry, as left by the last tool action.
     */
    Instruction lastEdit() {
        return (Instruction) editor.history.get(editor.history.size() - 1);
    }

    /** Picks the first tile of the library card. */
    static void chooseFirstTile() {
        // Armed for the FontShapeDialog that the next shape tool opens: library card, first tile,
        // OK.
        when(FontShapeDialog.class, w -> {
            ((AbstractButton) field(w, "libraryButton")).doClick();
            ((AbstractButton) field(w, "okButton")).doClick();
        });
    }

    @Test
    public void insertDrawsTheChosenShapeIntoTheDraggedRectangleThenAFreehandStroke() throws Exception {
        chooseFirstTile();
        press("MouseNewShape");
        drag(100, 150, 160, 200, 0);
        // Index 3 comes after background, ball and square, so the new shape goes on top. The drag
        // from 100,150 to 160,200 gives the 60x50 bounds.
        Element shape = (Element) children().get(3);
        assertEquals(new Rectangle2D.Double(100, 150, 60, 50), shape.getBounds());
        assertEquals(shape, editor.document.getSelectedElement());
        // One insert returns the tool to MousePointer.
        assertEquals("MousePointer", editor.tool);

        when(FontShapeDialog.class, w -> {
            ((AbstractButton) field(w, "drawButton")).doClick();
            ((AbstractButton) field(w, "okButton")).doClick();
        });
        press("MouseNewShape");
        drag(10, 10, 90, 40, 0);
        Instruction stroke = lastEdit();
        assertEquals(Constants.OP_NEW_PATH, stroke.type);
        Rectangle2D bounds = new EditablePath(stroke).getBounds();
        // The pointer moved 80 px across, from 10,10 to 90,40. A width above 80 requires the
        // stroke's bounds to reach beyond the pointer's path.
        assertTrue(bounds.contains(20, 12) && bounds.getWidth() > 80);
    }

    @Test
    public void clickShiftClickAndRectangleSelect() throws Exception {
        click(50, 120, 0);
        // 50,120 is inside the ball and 225,45 inside the square; Shift adds the second to the
        // selection instead of replacing it.
        click(225, 45, SHIFT);
        assertEquals(2, editor.document.getSelection().size());
        // 150,200 hits only the background, so the selection is cleared.
        click(150, 200, 0);
        assertTrue(editor.document.getSelection().isEmpty());
        // The rectangle 10..95 by 80..160 encloses the whole ball but not the square.
        drag(10, 80, 95, 160, 0);
        assertEquals(1, editor.document.getSelection().size());
        assertEquals(element(1), editor.document.getSelectedElement());
    }

    @Test
    public void moveScaleAndRotate() throws Exception {
        press("MouseMove");
        // The +20,+10 drag moves the ball from 20,90 to 40,100.
        drag(50, 120, 70, 130, 0);
        assertEquals(new Rectangle2D.Double(40, 100, 60, 60), element(1).getBounds());
        press("MouseScale");
        // The drag starts on the moved ball's right edge (40+60=100) and goes 30 px out; the
        // expected width of 120 is twice 60.
        drag(100, 130, 130, 130, 0);
        assertEquals(120, element(1).getBounds().getWidth(), 0.5);
        press("MouseRotate");
        drag(245, 45, 245, 65, 0);
        // A 50 px square turned 45 degrees has a bounding width of 50√2, about 70.7, which the
        // drag at the square's corner must produce.
        assertEquals(50 * Math.sqrt(2), element(2).getBounds().getWidth(), 0.5);
    }

    @Test
    public void mirrorAndForwardBackwardKeepTheBackgroundFirst() throws Exception {
        press("MouseMirror");
        click(50, 120, 0);
        assertEquals(Constants.OP_MIRROR, lastEdit().type);
        // A left click mirrors with V2 0 and a right click with V2 1.
        assertEquals(0, lastEdit().getV2());
        click(50, 120, RIGHT);
        assertEquals(1, lastEdit().getV2());
        press("MouseZOrder");
        // A right click sends the ball back, but it stays at 1, above the background. A left click
        // brings it to 2, over the square.
        click(50, 120, RIGHT);
        assertEquals(1, children().indexOf(element(1)));
        click(50, 120, 0);
        assertEquals(2, children().indexOf(element(1)));
        assertEquals(0, children().indexOf(element(0)));
    }

    @Test
    public void zoomInOutAndPan() throws Exception {
        press("MouseZoom");
        click(50, 120, 0);
        // Zoom in scales by 1.25 (60 to 75), and zoom out restores 60.
        assertEquals(75, element(1).getBounds().getWidth(), 0.01);
        click(50, 120, RIGHT);
        assertEquals(60, element(1).getBounds().getWidth(), 0.01);
        // The +10,-20 drag pans: square x goes from 200 to 210, while the background still reports
        // its 320x240 page bounds.
        drag(160, 120, 170, 100, 0);
        assertEquals(210, element(2).getBounds().getX(), 0.01);
        assertEquals(new Rectangle2D.Double(0, 0, 320, 240), element(0).getBounds());
    }

    @Test
    public void shapeEditDragsANodeAndAddCombinesAShape() throws Exception {
        click(225, 45, 0);
        press("MouseShapeEdit");
        // 200,20 is the square's top-left node, so moving it to 190,10 moves the left edge to 190.
        drag(200, 20, 190, 10, 0);
        assertEquals(Constants.OP_MOVE_NODES, lastEdit().type);
        assertEquals(190, element(2).getBounds().getX(), 0.01);

        chooseFirstTile();
        press("MouseShapeAdd");
        // Adding the first tile over 230,40..290,90 combines it with the square, whose right edge
        // now reaches 290.
        drag(230, 40, 290, 90, 0);
        assertEquals(Constants.OP_COMBINE, lastEdit().type);
        assertEquals(290, element(2).getBounds().getMaxX(), 0.5);
    }

    @Test
    public void cutCopyPasteGroupUngroupAndColour() throws Exception {
        click(50, 120, 0);
        press("EditCopy");
        press("EditPaste");
        Element copy = editor.document.getSelectedElement();
        // The copy takes the next free id, 3, and is pasted 10 px right of the ball, at x 30.
        assertEquals(3, copy.getId());
        assertEquals(30, copy.getBounds().getX(), 0);

        // The selection is the pasted copy plus the square, giving a group of two.
        click(225, 45, SHIFT);
        press("ObjectGroup");
        Group group = (Group) editor.document.getSelectedElement();
        assertEquals(2, group.getChildren().size());
        // Armed before ObjectUngroup. Afterwards background, ball, copy and square are four root
        // children.
        answer(JOptionPane.YES_OPTION);
        press("ObjectUngroup");
        assertEquals(4, children().size());
        // An ungroup naming id -1 changes nothing.
        editor.apply(new Instruction(Constants.OP_UNGROUP, CommonUtils.singletonIntList(-1)));
        assertEquals(4, children().size());

        // 25,120 lies in the ball (from 20) but left of the copy (from 30), so only the ball is
        // picked.
        click(25, 120, 0);
        ((JSlider) field(editor, "colorSlider")).setValue(128);
        // Slider value 128 gives hue 128/255, with saturation 0.8 and brightness 0.9.
        assertEquals(Color.getHSBColor(128 / 255f, 0.8f, 0.9f), ((StyledShape) element(1)).getColor());
        // Armed for the reply EditCut asks for.
        answer(JOptionPane.YES_OPTION);
        press("EditCut");
        assertNull(element(1));
    }

    @Test
    public void theFileCardGivesOnlyALoadedClipAndPlaysOnePreviewAtATime() throws Exception {
        FontShapeDialog dialog = AppServices.getFontShapeDialog();
        JTree tree = (JTree) field(dialog, "fileTree");
        AbstractButton file = (AbstractButton) field(dialog, "fileButton");
        AbstractButton draw = (AbstractButton) field(dialog, "drawButton");
        AbstractButton library = (AbstractButton) field(dialog, "libraryButton");
        AbstractButton ok = (AbstractButton) field(dialog, "okButton");
        // Runs on the event thread because it touches Swing components. Row 0 is the library root,
        // not a clip, so OK must leave the dialog not accepted.
        SwingUtilities.invokeAndWait(() -> {
            dialog.pack();
            tree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
            file.doClick();
            tree.setSelectionRow(0);
            ok.doClick();
        });
        assertFalse(dialog.isAccepted());

        SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(ClipLibrary.findPath("Samples", "Ball")));
        // The player is captured while Ball previews. Switching to other cards and back must leave
        // that player stopped.
        Object first = field(dialog, "player");
        SwingUtilities.invokeAndWait(() -> {
            draw.doClick();
            file.doClick();
            library.doClick();
        });
        assertFalse((Boolean) field(first, "running"));
    }

    @Test
    public void theTextCardOffersOnlyInstalledFonts() throws Exception {
        // Every entry in the font combo must be a family the local graphics environment reports.
        JComboBox fonts = (JComboBox) field(AppServices.getFontShapeDialog(), "fontCombo");
        List installed = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        for (int i = 0; i < fonts.getItemCount(); i++) {
            assertTrue((String) fonts.getItemAt(i), installed.contains(fonts.getItemAt(i)));
        }
    }
}
