/*
 * Plays whole scenarios on the emulated phone through Phone's key presses, typed cheat codes and
 * reflective field reads, waiting on screen state. Each test starts a new game from the main menu
 * and checks one part of play: walking, jumping, dropping, shooting, freezing and shattering,
 * clearing and saving, the ghost, losing lives, the last level and the quit dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest extends PlayTest {

    @Test
    public void newGameShowsLevelOneAndTheViewFollowsThePlayer() {
        Phone.newGame();
        Phone.play();
        int x = Phone.player().x;
        int mapX = Phone.screen().mapX;
        Phone.hold(Phone.RIGHT, 2500);
        // The player must cover more than 60 units in 2.5 s, and the view's mapX must follow.
        assertTrue(Phone.player().x > x + GameScreen.toPixel(60));
        assertTrue(Phone.screen().mapX > mapX);
    }

    @Test
    public void arrowsWalkJumpAndDropThroughPlatformsWhileWallsHold() {
        Phone.newGame();
        Phone.play();
        Entity player = Phone.player();
        Phone.hold(Phone.LEFT, 1500);
        // Walking left for 1.5 s reaches the wall; the left edge stops one tile width in, and flag
        // 4 shows the player faces left.
        assertEquals(GameScreen.toPixel(Level.tileWidth), player.getRect()[0]);
        assertTrue(player.hasFlags(4));
        int floor = player.y;
        Phone.press(Phone.UP);
        // A jump rises about 53 units, so passing 30 shows one; the landing returns to the same y.
        Phone.await("a jump", () -> player.y < floor - GameScreen.toPixel(30));
        Phone.await("the landing", () -> player.y == floor);

        int[] upper = null;
        for (int[] p : (int[][]) Phone.get(Phone.level(), "ladders")) {
            // Picks the first platform with another below it, the only kind that down drops
            // through.
            if (upper == null && Phone.level().findPlatformBelow(p, p[0], p[2]) != null) {
                upper = p;
            }
        }
        int[] platform = upper;
        player.x = platform[0];
        // Starts 40 units above it, so the player falls onto it.
        player.y = platform[1] - GameScreen.toPixel(40);
        Phone.await("standing on the platform", () -> player.platform == platform);
        Phone.press(Phone.DOWN);
        Phone.await("the platform below", () -> player.platform != null && player.platform[1] > platform[1]);

        Phone.press(Phone.FIRE);
        // Flag 4 is still set from walking left, so the shot must fly left.
        Entity shot = Phone.find(34);
        assertNotNull(shot);
        int x = shot.x;
        Phone.await("the shot to fly left", () -> shot.x < x);
    }

    @Test
    public void aShotMonsterFreezesAndAShatteredCubeReleasesAPickupWorthItsCost() {
        Phone.newGame();
        Entity player = Phone.player();
        Entity monster = ahead(Phone.find(20));
        Phone.type("423#7#");
        Entity cube = Phone.find(24);
        assertEquals(7, cube.frame);
        Phone.play();
        Phone.press(Phone.FIRE);
        // Fire next to the cube shatters it rather than shooting, and collecting pickup 7 scores
        // getCost(7), 70.
        Phone.await("the pickup", () -> player.score == Entity.getCost(7));
        assertNull(Phone.find(24));
        // Slot 7 % 4 = 3 counts it, and debris holds the flying copy.
        assertEquals(1, player.getInventory()[7 % 4]);
        assertEquals(1, Phone.level().debris.size());
        assertEquals(70, ((int[]) Phone.get(Phone.level(), "flashKind"))[0]);

        fireUntil("the level to clear", () -> Phone.showing("Level complete!"));
        assertNull(monster.owner);
        assertNotNull(Phone.find(24));
        // 70 from the pickup plus the frozen monster's base score; that monster's cube stays in
        // the level.
        assertEquals(70 + Entity.baseStats[2], player.score);
    }

    @Test
    public void clearingALevelOffersSaveOnTheNextAndTheSlotLoadsThere() {
        Phone.newGame();
        ahead(Phone.find(20));
        Phone.play();
        fireUntil("the level to clear", () -> Phone.showing("Level complete!"));
        Phone.menu();
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("Level 2", () -> Phone.showing("Level 2"));
        assertEquals("Save", Phone.get(Phone.menu(), "rightLabel"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.menu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("play", () -> !Phone.game().hasFlags(PlayScreen.FLAG_DIALOG_OPEN));
        // The dialog answered this way leaves no save but keeps the autosave pending.
        assertFalse(GameResources.saveExists(0));
        assertTrue(Phone.game().hasFlags(PlayScreen.FLAG_AUTOSAVE_PENDING));
        Phone.pause();
        Phone.type("585#2#");
        Phone.await("Level 2 with Save", () -> Phone.showing("Level 2") && "Save".equals(Phone.get(Phone.current(), "rightLabel")));
        Phone.menu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(0);
        Phone.await("the save message", () -> Phone.showing("Game saved"));
        Phone.home();
        Phone.choose(1);
        // The slot shows level 2 and the 50 points earned for the first monster.
        assertTrue(((String[]) Phone.get(Phone.menu(), "items"))[0].startsWith("Lvl 2, Normal, 50 Pts"));
        Phone.press(Phone.FIRE);
        Phone.await("Level 2 again", () -> Phone.showing("Level 2"));
        assertEquals(50, Phone.player().score);
    }

    @Test
    public void theClockRunningOutBringsTheGhost() {
        Phone.newGame();
        // Reads turnLimit through reflection and types a value 5 below it, so the ghost comes soon
        // after play starts.
        Phone.type("8463#" + ((Integer) Phone.get(Phone.game(), "turnLimit") - 5) + "#");
        Phone.play();
        Phone.await("the ghost", () -> Phone.find(17) != null);
        Entity ghost = Phone.find(17);
        int distance = Math.abs(ghost.getCenterX() - Phone.player().getCenterX());
        // The gap must halve, since the ghost steps toward the player every tick.
        Phone.await("the ghost to close in", () -> Math.abs(ghost.getCenterX() - Phone.player().getCenterX()) < distance / 2);
    }

    @Test
    public void losingAllHealthCostsALifeAndRespawnsAtTheStart() {
        Phone.newGame();
        Entity player = Phone.player();
        int x = player.x;
        Phone.type("4276#5#");
        Entity monster = Phone.find(20);
        // The monster, placed on the player, hurts it every 20 ticks until death.
        monster.x = player.x;
        monster.y = player.y;
        Phone.play();
        Phone.await("the death", () -> player.hasFlags(DEAD));
        assertEquals(1, player.lives);
        monster.x = x + GameScreen.toPixel(150);
        Phone.await("the respawn", () -> !player.hasFlags(DEAD));
        // Respawn restores the fixed 90 health and the start x.
        assertEquals(90, player.health);
        assertEquals(x, player.x);
    }

    @Test
    public void losingTheLastLifeEndsWithTheClosingTextAndANameForTheTable() {
        Phone.newGame();
        Phone.type("7687#500#9577#9577#9577#9577#9577#");
        // With lives at -1, the next death ends the game instead of respawning.
        assertEquals(-1, Phone.player().lives);
        Phone.play();
        Phone.await("the game-over dialog", () -> Phone.showing("You have lost your last life."));
        Phone.press(Phone.LEFT_SOFT);
        Phone.pressUntil(Phone.FIRE, "the name entry", () -> Phone.current() instanceof MenuScreen
                && (Integer) Phone.get(Phone.current(), "mode") == 4);
        Phone.menu();
        // Fire, left and fire enter the name A.
        Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        Phone.await("the high scores", () -> Phone.showing("High scores"));
        assertEquals("6. A", ((String[][]) Phone.get(Phone.menu(), "items"))[0][5]);
        try {
            GameResources.loadValues(false);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        assertEquals("A", GameResources.getLines("Highscores")[10]);
    }

    @Test
    public void clearingTheLastLevelEndsWithTheFinishedGameDialog() {
        Phone.newGame();
        // The level cheat loads the level at once, under the open dialog.
        Phone.type("585#26#");
        Phone.await("Level 26", () -> Phone.showing("Level 26"));
        Phone.menu();
        Entity last = Phone.find(20);
        // Removes every other monster and generator, so freezing one monster clears level 26, and
        // with no next level file the game ends.
        for (Object e : Phone.level().sprites.toArray()) {
            if (e != last && ((Entity) e).hasAnyFlag(0x300000)) {
                ((Entity) e).setOwner(null);
            }
        }
        ahead(Phone.find(20));
        Phone.play();
        fireUntil("the end", () -> Phone.showing("Well done! Every level is cleared."));
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the main menu", Phone::mainMenu);
    }

    @Test
    public void theRightSoftKeyAsksTwiceBeforeLeavingALevel() {
        Phone.newGame();
        Phone.play();
        Phone.press(Phone.RIGHT_SOFT);
        // The right soft key opens the quit dialog, and a second press resumes; Exit then asks
        // once more before leaving.
        assertEquals("Quit the game?", Phone.title());
        assertEquals("Exit", Phone.get(Phone.menu(), "leftLabel"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("play", () -> !Phone.game().hasFlags(PlayScreen.FLAG_DIALOG_OPEN));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.title();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("Are you sure?", Phone.title());
        assertEquals("Exit", Phone.get(Phone.menu(), "leftLabel"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the main menu", Phone::mainMenu);
    }
}
