/*
 * Checks the rules directly on the shared board rather than through keys: dealing, placing, moving
 * runs, taking back from foundations, turning the stock, and decoding sprite sheets. Cards are
 * suit * 16 + rank, plus 64 when face down. Cursor 1 is the stock, 2 the waste, 4 + i foundation i
 * and 9 + i pile i.
 */
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest {
    /**
     * Set once in play() and shared; every test that uses the board first clears or deals it.
     */
    static SolitaireScreen board;
    static CardDeck deck;

    @BeforeClass
    public static void play() {
        Game.toMenu(0);
        board = Game.newGame();
        deck = CardDeck.getInstance();
    }

    static int c(int suit, int rank) {
        return Game.card(suit, rank);
    }

    /* Moves from one place to another as two presses of fire do. */
    static void move(int from, int to) {
        // Setting selected and cursor, then calling handleSelection, stands for the second fire
        // with the source already picked.
        board.selected = from;
        board.cursor = to;
        board.handleSelection();
    }

    /* A move that must be refused, leaving the board as it was. */
    static void refused(String why, int from, int to) {
        // The whole snapshot is compared, so a refused move may change nothing, not even a
        // face-down flag.
        String before = Game.snapshot();
        move(from, to);
        assertEquals(why, before, Game.snapshot());
    }

    @Test
    public void dealLaysTheLevelsLayoutWithItsFoundationStart() {
        // Level 1 leaves 52 - 28 = 24 in the stock. Level 2 starts aces and twos up, leaving 44 -
        // 28 = 16. Level 9 starts up to fours, leaving 36 - 28 = 8.
        int[][] levels = { { 1, 0, 24 }, { 2, 2, 16 }, { 9, 4, 8 } }; // level, foundation rank, stock
        for (int[] level : levels) {
            GameMidlet.currentLevel = level[0];
            deck.deal();
            Set<Byte> cards = new HashSet<>();
            for (int suit = 0; suit < 4; suit++) {
                assertEquals(level[1] == 0 ? 0 : c(suit, level[1]), deck.foundations[suit]);
            }
            for (int p = 0; p < 7; p++) {
                for (int i = 0; i <= p; i++) {
                    assertEquals("face down below the top", i < p, deck.piles[p][i] >= 64);
                    cards.add((byte) (deck.piles[p][i] & 63));
                }
                assertEquals(0, deck.piles[p][p + 1]);
            }
            assertEquals(level[2], CardDeck.stockCount);
            assertEquals(-1, CardDeck.wasteTop);
            for (int i = 0; i < CardDeck.stockCount; i++) {
                cards.add((byte) (deck.stock[i] & 63));
            }
            // Cards are collected with the face-down bit masked off, so 28 + stock distinct cards
            // means none was dealt twice.
            assertEquals(28 + level[2], cards.size());
            for (byte card : cards) {
                // The low four bits are the rank, so no dealt card is at or below the starting
                // foundation rank.
                assertTrue((card & 15) > level[1]);
            }
        }
    }

    @Test
    public void placingRefusesBadCards() {
        Game.clearBoard();
        // Cursor 9 is a face-down nine, 10 a face-up nine of suit 2 and 11 an empty pile;
        // foundation 1 holds a three.
        Game.pile(0, c(2, 9) + 64);
        Game.pile(1, c(2, 9));
        deck.foundations[1] = (byte) c(1, 3);
        String before = Game.snapshot();
        assertFalse("onto a face-down card", board.tryPlace(9, (byte) c(0, 8)));
        assertFalse("not one rank lower", board.tryPlace(10, (byte) c(0, 7)));
        assertFalse("the same colour", board.tryPlace(10, (byte) c(3, 8)));
        assertFalse("not a king onto an empty pile", board.tryPlace(11, (byte) c(0, 12)));
        assertFalse("out of order on a foundation", board.tryPlace(4, (byte) c(1, 5)));
        assertEquals(before, Game.snapshot());
        assertTrue(board.tryPlace(11, (byte) c(0, 13)));
        assertTrue(board.tryPlace(6, (byte) c(1, 4)));
    }

    @Test
    public void runsMoveBetweenPilesOnlyWhenTheyFit() {
        Game.clearBoard();
        // Pile 0 holds a hidden card under an alternating 8, 7, 6 run. Pile 5's same-suit 5 and 4
        // count as a broken run.
        Game.pile(0, c(0, 9) + 64, c(2, 8), c(1, 7), c(3, 6));
        Game.pile(1, c(1, 9));
        Game.pile(2, c(3, 9));
        Game.pile(3, c(0, 13), c(2, 12));
        Game.pile(5, c(1, 5), c(1, 4));
        refused("onto the same colour", 9, 11);
        refused("onto a lower card", 12, 10);
        refused("a broken run", 14, 9);
        refused("not a king to an empty pile", 14, 13);

        // The run is taken from the lowest face-up card, so 8, 7, 6 all move and the hidden card
        // stays alone on pile 0.
        move(9, 10);
        assertArrayEquals(new byte[] { (byte) c(1, 9), (byte) c(2, 8), (byte) c(1, 7), (byte) c(3, 6), 0 },
                java.util.Arrays.copyOf(deck.piles[1], 5));
        assertEquals(0, deck.piles[0][1]);
        move(12, 15);
        assertEquals("a run led by a king to an empty pile", c(2, 12), deck.piles[6][1]);
        assertEquals(0, deck.piles[3][0]);

        Game.clearBoard();
        Game.pile(0, c(1, 2) + 64, c(3, 7) + 64, c(0, 6));
        Game.pile(1, c(1, 8));
        Game.pile(2, c(1, 3) + 64, c(2, 13) + 64, c(0, 12));
        Game.pile(4, c(3, 7) + 64);
        refused("a face-down card in the run", 9, 10);
        refused("a face-down king to an empty pile", 11, 12);
        refused("onto a face-down card", 9, 13);
    }

    @Test
    public void foundationCardGoesBackOntoAPile() {
        Game.clearBoard();
        deck.foundations[2] = (byte) c(2, 6);
        Game.pile(0, c(0, 7));
        // Taking the six leaves a five, so a foundation keeps only its top card and steps down one
        // rank.
        move(6, 9);
        assertEquals(c(2, 6), deck.piles[0][1]);
        assertEquals(c(2, 5), deck.foundations[2]);
        deck.foundations[0] = (byte) c(0, 1);
        Game.pile(1, c(3, 2));
        move(4, 10);
        assertEquals("an ace stays up", c(0, 1), deck.foundations[0]);
    }

    @Test
    public void stockTurnsRound() {
        Game.clearBoard();
        deck.stock[0] = (byte) (c(0, 5) + 64);
        deck.stock[1] = (byte) (c(3, 5) + 64);
        CardDeck.stockCount = 2;
        board.cursor = 1;
        // With two stock cards, presses show the first, then the second, then turn the waste back
        // (-1), and the fourth starts over.
        for (int expected : new int[] { 0, 1, -1, 0 }) {
            board.handleSelection();
            assertEquals(expected, CardDeck.wasteTop);
        }
        // The five can't go to an empty pile, so the stock keeps both cards.
        move(2, 9);
        assertEquals("a five to an empty pile", 2, CardDeck.stockCount);
        CardDeck.stockCount = 0;
        CardDeck.wasteTop = -1;
        board.cursor = 1;
        board.handleSelection();
        assertEquals(-1, CardDeck.wasteTop);
    }

    @Test
    public void spriteSheetsDecodeToFramesOfTheirSizes() {
        SpriteSheet cards = new SpriteSheet(64, "/k21.hex");
        assertEquals(5, cards.getFrameCount());
        assertEquals(20, cards.getFrameWidth());
        assertEquals(27, cards.getFrameHeight());
        for (int i = 0; i < 5; i++) {
            assertEquals(20, cards.getFrameWidthAt(i));
            assertEquals(27, cards.getFrameHeightAt(i));
        }
        SpriteSheet marks = new SpriteSheet(0, "/k20.hex");
        assertEquals(52, marks.getFrameCount());
        assertEquals(2 * 13, marks.getFrameHeightAt(12));
        SpriteSheet mirrored = new SpriteSheet(32 | 1024, "/k81.hex");
        assertEquals(32, mirrored.getFrameWidthAt(1));
        assertEquals(120 - 32, mirrored.xOffsets[1]);
        assertEquals(160 - 56, mirrored.yOffsets[0]);
        SpriteSheet missing = new SpriteSheet(0, "/k78.hex");
        assertEquals(0, missing.getFrameCount());
        // These draws, on the empty sheet and past the card sheet's last frame, only have to
        // return without throwing.
        Graphics g = Image.createImage(1, 1).getGraphics();
        missing.drawFrame(g, 0, 0, 0);
        cards.drawFrame(g, 5, 0, 0);
    }
}
