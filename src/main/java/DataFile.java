/**
 * Parses a packed table: 9 leading bytes are passed over, then a 4-byte count and one record per
 * entry, then a string section and a binary section.
 * For an actor class: the flag byte holds 0x1 sprite collision, 0x2 kept across map changes
 * (isPersistent), 0x8 blocking (isBlocking), 0x10 drawn (isDrawn), 0x20 rigid (isRigid); the
 * value ids are the property type codes (-1 none), the extra values the inherited properties'
 * values, and each action has its event type entry (getActionType: 20 init, 7 spawn, 5 key,
 * 3 touch) and its arguments (getActionArg), the script blob index after the matched ones. The
 * high bit of an event type's flag byte j (getHighBit) lets argument j also match an ancestor
 * class id.
 */
public final class DataFile
{
    /**
     * Entry total read from the header; every per-entry array below has this length.
     */
    private int count;
    public int[] ids;
    /**
     * Entry index of each parent, resolved after parsing; -1 for none, and a parent id that
     * matches no entry leaves the default 0.
     */
    private int[] parentIndexes;
    private byte[] flags;
    private byte[] flagCounts;
    private byte[] childCounts;
    /**
     * Low seven bits of each flag byte, one per property of the entry.
     */
    private byte[][] lowBits;
    /**
     * High bit of each flag byte, kept as a signed byte, so a set bit reads as -128 and a clear
     * one as 0.
     */
    private byte[][] highBits;
    private int[][] valueIds;
    private int[][] childIds;
    /**
     * Holds flagCount minus childCount ints per entry; for 5 flags and 2 children, 3 extra values.
     */
    private int[][] extraValues;
    private String[] names;
    private byte[][] blobs;
    /**
     * Indexed [entry][action][argument]; each action's argument count equals the flagCount of the
     * entry its type resolves to.
     */
    private int[][][] actionArgs;
    /**
     * Entry index, not id, of each action's type; getActionType maps it back to the id.
     */
    private int[][] actionTypeIndexes;
    private int[] actionCounts;
    
