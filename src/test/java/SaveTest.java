/*
 * Saves and reloads through GameMidlet's record-store code. A game saved on leaving play reads
 * back as it was. A four-byte record counts as broken and starts level 1 with a new deal. Saving
 * caps unlockedLevel at pictureCount + 1.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class SaveTest {
    @BeforeClass
    public static void play() {
        Game.toMenu(0);
        Game.newGame();
    }

    @Test
    public void whatIsSavedIsReadBackAfterARestart() {
        Game.key(Game.UP);
        Game.fire(() -> CardDeck.wasteTop == 0);
        // unlockedLevel is set below currentLevel, yet both reload as 3, so it is raised to the
        // current level along the way.
        GameMidlet.currentLevel = 3;
        GameMidlet.unlockedLevel = 1;
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_RIGHT);
        Game.waitForMenu(3);
        String saved = Game.snapshot() + CardDeck.dealCount + "/" + CardDeck.wonCount;

        GameMidlet.currentLevel = 1;
        GameMidlet.unlockedLevel = 1;
        // The board is dealt anew first, so a matching snapshot can only come from loadState.
        CardDeck.getInstance().deal();
        GameMidlet.loadState();
        assertEquals(saved, Game.snapshot() + CardDeck.dealCount + "/" + CardDeck.wonCount);
        assertEquals(3, GameMidlet.currentLevel);
        assertEquals(3, GameMidlet.unlockedLevel);
    }

    @Test
    public void aBrokenSaveStartsAFreshGame() {
        GameMidlet.writeRecord("rms_data", new byte[] { 0, 0, 0, 2 });
        int deals = CardDeck.dealCount;
        GameMidlet.loadState();
        assertEquals(1, GameMidlet.currentLevel);
        assertEquals(1, GameMidlet.unlockedLevel);
        assertEquals(deals + 1, CardDeck.dealCount);
    }

    @Test
    public void unlockedLevelIsCappedAtThePictureCount() {
        GameMidlet.currentLevel = 9;
        GameMidlet.saveState();
        assertEquals(GameCanvas.pictureCount + 1, GameMidlet.unlockedLevel);
    }
}
