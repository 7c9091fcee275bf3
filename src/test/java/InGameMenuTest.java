/*
 * Drives the in-game tab menu with GameHarness key presses and reads its state by reflection. The
 * tests run in name order, and each one relies on the screen the previous one left. The first test
 * starts a new game and opens each tab from the tab menu (state 10) and returns. The second adds
 * two healing items and uses both on a wounded hero. The third raises the hero to level 3 and
 * steps through the skill list. Each test ends back on the map (state 4), where the next one
 * begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J10: the in-game menu (-7 on the map) and its tabs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {

    /**
     * Polls GameHarness.state() until it equals s, so a screen change the game makes after a key
     * press is awaited rather than asserted at once.
     */
    private static void waitState(final int s) throws Exception {
        GameHarness.waitFor("state " + s, () -> GameHarness.state() == s);
    }

    /** Opens the tab (the cursor on it) with fire, checks the state it leads to. */
    private static void openAndClose(int state) throws Exception {
        // Fire opens the highlighted tab, and the right soft key closes it. State 10 must be back
        // before the caller presses DOWN for the next tab.
        GameHarness.press(GameHarness.FIRE);
        waitState(state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(10);
    }

    private static Object menu() throws Exception {
        // Null once the tab menu has closed, which the first test asserts after leaving it.
        return GameHarness.get("selectMenu");
    }

    @Test
    public void a_menuVisitsEveryTabAndCloses() throws Exception {
        GameHarness.newGame();
        // From the map the right soft key opens the tab menu with tab 0 highlighted, as the later
        // selectedTab checks assume.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(10);

        openAndClose(8); // 状态
        // Each DOWN moves the highlight by one: tabs 0 to 4 are status, skills, bag, quests and
        // system.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.getField(menu(), "selectedTab"));
        openAndClose(7); // 技能
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // 背包, empty: no list, and fire asks nothing
        waitState(11);
        // With an empty inventory the panel keeps items null, and a second fire must not start the
        // use confirmation.
        assertNull(GameHarness.getField(GameHarness.get("itemPanel"), "items"));
        GameHarness.press(GameHarness.FIRE);
        assertFalse((Boolean) GameHarness.getField(GameHarness.get("itemPanel"), "confirming"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(10);

        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // 任务: row 0 of the quest table
        // The quest tab opens a message box rather than a panel, and closing it returns straight
        // to state 10, not to the map.
        GameHarness.waitFor("the quest text", () -> GameHarness.message() != null);
        assertEquals("尚无任务。", GameHarness.message());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the message to close", () -> GameHarness.message() == null);
        assertEquals(10, GameHarness.state());

        GameHarness.press(GameHarness.DOWN);
        // Four DOWN presses from tab 0 have reached the system tab, index 4.
        assertEquals(4, GameHarness.getField(menu(), "selectedTab"));
        GameHarness.press(GameHarness.FIRE); // 系统
        waitState(13);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(10);

        GameHarness.press(GameHarness.DOWN); // wraps to 状态
        assertEquals(0, GameHarness.getField(menu(), "selectedTab"));
        // The right soft key on the tab menu itself leaves it for the map (state 4) and clears
        // selectMenu, so the next test starts on the map.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(4);
        assertNull(menu());
    }

    @Test
    public void b_usingAnItemHealsAndUsesItUp() throws Exception {
        Object hero = ((Object[]) GameHarness.get("party"))[0];
        GameHarness.call(GameHarness.get("inventory"), "addItem", 0x0B000000, 2); // 金疮药, HP 30
        int max = (Integer) GameHarness.call(hero, "maxHp");
        // 50 below max means the first item (30) leaves max - 20, and the second would pass max,
        // so its heal is expected to stop at max.
        GameHarness.call(hero, "setHp", max - 50);

        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(10);
        // UP wraps backwards over the five tabs: 0, then 4, 3, 2, which is the bag.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP); // 背包
        GameHarness.press(GameHarness.FIRE);
        waitState(11);
        Object panel = GameHarness.get("itemPanel");
        // itemCounts[0] is the stack of the first listed item, the two just added.
        assertEquals(2, ((int[]) GameHarness.getField(panel, "itemCounts"))[0]);

        // The first fire only asks for confirmation, and the second uses the item.
        GameHarness.press(GameHarness.FIRE);
        assertTrue((Boolean) GameHarness.getField(panel, "confirming"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the heal message", () -> GameHarness.message() != null);
        assertEquals("苏不鸣回复了精:30 神:0", GameHarness.message());
        // HP goes from max - 50 to max - 20, and the stack from 2 to 1.
        assertEquals(max - 20, GameHarness.getField(hero, "hp"));
        assertEquals(1, ((int[]) GameHarness.getField(panel, "itemCounts"))[0]);

        GameHarness.press(GameHarness.FIRE); // closes the message
        GameHarness.waitFor("the message to close", () -> GameHarness.message() == null);
        // Confirm and use again. When the last item is used, the panel drops its list and items
        // becomes null.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the last one used", () -> GameHarness.getField(panel, "items") == null);
        assertEquals(max, GameHarness.getField(hero, "hp"));
        // Fire once more, as after the first use, before the soft keys leave the panel and then
        // the tab menu.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(10);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(4);
    }

    @Test
    public void c_skillListMovesSelectionAndDescription() throws Exception {
        Object hero = ((Object[]) GameHarness.get("party"))[0];
        // Level 3 plus refreshSkills gives three skill entries, which the length check relies on.
        GameHarness.call(hero, "setLevel", 3);
        GameHarness.call(hero, "refreshSkills");

        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(10);
        GameHarness.press(GameHarness.DOWN); // 技能
        GameHarness.press(GameHarness.FIRE);
        waitState(7);
        Object panel = GameHarness.get("skillPanel");
        Object[] entries = (Object[]) GameHarness.getField(panel, "entries");
        assertEquals(3, entries.length);
        Object block = GameHarness.getField(panel, "textBlock");
        // The first description fits in lines[0][0], while the second is compared with all of
        // lines[0] joined, since it may span several pieces.
        String first = ((String[][]) GameHarness.getField(block, "lines"))[0][0];
        assertEquals(GameHarness.getField(entries[0], "description"), first);

        // Moving the selection rewrites the text block with the newly selected skill's
        // description.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.getField(panel, "selectedIndex"));
        String second = String.join("", ((String[][]) GameHarness.getField(block, "lines"))[0]);
        assertEquals(GameHarness.getField(entries[1], "description"), second);
        assertNotEquals(first, second);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN); // stops at the last
        assertEquals(2, GameHarness.getField(panel, "selectedIndex"));
        // UP from the last entry steps back to 1. Unlike the tab menu, this list stops at its ends
        // instead of wrapping.
        GameHarness.press(GameHarness.UP);
        assertEquals(1, GameHarness.getField(panel, "selectedIndex"));

        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(10);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(4);
    }
}
