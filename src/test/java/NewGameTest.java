import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J5 and J6 on one game: a new game loads the first stage; the hero walks, and is stopped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @Test
    public void j5NewGameShowsTheFirstStage() throws Exception {
        GameHarness.newGame();
        assertFalse((Boolean) GameHarness.get("loading"));
        assertEquals("青石村", GameHarness.getField(GameHarness.get("stage"), "title"));
        assertEquals(88, GameHarness.heroValue(2));
        assertEquals(100, GameHarness.heroValue(3));
        assertEquals(1, java.lang.reflect.Array.getLength(GameHarness.get("maps")));
    }

    @Test
    public void j6BlockingActorStopsTheHero() throws Exception {
        // Right until below the elder (120,72), then up into him.
        GameHarness.walk(GameHarness.RIGHT, () -> GameHarness.heroValue(2) >= 112);
        assertEquals(3, GameHarness.getField(GameHarness.hero(), "direction"));
        GameHarness.waitFor("the hero to stand", () -> GameHarness.num(GameHarness.hero(), "animGroup") == 0);

        GameHarness.walk(GameHarness.UP, () -> GameHarness.num(GameHarness.hero(), "animGroup") == 1);
        GameHarness.walkUntilStopped(GameHarness.UP);
        assertEquals(0, GameHarness.getField(GameHarness.hero(), "direction"));
        assertTrue("moved up", GameHarness.heroValue(3) < 100);
        assertTrue("stopped below the elder's box", GameHarness.heroValue(3) - 12 >= 72);
    }

    @Test
    public void j7WallStopsTheHeroAndTheMapScrolls() throws Exception {
        Object map = GameHarness.getField(GameHarness.get("stage"), "tileMap");
        GameHarness.walkUntilStopped(GameHarness.RIGHT);
        // The right border wall is the column from x 304; the hero's wall box reaches x + 7.
        assertTrue("walked right", GameHarness.heroValue(2) > 200);
        assertTrue("stopped at the wall", GameHarness.heroValue(2) + 7 <= 304);
        assertEquals(-80, GameHarness.getField(map, "offsetX"));
    }
}
