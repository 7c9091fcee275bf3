import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** J1: intro, sound question, main menu. */
public class StartTest {

    @Test
    public void soundOnLeadsToMainMenu() throws Exception {
        GameHarness.start();

        // The sound question is stage 1 of the intro screen; a key before it is dropped.
        GameHarness.waitFor("the sound question", () -> {
            Object intro = GameHarness.get("introScreen");
            return intro != null && GameHarness.num(intro, "stage") == 1;
        });

        GameHarness.press(GameHarness.LEFT_SOFT);

        GameHarness.waitFor("volume 3", () -> ((Integer) GameHarness.get("volume")).intValue() == 3);
        GameHarness.waitFor("the main menu", () -> GameHarness.state() == 3
                && GameHarness.get("mainMenu") != null);
        assertEquals(3, GameHarness.get("volume"));
        assertNotNull(GameHarness.get("mainMenu"));
    }
}
