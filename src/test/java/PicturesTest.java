/*
 * With two levels won, Pictures shows two pictures, told apart by the colour at (88, 100). Right
 * and left flip between them, and soft-left returns to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PicturesTest {
    static final int FIRST = 0x006e28, SECOND = 0x004678;

    @Test
    public void showsUnlockedPicturesFlipsAndGoesBack() {
        Game.start();
        Game.waitForMenu(12);
        GameMidlet.unlockedLevel = 3; // two levels won
        Game.key(Game.FIRE);
        Game.waitForMenu(3);
        Game.choose(2);
        Game.waitForMenu(6);
        Game.waitFor("the first picture", () -> Game.pixel(88, 100) == FIRST);
        Game.key(Game.RIGHT);
        Game.waitFor("the second picture", () -> Game.pixel(88, 100) == SECOND);
        // Right from the second picture wraps to the first, and left from the first wraps back to
        // the second.
        Game.key(Game.RIGHT);
        Game.waitFor("the first picture again", () -> Game.pixel(88, 100) == FIRST);
        Game.key(Game.LEFT);
        Game.waitFor("the second picture again", () -> Game.pixel(88, 100) == SECOND);
        Game.key(Game.SOFT_LEFT);
        Game.waitForMenu(3);
    }
}
