import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the game in MicroEmulator's Headless host, once per JVM. Game classes live in the
 * emulator's MIDlet class loader, so they are reached only by reflection through the running
 * MIDlet, never through the test class loader.
 */
public final class GameHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final long TIMEOUT = 20000;

    private static MIDlet midlet;
    private static Class<?> canvasClass;

    private GameHarness() {
    }

    /** Starts the emulator with the MIDlet `mid` and waits for it and its canvas. */
    public static synchronized void start() throws Exception {
        if (midlet != null)
            return;

        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "mid" });
            }
        }, "headless-start");
        t.setDaemon(true);
        t.start();

        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null
                && getField(MIDletBridge.getCurrentMIDlet(), "gameCanvas") != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    public static MIDlet midlet() {
        return midlet;
    }

    /**
     * Starts `mid` anew in the running emulator, as its launcher does: the running MIDlet gets
     * destroyApp(true), a fresh MIDlet class loader loads the class, and the record stores stay.
     * A second Headless.main would not do: it builds a new emulator with new, empty memory stores.
     */
    public static synchronized void restart() throws Exception {
        final MIDlet old = midlet;
        Thread t = new Thread(() -> ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true),
                "headless-restart");
        t.setDaemon(true);
        t.start();
        waitFor("the new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != old
                && getField(MIDletBridge.getCurrentMIDlet(), "gameCanvas") != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** The canvas the MIDlet shows. */
    public static Object canvas() throws Exception {
        return getField(midlet, "gameCanvas");
    }

    /** A static field of GameCanvas. */
    public static Object get(String name) throws Exception {
        return canvasClass.getField(name).get(null);
    }

    /** Any field, public or not, of an object, looked up along its class chain. */
    public static Object getField(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(o.getClass().getName() + "." + name);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static void hold(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        display().keyReleased(key);
    }

    /** Presses and releases a key, leaving the game a few frames to see it. */
    public static void press(int key) throws InterruptedException {
        hold(key);
        Thread.sleep(150);
        release(key);
        Thread.sleep(150);
    }

    /** Starts the game and answers the sound question with music off, reaching the main menu. */
    public static void toMenu() throws Exception {
        start();
        waitFor("the sound question", () -> ((Integer) getField(get("introScreen"), "stage")).intValue() == 1);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> state() == 3 && get("mainMenu") != null);
    }

    /** From the start, picks 开始游戏 and waits for the first stage with the menu keys open. */
    public static void newGame() throws Exception {
        toMenu();
        press(FIRE);
        waitFor("the first stage", () -> state() == 4 && !((Boolean) get("menusLocked")).booleanValue(), 30000);
    }

    public static int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    /** Calls a public method of a game object by name and argument count. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                return m.invoke(o, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** An int field of an object. */
    public static int num(Object o, String field) throws Exception {
        return ((Integer) getField(o, field)).intValue();
    }

    /** The hero actor of the current stage. */
    public static Object hero() throws Exception {
        return call(get("stage"), "findPlayer");
    }

    /** A value of the hero (Actor.getValue: 2 x, 3 y, 13 facing). */
    public static int heroValue(int code) throws Exception {
        return ((Integer) call(hero(), "getValue", code)).intValue();
    }

    /** The text a MessageQueue shows (its pager lines joined), or null when it shows nothing. */
    public static String message(Object queue) throws Exception {
        if (queue == null || num(queue, "visible") <= 0)
            return null;
        return String.join("", (String[]) getField(getField(queue, "pager"), "lines"));
    }

    /** The text of the message shown by GameCanvas.messageBox, or null. */
    public static String message() throws Exception {
        return message(get("messageBox"));
    }

    /** Holds a key until the condition holds, then releases it. */
    public static void walk(int key, Callable<Boolean> until) throws Exception {
        hold(key);
        try {
            waitFor("the walk with key " + key + " to end", until, 30000);
        } finally {
            release(key);
        }
    }

    /** Holds a key until the hero stands still for a second, then releases it. */
    public static void walkUntilStopped(int key) throws Exception {
        int[] last = { -1, -1 };
        long[] since = { System.currentTimeMillis() };
        walk(key, () -> {
            if (heroValue(2) != last[0] || heroValue(3) != last[1]) {
                last[0] = heroValue(2);
                last[1] = heroValue(3);
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1000;
        });
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, TIMEOUT);
    }

    /** Polls every 50 ms and fails when the condition is still false after the timeout. */
    public static void waitFor(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Boolean ok;
            try {
                ok = condition.call();
            } catch (NullPointerException e) {
                ok = Boolean.FALSE;
            }
            if (ok != null && ok.booleanValue())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out after " + timeoutMillis + " ms waiting for " + what);
            Thread.sleep(50);
        }
    }
}
