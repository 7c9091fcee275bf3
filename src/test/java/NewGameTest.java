import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J5 and J6 on one game: a new game loads the first stage; the hero walks, and is stopped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    static Object hero() throws Exception {
        return GameHarness.call(GameHarness.get("stage"), "findPlayer");
    }

    static int value(int code) throws Exception {
        return ((Integer) GameHarness.call(hero(), "getValue", code)).intValue();
    }

    /** Holds a key until the hero stands still for a second, then releases it. */
    static void walkUntilStopped(int key) throws Exception {
        GameHarness.hold(key);
        int[] last = { -1, -1 };
        long[] since = { System.currentTimeMillis() };
        GameHarness.waitFor("the hero to stop", () -> {
            if (value(2) != last[0] || value(3) != last[1]) {
                last[0] = value(2);
                last[1] = value(3);
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1000;
        });
        GameHarness.release(key);
    }

    @Test
    public void j5NewGameShowsTheFirstStage() throws Exception {
        GameHarness.newGame();
        assertFalse((Boolean) GameHarness.get("loading"));
        assertEquals("青石村", GameHarness.getField(GameHarness.get("stage"), "title"));
        assertEquals(88, value(2));
        assertEquals(100, value(3));
        assertEquals(1, java.lang.reflect.Array.getLength(GameHarness.get("maps")));
    }

    @Test
    public void j6BlockingActorStopsTheHero() throws Exception {
        // Right until below the elder (120,72), then up into him.
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.waitFor("the hero under the elder", () -> value(2) >= 112);
        GameHarness.release(GameHarness.RIGHT);
        assertEquals(3, GameHarness.getField(hero(), "direction"));
        GameHarness.waitFor("the hero to stand", () -> ((Integer) GameHarness.getField(hero(), "animGroup")) == 0);

        GameHarness.hold(GameHarness.UP);
        GameHarness.waitFor("the walk animation", () -> ((Integer) GameHarness.getField(hero(), "animGroup")) == 1);
        GameHarness.release(GameHarness.UP);
        walkUntilStopped(GameHarness.UP);
        assertEquals(0, GameHarness.getField(hero(), "direction"));
        assertTrue("moved up", value(3) < 100);
        assertTrue("stopped below the elder's box", value(3) - 12 >= 72);
    }

    @Test
    public void j7WallStopsTheHeroAndTheMapScrolls() throws Exception {
        Object map = GameHarness.getField(GameHarness.get("stage"), "tileMap");
        walkUntilStopped(GameHarness.RIGHT);
        // The right border wall is the column from x 304; the hero's wall box reaches x + 7.
        assertTrue("walked right", value(2) > 200);
        assertTrue("stopped at the wall", value(2) + 7 <= 304);
        assertEquals(-80, GameHarness.getField(map, "offsetX"));
    }
}
