/*
 * Keeps an editable closed shape in two forms: a GeneralPath used for drawing, hit tests and
 * whole-shape transforms, and a list of Segment records used for node editing. Whole-shape
 * operations change the path and set dirty, and the segment list is rebuilt from the path only
 * when selection or outline code next needs it. Node edits change the segment list and then
 * regenerate the path with rebuildPath. A caller first picks a node, line or handle through
 * selectAt or setSelection, which refresh the segments, and then calls insertPoint, mergeSelected,
 * convertNode or moveSelection on that selection. toData and the Instruction constructor convert
 * the shape, its color, scale, rotation and spin to and from a single OP_NEW_PATH instruction.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

/**
 * Path-shape with movable nodes and curve-control-points
 *
 */
final class EditablePath extends StyledShape implements Constants {
  /**
   * The selection kinds are bit values so a flags value can be tested with a mask; selectAt sets
   * at most one of them.
   */
  private final int SELECT_NONE = 0;
  private final int SELECT_NODE = 1;
  private final int SELECT_LINE = 2;
  private final int SELECT_HANDLE_1 = 4;
  private final int SELECT_HANDLE_2 = 8;

  /**
   * path is the authoritative shape whenever dirty is true.
   */
  private GeneralPath path;
  /**
   * Holds one entry per moveTo, lineTo, quadTo or cubicTo of path, with each close turned into an
   * explicit line back to the start or dropped.
   */
  private ArrayList segments;  // array of Segment
  
  /**
   * Index into segments of the selected item; for a line or handle it is the segment that ends at
   * that line's or curve's end node.
   */
  private int selectedIndex;
  private int selectionFlags;
  
  /**
   * Every use starts with a setTo call, so nothing from an earlier call carries over.
   */
  private AffineTransform transform; // we reuse one AT
  /**
   * True when path has changed since segments was built from it; rebuildSegments clears it, while
   * rebuildPath leaves it alone because the segments are then the source.
   */
  private boolean dirty;

  public EditablePath(int id, Color color, GeneralPath path) {
    super(id, color);
    this.path = path;
    transform = new AffineTransform();
    // Starting dirty makes the first selection or outline call build the segment list from path.
    dirty = true;
  }
  
  public EditablePath(Instruction data) {
    // Reads back what toData writes: the first id, an ARGB color with alpha, then scale, rotation
    // and spin, and a copy of the carried path.
    super(CommonUtils.firstInt(data.ids), new Color(data.getV0(), true));
    scale = data.floatV1();
    rotation = data.floatV2();
    spin = data.floatV3();
    
    path = new GeneralPath(((PathHolder) data.payload).path);
    transform = new AffineTransform();
    dirty = true;
  }

  //
  // StyledShape methods
  //

  public ArrayList toData() {
    // The path is copied so the stored instruction does not change when this shape is edited
    // later.
    Instruction data = new Instruction(OP_NEW_PATH, CommonUtils.singletonIntList(id),
                                 color.getRGB(), scale, rotation, spin, new PathHolder(new GeneralPath(path)));
    return new ArrayList(Collections.singletonList(data));
  }

  public Rectangle2D getBounds() {
    return path.getBounds2D();
  }
  
  public StyledShape hitTest(double x, double y) {
    // Tests against the filled interior only; selectAt is the test that also covers nodes and
    // strokes.
    if (path.contains(x, y)) {
      return this;
    } else {
      return null;
    }                        
  }

  public void translate(double xOff, double yOff) {
    // Shapes whose id is 0 ignore every geometric change.
    if (id == 0) {
      return;
    }

    transform.setToTranslation(xOff, yOff);
    path.transform(transform);

    // A nonzero scale or rotation makes a drag also resize or turn the shape in proportion to the
    // distance moved, both about the centre of the moved bounds.
    if (scale != 0 || rotation != 0) {
      double movedSqr = xOff * xOff + yOff * yOff;
      double moved = Math.sqrt(movedSqr);
      
      Rectangle2D bounds = path.getBounds2D();
      double w = bounds.getWidth();
      double h = bounds.getHeight();
      double cx = bounds.getX() + w / 2;  // center of bounds
      double cy = bounds.getY() + h / 2;

      if (scale != 0) {
        double length = Math.sqrt(w * w + h * h);
        // Grows the bounding-box diagonal by moved times scale: bounds 30 by 40 give length 50, a
        // drag of (3, 4) gives moved 5, and scale 2 gives factor (50 + 10) / 50 = 1.2.
        double factor = (length + (moved * scale)) / length;
        transform.setToTranslation(cx, cy);
        transform.scale(factor, factor);
        transform.translate(-cx, -cy);
        path.transform(transform);
      }

      // Scaling about the centre keeps the centre in place, so cx and cy still fit after the scale
      // step.
      if (rotation != 0) {
        // rotation is degrees per unit moved: moved 5 with rotation 3 turns the shape 15 degrees.
        double angle = Math.toRadians(moved * rotation);
        transform.setToRotation(angle, cx, cy);
        path.transform(transform);
      }
    }

    dirty = true;
  }
  
