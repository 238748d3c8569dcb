/*
 * Holds named resources in a TreeMap sorted by key and reads and writes them as a binary record: a
 * short count, then for each entry a UTF key, an int length and that many data bytes. On load the
 * key's first character chooses the type: keys starting with 6 become MidiPlayer objects, keys
 * starting with 7 become SoundClip objects, and any other entry is read and dropped. clear()
 * closes every entry before removing it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/*
*  Objects of this class contain persistent application resources.
*/
final class ResourceStore implements Constants
   {
   
   private TreeMap entries;
   
   public ResourceStore()
      {
      entries = new TreeMap();
      }
   
   public void load(DataInputStream in) throws Exception
      {
      // The count is a signed short; a zero or negative value reads no entries.
      int numResources = in.readShort();
      String key = null;
      String keyType = null;
      AbstractNamedData entry = null;
      byte[] data = null;
      while (numResources>0)
         {
         key = in.readUTF();
         keyType = key.substring(0,1);
         data = new byte[in.readInt()];
         in.readFully(data);
         entry = null;
         if (keyType.equals("6"))
            entry = new MidiPlayer(key,data);
         else if (keyType.equals("7"))
            entry = new SoundClip(key,data);
         if (entry!=null)
            entries.put(key,entry);
         numResources--;
         }
      }
   
   public void save(DataOutputStream out) throws Exception
      {
      out.writeShort(entries.size());
      NamedData resource = null;
      for (Iterator i=entries.values().iterator(); i.hasNext();)
         {
         resource = (NamedData)i.next();
         out.writeUTF(resource.getName());
         out.writeInt(resource.getSize());
         out.write(resource.getData());
         }
      }
   
   public AbstractNamedData find(String key)
      {
      return (AbstractNamedData)entries.get(key);
      }

   public ArrayList listEntries()
      {
      // Keeps keys that sort at or after "5", which includes every key starting with 6 or 7.
      SortedMap resourcesOnly = entries.tailMap("5");
      return new ArrayList(resourcesOnly.values());
      }
   
   public void clear()
      {
      clearMap(entries);
      }
      
   /**
    * Each entry's close() runs before it is removed from the map.
    */
   private void clearMap(SortedMap map)
      {
      Iterator it = map.entrySet().iterator();
      while (it.hasNext())
         {
         ((NamedData)((Map.Entry)it.next()).getValue()).close();
         it.remove();
         }
      System.gc();
      }
   
   }// --- END ResourceStore ---
