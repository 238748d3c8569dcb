import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.JPanel;

/**
 * Renders document shapes into an off-screen buffer the size of the panel's visible area, copies
 * changed regions of it to the panel and draws the selection outline on top.
 */
final class CanvasRenderer implements Constants
{
	/* Outline stroke width in screen pixels; also widens
	   the redraw area while highlighting. */
	private final float strokeWidth = 8;

	JPanel panel;
	AffineTransform translation;

	BufferedImage buffer;
	Graphics2D bufferGraphics;
	AffineTransform viewTransform;

	Rectangle visibleRect;
	Rectangle2D clipBounds;

	Paint drawColor;
	Rectangle2D drawnRect;
	BasicStroke stroke;

	boolean colorEnabled;
	boolean showImage;
	boolean highlight;

	Document model;

	public CanvasRenderer(Document model)
	{
		this.model=model;
		this.model.setRenderer(this);

		// Starts with a 1x1 buffer so paint and redraw have an image to draw before attach sizes
		// it.
		visibleRect=new Rectangle(0,0,1,1);
		buffer=GraphicsEnvironment.getLocalGraphicsEnvironment().
				getDefaultScreenDevice().getDefaultConfiguration().
					createCompatibleImage(1,1);
		bufferGraphics=buffer.createGraphics();
	}

	public void attach(JPanel panel, float zoom)
	{
		this.panel=panel;
		this.panel.computeVisibleRect(visibleRect);
		translation=AffineTransform.
				getTranslateInstance(visibleRect.x,visibleRect.y);

		// The buffer is rebuilt at the visible size on every attach, so earlier contents are
		// dropped and need a redraw.
		buffer=GraphicsEnvironment.getLocalGraphicsEnvironment().
				getDefaultScreenDevice().getDefaultConfiguration().
					createCompatibleImage(visibleRect.width,
											visibleRect.height);
		bufferGraphics=buffer.createGraphics();

		applyAntialiasing();

		// Maps model coordinates to buffer pixels, scaling first and then shifting. At zoom 2 with
		// the visible area at (100,50), model point (60,40) lands on pixel (20,30).
		viewTransform=AffineTransform.getTranslateInstance(-visibleRect.x,
															-visibleRect.y);
		viewTransform.scale(zoom,zoom);
		bufferGraphics.setTransform(viewTransform);

		// The visible area in model units. Visible (100,50,400,300) at zoom 2 gives
		// (50,25,200,150).
		clipBounds=AffineTransform.getScaleInstance(
				1.0/zoom,1.0/zoom).createTransformedShape(visibleRect).getBounds2D();
		// Dividing by zoom keeps the outline 8 screen pixels wide. At zoom 2 it is 4 model units.
		stroke=new BasicStroke(strokeWidth/zoom);
	}

	public BasicStroke getStroke()
	{
		return stroke;
	}

	public void refresh()
	{
		applyAntialiasing();
		redraw();
	}

	public void loadPreferences()
	{
		String color=SettingsStore.getSetting("DefSelColor");
		colorEnabled=!color.equals("none");
		if (colorEnabled)
		{
			drawColor=new Color(Integer.parseInt(color,16));
		}
		redraw();
	}

