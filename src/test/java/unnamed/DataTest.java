/*
 * Checks that the game's data loads whole: no pack string equals a marker string, and each pack
 * yields the listed sprites with frames, along with some data and sound entries. Each of the 26
 * level files must parse to its last byte, be wider than the view and hold a monster, with
 * generators from level 5 on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

public class DataTest {
    @Test
    public void everyPackStringAndLevelReadsWhole() throws Exception {
        Phone.start();
        for (int i = 0; i < GameResources.strings.length; i++) {
            assertTrue(i + ": " + GameResources.strings[i], !GameResources.strings[i].equals("*%#@*!"));
        }
        GameResources res = new GameResources();
        String[] packs = {"/Splash.pak", "/Intro.pak", "/Menu.pak", "/Overlay.pak", "/Level.pak", "/Entity.pak"};
        // Sprite ids by pack; for Entity.pak these are sheet 0 for pickups, sheet 19 and the other
        // kinds.
        int[][] sprites = {{0, 1, 2}, {0, 1}, {0, 2}, {0, 1, 2, 3}, {0, 1}, {0, 17, 19, 20, 24, 32, 33, 34}};
        for (int p = 0; p < packs.length; p++) {
            res.load(packs[p], false);
            for (int i = 0; i < sprites[p].length; i++) {
                assertTrue(packs[p] + " " + sprites[p][i], res.getSprite(sprites[p][i]).frameCount > 0);
            }
        }
        assertEquals(15, res.getSprite(24).frameCount);
        res.load("/Menu.pak", false);
        assertNotNull(res.getData(1));
        assertNotNull(res.getSound(3));
        res.load("/Sfx.pak", false);
        for (int i = 0; i < 7; i++) {
            assertNotNull(res.getSound(i));
        }

        Phone.newGame();
        for (int n = 1; n <= 26; n++) {
            InputStream in = String.class.getResourceAsStream("/" + n + ".lvl");
            Level level = new Level(in, (byte) n);
            // -1 shows the parser consumed every byte.
            assertEquals("level " + n, -1, in.read());
            assertTrue(level.getScaledWidth() > GameScreen.toPixel(Phone.screen().viewWidth));
            assertTrue(level.findSprite(20, null) != null);
            assertEquals(n >= 5, level.findSprite(33, null) != null);
        }
    }
}
