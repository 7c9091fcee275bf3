import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends BattleUnit {

    public IndexedSprite attackAction;
    public Vector[] skillQueues;

    public BattleScene(PlayerStats stats, Battle battle) {
        super(stats, battle);
        this.initUi();
        this.initSkills();
    }

    public final void dispose() {
        // The parent is disposed first, and stats is cleared only afterwards.
        super.dispose();
        this.creature = null;
        this.attackAction.releaseSprite();
        this.attackAction = null;
        this.releaseSkills();
    }

    private void releaseSkills() {
        // Returns at once if the queues were already dropped.
        if (this.skillQueues == null) {
            return;
        }
        for (int i = 0; i < this.skillQueues.length; i++) {
            for (int j = 0; j < this.skillQueues[i].size(); j++) {
                LevelSelect skill = (LevelSelect) this.skillQueues[i].elementAt(j);
                // Each action's sprite is released before its queue is emptied.
                skill.releaseSprite();
            }
            this.skillQueues[i].removeAllElements();
        }
        this.skillQueues = null;
    }

    public final void draw(Graphics g) {
        super.draw(g);
    }

    public final void update() {
        super.update();
    }

    private void applySkillCost() {
        // Only a pending LevelSelect applies an effect, and it passes its level.
        if (this.action instanceof LevelSelect) {
            this.spendMp(((LevelSelect) this.action).skill);
        }
    }

    public final void startTeamAttack(BattleUnit[] enemies, BattleUnit[] allies) {
        this.targets = enemies;
        this.allies = allies;
        this.beginAttack();
        log("开始全体攻击");
    }

    public final void startSingleAttack(BattleUnit target, BattleUnit[] allies) {
        log("startAttackSingle");
        // A lone target is wrapped in a one-element array so both attack paths share
        // beginAttack.
        this.targets = new BattleUnit[1];
        this.targets[0] = target;
        this.allies = allies;
        this.beginAttack();
        log("开始单体攻击");
    }

    private void beginAttack() {
        this.phase = 1;
        // -1 means no target is chosen yet.
        this.targetIndex = -1;
        this.applySkillCost();
    }

    public final void onActionSelected(SpriteBase action) {
        this.action = action;
        IndexedSprite.prepare();
        // Items take effect at once and never reach perform.
        if (action instanceof Item) {
            this.applyItemEffect((Item) action);
            log("regAttack Item=" + ((Item) action).info.getName());
            return;
        }
        this.perform(action);
        log("regAttack skill");
    }

    private void initSkills() {
        this.skillQueues = new Vector[1];
        for (int i = 0; i < this.skillQueues.length; i++) {
            // There is one queue, starting with room for 10 and growing by 2.
            this.skillQueues[i] = new Vector(10, 2);
        }
        // The count comes from listSkills(), so getSkill must accept every index below it.
        for (int j = 0; j < this.creature.listSkills().size(); j++) {
            this.skillQueues[0].addElement(new LevelSelect(this.creature.getSkill(j)));
            log("BattleHero:battleSkillArray add");
        }
    }

    private void initUi() {
        // This needs stats set by the parent constructor, so initUi runs after super.
        this.attackAction = new IndexedSprite(((PlayerStats) this.creature).attackSpriteId);
    }

    public final void showPose0() {
        this.showPose(0);
    }

    public final void showPose5() {
        this.showPose(5);
    }

    public final void showPose3() {
        this.showPose(3);
    }

    public final void showPose4() {
        this.showPose(4);
    }

    public final void showPose2() {
        this.showPose(2);
    }

    public final void showPose1() {
        this.showPose(1);
    }

    public final void reset() {
    }

    public final void endTurn() {
        super.endTurn();
        this.phase = 3;
        // showPose(5) runs before finished is set, so it still sees an unfinished turn.
        this.showPose5();
        this.finished = true;
    }

    private void applyItemEffect(Item item) {
        // An item heals by its HP and MP values; MenuScene.useUpSelected then uses it up.
        this.creature.addHp(item.info.getHpRestore());
        this.creature.addMp(item.info.getMpRestore());
    }

    private void spendMp(ChapterInfo skill) {
        // The skill's max score is taken off MP.
        this.creature.addMp(-skill.getMpCost());
    }
}
