/*
 * Follows a fresh launch screen by screen, reading private fields such as step, labels and items
 * through Phone.get. The route runs through the title, the sound question, two logos and the
 * story. It ends at the main menu, whose background keeps panning, and at the exit confirmation
 * that ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import framework.Core;

public class StartupTest {
    /**
     * Returns -2 once the current screen is no longer a SplashScreen, so waits on the step stay
     * false instead of failing a cast.
     */
    private static int step() {
        Object splash = Phone.current();
        return splash instanceof SplashScreen ? (Integer) Phone.get(splash, "step") : -2;
    }

    @Test
    public void startsThroughTitleSoundQuestionLogosAndStoryToThePanningMenu() {
        Phone.launch();
        Phone.await("the title", () -> (Boolean) Phone.get(Phone.screen(), "showingTitle")
                && Phone.current() instanceof SplashScreen);
        Phone.press(Phone.FIRE);
        Phone.await("the sound question", () -> Phone.current() instanceof SplashScreen
                && (Integer) Phone.get(Phone.current(), "step") == 0);
        // pressUntil repeats the key until the condition holds; the left soft key answers the
        // sound question and leads to step 1.
        Phone.pressUntil(Phone.LEFT_SOFT, "the first logo", () -> step() == 1);
        Phone.pressUntil(Phone.FIRE, "the logo to leave", () -> step() >= 2);
        Phone.pressUntil(Phone.FIRE, "the second logo", () -> step() == 3);
        Phone.pressUntil(Phone.FIRE, "the logo to leave", () -> step() >= 4);
        Phone.pressUntil(Phone.FIRE, "the story", () -> step() >= 5);
        assertEquals(5, step());
        // The wait ends when labels[12] is filled; story[0] is an array of words that must join
        // back into string 26.
        Phone.await("the story text", () -> Phone.get(Phone.current(), "labels") != null
                && ((Object[]) Phone.get(Phone.current(), "labels"))[12] != null);
        Object[] story = (Object[]) Phone.get(Phone.current(), "labels");
        assertEquals(GameResources.strings[26], String.join(" ", (String[]) story[0]));
        Phone.pressUntil(Phone.FIRE, "the menu", () -> Phone.current() instanceof MenuScreen);
        MenuScreen menu = Phone.menu();
        assertArrayEquals(new String[] {"New game", "Load game", "High scores", "Help", "Options", "About"},
                (String[]) Phone.get(menu, "items"));
        // mapX must change within 300 ms, showing that the menu's map scrolls on its own.
        int x = Phone.screen().mapX;
        Phone.sleep(300);
        assertNotEquals(x, Phone.screen().mapX);
        assertEquals(0, GameResources.getOption(0));
        assertEquals("Select Exit", Phone.get(menu, "leftLabel") + " " + Phone.get(menu, "rightLabel"));

        // The right soft key asks for confirmation, and the left soft key, labelled Exit, then
        // confirms.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("Are you sure?", Phone.title());
        assertEquals("Exit", Phone.get(Phone.menu(), "leftLabel"));
        Phone.press(Phone.LEFT_SOFT);
        // Ending the MIDlet must clear both GameScreen.midlet and Core.app.
        Phone.await("the MIDlet to end", () -> GameScreen.midlet == null && Core.app == null);
    }
}
