import java.util.Vector;

/**
 * 
 * 解析脚本中的单位属性
 */

public final class Monster extends Creature {

	/**
	 * Both tables are static and set by the first monster built, so every later index is read from
	 * those same tables.
	 */
	private static int statTable;// 单位脚本

	private static int monsterTable;// 怪物脚本

	private int baseMp; // 基础神

	private int mpGrowthStat; // 神增长

	private int defenseStat; // 防御

	private int defenseGrowthStat; // 防御增长

	private Vector dropList; // 掉落

	static {
		statTable = -1;
		monsterTable = -1;
	}

	public Monster(int index) {

		if (monsterTable == -1) {
			monsterTable = GameCanvas.loadScriptIndex(Integer.toHexString(index >> 24 << 24));
		}
		// Value 1 of the monster record is the stat record id, value 2 the sprite id, and string 0
		// the name.
		statId = GameCanvas.readScriptValue(monsterTable, index & 0xFFFFFF, 1);

		if (statTable == -1) {
			statTable = GameCanvas.loadScriptIndex(Integer.toHexString(statId >> 24 << 24));
		}

		loadStats();
		loadSprite(GameCanvas.readScriptValue(monsterTable, index & 0xFFFFFF, 2));
		name = GameCanvas.readScriptString(monsterTable, index & 0xFFFFFF, 0);

		initDrops();
	}

	private void initDrops() {
		dropList = new Vector(4, 1);
		int i = 5;
		for (; i <= 8; i++) {
			int itemId;
			if ((itemId = readStat(i)) != 0) {
				dropList.addElement(new Integer(itemId));
			}
		}
	}

	/**
	 * Stat slots: 0 level, 1 exp award, 2 gold award, 10/11 attack, 12/13 defense, 14/15 hp, 3/4
	 * mp, 16/17 extra defense; 5 to 8 are the drop item ids (0 none) that initDrops lists. The
	 * monster starts at full hp and zero mp.
	 */
	private void loadStats() {

		level = readStat(0);

		attackBase = readStat(10);
		attackGrowth = readStat(11);

		defenseBase = readStat(12);
		defenseGrowth = readStat(13);

		hpBase = readStat(14);
		hpGrowth = readStat(15);

		baseMp = readStat(3);
		mpGrowthStat = readStat(4);

		defenseStat = readStat(16);
		defenseGrowthStat = readStat(17);

		dodgeBase = 0;
		dodgeGrowth = 0;

		critBase = 0;
		critGrowth = 0;

		hp = maxHp();
		mp = 0;
		exp = 0;
	}

	/**
	 * Reads the low 24 bits of statId from the stat table.
	 */
	private int readStat(int valueIndex) {
		return GameCanvas.readScriptValue(statTable, statId & 0xFFFFFF, valueIndex);
	}

	public final Vector listSkills() {
		return null;
	}

	public final int getExp() {
		return readStat(1);
	}

	public final int getMoney() {
		return readStat(2);
	}

	public final int maxDefense() {
		return defenseStat + defenseGrowthStat * level;
	}

	public final int maxMpStat() {
		return baseMp + mpGrowthStat * level;
	}

	/**
	 * Picks a random item id between the two bounds through Battle.randomRange.
	 */
	public static ItemInfo randomDrop() {
		int itemId = Battle.randomRange(0x0B000000, 0x0B000008);
		return new ItemInfo(itemId);
	}
}
