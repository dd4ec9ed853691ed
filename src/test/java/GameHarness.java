import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts GameMidlet in MicroEmulator's headless host inside the test JVM and reaches into the
 * running game. The host loads the game's classes through its own MIDlet class loader (that is
 * what lets the game find its archives), so the game is read and driven by reflection. Whatever
 * the test does to the running game happens on the host's event thread between two passes of the
 * game loop, and every wait is for a condition or a count of passes, never for a time, so the
 * tests hold however slowly the loop runs.
 */
final class GameHarness {
    /** How long a condition may take before the test fails: only reached when something is broken. */
    private static final long TIMEOUT = 60000;
    /** How many passes of the game loop a key may be held before the test fails. */
    private static final int MAX_PASSES = 600;
    /** The raw key codes of the handset this build was made for. */
    static class Keys {
        /**
         * These are the raw codes keyPressed receives, not Canvas game actions; they are all
         * negative.
         */
        static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LEFT_SOFT = -22, RIGHT_SOFT = -21;
    }

    /**
     * Set once by start; it stays null until the MIDlet's class loader exists.
     */
    private static ClassLoader loader;
    /** The pass of the game loop that the last action on the event thread followed. */
    private static int lastPass = Integer.MIN_VALUE;

    private GameHarness() {
    }

    /** Starts the game once per JVM and waits for the title's "press a key" screen. */
    static synchronized void start() {
        if (loader == null) {
            // The host runs on its own thread so this thread can poll for the MIDlet. With memory
            // record stores, each JVM starts with no characters.
            new Thread(() -> Headless.main(new String[] {"--rms", "memory", "GameMidlet"})).start();
            // Both are needed: the loader appears before GameMidlet has set its display.
            waitFor("the MIDlet to be loaded", () -> MIDletResourceLoader.classLoader != null
                    && staticField("GameMidlet", "display") != null);
            loader = MIDletResourceLoader.classLoader;
        }
    }

    /** Goes from the title to the character list (state 38). */
    static void toCharacterList() {
        // The title is shown as either 101 or 104; from 101 a key is needed first.
        waitFor("the title", () -> state() == 101 || state() == 104);
        if (state() == 101) {
            key(Keys.FIRE);
        }
        waitState(104);
        set(screen(), "menuCursor", 0);
        key(Keys.FIRE);
        waitState(38);
    }

    /** Types a name into the new-character form and confirms it, as the device's OK command would. */
    static void createCharacter(String name) {
        select("characterSelectMenu", 0);
        TextField input = (TextField) field("inputField");
        input.setString(name);
        command("okCommand");
    }

    /** Gives the form's command as the device would, then lets the host show what the game chose. */
    static void command(String name) {
        // commandAction gets a null Displayable. The second, empty pass lets the host show the
        // screen the game chose.
        betweenTicks(() -> call(screen(), "commandAction", field(name), null));
        betweenTicks(() -> { });
    }

    /** Moves a menu's cursor to the given entry, then presses select. */
    static void select(String menu, int entry) {
        moveTo(menu, entry);
        key(Keys.FIRE);
    }

    /** Moves a list's or grid's cursor to an entry with the direction keys. */
    static void moveTo(String menu, int entry) {
        Object grid = field(menu);
        int cols = intField(grid, "cols");
        for (int presses = 0; intField(grid, "selected") != entry; presses++) {
            if (presses > 30) {
                throw new AssertionError(menu + " stays on entry " + intField(grid, "selected") + ", not " + entry);
            }
            int at = intField(grid, "selected");
            // Rows come first, then columns. With cols 3, from 1 to 7 the cursor goes DOWN to row
            // 2, then LEFT or RIGHT within it.
            if (at / cols != entry / cols) {
                key(at / cols < entry / cols ? Keys.DOWN : Keys.UP);
            } else {
                key(at < entry ? Keys.RIGHT : Keys.LEFT);
            }
        }
    }

