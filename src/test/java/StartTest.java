/*
 * Starts the MIDlet and follows it through the splash pause over the background colour, then the
 * language screen (12), to the main menu (3). The first language's text resource is the one in
 * use.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
    @Test
    public void showsSplashTitleLanguagesThenMenu() {
        Game.start();
        Game.waitFor("the splash through its pause", () -> Game.screenType() == 2 && GameScreen.pausing
                && Game.pixel(2, 2) == GameScreen.backgroundColor);
        Game.waitFor("the title", () -> !GameScreen.pausing);
        Game.waitForMenu(12);
        Game.key(Game.FIRE);
        Game.waitForMenu(3);
        assertEquals("/k44.hex", GameMidlet.customResourceName);
    }
}
