/*
 * Keeps byte arrays in a map by key; get returns null for a key that was never put or has been
 * removed, and a second put replaces the earlier value.
 */
import java.util.HashMap;

final class ByteCache
  {
    private HashMap entries = new HashMap();

    protected ByteCache()
      {
      }

    protected byte[] get(Object aKey)
      {
        return (byte[])entries.get(aKey);
      }

    protected void put(Object aKey, byte[] aValue)
      {
        entries.put(aKey, aValue);
      }

    protected void remove(Object aKey)
      {
        entries.remove(aKey);
      }
  }