    /** Creates a character from the title, enters the game with it and waits for free play in the town. */
    static void newGame(String name) {
        toCharacterList();
        createCharacter(name);
        String[] labels = (String[]) field(field("characterSelectMenu"), "labels");
        // The list is newest first, so the entry is found by its label.
        select("characterSelectMenu", java.util.Arrays.asList(labels).indexOf(name));
        select("confirmPanel", 0);
        waitForPlay();
    }

    /** From the town's start, walks onto the trigger cell that leads to the field and waits for play there. */
    static void enterField() {
        walkTo(9, 16);
        holdUntil(Keys.DOWN, "the field", () -> "/3.s".equals(field("currentMapName")));
        waitForPlay();
    }

    /** The living monsters on the map. */
    static java.util.List<Object> monsters() {
        java.util.List<Object> found = new java.util.ArrayList<>();
        for (Object unit : (java.util.Vector<?>) staticField("GameScreen", "sprites")) {
            // Only kinds 2 and 24 count as monsters.
            if (intField(unit, "kind") == 2 || intField(unit, "kind") == 24) {
                found.add(unit);
            }
        }
        return found;
    }

    /**
     * Waits until the game is in free play: the play state, input unlocked and no script line left
     * to run (a monster's touch flips the script mode to 3 for a tick even when nothing runs).
     */
    static void waitForPlay() {
        // Either gameMode 5 or lineIndex at the end of scriptLines means no line is left to run.
        waitFor("free play", () -> state() == 11 && !((Boolean) staticField("GameScreen", "inputLocked"))
                && (((Number) staticField("GameScreen", "gameMode")).intValue() == 5
                || ((Number) staticField("GameScreen", "lineIndex")).intValue()
                        >= ((java.util.Vector<?>) staticField("GameScreen", "scriptLines")).size()));
    }

