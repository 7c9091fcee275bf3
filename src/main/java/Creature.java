/*
 * Holds a combatant's level and stats, where each derived value is base plus growth times level,
 * and keeps hp and mp between zero and their maxima. loadSprite builds the unit's Sprite from two
 * columns of a script table. isDead latches dead until restore clears it.
 */
import java.util.Vector;

public abstract class Creature {

	public String name; // 角色名称

	public int level = 1; // 角色等级

	public int hp; // 角色精

	public int mp; // 角色神

	public int dodgeBase; // 人物基础闪避

	public int dodgeGrowth; // 人物闪避增长

	public int attackBase; // 人物基础攻击力

	public int attackGrowth; // 人物攻击力增长

	public int defenseBase; // 人物基础防御力

	public int defenseGrowth; // 人物防御力增长

	public int hpBase; // 人物基础精

	public int hpGrowth; // 人物精增长

	public int mpBase; // 人物基础神

	public int mpGrowth; // 人物神增长

	public int critBase; // 人物基础暴击

	public int critGrowth; // 人物暴击增长

	public Sprite sprite; // 单位动画

	private static int spriteBank = -1; // 动画脚本索引

	public boolean dead;// 死后退场

	public int exp; // 经验

	public int statId; // 单位属性编号

	public int x; // 坐标

	public int y;

	// 设置单位坐标
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	// 判断生命
	public final boolean isDead() {
		// A negative hp is clamped to 0 here, and dead stays true once set even if hp later rises
		// through addHp or setHp.
		if (hp <= 0) {
			hp = 0;
			dead = true;
		}
		return dead;
	}

	// 计算最大精
	public final int maxHp() {
		// Example: hpBase 100, hpGrowth 10 and level 3 give 130.
		return hpBase + hpGrowth * level;
	}

	// 清除单位动画
	public final void releaseSprite() {
		GameCanvas.releaseSprite(sprite, true);
	}

	// 计算攻击
	public final int attack() {
		return attackBase + attackGrowth * level;
	}

	// 计算防御
	public final int defense() {
		return defenseBase + defenseGrowth * level;
	}

	// 设置当前精
	public final void setHp(int value) {
		if (value <= 0) {
			hp = 0;
		} else if (value > maxHp()) {
			hp = maxHp();
		} else {
			hp = value;
		}
	}

	// 增减生命
	public void addHp(int val) {
		hp += val;
		if (hp < 0)
			hp = 0;
		if (hp > this.maxHp())
			hp = this.maxHp();
	}

	public final void setLevel(int level) {
		// Any level under 50 is stored as given, so 50 is the cap; maxHp, maxMp, attack and
		// defense all rise with it.
		if (level < 50) {
			this.level = level;
		} else {
			this.level = 50;
		}

	}

	// 计算最大神
	public final int maxMp() {
		return mpBase + mpGrowth * level;
	}

	// 设置当前神
	public final void setMp(int value) {
		if (value < 0) {
			mp = 0;
		} else if (value > maxMp()) {
			mp = maxMp();
		} else {
			mp = value;
		}
	}

	// 增减神
	public void addMp(int val) {
		mp += val;
		if (mp < 0)
			mp = 0;
		if (mp > this.maxMp())
			mp = this.maxMp();
	}

	// 计算闪避
	public final int dodgeChance() {
		// Uses integer division by 100: dodgeBase 250 plus growth 5 at level 10 gives 300, hence
		// 3, and any sum below 100 gives 0.
		return (dodgeBase + dodgeGrowth * level) / 100;
	}

	// 恢复 percent:恢复百分比
	public final void restore(int percent) {
		this.dead = false;
		// Example: maxHp 130 and percent 50 give hp 65; percent 0 clears dead but leaves hp and mp
		// at zero.
		this.hp = this.maxHp() * percent / 100;
		this.mp = this.maxMp() * percent / 100;
	}

	// 计算暴击
	public final int critChance() {
		return (critBase + critGrowth * level) / 100;
	}

	// 解析单位动画
	public final void loadSprite(int id) {
		// The bank is static and loaded from the first id's high byte, so later ids are read from
		// that same table whatever their own high byte; the low 24 bits pick the row.
		if (spriteBank == -1) {
			spriteBank = GameCanvas.loadScriptIndex(Integer.toHexString(id >> 24 << 24));
		}
		int spriteIndex = GameCanvas.readScriptValue(spriteBank, id & 0xFFFFFF, 1);
		int imageIndex = GameCanvas.readScriptValue(spriteBank, id & 0xFFFFFF, 0);
		sprite = new Sprite(
				GameCanvas.loadSprite("/sprite/" + GameCanvas.toHex(spriteIndex) + ".sprite"),
				GameCanvas.loadImage("/png/" + GameCanvas.toHex(imageIndex) + ".png"));
	}

	public abstract Vector listSkills();

	public ChapterInfo getSkill(int skillIndex) {
		return null;
	}

}
