/*
 * Holds a clip in memory and converts it to and from its file form. That form is a three-byte tag,
 * a version byte, page size, frame interval, loop flag, an optional password hash, the start-state
 * records, the tracks, the resources and the links. Playback rebuilds the tree: setTime turns the
 * root into records if it is still the start, builds a fresh root from them and replays every
 * track up to the requested time. nextFrame advances the tracks one interval in place. Dirty marks
 * collect in one region that update hands to the renderer and then clears.
 */
import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A clip: the page, its elements under a root group (id -1, child 0 the page background), the
 * tracks that change them over time, sound resources and hotspot links. The root shows the clip's
 * start state until time moves on; the start state is then kept as data and rebuilt by setTime.
 */
final class Document implements Constants
{
	/**
	 * Files whose version byte is above this are refused; equal or lower ones are read with the
	 * current field layout.
	 */
	private static final byte VERSION = 1;

	private int width;
	private int height;
	private String category;
	private String fileName;
	private String path;
	private Group root;
	private ArrayList start;                // start state as data, null while root is the start
	private ArrayList tracks = new ArrayList();
	private ResourceStore resources = new ResourceStore();
	private HashMap links = new HashMap();  // element id -> Setting
	byte[] password;                        // hash of a protected clip, null when unprotected
	/**
	 * Milliseconds between frames, so the default of 40 gives 25 frames per second.
	 */
	private double frameInterval = 40.0;
	private boolean looped = true;
	/**
	 * Playback position in milliseconds; setTime sets it and nextFrame adds frameInterval to it.
	 */
	private double time;
	/**
	 * Collects what steps changed since the last update; setTime marks everything.
	 */
	private DirtyRegion dirty = new DirtyRegion();
	private CanvasRenderer renderer;
	private PlaybackThread playback;
	/**
	 * Elements of the current root; setTime empties it because it replaces the root.
	 */
	private ArrayList selection = new ArrayList();
	private boolean selectionHidden;

	/**
	 * A blank clip of the given size.
	 */
	public Document(int w, int h)
	{
		width = w;
		height = h;
		// The root takes id -1, the same id startData writes in the root's own record.
		root = new Group(-1);
		EditablePath page = new EditablePath(0, Color.white, new GeneralPath(new Rectangle2D.Double(0, 0, w, h)));
		// addChild and setParent are separate calls, so both links are made by hand; linkAt walks
		// the parent side.
		root.addChild(page);
		page.setParent(root);
	}

	/**
	 * One element as a clip, moved so its bounds start at the page origin. A size of 0 takes the
	 * element's own.
	 */
	public Document(Element element, int w, int h)
	{
		// The delegated call builds a 0-by-0 page, which is reshaped below once the final size is
		// known.
		this(0, 0);
		Rectangle2D bounds = element.getBounds();
		// Example: bounds at (10, 20) sized 30.5 by 40 move to the origin, and with w and h of 0
		// the clip becomes 31 by 40 after rounding up.
		element.translate(-bounds.getX(), -bounds.getY());
		width = w > 0 ? w : (int)Math.ceil(bounds.getWidth());
		height = h > 0 ? h : (int)Math.ceil(bounds.getHeight());
		((EditablePath)root.getChildren().get(0)).setPath(new GeneralPath(new Rectangle2D.Double(0, 0, width, height)));
		// Adding the element after the page keeps the page as child 0.
		root.addChild(element);
		element.setParent(root);
	}

	public Document(byte[] data) throws Exception
	{
		this(null, null, data, null);
	}

	public Document(String category, String fileName, byte[] data) throws Exception
	{
		this(category, fileName, data, null);
	}

