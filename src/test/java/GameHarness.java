import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts GameMidlet in MicroEmulator's headless host inside the test JVM and reaches into the
 * running game. The host loads the game's classes through its own MIDlet class loader (that is
 * what lets the game find its archives), so the game is read and driven by reflection.
 */
final class GameHarness {
    /** The raw key codes of the handset this build was made for. */
    static class Keys {
        static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LEFT_SOFT = -22, RIGHT_SOFT = -21;
    }

    private static ClassLoader loader;

    private GameHarness() {
    }

    /** Starts the game once per JVM and waits for the title's "press a key" screen. */
    static synchronized void start() {
        if (loader == null) {
            new Thread(() -> Headless.main(new String[] {"--rms", "memory", "GameMidlet"})).start();
            waitFor("the MIDlet to be loaded", () -> MIDletResourceLoader.classLoader != null
                    && staticField("GameMidlet", "canvas") != null);
            loader = MIDletResourceLoader.classLoader;
        }
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader != null ? loader : MIDletResourceLoader.classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object screen() {
        return staticField("GameMidlet", "canvas");
    }

    static int state() {
        return ((Number) staticField("GameScreen", "gameState")).intValue();
    }

    static Object staticField(String type, String name) {
        return read(type(type), null, name);
    }

    static Object field(String name) {
        return field(screen(), name);
    }

    static Object field(Object target, String name) {
        return read(target.getClass(), target, name);
    }

    static int intField(Object target, String name) {
        return ((Number) field(target, name)).intValue();
    }

    static Object player() {
        return staticField("GameScreen", "player");
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = find(target instanceof Class ? (Class<?>) target : target.getClass(), name);
            f.set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of the game screen (or another object) by name and argument count. */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /** Presses and releases a key as the device would send it, then lets the game run a tick. */
    static void key(int code) {
        call(screen(), "keyPressed", code);
        call(screen(), "keyReleased", code);
        pause(120);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    static void waitState(int wanted) {
        waitFor("game state " + wanted, () -> state() == wanted);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what
                        + (loader != null ? " (game state " + state() + ")" : ""));
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object read(Class<?> type, Object target, String name) {
        try {
            return find(type, name).get(target);
        } catch (ReflectiveOperationException | NullPointerException e) {
            return null;
        }
    }

    private static Field find(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
