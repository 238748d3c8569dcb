import java.awt.Color;
import java.awt.geom.GeneralPath;

/**
 * Parent class for shapes that can be colored.
 */
abstract class StyledShape extends Element {
	// Color of element
	protected Color color;

	/**
	 * Change brush color.
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Get brush color.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Build path shape of element.
	 */
	public abstract GeneralPath buildPath();

	/**
	 * Build element.
	 */
	protected StyledShape(int id, Color color) {
		super(id);
		this.color = color;
	}
	
	/**
	 * Stores the given number and returns the next one.
	 */
	public int resolve(int nextID) {
		// The given number is stored as the id, and the next number is returned. For example,
		// resolve(5) sets id to 5 and returns 6.
		this.id = nextID++;
		return nextID;
	}

}//StyledShape