    public DataFile(final byte[] data) {
        int pos = 0;
        byte[] buf = new byte[1];
        System.arraycopy(data, 8, buf, 0, buf.length);
        // pos ends at 9, so the count is read from bytes 9 to 12.
        pos += 8 + buf.length;
        buf = new byte[4];
        System.arraycopy(data, pos, buf, 0, buf.length);
        pos += buf.length;
        this.count = GameCanvas.readInt32(buf);
        this.ids = new int[this.count];
        this.flags = new byte[this.count];
        // Raw parent ids are kept until every record is read, because a parent's record may come
        // after its child's.
        int[] parentIds = new int[this.count];
        this.flagCounts = new byte[this.count];
        this.childCounts = new byte[this.count];
        this.lowBits = new byte[this.count][];
        this.highBits = new byte[this.count][];
        this.valueIds = new int[this.count][];
        this.extraValues = new int[this.count][];
        this.actionArgs = new int[this.count][][];
        this.actionTypeIndexes = new int[this.count][];
        this.actionCounts = new int[this.count];
        this.parentIndexes = new int[this.count];
        this.childIds = new int[this.count][];
        // Record: id(4), flags(1), linked id(4), flagCount(1), childCount(1), flagCount flag
        // bytes, flagCount value ints, childCount child ints, (flagCount-childCount) extra ints,
        // actionCount(1), and per action an event type id(4) plus one int per flag of that entry.
        for (int i = 0; i < this.count; ++i) {
            buf = new byte[4];
            System.arraycopy(data, pos, buf, 0, buf.length);
            pos += buf.length;
            this.ids[i] = GameCanvas.readInt32(buf);
            buf = new byte[1];
            System.arraycopy(data, pos, buf, 0, buf.length);
            pos += buf.length;
            this.flags[i] = buf[0];
            buf = new byte[4];
            System.arraycopy(data, pos, buf, 0, buf.length);
            pos += buf.length;
            parentIds[i] = GameCanvas.readInt32(buf);
            buf = new byte[1];
            System.arraycopy(data, pos, buf, 0, buf.length);
            pos += buf.length;
            this.flagCounts[i] = buf[0];
            // flagCounts is a signed byte, so a stored count above 127 turns negative and these
            // allocations throw NegativeArraySizeException.
            this.lowBits[i] = new byte[this.flagCounts[i]];
            this.highBits[i] = new byte[this.flagCounts[i]];
            this.valueIds[i] = new int[this.flagCounts[i]];
            buf = new byte[1];
            System.arraycopy(data, pos, buf, 0, buf.length);
            pos += buf.length;
            this.childCounts[i] = buf[0];
            // childCount must not exceed flagCount, or this allocation throws.
            this.extraValues[i] = new int[this.flagCounts[i] - this.childCounts[i]];
            this.childIds[i] = new int[this.childCounts[i]];
            for (int j = 0; j < this.flagCounts[i]; ++j) {
                buf = new byte[1];
                System.arraycopy(data, pos, buf, 0, buf.length);
                pos += buf.length;
                // Splits one byte in two: 0x85 stores 5 in lowBits and (byte)0x80, which is -128,
                // in highBits.
                this.lowBits[i][j] = (byte)(buf[0] & 0x7F);
                this.highBits[i][j] = (byte)(buf[0] & 0x80);
            }
            for (int j = 0; j < this.flagCounts[i]; ++j) {
                buf = new byte[4];
                System.arraycopy(data, pos, buf, 0, buf.length);
                pos += buf.length;
                this.valueIds[i][j] = GameCanvas.readInt32(buf);
            }
            for (int j = 0; j < this.childCounts[i]; ++j) {
                buf = new byte[4];
                System.arraycopy(data, pos, buf, 0, buf.length);
                pos += buf.length;
                this.childIds[i][j] = GameCanvas.readInt32(buf);
            }
            for (int j = 0; j < this.extraValues[i].length; ++j) {
                buf = new byte[4];
                System.arraycopy(data, pos, buf, 0, buf.length);
                pos += buf.length;
                this.extraValues[i][j] = GameCanvas.readInt32(buf);
            }
            buf = new byte[1];
            System.arraycopy(data, pos, buf, 0, buf.length);
            pos += buf.length;
            // With no actions, actionArgs[i] and actionTypeIndexes[i] stay null, so
            // getActionTypeIndex and getActionArg may only be used with action indexes below
            // getActionCount.
            final byte actionCount = buf[0];
            this.actionCounts[i] = actionCount;
            if (actionCount == 0) {
                continue;
            }
            this.actionArgs[i] = new int[actionCount][];
            this.actionTypeIndexes[i] = new int[actionCount];
            for (int j = 0; j < actionCount; ++j) {
                buf = new byte[4];
                System.arraycopy(data, pos, buf, 0, buf.length);
                pos += buf.length;
                int refId = GameCanvas.readInt32(buf);
                // map the stored id to its entry index
                for (int k = 0; k < this.count; ++k) {
                    if (refId == this.ids[k]) {
                        this.actionTypeIndexes[i][j] = k;
                        break;
                    }
                }
                // How many argument ints follow depends on the matched entry: a type entry with 3
                // flags means 3 ints are read here.
                this.actionArgs[i][j] = new int[this.flagCounts[this.actionTypeIndexes[i][j]]];
                for (int k = 0; k < this.flagCounts[this.actionTypeIndexes[i][j]]; ++k) {
                    buf = new byte[4];
                    System.arraycopy(data, pos, buf, 0, buf.length);
                    pos += buf.length;
                    this.actionArgs[i][j][k] = GameCanvas.readInt32(buf);
                }
            }
        }
        // string section: total size, then count and offsets
        buf = new byte[4];
        System.arraycopy(data, pos, buf, 0, buf.length);
        pos += buf.length;
        final int stringSize = GameCanvas.readInt32(buf);
        // Offsets and stringSize both count from just after the size field, so they include the
        // skipped four bytes, the count and the offset table.
        final int stringStart = pos;
        pos += 4;
        buf = new byte[4];
        System.arraycopy(data, pos, buf, 0, buf.length);
        pos += buf.length;
        int stringCount;
        // A count of zero leaves names null.
        if ((stringCount = GameCanvas.readInt32(buf)) != 0) {
            final int[] stringOffsets = new int[stringCount];
            this.names = new String[stringCount];
            for (int i = 0; i < stringCount; ++i) {
                final byte[] offsetBuf = new byte[4];
                System.arraycopy(data, pos, offsetBuf, 0, offsetBuf.length);
                pos += offsetBuf.length;
                stringOffsets[i] = GameCanvas.readInt32(offsetBuf);
            }
            // Each string runs to the next offset, and the last one to stringSize: offsets 20 and
            // 30 with size 44 give lengths of 10 and 14 bytes.
            for (int i = 0; i < stringCount - 1; ++i) {
                buf = new byte[stringOffsets[i + 1] - stringOffsets[i]];
                System.arraycopy(data, stringStart + stringOffsets[i], buf, 0, buf.length);
                this.names[i] = GameCanvas.decodeUtf16(buf);
            }
            buf = new byte[stringSize - stringOffsets[stringCount - 1]];
            System.arraycopy(data, stringStart + stringOffsets[stringCount - 1], buf, 0, buf.length);
            this.names[stringCount - 1] = GameCanvas.decodeUtf16(buf);
        }
        // binary section: total size, then count and offsets
        pos = stringStart + stringSize;
        buf = new byte[4];
        System.arraycopy(data, pos, buf, 0, buf.length);
        pos += buf.length;
        final int blobSize = GameCanvas.readInt32(buf);
        final int blobStart = pos;
        pos += 4;
        buf = new byte[4];
        System.arraycopy(data, pos, buf, 0, buf.length);
        pos += buf.length;
        final int blobCount = GameCanvas.readInt32(buf);
        // A zero count leaves blobs null, and getBlob then throws NullPointerException.
        if (blobCount > 0) {
            final int[] blobOffsets = new int[blobCount];
            this.blobs = new byte[blobCount][];
            for (int i = 0; i < blobCount; ++i) {
                final byte[] offsetBuf = new byte[4];
                System.arraycopy(data, pos, offsetBuf, 0, offsetBuf.length);
                pos += offsetBuf.length;
                blobOffsets[i] = GameCanvas.readInt32(offsetBuf);
            }
            for (int i = 0; i < blobCount - 1; ++i) {
                this.blobs[i] = new byte[blobOffsets[i + 1] - blobOffsets[i]];
                System.arraycopy(data, blobStart + blobOffsets[i], this.blobs[i], 0, this.blobs[i].length);
            }
            // The last blob takes the remaining bytes up to blobSize, the same rule as the last
            // string.
            this.blobs[blobCount - 1] = new byte[blobSize - blobOffsets[blobCount - 1]];
            System.arraycopy(data, blobStart + blobOffsets[blobCount - 1], this.blobs[blobCount - 1], 0, this.blobs[blobCount - 1].length);
        }
        // resolve the stored parent ids to entry indexes; -1 means none
        for (int i = 0; i < parentIds.length; ++i) {
            if (parentIds[i] != -1) {
                for (int j = 0; j < parentIds.length; ++j) {
                    if (parentIds[i] == this.ids[j]) {
                        this.parentIndexes[i] = j;
                        break;
                    }
                }
            }
            else {
                this.parentIndexes[i] = -1;
            }
        }
    }
    
