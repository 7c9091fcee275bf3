/*
 * Player character whose base stats, growth values, level-up curve and name come from a script
 * record picked by the constructor's handle. Level and experience follow a linear curve:
 * checkLevelUp spends stored experience one level at a time and refills hp and mp on each gain.
 * Skills are held twice: skills keeps the five fixed entries, and shownSkills the subset offered
 * now, which refreshSkills rebuilds from level and addSkill extends. saveState and loadState carry
 * only six values, in a fixed order.
 */
import java.util.Vector;

public final class PlayerStats extends Creature {
    /**
     * Shared by every instance and loaded from the first handle's high byte only, so later handles
     * reuse this table.
     */
    private static int statTable = -1;
    public int attackSpriteId;
    private int levelExpBase;
    private int expPerLevel;
    public Vector shownSkills;
    public Vector skills;

    public PlayerStats(int scriptHandle) {
        shownSkills = new Vector(4, 1);
        skills = new Vector(4, 1);
        attackSpriteId = -1;
        if (statTable == -1) {
            // scriptHandle >> 24 << 24 clears the low 24 bits, keeping only the high byte as the
            // table key.
            statTable = GameCanvas.loadScriptIndex(Integer.toHexString(scriptHandle >> 24 << 24));
        }
        // statId holds the script handle here. readValue and readString use its low 24 bits
        // as the record.
        this.statId = scriptHandle;
        level = this.readValue(0);
        levelExpBase = this.readValue(1);
        expPerLevel = this.readValue(2);
        // Value 3 is read and not kept; indices 16 and 17 are not read.
        this.readValue(3);
        attackBase = this.readValue(4);
        attackGrowth = this.readValue(5);
        defenseBase = this.readValue(6);
        defenseGrowth = this.readValue(7);
        hpBase = this.readValue(8);
        hpGrowth = this.readValue(9);
        mpBase = this.readValue(10);
        mpGrowth = this.readValue(11);
        dodgeBase = this.readValue(12);
        dodgeGrowth = this.readValue(13);
        critBase = this.readValue(14);
        critGrowth = this.readValue(15);
        hp = maxHp();
        mp = maxMp();
        loadSprite(0x09000005);
        exp = 0;
        name = this.readString(18);
        // refreshSkills must follow initSkills so that shownSkills is filled for the starting
        // level.
        initSkills();
        refreshSkills();
    }

    /**
     * The order is level, exp, hp, mp, dodgeBase, critBase; loadState reads the same order and
     * needs at least six entries. Other stats are not saved, since the constructor reloads them
     * from the script.
     */
    public final int[] saveState() {
        return new int[] {
            level,
            exp,
            hp,
            mp,
            dodgeBase,
            critBase
        };
    }

    public final void loadState(int[] state) {
        level = state[0];
        exp = state[1];
        hp = state[2];
        mp = state[3];
        dodgeBase = state[4];
        critBase = state[5];
    }

    public final void addHp(int delta) {
        hp += delta;
        // Clamped to 0..maxHp(), so passing maxHp() heals fully.
        if (hp < 0) {
            hp = 0;
        }
        if (hp > maxHp()) {
            hp = maxHp();
        }
    }

    public final void addMp(int delta) {
        mp += delta;
        if (mp < 0) {
            mp = 0;
        }
        if (mp > maxMp()) {
            mp = maxMp();
        }
    }

    public final int expToNextLevel() {
        // Linear cost: with a base of 100 and 50 per level, level 1 needs 100 and level 3 needs
        // 200.
        return levelExpBase + expPerLevel * (level - 1);
    }

    /**
     * Experience is kept in exp.
     */
    public final int getExp() {
        return exp;
    }

    public final void addExp(int delta) {
        exp += delta;
    }

    public final boolean checkLevelUp() {
        boolean leveledUp = false;
        // At level 50, exp is held at the full requirement and no level is gained.
        if (level == 50) {
            exp = expToNextLevel();
            return false;
        }
        // With base 100, 50 per level, level 1 and exp 260: pay 100 to reach level 2 (160 left),
        // then pay 150 to reach level 3 (10 left), then stop because 200 is more than 10.
        while (exp >= expToNextLevel()) {
            exp -= expToNextLevel();
            setLevel(level + 1);
            leveledUp = true;
            addHp(maxHp());
            addMp(maxMp());
        }
        return leveledUp;
    }

    private int readValue(int index) {
        return GameCanvas.readScriptValue(statTable, statId & 0xffffff, index);
    }

    private String readString(int index) {
        return GameCanvas.readScriptString(statTable, statId & 0xffffff, index);
    }

    public final void clearSkills() {
        shownSkills.removeAllElements();
    }

    private void initSkills() {
        // Five fixed entries, ids 0x13000000 to 0x13000004, in id order.
        for (int id = 0x13000000; id <= 0x13000004; id++) {
            skills.addElement(new ChapterInfo(id));
        }
    }

    // Rebuilds the list of skills available at the current level; true if new ones appeared.
    public final boolean refreshSkills() {
        // ChapterInfo.requiredLevel is the level a skill needs. A skill added by addSkill below
        // that level is dropped by the next rebuild. The result compares only the counts before
        // and after.
        int oldCount = shownSkills.size();
        shownSkills.removeAllElements();
        if (level > 10) {
            System.out.println("level==10");
        }
        for (int i = 0; i < skills.size(); i++) {
            ChapterInfo skill = (ChapterInfo) skills.elementAt(i);
            if (level >= skill.requiredLevel) {
                shownSkills.addElement(skill);
            }
        }
        return oldCount < shownSkills.size();
    }

    public final void addSkill(int id) {
        System.out.println("\u589e\u52a0\u6280\u80fd");
        // Only ids among the fixed entries can be added, and a skill already shown is not added
        // twice.
        if (!hasSkill(id)) {
            for (int i = 0; i < skills.size(); i++) {
                if (((ChapterInfo) skills.elementAt(i)).id == id) {
                    shownSkills.addElement(skills.elementAt(i));
                }
            }
            return;
        }
    }

    public final Vector listSkills() {
        // Returns the live vector, so changes the caller makes alter the shown skills.
        return shownSkills;
    }

    public final ChapterInfo findSkill(int id) {
        // Searches only the shown skills; a known skill that is not shown yields null.
        for (int i = 0; i < shownSkills.size(); i++) {
            ChapterInfo skill;
            if ((skill = (ChapterInfo) shownSkills.elementAt(i)).id == id) {
                return skill;
            }
        }
        return null;
    }

    public final ChapterInfo getSkill(int i) {
        return (ChapterInfo) shownSkills.elementAt(i);
    }

    public final int skillCount() {
        return shownSkills.size();
    }

    private boolean hasSkill(int skillId) {
        for (int i = 0; i < shownSkills.size(); i++) {
            if (((ChapterInfo) shownSkills.elementAt(i)).id == skillId) {
                return true;
            }
        }
        return false;
    }
}