  public void scaleAndRotate(double anchorX, double anchorY, 
                             double sx, double sy) {
    if (id == 0) {
      return;
    }

    // if the shape has spin, rotate it first
    if (spin == 0) {
      // Without spin the shape scales about the anchor the caller asked for.
      setAnchor(anchorX, anchorY);
    }
    else {
      setAnchor(ANCHOR_CENTER, ANCHOR_CENTER);
      // With spin the anchor is forced to the centre and the angle is the length of the scale
      // vector times spin in degrees: sx = sy = 1 with spin 10 turns about 14.1 degrees.
      double ratioLength = Math.sqrt(sx * sx + sy * sy);
      double angle = Math.toRadians(ratioLength * spin);
      transform.setToRotation(angle, anchor.getX(), anchor.getY());
      path.transform(transform);
    }
    
    // then scale
    transform.setToTranslation(anchor.getX(), anchor.getY());
    // Translate, scale, translate back scales about the anchor point instead of the origin.
    transform.scale(sx, sy);
    transform.translate(-anchor.getX(), -anchor.getY());
    path.transform(transform);
    
    dirty = true;
  }

  public void rotate(double x, double y, double angle) {
    if (id == 0) {
      return;
    }

    setAnchor(x, y);

    transform.setToRotation(angle, anchor.getX(), anchor.getY());
    path.transform(transform);

    dirty = true;
  }

  public void flip(double pivotX, double pivotY, boolean vert) {
    if (id == 0) {
      return;
    }

    setAnchor(pivotX, pivotY);

    transform.setToTranslation(anchor.getX(), anchor.getY());
    int sx, sy; // flip on opposite axis
    // A vertical flip negates y about the pivot's horizontal line; otherwise x is negated about
    // its vertical line.
    if (vert) {  sx = 1;  sy = -1;  }
    else      {  sx = -1; sy = 1;   }
    transform.scale(sx, sy);
    transform.translate(-anchor.getX(), -anchor.getY());
    path.transform(transform);

    dirty = true;
  }

  public void transform(AffineTransform at) {
    if (id == 0) {
      return;
    }

    // Like the other geometric changes this leaves the segment list stale until the next rebuild.
    path.transform(at);
    dirty = true;
  }

  public GeneralPath buildPath() {
    // Returns the live path object, so changes the caller makes to it alter this shape without
    // setting dirty.
    return path;
  }

  public void setPath(GeneralPath shape) {
    // Keeps the given object itself and marks the segments for rebuilding.
    path = shape;
    dirty = true;
  }

  /** 
   * Returns a single buffered GeneralPath that spans both hitAreas and
   * strokeAreas of all segments.
   */
  public GeneralPath getOutline(BasicStroke stroke) {
    if (dirty) {
      rebuildSegments();
    }
    // Hit shapes depend on the stroke width, so they are recomputed on every call even when the
    // segments are current.
    updateShapes(stroke);
    
    GeneralPath shape = new GeneralPath();
    ListIterator it = segments.listIterator();
    while (it.hasNext()) {
      Segment seg = (Segment) it.next();
      if (seg.hitArea != null) {
        // Passing false keeps each piece a separate subpath instead of joining it to the previous
        // one with a line.
        shape.append(seg.hitArea, false);
      }
      if (seg.strokeArea != null) {
        shape.append(seg.strokeArea, false);
      }
    }
    return shape;
  }

  //
  // Select & Edit methods
  //

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public int getSelectionFlags() {
    return selectionFlags;
  }

  public boolean isNodeSelected() {
    return ((selectionFlags & SELECT_NODE) != 0);
  }

  public boolean isLineSelected() {
    return ((selectionFlags & SELECT_LINE) != 0);
  }

