import java.awt.geom.GeneralPath;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class PathHolder implements Constants
{
	public GeneralPath path;

	public PathHolder(PathHolder holder)
	{
		// Copies the given holder's path, so the two holders can change independently.
		path=new GeneralPath(holder.path);
	}

	public PathHolder(GeneralPath path)
	{
		// Keeps the given path itself, so the caller and this holder share it.
		this.path=path;
	}

	public PathHolder(DataInputStream reader) throws Exception
	{
		path=CommonUtils.readPath(reader);
	}

	public void write(DataOutputStream writer) throws Exception
	{
		CommonUtils.writePath(writer,path);
	}
}
