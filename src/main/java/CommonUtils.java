import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Stateless helpers; every member is static.
 */
final class CommonUtils implements Constants,ServerConstants {
    /**
     * Adjusts the component parts of the given color.
     *
     * @param baseColor
     * @param deltaRed The red component will be adjusted by this amount.
     * @param deltaGreen The green component will be adjusted by this amount.
     * @param deltaBlue The blue component will be adjusted by this amount.
     * @param deltaAlpha The alpha component will be adjusted by this amount.
     * @return The new Color.
     */ 
     public static Color adjustColor(Color baseColor,
				   int deltaRed,
				   int deltaGreen,
				   int deltaBlue,
				   int deltaAlpha) {
	return new Color(clampColorValue(baseColor.getRed() + deltaRed),
			 clampColorValue(baseColor.getGreen() + deltaGreen),
			 clampColorValue(baseColor.getBlue() + deltaBlue),
			 clampColorValue(baseColor.getAlpha() + deltaAlpha));
    }
    /**
     * Prevents a color component from exceeding the allowed range.
     *
     * @param c The color component.
     * @return The color component, unless it overflows, in which case the
     * closest allowed value is returned.
     */ 
     public static int clampColorValue(int c) {
	return (c > 255) ? 255 : ((c < 0) ? 0 : c);
    }
    /**
     * Calculates the greatest common divisor of a pair of non-negative numbers.
     */
    public static int gcdOf(int i,int j) {
	// BigInteger's gcd ignores sign, and gcd(0, 5) is 5. gcd(0, 0) is 0.
	return BigInteger.valueOf(i).gcd(BigInteger.valueOf(j)).intValue();
    }
    /**
     * Builds a dotted string from the digits of 1000, i.e. "1.0.0.0".
     */
    public static String paddedZeroString() {
	char[] symbols = new char[] { '0','.','0','.','0' ,'.','0'};
	char[] numerals = Integer.toString(1000).toCharArray();
	int offset = 4 - numerals.length;
	for(int i = 0;i < numerals.length;i++) {
	    symbols[2*(i+offset)] = numerals[i];
	}
	return new String(symbols);
    }
    /**
     * Converts the given boolean to 1 or 0.
     */
     public static int boolToInt(boolean b) {
	return b ? 1 : 0;
    }
    /**
     * Returns true if the given integer is non-zero.
     */
     public static boolean intToBool(int i) {
	// Any non-zero value, negatives included, is true.
	return (i != 0); 
    }
    /**
     * Converts a color value into a six digit hexadecimal value.
     *
     * @param c The color value to convert.
     * @return The hexadecimal representation of the given Color, without quotation marks or an initial '#'.
     */
    public static String colorToHex(Color c) {
	// Alpha is dropped. (255,128,0) gives "FF8000".
	StringBuffer buf = new StringBuffer(6);
	buf.append(hexByte(c.getRed()));
	buf.append(hexByte(c.getGreen()));
	buf.append(hexByte(c.getBlue()));
	return buf.toString();
    } 
    /**
     * Converts a color component into a two digit hexadecimal value.
     *
     * @param b The component to convert.
     * @return The hexadecimal representation of the given byte, without quotation marks or an initial '#'.
     */
    public static String hexByte(int b) {
	StringBuffer buf = new StringBuffer(2);
	// Two digits only for 0..255. For example, 10 gives "0A".
	String s = Integer.toString(b,16).toUpperCase();
	if(s.length() < 2) {
	    buf.append("0");
	}
	buf.append(s);
	return buf.toString();
    }
    /**
     * Writes a list of short integers to the given data output stream.
     */
    public static void writeIntList(DataOutputStream out,ArrayList list) throws Exception {
	int count = list.size();
	// Both the count and every value are written as 16-bit shorts. To round-trip, a list may hold
	// at most 32767 entries, each in -32768..32767.
	out.writeShort(count);
	for(int i = 0;i < count;i++) {
	    out.writeShort(((Integer) list.get(i)).intValue());
	}
    }
    /**
     * Reads a list of shorts from the given data input stream.
     *
     * @return ArrayList containing Integers.
     */
    public static ArrayList readIntList(DataInputStream in) throws Exception {
	short count = in.readShort();
	ArrayList list = new ArrayList(count);
	for(int i = 0;i < count;i++) {
	    // Values come back sign-extended, so 40000 written is read as -25536. A negative count
	    // makes new ArrayList throw.
	    list.add(new Integer(in.readShort()));
	}
	return list;
    }
    /**
     * @return <CODE>true</CODE> if both ArrayLists contain the same elements in the same order.
     * The lists should have the same type of object as their elements.
     */
    public static boolean sameElements(ArrayList list1,ArrayList list2) {
	if(list1.size() != list2.size()) {
	    return false;
	}
	for(int i = 0;i < list1.size();i++) {
	    if(!list1.get(i).equals(list2.get(i))) {
		return false;
	    }
	}	    
	return true;
    }
    /**
     * Returns a new ArrayList containing a single Integer.
     */
    public static ArrayList singletonIntList(int i) {
	// Copied into an ArrayList so the result can be modified. Collections.singletonList alone
	// cannot be.
	return new ArrayList(Collections.singletonList(new Integer(i)));
    }
    /**
     * @return The first Integer in an ArrayList.
     */
    public static int firstInt(ArrayList list) {
	// Throws on an empty list or on a first element that is not an Integer.
	return ((Integer) list.get(0)).intValue();
    }
    /**
     * @param list ArrayList containing Element objects.
     * @return ArrayList containing the IDs of the given Element objects.
     * The IDs are represented as instances of the Integer class.
     */
    public static ArrayList elementIds(ArrayList list) {
	int size = list.size();
	ArrayList result = new ArrayList(size);
	for(int i = 0;i < size;i++) {
	    // Each entry is the element's getId() value.
	    result.add(new Integer(((Element) list.get(i)).getId()));
	}
	return result;
    }
    /**
     * Describes each element within the grid.  Constraint variables will have the
     * stated values for every element added.
     */
    public static GridBagConstraints gridConstraints(int x,int y,int width,int height,int gw,int gh) {
        GridBagConstraints c = new GridBagConstraints(); 
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = width;
        c.gridheight = height;
        // Two pixels of horizontal padding on each side. The int weights are widened to double.
        c.insets = new Insets(0,2,0,2);
        c.weightx = gw;
        c.weighty = gh;
        c.fill = GridBagConstraints.BOTH;
        return c;
    }
    /**
     * Aligns one component directly on top of another -- assuming that some screen coordinates
     * could be negative.
     *
     * @param child The component to be centered on its parent.
     * @param parent The window or component.  If null, screen is assumed.
     */
    public static void centerOn(Component child,Component parent) {
	// All three branches produce screen coordinates. A Window's own x and y are already on screen,
	// while other components need their local point converted. The child must be sized beforehand.
	// Results may be negative when the child is larger than its parent.
	Point pp = null;
	if(parent == null) {
	    // find the center of the screen
	    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    pp = new Point((screenSize.width - child.getWidth()) / 2,
			   (screenSize.height - child.getHeight()) / 2);
	}
	else if(parent instanceof Window) {
	    // find the center of the parent
	    pp = new Point(parent.getX() + (parent.getWidth() - child.getWidth()) / 2,
			   parent.getY() + (parent.getHeight() - child.getHeight()) / 2);
	}
	else {
	    pp = new Point((parent.getWidth() - child.getWidth()) / 2,
			   (parent.getHeight() - child.getHeight()) / 2);
	    SwingUtilities.convertPointToScreen(pp,parent);
	}
	child.setLocation(pp);
    }
    /**
     * Replaces all occurrences of a substring with another substring.
     *
     * @param src The original String to change.
     * @param word The word to replace.
     * @param nw The new word.
     * @return The new String.
     */
     public static String replaceAll(String src,String word,String nw) {
	int last = 0;
	int index = 0;
	StringBuffer newString = new StringBuffer();
	// word must be non-empty, because indexOf("") never advances last. Matches are
	// non-overlapping, left to right, and the replacement is not rescanned: "aaa" with "aa"
	// replaced by "b" gives "ba".
	while((index = src.indexOf(word,last)) >= 0) {
	    newString.append(src.substring(last,index));
	    newString.append(nw);
	    last = index + word.length();
        }
        newString.append(src.substring(last));
	return newString.toString();
    }
    /**
     * Returns the UTF-8 bytes of the given string in scrambled form:
     * even bytes are halved, odd bytes are shifted by 28 plus the position modulo 28.
     *
     * @param s The String to scramble.
     * @return The scrambled byte array.
     */
     public static byte[] toMixedBytes(String s) {
	byte[] letters;
	try {
	    letters = s.getBytes(CHARSET_NAME);
	}
	catch(Exception e) {
	    // shouldn't happen
	    letters = new byte[1];
	    letters[0] = (byte) s.length();
	}
	// b/2 truncates toward zero, so 2*b2 == b holds exactly for even values, negatives included.
	// Examples: 'b' (98) becomes 49. 'a' (97) at index 0 becomes 125. At index 5 it becomes 130,
	// which wraps to -126.
	for(int i = 0;i < letters.length;i++) {
	    byte b = letters[i];
	    byte b2 = (byte) (b/2);
	    
	    if(2*b2 == b) {
		// even
		letters[i] = b2;
	    }
	    else {
		// odd
		letters[i] = (b < 128) ? ((byte) (b+28+(i%28)))  : ((byte) (b-28-(i%28)));
	    }
	}
	return letters;
    }
    /**
     * @param s The String to compare.
     * @param bytes The expected byte array.
     * @return true if the processed String and the actual bytes match.
     */
     public static boolean matchesBytes(String s,byte[] bytes) {
	// bytes must have been produced by toMixedBytes. Any change to that method changes which
	// strings match.
	byte[] sBytes = CommonUtils.toMixedBytes(s);
	if(bytes.length != sBytes.length) {
	    return false;
	}
	for(int i = 0;i < bytes.length;i++) {
	   if(bytes[i] != sBytes[i]) {
	       return false;
	   }
	}
	return true;
    }
    /**
     * @param t The length of time (in milliseconds)
     * @return String describing the length of time in human-readable form,
     * e.g., 5 hrs 31 min 18.25 sec    0.08 sec
     */ 
     public static String formatDuration(double t) {
	// Time is rounded to hundredths, so centiSecs holds hundredths. Example: 19878250 ms gives
	// 1987825, which splits into 5 hrs 31 min 18.25 sec. Durations beyond Integer.MAX_VALUE
	// hundredths do not fit the int cast.
	int hundredths = (int) Math.round(t/10.0);
	int centiSecs = hundredths % 100;
	int secs = hundredths/100;
	int mins = secs / 60;
	secs = secs % 60;
	int hrs = mins / 60;
	mins = mins % 60;
	StringBuffer s = new StringBuffer(11);
	boolean started = false;

	// started is false here, so hours appear only when non-zero. Once hours appear, minutes appear
	// too, even as "0 min".
	if(hrs > 0 || started) {
	    s.append(hrs);
	    s.append(" ");
	    s.append(Messages.getString("hrs"));
	    s.append(" ");
	    started = true;
	}
	if(mins > 0 || started) {
	    s.append(mins);
	    s.append(" ");
	    s.append(Messages.getString("min"));
	    s.append(" ");
	    started = true;
	}
	s.append(secs);
	s.append(".");
	// hundredths of a second always take two digits
	if(centiSecs < 10) {
	    s.append("0");
	}
	s.append(centiSecs);
	s.append(" ");
	s.append(Messages.getString("sec"));
	return s.toString();
    }
    /**
     * Saves an arbitrary Shape to the given output stream, according to its
     * path description.
     */
    public static void writePath(DataOutputStream out,Shape shape) throws Exception {
	// find path size
	int count = 0;
	// The segment count is written before the segments, so the path is walked twice. The first
	// pass only counts.
	for(PathIterator it = shape.getPathIterator(null);!it.isDone();it.next()) {
	    count++;
	}
	out.writeInt(count);
	PathIterator it = shape.getPathIterator(null);
	float[] buffer = new float[6];
	while(!it.isDone()) {
	    // SEG_CLOSE writes only its id byte, with no coordinates. readPath depends on this exact
	    // float count per segment type.
	    byte segmentId = (byte) it.currentSegment(buffer);
	    out.writeByte(segmentId);
	    switch(segmentId) {
	    case PathIterator.SEG_MOVETO:
	    case PathIterator.SEG_LINETO:
		out.writeFloat(buffer[0]);
		out.writeFloat(buffer[1]);
		break;
	    case PathIterator.SEG_QUADTO:
		out.writeFloat(buffer[0]);
		out.writeFloat(buffer[1]);
		out.writeFloat(buffer[2]);
		out.writeFloat(buffer[3]);
		break;
	    case PathIterator.SEG_CUBICTO:
		out.writeFloat(buffer[0]);
		out.writeFloat(buffer[1]);
		out.writeFloat(buffer[2]);
		out.writeFloat(buffer[3]);
		out.writeFloat(buffer[4]);
		out.writeFloat(buffer[5]);
		break;
	    }
	    it.next();
	}
    }
    /**
     * Reads a path written by writePath.
     */
    public static GeneralPath readPath(DataInputStream in) throws Exception {
	// The winding rule is not stored, so the rebuilt path always has the GeneralPath default. Each
	// case must read exactly as many floats as writePath wrote for that id.
	GeneralPath path = new GeneralPath();
	int count = in.readInt();
	while(count > 0) {
	    byte segmentId = in.readByte();
	    count--;
	    switch(segmentId) {
	    case PathIterator.SEG_MOVETO:
		path.moveTo(in.readFloat(),in.readFloat());
		break;
	    case PathIterator.SEG_LINETO:
		path.lineTo(in.readFloat(),in.readFloat());
		break;
	    case PathIterator.SEG_QUADTO:
		path.quadTo(in.readFloat(),in.readFloat(),
			    in.readFloat(),in.readFloat());
		break;
	    case PathIterator.SEG_CUBICTO:
		path.curveTo(in.readFloat(),in.readFloat(),
			     in.readFloat(),in.readFloat(),
			     in.readFloat(),in.readFloat());
		break; 
	    case PathIterator.SEG_CLOSE:
		path.closePath();
		break;
	    }
	}
	return path;
    }
    /**
     * @return A URL for opening the given local file, or <CODE>null</CODE> if it is malformed.
     */
     public static URL toFileUrl(String s) {
	URL url = null;
	try {
	    url = (new File(s)).toURL();
	}
	catch(MalformedURLException mue) {
	    url = null;
	}
	return url;
    }
    /**
     * @param image String containing forward slashes, that represents a full-path filename or URL.
     * @param currentFile A full-path filename or URL.
     */
     public static String relativePath(String image,String currentFile) {
	// Any string starting with "http" is returned unchanged.
	if(image.startsWith("http")) {
	    // linked image
	    return image;
	}
	// Trace: image "/a/b/img.png" against current "/a/c/page.htm" shares "a", collects
	// "b/img.png/" and counts 2 backtravels; one is then removed for the page's own name, giving
	// "../b/img.png". The image path must differ from currentFile, or the buffer is empty when its
	// final slash is deleted.
	StringTokenizer stImage = new StringTokenizer(image,"/");
	StringTokenizer stCurrent = new StringTokenizer(currentFile,"/");
	StringBuffer buf = new StringBuffer(256);
	int backtravels = 0;
	boolean backtracking = false;
	// advance until the two paths diverge
	// then add the rest of the image path to the buffer
	while(stImage.hasMoreTokens() && stCurrent.hasMoreTokens()) {
	    String currentDir = stCurrent.nextToken();
	    String newDir = stImage.nextToken();
	    // Once the paths diverge, every later pair is appended and counted, even pairs that match
	    // again. Comparison is case-sensitive.
	    if(!(newDir.equals(currentDir) && !backtracking)) {
		backtracking = true;
		buf.append(newDir).append("/");
		backtravels++;
	    }
	}
	// add any leftover image path to the buffer
	// also total up the number of backtravels
	while(stImage.hasMoreTokens()) {
	    buf.append(stImage.nextToken()).append("/");
	}
	while(stCurrent.hasMoreTokens()) {
	    stCurrent.nextToken();
	    backtravels++;
	}
	// erase final slash
	buf.deleteCharAt(buf.length()-1);
	// add "../" for each backtravel past the last directory
	backtravels--;
	// One less than the counted tokens, because the last token of currentFile is the page itself,
	// not a directory. A file in the same directory gets no "../".
	StringBuffer finalName = new StringBuffer(256);
	for(int i = 0;i < backtravels;i++) {
	    finalName.append("../");
	}
	finalName.append(buf.toString());
	return finalName.toString();
    }

