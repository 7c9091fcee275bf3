/*
 * A pop-up item menu built on ItemPanel and driven once per tick by update(). Setting state to 0
 * resets the cursor and shows the menu, and state 1 then handles keys each tick. A confirm key
 * moves it to state 2 only when an item is loaded, and key -7 moves it to state 3. Both hide the
 * menu. The caller reads state to learn the outcome and calls currentEntry or useUpSelected.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScene
extends ItemPanel {

	/**
	 * State values are 0 for opening, 1 for taking input, 2 for idle (the start value, also set
	 * after a confirm) and 3 for after cancel; update does nothing in 2 or 3, so only the caller
	 * can reopen the menu.
	 */
	public int state;
	/**
	 * Cleared at the end of every update, so a value set between ticks reaches at most one
	 * handleInput call.
	 */
	public int pendingCommand;
	public boolean shown;

	public MenuScene() {
		super(0);
		pendingCommand = 0;
		state = 2;
		shown = false;
		state = 2;
		resetCursor();
	}

	private void resetCursor() {
		// Selects the first entry and scrolls to the top; the tooltip is refreshed only when items
		// is loaded, otherwise it keeps its old text.
		selectedIndex = 0;
		scrollOffset = 0;
		if (items != null) {
			tooltipWindow.setLine(0, items[selectedIndex].getDescription(),
					0xFFCC42);
		}
	}

	public final void update() {
		switch (state) {
		case 0:
			resetCursor();
			state = 1;
			// shown gates paint, so the menu is only drawn while it takes input.
			shown = true;
			break;
		case 1:
			handleInput();
			break;
		case 2:
			break;
		}
		pendingCommand = 0;
	}

	private void handleInput() {
		// The switch reads Battle.lastKey, but navigation forwards pendingCommand.
		switch (Battle.lastKey) {
		case -7:
			state = 3;
			shown = false;
			break;
		case -6:
			// The confirm keys close the menu only when items is non-null; with no list loaded the
			// menu stays in state 1.
			if (hasCurrentItem()) {
				state = 2;
				shown = false;
			}
			break;
		case -5:
			if (hasCurrentItem()) {
				state = 2;
				shown = false;
			}
			break;
		case -1:
		case Canvas.KEY_NUM2:
			super.handleKey(pendingCommand);
			break;
		case Canvas.KEY_NUM5:
			if (hasCurrentItem()) {
				state = 2;
				shown = false;
			}
			break;
		case -2:
		case Canvas.KEY_NUM8:
			super.handleKey(pendingCommand);
			break;
		case Canvas.KEY_NUM4:
		case -3:
			super.handleKey(pendingCommand);
			break;
		case -4:
		case Canvas.KEY_NUM6:
			super.handleKey(pendingCommand);
			break;
		}
	}

	private boolean hasCurrentItem() {
		if (currentItemOrNull() != null) {
			return true;
		}
		return false;
	}

	public final void release() {
		super.release();
	}

	/**
	 * Left empty, so ItemPanel navigation is reached only through the super.handleKey calls in
	 * handleInput.
	 */
	public final void handleKey(int keyCode) {
	}

	public final void paint(Graphics g) {
		if (shown) {
			super.paint(g);
		}
	}

	public final Item currentEntry() {
		// Builds a new Item around the selected ItemInfo on each call, so callers get a fresh
		// wrapper every time.
		if (hasCurrentItem()) {
			return new Item(
					items[selectedIndex]);
		}
		return null;
	}

	private ItemInfo currentItemOrNull() {
		if (items != null) {
			return items[selectedIndex];
		}
		return null;
	}

	/**
	 * Requires a current item: uses one up, reloads the list, then selects the last entry.
	 */
	public final void useUpSelected() {
		Item entry = currentEntry();
		GameCanvas.inventory.removeItem(
				entry.info.itemId, 1);
		// The list is rebuilt after the removal and may be shorter, so the cursor is moved to the
		// last entry of the reloaded array.
		loadItems(0);
		if (items != null) {
			selectedIndex = items.length - 1;
		}
	}

}
