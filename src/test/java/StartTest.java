import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
    @Test
    public void showsSplashTitleLanguagesThenMenu() {
        Game.start();
        Game.waitFor("the splash", () -> Game.pixel(2, 2) == GameScreen.backgroundColor);
        Game.waitFor("the title", () -> Game.screenType() == 2);
        Game.waitForMenu(12);
        Game.key(Game.FIRE);
        Game.waitForMenu(3);
        assertEquals("/k44.hex", GameMidlet.customResourceName);
    }
}
