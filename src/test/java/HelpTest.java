/*
 * Opens Help (item 3, screen 7), scrolls it by holding down and then up, and by a pointer drag,
 * then leaves it with fire.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class HelpTest {
    @Test
    public void scrollsByKeysAndDragThenLeaves() {
        Game.toMenu(0);
        Game.choose(3);
        Game.waitForMenu(7);
        GameScreen help = Game.menu();
        assertTrue(help.maxScroll > 0);

        GameMidlet.screen.keyPressed(Game.DOWN);
        // The key is still held, so passing one scrollStep shows it keeps scrolling while held;
        // scrolling down makes listScrollY negative.
        Game.waitFor("the scroll down", () -> help.listScrollY < -GameScreen.scrollStep);
        GameMidlet.screen.keyReleased(Game.DOWN);
        GameMidlet.screen.keyPressed(Game.UP);
        Game.waitFor("the scroll up", () -> help.listScrollY == 0);
        GameMidlet.screen.keyReleased(Game.UP);

        Game.press(88, 150);
        Game.waitFor("the drag to start", () -> help.dragging);
        GameMidlet.screen.pointerDragged(88, 100 + GameMidlet.screen.offsetY);
        Game.waitFor("the drag scroll", () -> help.listScrollY < 0);
        Game.release(88, 100);
        Game.waitFor("the end of the drag", () -> !GameMidlet.screen.tapped);
        // The screen is still in phase 2, so releasing the drag wasn't taken as a tap that leaves.
        assertEquals(2, help.phase);

        Game.key(Game.FIRE);
        Game.waitForMenu(3);
    }
}
