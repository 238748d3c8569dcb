/*
 * Holds an ordered list of Instruction objects that replays edits on a Group of Elements over
 * time, together with the playback state for that replay. A Document drives it: advance turns the
 * clock into whole steps, each step runs instructions until one reports that the step ends, and
 * the dirty bounds gathered in stack go back to the owner for redraw. Before any instruction runs,
 * shouldSkip resolves its ids into the shared targets list that execute then works on, so the two
 * must be called in that order. The same stepping is reused to cut time ranges, simplify flattens
 * the list into a merged playback list, and write and the stream constructor persist it with runs
 * of path instructions packed together.
 */
import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Extends a raw ArrayList whose elements are cast to Instruction everywhere; cursor, takeRange and
 * the trimming methods all work by index, so insertions before the cursor must move cursor along,
 * as insert does.
 */
final class ActionSequence extends ArrayList implements Constants
{
  private static final int INITIAL_CAPACITY = 256;
  private Document owner;
  private Group parent;                  // Parent for Element
  private int groupId;                   // Identifies Element or Group to apply to
  /**
   * Collects the bounds changed during a marked step; cleared at the start of each marked step and
   * passed to the owner's markDirty when not empty.
   */
  private DirtyRegion stack;             // [redraw stack]
  /**
   * Scratch list filled by collectTargets inside shouldSkip and read by execute for the same
   * instruction; its contents only hold between those two calls.
   */
  private ArrayList targets;             // Target Elements of the current instruction
  /**
   * Cleared by OP_BLOCK_START and set again by OP_BLOCK_END; while false, instructions do not end
   * a step, so a whole block plays as one step.
   */
  private boolean visible;               // Animation visible state
  /**
   * Index of the last applied instruction; -1 means nothing has been applied, and size() - 1 means
   * the sequence is done.
   */
  private int cursor;                    // Cursor or index
  /**
   * Number of instructions that end a step, as counted by recountRepeats; getSpan multiplies it by
   * period.
   */
  private int repeats;                   // Instructions marked visible
  private double period;                 // Slice length
  private double offset;                 // Initial delay
  /**
   * Playback time used so far, measured from offset; each step adds one period.
   */
  private double elapsed;                // Elapsed time

  /**
   * Shared setup for new sequences; parent, groupId, offset and repeats keep their defaults until
   * the public constructor or the setters fill them.
   */
  protected ActionSequence(Document owner,
                           double period,
                           int capacity)
  {
    super(capacity);
    this.owner = owner;
    this.period = period;
    stack = new DirtyRegion();
    targets = new ArrayList();
    visible = true;
    cursor = -1;
    elapsed = 0.0;
  }

  public ActionSequence(Document owner,
                        Group parent,
                        double period,
                        double offset)
  {
    this(owner, period, INITIAL_CAPACITY);
    this.parent = parent;
    groupId = parent.getId();
    this.offset = offset;
    repeats = 0;
  }

  /**
   * Reads the layout that write produces. parent stays null here, so setParent must come before
   * step or applyTo: with a null parent shouldSkip rejects every instruction and step removes each
   * rejected one.
   */
  public ActionSequence(DataInputStream hFile,
                        Document owner)
                                 throws Exception
  {
    this.owner = owner;
    stack = new DirtyRegion();
    targets = new ArrayList();
    visible = true;
    cursor = -1;
    elapsed = 0.0;
    groupId = hFile.readShort();
    offset = hFile.readDouble();
    period = hFile.readDouble();
    repeats = hFile.readInt();
    int count = hFile.readInt();
    // Preallocation is capped at INITIAL_CAPACITY so a large stored count does not reserve memory
    // before the instructions are read; the list still grows as needed.
    ensureCapacity(Math.min(count, INITIAL_CAPACITY));

    // A path opcode brings a packed run, so one read can add several instructions; the loop
    // therefore tests size() instead of counting reads.
    while (size() < count)
    {
      byte opcode = hFile.readByte();

      if (Instruction.isPathType(opcode))
        addAll(Instruction.readList(hFile, opcode));
      else
        // Add a single non-path instruction
        add(new Instruction(hFile, opcode));
    }
  }

  /**
   * Each run of consecutive path instructions matching the run's first one under sameAs is written
   * as one list via writeList, and every other instruction is written alone, matching the opcode
   * dispatch in the stream constructor.
   */
  public void write(DataOutputStream hFile)
                             throws Exception
  {
    // Only the low 16 bits of groupId are stored; readShort sign-extends them back.
    hFile.writeShort(groupId);
    hFile.writeDouble(offset);
    hFile.writeDouble(period);
    hFile.writeInt(repeats);
    hFile.writeInt(size());

    int hNext = 0;

    while (hNext < size())
    {
      // Write a single non-path instruction, or a contiguous path list
      Instruction instruction = (Instruction)get(hNext);

      if (instruction.isPath())
      {
        ArrayList list = new ArrayList(64);
        Instruction current = instruction;

        // current starts equal to instruction, so the first pass adds it; two matching path
        // instructions followed by one that fails sameAs give a list of two, and the outer loop
        // resumes at the third.
        while (instruction.sameAs(current))
        {
          list.add(current);
          hNext++;

          // Drop out at the end of the sequence
          if (hNext >= size())
            break;

          current = (Instruction)get(hNext);
        }

        Instruction.writeList(hFile, list);
      }
      else
      {
        instruction.write(hFile);
        hNext++;
      }
    }
  }

  public int getCursor()
  {
    return cursor;
  }

  public int getRepeats()
  {
    return repeats;
  }

