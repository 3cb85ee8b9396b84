/*
 * Builds a board one card from won and plays that card by keys. It then steps through the
 * level-cleared message (state 4) and the level picture (state 5) to the next deal's intro (state
 * 0).
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LevelClearedTest {
    @Test
    public void lastCardUpShowsMessageAndPictureThenDealsNextLevel() {
        Game.toMenu(0);
        SolitaireScreen board = Game.newGame();
        Game.clearBoard();
        CardDeck deck = CardDeck.getInstance();
        // Every foundation is full except suit 0's, which stops at 12; the missing 13 lies alone
        // on pile 3.
        for (int suit = 0; suit < 4; suit++) {
            deck.foundations[suit] = (byte) Game.card(suit, suit == 0 ? 12 : 13);
        }
        Game.pile(3, Game.card(0, 13));
        int won = CardDeck.wonCount;

        // From the start cursor 9, three rights reach pile 3 at 12, and up then jumps to 4, the
        // foundation above it.
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.fire(() -> board.selected == 12);
        Game.key(Game.UP);
        assertEquals(4, board.cursor);
        Game.key(Game.FIRE);
        Game.waitFor("the level-cleared message", () -> board.gameState == 4);
        assertEquals(2, GameMidlet.currentLevel);
        assertEquals(2, GameMidlet.unlockedLevel);
        assertEquals(won + 1, CardDeck.wonCount);
        // Clearing deals level 2 at once: card(0, 2) is 2, and with aces and twos up, 44 - 28 = 16
        // cards stay in the stock.
        assertEquals("level 2 starts with aces and twos up", 2, deck.foundations[0]);
        assertEquals(16, CardDeck.stockCount);

        Game.key(Game.FIRE);
        Game.waitFor("the level picture", () -> board.gameState == 5 && Game.pixel(88, 60) == 0x006e28);
        Game.key(Game.FIRE);
        Game.waitFor("the next deal", () -> board.gameState == 0);
    }
}
