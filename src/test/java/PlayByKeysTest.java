/*
 * Plays a hand-built board by keys. The cursor moves between places, the stock turns, and a turned
 * ace goes straight up. A six moves onto a seven, fire turns the uncovered face-down card, and a
 * wrong-rank move changes nothing.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PlayByKeysTest {
    @Test
    public void cursorStockAndMovesFollowTheRules() {
        Game.toMenu(0);
        SolitaireScreen board = Game.newGame();
        Game.clearBoard();
        int sixOfSpades = Game.card(2, 6), sevenOfHearts = Game.card(0, 7), sevenOfDiamonds = Game.card(1, 7);
        // Adding 64 marks a card face down, so the seven lies hidden under the six.
        Game.pile(0, sevenOfDiamonds + 64, sixOfSpades);
        Game.pile(1, sevenOfHearts);
        CardDeck deck = CardDeck.getInstance();
        deck.stock[0] = (byte) (Game.card(0, 1) + 64);
        deck.stock[1] = (byte) (Game.card(3, 5) + 64);
        CardDeck.stockCount = 2;

        // Piles 0 to 6 are cursor 9 to 15; up takes 10 to the waste at 2, and left reaches the
        // stock at 1.
        assertEquals(9, board.cursor);
        Game.key(Game.RIGHT);
        assertEquals(10, board.cursor);
        Game.key(Game.UP);
        assertEquals(2, board.cursor);
        Game.key(Game.LEFT);
        assertEquals(1, board.cursor);

        Game.fire(() -> CardDeck.wasteTop == 0);                    // the stock turns an ace
        Game.key(Game.RIGHT);
        // One fire on the waste sends the ace up; it leaves the stock, so 1 card remains and the
        // waste shows nothing.
        Game.fire(() -> deck.foundations[0] == 1);                  // which goes up at once
        assertEquals(1, CardDeck.stockCount);
        assertEquals(-1, CardDeck.wasteTop);

        Game.key(Game.DOWN);
        Game.key(Game.LEFT);
        assertEquals(9, board.cursor);
        Game.fire(() -> board.selected == 9);
        Game.key(Game.RIGHT);
        Game.fire(() -> board.selected == -1);                      // the six onto the red seven
        assertEquals(sixOfSpades, deck.piles[1][1]);
        assertEquals(sevenOfDiamonds + 64, deck.piles[0][0]);
        Game.key(Game.LEFT);
        Game.fire(() -> deck.piles[0][0] == sevenOfDiamonds);       // the face-down card turns over

        String before = Game.snapshot();
        Game.fire(() -> board.selected == 9);
        Game.key(Game.RIGHT);
        // A seven onto a six is refused and the selection is dropped.
        Game.fire(() -> board.selected == -1);                      // a seven onto a six is refused
        assertEquals(before, Game.snapshot());
    }
}
