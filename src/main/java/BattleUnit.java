import javax.microedition.lcdui.Graphics;

/**
 * A unit in battle: the hero (BattleScene) or a monster (BattleAttacker). Its creature holds the
 * stats and the position; the creature's sprite is drawn there.
 *
 * A turn: the unit is given its action (perform) and the units it acts on (targets, set with
 * phase 1 by the subclass). The next update starts it (onTurnStart): a skill or attack hits each
 * unit acted on, an item has already taken effect. Then tick runs each update until the unit is
 * finished, and isReady tells the battle that the other side may act.
 *
 * A hit does attack - defense (a monster adds its extra defense), plus the skill's power
 * (getPower), at least 1, up to a tenth more at random; the target dodges with its 闪避 percent
 * (dodgeChance) and the attacker doubles it with its 暴击 percent (critChance).
 */
public abstract class BattleUnit extends Renderable {
    public Creature creature;
    public Battle battle;
    /** 0 waiting, 1 action chosen, 2 or more acting until finished. */
    public int phase;
    /** The unit acted on that is hit next; -1 before the turn starts. */
    public int targetIndex;
    /** The units acted on. */
    public BattleUnit[] targets;
    /** The acting unit's own side. */
    public BattleUnit[] allies;
    public SpriteBase action;
    public SpriteAnimator animator;
    public boolean attacking;
    public boolean finished;
    public boolean turnReady;

    public BattleUnit(Creature creature, Battle battle) {
        this.creature = creature;
        this.battle = battle;
        animator = new SpriteAnimator();
    }

    public static void log(String text) {
        if (Battle.debugLog) {
            System.out.println("BattleUnit:" + text);
        }
    }

    public final void setPosition(int x, int y) {
        creature.setPosition(x, y);
    }

    public void reset() {
    }

    public void dispose() {
        targets = null;
        allies = null;
        action = null;
    }

    /** Shows pose n of the creature's sprite. */
    public final void showPose(int n) {
        if (creature.sprite != null) {
            creature.sprite.setAnimation(n, true);
        }
    }

    public final void resetAnim() {
        showPose(0);
    }

    public final void startTurn() {
        phase = 0;
        finished = false;
        attacking = false;
    }

    public final void perform(SpriteBase action) {
        this.action = action;
        finished = false;
    }

    public void onTurnStart() {
        phase = 2;
        attacking = true;
        targetIndex = 0;
        if (action instanceof Item) {
            Item item = (Item) action;
            battle.plusDigitsFontA.show("+" + item.info.getHpRestore(), creature.x, creature.y - 60);
        } else {
            for (; targets != null && targetIndex < targets.length; targetIndex++) {
                if (!targets[targetIndex].isDefeated()) {
                    hit(targets[targetIndex]);
                }
            }
        }
        if (action != null && action.sprite != null && targets != null && targets.length > 0) {
            Creature target = targets[0].creature;
            animator.sprite = action.sprite;
            animator.setPosition(target.x + action.getOffsetX(), target.y + action.getOffsetY());
            animator.repeatCount = 1;
            animator.play(0);
        }
    }

    private void hit(BattleUnit target) {
        int power = action instanceof LevelSelect ? ((LevelSelect) action).skill.getPower() : 0;
        int defense = target.creature.defense();
        if (target.creature instanceof Monster) {
            defense += ((Monster) target.creature).maxDefense();
        }
        int damage = Math.max(1, creature.attack() + power - defense);
        damage = Battle.randomRange(damage, damage + damage / 10 + 1);
        if (Battle.rollPercent(target.creature.dodgeChance())) {
            damage = 0;
        } else if (Battle.rollPercent(creature.critChance())) {
            damage *= 2;
        }
        target.creature.addHp(-damage);
        battle.minusDigitsFont.show("-" + damage, target.creature.x, target.creature.y - 60);
    }

    /** Acting: the turn ends when the action's animation has played. */
    public void tick() {
        if (animator.sprite == null || animator.isFinished()) {
            endTurn();
        }
    }

    public void endTurn() {
        attacking = false;
        animator.detach();
        turnReady = true;
        finished = true;
    }

    public final boolean isReady() {
        return phase != 1 && finished;
    }

    public final boolean isDefeated() {
        return creature.isDead();
    }

    public final boolean isSkipped() {
        return isDefeated();
    }

    public void update() {
        if (phase == 1) {
            onTurnStart();
        } else if (phase >= 2 && !finished) {
            tick();
        }
        animator.update();
    }

    public void draw(Graphics g) {
        if (creature.sprite != null && !creature.dead) {
            creature.sprite.renderAt(g, creature.x, creature.y);
        }
    }

    public final void render(Graphics g) {
        layer = -creature.y;
        draw(g);
    }

    /** Draws the action's animation over the unit acted on. */
    public final void paint(Graphics g) {
        if (animator.sprite != null) {
            animator.render(g);
        }
    }
}