  public boolean isZeroPeriod()
  {
    return period == 0.0;
  }

  public double getPeriod()
  {
    return period;
  }

  public void setPeriod(double value)
  {
    period = value;
  }

  public double getOffset()
  {
    return offset;
  }

  public void setOffset(double value)
  {
    offset = value;
  }

  public double getElapsed()
  {
    return elapsed;
  }

  public double getSpan()
  {
    // Amount of time needed to fully animate
    return repeats * period;
  }

  public double getEnd()
  {
    // Time at which the sequence ends
    return offset + getSpan();
  }

  public void setOwner(Document document)
  {
    owner = document;
  }

  public void setParent(Group group)
  {
    parent = group;
  }

  public Group getParent()
  {
    return parent;
  }

  public void setGroupId(int id)
  {
    // Element or Group id to apply to
    groupId = id;
  }

  public int getGroupId()
  {
    return groupId;
  }

  public DirtyRegion getStack()
  {
    return stack;
  }

  public boolean isAtStart()
  {
    return cursor == -1;
  }

  /**
   * With an empty list isAtStart and isAtEnd are both true, because cursor -1 equals size() - 1.
   */
  public boolean isAtEnd()
  {
    return cursor == size() - 1;
  }

  /**
   * Marks the sequence finished without running any instruction; elapsed and the element tree are
   * left as they are.
   */
  public void moveToEnd()
  {
    cursor = size() - 1;
  }

  public void reset()
  {
    // Rewind to first instruction
    cursor = -1;
    // elapsed and visible return to their initial values so the next step replays from offset; the
    // element tree itself is not touched.
    elapsed = 0.0;
    visible = true;
  }

  /**
   * Collects the instructions of the step the cursor sits on: from just after the previous
   * step-ending instruction, or from the enclosing OP_BLOCK_START when the cursor is on a block
   * end, up to and including the cursor.
   */
  public ArrayList takeRange(double time)
  {
    // Returns the instructions from the last split point up to the cursor
    if (isAtStart())
      return null;

    // Animation is inactive or not yet playing
    if (time > offset + elapsed)
      return null;

    // E.g. for MOVE, GROUP, SOUND, ROTATE with the cursor on ROTATE, the scan passes SOUND and
    // GROUP, stops at MOVE and steps forward one, so the range is GROUP, SOUND, ROTATE.
    int hNext = cursor;
    ArrayList range = new ArrayList();

    if (((Instruction)get(hNext)).type != OP_BLOCK_END)
    {
      // Rewind to previous splitter
      while (--hNext >= 0)
      {
        byte opcode = ((Instruction)get(hNext)).type;

        // These opcodes can end a step, so meeting one means the previous step stopped there.
        if (opcode == OP_BLOCK_END || opcode == OP_EMPTY_STEP || opcode == OP_DELETE ||
            opcode == OP_NEW_TEXT || opcode == OP_NEW_PATH || opcode == OP_MIRROR ||
            opcode == OP_SET_COLOR || opcode == OP_ADJUST_COLOR || opcode == OP_MOVE ||
            opcode == OP_SCALE || opcode == OP_ROTATE || opcode == OP_COMBINE ||
            opcode == OP_MOVE_NODES || opcode == OP_MERGE_NODES || opcode == OP_CONVERT_NODE ||
            opcode == OP_MOVE_UP || opcode == OP_MOVE_DOWN || opcode == OP_ZOOM_PAN)
        {
          // Move past the previous instruction to start
          hNext += 1;
          break;
        }
      }
    }
    else
    {
      // Rewind to previous hidden marker
      while (--hNext >= 0)
      {
        // The marker itself stays in the range, so a hidden block is returned whole.
        if (((Instruction)get(hNext)).type == OP_BLOCK_START)
          break;
      }
    }

    // With no earlier splitter or marker the scan leaves hNext at -1, and the range then starts at
    // the first instruction.
    if (hNext < 0)
      hNext = 0;

    // Copy the instructions up to the cursor
    while (hNext <= cursor)
      range.add(get(hNext++));

    return range;
  }

  /**
   * With any true, reports whether some instruction's opcode appears in list. With any false, it
   * reports true as soon as one instruction's opcode is not equal to every entry of list; for a
   * one-entry list that means some opcode differs from it. An empty sequence gives false either
   * way.
   */
  public boolean containsOpcode(byte[] list,
                                boolean any)
  {
    for (int hInstruction = 0; hInstruction < size(); hInstruction++)
    {
      byte opcode = ((Instruction)get(hInstruction)).type;

      if (any)
      {
        for (int i = 0; i < list.length; i++)
        {
          if (opcode == list[i])
            return true;
        }
      }
      else
      {
        int count = 0;

        for (int i = 0; i < list.length; i++)
        {
          if (opcode == list[i])
            count++;
        }

        if (list.length != count)
          return true;
      }
    }

    return false;
  }

  /**
   * Returns the matching instructions themselves in sequence order, not copies, so changing them
   * changes this sequence.
   */
  public ArrayList filterOpcodes(byte[] list)
  {
    ArrayList array = new ArrayList();

    for (int hInstruction = 0; hInstruction < size(); hInstruction++)
    {
      Instruction instruction = (Instruction)get(hInstruction);

      for (int i = 0; i < list.length; i++)
      {
        if (instruction.type == list[i])
        {
          array.add(instruction);
          break;
        }
      }
    }

    return array;
  }