    /**
     * Flag bits tested by the accessors below: 0x1, 0x2, 0x8, 0x10 and 0x20.
     */
    public final boolean isVisible(final int entry) {
        return (this.flags[entry] & 0x1) == 0x1;
    }
    
    public final boolean isPersistent(final int entry) {
        return (this.flags[entry] & 0x2) == 0x2;
    }
    
    public final boolean isBlocking(final int entry) {
        return (this.flags[entry] & 0x8) == 0x8;
    }
    
    public final boolean isDrawn(final int entry) {
        return (this.flags[entry] & 0x10) == 0x10;
    }
    
    public final boolean isRigid(final int entry) {
        return (this.flags[entry] & 0x20) == 0x20;
    }
    
    /**
     * Returns -128 when bit 0x80 of the flag byte was set and 0 otherwise, so callers should test
     * for non-zero rather than for 1 or 0x80.
     */
    public final int getHighBit(final int entry, final int property) {
        return this.highBits[entry][property];
    }
    
    /**
     * Also the length of valueIds, lowBits, highBits and the argument list of any action whose
     * type is this entry.
     */
    public final byte getFlagCount(final int entry) {
        return this.flagCounts[entry];
    }
    
    /**
     * property ranges over 0 to flagCount minus childCount minus 1.
     */
    public final int getExtraValue(final int entry, final int property) {
        return this.extraValues[entry][property];
    }
    
    public final int getChildCount(final int entry) {
        return this.childCounts[entry];
    }
    
    public final int getValueId(final int entry, final int property) {
        return this.valueIds[entry][property];
    }
    
    public final int getActionCount(final int entry) {
        return this.actionCounts[entry];
    }
    
    public final int getActionTypeIndex(final int entry, final int action) {
        return this.actionTypeIndexes[entry][action];
    }
    
    /**
     * Returns the type entry's own id, looked up through the stored index.
     */
    public final int getActionType(final int entry, final int action) {
        return this.ids[this.actionTypeIndexes[entry][action]];
    }
    
    public final int getActionArg(final int entry, final int action, final int argument) {
        return this.actionArgs[entry][action][argument];
    }
    
    public final byte[] getBlob(final int index) {
        return this.blobs[index];
    }
    
    /**
     * -1 when the entry has no parent.
     */
    public final int getParentIndex(final int entry) {
        return this.parentIndexes[entry];
    }
}
