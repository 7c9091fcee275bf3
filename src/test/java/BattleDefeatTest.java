import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J9 defeat: the hero falls to the bandit; the closing text, then the main menu. */
public class BattleDefeatTest {

    static int num(Object o, String field) throws Exception {
        return ((Integer) GameHarness.getField(o, field)).intValue();
    }

    @Test
    public void defeatShowsTheClosingTextThenTheMainMenu() throws Exception {
        GameHarness.newGame();
        Object hero = GameHarness.call(GameHarness.get("stage"), "findPlayer");
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.waitFor("the hero below the bandit", () -> (Integer) GameHarness.call(hero, "getValue", 2) >= 248);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.hold(GameHarness.UP);
        GameHarness.waitFor("the hero at the bandit", () -> (Integer) GameHarness.call(hero, "getValue", 3) <= 90);
        GameHarness.release(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the battle", () -> GameHarness.state() == 6, 30000);
        Object battle = GameHarness.get("battle");
        GameHarness.call(((Object[]) GameHarness.get("maps"))[0], "setHp", 1);
        // Attacks until a monster's hit (never less than 1) ends the hero.
        while (true) {
            GameHarness.waitFor("the hero's turn or the defeat", () -> num(battle, "state") == 4
                    || num(battle, "state") == 9 && num(GameHarness.getField(battle, "actionMenu"), "state") == 2, 30000);
            if (num(battle, "state") == 4)
                break;
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFor("the target choice", () -> num(GameHarness.getField(battle, "actionMenu"), "state") == 4);
            GameHarness.press(GameHarness.FIRE);
        }
        Object text = GameHarness.getField(battle, "hud");
        GameHarness.waitFor("the closing text", () -> (Boolean) GameHarness.getField(text, "active"));
        Thread.sleep(500);
        assertEquals(6, GameHarness.state());
        // The right soft key first shows the whole text, then closes it.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the main menu", () -> GameHarness.state() == 3 && GameHarness.get("titleScreen") != null);
        assertNull(GameHarness.get("stage"));
        assertNull(GameHarness.get("battle"));
    }
}
