/*
 * Checks the main menu's third entry: holding fire on it must make the MIDlet send a platform
 * request and then end. The host only records the request in its log. So an appender on the
 * MicroEmulator logger copies every log message into a list, and the test waits first for the
 * MIDlet context to be gone with destroyed set, then for a logged line about handling a URL.
 */
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** J4: 更多游戏 — the platformRequest reaches the host (which only logs it), then the MIDlet ends. */
public class MoreGamesTest {

    @Test
    public void moreGamesRequestsAndEnds() throws Exception {
        // Vector synchronizes each add, and the appender may be called while the test is reading
        // the list.
        final List<String> log = new Vector<String>();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.add(String.valueOf(event.getMessage()));
            }
        });

        // toMenu leaves entry 1 highlighted, so two RIGHT presses reach entry 3.
        GameHarness.toMenu();

        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("更多游戏", () -> GameHarness.num(GameHarness.get("mainMenu"), "selectedItem") == 3);

        GameHarness.hold(GameHarness.FIRE);
        GameHarness.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(GameHarness.midlet()) == null
                && ((Boolean) GameHarness.getField(GameHarness.midlet(), "destroyed")).booleanValue());
        // The log is searched after the MIDlet is destroyed. The request text only has to appear
        // in some message.
        GameHarness.waitFor("the platform request", () -> {
            for (String m : log)
                if (m.contains("handle the following URL"))
                    return true;
            return false;
        });
        assertTrue(((Boolean) GameHarness.getField(GameHarness.midlet(), "destroyed")).booleanValue());
    }
}
