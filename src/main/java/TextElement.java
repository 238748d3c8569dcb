import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * Every transform method applies the same change to transform, hitPath and outline, which keeps
 * the three in step.
 */
final class TextElement extends StyledShape implements Constants
{
	private String text;
	private Font font;
	private int alignment;

	private AffineTransform transform;
	private GeneralPath hitPath;
	private GeneralPath outline;
	private AffineTransform tempTransform;

	public TextElement(int id, Color color, TextItem item)
	{
		super(id,color);
		text=new String(item.text);
		font=item.font.deriveFont(item.font.getStyle());
		alignment=item.alignment;
		transform=new AffineTransform(item.transform);
		buildOutline();
	}

	public TextElement(Instruction data)
	{
		super(CommonUtils.firstInt(data.ids),new Color(data.getV0(),true));
		scale=data.floatV1();
		rotation=data.floatV2();
		spin=data.floatV3();
		TextItem item=(TextItem)data.payload;
		text=item.text;
		font=item.font;
		alignment=item.alignment;
		transform=new AffineTransform(item.transform);
		buildOutline();
	}

	private void buildOutline()
	{
		tempTransform=new AffineTransform();
		FontRenderContext context=new FontRenderContext(null,true,true);
		StringTokenizer tokenizer=new StringTokenizer(text,"\n");
		// StringTokenizer drops empty tokens, so blank lines add no vertical space.
		int lineCount=tokenizer.countTokens();

		if (lineCount==1)
		{
			TextLayout layout=new TextLayout(text,font,context);
			outline=new GeneralPath(layout.getOutline(null));
			Rectangle2D bounds=outline.getBounds2D();
			// Moves the outline's bounding box to the origin before the item transform places it.
			tempTransform.translate(-bounds.getX(),-bounds.getY());
			outline.transform(tempTransform);
		}
		else
		{
			Shape[] shapes=new Shape[lineCount];
			Rectangle2D[] rects=new Rectangle2D[lineCount];
			double width=0;

			for (int l=0; l<lineCount; l++)
			{
				String lineText=tokenizer.nextToken();
				TextLayout layout=new TextLayout(lineText,font,context);
				// The baseline sits one ascent below the current top. Adding descent and leading
				// afterwards gives the next line's top.
				tempTransform.translate(0,layout.getAscent());
				shapes[l]=layout.getOutline(tempTransform);
				tempTransform.translate(0,layout.getDescent()+layout.getLeading());
				Rectangle2D rect=shapes[l].getBounds2D();
				width=Math.max(width,rect.getWidth());
				rects[l]=rect;
			}

			// 1 = centered lines, 2 = right-aligned lines
			if (alignment==1)
			{
				for (int l=0; l<lineCount; l++)
				{
					// Centres each line within the widest one. Widest 100 and line 60 give a shift
					// of 20.
					tempTransform.setToTranslation((width-rects[l].getWidth())/2,0);
					shapes[l]=tempTransform.createTransformedShape(shapes[l]);
				}
			}
			else if (alignment==2)
			{
				for (int l=0; l<lineCount; l++)
				{
					// Right-aligns each line. Widest 100 and line 60 give a shift of 40.
					tempTransform.setToTranslation(width-rects[l].getWidth(),0);
					shapes[l]=tempTransform.createTransformedShape(shapes[l]);
				}
			}
			outline=new GeneralPath();
			for (int l=0; l<lineCount; l++) outline.append(shapes[l],false);
			Rectangle2D bounds=outline.getBounds2D();
			tempTransform.setToTranslation(-bounds.getX(),-bounds.getY());
			outline.transform(tempTransform);
		}
		outline.transform(transform);
		// The hit area starts as the box around the placed outline. Later transforms move this box
		// with the shape, so after rotation it is a rotated rectangle, not fresh bounds.
		hitPath=new GeneralPath(outline.getBounds2D());
	}

	public ArrayList toData()
	{
		Instruction element=new Instruction(OP_NEW_TEXT,CommonUtils.singletonIntList(id),
									color.getRGB(),scale,rotation,
									spin,copyState());
		return new ArrayList(Collections.singletonList(element));
	}

	public Rectangle2D getBounds()
	{
		return hitPath.getBounds2D();
	}

