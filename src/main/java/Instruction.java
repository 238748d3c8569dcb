/*
 * Represents one editing record: a type code, the ids it acts on, four int slots that some types
 * fill with raw float bits, and an optional payload such as a path, text, id list or string. write
 * stores a single record with the type byte first, and the stream constructor restores it after
 * the caller has read that byte. writeList and readList store a run of same-type step records with
 * one shared id list. copy and accumulate fold such a run into one total by starting from a
 * neutral copy and adding or multiplying each step into it.
 */
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

/**
 * An element definition, readable from and writable to a compressed stream.
 */

final class Instruction implements Constants {

    /** The element type. */
    public byte type;

    /** The IDs list. */
    public ArrayList ids;

    /** The payload data. */
    public Object payload;

    /** The V0 data. */
    protected int v0;

    /** The V1 data. */
    protected int v1;

    /** The V2 data. */
    protected int v2;

    /** The V3 data. */
    protected int v3;

    /** Returns the variable v0. */
    public int getV0() {
        // Returns the raw slot unchanged; for slots filled by setFloatV0 or the double-taking
        // constructors, floatV0 gives the number.
        return this.v0;
    }

    /** Returns the variable v1. */
    public int getV1() {
        return this.v1;
    }

    /** Returns the variable v2. */
    public int getV2() {
        return this.v2;
    }

    /** Returns the variable v3. */
    public int getV3() {
        return this.v3;
    }

    /**
     * Sets the variable v0.
     * 
     * @param v The value.
     */
    public void setV0(int v) {
        // Stores the int as given; reading it through floatV0 reinterprets the bits, so setV0(1)
        // reads back as about 1.4E-45.
        this.v0 = v;
    }

    /**
     * Sets the variable v1.
     * 
     * @param v The value.
     */
    public void setV1(int v) {
        this.v1 = v;
    }

    /**
     * Sets the variable v2.
     * 
     * @param v The value.
     */
    public void setV2(int v) {
        this.v2 = v;
    }

    /**
     * Sets the variable v3.
     * 
     * @param v The value.
     */
    public void setV3(int v) {
        this.v3 = v;
    }

    /** Returns the variable v0 as a float. */
    public float floatV0() {
        // The stored bits are reinterpreted as a float, so the result means something only when v0
        // holds float bits. For example, setFloatV0(1.0) stores 1065353216.
        return Float.intBitsToFloat(v0);
    }

    /** Returns the variable v1 as a float. */
    public float floatV1() {
        return Float.intBitsToFloat(v1);
    }

    /** Returns the variable v2 as a float. */
    public float floatV2() {
        return Float.intBitsToFloat(v2);
    }

    /** Returns the variable v3 as a float. */
    public float floatV3() {
        return Float.intBitsToFloat(v3);
    }

    /**
     * Sets the variable v0 as a float.
     * 
     * @param v The value.
     */
    public void setFloatV0(double v) {
        // The double is narrowed to float first, so extra precision is lost: 0.1 reads back as
        // about 0.10000000149.
        v0 = Float.floatToIntBits((float) v);
    }

    /**
     * Sets the variable v1 as a float.
     * 
     * @param v The value.
     */
    public void setFloatV1(double v) {
        v1 = Float.floatToIntBits((float) v);
    }

    /**
     * Sets the variable v2 as a float.
     * 
     * @param v The value.
     */
    public void setFloatV2(double v) {
        v2 = Float.floatToIntBits((float) v);
    }

