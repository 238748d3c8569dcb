/*
 * Represents a drawing element that holds an ordered list of child elements, such as paths, text
 * and nested groups. It forwards geometric operations to those children and keeps a lazily
 * rebuilt, flattened list of its leaf shapes for bounds and hit testing. Every change to the child
 * list calls markDirty, which invalidates this group's cache and every ancestor's. toData and the
 * list constructor convert a hierarchy to and from Instruction records, with children written
 * before the group that lists them. The group with id -1 acts as the page root: it writes no
 * record of its own, cannot be ungrouped, and its move checks keep index 0 fixed.
 */
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

/**
 * Group drawing object.
 */
final class Group extends Element implements Constants
{
    /**
     * The order decides precedence: hitTest scans from the end, so later children are treated as
     * on top.
     */
    private ArrayList children;
    /**
     * Leaf elements in depth-first order; this list is valid only while dirty is false.
     */
    private ArrayList flatChildren;
    private boolean lockAspect;
    private boolean dirty;
    /**
     * Create new empty group.
     */
    public Group(int id)
    {
        // New groups lock their aspect ratio by default.
        this(id, true);
    }
    /**
     * Create new empty group.
     */
    public Group(int id, boolean aspLock)
    {
        super(id);
        children = new ArrayList();
        flatChildren = new ArrayList();
        lockAspect = aspLock;
    }
    /**
     * Creates a group from a list of serialized elements,
     * the last of which describes the group itself.
     */
    public Group(ArrayList elems)
    {
        // Id 0 is a placeholder until the last record supplies the real id.
        super(0);
        HashMap elmsById = new HashMap();
        // Every record except the last builds one element. A group's members are looked up in
        // elmsById, so they must come earlier in the list. Any record type other than a path or
        // text is read as a group.
        for (int i = 0; i < (elems.size() - 1); i++) {
            Instruction record = (Instruction)elems.get(i);
            if (record.type == OP_NEW_PATH) {
                EditablePath child = new EditablePath(record);
                elmsById.put(new Integer(child.getId()), child);
            }
            else if (record.type == OP_NEW_TEXT) {
                TextElement child = new TextElement(record);
                elmsById.put(new Integer(child.getId()), child);
            }
            else {
                // A group record carries its id as the first entry of ids, the aspect lock in V0,
                // scale, rotation and spin in V1 to V3, and its child ids as Integer keys in the
                // payload.
                Group child = new Group(CommonUtils.firstInt(record.ids), CommonUtils.intToBool(record.getV0()));
                child.setScale(record.floatV1());
                child.setRotation(record.floatV2());
                child.setSpin(record.floatV3());
                ArrayList childIds = (ArrayList)record.payload;
                for (int j = 0; j < childIds.size(); j++) {
                    // An id with no earlier record yields null here; addChild accepts it, but
                    // setParent then throws a NullPointerException.
                    Element member = (Element)elmsById.get(childIds.get(j));
                    child.addChild(member);
                    member.setParent(child);
                }
                elmsById.put(new Integer(child.getId()), child);
            }
        }
        Instruction record = (Instruction)elems.get(elems.size() - 1);
        children = new ArrayList();
        flatChildren = new ArrayList();
        id = CommonUtils.firstInt(record.ids);
        lockAspect = CommonUtils.intToBool(record.getV0());
        scale = record.floatV1();
        rotation = record.floatV2();
        spin = record.floatV3();
        ArrayList childIds = (ArrayList)record.payload;
        // Only elements listed in the final record become direct children; the others are reached
        // through the nested groups that list them.
        for (int j = 0; j < childIds.size(); j++) {
            Element member = (Element)elmsById.get(childIds.get(j));
            addChild(member);
            member.setParent(this);
        }
        elmsById.clear();
    }
    public int resolve(int startId)
    {
        // Ids are assigned in post-order: each child numbers itself and its subtree first, and the
        // group takes the next id. For example, starting at 5 with one empty nested group, the
        // child gets 5 and returns 6, this group gets 6 and returns 7.
        int elemId = startId;
        for (int i = 0; i < children.size(); i++) {
            elemId = ((Element)children.get(i)).resolve(elemId);
        }
        id = elemId;
        return (elemId + 1);
    }
    public ArrayList toData()
    {
        // Children's records come first and the group's kind-22 record last, which is the order
        // the list constructor expects. With id -1, only the children are written.
        ArrayList result = new ArrayList(children.size() + 1);
        for (int i = 0; i < children.size(); i++) {
            result.addAll(((Element)children.get(i)).toData());
        }
        if (id != -1) {
            result.add(new Instruction(OP_GROUP,
                    CommonUtils.singletonIntList(id),
                    CommonUtils.boolToInt(lockAspect),
                    scale,
                    rotation,
                    spin,
                    CommonUtils.elementIds(children)));
        }
        return result;
    }
    public Rectangle2D getBounds()
    {
        // The local list hides the field. The result is the union of the leaf shapes' bounds, so
        // an empty group fails with IndexOutOfBoundsException, and every leaf must be a
        // StyledShape.
        ArrayList children = getFlatChildren();
        Rectangle2D result = ((StyledShape)children.get(0)).getBounds();
        for (int i = 1; i < children.size(); i++) {
            result.add(((StyledShape)children.get(i)).getBounds());
        }
        return result;
    }
    public StyledShape hitTest(double x, double y)
    {
        ArrayList children = getFlatChildren();
        // Scanning from the last leaf returns the topmost hit, and it is the leaf shape that is
        // returned, never a group.
        for (int i = children.size() - 1; i >= 0; i--) {
            StyledShape elemHit = ((StyledShape)children.get(i)).hitTest(x, y);
            if (elemHit != null) {
                return elemHit;
            }
        }
        return null;
    }
    public void translate(double x, double y)
    {
        for (int i = 0; i < children.size(); i++) {
            ((Element)children.get(i)).translate(x, y);
        }
        // After the move, nonzero scale or rotation factors add a transform proportional to the
        // distance moved, around the center of the new bounds. For example, bounds of 30 by 40
        // (diagonal 50) moved by (3, 4), a distance of 5, with scale 2 give a size of (50 + 10) /
        // 50 = 1.2; rotation 9 turns the children by 45 degrees.
        if ((scale != 0.0) || (rotation != 0.0)) {
            double dist = Math.sqrt((x * x) + (y * y));
            Rectangle2D bounds = getBounds();
            double width = bounds.getWidth();
            double height = bounds.getHeight();
            double centerX = bounds.getX() + (width / 2.0);
            double centerY = bounds.getY() + (height / 2.0);
            if (scale != 0.0) {
                double diagonal = Math.sqrt((width * width) + (height * height));
                double size = (diagonal + (dist * scale)) / diagonal;
                for (int i = 0; i < children.size(); i++) {
                    ((Element)children.get(i)).scaleAndRotate(centerX, centerY, size, size);
                }
            }
            if (rotation != 0.0) {
                double angle = Math.toRadians(dist * rotation);
                for (int i = 0; i < children.size(); i++) {
                    ((Element)children.get(i)).rotate(centerX, centerY, angle);
                }
            }
        }
    }
    public void scaleAndRotate(double centerX, double centerY, double ratioX, double ratioY)
    {
        // With no spin the anchor is the given point. Otherwise the anchor comes from
        // ANCHOR_CENTER, and the children are first turned by spin times the length of the ratio
        // vector in degrees. For example, ratios (1, 1) and spin 10 give about 14.14 degrees.
        if (spin == 0.0) {
            setAnchor(centerX, centerY);
        }
        else {
            setAnchor(ANCHOR_CENTER, ANCHOR_CENTER);
            double dist = Math.sqrt((ratioX * ratioX) + (ratioY * ratioY));
            double angle = Math.toRadians(spin * dist);
            for (int i = 0; i < children.size(); i++) {
                ((Element)children.get(i)).rotate(anchor.getX(), anchor.getY(), angle);
            }
        }
        // The scaling for both branches is done around the anchor chosen above.
        for (int i = 0; i < children.size(); i++) {
            ((Element)children.get(i)).scaleAndRotate(anchor.getX(), anchor.getY(), ratioX, ratioY);
        }
    }
    public void rotate(double centerX, double centerY, double angleRadians)
    {
        // The anchor is stored first, and the children rotate around it.
        setAnchor(centerX, centerY);
        for (int i = 0; i < children.size(); i++) {
            ((Element)children.get(i)).rotate(anchor.getX(), anchor.getY(), angleRadians);
        }
    }
    public void flip(double centerX, double centerY, boolean topToBottom)
    {
        // Like rotate, the anchor is stored and each child is mirrored around it in the given
        // direction.
        setAnchor(centerX, centerY);
        for (int i = 0; i < children.size(); i++) {
            ((Element)children.get(i)).flip(anchor.getX(), anchor.getY(), topToBottom);
        }
    }
    public void transform(AffineTransform af)
    {
        // The transform is passed straight to the children without changing the anchor.
        for (int i = 0; i < children.size(); i++) {
            ((Element)children.get(i)).transform(af);
        }
    }
    /**
     * The root (id -1) holds the page and is never dissolved.
     */
    public boolean canUngroup()
    {
        return id != -1;
    }
    public boolean getLockAspect()
    {
        return lockAspect;
    }
    public ArrayList getChildren()
    {
        return children;
    }
    public void clearChildren()
    {
        children.clear();
        markDirty();
    }
    public void addChild(Element child)
    {
        children.add(child);
        markDirty();
    }
    public void insertChild(int index, Element child)
    {
        children.add(index, child);
        markDirty();
    }
    /**
     * With id -1, index 0 is fixed: the element there cannot move, and nothing can be swapped
     * into it. An element not in the list (index -1) always gives false.
     */
    public boolean canMoveDown(Element elem)
    {
        int index = children.indexOf(elem);
        if (id == -1) {
            return ((index < (children.size() - 1)) && (index > 0));
        }
        return ((index < (children.size() - 1)) && (index >= 0));
    }
    public boolean canMoveUp(Element elem)
    {
        // For the root, the element at index 1 cannot move up, which keeps index 0 fixed; for
        // other groups any index from 1 up can move.
        int index = children.indexOf(elem);
        if (id == -1) {
            return (index > 1);
        }
        return (index > 0);
    }
    public Rectangle2D moveDown(Element elem)
    {
        // Expects canMoveDown to have returned true; for the last element or one not in the list,
        // the swap's get throws IndexOutOfBoundsException.
        int index = children.indexOf(elem);
        return swapChildren(index + 1, index);
    }
    public Rectangle2D moveUp(Element elem)
    {
        // Expects canMoveUp to have returned true; at index 0 the swap would read index -1.
        int index = children.indexOf(elem);
        return swapChildren(index - 1, index);
    }
    private Rectangle2D swapChildren(int bottomIndex, int topIndex)
    {
        // The two elements trade places. The returned rectangle is the union of both elements'
        // bounds, which is the area their swap affects.
        Element bottomElem = (Element)children.get(topIndex);
        Element topElem = (Element)children.get(bottomIndex);
        children.set(bottomIndex, bottomElem);
        children.set(topIndex, topElem);
        markDirty();
        Rectangle2D result = bottomElem.getBounds();
        result.add(topElem.getBounds());
        return result;
    }
    public ArrayList getFlatChildren()
    {
        // A nested group contributes its own cached flat list, so groups never appear in the
        // result. The returned list is the live cache, not a copy.
        if (dirty) {
            flatChildren.clear();
            ListIterator iterator = children.listIterator();
            while (iterator.hasNext()) {
                Element child = (Element)iterator.next();
                if (child instanceof Group) {
                    flatChildren.addAll(((Group)child).getFlatChildren());
                }
                else {
                    flatChildren.add(child);
                }
            }
            dirty = false;
        }
        return flatChildren;
    }
    public void markDirty()
    {
        // Propagating through parent makes every ancestor rebuild its flat list on the next
        // request.
        dirty = true;
        if (parent != null) {
            parent.markDirty();
        }
    }
    public void removeChild(Object cid)
    {
        // An Integer argument removes the last direct child with that id, and only the first
        // found; any other argument is removed by equals. The group is marked dirty even if
        // nothing was removed.
        if (cid instanceof Integer) {
            int internalId = ((Integer)cid).intValue();
            for (int i = children.size() - 1; i >= 0; i--) {
                if (((Element)children.get(i)).getId() == internalId) {
                    children.remove(i);
                    break;
                }
            }
        }
        else {
            children.remove(cid);
        }
        markDirty();
    }
    public Element findById(Object cid)
    {
        // The argument must be an Integer. The search checks this group's own id, then the direct
        // children from the top down, then recurses into nested groups in the same order.
        int elemId = ((Integer)cid).intValue();
        if (elemId == id) {
            return this;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            Element elem = (Element)children.get(i);
            if (elem.getId() == elemId) {
                return elem;
            }
        }
        // Search in sublayers if not found.
        for (int i = children.size() - 1; i >= 0; i--) {
            Element elem = (Element)children.get(i);
            if (elem instanceof Group) {
                Element result = ((Group)elem).findById(cid);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
