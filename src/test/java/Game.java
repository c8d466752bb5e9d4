import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game as MicroEmulator runs it, in this JVM: keys through the display, state read and
 * set by reflection on the classes that the MIDlet class loader holds.
 */
final class Game {
    /**
     * Number keys are passed as their characters ('5' is 53), and POUND as '#'. The arrows, FIRE
     * and the soft key use negative device codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, POUND = 35;
    private static ClassLoader loader;

    /** Starts Yata once per JVM and waits for the splash (state 7). */
    static synchronized void start() throws Exception {
        // One emulator per JVM; every later call shares this running game and its in-memory record
        // store.
        if (loader == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "Yata"});
            // The game's classes come from the MIDlet's loader. A lookup through the test's own
            // loader could give other copies with separate statics.
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int code) {
        display().keyPressed(code);
    }

    static void release(int code) {
        display().keyReleased(code);
    }

    static void tap(int code) {
        press(code);
        release(code);
    }

    static Class<?> type(String name) throws Exception {
        // Passing true initializes the class, so a first lookup may run its static initializer.
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // Finds only fields declared on that exact class; an inherited field throws
        // NoSuchFieldException.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static of GameCanvas ("name") or of another class ("Actor.name"). */
    static Object get(String name) throws Exception {
        int dot = name.indexOf('.');
        // Only the first dot splits the name, so "Actor.time" reads Actor's static time.
        return dot < 0 ? field(type("GameCanvas"), name).get(null) : field(type(name.substring(0, dot)), name.substring(dot + 1)).get(null);
    }

    static void set(String name, Object value) throws Exception {
        int dot = name.indexOf('.');
        if (dot < 0) {
            field(type("GameCanvas"), name).set(null, value);
        } else {
            field(type(name.substring(0, dot)), name.substring(dot + 1)).set(null, value);
        }
    }

    static int getInt(String name) throws Exception {
        // Works for any numeric field; a long is truncated to int.
        return ((Number) get(name)).intValue();
    }

    static Object get(Object actor, String name) throws Exception {
        return field(actor.getClass(), name).get(actor);
    }

    static int getInt(Object actor, String name) throws Exception {
        return ((Number) get(actor, name)).intValue();
    }

    static boolean is(Object actor, String name) throws Exception {
        return (Boolean) get(actor, name);
    }

    static void set(Object actor, String name, Object value) throws Exception {
        field(actor.getClass(), name).set(actor, value);
    }

    static Object call(Object actor, String name, int arg) throws Exception {
        // Only a method declared on that class that takes a single int.
        Method m = actor.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(actor, arg);
    }

    /** A new actor of the given kind, joined to the running level's object list as the game does. */
    static Object actor(int kind) throws Exception {
        Constructor<?> c = type("Actor").getDeclaredConstructor(int.class);
        c.setAccessible(true);
        return c.newInstance(kind);
    }

    static Object player() throws Exception {
        return get("player");
    }

    /** The first sprite of the running level of that kind. */
    static Object sprite(int kind) throws Exception {
        // Array order decides among several matches. This throws while sprites is still null,
        // which is why playLevel1 waits for it.
        for (Object a : (Object[]) get("sprites")) {
            if (getInt(a, "type") == kind) {
                return a;
            }
        }
        return null;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 20 s by default.
        waitFor(what, 20000, condition);
    }

    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tried before the deadline check, so one true answer passes. An
        // exception from the condition ends the wait at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // 10 ms between polls; the game runs on its own thread meanwhile.
            Thread.sleep(10);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt("state") == state;
            }
        });
    }

    /** From the start: past the splash to the title. */
    static void title() throws Exception {
        start();
        // State 7 is the splash and state 4 the title.
        waitState(7);
        tap(FIRE);
        tap(FIRE);
        waitState(4);
    }

    /** From the start: the title, then FIRE into level 1, playing. */
    static void playLevel1() throws Exception {
        title();
        tap(FIRE);
        waitState(5);
        waitFor("level 1", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // sprites is checked too, so sprite and near never meet a null array.
                return getInt("level") == 1 && get("sprites") != null;
            }
        });
    }

    /** While playing, ends the current level as cleared (what # does on level 1) after setting it to n - 1. */
    static void clearInto(final int n) throws Exception {
        set("level", n - 1);
        set("atCheckpoint", false);
        set("deathTimer", 5000);
        set("levelCleared", true);
        set("levelEnding", true);
        // Level n must also be in state 5, in play, not in the state 1 that PlayTest sees before
        // play.
        waitFor("level " + n, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt("level") == n && getInt("state") == 5;
            }
        });
    }

    /** Opens the menu, which freezes the world, so a test can set up state between frames. */
    static void freeze() throws Exception {
        // A press alone toggles the menu; no release is sent.
        press(SOFT_RIGHT);
        waitFor("the menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) get("inMenu");
            }
        });
    }

    /** Continue: the world runs on. */
    static void resume() throws Exception {
        set("menuIndex", 0);
        // menuIndex 0 is Continue, so this press resumes even if the cursor was moved.
        press(SOFT_RIGHT);
        waitFor("play", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !(Boolean) get("inMenu");
            }
        });
    }

    /** Puts an actor at x (units) in a lane, on the ground, in play. */
    static void place(Object actor, double x, int lane) throws Exception {
        set(actor, "x", (int) (x * 65536));
        set(actor, "y", lane << 16);
        set(actor, "targetY", lane << 16);
        set(actor, "z", 0);
        set(actor, "enabled", true);
    }

    /** Moves an actor with the world frozen, then lets it run on. */
    static void moveTo(Object actor, double x, int lane) throws Exception {
        // The world is frozen so that place's five sets land between frames, not split across a
        // tick.
        freeze();
        place(actor, x, lane);
        resume();
    }

    static void waitTrue(String what, final Object actor, final String flag) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return is(actor, flag);
            }
        });
    }
}
