/*
 * Choosing the fifth main-menu item clears the canvas, and MicroEmulator then no longer runs this
 * MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Game.toMenu(0);
        Game.choose(4);
        Game.waitFor("the end", () -> GameMidlet.screen == null);
        Game.waitFor("the host to take over", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }
}
