/**
 * Parses a packed table: 9 leading bytes are passed over, then a 4-byte count and one record per
 * entry, then a string section and a binary section.
 * For an actor class: the flag byte holds 0x1 sprite collision, 0x2 kept across map changes
 * (isPersistent), 0x8 blocking (isEnabled), 0x10 drawn, 0x20 rigid (isLocked); the value ids
 * are the property type codes (-1 none), the extra values the inherited properties' values, and
 * each level is an action: its event type entry (getRefId: 20 init, 7 spawn, 5 key, 3 touch) and
 * its arguments (getLevelValue), the script blob index after the matched ones. The high bit of an
 * event type's flag byte j (getHighBit) lets argument j also match an ancestor class id.
 */
public final class DataFile
{
    private int count;
    public int[] ids;
    private int[] indexes;
    private byte[] flags;
    private byte[] flagCounts;
    private byte[] childCounts;
    private byte[][] lowBits;
    private byte[][] highBits;
    private int[][] valueIds;
    private int[][] childIds;
    private int[][] extraValues;
    private String[] names;
    private byte[][] blobs;
    private int[][][] levelTable;
    private int[][] refIds;
    private int[] levelCounts;
    
    public DataFile(final byte[] array) {
        int n = 0;
        byte[] array2 = new byte[1];
        System.arraycopy(array, 8, array2, 0, array2.length);
        n += 8 + array2.length;
        array2 = new byte[4];
        System.arraycopy(array, n, array2, 0, array2.length);
        n += array2.length;
        this.count = GameCanvas.readInt32(array2);
        this.ids = new int[this.count];
        this.flags = new byte[this.count];
        int[] array3 = new int[this.count];
        this.flagCounts = new byte[this.count];
        this.childCounts = new byte[this.count];
        this.lowBits = new byte[this.count][];
        this.highBits = new byte[this.count][];
        this.valueIds = new int[this.count][];
        this.extraValues = new int[this.count][];
        this.levelTable = new int[this.count][][];
        this.refIds = new int[this.count][];
        this.levelCounts = new int[this.count];
        this.indexes = new int[this.count];
        this.childIds = new int[this.count][];
        // Record: id(4), flags(1), linked id(4), flagCount(1), childCount(1), flagCount flag
        // bytes, flagCount value ints, childCount child ints, (flagCount-childCount) extra ints,
        // levelCount(1), and per level a ref id(4) plus one int per flag of the referenced entry.
        for (int i = 0; i < this.count; ++i) {
            array2 = new byte[4];
            System.arraycopy(array, n, array2, 0, array2.length);
            n += array2.length;
            this.ids[i] = GameCanvas.readInt32(array2);
            array2 = new byte[1];
            System.arraycopy(array, n, array2, 0, array2.length);
            n += array2.length;
            this.flags[i] = array2[0];
            array2 = new byte[4];
            System.arraycopy(array, n, array2, 0, array2.length);
            n += array2.length;
            array3[i] = GameCanvas.readInt32(array2);
            array2 = new byte[1];
            System.arraycopy(array, n, array2, 0, array2.length);
            n += array2.length;
            this.flagCounts[i] = array2[0];
            // Counts are signed bytes, so each must be 0..127, and childCount must not exceed
            // flagCount or the extras array size goes negative.
            this.lowBits[i] = new byte[this.flagCounts[i]];
            this.highBits[i] = new byte[this.flagCounts[i]];
            this.valueIds[i] = new int[this.flagCounts[i]];
            array2 = new byte[1];
            System.arraycopy(array, n, array2, 0, array2.length);
            n += array2.length;
            this.childCounts[i] = array2[0];
            this.extraValues[i] = new int[this.flagCounts[i] - this.childCounts[i]];
            this.childIds[i] = new int[this.childCounts[i]];
            for (int j = 0; j < this.flagCounts[i]; ++j) {
                array2 = new byte[1];
                System.arraycopy(array, n, array2, 0, array2.length);
                n += array2.length;
                this.lowBits[i][j] = (byte)(array2[0] & 0x7F);
                // The high bit is stored as 0 or (byte)0x80, so getHighBit returns 0 or -128, not
                // 1.
                this.highBits[i][j] = (byte)(array2[0] & 0x80);
            }
            for (int j = 0; j < this.flagCounts[i]; ++j) {
                array2 = new byte[4];
                System.arraycopy(array, n, array2, 0, array2.length);
                n += array2.length;
                this.valueIds[i][j] = GameCanvas.readInt32(array2);
            }
            for (int j = 0; j < this.childCounts[i]; ++j) {
                array2 = new byte[4];
                System.arraycopy(array, n, array2, 0, array2.length);
                n += array2.length;
                this.childIds[i][j] = GameCanvas.readInt32(array2);
            }
            for (int j = 0; j < this.extraValues[i].length; ++j) {
                array2 = new byte[4];
                System.arraycopy(array, n, array2, 0, array2.length);
                n += array2.length;
                this.extraValues[i][j] = GameCanvas.readInt32(array2);
            }
            array2 = new byte[1];
            System.arraycopy(array, n, array2, 0, array2.length);
            n += array2.length;
            final byte b = array2[0];
            this.levelCounts[i] = b;
            if (b == 0) {
                continue;
            }
            this.levelTable[i] = new int[b][];
            this.refIds[i] = new int[b];
            for (int j = 0; j < b; ++j) {
                array2 = new byte[4];
                System.arraycopy(array, n, array2, 0, array2.length);
                n += array2.length;
                int n2 = GameCanvas.readInt32(array2);
                // map the stored id to its entry index
                for (int k = 0; k < this.count; ++k) {
                    if (n2 == this.ids[k]) {
                        this.refIds[i][j] = k;
                        break;
                    }
                }
                // The row length comes from the referenced entry's flagCount, which must already
                // be parsed.
                this.levelTable[i][j] = new int[this.flagCounts[this.refIds[i][j]]];
                for (int k = 0; k < this.flagCounts[this.refIds[i][j]]; ++k) {
                    array2 = new byte[4];
                    System.arraycopy(array, n, array2, 0, array2.length);
                    n += array2.length;
                    this.levelTable[i][j][k] = GameCanvas.readInt32(array2);
                }
            }
        }
        // string section: total size, then count and offsets
        array2 = new byte[4];
        System.arraycopy(array, n, array2, 0, array2.length);
        n += array2.length;
        final int int32 = GameCanvas.readInt32(array2);
        final int n3 = n;
        n += 4;
        array2 = new byte[4];
        System.arraycopy(array, n, array2, 0, array2.length);
        n += array2.length;
        int int2;
        // A count of zero leaves names null.
        if ((int2 = GameCanvas.readInt32(array2)) != 0) {
            final int[] array4 = new int[int2];
            this.names = new String[int2];
            for (int n4 = 0; n4 < int2; ++n4) {
                final byte[] array5 = new byte[4];
                System.arraycopy(array, n, array5, 0, array5.length);
                n += array5.length;
                array4[n4] = GameCanvas.readInt32(array5);
            }
            for (int l = 0; l < int2 - 1; ++l) {
                array2 = new byte[array4[l + 1] - array4[l]];
                System.arraycopy(array, n3 + array4[l], array2, 0, array2.length);
                this.names[l] = GameCanvas.decodeUtf16(array2);
            }
            array2 = new byte[int32 - array4[int2 - 1]];
            System.arraycopy(array, n3 + array4[int2 - 1], array2, 0, array2.length);
            this.names[int2 - 1] = GameCanvas.decodeUtf16(array2);
        }
        // binary section: total size, then count and offsets
        n = n3 + int32;
        array2 = new byte[4];
        System.arraycopy(array, n, array2, 0, array2.length);
        n += array2.length;
        final int int33 = GameCanvas.readInt32(array2);
        final int n5 = n;
        n += 4;
        array2 = new byte[4];
        System.arraycopy(array, n, array2, 0, array2.length);
        n += array2.length;
        final int int34 = GameCanvas.readInt32(array2);
        // The binary section uses the same layout as the string section; zero entries leave blobs
        // null.
        if (int34 > 0) {
            final int[] array6 = new int[int34];
            this.blobs = new byte[int34][];
            for (int n6 = 0; n6 < int34; ++n6) {
                final byte[] array7 = new byte[4];
                System.arraycopy(array, n, array7, 0, array7.length);
                n += array7.length;
                array6[n6] = GameCanvas.readInt32(array7);
            }
            for (int n7 = 0; n7 < int34 - 1; ++n7) {
                this.blobs[n7] = new byte[array6[n7 + 1] - array6[n7]];
                System.arraycopy(array, n5 + array6[n7], this.blobs[n7], 0, this.blobs[n7].length);
            }
            this.blobs[int34 - 1] = new byte[int33 - array6[int34 - 1]];
            System.arraycopy(array, n5 + array6[int34 - 1], this.blobs[int34 - 1], 0, this.blobs[int34 - 1].length);
        }
        // resolve the stored ids to entry indexes; -1 means none
        for (int n8 = 0; n8 < array3.length; ++n8) {
            if (array3[n8] != -1) {
                for (int n9 = 0; n9 < array3.length; ++n9) {
                    if (array3[n8] == this.ids[n9]) {
                        this.indexes[n8] = n9;
                        break;
                    }
                }
            }
            else {
                this.indexes[n8] = -1;
            }
        }
    }
    
