/*
 * Runs the main menu with no game saved and no level won. Pictures (item 2) and Continue (item 0)
 * refuse, and tapping Help opens it.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class MainMenuTest {
    @Test
    public void keysAndTapsChooseItemsAndLockedItemsRefuse() {
        Game.start();
        Game.waitForMenu(12);
        CardDeck.saved = false; // no game saved yet
        Game.key(Game.FIRE);
        Game.waitForMenu(3);
        GameScreen menu = Game.menu();
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        assertEquals(2, menu.selectedIndex);
        Game.key(Game.FIRE);
        assertEquals("Pictures refuses before a level is won", 2, menu.phase);
        Game.key(Game.UP);
        Game.key(Game.UP);
        Game.key(Game.UP);
        // The third up leaves the cursor at 0, so it stops at the top instead of wrapping.
        assertEquals(0, menu.selectedIndex);
        Game.key(Game.FIRE);
        assertEquals("Continue refuses before a game is saved", 2, menu.phase);

        // Three rows of fontHeight plus itemSpace below contentTop, plus 4, lands inside the
        // fourth item; the press selects it and the release opens it.
        int helpY = menu.contentTop + 3 * (GameScreen.fontHeight + GameScreen.itemSpace) + 4;
        Game.press(88, helpY);
        Game.waitFor("the tapped item", () -> menu.selectedIndex == 3);
        Game.release(88, helpY);
        Game.waitForMenu(7);
    }
}
