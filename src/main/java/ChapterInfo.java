/**
 * Record read by id from a script table. Fields come from columns 0 to 11 in the order shown.
 */
public final class ChapterInfo
{
    private static int keyBase;
    public String title;
    public int version;
    public boolean completed;
    private int minBase;
    private int minStep;
    private int midThreshold;
    private int highThreshold;
    public String description;
    public int price;
    public int rating;
    private int maxBase;
    private int maxStep;
    private int grade;
    public int level;
    public int id;
    
    static {
        ChapterInfo.keyBase = -1;
    }
    
    public ChapterInfo(final int n) {
        this.id = n;
        // keyBase is static and loaded once from the first id's top byte, so every later id must
        // share that byte. For example, 0x05000012 looks up "5000000".
        if (ChapterInfo.keyBase == -1) {
            ChapterInfo.keyBase = GameCanvas.loadScriptIndex(Integer.toHexString(n >> 24 << 24));
        }
        this.title = this.readString(0);
        this.version = this.readInt(1);
        this.completed = (this.readInt(2) == 1);
        this.minBase = this.readInt(3);
        this.minStep = this.readInt(4);
        this.midThreshold = this.readInt(5);
        this.highThreshold = this.readInt(6);
        this.description = this.readString(7);
        this.price = this.readInt(8);
        this.rating = this.readInt(9);
        this.maxBase = this.readInt(10);
        this.maxStep = this.readInt(11);
    }
    
    private int readInt(final int n) {
        // The row is the low 24 bits of id; for example, 0x05000012 gives 0x12.
        return GameCanvas.readScriptValue(ChapterInfo.keyBase, this.id & 0xFFFFFF, n);
    }
    
    private String readString(final int n) {
        return GameCanvas.readScriptString(ChapterInfo.keyBase, this.id & 0xFFFFFF, n);
    }
    
    public final int getMinScore() {
        // For example, minBase 10, minStep 5 and grade 2 give 20; getMaxScore follows the same
        // rule.
        return this.minBase + this.minStep * this.grade;
    }
    
    public final int getMaxScore() {
        return this.maxBase + this.maxStep * this.grade;
    }
    
    /**
     * Returns null for any grade outside 0..2, which only setState can produce.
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
     * Thresholds are strict and grade is never lowered: a level at or below midThreshold leaves
     * grade unchanged.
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
    
    /**
     * Order is {grade, level}; setState expects the same order and skips the threshold checks.
     */
    public final int[] getState() {
        return new int[] { this.grade, this.level };
    }
    
    public final void setState(final int[] array) {
        this.grade = array[0];
        this.level = array[1];
    }
}
