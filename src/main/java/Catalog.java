/*
 * Reads a catalog text file from the lib folder under the working directory into three static
 * lists of ResourceEntry objects, for shapes, clipart and templates. loadCatalog first tries the
 * file name with the string from Messages.getLanguage() inserted before .cat, and falls back to
 * the plain lib18.cat. Lines starting with +S, +C or +D select the list that the following entries
 * go to. The getters return the lists as filled by the last loadCatalog call, or null before any
 * call.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class Catalog
  {
    private static ArrayList   shapes;
    private static ArrayList   clipart;
    private static ArrayList   templates;

    public static void loadCatalog() throws Exception
      {
        ArrayList lib = null;

        shapes = new ArrayList();
        clipart = new ArrayList();
        templates = new ArrayList();

        String dir = System.getProperty("user.dir") + File.separatorChar +
                             "lib" + File.separatorChar;
        String name = "lib18";
        String ext = ".cat";
        String locale = Messages.getLanguage();
        String fname = dir + name + locale + ext;
        File catalogFile = new File(fname);

        if (!catalogFile.exists())
          {
            fname = dir + name + ext;
            catalogFile = new File(fname);
          }

        BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(catalogFile)));

        try
          {
            // section headers switch the target list, other lines are key=relative path
            while ((fname = stream.readLine()) != null)
              {
                if (fname.startsWith("+S"))
                  {
                    lib = shapes;
                    continue;
                  }

                if (fname.startsWith("+C"))
                  {
                    lib = clipart;
                    continue;
                  }

                if (fname.startsWith("+D"))
                  {
                    lib = templates;
                    continue;
                  }

                // Lines with no = or with = as the first character are skipped; the text after the
                // first = is a path relative to lib, so shape1=img/a.png gives key shape1 and the
                // file URL of lib/img/a.png.
                int pos = fname.indexOf("=");

                if (pos > 0)
                  {
                    String key = fname.substring(0, pos);

                    lib.add(new ResourceEntry(key, CommonUtils.toFileUrl(dir + fname.substring(pos + 1))));
                  }
              }
          }
        finally
          {
            stream.close();
          }
      }

    public static ArrayList getShapes()
      {
        return shapes;
      }

    public static ArrayList getClipart()
      {
        return clipart;
      }

    public static ArrayList getTemplates()
      {
        return templates;
      }
  }
