/**
 * Holds one chapter entry read from a script table and scales its stats by a grade. The
 * constructor fills columns 0 to 11 through readInt and readString, all keyed by the id's low 24
 * bits. setLevel derives the grade from two thresholds, which getPower, getMpCost and getGradeName
 * then read. getState and setState save and restore grade and level as a two-element array.
 */
public final class ChapterInfo
{
    /**
     * Shared table handle; -1 means no table has been loaded yet.
     */
    private static int table;
    public String title;
    public int requiredLevel;
    public boolean hitsAll;
    private int powerBase;
    private int powerStep;
    private int midThreshold;
    private int highThreshold;
    public String description;
    public int spriteId;
    public int offsetY;
    private int mpCostBase;
    private int mpCostStep;
    private int grade;
    public int level;
    public int id;
    
    static {
        ChapterInfo.table = -1;
    }
    
    public ChapterInfo(final int id) {
        this.id = id;
        // The table is static and loaded once from the first id's top byte, so every later id must
        // share that byte. For example, 0x05000012 looks up "5000000".
        if (ChapterInfo.table == -1) {
            ChapterInfo.table = GameCanvas.loadScriptIndex(Integer.toHexString(id >> 24 << 24));
        }
        this.title = this.readString(0);
        this.requiredLevel = this.readInt(1);
        this.hitsAll = (this.readInt(2) == 1);
        this.powerBase = this.readInt(3);
        this.powerStep = this.readInt(4);
        this.midThreshold = this.readInt(5);
        this.highThreshold = this.readInt(6);
        this.description = this.readString(7);
        this.spriteId = this.readInt(8);
        this.offsetY = this.readInt(9);
        this.mpCostBase = this.readInt(10);
        this.mpCostStep = this.readInt(11);
    }
    
    /**
     * The row key drops the top byte, so 0x05000012 reads row 0x12 of the shared table.
     */
    private int readInt(final int column) {
        return GameCanvas.readScriptValue(ChapterInfo.table, this.id & 0xFFFFFF, column);
    }
    
    private String readString(final int column) {
        return GameCanvas.readScriptString(ChapterInfo.table, this.id & 0xFFFFFF, column);
    }
    
    public final int getPower() {
        // For example, powerBase 10, powerStep 5 and grade 2 give 20; getMpCost follows the
        // same rule.
        return this.powerBase + this.powerStep * this.grade;
    }
    
    public final int getMpCost() {
        return this.mpCostBase + this.mpCostStep * this.grade;
    }
    
    /**
     * Returns null for any grade outside 0 to 2.
     */
    public final String getGradeName() {
        String str = null;
        switch (this.grade) {
            case 0: {
                str = "\u521d";
                break;
            }
            case 1: {
                str = "\u4e2d";
                break;
            }
            case 2: {
                str = "\u9ad8";
                break;
            }
        }
        return str;
    }
    
    /**
     * Thresholds are exclusive and the grade can only rise here: with midThreshold 10 and
     * highThreshold 20, level 15 gives grade 1, level 20 still gives 1, level 21 gives 2, and
     * level 8 keeps the earlier grade.
     */
    public final void setLevel(final int level) {
        this.level = level;
        if (level > this.highThreshold) {
            this.grade = 2;
        }
        else if (level > this.midThreshold) {
            this.grade = 1;
        }
    }
    
    public final int[] getState() {
        return new int[] { this.grade, this.level };
    }
    
    /**
     * Expects state[0] as grade and state[1] as level, the order getState writes; the grade is
     * taken as is, with no threshold check.
     */
    public final void setState(final int[] state) {
        this.grade = state[0];
        this.level = state[1];
    }
}
