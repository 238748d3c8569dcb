import java.io.DataInputStream;
import java.io.DataOutputStream;

/*
*  Objects of this class hold a single setting: its kind, key and value.
*/
final class Setting implements Constants
   {
   
   public int kind;
   public String value;
   public String key;
   
   /**
    * Key and value start as "_" until set.
    */
   public Setting(int kind)
      {
      this.kind = kind;
      this.key = "_";
      this.value = "_";
      }
   
   /**
    * For kinds 0 and 20 the value is a path, stored relative to basePath when one is given. The
    * read constructor must mirror this order: byte kind, UTF key, UTF value.
    */
   public void write(DataOutputStream out, String basePath) throws Exception
      {
      out.writeByte(kind);
      out.writeUTF(key);
      if (basePath==null || !(kind==0 || kind==20))
         {
         out.writeUTF(value);
         return;
         }
      out.writeUTF(CommonUtils.relativePath(value,basePath));
      } 

   public Setting(DataInputStream in, String basePath) throws Exception
      {
      this.kind = in.readByte();
      this.key = in.readUTF();
      if (basePath==null || !(kind==0 || kind==20))
         {
         value = in.readUTF();
         return;
         }
      value = in.readUTF();
      // Turns a stored relative path back into one resolved against basePath.
      value = CommonUtils.resolveUrl(value,basePath);
      }

   }// --- END Setting ---