    static Class<?> type(String name) {
        try {
            // Falls back to the host's loader during start, before loader is set.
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
        // A null target reads a static field.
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

    static int playerInt(String name) {
        return intField(player(), name);
    }

    /** The labels a menu of the game screen shows. */
    static String[] labels(String menu) {
        return (String[]) field(field(menu), "labels");
    }

    static Object player() {
        return staticField("GameScreen", "player");
    }

    static void set(Object target, String name, Object value) {
        try {
            // A Class target means a static field of that class.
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
                // Methods are matched by name and argument count only. Among overloads with the
                // same count, whichever getDeclaredMethods lists first is called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        // The cause inside InvocationTargetException is passed on, so the game's
                        // own exception shows.
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /** Presses and releases a key between two passes of the game loop, then lets a whole pass run. */
    static void key(int code) {
        betweenTicks(() -> press(code));
        // The empty action waits for one whole pass to follow the press.
        betweenTicks(() -> { });
    }

    /** The device's press and release of a key, on the calling thread. */
    static void press(int code) {
        call(screen(), "keyPressed", code);
        call(screen(), "keyReleased", code);
    }

    /** Holds a key down for a number of passes of the game loop, as a player walking would. */
    static void hold(int code, int passes) {
        int[] left = {passes};
        // The count drops once at each pass after the press and the key is released when it goes
        // below zero. hold(c, 1) releases at the second pass.
        holdUntil(code, passes + " passes", () -> --left[0] < 0);
    }

    /** Holds a key down until the first pass of the game loop after which the condition holds. */
    static void holdUntil(int code, String what, BooleanSupplier done) {
        betweenTicks(() -> call(screen(), "keyPressed", code));
        boolean[] released = {false};
        for (int pass = 0; !released[0]; pass++) {
            // The key is released before failing, so it is not left down for later tests.
            if (pass > MAX_PASSES) {
                betweenTicks(() -> call(screen(), "keyReleased", code));
                throw new AssertionError("holding key " + code + " did not bring " + what);
            }
            betweenTicks(() -> {
                // The condition is checked on the event thread, between passes, where nothing
                // moves.
                if (done.getAsBoolean()) {
                    call(screen(), "keyReleased", code);
                    released[0] = true;
                }
            });
        }
    }

    /**
     * Runs an action on the host's event thread, where the device delivers its keys and the game
     * its paints, once the game loop has ended a new pass and waits there for its repaint: nothing
     * in the game moves while the action runs. While another screen is shown, or the loop is
     * ending, the action runs after what the host has queued.
     */
    static void betweenTicks(Runnable action) {
        Thread loop = (Thread) field("gameThread");
        Display display = (Display) staticField("GameMidlet", "display");
        CompletableFuture<Void> done = new CompletableFuture<>();
        display.callSerially(() -> {
            try {
                long end = System.currentTimeMillis() + TIMEOUT;
                // It runs at once when another screen is shown, the loop is gone, or the state is
                // -1. Otherwise it waits until the loop is blocked in serviceRepaints after a pass
                // newer than lastPass.
                while (display.getCurrent() == screen() && loop.isAlive() && state() != -1
                        && (!waitsForRepaint(loop) || intField(screen(), "ticks") == lastPass)) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("the game loop never ended a pass (game state " + state() + ")");
                    }
                    // The wait happens on the event thread itself, so the loop's repaint stays
                    // queued and the loop stays blocked until the action ends.
                    pause(1);
                }
                action.run();
                lastPass = intField(screen(), "ticks");
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        try {
            // Twice the inner timeout, so the event thread's own timeout is the one reported.
            done.get(2 * TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Errors such as AssertionError are rethrown as they are, so they read as test
            // failures.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            throw new AssertionError("the host's event thread did not run the action", e);
        }
    }

    private static boolean waitsForRepaint(Thread loop) {
        if (loop.getState() != Thread.State.WAITING) {
            return false;
        }
        // A thread's state does not show what it waits for, so the stack is searched for the
        // host's serviceRepaints.
        for (StackTraceElement frame : loop.getStackTrace()) {
            if (frame.getMethodName().equals("serviceRepaints") && frame.getClassName().endsWith("EventDispatcher")) {
                return true;
            }
        }
        return false;
    }

    /** The map column and row of the centre of the player's hit box. */
    static int[] playerCell() {
        Object p = player();
        int tile = intField(screen(), "tileWidth");
        // posX 100, hitOffsetX 4, hitWidth 16 and tileWidth 16 give column (100 + 4 + 8) / 16 = 7.
        return new int[] {(intField(p, "posX") + intField(p, "hitOffsetX") + intField(p, "hitWidth") / 2) / tile,
            (intField(p, "posY") + intField(p, "hitOffsetY") + intField(p, "hitHeight") / 2) / tile};
    }

    /** Walks with the direction keys, first along the row, then along the column, to a map cell. */
    static void walkTo(int col, int row) {
        walk(0, col, Keys.LEFT, Keys.RIGHT);
        walk(1, row, Keys.UP, Keys.DOWN);
    }

    private static void walk(int axis, int target, int back, int forth) {
        // Up to six holds, since a hold can overshoot and the next one comes back.
        for (int tries = 0; playerCell()[axis] != target; tries++) {
            if (tries > 5) {
                throw new AssertionError("the player does not settle on " + (axis == 0 ? "column " : "row ") + target);
            }
            int code = playerCell()[axis] > target ? back : forth;
            // The key is released once the target is reached or passed; any overshoot is corrected
            // by the next try.
            holdUntil(code, (axis == 0 ? "column " : "row ") + target,
                    () -> code == back ? playerCell()[axis] <= target : playerCell()[axis] >= target);
        }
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
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what
                        + (loader != null ? " (game state " + state() + ", script mode "
                        + staticField("GameScreen", "gameMode") + ", script " + field("loadedScript") + ")" : ""));
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see it.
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
        // getDeclaredField sees only the class itself, so the search walks up the superclasses.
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
