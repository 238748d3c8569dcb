import java.awt.geom.Rectangle2D;
import java.util.Comparator;

/**
 * A comparator for ordering elements by the X or Y position of their bounds.
 */

final class BoundsComparator implements Comparator {

    /**
     * Compares X positions if true, Y positions otherwise.
     */
    private boolean compareX;

    /**
     * Sets which bounds position is compared.
     * 
     * @param compareX compare X positions if true, Y positions if false.
     */
    protected void setCompareX(final boolean compareX) {
        // The flag defaults to false, so Y positions are compared until this is called.
        this.compareX = compareX;
    }

    /**
     * Compare one element object to other. Throws an exception if either object
     * is not an instance of {@link Element}.
     * 
     * @param o1 the first object to compare.
     * @param o2 the second object to compare.
     * @return a negative number, zero or a positive number as the first position is less than,
     *         equal to or greater than the second.
     */
    public int compare(final Object o1, final Object o2) {
        // Both objects must be Element instances, or the cast throws ClassCastException.
        Rectangle2D b1 = ((Element) o1).getBounds();
        Rectangle2D b2 = ((Element) o2).getBounds();
        // Compare X positions.
        if (this.compareX) {
            return Double.compare(b1.getX(), b2.getX());
        }
        // Compare Y positions.
        return Double.compare(b1.getY(), b2.getY());
    }

}