	public StyledShape hitTest(double x, double y)
	{
		if (hitPath.contains(x,y))
		{
			return this;
		}
		return null;
	}

	public void translate(double x, double y)
	{
		tempTransform.setToTranslation(x,y);
		transform.preConcatenate(tempTransform);
		hitPath.transform(tempTransform);
		outline.transform(tempTransform);
		// Moving may also grow the shape and turn it about its centre, in proportion to the
		// distance moved.
		if (scale!=0 || rotation!=0)
		{
			double moveDistance=Math.sqrt(x*x+y*y);
			Rectangle2D bounds=hitPath.getBounds2D();
			double width=bounds.getWidth();
			double height=bounds.getHeight();
			double midX=bounds.getX()+width/2;
			double midY=bounds.getY()+height/2;
			if (scale!=0)
			{
				// Growth is along the diagonal. A 30x40 box has diagonal 50; a move of (3,4) is 5,
				// and with scale 2 this gives 60, a factor of 1.2.
				double oldSize=Math.sqrt(width*width+height*height);
				double newSize=oldSize+moveDistance*scale;
				double factor=newSize/oldSize;
				tempTransform.setToTranslation(midX,midY);
				tempTransform.scale(factor,factor);
				tempTransform.translate(-midX,-midY);
				transform.preConcatenate(tempTransform);
				hitPath.transform(tempTransform);
				outline.transform(tempTransform);
			}

			if (rotation!=0)
			{
				// Degrees per unit moved. Distance 5 with rotation 3 turns the shape 15 degrees
				// about its centre.
				double angle=moveDistance*rotation;
				angle=Math.toRadians(angle);
				tempTransform.setToRotation(angle,midX,midY);
				transform.preConcatenate(tempTransform);
				hitPath.transform(tempTransform);
				outline.transform(tempTransform);
			}
		}
	}

	public void scaleAndRotate(double anchorX, double anchorY, double scaleX, double scaleY)
	{
		if (spin==0)
		{
			setAnchor(anchorX,anchorY);
		}
		else
		{
			// With spin the anchor is forced to the centre, and the shape turns by spin degrees
			// per unit of the scale-factor vector's length.
			setAnchor(ANCHOR_CENTER,ANCHOR_CENTER);

			double spinDistance=Math.sqrt(scaleX*scaleX+scaleY*scaleY)*spin;
			double angle=Math.toRadians(spinDistance);
			tempTransform.setToRotation(angle,anchor.getX(),anchor.getY());
			transform.preConcatenate(tempTransform);
			hitPath.transform(tempTransform);
			outline.transform(tempTransform);
		}
		// Scales about the anchor so the anchor point stays put.
		tempTransform.setToTranslation(anchor.getX(),anchor.getY());
		tempTransform.scale(scaleX,scaleY);
		tempTransform.translate(-anchor.getX(),-anchor.getY());
		transform.preConcatenate(tempTransform);
		hitPath.transform(tempTransform);
		outline.transform(tempTransform);
	}

	public void rotate(double anchorX, double anchorY, double rotationAngle)
	{
		setAnchor(anchorX,anchorY);

		tempTransform.setToRotation(rotationAngle,anchor.getX(),anchor.getY());
		transform.preConcatenate(tempTransform);
		hitPath.transform(tempTransform);
		outline.transform(tempTransform);
	}

	public void flip(double anchorX, double anchorY, boolean topToBottom)
	{
		setAnchor(anchorX,anchorY);
		tempTransform.setToTranslation(anchor.getX(),anchor.getY());
		int scaleX=topToBottom?1:-1;
		int scaleY=topToBottom?-1:1;
		tempTransform.scale(scaleX,scaleY);
		tempTransform.translate(-anchor.getX(),-anchor.getY());
		transform.preConcatenate(tempTransform);
		hitPath.transform(tempTransform);
		outline.transform(tempTransform);
	}

	public void transform(AffineTransform af)
	{
		transform.preConcatenate(af);
		hitPath.transform(af);
		outline.transform(af);
	}

	public GeneralPath buildPath()
	{
		return outline;
	}

	public TextItem copyState()
	{
		return new TextItem(text,font,alignment,transform);
	}

	public GeneralPath getHitPath()
	{
		return hitPath;
	}
}
