abstract class NamedData
{
	protected byte[] data;
	protected String name;

	public NamedData(String name, byte[] source) throws Exception
	{
		// Copies the source, so later changes by the caller do not reach this object.
		int size=source.length;
		this.name=name;
		data=new byte[size];
		System.arraycopy(source,0,data,0,size);
	}

	public String getName()
	{
		return name;
	}

	public int getSize()
	{
		return data.length;
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public byte[] getData()
	{
		return data;
	}

	public abstract void close();
}
