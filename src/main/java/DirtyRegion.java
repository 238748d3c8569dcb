/*
 * Tracks the area that needs redrawing in one of three states: nothing, one bounding rectangle, or
 * the whole surface. add and merge only grow it by taking rectangle unions, and once the whole
 * surface is marked they ignore all input until clear resets it.
 */
import java.awt.geom.Rectangle2D;

final class DirtyRegion {
    private final byte STATE_EMPTY = 0;
    private final byte STATE_RECT = 1;
    private final byte STATE_ALL = 2;
    private byte state = STATE_EMPTY;
    /**
     * Meaningful only in the rectangle state; clear does not null it, so getRegion still returns
     * the last rectangle after clear.
     */
    private Rectangle2D region;

    public DirtyRegion() {
    }

    public void clear() {
        this.state = STATE_EMPTY;
    }

    public boolean isEmpty() {
        return this.state == STATE_EMPTY;
    }

    public void setAll() {
        this.state = STATE_ALL;
    }

    public boolean isAll() {
        return this.state == STATE_ALL;
    }

    public Rectangle2D getRegion() {
        return this.region;
    }

    /**
     * Example: in the whole-surface state with width 640 and height 480, this returns a new
     * rectangle (0,0,640,480); in the rectangle state it returns the stored object itself, not a
     * copy.
     */
    public Rectangle2D getBounds(int width, int height) {
        if (this.state == STATE_EMPTY) {
            return null;
        }
        if (this.state == STATE_RECT) {
            return this.region;
        }
        return new Rectangle2D.Float(0, 0, width, height);
    }

    public void add(Rectangle2D rect) {
        if (this.state == STATE_ALL) {
            return;
        }
        if (this.state == STATE_EMPTY) {
            // The first rectangle is stored by reference, so later adds grow the caller's own
            // object.
            this.region = rect;
            this.state = STATE_RECT;
        } else {
            this.region.add(rect);
        }
    }

    public void merge(DirtyRegion other) {
        if (this.state == STATE_ALL) {
            return;
        }
        if (other.isEmpty()) {
            return;
        }
        if (other.isAll()) {
            this.state = STATE_ALL;
            return;
        }
        if (this.state == STATE_EMPTY) {
            this.state = STATE_RECT;
            // Cloning keeps later growth of this region from changing the other region's
            // rectangle.
            this.region = (Rectangle2D) other.getRegion().clone();
        } else {
            this.region.add(other.getRegion());
        }
    }
}
