/*
 * Soft-left opens the in-game menu (state 3) and closes it again. A host pause opens it too, and
 * soft-right from there returns to the main menu. By then the stored record differs from the one
 * read before a stock card was turned.
 */
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class GameMenuTest {
    @Test
    public void leftResumesRightSavesAndHostPauseOpensIt() {
        Game.toMenu(0);
        SolitaireScreen board = Game.newGame();
        Game.key(Game.SOFT_LEFT);
        assertEquals(3, board.gameState);
        Game.key(Game.SOFT_LEFT);
        assertEquals(2, board.gameState);

        byte[] saved = GameMidlet.readRecordStore("rms_data");
        Game.key(Game.UP);
        Game.fire(() -> CardDeck.wasteTop == 0);
        MIDletBridge.getMIDletAccess().pauseApp();
        Game.waitFor("the menu on pause", () -> board.gameState == 3);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForMenu(3);
        assertFalse(Arrays.equals(saved, GameMidlet.readRecordStore("rms_data")));
    }
}
