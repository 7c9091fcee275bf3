import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * J2, J3 and J14 on one MIDlet, run in name order; every test after the first starts and ends on
 * the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    /** An int field of the main menu (GameCanvas.mainMenu). */
    private static int menu(String field) throws Exception {
        return GameHarness.num(GameHarness.get("mainMenu"), field);
    }

    private static void waitMenu(final String field, final int value) throws Exception {
        GameHarness.waitFor(field + " " + value, () -> menu(field) == value);
    }

    /** Walks right to a menu entry (1..7). */
    private static void select(int item) throws Exception {
        for (int i = 0; i < 7 && menu("selectedItem") != item; i++)
            GameHarness.press(GameHarness.RIGHT);
        assertEquals(item, menu("selectedItem"));
    }

    /** What MicroEmulator's window does when it is iconified and restored: pauseApp, startApp. */
    private static void hideAndShow() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(GameHarness.midlet());
        access.pauseApp();
        access.startApp();
        GameHarness.waitFor("the pause screen", () -> GameHarness.state() == 100);
    }

    /** J14 on the intro: pause, fire goes back to the sound question; then sound on, main menu. */
    @Test
    public void a_pauseOnIntro() throws Exception {
        GameHarness.start();
        GameHarness.waitFor("the sound question", () -> {
            Object intro = GameHarness.get("introScreen");
            return intro != null && GameHarness.num(intro, "stage") == 1;
        });

        hideAndShow();
        assertEquals(0, GameHarness.get("previousState"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the intro again", () -> GameHarness.state() == 0);
        assertEquals(1, GameHarness.getField(GameHarness.get("introScreen"), "stage"));

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the main menu", () -> GameHarness.state() == 3 && GameHarness.get("mainMenu") != null);
        assertEquals(3, GameHarness.get("volume"));
    }

    /** J2: left/right wrap over the 7 entries; the sound entry sets volume 0 and 3. */
    @Test
    public void b_navigationAndSound() throws Exception {
        assertEquals(1, menu("selectedItem"));
        GameHarness.press(GameHarness.LEFT);
        waitMenu("selectedItem", 7);
        GameHarness.press(GameHarness.RIGHT);
        waitMenu("selectedItem", 1);

        select(4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("volume 0", () -> ((Integer) GameHarness.get("volume")).intValue() == 0);
        assertNull(GameHarness.get("music"));

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("volume 3", () -> ((Integer) GameHarness.get("volume")).intValue() == 3);
        assertNotNull(GameHarness.get("music"));
        assertEquals(0xe000000, GameHarness.get("musicId"));
        assertEquals(0, menu("state"));
    }

    /** J3: help is longer than its box and scrolls; about opens; -7 returns to the menu. */
    @Test
    public void c_helpAndAbout() throws Exception {
        select(5);
        GameHarness.press(GameHarness.FIRE);
        waitMenu("state", 5);
        int total = menu("totalLines");
        int visible = menu("visibleLines");
        assertTrue("help has " + total + " lines for " + visible + " rows", total > visible);

        GameHarness.press(GameHarness.DOWN);
        waitMenu("scrollOffset", 1);
        for (int i = 0; i < total; i++)
            GameHarness.press(GameHarness.DOWN);
        waitMenu("scrollOffset", total - visible);
        GameHarness.press(GameHarness.UP);
        waitMenu("scrollOffset", total - visible - 1);

        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitMenu("state", 0);
        assertEquals(0, menu("scrollOffset"));

        select(6);
        GameHarness.press(GameHarness.FIRE);
        waitMenu("state", 6);
        assertTrue(menu("totalLines") > 0);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitMenu("state", 0);
    }

    /** J14 on the main menu: pause drops the music, fire resumes the menu and restarts it. */
    @Test
    public void d_pauseOnMainMenu() throws Exception {
        assertEquals(3, GameHarness.get("volume"));
        hideAndShow();
        assertNull(GameHarness.get("music"));

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the main menu", () -> GameHarness.state() == 3);
        assertNotNull(GameHarness.get("music"));
        assertEquals(6, menu("selectedItem"));
        assertEquals(0, menu("state"));
    }
}
