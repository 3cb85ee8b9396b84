import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/* Starts the MIDlet in MicroEmulator's headless host and drives it the way a player does. */
final class Game {
    /**
     * Key codes as passed to keyPressed; letters and digits are sent as their character codes
     * instead.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() {
        // The system class loader makes the MIDlet's static fields the same ones the tests read
        // and set.
        Headless.main(new String[] { "--usesystemclassloader", "GameMidlet" });
        waitFor("the canvas", () -> GameMidlet.screen != null);
    }

    /* Starts the game and waits for the main menu, choosing the language given. */
    static void toMenu(int language) {
        start();
        waitForMenu(12);
        for (int i = 0; i < language; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitForMenu(3);
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Each wait gives up after a minute and checks again every 5 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads a private GameCanvas field from the live screen object by reflection.
     */
    static Object field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GameMidlet.screen);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static GameScreen menu() {
        return (GameScreen) field("gameScreen");
    }

    static SolitaireScreen board() {
        return (SolitaireScreen) field("solitaireScreen");
    }

    static int screenType() {
        GameScreen s = menu();
        // A shown menu screen gives its own type; otherwise 5 marks the board and 0 neither.
        return s != null ? s.screenType : board() != null ? 5 : 0;
    }

    /* Waits until the screen of that type is shown and takes keys. */
    static void waitForMenu(int type) {
        // Screens 3, 7 and 12 slide in and take keys only at phase 2; the others take keys as soon
        // as they are shown.
        boolean slides = type == 3 || type == 7 || type == 12;
        waitFor("screen " + type, () -> {
            GameScreen s = menu();
            return s != null && s.screenType == type && (s.phase == 2 || !slides) && !GameScreen.pausing;
        });
    }

    /* From the main menu: New game, confirmed where a game is saved, up to the deal intro. */
    static SolitaireScreen newDeal() {
        choose(1);
        // Screen 9 is the confirm screen, which comes only when a game is saved.
        waitFor("the confirm screen or the board", () -> screenType() == 9 || screenType() == 5);
        if (screenType() == 9) {
            key(FIRE);
        }
        waitFor("the board", () -> board() != null);
        return board();
    }

    /* New game, up to play. */
    static SolitaireScreen newGame() {
        SolitaireScreen board = newDeal();
        // Fire is sent only while the deal intro (state 0) is up.
        if (board.gameState == 0) {
            key(FIRE);
        }
        waitFor("play", () -> board.gameState == 2);
        return board;
    }

    /* Moves the main menu's cursor to the item and presses fire. */
    static void choose(int item) {
        // Five steps cover any move in the five-item menu; the bound ends the loop if the cursor
        // never reaches the item.
        for (int n = 0; n < 5 && menu().selectedIndex != item; n++) {
            key(menu().selectedIndex < item ? DOWN : UP);
        }
        key(FIRE);
    }

    static int card(int suit, int rank) {
        // Rank sits in the low four bits and suit above, so the six of suit 2 is 38. The tests add
        // 64 to mark a card face down.
        return suit * 16 + rank;
    }

    /* Empties the board: no stock, foundations or piles. */
    static void clearBoard() {
        CardDeck deck = CardDeck.getInstance();
        // 0 marks an empty slot in the stock, foundations and piles.
        java.util.Arrays.fill(deck.stock, (byte) 0);
        java.util.Arrays.fill(deck.foundations, (byte) 0);
        for (byte[] pile : deck.piles) {
            java.util.Arrays.fill(pile, (byte) 0);
        }
        CardDeck.stockCount = 0;
        // -1 is the empty waste.
        CardDeck.wasteTop = -1;
    }

    /* Lays the cards on pile i, bottom first. */
    static void pile(int i, int... cards) {
        // Only the first cards.length slots are written, so clear the board first to leave nothing
        // above them.
        for (int n = 0; n < cards.length; n++) {
            CardDeck.getInstance().piles[i][n] = (byte) cards[n];
        }
    }

    /* The board as a text, to compare. */
    static String snapshot() {
        CardDeck deck = CardDeck.getInstance();
        // Covers every card array, the stock count and the waste index, so equal texts mean an
        // unchanged board.
        return java.util.Arrays.deepToString(deck.piles) + java.util.Arrays.toString(deck.stock)
                + java.util.Arrays.toString(deck.foundations) + CardDeck.stockCount + "/" + CardDeck.wasteTop;
    }

    /* Presses fire in play and waits until the game has handled it. */
    static void fire(BooleanSupplier done) {
        key(FIRE);
        // pressState 0 alone could hold before the key is seen; done names the result expected
        // from it.
        waitFor("the move", () -> board().pressState == 0 && done.getAsBoolean());
    }

    static void key(int code) {
        // Press and release come at once; to hold a key, call keyPressed and keyReleased apart.
        GameMidlet.screen.keyPressed(code);
        GameMidlet.screen.keyReleased(code);
    }

    /* Presses the pointer at game coordinates. */
    static void press(int x, int y) {
        // The game is drawn at offsetX, offsetY on the display, so game coordinates are shifted to
        // display ones.
        GameMidlet.screen.pointerPressed(x + GameMidlet.screen.offsetX, y + GameMidlet.screen.offsetY);
    }

    static void release(int x, int y) {
        GameMidlet.screen.pointerReleased(x + GameMidlet.screen.offsetX, y + GameMidlet.screen.offsetY);
    }

    /* The colour shown at game coordinates. */
    static int pixel(int x, int y) {
        J2SEMutableImage shown = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Alpha is masked off so colours compare as 0xRRGGBB; -1 means nothing is shown yet.
        return shown == null ? -1 : ((BufferedImage) shown.getImage()).getRGB(x + GameMidlet.screen.offsetX, y + GameMidlet.screen.offsetY) & 0xffffff;
    }
}