  public void removeOpcodes(byte[] list)
  {
    // Walks backward so each removal only shifts indices that have already been visited.
    for (int hInstruction = size() - 1; hInstruction >= 0; hInstruction--)
    {
      Instruction instruction = (Instruction)get(hInstruction);

      for (int i = 0; i < list.length; i++)
      {
        if (instruction.type == list[i])
        {
          remove(hInstruction);
          break;
        }
      }
    }
  }

  /**
   * Removes id from the target lists and group member lists of instructions still to play at time
   * at, and drops instructions whose target list becomes empty.
   */
  public void removeReferences(int id,
                               double at)
  {
    // Nothing to do once the sequence has ended
    if (at < getEnd())
    {
      ListIterator coreIterator;

      // Once playback has begun, only instructions after the cursor are touched, so the applied
      // part stays as it was.
      if (at > offset)
        // Start past the cursor
        coreIterator = listIterator(cursor + 1);
      else
        coreIterator = listIterator();

      while (coreIterator.hasNext())
      {
        Instruction instruction = (Instruction)coreIterator.next();
        byte opcode = instruction.type;

        // Creation instructions are kept
        if (opcode == OP_NEW_PATH || opcode == OP_NEW_TEXT)
          continue;

        if (instruction.ids != null)
        {
          // Drop the id from the target list
          ArrayList idArray = instruction.ids;
          ListIterator idIterator = idArray.listIterator();

          while (idIterator.hasNext())
          {
            if (id == ((Integer)idIterator.next()).intValue())
              idIterator.remove();
          }

          if (idArray.size() == 0)
          {
            // Nothing left of interest
            coreIterator.remove();
            continue;
          }
        }

        // A group's members live in payload, apart from ids, so they are filtered as well; an
        // emptied member list is left in place here.
        if (opcode == OP_GROUP)
        {
          ArrayList members = (ArrayList)instruction.payload;
          ListIterator memberIterator = members.listIterator();

          while (memberIterator.hasNext())
          {
            if (id == ((Integer)memberIterator.next()).intValue())
              memberIterator.remove();
          }
        }
      }
    }
  }

  /**
   * Inserts one Instruction or a whole list at hIndex and advances cursor by the number added,
   * which keeps the cursor on the same instruction when hIndex is at or before it.
   */
  public void insert(int hIndex,
                     Object element)
  {
    if (element instanceof Instruction)
    {
      add(hIndex,element);
      cursor++;
    }
    else
    {
      addAll(hIndex,(ArrayList)element);
      cursor += ((ArrayList)element).size();
    }
  }

  /**
   * Cut points are found by replaying: step(false) runs instructions against parent without dirty
   * marking until the clock passes a boundary, and the cursor then marks the cut, so the element
   * tree is changed as playback would change it. E.g. offset 2, period 1: trimRange(3, 5) steps
   * once to reach 3, records hFront, steps twice more to reach 5 and removes those two steps'
   * instructions.
   */
  public void trimRange(double start,
                        double end)
  {
    // Removes the part of the sequence that plays between start and end

    if (end <= offset)
    {
      // Shift the sequence start back if the range lies before it
      offset -= end - start;
      return;
    }

    // getEnd relies on repeats, so repeats must be current when trimming starts; recountRepeats at
    // the end refreshes it for the shorter list.
    double completion = getEnd();

    if (start >= completion)
      // Sequence ends before the range
      return;

    if (start <= offset && end >= completion)
    {
      // Empty it if totally covered
      clear();
    }
    else
    {
      reset();
      int hFront;

      // Range covers the start: the part played before end is dropped and what remains begins at
      // start. E.g. offset 2, period 1, trimRange(1, 4) steps twice, removes those instructions
      // and sets offset to 1.
      if (start <= offset)
      {
        while (offset + elapsed < end)
          step(false);

        removeRange(0,cursor + 1);
        offset = start;
      }
      else if (end >= completion)
      {
        // Range covers the tail: what plays before start is kept and everything after the cursor
        // is removed.
        while (offset + elapsed < start)
          step(false);

        removeRange(cursor + 1,size());
      }
      else
      {
        // Range lies inside: the cursor after reaching start fixes the first index to cut, and the
        // cursor after reaching end fixes the last.
        while (offset + elapsed < start)
          step(false);

        // Start of the range to cut
        hFront = cursor + 1;

        while (offset + elapsed < end)
          step(false);

        // Cut it out
        removeRange(hFront,cursor + 1);
      }
    }

    // Cursor positions are stale after removal, so playback is rewound and repeats recounted.
    reset();
    recountRepeats();
  }

