/** 按编号从脚本表读取的物品属性 */
public final class ItemInfo {

    /**
     * These fields are returned in place of table lookups only when itemId is -1.
     */
    private int type;
    private int sortOrder;
    private int buyPrice;
    private int sellPrice;
    private int hpRestore;
    private int mpRestore;
    /**
     * The script index is shared by all instances. It is loaded once, from the first id other than
     * -1, and later ids reuse it whatever their top byte is.
     */
    private static int table = -1;
    public int itemId;

    public ItemInfo(int id) {
        this.itemId = id;
        resolveTable(id);
    }

    public final String getName() {
        // The low 24 bits of the id pick the row. Column 2 holds the name and column 3 the
        // description.
        return GameCanvas.readScriptString(table, this.itemId & 0xFFFFFF, 2);
    }

    public final int getType() {
        if (this.itemId == -1) {
            return this.type;
        }
        return GameCanvas.readScriptValue(table, this.itemId & 0xFFFFFF, 1);
    }

    public final int getSortOrder() {
        if (this.itemId == -1) {
            return this.sortOrder;
        }
        return GameCanvas.readScriptValue(table, this.itemId & 0xFFFFFF, 0);
    }

    public final String getDescription() {
        return GameCanvas.readScriptString(table, this.itemId & 0xFFFFFF, 3);
    }

    public final int getBuyPrice() {
        if (this.itemId == -1) {
            return this.buyPrice;
        }
        return GameCanvas.readScriptValue(table, this.itemId & 0xFFFFFF, 7);
    }

    public final int getSellPrice() {
        if (this.itemId == -1) {
            return this.sellPrice;
        }
        return GameCanvas.readScriptValue(table, this.itemId & 0xFFFFFF, 8);
    }

    public final int getHpRestore() {
        if (this.itemId == -1) {
            return this.hpRestore;
        }
        return GameCanvas.readScriptValue(table, this.itemId & 0xFFFFFF, 5);
    }

    public final int getMpRestore() {
        if (this.itemId == -1) {
            return this.mpRestore;
        }
        return GameCanvas.readScriptValue(table, this.itemId & 0xFFFFFF, 6);
    }

    /**
     * Column 4 gives the stack size. A table value of -1 is reported as 1, so callers never get a
     * negative limit.
     */
    public final int getMaxStack() {
        // 表中为-1时按1处理
        if (GameCanvas.readScriptValue(table, this.itemId & 0xFFFFFF, 4) == -1) {
            return 1;
        }
        return GameCanvas.readScriptValue(table, this.itemId & 0xFFFFFF, 4);
    }

    private static int resolveTable(int id) {
        if (id == -1) {
            return -1;
        }
        if (table == -1) {
            // Shifting right then left by 24 keeps only the top byte, so id 0x02000005 gives the
            // table name "2000000".
            table = GameCanvas.loadScriptIndex(Integer.toHexString(id >> 24 << 24));
        }
        return table;
    }
}