	private void applyAntialiasing()
	{
		Object mode=SettingsStore.getBooleanSetting("AntiAlias")
			?RenderingHints.VALUE_ANTIALIAS_ON
			:RenderingHints.VALUE_ANTIALIAS_OFF;
		bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,mode);
	}

	public void setShowImage(boolean state)
	{
		if (showImage==state) return;
		showImage=state;
		if (colorEnabled)
		{
			Graphics2D g2d=getPanelGraphics();
			if (showImage)
			{
				g2d.drawImage(buffer,0,0,null);
			}
			else
			{
				drawOutline(g2d);
			}
			g2d.dispose();
		}
	}

	public void setHighlight(boolean state)
	{
		if (highlight==state) return;
		highlight=state;
		if (colorEnabled)
		{
			redraw();
		}
	}

	public void redraw()
	{
		Rectangle2D clipRect=model.getDirtyBounds();
		if (clipRect!=null)
		{
			if (colorEnabled && !showImage)
			{
				// Widens the dirty area so the outline drawn around it is repainted as well, by
				// the stroke width more while highlighting.
				int offset=2;
				if (highlight) offset+=strokeWidth;
				clipRect.setRect(clipRect.getX()-offset,clipRect.getY()-offset,
						clipRect.getWidth()+2*offset,clipRect.getHeight()+2*offset);
			}
			// A dirty area wholly outside the view needs no repaint.
			clipRect=clipRect.createIntersection(clipBounds);
			if (clipRect.isEmpty()) return;
		}
		else
		{
			// No dirty bounds means the whole visible area is repainted.
			clipRect=clipBounds;
		}
		bufferGraphics.setClip(clipRect);

		ArrayList elements=model.getRootGroup().getFlatChildren();
		for (int e=0; e<elements.size(); e++)
		{
			StyledShape shape=(StyledShape)elements.get(e);
			// Only shapes touching the clip are filled, and fully transparent ones are skipped.
			if (shape.buildPath().intersects(clipRect))
			{
				Color color=shape.getColor();
				if (color.getAlpha()>0)
				{
					bufferGraphics.setPaint(color);
					bufferGraphics.fill(shape.buildPath());
				}
			}
		}

		// Clip converted to buffer pixels and clamped so the copy never reads or writes outside
		// the buffer.
		Rectangle rect=viewTransform.createTransformedShape(clipRect).getBounds();
		int x1=rect.x;
		int y1=rect.y;
		int x2=x1+rect.width;
		int y2=y1+rect.height;
		if (x1<0) x1=0;
		if (y1<0) y1=0;
		if (x2>buffer.getWidth()) x2=buffer.getWidth();
		if (y2>buffer.getHeight()) y2=buffer.getHeight();

		Graphics2D g2d=getPanelGraphics();
		// Source and destination match because the panel graphics carry the visible-area offset.
		g2d.drawImage(buffer,x1,y1,x2,y2,x1,y1,x2,y2,null);
		if (colorEnabled && !showImage)
		{
			drawOutline(g2d);
		}
		g2d.dispose();
	}

	public void paint(Graphics2D g2d)
	{
		// Shifts drawing so buffer pixel (0,0) lands at the top-left of the visible area.
		if (translation!=null)
		{
			if (g2d.getTransform()==null)
			{
				g2d.setTransform(translation);
			}
			else
			{
				g2d.transform(translation);
			}
		}
		g2d.drawImage(buffer,0,0,null);
		if (colorEnabled && !showImage)
		{
			drawOutline(g2d);
		}
	}

	public void paintOutline()
	{
		if (colorEnabled)
		{
			Graphics2D g2d=getPanelGraphics();
			drawOutline(g2d);
			g2d.dispose();
		}
	}

	private void drawOutline(Graphics2D g2d)
	{
		if (model.isSelectionHidden()) return;

		Area clipArea=null;
		GeneralPath path;
		// While highlighting a selected path, its stroked outline is drawn instead of the shape
		// itself.
		if (highlight && model.isPathSelected())
		{
			path=((EditablePath)model.getSelectedElement()).getOutline(stroke);
		}
		else
		{
			path=new GeneralPath();
			ListIterator iterator=model.getSelection().listIterator();
			while (iterator.hasNext())
			{
				Element element=(Element)iterator.next();
				if (element instanceof Group)
				{
					// Group members are merged into one Area so overlapping members show a single
					// combined outline. Members that are not EditablePath must be TextElement.
					Area area=new Area();
					ListIterator iterator2=((Group)element).getChildren().listIterator();
					while (iterator2.hasNext())
					{
						StyledShape shape=(StyledShape)iterator2.next();
						if (shape instanceof EditablePath)
						{
							area.add(new Area(shape.buildPath()));
						}
						else
						{
							area.add(new Area(((TextElement)shape).getHitPath()));
						}
					}
					path.append(area,false);
				}
				else if (element instanceof EditablePath)
				{
					path.append(((EditablePath)element).buildPath(),false);
				}
				else
				{
					path.append(((TextElement)element).getHitPath(),false);
				}
			}
		}
		// An empty selection draws nothing.
		if (!path.getBounds2D().isEmpty())
		{
			path.transform(viewTransform);
			g2d.setPaint(drawColor);
			g2d.draw(path);
		}
	}

	public void drawRectangle(double x1, double y1,	double x2, double y2)
	{
		if (drawnRect!=null) eraseRectangle();

		// Normalises the corners so a drag in any direction gives non-negative width and height.
		double px=Math.min(x1,x2);
		double py=Math.min(y1,y2);
		double w=Math.abs(x2-x1);
		double h=Math.abs(y2-y1);
		drawnRect=new Rectangle2D.Double(px,py,w,h);

		Graphics2D g2d=getPanelGraphics();
		g2d.setPaint(drawColor);
		g2d.draw(viewTransform.createTransformedShape(drawnRect));
		g2d.dispose();
	}

	public void eraseRectangle()
	{
		if (drawnRect==null) return;
		Rectangle rect=viewTransform.createTransformedShape(drawnRect).getBounds();
		int x1=rect.x;
		int y1=rect.y;
		// The +1 covers the right and bottom pixels of the drawn line.
		int x2=x1+rect.width+1;
		int y2=y1+rect.height+1;
		if (x1<0) x1=0;
		if (y1<0) y1=0;
		if (x2>buffer.getWidth()) x2=buffer.getWidth();
		if (y2>buffer.getHeight()) y2=buffer.getHeight();

		Graphics2D g2d=getPanelGraphics();
		g2d.drawImage(buffer,x1,y1,x2,y2,x1,y1,x2,y2,null);
		g2d.dispose();
		drawnRect=null;
	}

	/**
	 * Each call takes new panel graphics and applies the visible-area offset to them; the caller
	 * disposes of them.
	 */
	private Graphics2D getPanelGraphics()
	{
		Graphics2D g2d=(Graphics2D)panel.getGraphics();
		if (translation!=null)
		{
			if (g2d.getTransform()==null)
			{
				g2d.setTransform(translation);
			}
			else
			{
				g2d.transform(translation);
			}
		}
		return g2d;
	}
}