  public boolean isHandle1Selected() {
    return ((selectionFlags & SELECT_HANDLE_1) != 0);
  }

  public boolean isHandle2Selected() {
    return ((selectionFlags & SELECT_HANDLE_2) != 0);
  }

  public boolean isAnySelected() {
    return isNodeSelected() || isLineSelected() ||
           isHandle1Selected() || isHandle2Selected();
  }

  /** 
   * Assigns selectedIndex and selectionFlags
   */
  public boolean selectAt(double x, double y, BasicStroke stroke) {
    selectionFlags = SELECT_NONE;
    // A miss leaves no flags and index 0.
    selectedIndex = 0;

    if (dirty) {
      rebuildSegments();
    }
    updateShapes(stroke);

    // hitTest all hitAreas
    for (int i = 0; i < segments.size(); i++) {
      Segment seg = (Segment) segments.get(i);
      
      if (seg.hitArea != null && seg.hitArea.contains(x, y)) {
        selectedIndex = i;
        selectionFlags |= SELECT_NODE;
        return true;
      }
    }

    // hitTest all strokeAreas
    for (int i = 0; i < segments.size(); i++) {
      Segment seg = (Segment) segments.get(i);

      // A moveTo never gets a strokeArea, so a stroke hit belongs to the segment drawn into node
      // i.
      if (seg.strokeArea != null && seg.strokeArea.contains(x, y)) {
        selectedIndex = i;

        if (seg.type == PathIterator.SEG_LINETO) {
          selectionFlags |= SELECT_LINE;
        }
        // control-points are stored on type of destination-node
        // (since those are needed to construct the segment)
        else if (seg.type == PathIterator.SEG_QUADTO) {
          selectionFlags |= SELECT_HANDLE_1;
        }
        else if (seg.type == PathIterator.SEG_CUBICTO) {
          selectionFlags |= SELECT_HANDLE_2;
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Sets selectedIndex and selectionFlags (without error-checks)
   */
  public void setSelection(int index, int flags) {
    if (dirty) {
      rebuildSegments();
    }
    // The segments are refreshed first so later edit calls index a list that matches the current
    // path; index and flags are not checked here.
    selectedIndex = index;
    selectionFlags = flags;
  }

  /**
   * @return true if index and pathEntities are incompatible
   */
  public boolean isInvalidSelection(int index, int flags) {
    if (dirty) {
      rebuildSegments();
    }

    // check if index still fits current array
    if (index >= segments.size()) {
      return true;
    }

    // check if anything differs; flags and pathIterator must be in sync
    Segment seg = (Segment) segments.get(index);
    if (((flags & SELECT_LINE) != 0) && seg.type != PathIterator.SEG_LINETO) {
      return true;
    }
    if (((flags & SELECT_HANDLE_1) != 0) && seg.type != PathIterator.SEG_QUADTO) {
      return true;
    }
    if (((flags & SELECT_HANDLE_2) != 0) && seg.type != PathIterator.SEG_CUBICTO) {
      return true;
    }
    
    return false;
  }

  /**
   * Inserts a new point on the selected line.
   */
  public void insertPoint(double x, double y) {
    // Only a selected line is split. The point is taken relative to the top-left of the bounds:
    // bounds at (100, 50) and input (10, 20) give a node at (110, 70).
    if (isLineSelected()) {
      Rectangle2D r = getBounds();
      AffineTransform t = AffineTransform.getTranslateInstance(r.getX(), r.getY());
      Point2D p = new Point2D.Double(x, y);
      t.transform(p, p);

      Segment newSeg = new Segment();
      newSeg.type = PathIterator.SEG_LINETO;
      newSeg.x = (float) p.getX();
      newSeg.y = (float) p.getY();
      // we don't have to modify the neighbouring control-points.
      
      segments.add(selectedIndex, newSeg);
      // The new node went in before the selected segment, so the old line now runs from the new
      // node and selectedIndex points at the new node's line.
      rebuildPath();
    }
  }

  /**
   * Merges two neighbouring nodes, keeping the second one.
   * Actually not the nodes themselves are deleted, but the first one
   * get the style of second, as this makes the implementation simpler.
   */
  public void mergeSelected() {
    if (isNodeSelected()) {
      // The segment leaving the selected node is at index + 1 and is folded into the segment that
      // arrives at the node; for a moveTo that is the closing segment at the end of its subpath,
      // since the subpath ends where it starts.
      Segment seg1 = (Segment) segments.get(selectedIndex);

      // if node is destination of curve (= not a "moveTo"), first segment
      // if a moveTo, first segment is following
      int index = (seg1.type == PathIterator.SEG_MOVETO ? findSubpathEnd(selectedIndex) : selectedIndex);

      Segment src = (Segment) segments.get(selectedIndex+1);
      Segment dest = (Segment) segments.get(index);

      // The merged segment keeps the arriving segment's first control point and takes the leaving
      // segment's second; where a control point is missing, the removed node's own position is
      // used instead.
      if (dest.type == PathIterator.SEG_CUBICTO) {
        if (src.type == PathIterator.SEG_CUBICTO) {  // end: cubic, start: cubic
          dest.ctrl2X = src.ctrl2X;
          dest.ctrl2Y = src.ctrl2Y;
        } 
        else {                        // end: cubic, start: not-cubic
          dest.ctrl2X = dest.x;
          dest.ctrl2Y = dest.y;
        }
      }
      else {
        if (src.type == PathIterator.SEG_CUBICTO) {  // end: not-cubic, start: cubic
          dest.type = PathIterator.SEG_CUBICTO;
          dest.ctrl1X = dest.x;
          dest.ctrl1Y = dest.y;
          dest.ctrl2X = src.ctrl2X;
          dest.ctrl2Y = src.ctrl2Y;
        } 
        // else end: not-cubic, start: not-cubic
      }

      // Must run after the control-point steps above, which read the old node position from dest.x
      // and dest.y.
      dest.x = src.x;
      dest.y = src.y;

      segments.remove(selectedIndex+1);

      // Moving the moveTo onto the new end keeps the subpath starting where its closing segment
      // now ends.
      if (seg1.type == PathIterator.SEG_MOVETO) {
        seg1.x = dest.x;
        seg1.y = dest.y;
      }
      // Drops the subpath if the merge left it with no area, or undoes the edit when it is the
      // only subpath.
      removeEmptySubpath();
    }
  }

  /**
   * Converts a node from corner to curved point or vice versa.
   * If the selection is a control-point on the other hand, it is "splitted".
   */
  public void convertNode() {
    // The node case removes the node like mergeSelected but always leaves a cubic, so a corner
    // becomes a smooth curve.
    if (isNodeSelected()) {
      Segment seg1 = (Segment) segments.get(selectedIndex);
      // if node is destination of curve (= not a "moveTo"), first segment
      // if a moveTo, first segment is following
      int index = (seg1.type == PathIterator.SEG_MOVETO ? findSubpathEnd(selectedIndex) : selectedIndex);
      Segment src = (Segment) segments.get(selectedIndex+1);
      Segment dest = (Segment) segments.get(index);
      
      if (dest.type == PathIterator.SEG_CUBICTO) {
        if (src.type == PathIterator.SEG_CUBICTO) {  // end: cubic, start: cubic
          dest.ctrl2X = src.ctrl2X;
          dest.ctrl2Y = src.ctrl2Y;
        } 
        else {                        // end: cubic, start: not-cubic
          dest.ctrl2X = dest.x;
          dest.ctrl2Y = dest.y;
        }
      }
      else {
        dest.type = PathIterator.SEG_CUBICTO;
        if (src.type == PathIterator.SEG_CUBICTO) {  // end: not-cubic, start: cubic
          dest.ctrl1X = dest.x;
          dest.ctrl1Y = dest.y;
          dest.ctrl2X = src.ctrl2X;
          dest.ctrl2Y = src.ctrl2Y;
        } 
        else {                        // end: not-cubic, start: not-cubic
          // With no control points on either side they go halfway along the two old edges: pred
          // (0, 0), node (10, 0) and next node (10, 10) give controls (5, 0) and (10, 5) on a
          // cubic to (10, 10).
          Segment pred = (Segment) segments.get(index-1);
          dest.ctrl1X = (pred.x + dest.x)/2;
          dest.ctrl1Y = (pred.y + dest.y)/2;
          dest.ctrl2X = (dest.x + src.x)/2;
          dest.ctrl2Y = (dest.y + src.y)/2;
        }
      }

      dest.x = src.x;
      dest.y = src.y;
      segments.remove(selectedIndex+1);

      if (seg1.type == PathIterator.SEG_MOVETO) {
        seg1.x = dest.x;
        seg1.y = dest.y;
      }
    }
    else if (isHandle2Selected()) {
      // A selected cubic is split into two straight lines meeting at its old end reflected through
      // the second control point: end (10, 0) with control (8, 2) gives a corner at (6, 4), then a
      // line to (10, 0).
      Segment seg1 = (Segment) segments.get(selectedIndex);
      Segment seg2 = new Segment();

      seg2.type = PathIterator.SEG_LINETO;
      seg2.x = seg1.x;
      seg2.y = seg1.y;

      seg1.type = PathIterator.SEG_LINETO;
      seg1.x = 2*seg1.ctrl2X - seg1.x;
      seg1.y = 2*seg1.ctrl2Y - seg1.y;

      segments.add(selectedIndex+1, seg2);
    }
    removeEmptySubpath();
  }

  /** 
   * Moves a selected node/line, keeping control-points consistent
   */
  public void moveSelection(float xOff, float yOff) {
    // The segments are used as they are, so the selection must have been made with selectAt or
    // setSelection on the current path.
    Segment seg = (Segment) segments.get(selectedIndex);

    if (isNodeSelected()) {
      seg.x += xOff;
      seg.y += yOff;

      // if first point of subpath (moveTo), adjust the end of the subpath
      if (seg.type == PathIterator.SEG_MOVETO) {
        // The closing segment's end coincides with the moveTo, so it is set to the same spot to
        // keep the subpath closed.
        Segment end = (Segment) segments.get(findSubpathEnd(selectedIndex));
        end.x = seg.x;
        end.y = seg.y;
      }
    }
    else if (isHandle2Selected()) {
      // Both control points of the selected cubic move together, shifting the curve without moving
      // its nodes.
      seg.ctrl1X += xOff;
      seg.ctrl1Y += yOff;
      seg.ctrl2X += xOff;
      seg.ctrl2Y += yOff;
    }
    else if (isLineSelected()) {
      // A line drags both of its end nodes; when either is a subpath's start, its copy at the
      // other end of the subpath moves with it.
      seg.x += xOff;
      seg.y += yOff;

      Segment pred = (Segment) segments.get(selectedIndex-1);
      pred.x += xOff;
      pred.y += yOff;

      // adjust the source of line
      if (pred.type == PathIterator.SEG_MOVETO) {
        Segment end = (Segment) segments.get(findSubpathEnd(selectedIndex));
        end.x += xOff;
        end.y += yOff;
      }

      // adjust the destination of line
      if (isSubpathEnd(selectedIndex)) {
        Segment start = (Segment) segments.get(findSubpathStart(selectedIndex));
        start.x += xOff;
        start.y += yOff;
      }
    }

    rebuildPath();
  }

  /**
   * Combines this shape with another one using an area operation.
   */
  public void combine(GeneralPath gp, boolean addMode) {

    // transform given shape into local coordinates
    Rectangle2D bounds = getBounds();
    // gp is read relative to the top-left of the current bounds, like the point in insertPoint.
    AffineTransform t = AffineTransform.getTranslateInstance(bounds.getX(), bounds.getY());

    gp = new GeneralPath(t.createTransformedShape(gp));

    // combine both shapes
    Area self = new Area(path);
    if (addMode) {
      self.add(new Area(gp));
    }
    else {
      self.subtract(new Area(gp));
    }

    // if result isn't empty, get shape and rebuild segmentList
    if (!self.isEmpty()) {
      path = new GeneralPath(self);
      // Rebuilding here also clears dirty; an empty result leaves path and segments as they were,
      // so subtracting the whole shape does nothing.
      rebuildSegments();
    }
  }

  //
  // private Helpers
  //

  private int countSubpaths() {
    int n = 0;
    int max = segments.size();
    // Each moveTo starts one subpath.
    for (int i = 0; i < max; i++) {
      Segment seg = (Segment) segments.get(i);
      if (seg.type == PathIterator.SEG_MOVETO) {
        n++;
      }
    }
    return n;
  }

  private GeneralPath getSubpath(int index) { 
    // Builds a closed path from only the subpath holding index, so removeEmptySubpath can test
    // whether it still encloses area.
    GeneralPath subpath = new GeneralPath();
    int end = findSubpathEnd(index);
    int i = findSubpathStart(index);
    
    for (; i <= end; i++) {
      switch (((Segment) segments.get(i)).type) {
        case (PathIterator.SEG_MOVETO) :  subpath.moveTo(((Segment) segments.get(i)).x, ((Segment) segments.get(i)).y);
                          break;
        case (PathIterator.SEG_LINETO) :  subpath.lineTo(((Segment) segments.get(i)).x, ((Segment) segments.get(i)).y);
                          break;
        case (PathIterator.SEG_QUADTO) :  subpath.quadTo(((Segment) segments.get(i)).ctrl1X, ((Segment) segments.get(i)).ctrl1Y,
                                          ((Segment) segments.get(i)).x, ((Segment) segments.get(i)).y);
                          break;
        case (PathIterator.SEG_CUBICTO) :  subpath.curveTo(((Segment) segments.get(i)).ctrl1X, ((Segment) segments.get(i)).ctrl1Y,
                                            ((Segment) segments.get(i)).ctrl2X, ((Segment) segments.get(i)).ctrl2Y,
                                            ((Segment) segments.get(i)).x, ((Segment) segments.get(i)).y);
                          break;
      }
    }

    subpath.closePath();
    return subpath;
  }

  private void removeSubpath(int index) {
    int i = findSubpathStart(index);
    // Removes from the end backwards so the indices still to be removed do not shift.
    for (int end = findSubpathEnd(index); end >= i; end--) { 
      segments.remove(end);
    }
  }

  private int findSubpathEnd(int index) {
    // Returns the index just before the next moveTo after index, or the last index if no moveTo is
    // found before the last segment.
    int i = segments.size()-1;

    for (index++; index < i; index++) {
      if (((Segment) segments.get(index)).type == PathIterator.SEG_MOVETO) {
        return index - 1;
      }
    }

    return i;
  }

  private int findSubpathStart(int index) {
    // Scans back from index itself, so a moveTo at index is its own start; 0 is returned when no
    // moveTo turns up at index 1 or above.
    for (; index > 0; index--) {        
      if (((Segment) segments.get(index)).type == PathIterator.SEG_MOVETO) {
        return index;
      }
    }

    return 0;
  }

  private boolean isSubpathEnd(int index) {
    // The last segment, or one followed by a moveTo, ends its subpath.
    if (index >= segments.size()-1) {
      return true;
    }
    if (((Segment) segments.get(index+1)).type == PathIterator.SEG_MOVETO) {
      return true;
    }
    return false;
  }

  // if editing the selectedIndex just collapsed a whole subpath,
  // the empty subpath is removed
  private void removeEmptySubpath() {
    // A subpath collapsed to a line or a point encloses nothing, so its Area is empty.
    if ((new Area(getSubpath(selectedIndex))).isEmpty()) {
      if (countSubpaths() > 1) {
        removeSubpath(selectedIndex);
        rebuildPath();  // from segment-list
      }
      else {            // don't remove the last subpath
        // path has not been rebuilt from the edited segments yet, so rereading it discards the
        // edit and restores the previous segments.
        rebuildSegments();  // from general-path
      }
    }
    else {
      rebuildPath();
    }
  }

  /** Rebuild segment-data from GeneralPath */
  private void rebuildSegments() {
    segments = new ArrayList();
    Segment lastSeg = null;
    float moveX = 0;  // position of the last moveTo
    float moveY = 0;
    // A null transform iterates the path in its own coordinates.
    for (PathIterator pi = path.getPathIterator(null); !pi.isDone(); pi.next()) {
      Segment prevSeg = lastSeg;
      lastSeg = new Segment();

      // store all entities in segment
      float[] data = new float[6];
      // currentSegment fills data with the control points first and the end point last: two values
      // for moveTo and lineTo, four for quadTo and six for cubicTo.
      lastSeg.type = (byte) pi.currentSegment(data);
      switch (lastSeg.type) {
        case PathIterator.SEG_MOVETO : moveX = data[0];
                        moveY = data[1];
                        lastSeg.x = data[0];
                        lastSeg.y = data[1];
                        segments.add(lastSeg);
                        break;
        case PathIterator.SEG_LINETO : lastSeg.x = data[0];
                        lastSeg.y = data[1];
                        segments.add(lastSeg);
                        break;
        case PathIterator.SEG_QUADTO : lastSeg.x = data[2];
                        lastSeg.y = data[3];
                        lastSeg.ctrl1X = data[0];
                        lastSeg.ctrl1Y = data[1];
                        segments.add(lastSeg);
                        break;
        case PathIterator.SEG_CUBICTO: lastSeg.x = data[4];
                        lastSeg.y = data[5];
                        lastSeg.ctrl1X = data[0];
                        lastSeg.ctrl1Y = data[1];
                        lastSeg.ctrl2X = data[2];
                        lastSeg.ctrl2Y = data[3];
                        segments.add(lastSeg);
                        break;
        case PathIterator.SEG_CLOSE: // create a segment only if the line does not end in move-position
                        // Either way a closed subpath then ends on its start point in the list,
                        // which moveSelection and mergeSelected rely on.
                        if (prevSeg.x != moveX || prevSeg.y != moveY) {
                          lastSeg.type = PathIterator.SEG_LINETO;
                          lastSeg.x = moveX;
                          lastSeg.y = moveY;
                          segments.add(lastSeg);
                        }
                        break;
      }
    }

    dirty = false;
  }

  private void rebuildPath() {
    path = new GeneralPath();
    ListIterator it = segments.listIterator(); 
    while (it.hasNext()) {
      Segment seg = (Segment) it.next();
      switch (seg.type) {
        case PathIterator.SEG_MOVETO:  path.moveTo(seg.x, seg.y);
                        break;
        case PathIterator.SEG_LINETO:  path.lineTo(seg.x, seg.y);
                        break;
        case PathIterator.SEG_QUADTO:  path.quadTo(seg.ctrl1X, seg.ctrl1Y, seg.x, seg.y);
                        break;
        case PathIterator.SEG_CUBICTO: path.curveTo(seg.ctrl1X, seg.ctrl1Y, seg.ctrl2X, seg.ctrl2Y, seg.x, seg.y);
                        break;
      }
    }
    // Only the final subpath gets a closePath here; earlier subpaths end at their last node.
    path.closePath();
  }

  /** Update hitArea and strokeArea of all segments */
  private void updateShapes(BasicStroke stroke) {
    // Node squares are 1.5 times the stroke width: width 4 gives a 6 by 6 square from (7, 7)
    // around a node at (10, 10).
    float diameter = stroke.getLineWidth() * 1.5f;
    float radius = diameter / 2;
    float lastX = 0;
    float lastY = 0;

    ListIterator it = segments.listIterator(); 
    while (it.hasNext()) {
      Segment seg = (Segment) it.next();

      switch (seg.type) {
        case PathIterator.SEG_MOVETO:  seg.hitArea = new Rectangle2D.Float(seg.x-radius, seg.y-radius, diameter, diameter);
                        break;
        case PathIterator.SEG_LINETO:  seg.hitArea = new Rectangle2D.Float(seg.x-radius, seg.y-radius, diameter, diameter);
                        seg.strokeArea = stroke.createStrokedShape(new Line2D.Float(lastX, lastY, 
                                                                  seg.x, seg.y));
                        break;
        case PathIterator.SEG_QUADTO:  seg.hitArea = new Rectangle2D.Float(seg.x-radius, seg.y-radius, diameter, diameter);
                        seg.strokeArea = stroke.createStrokedShape(new QuadCurve2D.Float(lastX, lastY, 
                                                                  seg.ctrl1X, seg.ctrl1Y, seg.x, seg.y));
                        break;
        case PathIterator.SEG_CUBICTO: seg.hitArea = new Rectangle2D.Float(seg.x-radius, seg.y-radius, diameter, diameter);
                        seg.strokeArea = stroke.createStrokedShape(new CubicCurve2D.Float(lastX, lastY, 
                                                                  seg.ctrl1X, seg.ctrl1Y, 
                                                                  seg.ctrl2X, seg.ctrl2Y,
                                                                  seg.x, seg.y));
                        break;
      }

      // lastX and lastY carry the previous node, which is the start of the next stroked segment; a
      // moveTo gets a square but no stroke.
      lastX = seg.x;
      lastY = seg.y;
    }
  }

  //
  // helper class
  //

  private class Segment {
    /**
     * A PathIterator segment code; only moveTo, lineTo, quadTo and cubicTo occur, since closes are
     * turned into lines or dropped.
     */
    public byte type;
    public float x;  // main point position
    public float y;
    /**
     * ctrl1 is used by quadTo and cubicTo, ctrl2 only by cubicTo.
     */
    public float ctrl1X;   // control point 1
    public float ctrl1Y;
    public float ctrl2X;   // control point 2
    public float ctrl2Y;
    public Shape hitArea;  // thing around main position to easen hitTest of point
    public Shape strokeArea;  // thing around line to easen hitTest of stroke
  }
}
