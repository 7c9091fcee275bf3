/*
 * Exercises the save menu opened from the system tab, on one MIDlet and in name order. The static
 * saved carries the expected state between tests. snapshot() reads every value a save keeps into
 * one string, so a save and load round trip is checked by comparing two strings. The first test
 * saves to slot 0, changes all those values, moves to the second stage and loads back. Later tests
 * overwrite slot 0, toggle the sound, leave to the main menu, and after GameHarness.restart
 * continue from slot 0. Each test starts on the screen the previous one ended on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J11 and J12 on one MIDlet, in name order: save from the system menu, change the game, load it
 * back; overwrite asks first; the sound entry; back to the main menu; then `mid` started anew on
 * the same record stores continues the save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * ITEMS and ITEMS + 1 are two different items. STAGE1 is where the save is made, and STAGE2 is
     * the stage the game is moved to before loading.
     */
    private static final int ITEMS = 0x0B000000, STAGE1 = 0x12000002, STAGE2 = 0x12000003;
    /**
     * Static because JUnit 4 makes a new instance per test method. The last test compares against
     * the value set in b_overwriteAsksFirst.
     */
    private static String saved;

    /**
     * The first party member's stats object, which receives the level, hp, mp and exp changes.
     */
    private static Object stats() throws Exception {
        return Array.get(GameHarness.get("party"), 0);
    }

    /**
     * An int field of the save menu. The tests show mode 0 is the option list, mode 1 the save
     * slots and mode 2 the load slots.
     */
    private static int menu(String field) throws Exception {
        return GameHarness.num(GameHarness.get("saveMenu"), field);
    }

    private static Object menuField(String field) throws Exception {
        return GameHarness.getField(GameHarness.get("saveMenu"), field);
    }

    /** Everything a save keeps, as one line. */
    private static String snapshot() throws Exception {
        // The order of fields is fixed, so equal games give equal strings, and any value a save
        // misses or restores wrongly makes them differ. getValue 2 and 3 are the hero's position
        // and 13 his facing.
        StringBuilder s = new StringBuilder();
        Object h = GameHarness.hero();
        s.append("stage ").append(GameHarness.get("stageId")).append(" coins ").append(GameHarness.get("coins"))
                .append(" quest ").append(GameHarness.get("questTextId"));
        s.append(" hero ").append(GameHarness.call(h, "getValue", 2)).append(',').append(GameHarness.call(h, "getValue", 3))
                .append(" facing ").append(GameHarness.call(h, "getValue", 13));
        Object p = stats();
        for (String f : new String[] { "level", "hp", "mp", "exp" })
            s.append(' ').append(f).append(' ').append(GameHarness.getField(p, f));
        for (Object skill : (Vector<?>) GameHarness.getField(p, "shownSkills"))
            s.append(" skill ").append(GameHarness.getField(skill, "id")).append('/').append(GameHarness.getField(skill, "grade"))
                    .append('/').append(GameHarness.getField(skill, "level"));
        Object bag = GameHarness.get("inventory");
        // Scans inventory slots 0 to 499 and skips empty ones, recording the slot index, item id
        // and count of each held item.
        for (int i = 0; i < 500; i++) {
            Object item = GameHarness.call(bag, "getItem", i);
            if (item != null)
                s.append(" item ").append(i).append(':').append(GameHarness.getField(item, "itemId")).append('x')
                        .append(GameHarness.call(bag, "getCount", i));
        }
        s.append(" flags ").append(java.util.Arrays.toString((boolean[]) GameHarness.get("flags")));
        s.append(" vars ").append(java.util.Arrays.toString((int[]) GameHarness.get("counters")));
        return s.toString();
    }

    private static void set(String field, Object value) throws Exception {
        // GameCanvas is loaded through the MIDlet's class loader so the field written is the one
        // the running game reads. Field.set unboxes the Integer or Boolean into the primitive
        // field.
        GameHarness.midlet().getClass().getClassLoader().loadClass("GameCanvas").getField(field).set(null, value);
    }

    /** Waits for a message box with this text, then closes it with fire. */
    private static void message(final String text) throws Exception {
        GameHarness.waitFor(text, () -> text.equals(GameHarness.message()));
        GameHarness.press(GameHarness.FIRE);
        // Waits until the box reports idle, so the next key reaches the menu and not the closing
        // box.
        GameHarness.waitFor("the message to close", () -> (Boolean) GameHarness.call(GameHarness.get("messageBox"), "isIdle"));
    }

    /** From the map: -7, down to 系统, fire. */
    private static void openSystemMenu() throws Exception {
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the tab menu", () -> GameHarness.state() == 10);
        // Four DOWN presses reach tab 4 only if the tab menu opens on tab 0 each time, which the
        // assertion checks.
        for (int i = 0; i < 4; i++)
            GameHarness.press(GameHarness.DOWN);
        assertEquals(4, GameHarness.getField(GameHarness.get("selectMenu"), "selectedTab"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the system menu", () -> GameHarness.state() == 13);
    }

    private static void walk(int key, final int axis, final int target) throws Exception {
        GameHarness.walk(key, () -> GameHarness.heroValue(axis) >= target);
        // The half-second pause gives the hero time to stop before the next step or key.
        Thread.sleep(500);
    }

    /** J11: save into the empty slot 0, change the game, load slot 0: every saved value is back. */
    @Test
    public void a_saveChangeAndLoad() throws Exception {
        // Every value in the snapshot is moved off its new-game default before saving, so a load
        // that left any of them at the default fails the comparison.
        GameHarness.newGame();
        Object p = stats();
        GameHarness.call(p, "setLevel", 3);
        GameHarness.call(p, "refreshSkills");
        GameHarness.call(p, "addExp", 7);
        GameHarness.call(p, "addHp", -25);
        GameHarness.call(p, "addMp", -5);
        set("coins", 250);
        set("questTextId", 1);
        GameHarness.call(GameHarness.get("inventory"), "addItem", ITEMS, 3);
        GameHarness.call(GameHarness.get("inventory"), "addItem", ITEMS + 1, 2);
        ((boolean[]) GameHarness.get("flags"))[0] = true;
        ((int[]) GameHarness.get("counters"))[2] = 1;
        walk(GameHarness.RIGHT, 2, 104);

        openSystemMenu();
        // The first option is save (mode 1), and slot 0 has no stats yet.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, menu("mode"));
        assertNull(((Object[]) menuField("slotStats"))[0]);
        // Taken before the confirming fire, so it records the state that gets written.
        saved = snapshot();
        // An empty slot is written at once, with no overwrite question.
        GameHarness.press(GameHarness.FIRE);
        message("存档完毕");
        assertFalse((Boolean) menuField("confirming"));
        assertNotNull(((Object[]) menuField("slotStats"))[0]);
        assertEquals(3, ((int[]) menuField("slotLevels"))[0]);
        // The first right soft press leaves the slot list and the second leaves the system menu,
        // back to the tab menu.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the tab menu", () -> GameHarness.state() == 10);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the map", () -> GameHarness.state() == 4);

        // Walk, spend gold, use an item, change the quest row, flags, variables and level, go to the hill.
        walk(GameHarness.DOWN, 3, 116);
        set("coins", 5);
        set("questTextId", 2);
        GameHarness.call(GameHarness.get("inventory"), "removeItem", ITEMS, 1);
        GameHarness.call(p, "addHp", 30);
        ((boolean[]) GameHarness.get("flags"))[0] = false;
        ((boolean[]) GameHarness.get("flags"))[7] = true;
        ((int[]) GameHarness.get("counters"))[2] = 9;
        GameHarness.call(p, "setLevel", 1);
        GameHarness.call(p, "refreshSkills");
        set("stageId", STAGE2);
        set("startPosition", (340 << 16) | 40);
        set("pendingLoad", true);
        // The fields set above switch the game to STAGE2. startPosition packs y 340 into the high
        // 16 bits and x 40 into the low ones, and pendingLoad starts the load. The wait also needs
        // menusLocked false before the system menu is opened.
        GameHarness.waitFor("the hill", () -> !(Boolean) GameHarness.get("pendingLoad") && GameHarness.state() == 4
                && !(Boolean) GameHarness.get("menusLocked"));
        // Shows at least one saved value really changed before the load.
        assertNotEquals(saved, snapshot());

        openSystemMenu();
        // The second option is load, mode 2. Loading a used slot asks first, then passes through
        // state 19 before the map returns.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, menu("mode"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue((Boolean) menuField("confirming"));
        assertEquals("确定读取存档", menuField("dialogText"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the load", () -> GameHarness.state() == 19);
        // A stage load can be slow, so this wait gets a 30000 ms limit.
        GameHarness.waitFor("the map", () -> GameHarness.state() == 4 && !(Boolean) GameHarness.get("loading"), 30000);
        assertEquals(saved, snapshot());
        // The load must also carry the game back from STAGE2 to STAGE1.
        assertTrue(saved.startsWith("stage " + STAGE1));

        // Play goes on: the hero walks from where he was saved.
        walk(GameHarness.RIGHT, 2, 120);
    }

    /** J11: a used slot asks 确定覆盖存档 before it is written; an empty one cannot be loaded. */
    @Test
    public void b_overwriteAsksFirst() throws Exception {
        // Level 4 makes the overwrite visible as slotLevels[0] going from 3 to 4.
        GameHarness.call(stats(), "setLevel", 4);
        openSystemMenu();
        GameHarness.press(GameHarness.FIRE);
        saved = snapshot();
        // Slot 0 is in use, so this fire only asks. The old level 3 stays until the confirming
        // fire.
        GameHarness.press(GameHarness.FIRE);
        assertTrue((Boolean) menuField("confirming"));
        assertEquals("确定覆盖存档", menuField("dialogText"));
        assertEquals(3, ((int[]) menuField("slotLevels"))[0]);
        GameHarness.press(GameHarness.FIRE);
        message("存档完毕");
        assertEquals(4, ((int[]) menuField("slotLevels"))[0]);

        // Back from the save slots to the option list, then down to load.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, menu("mode"));
        // Slot 1 is empty: loading it only shows a message and leaves the menu in mode 2 without a
        // confirmation.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        message("无存档读取");
        assertFalse((Boolean) menuField("confirming"));
        assertEquals(2, menu("mode"));
    }

    /** J11: 关闭声音 / 开启声音 toggles the music volume between 0 and 3. */
    @Test
    public void c_soundToggle() throws Exception {
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, menu("mode"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(3, menu("option"));
        assertEquals(0, GameHarness.get("volume"));
        // Each fire on the sound option flips the volume between 0 and 3 at once, with nothing to
        // confirm.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, GameHarness.get("volume"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, GameHarness.get("volume"));
    }

    /** J11: 回主菜单 asks first, then leaves through state 20 to the main menu. */
    @Test
    public void d_backToMainMenu() throws Exception {
        // One more DOWN reaches the return-to-main-menu option. It asks first, and the state stays
        // 13 while the dialog is open.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("确定回主菜单", menuField("dialogText"));
        assertEquals(13, GameHarness.state());
        // Confirming passes through state 20 to the main menu (state 3), and the stage is set to
        // null.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the way out", () -> GameHarness.state() == 20);
        GameHarness.waitFor("the main menu", () -> GameHarness.state() == 3 && GameHarness.get("mainMenu") != null);
        assertNull(GameHarness.get("stage"));
    }

    /** J12: `mid` started anew keeps the saves; 继续游戏 lists them and loads slot 0 after a confirm. */
    @Test
    public void e_continueAfterRestart() throws Exception {
        // restart starts the MIDlet anew on the same record stores, so the slot written above must
        // still be there.
        GameHarness.restart();
        GameHarness.toMenu();
        // Main menu entry 2 lists the saves (state 2), and slot 0 shows level 4 from the
        // overwrite.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        Object menu = GameHarness.get("mainMenu");
        assertEquals(2, GameHarness.getField(menu, "state"));
        assertEquals(4, ((int[]) GameHarness.getField(menu, "saveLevels"))[0]);
        // Slot 1 is still empty, so it only gives the no-save message.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        message("无存档读取");
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("确定读取存档", GameHarness.getField(menu, "dialogText"));
        GameHarness.press(GameHarness.FIRE);
        // A load started from the main menu passes through state 18, while one from the system
        // menu passes through 19.
        GameHarness.waitFor("the load", () -> GameHarness.state() == 18);
        GameHarness.waitFor("the map", () -> GameHarness.state() == 4 && !(Boolean) GameHarness.get("loading"), 30000);
        // Compares with the snapshot from b_overwriteAsksFirst, the last save made.
        assertEquals(saved, snapshot());
        walk(GameHarness.DOWN, 3, 140);
    }
}
