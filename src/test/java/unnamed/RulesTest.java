/*
 * Drives whole games through Phone. Each test starts a new game, types cheat codes as digit
 * sequences ended by '#', and moves entities by hand while play is paused. It then presses keys,
 * waits on conditions and checks health, score, flags and screens. Entities are looked up by kind
 * number, with Phone.find for one and the level's findSprite chain for a count.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the game's jobs rest on, and the cheats. */
public class RulesTest extends PlayTest {
    /**
     * Player flag that the typed no-damage code turns on, checked with hasFlags.
     */
    private static final int NO_DAMAGE = 0x20000000;

    /**
     * findSprite takes the previous match and returns the next one of that kind, starting from
     * null, so the loop counts every match and returns 0 when none exist.
     */
    private static int count(int kind) {
        int n = 0;
        for (Entity e = Phone.level().findSprite(kind, null); e != null; e = Phone.level().findSprite(kind, e)) {
            n++;
        }
        return n;
    }

    @Test
    public void cheatsSetScoreHealthTurnDamageLifeAndSpawn() {
        Phone.newGame();
        Entity player = Phone.player();
        // Codes and their values each end in '#', and the whole sequence is typed in one go; the
        // asserts check its effects: score 1234, health 33, turn 100 and the no-damage flag.
        Phone.type("7687#1234#4276#33#8463#100#4686#");
        assertEquals(1234, player.score);
        assertEquals(33, player.health);
        assertEquals(100, Phone.game().turn);
        assertTrue(player.hasFlags(NO_DAMAGE));
        // The first entry of this code leaves the player dead with one life left; the second
        // clears DEAD again.
        Phone.type("9577#");
        assertTrue(player.hasFlags(DEAD));
        assertEquals(1, player.lives);
        Phone.type("9577#");
        assertFalse(player.hasFlags(DEAD));
        // After these codes, two kind-20 entities are expected and none of kind 19 or 24.
        Phone.type("6253#20#6253#19#423#0#");
        assertEquals(2, count(20));
        assertEquals(0, count(19));
        assertEquals(0, count(24));
    }

    @Test
    public void levelCheatsGoToTheNextThePreviousAndAChosenLevel() {
        Phone.newGame();
        Phone.type("6398#");
        Phone.await("Level 2", () -> Phone.showing("Level 2"));
        Phone.menu();
        Phone.type("7738#");
        // The step back is checked by game().level as well as by the title on screen.
        Phone.await("Level 1", () -> Phone.showing("Level 1") && Phone.game().level == 1);
        Phone.menu();
        Phone.type("585#27#585#5#");
        Phone.await("Level 5", () -> Phone.showing("Level 5"));
    }

    @Test
    public void aShotCostsHealthBeforeItFreezesAndTheGhostCannotBeFrozen() {
        Phone.newGame();
        Entity monster = ahead(Phone.find(20));
        Phone.play();
        Phone.press(Phone.FIRE);
        // stats[8] is the health the monster starts with; one shot must take exactly 25 off it.
        Phone.await("a hit", () -> monster.health < monster.stats[8]);
        assertEquals(monster.stats[8] - 25, monster.health);
        // A set owner and no kind-24 entity are what this test takes as the monster not being
        // frozen yet.
        assertNotNull(monster.owner);
        assertNull(Phone.find(24));

        Phone.pause();
        Phone.type("6253#17#");
        Entity ghost = ahead(Phone.find(17));
        // The monster moves 150 ahead so that the ghost, placed 50 ahead, is first in the shot's
        // path.
        monster.x = Phone.player().x + GameScreen.toPixel(150);
        Phone.resume();
        Phone.press(Phone.FIRE);
        // The wait ends when no kind-34 entity is left; the ghost's health and owner must then be
        // unchanged.
        Phone.await("the shot to end", () -> Phone.find(34) == null);
        assertEquals(ghost.stats[8], ghost.health);
        assertNotNull(ghost.owner);
    }

    @Test
    public void aLevelIsClearOnlyWhenNoMonsterIsLeft() {
        Phone.newGame();
        Phone.type("6253#20#");
        Entity first = ahead(Phone.find(20));
        Phone.play();
        // fireUntil holds FIRE until the condition holds and then releases it; owner becoming null
        // counts as the freeze.
        fireUntil("the first monster to freeze", () -> first.owner == null);
        // A second monster was spawned, so after 300 ms neither the autosave nor the
        // level-complete flag may be set.
        Phone.sleep(300);
        assertFalse(Phone.game().hasFlags(PlayScreen.FLAG_AUTOSAVE_PENDING | PlayScreen.FLAG_LEVEL_COMPLETE));
        Phone.pause();
        ahead(Phone.find(20));
        Phone.resume();
        fireUntil("the clear level", () -> Phone.showing("Level complete!"));
        // A cleared level sets the pending autosave but not game over.
        assertTrue(Phone.game().hasFlags(PlayScreen.FLAG_AUTOSAVE_PENDING));
        assertFalse(Phone.game().hasFlags(PlayScreen.FLAG_GAME_OVER));
    }

    @Test
    public void noDamageModeAndTheBlinkAfterAHurtSpareThePlayer() {
        Phone.newGame();
        Entity player = Phone.player();
        Phone.type("4686#");
        Entity monster = Phone.find(20);
        monster.x = player.x;
        monster.y = player.y;
        Phone.play();
        // The touch sets attacker to the monster, yet health must stay at 90 while no-damage is
        // on.
        Phone.await("the touch", () -> player.attacker == monster);
        assertEquals(90, player.health);
        Phone.pause();
        // Typing the code again turns the mode off before the monster is put back on the player.
        Phone.type("4686#");
        monster.x = player.x;
        Phone.resume();
        Phone.await("a hurt", () -> player.health < 90);
        // One hurt costs 10 (90 to 80); the monster stays on the player for 300 ms, and health
        // must not drop further during the blink.
        Phone.sleep(300);
        assertEquals(80, player.health);
    }

    @Test
    public void aSavedGameKeepsScoreHealthAndInventory() throws Exception {
        Phone.newGame();
        Entity player = Phone.player();
        // The typed codes set health to 40, and the pickup awaited below brings the score to 70;
        // both, with inventory slot 3, must survive a save and a reload.
        Phone.type("423#7#4276#40#");
        Phone.play();
        Phone.press(Phone.FIRE);
        Phone.await("the pickup", () -> player.score == 70);
        // Saves into slot 3, whose summary gives level, difficulty and points.
        Phone.game().save(3);
        assertEquals("Lvl 1, Normal, 70 Pts", PlayScreen.describeSlot(3));
        // Leaving to the main menu and loading through it means the values below come from the
        // saved game, not the live entity.
        Phone.home();
        Phone.choose(1);
        Phone.choose(2);
        Phone.await("Level 1", () -> Phone.showing("Level 1"));
        assertEquals(70, Phone.player().score);
        assertEquals(40, Phone.player().health);
        assertEquals(1, Phone.player().getInventory()[3]);
    }

    @Test
    public void aShortVectorIsScaledToTheWholeLength() {
        // A 3-4-5 vector has length 5, so scaling it to length 10 doubles each part to 6 and 8.
        int[] v = {3, 4};
        GameScreen.normalize(v, 10);
        assertArrayEquals(new int[] {6, 8}, v);
    }
}
