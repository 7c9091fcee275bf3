/*
 * Drives one computer-controlled unit through an attack. startAttack stores the enemy and ally
 * arrays, sets phase 1 and performs the single queued action. onTurnStart then sets phase 3 and
 * arms a six-tick countdown, which tick turns into attacking pulses and finally the finished flag.
 * The act methods map each command to one pose number from 0 to 5. dispose must come last, because
 * it nulls both animator and actions.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleAttacker extends BattleUnit {

	private Vector actions; // 攻击目标

	private static int attackInterval = 6; // 攻击间隔

	private static int attackTurns = 2; // 攻击次数

	private int attackCountdown; // 攻击动画时限

	public BattleAttacker(Monster masterEnemy, Battle battle) {
		super(masterEnemy, battle);

		initActions();
	}

	private void initActions() {
		actions = new Vector(2, 1);

		// Its one IndexedSprite(-1) entry is element 0, which selectFirstAction always picks.
		actions.addElement(new IndexedSprite(-1));
	}

	public final void reset() {
		super.reset();

	}

	/**
	 * Frees the animator sprite and every action and nulls both fields, so the object
	 * cannot be reused.
	 */
	public final void dispose() {
		super.dispose();

		this.animator.detach();
		this.animator = null;
		for (int i = 0; i < actions.size(); i++) {
			IndexedSprite action = (IndexedSprite) actions.elementAt(i);

			action.releaseSprite();
		}
		actions.removeAllElements();
		actions = null;
	}

	public final void draw(Graphics g) {
		super.draw(g);
	}

	public final void startAttack(BattleUnit[] enemies, BattleUnit[] allies) {
		log("startAIAttack");

		super.phase = 1;
		super.targetIndex = -1;
		this.targets = enemies;
		this.allies = allies;

		selectFirstAction();
	}

	// 施放保持
	private void selectAction(SpriteBase action) {
		this.action = action;

		perform(action);
	}

	private void selectFirstAction() {
		selectAction((IndexedSprite) actions.elementAt(0));
	}

	// 控制施放
	public final void tick() {
		// With the countdown armed at 6, ticks see 6, 5, 4, 3, 2, 1. Attacking is true only on the
		// odd values 5 and 3, which gives attackTurns pulses; 1 is excluded by the second test. At
		// 0, finished is set.
		if (attackCountdown > 0) {
			attacking = true;

			if (attackCountdown % attackTurns == 0) {
				attacking = false;
			} else if (attackCountdown < attackTurns) {
				attacking = false;
			}

			attackCountdown--;
		} else {
			finished = true;

			attacking = false;
		}
	}

	public final void actDefend() {
		showPose(0);
	}

	public final void actSkill1() {
		showPose(1);
	}

	public final void actSkill2() {
		showPose(2);
	}

	public final void actSkill3() {
		showPose(3);
	}

	public final void actItem() {
		showPose(4);
	}

	public final void actSkill5() {
		showPose(5);
	}

	public final void onTurnStart() {
		super.onTurnStart();

		super.phase = 3;
		attackCountdown = attackInterval;
	}
}
