/**
 * NamedData with an extra processing step taking an int argument.
 */
abstract class AbstractNamedData extends NamedData
{
	public AbstractNamedData(String name, byte[] data) throws Exception
	{
		super(name,data);
	}
	public abstract void process(int mode);
}
