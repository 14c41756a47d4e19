package unnamed;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;

/** Tests that play levels: each starts at the main menu and goes back to it. */
public abstract class PlayTest {
    /**
     * Player flag bit 15, 0x8000.
     */
    static final int DEAD = 32768;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @After
    public void home() {
        Phone.home();
    }

    /** Puts the entity on the floor a few steps right of the player, who faces right at the start. */
    static Entity ahead(Entity e) {
        // Drops the old platform so that the entity does not keep standing on it after the move.
        e.platform = null;
        e.x = Phone.player().x + GameScreen.toPixel(50);
        e.y = Phone.player().y;
        return e;
    }

    static void fireUntil(String what, BooleanSupplier condition) {
        // Held, not tapped, so that fire repeats for as long as the wait lasts.
        Phone.screen().keyPressed(Phone.FIRE);
        Phone.await(what, condition);
        Phone.screen().keyReleased(Phone.FIRE);
    }
}
