/*
 * Choosing the second language switches the text resource, so menu texts and the board's deal
 * label come back in German.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LanguageTest {
    @Test
    public void secondLanguageTextsAreReadAfterChoosingIt() {
        Game.toMenu(1);
        assertEquals("/k61.hex", GameMidlet.customResourceName);
        assertEquals("Neues Spiel", GameMidlet.readText(1));
        assertEquals("Runde", Game.newGame().dealLabel);
    }
}
