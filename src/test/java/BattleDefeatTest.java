import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J9 defeat: the hero falls to the bandit; the closing text, then the main menu. */
public class BattleDefeatTest {

    @Test
    public void defeatShowsTheClosingTextThenTheMainMenu() throws Exception {
        GameHarness.newGame();
        GameHarness.walk(GameHarness.RIGHT, () -> GameHarness.heroValue(2) >= 248);
        GameHarness.walk(GameHarness.UP, () -> GameHarness.heroValue(3) <= 90);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the battle", () -> GameHarness.state() == 6, 30000);
        Object battle = GameHarness.get("battle");
        GameHarness.call(((Object[]) GameHarness.get("party"))[0], "setHp", 1);
        // Attacks until a monster's hit (never less than 1) ends the hero.
        while (true) {
            GameHarness.waitFor("the hero's turn or the defeat", () -> GameHarness.num(battle, "state") == 4
                    || GameHarness.num(battle, "state") == 9 && GameHarness.num(GameHarness.getField(battle, "actionMenu"), "state") == 2, 30000);
            if (GameHarness.num(battle, "state") == 4)
                break;
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFor("the target choice", () -> GameHarness.num(GameHarness.getField(battle, "actionMenu"), "state") == 4);
            GameHarness.press(GameHarness.FIRE);
        }
        Object text = GameHarness.getField(battle, "defeatText");
        GameHarness.waitFor("the closing text", () -> (Boolean) GameHarness.getField(text, "active"));
        Thread.sleep(500);
        assertEquals(6, GameHarness.state());
        // The right soft key first shows the whole text, then closes it.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the main menu", () -> GameHarness.state() == 3 && GameHarness.get("mainMenu") != null);
        assertNull(GameHarness.get("stage"));
        assertNull(GameHarness.get("battle"));
    }
}