  /**
   * Changes this sequence itself (removing OP_EMPTY_STEP entries, editing id lists and creation
   * values, dropping dead instructions) and returns a separate list in which runs of matching path
   * instructions are merged and results with no effect are dropped.
   */
  public ArrayList simplify()
  {
    // Drops instructions that refer to deleted or transient Elements and
    // builds a merged playback list

    ArrayList transients = new ArrayList();
    ArrayList deleted = new ArrayList();

    // Remove the time slice markers
    ListIterator coreIterator = listIterator();

    while (coreIterator.hasNext())
    {
      Instruction instruction = (Instruction)coreIterator.next();

      if (instruction.type == OP_EMPTY_STEP)
        coreIterator.remove();
    }

    // Ids of created or grouped Elements
    for (int hPre = 0; hPre < size(); hPre++)
    {
      Instruction instruction = (Instruction)get(hPre);

      if (instruction.type == OP_NEW_PATH ||
          instruction.type == OP_NEW_TEXT ||
          instruction.type == OP_GROUP)
        transients.add(instruction.ids.get(0));
    }

    // Ids of deleted or ungrouped Elements
    for (int hPre = 0; hPre < size(); hPre++)
    {
      Instruction instruction = (Instruction)get(hPre);

      if (instruction.type == OP_DELETE ||
          instruction.type == OP_UNGROUP)
        deleted.add(instruction.ids.get(0));
    }

    // Find all references to deleted IDs and drop them; the list grows
    // when a group loses all of its members
    for (int hPre = 0; hPre < deleted.size(); hPre++)
    {
      // deleted is read by index while the loop appends to it, so ids of groups emptied during a
      // pass are handled in later passes of the same loop.
      Integer item = (Integer)deleted.get(hPre);
      coreIterator = listIterator();

      while (coreIterator.hasNext())
      {
        Instruction instruction = (Instruction)coreIterator.next();

        // Deletes and ungroups are judged by their first id against transients, not against item,
        // so each pass keeps or drops the same ones.
        if (instruction.type == OP_DELETE ||
            instruction.type == OP_UNGROUP)
        {
          // Drop the delete of an Element created in this sequence
          boolean created = false;
          Integer target = (Integer)instruction.ids.get(0);

          for (int hTrans = 0; hTrans < transients.size(); hTrans++)
          {
            if (((Integer)transients.get(hTrans)).equals(target))
            {
              created = true;
              break;
            }
          }

          if (created)
            coreIterator.remove();

          continue;
        }

        if (instruction.ids != null)
        {
          ArrayList ids = instruction.ids;
          ListIterator idIterator = ids.listIterator();

          while (idIterator.hasNext())
          {
            if (item.equals(idIterator.next()))
              idIterator.remove();
          }

          if (ids.size() == 0)
          {
            coreIterator.remove();
            continue;
          }
        }

        if (instruction.type == OP_GROUP)
        {
          ArrayList members = (ArrayList)instruction.payload;
          ListIterator memberIterator = members.listIterator();

          while (memberIterator.hasNext())
          {
            if (item.equals(memberIterator.next()))
              memberIterator.remove();
          }

          // A group left with no members goes too, and its id joins deleted so references to the
          // group are cleaned in a later pass.
          if (members.size() == 0)
          {
            deleted.add(instruction.ids.get(0));
            coreIterator.remove();
          }
        }
      }
    }

    // Deleted IDs are no longer transient
    ListIterator transIterator = transients.listIterator();

    while (transIterator.hasNext())
    {
      Integer item = (Integer)transIterator.next();

      for (int hOuter = 0; hOuter < deleted.size(); hOuter++)
      {
        if (item.equals(deleted.get(hOuter)))
        {
          transIterator.remove();
          break;
        }
      }
    }

    // transients now holds only ids created in this sequence and never deleted, so deleted is no
    // longer needed.
    deleted.clear();

    // Find all remaining references to transient IDs and change them
    transIterator = transients.listIterator();

    while (transIterator.hasNext())
    {
      Instruction elementData = null;
      Integer item = (Integer)transIterator.next();
      // The Element as it now stands in parent supplies the final state; a Group or an id not
      // found leaves elementData null.
      Element element = parent.findById(item);

      if (element != null && !(element instanceof Group))
        elementData = (Instruction)element.toData().get(0);

      coreIterator = listIterator();

      while (coreIterator.hasNext())
      {
        Instruction instruction = (Instruction)coreIterator.next();

        // References that can be collapsed into creation
        if ((instruction.type == OP_NEW_PATH ||
             instruction.type == OP_NEW_TEXT) &&
            item.equals(instruction.ids.get(0)))
        {
          // The creation instruction takes the Element's current values, and the id is removed
          // from other instructions' targets below, so those edits are folded into creation.
          if (elementData != null)
          {
            instruction.setV0(elementData.getV0());
            instruction.setV1(elementData.getV1());
            instruction.setV2(elementData.getV2());
            instruction.setV3(elementData.getV3());
            instruction.payload = elementData.payload;
          }
          else
            // Never held in doc
            coreIterator.remove();

          continue;
        }

        // Moves are kept only while the Element exists
        if ((instruction.type == OP_MOVE_DOWN ||
             instruction.type == OP_MOVE_UP) &&
            item.equals(instruction.ids.get(0)))
        {
          if (elementData == null)
            coreIterator.remove();

          continue;
        }

        // Group and ungroup instructions keep their ids and are left as they are.
        if (instruction.type == OP_GROUP ||
            instruction.type == OP_UNGROUP ||
            instruction.ids == null)
          continue;

        // Drop the id from any other target lists
        ArrayList ids = instruction.ids;
        ListIterator idIterator = ids.listIterator();

        while (idIterator.hasNext())
        {
          if (item.equals(idIterator.next()))
            idIterator.remove();
        }

        if (ids.size() == 0)
          coreIterator.remove();
      }
    }

    transients.clear();

    // Combine sequential path instructions
    ArrayList filtered = new ArrayList(size());
    Instruction instruction;

    for (int hCat = 0; hCat < size();)
    {
      Instruction guide = (Instruction)get(hCat);

      if (guide.isPath())
      {
        instruction = guide.copy();
        Instruction current = guide;

        // A run ends at the first instruction that fails sameAs with guide; hCat then points at
        // it, so the outer loop resumes there without its own increment.
        while (current.sameAs(guide))
        {
          instruction.accumulate(current);

          // Drop off at the end of the sequence
          if (++hCat >= size())
            break;

          current = (Instruction)get(hCat);
        }

        // Drop merged instructions with no effect
        switch (instruction.type)
        {
          case OP_ADJUST_COLOR:
            if (instruction.getV0() != 0 || instruction.getV1() != 0 ||
                instruction.getV2() != 0 || instruction.getV3() != 0)
              filtered.add(instruction);
            break;

          case OP_MOVE:
            if (instruction.floatV0() != 0.0f ||
                instruction.floatV1() != 0.0f)
              filtered.add(instruction);
            break;

          case OP_SCALE:
            if (instruction.floatV2() != 1.0f ||
                instruction.floatV3() != 1.0f)
              filtered.add(instruction);
            break;

          case OP_ROTATE:
            if (instruction.floatV2() != 0.0f)
              filtered.add(instruction);
            break;

          case OP_MOVE_NODES:
            if (instruction.floatV2() != 0.0f ||
                instruction.floatV3() != 0.0f)
              filtered.add(instruction);
            break;

          case OP_ZOOM_PAN:
            if (instruction.floatV0() != 1.0f &&
                (instruction.floatV0() != 0.0f || instruction.floatV1() != 0.0f ||
                 instruction.floatV2() != 0.0f))
              filtered.add(instruction);
            break;

          default:
            // Other path instructions are dropped
            break;
        }

        continue;
      }

      // Save the current non-path instruction
      filtered.add(guide);
      hCat++;
    }

    // Merge matching path instructions further down the list
    for (int hFilter = 0; hFilter < filtered.size(); hFilter++)
    {
      instruction = (Instruction)filtered.get(hFilter);

      // Node moves and color adjustments merge only with adjacent ones, in the loop above; other
      // path types also absorb later matching instructions anywhere in the list.
      if (!instruction.isPath() || instruction.type == OP_MOVE_NODES ||
          instruction.type == OP_ADJUST_COLOR)
        continue;

      int hNext = hFilter + 1;

      // A scaling zoom-pan is tied to the point (V1, V2) that execute scales about, so only later
      // ones with the same type, targets and point are folded in; after a removal hNext already
      // points at the next candidate.
      if (instruction.type == OP_ZOOM_PAN && instruction.floatV0() != 0.0f)
      {
        while (hNext < filtered.size())
        {
          Instruction current = (Instruction)filtered.get(hNext);

          // Same targets and same origin
          if (instruction.type == current.type &&
              CommonUtils.sameElements(instruction.ids,current.ids) &&
              instruction.getV1() == current.getV1() &&
              instruction.getV2() == current.getV2())
          {
            instruction.accumulate(current);
            filtered.remove(hNext);
            continue;
          }

          hNext++;
        }
      }
      else
      {
        while (hNext < filtered.size())
        {
          Instruction current = (Instruction)filtered.get(hNext);

          if (instruction.sameAs(current))
          {
            instruction.accumulate(current);
            filtered.remove(hNext);
            continue;
          }

          hNext++;
        }
      }
    }

    // Remove the hidden and visible markers
    for (int hFilter = 0; hFilter < filtered.size(); hFilter++)
    {
      instruction = (Instruction)filtered.get(hFilter);

      // After a removal hFilter is decremented so the element that slides into this slot is
      // checked too.
      if (instruction.type == OP_BLOCK_START ||
          instruction.type == OP_BLOCK_END)
        filtered.remove(hFilter--);
    }

    // Wrapping two or more instructions in a block makes them play as one step, since after
    // OP_BLOCK_START execute returns false for every instruction until OP_BLOCK_END.
    if (filtered.size() > 1)
    {
      filtered.add(0,new Instruction(OP_BLOCK_START));
      filtered.add(new Instruction(OP_BLOCK_END));
    }

    return filtered;
  }

