package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Hosts the MIDlet in MicroEmulator's headless mode, in this JVM's class loader, and plays it
 * through the game's own key handling.
 */
final class Phone {
    /**
     * Key codes for the arrows, fire and soft keys; digits and '#' are sent as their character
     * codes by type.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void launch() {
        // --usesystemclassloader loads the MIDlet in the tests' own loader, so its static fields
        // are the ones the tests read; --rms memory keeps record stores in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "unnamed.jad",
                "unnamed.HugoEvilMirror"});
        // Waits until the game has set its midlet, which the tests need before they touch any
        // screen.
        await("the game thread", () -> GameScreen.midlet != null);
    }

    /** Starts the MIDlet and goes through the title, the sound question and the splash to the menu. */
    static void start() {
        launch();
        while (!(current() instanceof MenuScreen)) {
            // Splash step 0 is the sound question and takes LEFT_SOFT; every other screen before
            // the menu takes FIRE.
            press(current() instanceof SplashScreen && (Integer) get(current(), "step") == 0 ? LEFT_SOFT : FIRE);
        }
        menu();
    }

    static GameScreen screen() {
        return GameScreen.getInstance();
    }

    static Object current() {
        return get(screen(), "screen");
    }

    static Object get(Object o, String name) {
        // getDeclaredField sees only the fields of one class, so each superclass is tried in turn
        // until the name is found.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name);
    }

    static void await(String what, BooleanSupplier condition) {
        // No wait lasts longer than 20 seconds.
        assertTrue("waiting for " + what, within(20000, condition));
    }

    static boolean within(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** Presses the key again while it goes unseen, as during an opening transition. */
    static void pressUntil(int key, String what, BooleanSupplier condition) {
        // At most 20 presses, each given a second to show; the final await fails with the message
        // if none worked.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            press(key);
            within(1000, condition);
        }
        await(what, condition);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Each key is pressed and released within one frame, then given two frames to act. */
    static void press(int... keys) {
        for (int key : keys) {
            screen().keyPressed(key);
            screen().keyReleased(key);
            sleep(150);
        }
    }

    static void hold(int key, long ms) {
        screen().keyPressed(key);
        // The key stays down the whole time, then gets 100 ms to settle after the release.
        sleep(ms);
        screen().keyReleased(key);
        sleep(100);
    }

    /** Digits and '#', as typed on the keypad. */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // A char widens to its code, so '4' is sent as 52 and '#' as 35, the MIDP keypad
            // codes.
            press(keys.charAt(i));
        }
    }

    /** Waits until a menu box is open, done moving and taking keys. */
    static MenuScreen menu() {
        await("a menu", () -> {
            Object m = current();
            // No transition running, the timeout spent (negative), and the box at its target
            // position.
            return m instanceof MenuScreen && get(screen(), "transition") == null && (Integer) get(m, "timeout") < 0
                    && Arrays.equals((int[]) get(m, "position"), (int[]) get(m, "target"));
        });
        return (MenuScreen) current();
    }

    static String title() {
        return (String) get(menu(), "title");
    }

    /** Moves a list's cursor to the index and confirms it. */
    static void choose(int index) {
        MenuScreen m = menu();
        // The cursor only moves down, so the index has to be reachable with DOWN presses.
        while ((Integer) get(m, "cursor") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    static PlayScreen game() {
        return PlayScreen.getInstance();
    }

    static Entity player() {
        return game().player;
    }

    static Level level() {
        return screen().focusTarget;
    }

    static Entity find(int kind) {
        // A null start finds the first entity of the kind; passing an entity continues after it.
        return level().findSprite(kind, null);
    }

    static boolean showing(String title) {
        Object m = current();
        return m instanceof MenuScreen && title.equals(get(m, "title"));
    }

    static boolean mainMenu() {
        Object m = current();
        return m instanceof MenuScreen && get(m, "title") == null && ((Object[]) get(m, "items")).length == 6;
    }

    /** Starts a new game and waits on its first dialog, while the level does not run yet. */
    static void newGame() {
        choose(0);
        await("Level 1", () -> showing("Level 1"));
    }

    /** Closes the open dialog and waits for play. */
    static void play() {
        menu();
        pressUntil(LEFT_SOFT, "play", () -> !game().hasFlags(PlayScreen.FLAG_DIALOG_OPEN));
    }

    /** Opens the quit dialog, under which the level stands still and cheats can be typed. */
    static void pause() {
        press(RIGHT_SOFT);
        menu();
    }

    /** Continues from the quit dialog. */
    static void resume() {
        menu();
        pressUntil(RIGHT_SOFT, "play", () -> !game().hasFlags(PlayScreen.FLAG_DIALOG_OPEN));
    }

    /** Leaves whatever is open, a level, its dialogs, the name entry or a table, for the main menu. */
    static void home() {
        // At most 30 rounds: the name entry is left with LEFT then FIRE, dialogs with Exit or OK
        // take LEFT_SOFT, anything else takes RIGHT_SOFT, or FIRE on a splash.
        for (int i = 0; i < 30 && !mainMenu(); i++) {
            Object c = current();
            if (c instanceof MenuScreen && (Integer) get(c, "mode") == 4) {
                press(LEFT, FIRE);
            } else if (c instanceof MenuScreen && ("Exit".equals(get(c, "leftLabel")) || "OK".equals(get(c, "leftLabel")))) {
                press(LEFT_SOFT);
            } else {
                press(c instanceof SplashScreen ? FIRE : RIGHT_SOFT);
            }
            within(1500, Phone::mainMenu);
        }
        menu();
    }
}