    /**
     * Sets the variable v3 as a float.
     * 
     * @param v The value.
     */
    public void setFloatV3(double v) {
        v3 = Float.floatToIntBits((float) v);
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     */
    public Instruction(final byte type) {
        // ids and payload stay null and all four values zero; readList builds its OP_EMPTY_STEP
        // records this way.
        this.type = type;
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     * @param ids list of IDs
     */
    public Instruction(final byte type, final ArrayList ids) {
        // ids is kept as given, not copied, so later changes the caller makes to the list show up
        // in this element.
        this.type = type;
        this.ids = ids;
    }

    /**
     * Builds an element with a string payload.
     * 
     * @param type the element type.
     * @param v0 the v0 data
     * @param payload a string.
     */
    public Instruction(final byte type, final int v0, final String payload) {
        // ids stay null, which fits OP_SOUND, whose stream form holds only v0 as a byte and the
        // string.
        this.type = type;
        this.v0 = v0;
        this.payload = payload;
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     * @param ids list of IDs
     * @param v0 the v0 data
     */
    public Instruction(final byte type, final ArrayList ids, final int v0) {
        this.type = type;
        this.ids = ids;
        this.v0 = v0;
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     * @param ids list of IDs
     * @param v0 the v0 data
     * @param payload the path data
     */
    public Instruction(final byte type, final ArrayList ids, final int v0, final GeneralPath payload) {
        // The path is kept as given; only the copy constructor makes a new GeneralPath for an
        // OP_COMBINE payload.
        this.type = type;
        this.ids = ids;
        this.v0 = v0;
        this.payload = payload;
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     * @param ids list of IDs
     */
    public Instruction(final byte type, final ArrayList ids, final int v0, final int v1, final int v2, final int v3) {
        // All four ints are stored as raw slots, with no float conversion.
        this.type = type;
        this.ids = ids;
        this.v0 = v0;
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     * @param ids list of IDs
     * @param v0 the v0 data, stored as a float
     * @param v1 the v1 data, stored as a float
     */
    public Instruction(final byte type, final ArrayList ids, final double v0, final double v1) {
        this.type = type;
        this.ids = ids;
        // Both values are stored as float bits, so read them back with floatV0 and floatV1 rather
        // than getV0 and getV1.
        setFloatV0(v0);
        setFloatV1(v1);
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     * @param ids list of IDs
     */
    public Instruction(final byte type, final ArrayList ids, final double v0, final double v1, final double v2) {
        this.type = type;
        this.ids = ids;
        setFloatV0(v0);
        setFloatV1(v1);
        setFloatV2(v2);
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     * @param ids list of IDs
     */
    public Instruction(final byte type, final ArrayList ids, final double v0, final double v1, final double v2,
            final double v3) {
        this.type = type;
        this.ids = ids;
        setFloatV0(v0);
        setFloatV1(v1);
        setFloatV2(v2);
        setFloatV3(v3);
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     * @param ids list of IDs
     */
    public Instruction(final byte type, final ArrayList ids, final int v0, final int v1, final double v2, final double v3) {
        this.type = type;
        this.ids = ids;
        this.v0 = v0;
        this.v1 = v1;
        setFloatV2(v2);
        setFloatV3(v3);
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     * @param ids list of IDs
     */
    public Instruction(final byte type, final ArrayList ids, final int v0, final double v1, final double v2,
            final double v3, final Object payload) {
        // Document.startData calls this with 1, 0, 0, 0 and a child-id list; 0.0 as float bits is
        // 0, so v1 to v3 end up the same as int zeros.
        this.type = type;
        this.ids = ids;
        this.v0 = v0;
        setFloatV1(v1);
        setFloatV2(v2);
        setFloatV3(v3);
        this.payload = payload;
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     * @param ids list of IDs
     */
    public Instruction(final byte type, final ArrayList ids, final double v0, final double v1, final int v2) {
        // v0 and v1 go in as float bits, while v2 stays a plain int.
        this.type = type;
        this.ids = ids;
        setFloatV0(v0);
        setFloatV1(v1);
        this.v2 = v2;
    }

    /**
     * Builds the specified type of element.
     * 
     * @param type the element type.
     * @param ids list of IDs
     */
    public Instruction(final byte type, final ArrayList ids, final int v0, final int v1) {
        this.type = type;
        this.ids = ids;
        this.v0 = v0;
        this.v1 = v1;
    }

    /**
     * Builds a clone element.
     * 
     * @param e element to clone.
     */
    public Instruction(final Instruction e) {
        // ids and a type 22 payload are rebuilt from new Integer objects, so their entries must
        // all be Integer. Types 20 and 21 go through their own copy constructors, a type 32 path is
        // copied and a type 15 string is shared.
        this.type = e.type;
        // Slots are copied as bits, so float values carry over exactly.
        this.v0 = e.v0;
        this.v1 = e.v1;
        this.v2 = e.v2;
        this.v3 = e.v3;
        // A null ids list stays null in the copy.
        if (e.ids != null) {
            this.ids = new ArrayList(e.ids.size());
            for (int i = 0; i < e.ids.size(); i++) {
                this.ids.add(new Integer(((Integer) e.ids.get(i)).intValue()));
            }
        }
        if (e.type == OP_GROUP) {
            // An OP_GROUP record's payload must be a non-null list, because a.size() is called on
            // it.
            ArrayList a = (ArrayList) e.payload;
            payload = new ArrayList(a.size());
            for (int i = 0; i < a.size(); i++) {
                ((ArrayList) payload).add(new Integer(((Integer) a.get(i)).intValue()));
            }
        } else if (e.type == OP_NEW_PATH) {
            this.payload = new PathHolder((PathHolder) e.payload);
        } else if (e.type == OP_NEW_TEXT) {
            this.payload = new TextItem((TextItem) e.payload);
        } else if (e.type == OP_SOUND) {
            this.payload = e.payload;
        } else if (e.type == OP_COMBINE) {
            this.payload = new GeneralPath((Shape) e.payload);
        }
    }

    /**
     * Builds an element from a compressed stream.
     * 
     * @param stream the input stream.
     * @param type the type.
     */
    public Instruction(final DataInputStream stream, final byte type) throws Exception {
        // The caller has already read the type byte. Each case must read exactly the fields, in
        // the order and widths, that write emits after the type, or every following element is
        // misread.
        this.type = type;
        switch (this.type) {
        // OP_BLOCK_END and OP_BLOCK_START carry nothing after the type byte.
        case OP_BLOCK_END:
        case OP_BLOCK_START:
            break;
        case OP_INSERT_POINT:
            // Single-id types read one short and wrap it in a one-entry list.
            this.ids = CommonUtils.singletonIntList(stream.readShort());
            // readShort and readByte sign-extend, so values outside their range do not survive a
            // round trip: a v0 of 40000 written as a short reads back as -25536.
            this.v0 = stream.readShort();
            this.v1 = stream.readByte();
            this.v2 = stream.readInt();
            this.v3 = stream.readInt();
            break;
        case OP_MIRROR:
            // OP_MIRROR, OP_DELETE and OP_UNGROUP keep their whole id list, in the form
            // CommonUtils.writeIntList writes.
            this.ids = CommonUtils.readIntList(stream);
            this.v0 = stream.readInt();
            this.v1 = stream.readInt();
            // OP_MIRROR's v2 is a signed byte, so only -128 to 127 come back as written.
            this.v2 = stream.readByte();
            break;
        case OP_SET_TRANSFORM:
            this.ids = CommonUtils.singletonIntList(stream.readShort());
            // OP_SET_TRANSFORM carries three full ints and no payload.
            this.v0 = stream.readInt();
            this.v1 = stream.readInt();
            this.v2 = stream.readInt();
            break;
        case OP_COMBINE:
            this.ids = CommonUtils.singletonIntList(stream.readShort());
            // v0 is a signed byte here; the path data follows it.
            this.v0 = stream.readByte();
            this.payload = CommonUtils.readPath(stream);
            break;
        case OP_MOVE_UP:
        case OP_MOVE_DOWN:
            this.ids = CommonUtils.singletonIntList(stream.readShort());
            break;
        case OP_DELETE:
        case OP_UNGROUP:
            this.ids = CommonUtils.readIntList(stream);
            break;
        case OP_GROUP:
            this.ids = CommonUtils.singletonIntList(stream.readShort());
            // The group record reads v0 as a byte and three full ints, then its child-id list into
            // payload.
            this.v0 = stream.readByte();
            this.v1 = stream.readInt();
            this.v2 = stream.readInt();
            this.v3 = stream.readInt();
            this.payload = CommonUtils.readIntList(stream);
            break;
        case OP_SET_COLOR:
            this.ids = CommonUtils.singletonIntList(stream.readShort());
            // OP_SET_COLOR keeps its value as one full int in v0.
            this.v0 = stream.readInt();
            break;
        case OP_NEW_PATH:
            this.ids = CommonUtils.singletonIntList(stream.readShort());
            this.v0 = stream.readInt();
            this.v1 = stream.readInt();
            this.v2 = stream.readInt();
            this.v3 = stream.readInt();
            // PathHolder and TextItem read their own fields from the same stream, so what they
            // consume decides where the next record begins.
            this.payload = new PathHolder(stream);
            break;
        case OP_NEW_TEXT:
            this.ids = CommonUtils.singletonIntList(stream.readShort());
            this.v0 = stream.readInt();
            this.v1 = stream.readInt();
            this.v2 = stream.readInt();
            this.v3 = stream.readInt();
            this.payload = new TextItem(stream);
            break;
        case OP_SOUND:
            // OP_SOUND has no ids; its byte v0 comes before the string.
            this.v0 = stream.readByte();
            // In any case is a string.
            this.payload = stream.readUTF();
            break;
        case OP_MERGE_NODES:
        case OP_CONVERT_NODE:
            this.ids = CommonUtils.singletonIntList(stream.readShort());
            this.v0 = stream.readShort();
            this.v1 = stream.readByte();
            break;
        // Unknown types consume nothing after the type byte.
        default:
            break;
        }
    }

    /**
     * Writes this element to a compressed stream.
     * 
     * @param stream the output stream.
     */
    public void write(final DataOutputStream stream) throws Exception {
        // The type byte comes first, and the stream constructor expects it to be read already.
        // Keep every case here in step with the matching case there.
        stream.writeByte(this.type);
        switch (this.type) {
        case OP_BLOCK_END:
        case OP_BLOCK_START:
            break;
        case OP_INSERT_POINT:
            // Only the first ID is stored, as a short.
            stream.writeShort(CommonUtils.firstInt(this.ids));
            stream.writeShort(this.v0);
            // writeShort and writeByte keep only the low 16 and 8 bits of v0 and v1.
            stream.writeByte(this.v1);
            stream.writeInt(this.v2);
            stream.writeInt(this.v3);
            break;
        case OP_MIRROR:
            // The full id list is written here, unlike the single-id cases around it.
            CommonUtils.writeIntList(stream, this.ids);
            stream.writeInt(this.v0);
            stream.writeInt(this.v1);
            stream.writeByte(this.v2);
            break;
        case OP_SET_TRANSFORM:
            stream.writeShort(CommonUtils.firstInt(this.ids));
            stream.writeInt(this.v0);
            stream.writeInt(this.v1);
            stream.writeInt(this.v2);
            break;
        case OP_COMBINE:
            stream.writeShort(CommonUtils.firstInt(this.ids));
            stream.writeByte(this.v0);
            // Any Shape payload is accepted on the way out.
            CommonUtils.writePath(stream, (Shape) this.payload);
            break;
        case OP_MOVE_UP:
        case OP_MOVE_DOWN:
            stream.writeShort(CommonUtils.firstInt(this.ids));
            break;
        case OP_DELETE:
        case OP_UNGROUP:
            CommonUtils.writeIntList(stream, this.ids);
            break;
        case OP_GROUP:
            stream.writeShort(CommonUtils.firstInt(this.ids));
            // v0 goes out as a single byte, matching the reader's readByte.
            stream.writeByte(this.v0);
            stream.writeInt(this.v1);
            stream.writeInt(this.v2);
            stream.writeInt(this.v3);
            // The child-id list comes last, after the four values.
            CommonUtils.writeIntList(stream, (ArrayList) this.payload);
            break;
        case OP_SET_COLOR:
            stream.writeShort(CommonUtils.firstInt(this.ids));
            stream.writeInt(this.v0);
            break;
        case OP_NEW_PATH:
            stream.writeShort(CommonUtils.firstInt(this.ids));
            stream.writeInt(this.v0);
            stream.writeInt(this.v1);
            stream.writeInt(this.v2);
            stream.writeInt(this.v3);
            ((PathHolder) this.payload).write(stream);
            break;
        case OP_NEW_TEXT:
            stream.writeShort(CommonUtils.firstInt(this.ids));
            stream.writeInt(this.v0);
            stream.writeInt(this.v1);
            stream.writeInt(this.v2);
            stream.writeInt(this.v3);
            ((TextItem) this.payload).write(stream);
            break;
        case OP_SOUND:
            stream.writeByte(this.v0);
            // In any case is a string.
            stream.writeUTF((String) this.payload);
            break;
        case OP_MERGE_NODES:
        case OP_CONVERT_NODE:
            stream.writeShort(CommonUtils.firstInt(this.ids));
            stream.writeShort(this.v0);
            stream.writeByte(this.v1);
            break;
        default:
            // Unknown types write only the type byte, matching the reader's default case.
            break;
        }
    }

    /**
     * Checks if this is a path element (type below 10).
     * 
     * @return true if it's a path element.
     */
    public boolean isPath() {
        // Types 1 to 9 count as path types; because byte is signed, negative types count too.
        return this.type < 10;
    }

    /**
     * Checks if the given type is a path element type (below 10).
     * 
     * @param type the type to check.
     * @return true if it's a path type.
     */
    public static boolean isPathType(final byte type) {
        // The same test as isPath, for a type code without a record.
        return type < 10;
    }

    /**
     * Checks equality.
     * 
     * @param other the other element to check.
     * @return true if they are equal.
     */
    public boolean sameAs(final Instruction other) {
        // Values are compared as raw bits, so for float values 0.0 and -0.0 differ. Type 8
        // compares v0 to v2, type 5 compares only v0 and v1, other types stop at the ids, and
        // payloads are never compared.
        if (this.type != other.type) {
            return false;
        }
        // No further checks needed for this type.
        if (this.type == OP_EMPTY_STEP) {
            return true;
        }
        // OP_EMPTY_STEP has already returned, so its null ids never reach this comparison.
        if (!CommonUtils.sameElements(this.ids, other.ids)) {
            return false;
        }
        if (this.type == OP_ZOOM_PAN) {
            return (this.v0 == other.v0) && (this.v1 == other.v1) && (this.v2 == other.v2);
        } else if (this.type == OP_MOVE_NODES) {
            // Only the shared v0 and v1 are compared, not the per-record offsets in v2 and v3.
            return (this.v0 == other.v0) && (this.v1 == other.v1);
        }
        return true;
    }

    /**
     * Returns a copy of this element with the same type and IDs, keeping only
     * some of its values depending on the type.
     * 
     * @return a copy of this element.
     */
    public Instruction copy() {
        // The copy shares this element's ids list. The values it gets are the neutral start for
        // accumulate: type 3 multiplies v2 and v3, so they start at 1.0, while types 1, 2, 4 and 5
        // add, so zero leaves the sum unchanged.
        Instruction e = new Instruction(this.type, this.ids);
        switch (this.type) {
        case OP_SCALE:
            // v0 and v1 are carried over as they are; accumulate never changes them for OP_SCALE.
            e.v0 = this.v0;
            e.v1 = this.v1;
            e.v2 = e.v3 = Float.floatToIntBits(1.0f);
            break;
        case OP_ROTATE:
        case OP_MOVE_NODES:
            // v0 and v1 are carried over, and v2 and v3 start at 0 bits, which is 0.0f, the start
            // for a sum.
            e.v0 = this.v0;
            e.v1 = this.v1;
            break;
        case OP_ZOOM_PAN:
            // Type 8 keeps its multiplying form only when v0 is non-zero, and then starts v0 at
            // 1.0. Otherwise all values stay zero, and accumulate adds v1 and v2.
            if (floatV0() != 0) {
                // Example: a source with v0 of 2.0 gives a copy with v0 of 1.0; accumulating
                // records with 2.0 and 3.0 makes it 6.0.
                e.v0 = Float.floatToIntBits(1.0f);
                e.v1 = this.v1;
                e.v2 = this.v2;
            }
            break;
        default:
            break;
        }
        return e;
    }

    /**
     * Accumulates the variation properties of the specified element to this
     * element.
     * 
     * @param other the other element to sum.
     */
    public void accumulate(final Instruction other) {
        // Elements of a different type are ignored. Whether a value adds or multiplies depends on
        // the type, and the int sums of type 1 wrap on overflow.
        if (this.type != other.type) {
            return;
        }
        switch (this.type) {
        case OP_ADJUST_COLOR:
            // Plain int slots add one by one: (10, 0, 0, 0) plus (-4, 0, 0, 0) gives (6, 0, 0, 0).
            this.v0 += other.v0;
            this.v1 += other.v1;
            this.v2 += other.v2;
            this.v3 += other.v3;
            break;
        case OP_MOVE:
            // Both float slots add: 1.5 plus 2.25 gives 3.75.
            setFloatV0(floatV0() + other.floatV0());
            setFloatV1(floatV1() + other.floatV1());
            break;
        case OP_SCALE:
            // Type 3 multiplies its scales: 2.0 accumulated with 1.5 gives 3.0.
            setFloatV2(floatV2() * other.floatV2());
            setFloatV3(floatV3() * other.floatV3());
            break;
        case OP_ROTATE:
            // Only the angle in v2 adds up; v0 and v1 stay as this record had them.
            setFloatV2(floatV2() + other.floatV2());
            break;
        case OP_MOVE_NODES:
            setFloatV2(floatV2() + other.floatV2());
            setFloatV3(floatV3() + other.floatV3());
            break;
        case OP_ZOOM_PAN:
            // The branch is chosen by this element's v0 alone, not by the other element's.
            if (floatV0() != 0) {
                // In this branch v1 and v2 are left unchanged.
                setFloatV0(floatV0() * other.floatV0());
            } else {
                // Example: v1 of 0.5 plus 0.25 gives 0.75, while v0 stays 0.
                setFloatV1(floatV1() + other.floatV1());
                setFloatV2(floatV2() + other.floatV2());
            }
            break;
        default:
            break;
        }
    }

    /**
     * Writes an entire group of elements of the same type to a compressed stream.
     * 
     * @param stream the output stream.
     * @param elements the input array list.
     */
    public static void writeList(final DataOutputStream stream, final ArrayList elements) throws Exception {
        // elements must not be empty, and every entry must share the first element's type. The ids
        // and shared values are taken from the first element only, and readList gives every
        // element a copy of that one list.
        Instruction e = (Instruction) elements.get(0);
        // Type.
        stream.writeByte(e.type);
        // List size.
        stream.writeInt(elements.size());
        // Type 9 has no IDs list and no values.
        if (e.type != OP_EMPTY_STEP) {
            // Written once, after the type and the count, which is the order readList reads them
            // in.
            CommonUtils.writeIntList(stream, e.ids);
            switch (e.type) {
            case OP_ADJUST_COLOR:
                // Each flag becomes true when any record in the run has a non-zero value in that
                // slot.
                boolean hasV0 = false, hasV1 = false, hasV2 = false, hasV3 = false;
                // v holds the chosen value for one record at a time.
                int v;
                // Determine which components have at least one non- zero value.
                for (int i = 0; i < elements.size(); i++) {
                    Instruction je = (Instruction) elements.get(i);
                    if (je.v0 != 0) {
                        hasV0 = true;
                    }
                    if (je.v1 != 0) {
                        hasV1 = true;
                    }
                    if (je.v2 != 0) {
                        hasV2 = true;
                    }
                    if (je.v3 != 0) {
                        hasV3 = true;
                    }
                }
                // Now store this info.
                stream.writeBoolean(hasV0);
                stream.writeBoolean(hasV1);
                stream.writeBoolean(hasV2);
                stream.writeBoolean(hasV3);
                // Now, store the component with the largest magnitude for each element.
                for (int i = 0; i < elements.size(); i++) {
                    Instruction je = (Instruction) elements.get(i);
                    // Only one short is written per element, and the reader copies it into every
                    // flagged component. The round trip is therefore exact only when each
                    // element's non-zero components are equal and fit a short. For (0,5,0,0) and
                    // (0,-3,0,7), the flags mark v1 and v3, the shorts are 5 and 7, and reading
                    // gives (0,5,0,5) and (0,7,0,7). When magnitudes are equal, the earlier
                    // component is kept.
                    v = je.v0;
                    if (Math.abs(je.v1) > Math.abs(v)) {
                        v = je.v1;
                    }
                    if (Math.abs(je.v2) > Math.abs(v)) {
                        v = je.v2;
                    }
                    if (Math.abs(je.v3) > Math.abs(v)) {
                        v = je.v3;
                    }
                    // writeShort keeps the low 16 bits, so 70000 is stored as 4464.
                    stream.writeShort(v);
                }
                break;
            case OP_MOVE:
                for (int i = 0; i < elements.size(); i++) {
                    Instruction je = (Instruction) elements.get(i);
                    // Both slots are written per record as raw bits, so float values come back
                    // exactly.
                    stream.writeInt(je.v0);
                    stream.writeInt(je.v1);
                }
                break;
            case OP_SCALE:
                // Common v0 and v1, taken from the first element.
                stream.writeInt(e.v0);
                stream.writeInt(e.v1);
                for (int i = 0; i < elements.size(); i++) {
                    Instruction je = (Instruction) elements.get(i);
                    // Each record's own factors follow, as float bits.
                    stream.writeInt(je.v2);
                    stream.writeInt(je.v3);
                }
                break;
            case OP_ROTATE:
                // The first record's v0 and v1 are written once; only v2 is written for every
                // record.
                stream.writeInt(e.v0);
                stream.writeInt(e.v1);
                for (int i = 0; i < elements.size(); i++) {
                    stream.writeInt(((Instruction) elements.get(i)).v2);
                }
                break;
            case OP_MOVE_NODES:
                // v0 and v1 are narrowed here to a short and a byte, unlike types 3 and 4, which
                // write full ints.
                stream.writeShort(e.v0);
                stream.writeByte(e.v1);
                for (int i = 0; i < elements.size(); i++) {
                    Instruction je = (Instruction) elements.get(i);
                    // v2 and v3 are written per record as full ints.
                    stream.writeInt(je.v2);
                    stream.writeInt(je.v3);
                }
                break;
            case OP_ZOOM_PAN:
                // Only the first element's values are stored.
                stream.writeInt(e.v0);
                stream.writeInt(e.v1);
                stream.writeInt(e.v2);
                // Records after the first add nothing, and readList gives them all the first
                // record's values.
                break;
            default:
                break;
            }
        }
    }

    /**
     * Reads a complete list of elements from a compressed stream.
     * 
     * @param stream the input stream.
     * @param type the element type to read.
     */
    public static ArrayList readList(final DataInputStream stream, final byte type) throws Exception {
        // List size.
        int size = stream.readInt();
        // List, precise initial capacity.
        ArrayList list = new ArrayList(size);
        // The caller has already read the type byte. A negative size makes the ArrayList
        // constructor throw.
        ArrayList ids = null;
        // The IDs list is not present for type 9.
        if (type != OP_EMPTY_STEP) {
            // Read once here and cloned into every record below.
            ids = CommonUtils.readIntList(stream);
        }
        switch (type) {
        case OP_ROTATE:
            // Read on top-level.
            int v0 = stream.readInt();
            int v1 = stream.readInt();
            // The shared v0 and v1 are read before the per-record v2 values.
            for (int i = 0; i < size; i++) {
                // Each element gets its own shallow copy of the ids list, so changing one
                // element's list leaves the others unchanged.
                Instruction e = new Instruction(type, (ArrayList) ids.clone());
                e.v0 = v0;
                e.v1 = v1;
                e.v2 = stream.readInt();
                list.add(e);
            }
            break;
        case OP_SCALE:
            // These are the v0 and v1 declared in the OP_ROTATE case; they share the switch
            // block's scope and are assigned here before use.
            v0 = stream.readInt();
            v1 = stream.readInt();
            for (int i = 0; i < size; i++) {
                Instruction e = new Instruction(type, (ArrayList) ids.clone());
                e.v0 = v0;
                e.v1 = v1;
                e.v2 = stream.readInt();
                e.v3 = stream.readInt();
                list.add(e);
            }
            break;
        case OP_ADJUST_COLOR:
            // Retrieve presence for each component.
            boolean hasV0 = stream.readBoolean();
            boolean hasV1 = stream.readBoolean();
            boolean hasV2 = stream.readBoolean();
            boolean hasV3 = stream.readBoolean();
            short v;
            for (int i = 0; i < size; i++) {
                Instruction e = new Instruction(type, (ArrayList) ids.clone());
                // Now get that component and store it.
                v = stream.readShort();
                if (hasV0) {
                    // The sign-extended short goes into every component flagged as present, and
                    // unflagged components stay zero.
                    e.v0 = v;
                }
                if (hasV1) {
                    e.v1 = v;
                }
                if (hasV2) {
                    e.v2 = v;
                }
                if (hasV3) {
                    e.v3 = v;
                }
                list.add(e);
            }
            break;
        case OP_MOVE:
            for (int i = 0; i < size; i++) {
                Instruction e = new Instruction(type, (ArrayList) ids.clone());
                // Raw bits are read back unchanged, so float values are exact.
                e.v0 = stream.readInt();
                e.v1 = stream.readInt();
                list.add(e);
            }
            break;
        case OP_MOVE_NODES:
            short v0s = stream.readShort();
            byte v1b = stream.readByte();
            for (int i = 0; i < size; i++) {
                Instruction e = new Instruction(type, (ArrayList) ids.clone());
                // The shared short and byte are sign-extended into every element.
                e.v0 = v0s;
                e.v1 = v1b;
                // v2 and v3 are read per record as full ints.
                e.v2 = stream.readInt();
                e.v3 = stream.readInt();
                list.add(e);
            }
            break;
        case OP_ZOOM_PAN:
            // Every record in the run gets the same three values.
            v0 = stream.readInt();
            v1 = stream.readInt();
            int v2 = stream.readInt();
            for (int i = 0; i < size; i++) {
                Instruction e = new Instruction(type, (ArrayList) ids.clone());
                e.v0 = v0;
                e.v1 = v1;
                e.v2 = v2;
                list.add(e);
            }
            break;
        case OP_EMPTY_STEP:
            for (int i = 0; i < size; i++) {
                // Type 9 elements carry no ids and no values.
                list.add(new Instruction(type));
            }
            break;
        default:
            // For other types the writer stored only the count and ids, so nothing more is read
            // and the list stays empty whatever the count.
            break;
        }
        return list;
    }

}