  /**
   * For a path-type or empty-step tail it takes the trailing run matching the last instruction
   * under sameAs; for OP_BLOCK_END it takes back to the matching OP_BLOCK_START; for any other
   * opcode only the last instruction. The cursor is then left on the new last instruction.
   */
  public ArrayList splitTail()
  {
    // Removes a matched set of instructions from the end of sequence
    // The removed operations are returned as an active list
    if (size() == 0)
      return null;

    int hEnd = size() - 1;
    Instruction instruction = (Instruction)get(hEnd);

    switch (instruction.type)
    {
      case OP_ADJUST_COLOR:
      case OP_MOVE:
      case OP_SCALE:
      case OP_ROTATE:
      case OP_MOVE_NODES:
      case OP_ZOOM_PAN:
      case OP_EMPTY_STEP:
        // Search backward for a matching instruction
        while (--hEnd >= 0 && instruction.sameAs((Instruction)get(hEnd)));

        // The scan stops one before the run's first member, so it steps forward; for SET_COLOR,
        // MOVE, MOVE where the moves match each other and not SET_COLOR, the scan stops at 0 and
        // the tail starts at 1.
        hEnd += 1;
        break;

      case OP_BLOCK_END:
        // Go backwards until marker is found
        while (--hEnd >= 0 && ((Instruction)get(hEnd)).type != OP_BLOCK_START);

        // With no OP_BLOCK_START found, hEnd is -1 and becomes 0, so the whole list is taken.
        if (hEnd < 0)
          hEnd++;
        break;
    }

    // Copy out any trailing instructions
    ArrayList tail = new ArrayList(size() - hEnd);

    for (int hCopy = hEnd; hCopy < size(); hCopy++)
      tail.add(get(hCopy));

    removeRange(hEnd,size());
    cursor = size() - 1;
    return tail;
  }

  /**
   * Counts the instructions that execute would report as ending a step, so getSpan gives the time
   * for those steps.
   */
  public void recountRepeats()
  {
    repeats = 0;

    for (int hCount = 0; hCount < size(); hCount++)
    {
      // Recompute playback length from visible state
      if (isCounted((Instruction)get(hCount)))
        repeats++;
    }
  }