	/**
	 * path resolves the relative paths of the links.
	 */
	public Document(String category, String fileName, byte[] data, String path) throws Exception
	{
		this.category = category;
		// Only the base name, without folders or extension, is kept, and it is set before the
		// checks below so their error messages can name the file.
		this.fileName = fileName == null ? null : ClipLibrary.stripExtension(new java.io.File(fileName).getName());
		this.path = path;
		// The length check makes sure data[3] exists for the version test; the first three bytes
		// must equal MAGIC_BYTES.
		if (data == null || data.length < 4 || !java.util.Arrays.equals(java.util.Arrays.copyOf(data, 3), MAGIC_BYTES))
			throw new Exception(Messages.formatTwo("F.corrupt", getName(), "FluxTime Studio"));
		if (data[3] > VERSION)
			throw new Exception(Messages.formatTwo("F.upgrade", getName(), "FluxTime Studio"));
		try
		{
			// Reading starts past the tag and version byte, and every field is read in the order
			// toBytes writes it.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 4, data.length - 4));
			width = in.readInt();
			height = in.readInt();
			frameInterval = in.readDouble();
			looped = in.readBoolean();
			// readShort is signed, so a length of zero or below leaves password null.
			int length = in.readShort();
			if (length > 0)
			{
				password = new byte[length];
				in.readFully(password);
			}
			int count = in.readInt();
			ArrayList list = new ArrayList();
			for (int i = 0; i < count; i++)
				list.add(new Instruction(in, in.readByte()));
			root = new Group(list);
			// These counts are signed shorts, so a negative count reads no entries.
			for (int i = in.readShort(); i > 0; i--)
				tracks.add(new ActionSequence(in, this));
			resources.load(in);
			for (int i = in.readShort(); i > 0; i--)
			{
				// Link ids are stored as shorts, so ids outside the short range come back changed.
				Integer id = new Integer(in.readShort());
				links.put(id, new Setting(in, path));
			}
		}
		catch (IOException e)
		{
			// A stream that ends early arrives as an IOException and is reported the same way as a
			// bad tag.
			throw new Exception(Messages.formatTwo("F.corrupt", getName(), "FluxTime Studio"));
		}
	}

