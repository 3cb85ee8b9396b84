/*
 * Turns one stock card, then leaves play for the main menu with two soft-right presses. Choosing
 * Continue (item 0) must bring back the same board without a new deal.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ContinueTest {
    @Test
    public void resumesTheGameAsItWas() {
        Game.toMenu(0);
        Game.newGame();
        Game.key(Game.UP);
        Game.fire(() -> CardDeck.wasteTop == 0);
        String played = Game.snapshot();
        int deals = CardDeck.dealCount;
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForMenu(3);

        Game.choose(0);
        Game.waitFor("the board", () -> Game.board() != null);
        assertEquals(played, Game.snapshot());
        assertEquals(deals, CardDeck.dealCount);
    }
}
