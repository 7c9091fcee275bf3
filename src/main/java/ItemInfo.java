/** 按编号从脚本表读取的物品属性 */
public final class ItemInfo {

    private int baseStat1;
    private int baseStat0;
    private int baseDesc;
    private int baseStat7;
    private int baseStat8;
    private int baseStat5;
    private static int baseStat6 = -1;
    public int itemId;

    public ItemInfo(int id) {
        this.itemId = id;
        resolveTable(id);
    }

    public final String getName() {
        // The low 24 bits pick the row. Column 2 is the name and column 3 the description, with no
        // -1 branch.
        return GameCanvas.readScriptString(baseStat6, this.itemId & 16777215, 2);
    }

    public final int getStat1() {
        // Id -1 returns a stored field instead of reading the table.
        if (this.itemId == -1) {
            return this.baseStat1;
        }
        return GameCanvas.readScriptValue(baseStat6, this.itemId & 16777215, 1);
    }

    public final int getStat0() {
        if (this.itemId == -1) {
            return this.baseStat0;
        }
        return GameCanvas.readScriptValue(baseStat6, this.itemId & 16777215, 0);
    }

    public final String getDescription() {
        return GameCanvas.readScriptString(baseStat6, this.itemId & 16777215, 3);
    }

    public final int getStat7() {
        if (this.itemId == -1) {
            return this.baseDesc;
        }
        return GameCanvas.readScriptValue(baseStat6, this.itemId & 16777215, 7);
    }

    public final int getStat8() {
        if (this.itemId == -1) {
            return this.baseStat7;
        }
        return GameCanvas.readScriptValue(baseStat6, this.itemId & 16777215, 8);
    }

    public final int getStat5() {
        if (this.itemId == -1) {
            return this.baseStat8;
        }
        return GameCanvas.readScriptValue(baseStat6, this.itemId & 16777215, 5);
    }

    public final int getStat6() {
        if (this.itemId == -1) {
            return this.baseStat5;
        }
        return GameCanvas.readScriptValue(baseStat6, this.itemId & 16777215, 6);
    }

    public final int getLevel() {
        // 表中为-1时按1处理
        if (GameCanvas.readScriptValue(baseStat6, this.itemId & 16777215, 4) == -1) {
            return 1;
        }
        return GameCanvas.readScriptValue(baseStat6, this.itemId & 16777215, 4);
    }

    private static int resolveTable(int id) {
        if (id == -1) {
            return -1;
        }
        // The table is loaded once and shared by all instances, so the first id resolved decides
        // it.
        if (baseStat6 == -1) {
            // The top 8 bits select the table. Id 0x03000005 gives key "3000000" and row 5.
            baseStat6 = GameCanvas.loadScriptIndex(Integer.toHexString(id >> 24 << 24));
        }
        return baseStat6;
    }
}
