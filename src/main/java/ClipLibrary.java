/*
 * Keeps a two-level library of clip files on disk, with folders under one base directory, each
 * holding files with the EXTENSION suffix, and mirrors it in a Swing tree whose node user objects
 * are plain names. initTree must run first: it picks a writable base directory, builds the root,
 * folder and clip nodes, and creates the byte cache that the other static methods read. Each
 * method that changes the library acts on disk first and updates the tree only after the disk step
 * succeeds; on failure it throws a plain Exception and leaves the tree as it was. fetchBytes reads
 * clips from a URL through the cache and checks a three-byte header before returning or caching
 * them.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Class for storing and retrieving animations
 * on local file system directories.
 */
final class ClipLibrary implements Constants, ServerConstants
{
    /**
     * Matched case-insensitively by isFtcFile, appended by withExtension, and also used to name
     * the probe file in isWritableDir.
     */
    private static final String EXTENSION = ".ftc";
    /**
     * Set by initTree and null before it runs; every file path in this class is resolved against
     * it.
     */
    private static String baseDir;
    /**
     * The root's user object is baseDir, its children are folder nodes named by directory name,
     * and their children are clip nodes named without the extension.
     */
    private static DefaultMutableTreeNode rootNode;
    /**
     * Created anew by each initTree call; fetchBytes uses it only when asked to cache.
     */
    private static ByteCache resourceCache;
    /**
     * Initialize directory tree from the local file system.
     * @throws Exception an error reading local file system
     */
    public static void initTree() throws Exception
    {
        baseDir = null;
        // First candidate is a "clips" folder under the working directory; it is also the source
        // ensureDirectory copies from when a fallback location is chosen.
        String exeDir = System.getProperty("user.dir") + File.separatorChar + "clips";
        if (isWritableDir(exeDir)) {
            baseDir = exeDir;
        }
        else {
            // The chooser is used only to reach the platform's default documents directory through
            // its FileSystemView.
            JFileChooser chooser = new JFileChooser();
            FileSystemView view = chooser.getFileSystemView();
            String docsDir = view.getDefaultDirectory().getPath();
            if (isWritableDir(docsDir)) {
                // Writability is tested on the documents directory itself, and the base is a
                // fixed-name subfolder inside it that ensureDirectory creates and seeds.
                baseDir = docsDir + File.separatorChar + "FluxTime";
                ensureDirectory(exeDir, baseDir);
            }
            else {
                // Last fallback is the user's home directory, again with a fixed-name subfolder.
                String userDir = System.getProperty("user.home");
                if (isWritableDir(userDir)) {
                    baseDir = userDir + File.separatorChar + "FluxTime";
                    ensureDirectory(exeDir, baseDir);
                }
            }
        }
        // Only one level is read: subdirectories of the base become folders, and only their files
        // ending in the extension become clips, so loose files in the base and deeper directories
        // are ignored. Node order follows what listFiles returns.
        rootNode = new DefaultMutableTreeNode(baseDir);
        DefaultMutableTreeNode folderNode;
        DefaultMutableTreeNode fileNode;
        File listFile;
        File[] listing = new File(baseDir).listFiles();
        for (int i = 0; i < listing.length; i++) {
            listFile = listing[i];
            if (listFile.isDirectory()) {
                folderNode = new DefaultMutableTreeNode(listFile.getName());
                rootNode.add(folderNode);
                File[] folderListing = listFile.listFiles();
                for (int j = 0; j < folderListing.length; j++) {
                    String filename = folderListing[j].getName();
                    if (isFtcFile(filename)) {
                        // For example "Walk.FTC" passes the case-insensitive check and becomes a
                        // node named "Walk".
                        fileNode = new DefaultMutableTreeNode(stripExtension(filename));
                        folderNode.add(fileNode);
                    }
                }
            }
        }
        // Replacing the cache here drops any bytes fetched before a re-initialisation.
        resourceCache = new ByteCache();
    }
    /**
     * Tree root accessor method.
     */
    public static DefaultMutableTreeNode getRoot()
    {
        return rootNode;
    }
    /**
     * Returns tree path to the given folder and clip.
     */
    public static TreePath findPath(String folderName, String clipName)
    {
        // The path always starts at the root; the folder and clip nodes are appended only when
        // found. For example, with folder "A" present but clip "x" missing, the result is [root,
        // A]; a null folderName gives [root].
        DefaultMutableTreeNode folderNode, fileNode;
        ArrayList path = new ArrayList(3);
        path.add(rootNode);
        if (folderName != null) {
            for (Enumeration es = rootNode.children(); es.hasMoreElements(); ) {
                folderNode = (DefaultMutableTreeNode)es.nextElement();
                if (folderName.equals((String)folderNode.getUserObject())) {
                    path.add(folderNode);
                    if (clipName != null) {
                        for (Enumeration fs = folderNode.children(); fs.hasMoreElements(); ) {
                            fileNode = (DefaultMutableTreeNode)fs.nextElement();
                            if (clipName.equals((String)fileNode.getUserObject())) {
                                path.add(fileNode);
                                break;
                            }
                        }
                    }
                    // Stops at the first folder whose name matches, whether or not the clip was
                    // found in it.
                    break;
                }
            }
        }
        return new TreePath(path.toArray());
    }
    /**
     * Creates a new folder on disk and in the tree.
     */
    public static void createFolder(String folderName) throws Exception
    {
        // mkdir returns false when the folder already exists or cannot be created; then "mkdir" is
        // thrown and the tree is untouched. A new folder node goes at the end of the root's
        // children.
        File folder = new File(baseDir, folderName);
        if (folder.mkdir()) {
            rootNode.add(new DefaultMutableTreeNode(folderName));
        }
        else {
            throw new Exception("mkdir");
        }
    }
    /**
     * Deletes a folder from the clip library.
     */
    public static void deleteFolder(String folderName) throws Exception
    {
        // The directory's files are deleted first because File.delete does not remove a non-empty
        // directory. Their results are not checked, so if anything remains the folder delete fails
        // and "dir.delete" is thrown after some files may already be gone.
        File folder = new File(baseDir, folderName);
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        if (folder.delete()) {
            // A folder with no tree node leaves the tree unchanged.
            DefaultMutableTreeNode folderNode = findNode(folderName, rootNode);
            if (folderNode != null) {
                rootNode.remove(folderNode);
            }
        }
        else {
            throw new Exception("dir.delete");
        }
    }
    /**
     * Removes the specified content from the clip
     * library.
     */
    public static void deleteFile(String folderName, String fileName) throws Exception
    {
        // withExtension maps both "x" and "x.ftc" to the same file, while the tree lookup below
        // uses fileName as given against node names stored without the extension.
        File ftcFile = new File(baseDir, folderName + File.separatorChar + withExtension(fileName));
        if (ftcFile.delete()) {
            DefaultMutableTreeNode folderNode = findNode(folderName, rootNode);
            // findNode returns null for a null start node, so a missing folder node gives null
            // here instead of an exception.
            DefaultMutableTreeNode fileNode = findNode(fileName, folderNode);
            if ((folderNode != null) && (fileNode != null)) {
                folderNode.remove(fileNode);
            }
        }
        else {
            throw new Exception("f.delete");
        }
    }
    /**
     * Renames the specified file.
     */
    public static void renameFile(String folderName, String oldName, String newName) throws Exception
    {
        // Renaming is done as copy then delete; if the delete fails, both files are left on disk
        // and "f.delete" is thrown with the tree unchanged.
        File oldFile = new File(baseDir, folderName + File.separatorChar + withExtension(oldName));
        File newFile = new File(baseDir, folderName + File.separatorChar + withExtension(newName));
        CommonUtils.copyFile(oldFile.getPath(), newFile.getPath());
        if (oldFile.delete()) {
            // Only the node's name changes, so the clip keeps its position within its folder.
            findNode(oldName, findNode(folderName, rootNode)).setUserObject(newName);
        }
        else {
            throw new Exception("f.delete");
        }
    }
    /**
     * Moves the specified file to another directory.
     */
    public static void moveFile(String srcDir, String fileName, String dstDir) throws Exception
    {
        // Uses the same copy-then-delete sequence as renameFile; the destination folder must
        // already exist on disk for the copy to land.
        File oldFile = new File(baseDir, srcDir + File.separatorChar + withExtension(fileName));
        File newFile = new File(baseDir, dstDir + File.separatorChar + withExtension(fileName));
        CommonUtils.copyFile(oldFile.getPath(), newFile.getPath());
        if (oldFile.delete()) {
            DefaultMutableTreeNode srcNode = findNode(srcDir, rootNode);
            DefaultMutableTreeNode dstNode = findNode(dstDir, rootNode);
            DefaultMutableTreeNode fileNode = findNode(fileName, srcNode);
            if ((srcNode != null) && (dstNode != null) && (fileNode != null)) {
                // The existing node object is re-parented and goes to the end of the destination
                // folder's children.
                srcNode.remove(fileNode);
                dstNode.add(fileNode);
            }
        }
        else {
            throw new Exception("f.delete");
        }
    }
    /**
     * Writes data to file.
     */
    public static void writeFile(String folderName, String fileName, byte[] data) throws Exception
    {
        // FileOutputStream creates the file or truncates an existing one.
        File ftcFile = new File(baseDir, folderName + File.separatorChar + withExtension(fileName));
        FileOutputStream fos = new FileOutputStream(ftcFile);
        try {
            fos.write(data);
            fos.flush();
        }
        finally {
            // The stream is closed even if the write fails; the exception then propagates and the
            // tree update below is skipped.
            fos.close();
        }
        DefaultMutableTreeNode folderNode = findNode(folderName, rootNode);
        DefaultMutableTreeNode fileNode = findNode(fileName, folderNode);
        // Overwriting an existing clip keeps its single node, because a node is added only when
        // none with this name exists.
        if ((folderNode != null) && (fileNode == null)) {
            folderNode.add(new DefaultMutableTreeNode(fileName));
        }
    }
    /**
     * Reads file data.
     */
    public static byte[] readFile(String folderName, String fileName) throws Exception
    {
        // The path comes from fileUrl, so it resolves to baseDir/folder/name plus the extension,
        // and the whole file is read into memory.
        URL url = fileUrl(folderName, fileName);
        InputStream fis = new FileInputStream(url.getPath());
        try {
            return readAll(fis);
        }
        finally {
            fis.close();
        }
    }
    /**
     * Gets file data over the net or from cache.
     */
    public static byte[] fetchBytes(URL url, boolean doCache) throws Exception
    {
        byte[] data = null;
        try {
            // A cache hit returns the stored array with no network access and no header check.
            if (doCache) {
                data = resourceCache.get(url);
                if (data != null) {
                    return data;
                }
            }
            InputStream net = url.openStream();
            try {
                data = readAll(net);
            }
            finally {
                net.close();
            }
            // Data without the expected header is rejected, and its bytes, decoded with the
            // platform default charset, become the exception message. Only data that passes is
            // cached.
            if (!hasValidHeader(data)) {
                throw new Exception(new String(data));
            }
            if (doCache) {
                resourceCache.put(url, data);
            }
            return data;
        }
        catch (Exception e) {
            throw e;
        }
    }
    /**
     * Creates an URL pointing to a clip library file.
     */
    public static URL fileUrl(String folderName, String fileName) throws Exception
    {
        // For example, folder "A" and file "x" give a file URL for baseDir/A/x plus the extension.
        return (new File(baseDir, folderName + File.separatorChar + withExtension(fileName)).toURL());
    }
    /**
     * Clip table accessor.
     */
    public static Object[] getFolderNames()
    {
        // Collects the root's children in tree order, which are the folder names as strings.
        ArrayList list = new ArrayList();
        for (Enumeration es = rootNode.children(); es.hasMoreElements(); ) {
            list.add(((DefaultMutableTreeNode)es.nextElement()).getUserObject());
        }
        return list.toArray();
    }
    /**
     * Checks for files and folders.
     */
    public static boolean exists(String folder, String file)
    {
        // Answers from the tree, not the disk; a null file asks only whether the folder exists.
        DefaultMutableTreeNode folderNode = findNode(folder, rootNode);
        if (folderNode == null) {
            return false;
        }
        if (file == null) {
            return true;
        }
        return (findNode(file, folderNode) != null);
    }
    /**
     * Checks whether the node is a direct child of the root.
     */
    public static boolean isChildNode(Object node)
    {
        // True for folder nodes; clip nodes are grandchildren of the root and give false, as does
        // the root itself. A non-node argument causes a ClassCastException.
        return rootNode.isNodeChild((DefaultMutableTreeNode)node);
    }
    /**
     * Checks whether the node is not a direct child of the root.
     */
    public static boolean isNotChildNode(Object node)
    {
        return !rootNode.isNodeChild((DefaultMutableTreeNode)node);
    }
    /**
     * Checks for correct file type.
     */
    public static boolean isFtcFile(String filename)
    {
        return filename.toLowerCase().endsWith(EXTENSION);
    }
    /**
     * Strips FTC extension from string.
     */
    public static String stripExtension(String filename)
    {
        if (!isFtcFile(filename)) {
            return filename;
        }
        // For example "a.ftc" has length 5; removing the extension's 4 characters leaves "a".
        return filename.substring(0, (filename.length() - EXTENSION.length()));
    }
    /**
     * Adds FTC extension to string if necessary.
     */
    public static String withExtension(String filename)
    {
        if (isFtcFile(filename)) {
            return filename;
        }
        // For example "a" becomes "a.ftc", while "a.FTC" is returned unchanged because the check
        // ignores case.
        return filename + EXTENSION;
    }
    /**
     * Linear node search.
     */
    private static DefaultMutableTreeNode findNode(String nodeName, DefaultMutableTreeNode startNode)
    {
        DefaultMutableTreeNode node;
        // A folder that is not in the tree holds no nodes.
        if (startNode == null) {
            return null;
        }
        // Searches only direct children, with a case-sensitive name match; the first match wins.
        // nodeName must not be null.
        for (Enumeration es = startNode.children(); es.hasMoreElements(); ) {
            node = (DefaultMutableTreeNode)es.nextElement();
            if (nodeName.equals((String)node.getUserObject())) {
                return node;
            }
        }
        return null;
    }
    /**
     * Convenience method.
     */
    private static byte[] readAll(InputStream is) throws Exception
    {
        // Copies one byte at a time through a buffer until end of stream, so an empty stream gives
        // an empty array. The input stream is not closed here; each caller closes it.
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c = -1;
        while ((c = bis.read()) != -1) {
            b.write(c);
        }
        b.close();
        return b.toByteArray();
    }
    /**
     * Writes a test file and returns true if successful.
     */
    private static boolean isWritableDir(String testDir)
    {
        try {
            // Writing and deleting a one-byte probe file tests real write access; any exception,
            // such as a missing directory or denied permission, gives false. A file of that name
            // already in the directory is overwritten and removed.
            File testFile = new File(testDir, "test" + EXTENSION);
            FileOutputStream fos = new FileOutputStream(testFile);
            fos.write(32);
            fos.flush();
            fos.close();
            testFile.delete();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    /**
     * Attempts to create a target directory and
     * populate it with files from source if it
     * doesn't exist.
     */
    private static void ensureDirectory(String sourceDir, String targetDir)
    {
        try {
            // The source is copied only when the target is not yet a directory, so existing user
            // clips are never overwritten. Copy errors are logged instead of thrown.
            if (!new File(targetDir).isDirectory()) {
                CommonUtils.copyDirectory(sourceDir, targetDir);
            }
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }
        // Without the bundled clips the library starts empty.
        new File(targetDir).mkdir();
    }
    /**
     * Analyzes byte array header.
     */
    private static boolean hasValidHeader(byte[] data)
    {
        // Compares the first three bytes with MAGIC_BYTES from the implemented constants
        // interfaces; data shorter than three bytes raises ArrayIndexOutOfBoundsException instead
        // of returning false.
        return ((data[0] == MAGIC_BYTES[0]) &&
                (data[1] == MAGIC_BYTES[1]) &&
                (data[2] == MAGIC_BYTES[2]));
    }
}