  /**
   * Changes visible as it goes, mirroring execute; after a recount visible reflects the last block
   * marker seen until reset restores it.
   */
  private boolean isCounted(Instruction instruction)
  {
    switch (instruction.type)
    {
      case OP_BLOCK_END:
        visible = true;
        return true;

      case OP_ADJUST_COLOR:
      case OP_MOVE:
      case OP_SCALE:
      case OP_ROTATE:
      case OP_MOVE_NODES:
      case OP_ZOOM_PAN:
      case OP_EMPTY_STEP:
      case OP_NEW_PATH:
      case OP_NEW_TEXT:
      case OP_DELETE:
      case OP_MOVE_UP:
      case OP_MOVE_DOWN:
      case OP_MIRROR:
      case OP_SET_COLOR:
      case OP_COMBINE:
      case OP_MERGE_NODES:
      case OP_CONVERT_NODE:
        return visible;

      case OP_BLOCK_START:
        visible = false;
        return false;

      default:
        // Skip all other instructions
        return false;
    }
  }

  /**
   * Replays every instruction onto container from the beginning without dirty marking, then
   * restores parent, cursor and elapsed. visible is not saved, so it ends as the last block marker
   * left it; unlike step, skipped instructions stay in the list.
   */
  public void applyTo(Group container)
  {
    // Apply each instruction to the container
    Group savedParent = parent;
    int savedCursor = cursor;
    double savedElapsed = elapsed;

    parent = container;
    cursor = -1;

    while (++cursor < size())
    {
      Instruction instruction = (Instruction)get(cursor);

      if (shouldSkip(instruction))
        continue;

      execute(instruction,false);
    }

    parent = savedParent;
    cursor = savedCursor;
    elapsed = savedElapsed;
  }

  /**
   * Converts absolute time into whole steps. E.g. offset 1, period 0.5, elapsed 0: advance(2.2)
   * gives adjust 1.2 and runs two steps, leaving elapsed 1.0; advance(2.5) then gives adjust 0.5
   * and runs one more.
   */
  public void advance(double time,
                      boolean mark)
  {
    // Advance the sequence window and process matching slices

    if (isAtEnd())
      // Skip sequences that have completed
      return;

    if (time >= offset)
    {
      if (isAtStart())
        // Tell document to animate this sequence now
        owner.activate(this);

      if (period == 0.0)
        // A zero period plays a single step
        step(mark);
      else
      {
        // Apply enough steps to fill the time slice
        double adjust = time - offset - elapsed;

        while (adjust >= period)
        {
          step(mark);
          adjust -= period;
        }
      }
    }

    // Checked again because the steps above may have reached the last instruction.
    if (isAtEnd())
      owner.deactivate(this);
  }

  /**
   * A step runs until execute returns true; because ++cursor happens before the split test, the
   * loop exits one past the splitter and the final decrement puts the cursor back on it. If the
   * list ends first, cursor ends at size() - 1.
   */
  public void step(boolean mark)
  {
    // Apply the instructions up to the next split point
    // At the end of the step, the cursor is left on the splitter
    if (mark)
      stack.clear();

    boolean split = false;

    while (++cursor < size() && !split)
    {
      Instruction instruction = (Instruction)get(cursor);

      if (shouldSkip(instruction))
      {
        // Skip and auto-delete invalid instructions
        remove(cursor--);
        // Decrementing before continue makes the next ++cursor land on the instruction that moved
        // into the removed slot.
        continue;
      }

      split = execute(instruction,mark);
    }

    // Step back to the last instruction applied
    cursor--;

    // elapsed grows by one period per step even when no instruction ran, and by nothing when
    // period is 0.
    elapsed += period;

    if (mark && !stack.isEmpty())
      owner.markDirty(stack);
  }

  /**
   * Resolves ids against parent into targets, leaving out ids that no longer resolve, and returns
   * true when none resolved, which shouldSkip treats as a skip.
   */
  private boolean collectTargets(ArrayList ids)
  {
    targets.clear();

    ListIterator hSub = ids.listIterator();

    while (hSub.hasNext())
    {
      Element target = parent.findById(hSub.next());

      if (target != null)
        targets.add(target);
    }

    return targets.size() == 0;
  }

  /**
   * Returns true when the instruction cannot run now. For the opcodes that need targets it fills
   * targets as a side effect, which execute then reads, so execute must follow this call for the
   * same instruction. Unknown opcodes are skipped, and step deletes whatever is skipped.
   */
  private boolean shouldSkip(Instruction instruction)
  {
    if (parent == null)
      return true;

    // A sequence whose parent is nested runs only while its groupId can still be found from the
    // document's root group.
    if (parent.getParent() != null)
    {
      // If non-top sequence couldn't be put back in the tree, skip it
      if (owner.getRootGroup().findById(new Integer(groupId)) == null)
        return true;
    }

    switch (instruction.type)
    {
      case OP_ADJUST_COLOR:
      case OP_MOVE:
      case OP_SCALE:
      case OP_ROTATE:
      case OP_ZOOM_PAN:
      case OP_DELETE:
      case OP_UNGROUP:
      case OP_SET_TRANSFORM:
      case OP_MIRROR:
      case OP_SET_COLOR:
      case OP_COMBINE:
        // Can't do anything with no targets
        return collectTargets(instruction.ids);

      case OP_MOVE_NODES:
      case OP_INSERT_POINT:
      case OP_MERGE_NODES:
      case OP_CONVERT_NODE:
        // Allow these instructions only if the selection is valid
        if (collectTargets(instruction.ids))
          return true;

        // Node edits act on the first resolved target, cast to EditablePath; the stored selection
        // is checked against it before execute sets it.
        EditablePath path = (EditablePath)targets.get(0);

        return path.isInvalidSelection(instruction.getV0(),
                                       instruction.getV1());

      case OP_EMPTY_STEP:
      case OP_BLOCK_START:
      case OP_BLOCK_END:
      case OP_NEW_PATH:
      case OP_NEW_TEXT:
        return false;

      case OP_SOUND:
        return owner.getResources().find((String)instruction.payload) == null;

      // Grouping resolves the members held in payload, since execute takes the new group's own id
      // from ids.
      case OP_GROUP:
        return collectTargets((ArrayList)instruction.payload);

      case OP_MOVE_UP:
        if (collectTargets(instruction.ids))
          return true;

        // Reordering is skipped when the parent reports the Element cannot move further.
        Element target = (Element)targets.get(0);

        return !target.getParent().canMoveUp(target);

      case OP_MOVE_DOWN:
        if (collectTargets(instruction.ids))
          return true;

        target = (Element)targets.get(0);

        return !target.getParent().canMoveDown(target);

      default:
        return true;
    }
  }

