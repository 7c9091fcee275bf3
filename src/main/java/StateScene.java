/*
 * Skill-choice panel on ResultPanel for the battle hero, run once per tick by update(). State 0
 * resets the selection and enters state 1. In state 1, the command set since the last tick is
 * dispatched. Confirm keys move to state 2 only when entries exist and the hero has enough MP for
 * the selected skill. Key -7 moves to state 3 with no checks. Paint draws only in state 1, and the
 * caller reads the chosen entry through getItem.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StateScene extends ResultPanel {

	/*
	 * 状态 0  刚显示时初始化   然后进入显示状态1
	 * 显示状态 1 接受输入
	 * 确认选中后     显示状态2
	 * 选中返回后     显示状态3
	 * */
	public int state;
	/**
	 * Key to process on the next update; it is cleared after every update, so it must be set
	 * between ticks.
	 */
	public int command;
	/*
	 * 玩家数据
	 * */
	private BattleScene hero;
	/*
	 * 游戏界面
	 * */
	private Battle battle;

	public StateScene(Battle battle) {
		command = 0;
		this.battle = battle;
		// The hero is read from the battle once, here, and later changes to battle.hero are not
		// seen.
		hero = battle.hero;
		// Starts idle, so nothing runs until the caller sets state to 0.
		this.state = 2;
	}

	private LevelSelect selectedItem() {
		if (entries == null) {
			return null;
		}
		return new LevelSelect(entries[selectedIndex]);
	}

	private boolean canAdvance() {
		if (isEmpty()) {
			return false;
		}
		// selectedItem cannot be null here because isEmpty returned false. For example, with mp 5
		// and a skill cost of 8, the dialog is shown and state stays 1.
		if (!hasEnoughMp(hero, selectedItem().skill)) {
			return false;
		}
		return true;
	}

	private boolean isEmpty() {
		if (entries == null) {
			return true;
		}
		return false;
	}

	private static boolean hasEnoughMp(BattleScene hero,
			ChapterInfo skill) {
		boolean enough = true;
		int mpCost = skill.getMpCost();
		// Rejects and shows a dialog when the hero's MP is below the skill's getMpCost.
		if (!(enough = hero.creature.mp >= mpCost)) {
			Battle.showDialog("神值不够");
		}
		return enough;
	}

	private void resetSelection() {
		selectedIndex = 0;
		firstVisible = 0;
		if (entries != null) {
			textBlock.setLine(0, entries[selectedIndex].description,
					0xFFCC42);
		}
	}

	public final void update() {
		switch (state) {
		case 0:
			resetSelection();
			state = 1;
			break;
		case 1:
			handleCommand();
			break;
		case 2:
			break;
		}
		command = 0;
	}

	private void handleCommand() {
		switch (command) {
		// Cancel needs no entries or MP, so it always moves to state 3.
		case -7:
			state = 3;
			break;
		case -6:
			if (canAdvance()) {
				state = 2;
			}
			break;
		case -5:
			if (canAdvance()) {
				state = 2;
			}
			break;
		case -1:
		case Canvas.KEY_NUM2:
			// Navigation forwards Battle.lastKey, not the command field.
			super.onKey(Battle.lastKey);
			break;
		case Canvas.KEY_NUM5:
			if (canAdvance()) {
				state = 2;
			}
			break;
		case -2:
		case Canvas.KEY_NUM8:
			super.onKey(Battle.lastKey);
			break;
		case Canvas.KEY_NUM4:
		case -3:
			super.onKey(Battle.lastKey);
			break;
		case -4:
		case Canvas.KEY_NUM6:
			super.onKey(Battle.lastKey);
			break;
		}
	}

	public final void paint(Graphics g) {
		if (state == 1) {
			super.paint(g);
		}
	}

	public final void release() {
		super.release();
	}

	/**
	 * Left empty, so ResultPanel navigation is reached only through the super.onKey calls in
	 * handleCommand.
	 */
	public final void onKey(int keyCode) {
	}

	/**
	 * Returns a new LevelSelect wrapping the selected entry on each call, or null when no entries
	 * are loaded.
	 */
	public final LevelSelect getItem() {
		if (entries != null) {
			return new LevelSelect(entries[selectedIndex]);
		}
		return null;
	}

}
