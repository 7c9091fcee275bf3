/*
 * Tests the game's script commands in two ways. First it reaches the shipped stage scripts by
 * walking and pressing keys. Then it builds small command blobs here and puts them straight into
 * GameCanvas.scripts. blob() writes the byte layout handed to the ScriptRunner constructor.
 * start() fills the first free script slot, and run() waits until every slot is null again before
 * the assertions. The tests share one MIDlet in name order: a to d leave the hero on the village
 * map, whose elder and bandit the blob tests use, and z runs last because its command ends the
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * J7 and J8 from the keys on the shipped stages (elder 901, signpost 904, doors 905 and 911), J14
 * on the map, then rules of runScript's other commands on blobs built here and run in the game's
 * own script slots. One MIDlet, run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    /**
     * ELDER and BANDIT are actor ids for findSpriteById, and POTION is the item the elder gives
     * and takes back.
     */
    private static final int ELDER = 901, BANDIT = 902, POTION = 0x0B000000;
    /**
     * Stage ids compared with stageId to tell that a door has started a load.
     */
    private static final int VILLAGE = 0x12000002, HILL = 0x12000003;

    private static Object stage() throws Exception {
        return GameHarness.get("stage");
    }

    private static Object actor(int type) throws Exception {
        // Looks the actor up on the current stage. The hill test expects null for the elder there.
        return GameHarness.call(stage(), "findSpriteById", type);
    }

    /**
     * Codes used here: 2 and 3 are position, 5 the frame and 13 the facing.
     */
    private static int value(int type, int code) throws Exception {
        return ((Integer) GameHarness.call(actor(type), "getValue", code)).intValue();
    }

    private static int counter(int i) throws Exception {
        return ((int[]) GameHarness.get("counters"))[i];
    }

    private static boolean flag(int i) throws Exception {
        return ((boolean[]) GameHarness.get("flags"))[i];
    }

    private static Object item(int id) throws Exception {
        return GameHarness.call(GameHarness.get("inventory"), "findById", id);
    }

    private static boolean scriptsIdle() throws Exception {
        Object scripts = GameHarness.get("scripts");
        // A finished runner leaves its slot null, so all slots null means no script is running.
        for (int i = 0; i < Array.getLength(scripts); i++)
            if (Array.get(scripts, i) != null)
                return false;
        return true;
    }

    private static void setStatic(String name, int value) throws Exception {
        // setInt on a public static int field of GameCanvas. Reflection throws if the field has
        // another type.
        GameHarness.canvas().getClass().getField(name).setInt(null, value);
    }

    private static String lines(Object pager) throws Exception {
        return String.join("", (String[]) GameHarness.getField(pager, "lines"));
    }

    /** Waits for a message, then closes it with fire. */
    private static void closeMessage(String text) throws Exception {
        GameHarness.waitFor("the message " + text, () -> text.equals(GameHarness.message()));
        GameHarness.press(GameHarness.FIRE);
        // Waits for the text to change rather than for null, because the script may show its next
        // message at once.
        GameHarness.waitFor("the message closed", () -> !text.equals(GameHarness.message()));
    }

    /** Walks up until the elder blocks the hero, then presses fire facing him. */
    private static void talkToElder() throws Exception {
        // A running script may still hold the keys, so walking waits until scripts are idle.
        // walkUntilStopped then leaves the hero facing the elder for fire.
        GameHarness.waitFor("no script running", ScriptTest::scriptsIdle);
        GameHarness.walkUntilStopped(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
    }

    /** J7: the elder's first talk (flag 0 unset), the second (counter 2 below 2), the third. */
    @Test
    public void a_talkToTheElder() throws Exception {
        GameHarness.newGame();
        // x 118 puts the hero just below the elder, who stands at x 120, so walking up runs into
        // his box.
        GameHarness.walk(GameHarness.RIGHT, () -> GameHarness.heroValue(2) >= 118);
        talkToElder();

        GameHarness.waitFor("the alert", () -> {
            Object box = GameHarness.get("alertBox");
            return box != null && !((Boolean) GameHarness.getField(box, "finished")).booleanValue();
        });
        Object box = GameHarness.get("alertBox");
        assertEquals("村长", GameHarness.getField(box, "title"));
        assertEquals("后山近来不太平，你去看看吧。", lines(GameHarness.getField(box, "pager")));
        assertNull(GameHarness.message());
        // The alert reveals its text in steps. Up to five fire presses advance it until finished
        // is set.
        for (int i = 0; i < 5 && !((Boolean) GameHarness.getField(box, "finished")).booleanValue(); i++)
            GameHarness.press(GameHarness.FIRE);
        assertTrue(((Boolean) GameHarness.getField(box, "finished")).booleanValue());

        closeMessage("这包药你带上。");
        GameHarness.waitFor("the item message", () -> "获得金疮药".equals(GameHarness.message()));
        assertNotNull(item(POTION));
        closeMessage("获得金疮药");
        // flash, wait, camera speed and centre, the elder walks up 16 px, camera back on the hero
        closeMessage("村长托付：到后山看看有什么动静。");
        GameHarness.waitFor("the script to end", ScriptTest::scriptsIdle);
        // The first talk sets flag 0, which sends the next talk to the second branch.
        assertTrue(flag(0));
        assertEquals(0xffffff, GameHarness.get("flashColor"));
        assertEquals(4, GameHarness.getField(GameHarness.getField(stage(), "tileMap"), "scrollFrames"));
        // The elder started at y 72 and walked up 16 px, so he is now at y 56.
        assertEquals(120, value(ELDER, 2));
        assertEquals(56, value(ELDER, 3));
        assertEquals(GameHarness.hero(), GameHarness.getField(stage(), "selectedSprite"));
        assertEquals(0x19000001, GameHarness.get("questTextId"));

        // Second talk: counter 2 goes from 0 to 1 and the potion stays.
        talkToElder();
        closeMessage("药你先拿着用吧。");
        assertEquals(1, counter(2));
        assertNotNull(item(POTION));

        // Third talk: the potion is taken back and flag 0 and counter 2 return to their start
        // values, so the elder's talks begin again.
        talkToElder();
        closeMessage("药若是用不上，就还给我吧。");
        closeMessage("失去金疮药");
        GameHarness.waitFor("the script to end", ScriptTest::scriptsIdle);
        assertNull(item(POTION));
        assertFalse(flag(0));
        assertEquals(0, counter(2));
    }

    /** J7: walking onto the signpost's box runs its script. */
    @Test
    public void b_touchTheSignpost() throws Exception {
        GameHarness.walk(GameHarness.RIGHT, () -> GameHarness.heroValue(2) >= 160);
        // Walking down from x 160 until a message appears shows that touching the signpost's box,
        // with no fire, starts its script.
        GameHarness.walk(GameHarness.DOWN, () -> GameHarness.message() != null);
        assertEquals("路牌：北面是村长家，东南通往后山。", GameHarness.message());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the script to end", () -> GameHarness.message() == null && scriptsIdle());
    }

    /** J8: the door east of the wall loads the hill, the hill's door leads back. */
    @Test
    public void c_doorToTheHillAndBack() throws Exception {
        // Walking down from x 290 reaches the door, which sets stageId to HILL. The hill is ready
        // only when loading is false.
        GameHarness.walk(GameHarness.RIGHT, () -> GameHarness.heroValue(2) >= 290);
        GameHarness.walk(GameHarness.DOWN, () -> ((Integer) GameHarness.get("stageId")).intValue() == HILL);
        GameHarness.waitFor("the hill loaded", () -> "后山".equals(GameHarness.getField(stage(), "title"))
                && !((Boolean) GameHarness.get("loading")).booleanValue());
        // The door puts the hero at 40,340 facing 0, and the village's elder is gone.
        assertEquals(40, GameHarness.heroValue(2));
        assertEquals(340, GameHarness.heroValue(3));
        assertEquals(0, GameHarness.heroValue(13));
        assertNull(actor(ELDER));
        // encounterMonsters is filled after the load, so it is polled rather than asserted.
        GameHarness.waitFor("the hill's monsters (44)", () -> ((Vector<?>) GameHarness.get("encounterMonsters")).size() == 2);

        GameHarness.walk(GameHarness.DOWN, () -> ((Integer) GameHarness.get("stageId")).intValue() == VILLAGE);
        GameHarness.waitFor("the village loaded", () -> "青石村".equals(GameHarness.getField(stage(), "title"))
                && !((Boolean) GameHarness.get("loading")).booleanValue());
        // Back in the village the hero stands at 288,340, and the hill's monster list is empty
        // again.
        assertEquals(288, GameHarness.heroValue(2));
        assertEquals(340, GameHarness.heroValue(3));
        assertEquals(0, GameHarness.heroValue(13));
        assertEquals(0, ((Vector<?>) GameHarness.get("encounterMonsters")).size());
    }

    /** J14 on the map: the host hides the canvas, fire resumes the map. */
    @Test
    public void d_pauseOnTheMap() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(GameHarness.midlet());
        // pauseApp followed by startApp, as the emulator window does, shows the pause screen
        // (state 100) and records the map (state 4) as previousState, so fire can return to it.
        access.pauseApp();
        access.startApp();
        GameHarness.waitFor("the pause screen", () -> GameHarness.state() == 100);
        assertEquals(4, GameHarness.get("previousState"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the map", () -> GameHarness.state() == 4);
    }

    // ---- blobs in the format of ScriptRunner's constructor ----

    /** An argument with an explicit type byte (0 literal, 1 local, 2 counter; 0x80 = global operand). */
    private static int[] arg(int type, int value) {
        // blob() writes the type as one byte, then the value as a four-byte little-endian int.
        return new int[] { type, value };
    }

    private static Object[] cmd(int id, Object... args) {
        // The command id comes first, then the arguments. blob() encodes a plain Integer as a
        // literal and a String as a text argument.
        Object[] c = new Object[args.length + 1];
        c[0] = id;
        System.arraycopy(args, 0, c, 1, args.length);
        return c;
    }

    private static int pos(int x, int y) {
        // Packs y into the high 16 bits and x into the low ones: pos(200, 150) is 150 * 65536 +
        // 200 = 9830600.
        return (y << 16) | x;
    }

    /**
     * Layout: four zero bytes, a 16-bit little-endian command count, then for each command a
     * 16-bit id, one byte of argument count and the arguments.
     */
    private static byte[] blob(Object[]... commands) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        out.write(new byte[4], 0, 4);
        out.write(commands.length & 0xff);
        out.write(commands.length >> 8);
        for (Object[] c : commands) {
            int id = (Integer) c[0];
            out.write(id & 0xff);
            out.write(id >> 8);
            // The argument count is one byte, since write(int) keeps only the low 8 bits.
            out.write(c.length - 1);
            for (int i = 1; i < c.length; i++) {
                if (c[i] instanceof String) {
                    // Text arguments are type 3 with a 16-bit byte length and UTF-16LE text. An
                    // empty string writes length 0 and no text, which h_alertWithoutText relies
                    // on.
                    byte[] s = ((String) c[i]).getBytes(StandardCharsets.UTF_16LE);
                    out.write(3);
                    out.write(s.length & 0xff);
                    out.write(s.length >> 8);
                    out.write(s, 0, s.length);
                } else {
                    // Any other argument is a type byte and an int, and a bare Integer is wrapped
                    // as type 0, a literal.
                    int[] a = c[i] instanceof int[] ? (int[]) c[i] : arg(0, (Integer) c[i]);
                    out.write(a[0]);
                    // b is reused for each int, and clear resets its position so putInt writes
                    // bytes 0 to 3.
                    b.clear();
                    out.write(b.putInt(a[1]).array(), 0, 4);
                }
            }
        }
        return out.toByteArray();
    }

    /** Puts a runner of the blob into the first free slot of GameCanvas.scripts, as startScript does. */
    private static Object start(byte[] blob) throws Exception {
        // The classes come from the canvas's class loader, so the runner is built from the same
        // ScriptRunner and Actor the game uses.
        ClassLoader loader = GameHarness.canvas().getClass().getClassLoader();
        Class<?> actorClass = loader.loadClass("Actor");
        Class<?> runnerClass = loader.loadClass("ScriptRunner");
        Object hero = GameHarness.hero();
        // No parent runner, and the hero is passed for both actor parameters.
        Object runner = runnerClass.getConstructor(byte[].class, runnerClass, actorClass, actorClass)
                .newInstance(blob, null, hero, hero);
        // Finding and filling a slot happen under the lock on the GameCanvas class, so any code
        // that takes the same lock sees them as one step.
        synchronized (GameHarness.canvas().getClass()) {
            Object scripts = GameHarness.get("scripts");
            for (int i = 0; i < Array.getLength(scripts); i++) {
                if (Array.get(scripts, i) == null) {
                    Array.set(scripts, i, runner);
                    return runner;
                }
            }
        }
        // When every slot is busy the test fails at once instead of waiting.
        throw new AssertionError("no free script slot");
    }

    private static void run(byte[] blob) throws Exception {
        start(blob);
        GameHarness.waitFor("the script to end", ScriptTest::scriptsIdle);
    }

    /** 16/17: the stack is last in, first out; 17 pops into counters (0x80) or locals (0x00). */
    @Test
    public void e_pushAndPop() throws Exception {
        // Trace: push 5, push 7, pop 7 into counter 3, pop 5 into counter 4, push 9, pop it into
        // local 0. Command 7 then writes counter 5 from literal 0 and local 0, and the result must
        // be 9.
        run(blob(cmd(16, 5), cmd(16, 7), cmd(17, arg(0x80, 3)), cmd(17, arg(0x80, 4)),
                cmd(16, 9), cmd(17, arg(0, 0)), cmd(7, arg(0x80, 5), 0, arg(1, 0))));
        assertEquals(7, counter(3));
        assertEquals(5, counter(4));
        assertEquals(9, counter(5));
    }

    /** 21 places, 23 sets the frame (and facing), 32 the frame and solidity, 29 takes the keys away. */
    @Test
    public void f_actorState() throws Exception {
        // start, not run, because the test acts during the script's waits (10 with 15). blockIndex
        // 7 is the last command, 9, counting from 0.
        Object runner = start(blob(cmd(21, ELDER, pos(200, 150)), cmd(23, ELDER, 3), cmd(32, BANDIT, 2, 1),
                cmd(29, 0), cmd(10, 15), cmd(29, 1), cmd(10, 15), cmd(9)));
        GameHarness.waitFor("the hero hidden", () -> ((Boolean) GameHarness.get("hidden")).booleanValue());
        assertEquals(200, value(ELDER, 2));
        assertEquals(150, value(ELDER, 3));
        assertEquals(3, value(ELDER, 5));
        assertEquals(3, value(ELDER, 13));
        assertEquals(2, value(BANDIT, 5));
        assertEquals(Boolean.FALSE, GameHarness.getField(GameHarness.getField(actor(BANDIT), "sprite"), "solid"));
        // With the keys taken away, holding LEFT for 400 ms must leave x unchanged.
        int x = GameHarness.heroValue(2);
        GameHarness.hold(GameHarness.LEFT);
        Thread.sleep(400);
        GameHarness.release(GameHarness.LEFT);
        assertEquals(x, GameHarness.heroValue(2));

        // After 29 with 1 the hero is shown and the keys work again while the script still sits at
        // index 7, so walking left must now move him.
        GameHarness.waitFor("the hero shown while the script runs", () -> !((Boolean) GameHarness.get("hidden")).booleanValue()
                && GameHarness.num(runner, "blockIndex") == 7);
        GameHarness.walk(GameHarness.LEFT, () -> GameHarness.heroValue(2) < x);
        GameHarness.waitFor("the script to end", ScriptTest::scriptsIdle);
    }

    /** 53 camera speed (0 gives 1), 54 menu lock (-7 blocked, then opens the menu), 34 leaves battle mode. */
    @Test
    public void g_cameraMenuLockAndMode() throws Exception {
        // mode 1 and tickCount 25 are set first so that 34 can be seen setting both to 0. 53 with
        // 0 gives one scroll frame.
        setStatic("mode", 1);
        setStatic("tickCount", 25);
        run(blob(cmd(53, 0), cmd(54, 0), cmd(34)));
        assertEquals(1, GameHarness.getField(GameHarness.getField(stage(), "tileMap"), "scrollFrames"));
        assertEquals(0, GameHarness.get("mode"));
        assertEquals(0, GameHarness.get("tickCount"));
        // While 54 with 0 holds the menu lock, the right soft key leaves the game on the map.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(4, GameHarness.state());

        // 54 with 1 lifts the lock, and the right soft key opens the tab menu again.
        run(blob(cmd(53, 5), cmd(54, 1)));
        assertEquals(5, GameHarness.getField(GameHarness.getField(stage(), "tileMap"), "scrollFrames"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the game menu", () -> GameHarness.state() == 10);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the map", () -> GameHarness.state() == 4);
    }

    /** 27 with an empty text: nothing to type, so one fire closes the alert. */
    @Test
    public void h_alertWithoutText() throws Exception {
        start(blob(cmd(27, "村长", "")));
        // The wait takes revealStep 4 with finished false as the alert being fully open with
        // nothing to type.
        GameHarness.waitFor("the alert open", () -> {
            Object box = GameHarness.get("alertBox");
            return !((Boolean) GameHarness.getField(box, "finished")).booleanValue() && GameHarness.num(box, "revealStep") == 4;
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the alert closed", () -> ((Boolean) GameHarness.getField(GameHarness.get("alertBox"), "finished")).booleanValue());
    }

    /** 46 ends the game and returns to the main menu; the commands after it no longer run. */
    @Test
    public void z_backToTheMainMenu() throws Exception {
        // Command 46 comes first and eleven more follow it, so the runner carrying on past 46
        // would have work left to do.
        Object[][] commands = new Object[12][];
        commands[0] = cmd(46);
        commands[1] = cmd(10, 1);
        for (int i = 2; i < commands.length; i++)
            commands[i] = cmd(53, 3);
        start(blob(commands));
        // Ending the game reaches state 3 with a main menu, and stage is null afterwards.
        GameHarness.waitFor("the main menu", () -> GameHarness.state() == 3 && GameHarness.get("mainMenu") != null);
        assertNull(stage());
    }
}