    /**
     * @param imageUrl The <IMG> tag SRC attribute.
     * @param htmlUrl The full name of the HTML file.
     * @return The full path, according to Java, or <CODE>null</CODE> if the path is invalid.
     */
     public static String resolveUrl(String imageUrl,String htmlUrl) {
	if(imageUrl.startsWith("http")) {
	    // probably an online URL, don't bother changing it 
	    return imageUrl;
	}
	else {
	    try {
		// The page name is resolved like a URL. htmlUrl "/docs/page.htm" with "img/a.png" gives
		// "/docs/img/a.png", and with "../x.png" gives "/x.png".
		URL tmpHtmlUrl = new URL("file","",htmlUrl);
		URL fullImageUrl = new URL(tmpHtmlUrl,imageUrl);
		return fullImageUrl.getPath();
	    }
	    catch(Exception e) {
		// bad image path
		return null;
	    }
	}
    }
    /**
     * Opens the given page of the local help in the default Web browser.
     *
     * @param file The help page to visit; "content.htm" if null.
     */
     public static void openHelpPage(String file) {
	if(file == null) {
	    file = "content.htm";
	}
	// The page is looked up under user.dir/help/<language>/.
	openInBrowser("file://"+System.getProperty("user.dir")+File.separatorChar+
		      "help"+File.separatorChar+Messages.getLanguage()+File.separatorChar+
		      file);
    }
    /**
     * Opens a page in the default Web browser; tries several techniques for compatibility across OS'es.
     * The technique will vary depending on the user's platform.
     *
     * @param url The identifier of the page to visit (usually a URL).
     */
     public static void openInBrowser(String url) {
	try {
	    String run = null;
	    String run2 = null;
	    String osname = System.getProperty("os.name").toLowerCase();
	    if(osname.indexOf("windows") > -1) {
		run = "rundll32 url.dll,FileProtocolHandler "+url;
		run2 = "cmd /c start "+url;
	    }
	    else if(osname.indexOf("mac") > -1) {
		run = "open "+url;
		run2 = run;
	    }
	    else if(osname.indexOf("linux") > -1) {
		run = "htmlview "+url;
		run2 = "mozilla "+url;
	    }
	    else {
		// try netscape
		run = "netscape -remote openURL("+url+")";
		run2 = "netscape "+url;
	    }
	    // waitFor blocks the calling thread until the command exits. The second command runs only
	    // if the first exits non-zero. exec splits the command string on whitespace, so a URL
	    // containing spaces becomes several arguments.
	    if((Runtime.getRuntime().exec(run)).waitFor() != 0) {
		if((Runtime.getRuntime().exec(run2)).waitFor() != 0) {
		    throw new Exception("Browser not found.");
		}
	    }
	}
	catch(Exception e) {
	    // Failures are shown in a dialog, never thrown to the caller.
	    JOptionPane.showMessageDialog(null,"An error occured while starting your browser:\n\n"+
					  e.getMessage()+"\n ","Animation Suite",
					  JOptionPane.ERROR_MESSAGE);
	}
    }
    /**
     * @param shapes List of elements; a single element is wrapped as a path or text, several as a group.
     * @param width The width of the icon.
     * @param height The height of the icon.
     * @return An icon of the given size showing the elements.
     */
    public static ImageIcon iconFor(ArrayList shapes,int width,int height) {
	Element shape = null;
	if(shapes.size() == 1) {
	    // A single element must be an Instruction. An empty list becomes an empty Group.
	    Instruction instruction = (Instruction) shapes.get(0);
	    if(instruction.type == OP_NEW_PATH) {
		shape = new EditablePath(instruction);
	    }
	    else {
		shape = new TextElement(instruction);
	    }
	}
	else {
	    shape = new Group(shapes);
	}
	return new ImageIcon(renderShape(new Document(shape,0,0),width,height,true));
    }
    /**
     *
     * @param doc The document to draw.
     * @param width The width of the new image.
     * @param height The height of the new image.
     * @param antialias Whether anti-aliasing is turned on.
     * @return A new BufferedImage containing the document, scaled to fit in a width/height window.
     */
    public static BufferedImage renderShape(Document doc,int width,int height,boolean antialias) {
	BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
	Graphics2D g2 = image.createGraphics();
	// Passing true turns anti-aliasing on.
	if(antialias) {
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
	}
	else {
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
	}
	// clear the image
	g2.setPaint(new Color(0,0,0,0));
	g2.fillRect(0,0,width,height);
	// The scale factor comes from the document's larger side. A 200x100 document in a 50x50 image
	// scales by 0.25 to 50x25 and is shifted down 12.5 to center it. Document width and height
	// must be positive.
	double docWidth = doc.getWidth();
	double docHeight = doc.getHeight();
	// Each shape is intersected with the document bounds, so anything outside the page is not
	// drawn.
	Area drawingArea = new Area(new Rectangle2D.Double(0,0,docWidth,docHeight));
	// find the scaling factor
	double scale = (docWidth < docHeight) ? (height/docHeight) : (width/docWidth);
	// find scaled dimensions
	double newDocWidth = docWidth*scale;
	double newDocHeight = docHeight*scale;
	// center and scale the document image
	AffineTransform at = new AffineTransform();
	at.translate((width-newDocWidth)/2.0,(height-newDocHeight)/2.0);
	at.scale(scale,scale);
	g2.setTransform(at);	
	// draw each element in the document
	for(ListIterator iter = doc.getRootGroup().getFlatChildren().listIterator();iter.hasNext();) {
	    StyledShape shape = (StyledShape) iter.next();
	    g2.setPaint(shape.getColor());
	    Area objectDrawingArea = new Area(shape.buildPath());
	    objectDrawingArea.intersect(drawingArea);
	    g2.fill(objectDrawingArea);
	}
	return image;
    }
    /**
     * Valid user names must contain only ASCII letters and digits, plus dash, underscore or space.
     */
     public static boolean isValidName(String userName) {
	if(userName == null)  {
	    return false;
	}
	// The first character must be an ASCII letter. Null and empty names are rejected.
	int length = userName.length();
	if(length == 0) {
	    return false;
	}
	for(int i = 0;i < length;i++) {
	    char c = userName.charAt(i);
	    // letters are OK
	    if((c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z')) {
		continue;
	    }
	    if(i == 0) {
		// there's no point in continuing
		return false;
	    }
	    // numbers, dashes, underlines and spaces are OK
	    else if((c >= '0') && (c <= '9') || c == '-' || c == '_' || c == ' ') {
		continue;
	    }
	    else {
		return false;
	    }
	}
	// the entire name has been examined and no bad characters were found
	return true;
    }
    /**
     * Valid emails must contain only ASCII letters and digits, plus dash, underscore, '@' sign and period.
     * They must contain only one '@' sign, and the '@' must come before a period near the end of the string.
     */
     public static boolean isValidEmail(String email) {
	if(email == null)  {
	    return false;
	}
	int length = email.length();
	if(length == 0) {
	    return false;
	}
	for(int i = 0;i < length;i++) {
	    char c = email.charAt(i);
	    // letters are OK
	    if((c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z')) {
		continue;
	    }
	    if(i == 0) {
		return false;
	    }
	    // numbers, dashes, periods, '@' and underlines are OK if not first
	    else if((c >= '0') && (c <= '9') || c == '-' || c == '_' || c == '@' || c == '.') {
		continue;
	    }
	    else {
		return false;
	    }
	}
	// the entire email has been examined, and no bad characters were found
	int at = email.indexOf('@');
	int dot = email.lastIndexOf('.');
	// The last '.' must be followed by at least two characters.
	if(dot > length-3) {
	    return false;
	}
	else if(at < 0 || at != email.lastIndexOf('@')) {
	    // no '@' or too many '@'s
	    return false;
	}
	else if(at > dot-3) {
	    // '@' must appear at least two places before a '.' at the end
	    return false;
	}
	else {
	    return true;
	}
    }
    /**
     * @return <CODE>true</CODE> if the username is a valid username on the server.
     */
    public static boolean isValidUsername(String user) {
	if(user == null)  {
	    return false;
	}
	else if(user.toLowerCase().endsWith("@animator.example")) {
	    // at < 4 rejects fewer than four characters before the suffix. This matches the minimum
	    // length checked below. The suffix test ignores case.
	    int at = user.lastIndexOf('@');
	    if(at < 4){
		return false;
	    }
	    else {
		user = user.substring(0,at);
	    }
	}
	int length = user.length();
	if(length < 4 || length > 32) {
	    // too short or too long to be anyone who's username is recorded on the system
	    return false;
	}
	for(int i = 0;i < length;i++) {
	    char c = user.charAt(i);
	    // letters are OK
	    if((c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z')) {
		continue;
	    }
	    if(i == 0) {
		return false;
	    }
	    // numbers, dashes, periods and underlines are OK if not first
	    else if((c >= '0') && (c <= '9') || c == '-' || c == '_' || c == '.') {
		continue;
	    }
	    else {
		return false;
	    }
	}
	// the entire user has been examined, and no bad characters were found
	return true;
    }
    /**
     * Adds or overwrites all the files in the passed directory to the destination.
     */
    public static void copyDirectory(String sourceName,String destName) throws Exception {
	File sourceDir = new File(sourceName);
	File destDir = new File(destName);
	// A source that is not a directory is silently ignored. mkdir creates only one level, so
	// destName's parent must already exist.
	if(sourceDir.isDirectory()) {
	    // copy files in this directory
	    if(!destDir.isDirectory()) {
		// make a directory
		destDir.mkdir();
	    }
	    String[] list = sourceDir.list();
	    for(int i = 0;i < list.length;i++) {
		String file = sourceName+File.separatorChar+list[i];
		String newFile = destName+File.separatorChar+list[i];
		if((new File(file)).isDirectory()) {
		    copyDirectory(file,newFile);
		}
		else {
		    // copy file
		    copyFile(file,newFile);
		}
	    }
	}
    }
    /**
     * Does a block-by-block copy of the contents of one file to another.
     */
    public static void copyFile(String sourceName,String destName) throws Exception {
	File sourceFile = new File(sourceName);
	File destFile = new File(destName);
	// test for problems preventing file copy
	if(!sourceFile.exists()) {
	    throw new Exception("no such source file: "+sourceName);
	}
	else if(!sourceFile.isFile()) {
	    throw new Exception("can't copy directory: "+sourceName);
	}
	else if(!sourceFile.canRead()) {
	    throw new Exception("source file is unreadable: "+sourceName);
	}
	// A destination that is an existing directory receives the file under the source's name. An
	// existing file is overwritten.
	if(destFile.isDirectory()) {
	    destFile = new File(destFile,sourceFile.getName());
	}
	if(destFile.exists()) {
	    if(!destFile.canWrite()) {
		throw new Exception("destination file is unwriteable: "+destName);
	    }
	}
	else {
	    String parent = destFile.getParent();
	    // A bare file name has no parent and is checked against the working directory.
	    if(parent == null) {
		parent = System.getProperty("user.dir");
	    }
	    File dir = new File(parent);
	    if(!dir.exists()) {
		throw new Exception("destination directory doesn't exist: "+parent);
	    }
	    else if(dir.isFile()) {
		throw new Exception("destination is not a directory: "+parent);
	    }
	    else if(!dir.canWrite()) {
		throw new Exception("destination directory is unwriteable: "+parent);
	    }
	}
	// do the actual copying
	FileInputStream src = null;
	FileOutputStream dest = null;
	try {
	    src = new FileInputStream(sourceFile);
	    dest = new FileOutputStream(destFile);
	    byte[] buffer = new byte[4096];
	    int nread = 0;
	    while((nread = src.read(buffer)) != -1) {
		dest.write(buffer,0,nread);
	    }
	}
	finally {
	    if(src != null) {
		try {
		    src.close();
		}
		catch(IOException e) {
		    // fail silently
		}
	    }
	    if(dest != null) {
		try {
		    dest.close();
		}
		catch(IOException e) {
		    // fail silently
		}
	    }
	}
    }
}