    /**
     * Flag bits tested by the accessors below: 0x1, 0x2, 0x8, 0x10 and 0x20.
     */
    public final boolean isVisible(final int n) {
        return (this.flags[n] & 0x1) == 0x1;
    }
    
    public final boolean isPersistent(final int n) {
        return (this.flags[n] & 0x2) == 0x2;
    }
    
    public final boolean isEnabled(final int n) {
        return (this.flags[n] & 0x8) == 0x8;
    }
    
    public final boolean indexOf(final int n) {
        return (this.flags[n] & 0x10) == 0x10;
    }
    
    public final boolean isLocked(final int n) {
        return (this.flags[n] & 0x20) == 0x20;
    }
    
    public final int getHighBit(final int n, final int n2) {
        return this.highBits[n][n2];
    }
    
    public final byte getFlagCount(final int n) {
        return this.flagCounts[n];
    }
    
    public final int getExtraValue(final int n, final int n2) {
        return this.extraValues[n][n2];
    }
    
    public final int getChildCount(final int n) {
        return this.childCounts[n];
    }
    
    public final int getValueId(final int n, final int n2) {
        return this.valueIds[n][n2];
    }
    
    public final int getLevelCount(final int n) {
        return this.levelCounts[n];
    }
    
    public final int getRefIndex(final int n, final int n2) {
        return this.refIds[n][n2];
    }
    
    public final int getRefId(final int n, final int n2) {
        // Returns the referenced entry's id rather than its index.
        return this.ids[this.refIds[n][n2]];
    }
    
    public final int getLevelValue(final int n, final int n2, final int n3) {
        return this.levelTable[n][n2][n3];
    }
    
    public final byte[] getBlob(final int n) {
        return this.blobs[n];
    }
    
    public final int getIndex(final int n) {
        return this.indexes[n];
    }
}
