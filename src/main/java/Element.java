import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Base for document elements. scale, rotation and spin tune how moves and resizes also grow or
 * turn an element.
 */
abstract class Element implements Constants
{
	protected int id;
	protected Group parent;
	protected Point2D anchor;
	protected double scale;
	protected double rotation;
	protected double spin;

	protected Element(int id)
	{
		this.id=id;
	}

	public void setId(int id)
	{
		this.id=id;
	}

	public int getId()
	{
		return id;
	}

	public void setParent(Group parent)
	{
		this.parent=parent;
	}

	public Group getParent()
	{
		return parent;
	}

	public abstract int resolve(int nextId);

	public void setScale(double scale)
	{
		this.scale=scale;
	}

	public void setRotation(double rotation)
	{
		this.rotation=rotation;
	}

	public void setSpin(double spin)
	{
		this.spin=spin;
	}

	public double getScale()
	{
		return scale;
	}

	public double getRotation()
	{
		return rotation;
	}

	public double getSpin()
	{
		return spin;
	}

	// ANCHOR_CENTER and the codes below it select a corner or the centre of the bounds
	protected void setAnchor(double anchorX, double anchorY)
	{
		// Values above ANCHOR_CENTER are a literal point. Any other code gives the centre, and
		// anchorY is ignored for codes.
		if (anchorX>ANCHOR_CENTER)
		{
			anchor=new Point2D.Double(anchorX,anchorY);
		}
		else
		{
			// Bounds are read at call time, so the anchor follows the element's current position.
			Rectangle2D bounds=getBounds();
			double left=bounds.getX();
			double top=bounds.getY();
			double right=left+bounds.getWidth();
			double bottom=top+bounds.getHeight();
			if (anchorX==ANCHOR_TOP_LEFT) anchor=new Point2D.Double(left,top);
			else if (anchorX==ANCHOR_TOP_RIGHT) anchor=new Point2D.Double(right,top);
			else if (anchorX==ANCHOR_BOTTOM_LEFT) anchor=new Point2D.Double(left,bottom);
			else if (anchorX==ANCHOR_BOTTOM_RIGHT) anchor=new Point2D.Double(right,bottom);
			else anchor=new Point2D.Double(left+(right-left)/2,top+(bottom-top)/2);
		}
	}

	public abstract ArrayList toData();

	public abstract Rectangle2D getBounds();

	public abstract StyledShape hitTest(double x, double y);

	public abstract void translate(double x, double y);

	public abstract void scaleAndRotate(double anchorX, double anchorY,
			double scaleX, double scaleY);

	public abstract void rotate(double anchorX, double anchorY, double angleRadians);

	public abstract void flip(double anchorX, double anchorY, boolean topToBottom);

	public abstract void transform(AffineTransform af);
}
