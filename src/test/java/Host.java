/*
 * Connects the tests to a MIDlet game running in MicroEmulator's headless host. midlet boots the
 * Startup MIDlet on first use and caches it, and every other helper goes through it, because the
 * game's classes are looked up in the MIDlet's class loader. get, set, call and make reach fields,
 * methods and constructors by name, taking either an instance or a class name as target. press,
 * release and tap send key codes to the game object. waitFor and frames keep step with the game
 * thread by polling every 10 ms with a 30-second limit.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the Startup MIDlet once per test JVM in MicroEmulator's Headless host (--rms memory).
 * The MIDlet's classes belong to the host's class loader, so they are reached by reflection.
 */
public final class Host {
    /**
     * Shared by every test in the JVM; only midlet writes it.
     */
    static Object midlet;

    static synchronized Object midlet() {
        // synchronized keeps two threads from booting the host twice. The code polls until the
        // current MIDlet is Startup rather than assuming Headless.main has already started it.
        if (midlet == null) {
            Headless.main(new String[] {"Startup"});
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                    && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Startup"));
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static Class<?> type(String name) {
        try {
            // Passing true for initialize runs the class's static initialisers before any static
            // field is read through it.
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object game() {
        // The object in Startup's world field is the game, and key events are sent to it.
        return get(midlet(), "world");
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField only sees fields declared by that exact class. An inherited field
        // throws NoSuchFieldException, which callers turn into IllegalStateException.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of an object, or a static field of Game when the target is a name. */
    static Object get(Object target, String name) {
        try {
            // Any class name works here, not only Game; static fields are read with a null
            // receiver.
            if (target instanceof String) {
                return field(type((String) target), name).get(null);
            }
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(Object target, String name) {
        Object v = get(target, name);
        // Any Number is accepted. A long is cut to its low 32 bits, and a non-number throws
        // ClassCastException.
        return v instanceof Byte ? ((Byte) v).intValue() : ((Number) v).intValue();
    }

    static boolean flag(Object target, String name) {
        // A field that is not a boolean throws ClassCastException on unboxing.
        return (Boolean) get(target, name);
    }

    static void set(Object target, String name, Object value) {
        try {
            if (target instanceof String) {
                field(type((String) target), name).set(null, value);
            } else {
                field(target.getClass(), name).set(target, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        // The first declared method with the same name and argument count wins. Argument types are
        // not compared, so among overloads of one arity either may be picked, and inherited
        // methods are not found. Boxed arguments such as the Integer key codes are unboxed by
        // invoke into int parameters.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object make(String name, Object... args) {
        // Only public constructors are searched, and again they are matched by argument count
        // alone.
        for (java.lang.reflect.Constructor<?> k : type(name).getConstructors()) {
            if (k.getParameterCount() == args.length) {
                try {
                    return k.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static int screen() {
        // The screen values used here are 2 for the menu, 3 to reload a level, and 4 for play.
        return num("Game", "screen");
    }

    static void press(int key) {
        call(game(), "keyPressed", key);
    }

    static void release(int key) {
        call(game(), "keyReleased", key);
    }

    /** Presses a key, waits until the game has seen what it should do, and lets go. */
    static void tap(int key, String what, BooleanSupplier done) {
        press(key);
        waitFor(what, done);
        // Releasing only after done holds means the press was seen. The two frames let the game
        // see the release before the next step.
        release(key);
        frames(2);
    }

    /** Waits until the game thread has ended n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each pass waits for frameEnd to change from its last value. If it changes twice
            // between 10 ms polls, both count as one, so at least n frames pass.
            long end = (Long) get("Game", "frameEnd");
            waitFor("a frame", () -> (Long) get("Game", "frameEnd") != end);
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restoring the flag makes later sleeps return at once, so polling goes on without
            // pausing until done or the deadline.
            Thread.currentThread().interrupt();
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        // The condition is tested before any sleep, so one that is already true returns at once.
        // Past 30 seconds an AssertionError fails the test.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause();
        }
    }

    /** Boots if needed and waits for the title menu, opening it with a soft key during play. */
    static void menu() {
        midlet();
        waitFor("the menu or a level", () -> screen() == 2 || screen() == 4);
        // During play (screen 4), any open message or question is cleared first so that soft key
        // -6 goes to opening the menu.
        if (screen() == 4) {
            set("Game", "dialogOpen", false);
            set("Game", "messageIsQuestion", false);
            tap(-6, "the menu", () -> screen() == 2);
        }
        waitFor("the menu", () -> screen() == 2);
    }

    static Object player(int i) {
        return ((Object[]) get("Game", "players"))[i];
    }

    static int[] tiles() {
        return (int[]) get("Game", "tileMap");
    }

    /** Plays stage s, level l: Play from the menu, then the level is reloaded as screen 3 does. */
    static void play(int stage, int level) {
        menu();
        // Fire from the menu enters a level. The stage and level are then overwritten, and screen
        // 3 with needLoadTiles asks for that level to be loaded.
        tap('5', "a level", () -> screen() == 4);
        set("Game", "stage", stage);
        set("Game", "level", level);
        set("Game", "needLoadTiles", true);
        set("Game", "screen", (byte) 3);
        // Done once play resumes, the fade has finished, player 0 has lost its spawn
        // invulnerability and the requested level is current.
        waitFor("the level", () -> screen() == 4 && !flag("Game", "fadingOut")
                && !flag(player(0), "invulnerable") && num("Game", "level") == level);
    }

    /** Makes player i the active one, as key 0 does. */
    static void activate(int i) {
        // Each tap of 0 waits for the index to change, and taps repeat until it equals i.
        while (num("Game", "activePlayerIndex") != i) {
            int before = num("Game", "activePlayerIndex");
            tap('0', "the next player", () -> num("Game", "activePlayerIndex") != before);
        }
    }
}
