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
     * overlap TYPE_SEGMENT_1 to TYPE_SEGMENT_4, so a bare number does not tell the two families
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
    Color DEFAULT_GREY = new Color(27, 27, 27);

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

    /** Value -995. */
    double VALUE_MINUS_995 = -995;

    /** Value -996. */
    double VALUE_MINUS_996 = -996;

    /** Value -997. */
    double VALUE_MINUS_997 = -997;

    /** Value -998. */
    double VALUE_MINUS_998 = -998;

    /** Value -999. */
    double VALUE_MINUS_999 = -999;

    // === Types ===

    /** Type 1. */
    byte TYPE_SEGMENT_1 = 1;

    /** Type 2. */
    byte TYPE_SEGMENT_2 = 2;

    /** Type 3. */
    byte TYPE_SEGMENT_3 = 3;

    /** Type 4. */
    byte TYPE_SEGMENT_4 = 4;

    /** Type 5. */
    byte TYPE_SEGMENT_5 = 5;

    /** Type 8. */
    byte TYPE_SEGMENT_8 = 8;

    /** Type 9. */
    byte TYPE_SEGMENT_9 = 9;

    /** Type 10. */
    byte TYPE_SEGMENT_10 = 10;

    /** Type 11. */
    byte TYPE_SEGMENT_11 = 11;

    /** Type 15, with a string payload. */
    byte TYPE_SEGMENT_15 = 15;

    /** Type 20. */
    byte TYPE_SEGMENT_20 = 20;

    /** Type 21. */
    byte TYPE_SEGMENT_21 = 21;

    /** Type 22. */
    byte TYPE_SEGMENT_22 = 22;

    /** Type 23. */
    byte TYPE_SEGMENT_23 = 23;

    /** Type 24. */
    byte TYPE_SEGMENT_24 = 24;

    /** Type 25. */
    byte TYPE_SEGMENT_25 = 25;

    /** Type 26. */
    byte TYPE_SEGMENT_26 = 26;

    /** Type 27. */
    byte TYPE_SEGMENT_27 = 27;

    /** Type 28. */
    byte TYPE_SEGMENT_28 = 28;

    /** Type 29. */
    byte TYPE_SEGMENT_29 = 29;

    /** Type 32. */
    byte TYPE_SEGMENT_32 = 32;

    /** Type 33. */
    byte TYPE_SEGMENT_33 = 33;

    /** Type 34. */
    byte TYPE_SEGMENT_34 = 34;

    /** Type 35. */
    byte TYPE_SEGMENT_35 = 35;

}
