/*
 * Exercises the main menu's entries with keys, on a MIDlet started once for the class, and returns
 * to the untitled six-item main menu after each test. It checks that options change and persist in
 * storage, that reset asks before restoring the defaults, and what the help, about, high score and
 * load lists show.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @After
    public void back() {
        // Right soft backs out of any submenu until the untitled six-item list shows.
        Phone.pressUntil(Phone.RIGHT_SOFT, "the main menu", () -> Phone.get(Phone.current(), "title") == null
                && ((String[]) Phone.get(Phone.current(), "items")).length == 6);
    }

    @Test
    public void optionsChangeSoundVolumeAndDifficultyAndKeepThem() {
        GameResources.resetOptions();
        Phone.choose(4);
        assertEquals("Options", Phone.title());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN, Phone.RIGHT);
        // MicroEmulator's phone cannot vibrate, so the cursor passes over Vibration to Reset.
        Phone.press(Phone.DOWN);
        assertFalse(GameResources.optionFlags[2]);
        assertEquals(3, Phone.get(Phone.menu(), "cursor"));
        Phone.press(Phone.DOWN, Phone.LEFT);
        // The options array after the presses above.
        assertArrayEquals(new byte[] {1, 4, 0, 0, 0}, GameResources.options);
        // Clears the array and reloads it, so equality shows the options were stored.
        GameResources.options = new byte[5];
        GameResources.loadOptions();
        assertArrayEquals(new byte[] {1, 4, 0, 0, 0}, GameResources.options);
    }

    @Test
    public void resetAsksFirstThenRestoresTheDefaults() {
        GameResources.setOption(4, 2);
        Phone.choose(4);
        Phone.menu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Are you sure?", Phone.title());
        // The option is unchanged until the question is confirmed.
        assertEquals(2, GameResources.getOption(4));
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the options again", () -> "Options".equals(Phone.title()));
        assertArrayEquals(GameResources.defaultOptions, GameResources.options);
    }

    @Test
    public void helpShowsItsTextsWithAnimatedSprites() {
        Phone.choose(3);
        assertEquals("Help", Phone.title());
        Object[] items = (Object[]) Phone.get(Phone.menu(), "items");
        assertTrue(String.join(" ", (String[]) items[0]).endsWith("This pickup is worth 10 points."));
        // Help item k uses entity sheet k; item 1 is on the shared pickup sheet.
        assertTrue(((Sprite) items[1]).sheet == Entity.sheets[1]);
        Sprite generator = (Sprite) items[33];
        assertTrue(generator.sheet == Entity.sheets[33]);
        int frame = generator.frame;
        // The generator's sprite animates while help shows.
        Phone.await("the generator to animate", () -> generator.frame != frame);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        Phone.choose(5);
        assertEquals("About", Phone.title());
        String text = String.join(" ", (String[]) Phone.get(Phone.menu(), "items"));
        assertTrue(text, text.startsWith("Version 1.0.0 (main build 1.0.0)"));
    }

    @Test
    public void highScoresListTheNineDefaultEntries() {
        Phone.choose(2);
        assertEquals("High scores", Phone.title());
        String[][] table = (String[][]) Phone.get(Phone.menu(), "items");
        // Nine entries per column by default.
        assertEquals(9, table[0].length);
        assertEquals("1. ALPHA", table[0][0]);
        assertEquals("100", table[1][8]);
    }

    @Test
    public void loadGameListsNineSlots() {
        Phone.choose(1);
        String[] slots = (String[]) Phone.get(Phone.menu(), "items");
        assertEquals(9, slots.length);
        // Slot 0 is labelled even when there is no save.
        assertNotEquals(0, slots[0].trim().length());
    }
}
