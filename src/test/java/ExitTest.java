import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J4: 退出游戏 — dialog (right does not move the selection under it), -7 closes it, dialog again, exit screen, then the MIDlet is destroyed. */
public class ExitTest {

    private static boolean menuFlag(String field) throws Exception {
        return ((Boolean) GameHarness.getField(GameHarness.get("mainMenu"), field)).booleanValue();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameHarness.toMenu();

        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor("退出游戏", () -> GameHarness.num(GameHarness.get("mainMenu"), "selectedItem") == 7);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialog", () -> menuFlag("showDialog"));
        // The selection stays under the open dialog.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(7, GameHarness.num(GameHarness.get("mainMenu"), "selectedItem"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the dialog to close", () -> !menuFlag("showDialog"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialog", () -> menuFlag("showDialog"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the exit screen", () -> menuFlag("confirmExit"));

        // Only pressed: the MIDlet is gone before a release could reach it.
        GameHarness.hold(GameHarness.FIRE);
        GameHarness.waitFor("the MIDlet to be destroyed",
                () -> ((Boolean) GameHarness.getField(GameHarness.midlet(), "destroyed")).booleanValue());
        // The host took the MIDlet out (notifyDestroyed) and carried on: this JVM is still here.
        GameHarness.waitFor("the host to drop the MIDlet", () -> MIDletBridge.getMIDletContext(GameHarness.midlet()) == null);
        assertNull(MIDletBridge.getMIDletContext(GameHarness.midlet()));
        assertEquals(true, GameHarness.getField(GameHarness.midlet(), "destroyed"));
    }
}
