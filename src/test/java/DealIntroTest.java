/*
 * Checks the intro shown before a deal: a line "Deal n" and, one text line below it, "Won p%".
 * Each is found by measuring the white pixels on its row against the width drawText reports. Fire
 * then starts play (state 2).
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class DealIntroTest {
    /* The width of the white text drawn on the row y, or 0. */
    static int textWidth(int y) {
        // Scans the 176 columns for the first and last white pixel; with white only at x 40 and x
        // 99, the width is 99 - 40 + 1 = 60.
        int first = -1, last = -1;
        for (int x = 0; x < 176; x++) {
            if (Game.pixel(x, y) == 0xffffff) {
                last = x;
                first = first < 0 ? x : first;
            }
        }
        return first < 0 ? 0 : last - first + 1;
    }

    @Test
    public void showsDealNumberAndWonPercentThenFireStartsPlay() {
        Game.toMenu(0);
        CardDeck.wonCount = 1;
        CardDeck.saved = true; // a game is saved, so New game asks and deals
        SolitaireScreen board = Game.newDeal();
        assertEquals(0, board.gameState);
        // With one game won and dealCount 5 after this deal, the 4 earlier deals give 100 / 4 =
        // 25, shown as "Won 25%".
        int won = 100 / (CardDeck.dealCount - 1);
        // Minus binds tighter than shift, so this is half of (208 - fontHeight) plus 4; a
        // fontHeight of 16 gives row 100.
        int row = (208 - GameScreen.fontHeight >> 1) + 4;
        int dealWidth = GameMidlet.drawText(null, "Deal " + CardDeck.dealCount, 0, 0) - 2;
        int wonWidth = GameMidlet.drawText(null, "Won " + won + "%", 0, 0) - 2;
        Game.waitFor("the deal number", () -> textWidth(row - GameScreen.fontHeight - GameScreen.itemSpace) == dealWidth);
        Game.waitFor("the won percentage", () -> textWidth(row) == wonWidth);

        Game.key(Game.FIRE);
        Game.waitFor("play", () -> board.gameState == 2);
    }
}