  /**
   * Applies one instruction to targets or parent and returns whether it ends the current step:
   * most edits return visible, block markers toggle it, and grouping, ungrouping, sounds,
   * transform sets and point inserts never end a step. When doStack is true, changed bounds go to
   * stack, often both before and after the change so the old and the new area are repainted.
   */
  private boolean execute(Instruction instruction,
                          boolean doStack)
  {
    switch (instruction.type)
    {
      case OP_ADJUST_COLOR:
        ListIterator hTarget = targets.listIterator();

        while (hTarget.hasNext())
        {
          Element item = (Element)hTarget.next();

          // Targets that are not StyledShape are cast to Group and every flat child is recolored,
          // each child being cast to StyledShape.
          if (item instanceof StyledShape)
          {
            StyledShape shape = (StyledShape)item;

            shape.setColor(CommonUtils.adjustColor(shape.getColor(),
                                                   instruction.getV0(),
                                                   instruction.getV1(),
                                                   instruction.getV2(),
                                                   instruction.getV3()));
          }
          else
          {
            ListIterator hChild = ((Group)item).getFlatChildren().listIterator();

            while (hChild.hasNext())
            {
              StyledShape leaf = (StyledShape)hChild.next();
              leaf.setColor(CommonUtils.adjustColor(leaf.getColor(),
                                                    instruction.getV0(),
                                                    instruction.getV1(),
                                                    instruction.getV2(),
                                                    instruction.getV3()));
            }
          }

          if (doStack)
            stack.add(item.getBounds());
        }
        return visible;

      case OP_MOVE:
        hTarget = targets.listIterator();

        while (hTarget.hasNext())
        {
          Element item = (Element)hTarget.next();

          if (doStack)
            stack.add(item.getBounds());

          item.translate(instruction.floatV0(),
                         instruction.floatV1());

          if (doStack)
            stack.add(item.getBounds());
        }
        return visible;

      case OP_SCALE:
        hTarget = targets.listIterator();

        while (hTarget.hasNext())
        {
          Element item = (Element)hTarget.next();

          if (doStack)
            stack.add(item.getBounds());

          // This could be a group or a single element
          item.scaleAndRotate(instruction.floatV0(),
                              instruction.floatV1(),
                              instruction.floatV2(),
                              instruction.floatV3());

          if (doStack)
            stack.add(item.getBounds());
        }
        return visible;

      case OP_ROTATE:
        hTarget = targets.listIterator();

        while (hTarget.hasNext())
        {
          Element item = (Element)hTarget.next();

          if (doStack)
            stack.add(item.getBounds());

          item.rotate(instruction.floatV0(),
                      instruction.floatV1(),
                      instruction.floatV2());

          if (doStack)
            stack.add(item.getBounds());
        }
        return visible;

      case OP_MOVE_NODES:
        EditablePath alteration = (EditablePath)targets.get(0);

        if (doStack)
          stack.add(alteration.getBounds());

        alteration.setSelection(instruction.getV0(),instruction.getV1());
        alteration.moveSelection(instruction.floatV2(),
                                 instruction.floatV3());

        if (doStack)
          stack.add(alteration.getBounds());
        return visible;

      case OP_ZOOM_PAN:
        // Scale about a point if a factor is given, else only translate
        AffineTransform compound = new AffineTransform();

        // The transform is T(V1, V2) · S(V0) · T(-V1, -V2), scaling about (V1, V2): with factor 2
        // about (10, 10), the point (15, 10) maps to (20, 10).
        if (instruction.floatV0() != 0.0f)
        {
          compound.setToTranslation(instruction.floatV1(),
                                    instruction.floatV2());
          compound.scale(instruction.floatV0(),
                         instruction.floatV0());
          compound.translate(-instruction.floatV1(),
                             -instruction.floatV2());
        }
        else
          compound.setToTranslation(instruction.floatV1(),
                                    instruction.floatV2());

        hTarget = targets.listIterator();

        while (hTarget.hasNext())
          ((Element)hTarget.next()).transform(compound);

        // This change marks the whole area rather than per-target bounds.
        if (doStack)
          stack.setAll();
        return visible;

      case OP_EMPTY_STEP:
        if (doStack)
          stack.clear();
        return visible;

      case OP_BLOCK_START:
        visible = false;
        return false;

      case OP_BLOCK_END:
        if (doStack)
          stack.setAll();

        visible = true;
        return true;

      case OP_SOUND:
        // Sounds only play on marked steps, so replays by applyTo or trimRange stay silent.
        if (doStack)
          owner.control(instruction.getV0(),(String)instruction.payload);
        return false;

      case OP_NEW_PATH:
        StyledShape creation = new EditablePath(instruction);

        // The new element joins parent's children and is pointed back at parent.
        parent.addChild(creation);
        creation.setParent(parent);

        if (doStack)
          stack.add(creation.getBounds());
        return visible;

      case OP_NEW_TEXT:
        creation = new TextElement(instruction);

        parent.addChild(creation);
        creation.setParent(parent);

        if (doStack)
          stack.add(creation.getBounds());
        return visible;

      case OP_GROUP:
        // gIndex ends as the index the last target had just before its removal. E.g. children a,
        // b, c, d grouping b and c: b at 1 leaves a, c, d; c at 1 leaves a, d; the group goes in
        // at 1, giving a, G, d. Grouping b and d instead ends with index 2, past the end of a, c,
        // so the group is appended.
        int gIndex = parent.getChildren().size();

        Group newcomer = new Group(CommonUtils.firstInt(instruction.ids),
                                   CommonUtils.intToBool(instruction.getV0()));
        newcomer.setScale(instruction.floatV1());
        newcomer.setRotation(instruction.floatV2());
        newcomer.setSpin(instruction.floatV3());
        hTarget = targets.listIterator();

        while (hTarget.hasNext())
        {
          Element item = (Element)hTarget.next();
          gIndex = parent.getChildren().indexOf(item);

          parent.removeChild(item);
          newcomer.addChild(item);
          item.setParent(newcomer);
        }

        // Place the new group at the position of the last moved child
        if (gIndex < 0 || gIndex > parent.getChildren().size() - 1)
          parent.addChild(newcomer);
        else
          parent.insertChild(gIndex,newcomer);

        newcomer.setParent(parent);
        return false;

      case OP_DELETE:
        hTarget = targets.listIterator();

        while (hTarget.hasNext())
        {
          Element item = (Element)hTarget.next();

          if (doStack)
            stack.add(item.getBounds());

          item.getParent().removeChild(item);
        }
        return visible;

      case OP_UNGROUP:
        hTarget = targets.listIterator();

        while (hTarget.hasNext())
        {
          Element item = (Element)hTarget.next();
          // Children are inserted from the group's own slot onward, pushing the group right, so
          // after it is removed they take its place in their original order.
          int hInsert = parent.getChildren().indexOf(item);

          if (item instanceof Group && ((Group)item).canUngroup())
          {
            // Move the children into the parent in place of the group
            ListIterator hChild = ((Group)item).getChildren().listIterator();

            while (hChild.hasNext())
            {
              Element child = (Element)hChild.next();
              parent.insertChild(hInsert++,child);
              child.setParent(parent);
            }

            parent.removeChild(item);
          }
        }
        return false;

      case OP_SET_TRANSFORM:
        Element item = (Element)targets.get(0);

        // Change scale and origin directly
        item.setScale(instruction.floatV0());
        item.setRotation(instruction.floatV1());
        item.setSpin(instruction.floatV2());
        return false;

      case OP_MOVE_UP:
        item = (Element)targets.get(0);

        // The region returned by moveUp goes to stack even when doStack is false.
        stack.add(item.getParent().moveUp(item));
        return visible;

      case OP_MOVE_DOWN:
        item = (Element)targets.get(0);

        stack.add(item.getParent().moveDown(item));
        return visible;

      case OP_MIRROR:
        hTarget = targets.listIterator();

        while (hTarget.hasNext())
        {
          item = (Element)hTarget.next();

          if (doStack)
            stack.add(item.getBounds());

          item.flip(instruction.floatV0(),
                    instruction.floatV1(),
                    CommonUtils.intToBool(instruction.getV2()));

          if (doStack)
            stack.add(item.getBounds());
        }
        return visible;

      case OP_SET_COLOR:
        StyledShape shape = (StyledShape)targets.get(0);
        // The stored int is read as ARGB with its alpha byte kept.
        shape.setColor(new Color(instruction.getV0(),true));

        if (doStack)
          stack.add(shape.getBounds());
        return visible;

      case OP_COMBINE:
        alteration = (EditablePath)targets.get(0);

        if (doStack)
          stack.add(alteration.getBounds());

        alteration.combine((GeneralPath)instruction.payload,
                           CommonUtils.intToBool(instruction.getV0()));

        if (doStack)
          stack.add(alteration.getBounds());
        return visible;

      // Point insertion sets the selection first and records no dirty bounds.
      case OP_INSERT_POINT:
        alteration = (EditablePath)targets.get(0);
        alteration.setSelection(instruction.getV0(),
                                instruction.getV1());
        alteration.insertPoint(instruction.floatV2(),
                               instruction.floatV3());
        return false;

      case OP_MERGE_NODES:
        alteration = (EditablePath)targets.get(0);

        if (doStack)
          stack.add(alteration.getBounds());

        alteration.setSelection(instruction.getV0(),
                                instruction.getV1());
        alteration.mergeSelected();

        if (doStack)
          stack.add(alteration.getBounds());
        return visible;

      case OP_CONVERT_NODE:
        alteration = (EditablePath)targets.get(0);

        if (doStack)
          stack.add(alteration.getBounds());

        alteration.setSelection(instruction.getV0(),
                                instruction.getV1());
        alteration.convertNode();

        if (doStack)
          stack.add(alteration.getBounds());
        return visible;

      default:
        // Bad opcode
        return false;
    }
  }
}
