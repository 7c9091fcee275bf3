import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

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
        assertEquals(1, java.lang.reflect.Array.getLength(GameHarness.get("party")));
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

    /** A stage without a tile map (map id -1): it draws, and the hero walks with the camera on him. */
    @Test
    public void j8StageWithoutATileMap() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[6]).putInt(0).putInt(-1).putInt(0); // no title, map -1, no entries
        b.putInt(1).putInt(1).putInt(40).putInt(60).put((byte) 0); // the hero (class 1) at 40,60
        b.putInt(8).putInt(0).putInt(0).putInt(8).putInt(0).putInt(0); // no texts, no scripts
        ClassLoader loader = GameHarness.canvas().getClass().getClassLoader();
        Object stage = loader.loadClass("Level").getConstructor(byte[].class, loader.loadClass("DataFile"))
                .newInstance(Arrays.copyOf(b.array(), b.position()), GameHarness.get("data"));
        GameHarness.call(stage, "selectSprite", GameHarness.get("playerType"));
        GameHarness.call(stage, "draw", Image.createImage(240, 320).getGraphics());
        GameHarness.canvas().getClass().getField("stage").set(null, stage);

        GameHarness.walk(GameHarness.RIGHT, () -> GameHarness.heroValue(2) >= 70);
        assertEquals(60, GameHarness.heroValue(3));
    }
}
