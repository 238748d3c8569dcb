import java.awt.Color;

/**
 * Interface with various useful constants.
 * 
 */

interface Constants {

    // === General ===

    /** The product company name. */
    String COMPANY_NAME = "Example Labs";

    /** The applet short code. */
    String SHORT_CODE = "FT";

    /** An alternative short code. */
    String SHORT_CODE_ALT = "FT";

    /** Number of milliseconds per second (unit of time). */
    int MILLIS_PER_SECOND = 1000;

    /** URL of the company website. */
    String WEBSITE_URL = "http://www.examplelabs.example";

    /** The company domain name. */
    String DOMAIN_NAME = "examplelabs.example";

    /** Characters set name. */
    String CHARSET_NAME = "UTF-8";

    /** File type magic bytes. */
    byte[] MAGIC_BYTES = new byte[] { 70, 84, 67 };

    /** A separator with pipes. */
    String SEPARATOR_PIPES = "||";
    /**
     * Like every field in this interface, this is implicitly public static final and is visible
     * unqualified in implementing classes such as Instruction.
     */
    String SPACE_TEXT = " ";
    String NEWLINE_TEXT = "\n";

    // === Segment constants ===

    byte TYPE_CLOSE = 0;

    /**
     * TYPE_CLOSE to TYPE_CUBIC number the segment kinds 0 to 4 in a different order from the SEG_
     * constants of PathIterator, so one cannot be used in place of the other. Their values also
     * overlap OP_ADJUST_COLOR to OP_ROTATE, so a bare number does not tell the two families
     * apart.
     */
    byte TYPE_MOVE = 1;

    byte TYPE_LINE = 2;

    byte TYPE_QUAD = 3;

    byte TYPE_CUBIC = 4;

    // === Modes ===

    /** No mode. */
    int MODE_NONE = 0;

    /** Mode one. */
    int MODE_ONE = 1;

    /** Mode two. */
    int MODE_TWO = 2;

    /** Flag 16. */
    int FLAG_16 = 16;

    /** Flag 17. */
    int FLAG_17 = 17;

    /** Flag 18. */
    int FLAG_18 = 18;
    
    /**
     * The flag values are consecutive integers rather than single bits, so they cannot be combined
     * with a bitwise OR.
     */
    int FLAG_19 = 19;
    
    int FLAG_20 = 20;

    /** Underscore text. */
    String UNDERSCORE = "_";

    // === Level ===

    /** Level value zero. */
    int LEVEL_ZERO = 0;

    /** Level value one. */
    int LEVEL_ONE = 1;

    /** Level value two. */
    int LEVEL_TWO = 2;

    // === Kind ===

    /** Kind zero. */
    int KIND_ZERO = 0;

    /** Kind one. */
    int KIND_ONE = 1;

    /** Kind two. */
    int KIND_TWO = 2;

    /** Code 1. */
    String CODE_ONE = "1";

    /** Code 5. */
    String CODE_FIVE = "5";

    /** Code 6. */
    String CODE_SIX = "6";

    /** Code 7. */
    String CODE_SEVEN = "7";

    /** Default blue color in hex. */
    String COLOR_HEX_BLUE = "00AAFF";

    // === Sizes ===

    /** Default width. */
    int DEFAULT_WIDTH = 120;

    /**
     * This matches DEFAULT_WIDTH, giving a square default size.
     */
    int DEFAULT_HEIGHT = 120;

    /** Dark grey color. */
    Color DARK_GREY = new Color(78, 78, 78);

    /** Orange color. */
    Color ORANGE_COLOR = new Color(255, 128, 0);

    /**
     * This grey is darker than DARK_GREY, and like the other colors here it is fully opaque.
     */
    Color SELECTED_GREY = new Color(27, 27, 27);

    /** Cap 0. */
    byte CAP_FLAT = 0;

    /** Cap 1. */
    byte CAP_ROUND = 1;

    /** Cap 2. */
    byte CAP_SQUARE = 2;

    /** Cap 4. */
    byte CAP_EXTRA = 4;

    /** Invalid index constant. */
    int NO_INDEX = -1;

    /**
     * Zero is a valid first index, unlike NO_INDEX.
     */
    int ZERO_INDEX = 0;

    int INDEX_THREE = 3;

    // === Values ===

    /** An anchor at the centre of the bounds. */
    double ANCHOR_CENTER = -995;

    /** An anchor at the top-left corner of the bounds. */
    double ANCHOR_TOP_LEFT = -996;

    /** An anchor at the top-right corner of the bounds. */
    double ANCHOR_TOP_RIGHT = -997;

    /** An anchor at the bottom-left corner of the bounds. */
    double ANCHOR_BOTTOM_LEFT = -998;

    /** An anchor at the bottom-right corner of the bounds. */
    double ANCHOR_BOTTOM_RIGHT = -999;

    // === Types ===

    /** Shifts the colour of the targets by the given deltas. */
    byte OP_ADJUST_COLOR = 1;

    /** Moves the targets. */
    byte OP_MOVE = 2;

    /** Scales the targets about a point. */
    byte OP_SCALE = 3;

    /** Rotates the targets about a point. */
    byte OP_ROTATE = 4;

    /** Moves the selected nodes of a path. */
    byte OP_MOVE_NODES = 5;

    /** Zooms or pans the scene. */
    byte OP_ZOOM_PAN = 8;

    /** An empty time step. */
    byte OP_EMPTY_STEP = 9;

    /** Starts steps played as one. */
    byte OP_BLOCK_START = 10;

    /** Ends steps played as one. */
    byte OP_BLOCK_END = 11;

    /** Plays, loops or stops a sound resource, with a string payload. */
    byte OP_SOUND = 15;

    /** Creates a path. */
    byte OP_NEW_PATH = 20;

    /** Creates a text. */
    byte OP_NEW_TEXT = 21;

    /** Groups elements. */
    byte OP_GROUP = 22;

    /** Deletes the targets. */
    byte OP_DELETE = 23;

    /** Ungroups the targets. */
    byte OP_UNGROUP = 24;

    /** Sets the scale, rotation and spin of an element. */
    byte OP_SET_TRANSFORM = 25;

    /** Moves an element one place up. */
    byte OP_MOVE_UP = 26;

    /** Moves an element one place down. */
    byte OP_MOVE_DOWN = 27;

    /** Mirrors the targets. */
    byte OP_MIRROR = 28;

    /** Sets the colour of a shape. */
    byte OP_SET_COLOR = 29;

    /** Adds a shape to a path or subtracts it. */
    byte OP_COMBINE = 32;

    /** Inserts a point into a path. */
    byte OP_INSERT_POINT = 33;

    /** Merges the selected nodes of a path. */
    byte OP_MERGE_NODES = 34;

    /** Converts the selected node of a path. */
    byte OP_CONVERT_NODE = 35;

}
