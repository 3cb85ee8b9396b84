/*
 * Enters the cheat two ways and then uses it. The first way is the keys *, 6, 9, 6, 9 followed by
 * a closing *. The second is taps on the corners of the 176 by 208 game area: top-left,
 * bottom-right, top-right, then bottom-left. In play, * then jumps to the level-cleared state (4)
 * and moves on one level.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class CheatTest {
    static void tap(int x, int y) {
        Game.press(x, y);
        Game.release(x, y);
        Game.waitFor("the tap", () -> !GameMidlet.screen.tapped);
    }

    @Test
    public void keysOrCornerTapsThenStarSkipsTheLevel() {
        Game.toMenu(0);
        for (int code : new int[] { '*', '6', '9', '6', '9' }) {
            Game.key(code);
        }
        assertFalse(GameScreen.cheatDone);
        Game.key('*');
        assertTrue(GameScreen.cheatDone);

        GameScreen.cheatDone = false;
        tap(5, 5);
        tap(170, 203);
        tap(170, 5);
        // Three corners aren't enough; the flag waits for the fourth.
        assertFalse(GameScreen.cheatDone);
        tap(5, 203);
        assertTrue(GameScreen.cheatDone);

        SolitaireScreen board = Game.newGame();
        int level = GameMidlet.currentLevel;
        Game.key('*');
        assertEquals(4, board.gameState);
        assertEquals(level + 1, GameMidlet.currentLevel);
    }
}
