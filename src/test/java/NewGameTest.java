/*
 * With a game saved, New game asks first. Soft-right answers no and returns without dealing, while
 * fire answers yes, deals once and lands on the deal intro (state 0).
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class NewGameTest {
    @Test
    public void confirmYesDealsAndNoReturns() {
        Game.toMenu(0);
        CardDeck.saved = true; // a game is saved
        Game.choose(1);
        Game.waitForMenu(9);
        int deals = CardDeck.dealCount;
        Game.key(Game.SOFT_RIGHT);
        Game.waitForMenu(3);
        assertEquals(deals, CardDeck.dealCount);

        Game.choose(1);
        Game.waitForMenu(9);
        Game.key(Game.FIRE);
        Game.waitFor("the board", () -> Game.board() != null);
        assertEquals(deals + 1, CardDeck.dealCount);
        assertEquals(0, Game.board().gameState);
    }
}
