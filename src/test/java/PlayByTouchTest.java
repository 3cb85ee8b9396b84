/*
 * Plays by pointer. A tap selects a pile and a second tap moves onto another. A held press sends
 * the ace and two from piles 3 and 4 up while the six stays. A double tap low on the screen opens
 * the in-game menu.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PlayByTouchTest {
    /* Taps pile i's top card and waits until the game has handled it. */
    static void tap(int pile, java.util.function.BooleanSupplier done) {
        // Pile p's top card is hit at x 16 + 24p; the wait comes before the release, so the game
        // has acted on the press alone.
        Game.press(16 + 24 * pile, 40);
        Game.waitFor("the tap", () -> Game.board().pressState == 0 && done.getAsBoolean());
        Game.release(16 + 24 * pile, 40);
    }

    @Test
    public void tapMovesDoubleTapOpensMenuLongPressMovesAllUp() {
        Game.toMenu(0);
        SolitaireScreen board = Game.newGame();
        Game.clearBoard();
        int sixOfSpades = Game.card(2, 6), sevenOfHearts = Game.card(0, 7);
        Game.pile(0, sixOfSpades);
        Game.pile(1, sevenOfHearts);
        Game.pile(3, Game.card(3, 1));
        Game.pile(4, Game.card(3, 2));
        CardDeck deck = CardDeck.getInstance();

        tap(0, () -> board.selected == 9);
        tap(1, () -> board.selected == -1);
        assertEquals(sixOfSpades, deck.piles[1][1]);
        assertEquals(0, deck.piles[0][0]);

        Game.press(16 + 24, 40);
        // The press stays held until both cards are up, so this is a long press rather than a tap.
        Game.waitFor("the long press", () -> deck.foundations[3] == Game.card(3, 2));
        Game.release(16 + 24, 40);
        Game.waitFor("the end of the long press", () -> board.pressState == 0);
        assertEquals(0, deck.piles[3][0]);
        assertEquals(0, deck.piles[4][0]);
        assertEquals(sixOfSpades, deck.piles[1][1]);

        // Two quick taps with no wait between them; the menu is open right after.
        Game.press(88, 190);
        Game.release(88, 190);
        Game.press(88, 190);
        Game.release(88, 190);
        assertEquals(3, board.gameState);
    }
}