	/**
	 * The clip file; path makes the links relative to it.
	 */
	public byte[] toBytes(String path) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(MAGIC_BYTES);
		out.writeByte(VERSION);
		out.writeInt(width);
		out.writeInt(height);
		out.writeDouble(frameInterval);
		out.writeBoolean(looped);
		out.writeShort(password == null ? 0 : password.length);
		if (password != null)
			out.write(password);
		// While tracks have changed the root, start holds the clip's start state, so the file
		// always records the start rather than the frame on screen.
		ArrayList list = start != null ? start : startData();
		out.writeInt(list.size());
		for (int i = 0; i < list.size(); i++)
			((Instruction)list.get(i)).write(out);
		out.writeShort(tracks.size());
		for (int i = 0; i < tracks.size(); i++)
			((ActionSequence)tracks.get(i)).write(out);
		resources.save(out);
		out.writeShort(links.size());
		// HashMap order is arbitrary, but each link is written with its id, so the reader needs no
		// particular order.
		for (Iterator i = links.keySet().iterator(); i.hasNext();)
		{
			Integer id = (Integer)i.next();
			out.writeShort(id.intValue());
			((Setting)links.get(id)).write(out, path);
		}
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * The root's elements followed by the record of the root itself, as Group(ArrayList) reads.
	 */
	ArrayList startData()
	{
		ArrayList list = root.toData();
		// The root's record comes last, with id -1 and the ids of its direct children as payload;
		// the zeros pass through the double-taking constructor, where 0.0 is stored as 0 bits.
		list.add(new Instruction(OP_GROUP, CommonUtils.singletonIntList(-1), 1, 0, 0, 0,
				CommonUtils.elementIds(root.getChildren())));
		return list;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public String getName()
	{
		return fileName != null ? fileName : Messages.getString("F.name");
	}

	/**
	 * Where the clip was saved: library folder and title.
	 */
	public void setFile(String category, String fileName)
	{
		this.category = category;
		this.fileName = fileName;
	}

	public String getCategory()
	{
		return category;
	}

	public String getFileName()
	{
		return fileName;
	}

	public Group getRootGroup()
	{
		return root;
	}

	public ArrayList getTracks()
	{
		return tracks;
	}

	public ResourceStore getResources()
	{
		return resources;
	}

	public HashMap getLinks()
	{
		return links;
	}

	/**
	 * Plays (1), loops (2) or stops (0) the sound or MIDI resource named by key.
	 */
	public void control(int mode, String key)
	{
		AbstractNamedData resource = resources.find(key);
		// An unknown key is ignored.
		if (resource != null)
			resource.process(mode);
	}

	/**
	 * Rebuilds the start state and plays every track up to the given time.
	 */
	public void setTime(double ms)
	{
		// Only the first call after loading or editing captures the root; later seeks reuse that
		// data, so track changes never pile up on each other.
		if (start == null)
			start = startData();
		root = new Group(start);
		selection.clear();
		time = ms;
		for (int i = 0; i < tracks.size(); i++)
		{
			ActionSequence track = (ActionSequence)tracks.get(i);
			track.reset();
			// Parents are cleared first so no track keeps a group of the old tree; activate sets
			// one again.
			track.setParent(null);
			track.advance(ms, false);
		}
		// At time 0 or earlier the fresh root is the start itself, so the captured data is dropped
		// and edits made now become the new start.
		if (ms <= 0)
			start = null;
		dirty.setAll();
	}

	public double getTime()
	{
		return time;
	}

	public void nextFrame(boolean mark)
	{
		// The start must be captured before the first frame changes the root, or it would be lost.
		if (start == null)
			start = startData();
		// Example: at 40 ms per frame, three calls from time 0 reach 120 ms.
		time += frameInterval;
		for (int i = 0; i < tracks.size(); i++)
			((ActionSequence)tracks.get(i)).advance(time, mark);
	}

	/**
	 * Has the renderer redraw what the steps marked.
	 */
	public void update()
	{
		if (renderer != null && !dirty.isEmpty())
			renderer.redraw();
		// Clearing happens even without a renderer, so marks never carry over to a later update.
		dirty.clear();
	}

	public void markDirty(DirtyRegion region)
	{
		dirty.merge(region);
	}

	public Rectangle2D getDirtyBounds()
	{
		Rectangle2D bounds = dirty.getBounds(width, height);
		// Returns a copy of the region's rectangle, or null when getBounds gives none.
		return bounds == null ? null : (Rectangle2D)bounds.clone();
	}

	public boolean isAtEnd()
	{
		for (int i = 0; i < tracks.size(); i++)
		{
			// With no tracks the loop is skipped and the clip counts as being at its end.
			if (!((ActionSequence)tracks.get(i)).isAtEnd())
				return false;
		}
		return true;
	}

	public double getFrameInterval()
	{
		return frameInterval;
	}

	public double getDuration()
	{
		double duration = 0;
		for (int i = 0; i < tracks.size(); i++)
			duration = Math.max(duration, ((ActionSequence)tracks.get(i)).getEnd());
		return duration;
	}

	public boolean isAnimated()
	{
		return getDuration() > 0;
	}

	/**
	 * A still image is never looped.
	 */
	public boolean isLooped()
	{
		return looped && isAnimated();
	}

	public void stopLooping()
	{
		looped = false;
	}

	public void setPlayback(PlaybackThread playback)
	{
		this.playback = playback;
	}

	public void setRenderer(CanvasRenderer renderer)
	{
		this.renderer = renderer;
	}

	/**
	 * A track starts on the group its groupId names, as the tree stands when it starts.
	 */
	public void activate(ActionSequence track)
	{
		// A null result or a non-group element leaves the track without a parent.
		Element group = root.findById(new Integer(track.getGroupId()));
		if (group instanceof Group)
			track.setParent((Group)group);
	}

	public void deactivate(ActionSequence track)
	{
	}

	/**
	 * Brings the clip to its start, to be drawn whole.
	 */
	public void loadAll(boolean mark)
	{
		setTime(0);
	}

	/**
	 * The clip as it stands when every track has played.
	 */
	public void finish()
	{
		setTime(getDuration());
	}

	/**
	 * Moves the clip to the given frame.
	 */
	public void setFrame(int frame)
	{
		// Example: frame 3 at 40 ms per frame seeks to 120 ms.
		setTime(frame * frameInterval);
	}

	public void close()
	{
		resources.clear();
	}

	/**
	 * The link of the element under the point, or of the nearest group around it.
	 */
	public Setting linkAt(double x, double y)
	{
		// Starts at the element under the point and climbs through its parents to the root, whose
		// id -1 can carry a link too; when nothing is hit the loop never runs and null is
		// returned.
		for (Element e = root.hitTest(x, y); e != null; e = e.getParent())
		{
			Setting link = (Setting)links.get(new Integer(e.getId()));
			if (link != null)
				return link;
		}
		return null;
	}

	public ArrayList getSelection()
	{
		return selection;
	}

	public Element getSelectedElement()
	{
		// The first selected element stands for the whole selection.
		return selection.isEmpty() ? null : (Element)selection.get(0);
	}

	public boolean isPathSelected()
	{
		return selection.size() == 1 && selection.get(0) instanceof EditablePath;
	}

	public boolean isSelectionHidden()
	{
		return selectionHidden;
	}

	public void setSelectionHidden(boolean hidden)
	{
		selectionHidden = hidden;
	}
}
