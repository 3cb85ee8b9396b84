/*
 * Runs a solitaire board with Klondike rules (descending alternating-colour tableau runs, kings on
 * empty piles, foundations built up by suit) on a MIDP canvas. It draws the stock, waste, four
 * foundations and seven tableau piles into a shared off-screen image and moves a slot cursor by
 * keys or pointer. Moves are applied to the card arrays owned by CardDeck. A card is a byte: the
 * low four bits hold the rank, bits 4-5 the suit, bit 6 (64) marks it face-down, and 0 means no
 * card. Slots are numbered 1 stock, 2 waste, 4-7 foundations and 9-15 tableau piles, and that
 * numbering ties together the cursor, the selection, the hit regions and the move methods. paint
 * acts on gameState and pressState each frame, while the key and pointer handlers mostly set those
 * values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SolitaireScreen {
    public static final int displayWidth = GameMidlet.getDisplayWidth();
    public static final int displayHeight = GameMidlet.getDisplayHeight();
    /**
     * Face-up card y positions, indexed by the count of face-down cards (0-6), then the count of
     * face-up cards (0-18), then the card's place among the face-up ones; enterScreen fills it
     * once, since the field is static.
     */
    public static final int[][][] cardOffsets = new int[7][19][0];
    /**
     * dealCursor and dealCount are only advanced by updateDealAnimation; dealCursor is the number
     * of face-down cards it puts at the bottom of pile 0.
     */
    public int dealCursor;
    public long lastTapTime;
    public boolean cornerHeld = false;
    /**
     * 0 means idle, 1 means a press is waiting for paint to run handleSelection, and 4 means a
     * long press is moving cards to the foundations one per frame.
     */
    public int pressState = 0;
    /**
     * Values handled here: 0 deal intro, 1 start play, 2 playing, 3 menu, 4 level-won message, 5
     * picture shown, 7 then 6 loading and re-entry, 8 then 9 re-entry.
     */
    public int gameState;
    public SpriteSheet[] cardSprites = new SpriteSheet[2];
    public SpriteSheet[] rankSprites = new SpriteSheet[2];
    public SpriteSheet cursorSprite;
    public SpriteSheet emptyPileSprite;
    public SpriteSheet levelImage;
    public SpriteSheet boardLayer;
    public boolean hovering = false;
    public boolean textBlink;
    public boolean needsRedraw;
    public boolean needsUpdate = false;
    public int level;
    /**
     * Holds the same array object as CardDeck's stock, so removing cards here changes the deck
     * itself; CardDeck.wasteTop indexes the card currently shown on the waste.
     */
    public byte[] waste;
    /**
     * One entry per suit holding that suit's top card, or 0 when empty; tryPlace indexes it by the
     * card's suit, not by the slot number.
     */
    public byte[] foundations;
    /**
     * Each pile is filled from index 0 upward and ends at the first 0 entry, which topIndex and
     * drawBoard rely on.
     */
    public byte[][] pileCards;
    /**
     * Slot number of the picked card, or -1 when nothing is picked; cursor uses the same slot
     * numbers.
     */
    public int selected = -1;
    public int cursor;
    /**
     * Thirteen records of five ints (left, top, right, bottom, slot number), written by drawBoard
     * in this order: 0 stock, 1 waste, 2-5 foundations, 6-12 piles.
     */
    public int[] hitRegions = new int[65];
    /**
     * savedState keeps the frame delay and previousState keeps the game state, both recorded on
     * entering the menu and put back by restoreState.
     */
    public int savedState;
    public int previousState;
    public long pressStartTime;
    /**
     * Set by arrow keys and cleared by pointer hits; paint keeps the cursor highlight flashing
     * only while it is true.
     */
    public boolean keyPressed = false;
    public int dealCount;
    /**
     * Set to 3 by closeDialog and exposed to callers through getPendingAction.
     */
    public int pendingAction = 0;
    public long blinkDeadline;
    public static final int pictureCount;
    public String loadingText;
    public String menuLeftLabel;
    public String menuRightLabel;
    public String continueText;
    public String dealLabel;
    public String statusText;
    public String hintLabel;
    public String progressLabel;
    public String titleText;
    public static Graphics screenGraphics;
    public static Image screenImage;

    static {
        pictureCount = GameCanvas.pictureCount;
    }

    /**
     * The level comes from GameMidlet.currentLevel, and the cursor starts on slot 9, the first
     * tableau pile.
     */
    public SolitaireScreen() {
        this.needsRedraw = true;
        this.level = GameMidlet.currentLevel;
        this.selected = -1;
        this.keyPressed = false;
        this.dealCount = 1;
        this.pendingAction = 0;
        this.cursor = 9;
        this.pressStartTime = 0L;
        this.dealCursor = 0;
        this.enterScreen(true);
        this.clearHitRegions();
    }

    /**
     * For face-up cards, suits 0 and 1 give values below 32 and suits 2 and 3 do not, which yields
     * the two colours; any card with the face-down bit set counts as not red.
     */
    public final boolean isRedSuit(int n) {
        return n < 32;
    }

    /**
     * The board counts as cleared only when the stock is empty and every pile's bottom entry is 0;
     * the foundations are not checked.
     */
    public final boolean isCleared() {
        if (CardDeck.stockCount > 0) {
            return false;
        }
        int temp = 0;
        while (temp < this.pileCards.length) {
            if (this.pileCards[temp][0] != 0) {
                return false;
            }
            ++temp;
        }
        return true;
    }

    /**
     * This is not a pure test: for a face-up card, tryPlace(4, b) writes the card onto its suit's
     * foundation when it fits, so the caller must then remove it from its source.
     */
    public final boolean isPlayable(byte b) {
        if (b < 64) {
            return this.tryPlace(4, b);
        }
        return false;
    }

    /**
     * Moves at most one card per call, checking the waste top first and then piles 0-6 in order.
     * isPlayable places the card and takeCard then removes it from its source. paint calls this
     * once per frame in pressState 4, so cards go up one per frame until none fit.
     */
    public final boolean autoMoveToFoundation() {
        if (CardDeck.wasteTop >= 0 && this.isPlayable((byte) (this.waste[CardDeck.wasteTop] & 63))) {
            this.takeCard(2);
            return true;
        }
        int i = 0;
        while (i < this.pileCards.length) {
            if (this.isPlayable(this.pileCards[i][this.topIndex(i)])) {
                this.takeCard(i + 9);
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Checks the pointer against each record in order with inclusive bounds, and the first match
     * wins. The cursor moves and a press starts only when no press is pending, but any hit returns
     * true.
     */
    public final boolean hitTest() {
        int n = GameMidlet.screen.pointerX;
        int n2 = GameMidlet.screen.pointerY;
        this.keyPressed = false;
        int n3 = 0;
        while (n3 < this.hitRegions.length) {
            if (n >= this.hitRegions[n3] && n2 >= this.hitRegions[n3 + 1] && n <= this.hitRegions[n3 + 2] && n2 <= this.hitRegions[n3 + 3]) {
                if (this.pressState == 0) {
                    if (this.cursor != this.hitRegions[n3 + 4]) {
                        this.cursor = this.hitRegions[n3 + 4];
                        this.setHovering(false);
                    }
                    this.pressState = 1;
                    this.pressStartTime = System.currentTimeMillis();
                }
                return true;
            }
            n3 += 5;
        }
        return false;
    }

    public static final Image createScreenImage(int w, int h) {
        return Image.createImage(w, h);
    }

    public final void setHovering(boolean hover) {
        this.hovering = hover;
        this.blinkDeadline = System.currentTimeMillis() + 300L;
        this.needsUpdate = true;
    }

    /**
     * For face-up counts up to min, cards sit 16 px apart from y 30. For example, height 100 gives
     * min = min(1 + 73/16, 18) = 5 and five cards at 30, 46, 62, 78, 94, so the last card's top
     * never passes 30 + height - 27.
     */
    public final void computeOffsets(int height, int[][] array) {
        // piles short enough to use the default spacing
        int min = Math.min(1 + (height - 27) / 16, array.length - 1);
        for (int count = 0; count <= min; count++) {
            array[count] = new int[count];
            int y = 30;
            for (int i = 0; i < count; i++) {
                array[count][i] = y;
                y += 16;
            }
        }
        // longer piles: the top five cards keep a wider step, the rest are squeezed
        for (int count = min + 1; count < array.length; count++) {
            array[count] = new int[count];
            int wideCount = 5;
            int narrowCount = count - 5;
            int wideStep = 17;
            int narrowStep = 16;
            // Shrinks both steps from 16/15 until five wide gaps plus the rest at the narrow gap
            // fit in height - 27, or until the wide step reaches 12; for height 100 and six cards
            // this stops at 12/11, since 60 + 11 <= 73.
            do {
                wideStep--;
                narrowStep--;
            } while (height - 27 - wideCount * wideStep - narrowCount * narrowStep < 0 && wideStep > 12);
            // Adjusts until the two steps differ. Continuing the example: 12*5 + 27 = 87 < 100, so
            // widen is true, the wide step becomes 13, and the narrow step becomes (73 - 4*13)/1 =
            // 21, which ends the loop.
            do {
                boolean widen = !(wideStep * (count - 1) + 27 >= height && narrowStep != wideStep);
                if (widen) {
                    wideStep++;
                }
                if (widen || wideStep == 12) {
                    narrowStep = (height - 27 - (wideCount - 1) * wideStep) / narrowCount;
                }
            } while (narrowStep == wideStep);
            // Starting one wide step below height - 27 puts the top card at 30 + height - 27; the
            // five top cards are then placed bottom-up, wideStep apart.
            int y = height - 27 + wideStep;
            for (int i = count - 1; i >= count - wideCount; i--) {
                y -= wideStep;
                array[count][i] = 30 + y;
            }
            // Each remaining gap is y - i*narrowStep clamped between narrowStep and wideStep. In
            // the example the top five land at 103, 90, 77, 64, 51, then card 0 steps max(21,
            // min(13, 21)) = 21 to y 0, giving 30.
            for (int i = count - wideCount - 1; i >= 0; i--) {
                y -= Math.max(narrowStep, Math.min(wideStep, y - i * narrowStep));
                array[count][i] = 30 + y;
            }
        }
    }

    /**
     * Takes a pile index 0-6. Walks down from the top while each lower card is exactly one rank
     * higher and of the other colour. Mask 79 keeps the face-down bit, so a face-down card never
     * matches and ends the run. For example, a black 6 under a red 5 on top gives 2.
     */
    public final int countRun(int n) {
        int topIndex = this.topIndex(n);
        byte b = this.pileCards[n][topIndex];
        byte b2 = (byte) (b & 15);
        int n2 = 1;
        while (topIndex > 0) {
            byte b3 = this.pileCards[n][--topIndex];
            byte b4 = (byte) (b3 & 79);
            if (b4 != b2 + 1) {
                break;
            }
            if (this.isRedSuit(b) == this.isRedSuit(b3)) {
                break;
            }
            b = b3;
            b2 = b4;
            ++n2;
        }
        return n2;
    }

    /**
     * Accepts either a slot number 9-15 or a pile index; zeroing the top entry also makes it the
     * pile's end marker for topIndex.
     */
    public final byte removeTopCard(int n) {
        if (n > 7) {
            n -= 9;
        }
        int topIndex = this.topIndex(n);
        byte topCard = this.pileCards[n][topIndex];
        this.pileCards[n][topIndex] = 0;
        return topCard;
    }

    /**
     * Returns the index of the top card; both an empty pile and a one-card pile give 0, so callers
     * tell them apart by checking pileCards[n][0].
     */
    public final int topIndex(int n) {
        int n2 = 0;
        if (n > 7) {
            n -= 9;
        }
        while (this.pileCards[n][n2 + 1] > 0) {
            ++n2;
        }
        return n2;
    }

    /**
     * Gives 0 for an empty waste, the foundation's top card for slots 4-7, and otherwise the
     * pile's top card, which is 0 for an empty pile.
     */
    public final byte cardAt(int n) {
        if (n == 2) {
            if (CardDeck.wasteTop >= 0) {
                return this.waste[CardDeck.wasteTop];
            }
            return 0;
        }
        if (n > 3 && n < 8) {
            return this.foundations[n - 4];
        }
        if (n > 7) {
            n -= 9;
        }
        return this.pileCards[n][this.topIndex(n)];
    }

    /**
     * Puts back the frame delay and state that openMenu saved, and clears the soft-key buttons
     * before redrawing.
     */
    public final void restoreState() {
        GameCanvas.setFrameDelay(this.savedState);
        this.gameState = this.previousState;
        this.clearHitRegions();
        this.requestRedraw();
    }

    /**
     * Rewrites pile 0 as dealCursor face-down cards followed by dealCount descending face-up
     * cards. The value (14 - (i+1) + (i<<5)) & 63 gives rank 13-i, and masking off bit 6 of i<<5
     * makes the suit alternate between 0 and 2. For dealCount 3 the cards are 13, 44 (rank 12,
     * suit 2) and 11 (rank 11, suit 0).
     */
    public final void updateDealAnimation() {
        int n = 0;
        for (int i = 0; i < this.pileCards[0].length; i++) {
            this.pileCards[0][i] = 0;
        }
        for (int i = 0; i < this.dealCursor; i++) {
            this.pileCards[0][n++] = 64;
        }
        for (int i = 0; i < this.dealCount; i++) {
            this.pileCards[0][n++] = (byte) (14 - (i + 1) + (i << 5) & 63);
        }
        // dealCount cycles through 1-12; each wrap advances dealCursor, which cycles through 0-6.
        this.dealCount++;
        if (this.dealCount == 13) {
            this.dealCount = 1;
            this.dealCursor++;
            if (this.dealCursor == 7) {
                this.dealCursor = 0;
            }
        }
    }

    /**
     * Puts the saved frame delay back, saves the game, and leaves action 3 for the caller to read
     * through getPendingAction.
     */
    public final void closeDialog() {
        GameCanvas.setFrameDelay(this.savedState);
        this.resetGameEngine();
        this.pendingAction = 3;
    }

    /**
     * Resets to the deal intro. Sprites are created only when null, so after advanceLevel drops
     * the board and cursor sprites they are rebuilt for picture 1 + (level-1) % pictureCount; for
     * example, level pictureCount+1 reuses picture 1. The off-screen image is static and created
     * once.
     */
    public final void enterScreen(boolean bl) {
        this.gameState = 0;
        this.pressState = 0;
        this.textBlink = true;
        this.needsRedraw = true;
        this.levelImage = null;
        this.pressStartTime = 0L;
        System.gc();
        if (screenImage == null) {
            screenImage = SolitaireScreen.createScreenImage(displayWidth, displayHeight);
            screenGraphics = screenImage.getGraphics();
        }
        if (this.boardLayer == null) {
            this.boardLayer = new SpriteSheet(2112, 1 + (this.level - 1) % pictureCount);
        }
        if (this.cursorSprite == null) {
            this.cursorSprite = new SpriteSheet(320, 1 + (this.level - 1) % pictureCount);
        }
        if (this.emptyPileSprite == null) {
            this.cardSprites[0] = SpriteSheet.loadCached("/k21.hex", 64);
            this.cardSprites[1] = SpriteSheet.loadCached("/k21.hex", 4160);
            this.rankSprites[0] = SpriteSheet.load("/k20.hex");
            this.rankSprites[1] = SpriteSheet.loadCached("/k20.hex", 4096);
            this.emptyPileSprite = SpriteSheet.load("/k22.hex");
        }
        this.waste = CardDeck.getInstance().stock;
        this.foundations = CardDeck.getInstance().foundations;
        this.pileCards = CardDeck.getInstance().piles;

        // A filled entry gets an array of length 1 at index 1, so length 0 there means the offsets
        // have not been computed yet.
        if (cardOffsets[0][1].length == 0) {
            int n = 0;
            while (n < cardOffsets.length) {
                // The height shrinks by 5 for each face-down card, matching the 5 px step
                // drawBoard uses for face-down cards.
                this.computeOffsets(displayHeight - 30 - 1 - n * 5, cardOffsets[n]);
                ++n;
            }
        }
        this.drawBoard();
        if (this.continueText == null) {
            this.loadingText = GameMidlet.readText(9);
            this.menuLeftLabel = GameMidlet.readText(0);
            this.menuRightLabel = GameMidlet.readText(14);
            this.continueText = GameMidlet.readText(6);
        }
        if (this.titleText == null) {
            this.dealLabel = GameMidlet.readText(5);
            this.statusText = GameMidlet.readText(7);
            this.hintLabel = GameMidlet.readText(8);
            this.progressLabel = GameMidlet.readText(11);
            this.titleText = GameMidlet.readText(10);
        }
        GameCanvas.setFrameDelay(5);
    }

    public final void handleKeyPress(int keyCode, int action) {
        int n3;
        // Soft keys do nothing in states 4 and 5. In the menu, the left key resumes and the right
        // key goes through closeDialog; in any other state both open the menu.
        if (this.isLeftKey(keyCode)) {
            if (this.gameState != 4 && this.gameState != 5) {
                if (this.gameState == 3) {
                    this.restoreState();
                } else {
                    this.openMenu(true);
                }
            }
            return;
        }
        if (this.isRightKey(keyCode)) {
            if (this.gameState != 4 && this.gameState != 5) {
                if (this.gameState == 3) {
                    this.closeDialog();
                } else {
                    this.openMenu(false);
                }
            }
            return;
        }
        if (keyCode == Canvas.KEY_STAR) {
            if (GameScreen.cheatDone) {
                this.advanceLevel();
            }
            return;
        }
        switch (action) {
            case Canvas.UP: 
            case Canvas.LEFT: 
            case Canvas.RIGHT: 
            case Canvas.DOWN: {
                // Cursor moves are ignored while a press is pending, so the press applies to the
                // slot it began on.
                if (this.pressState != 0) break;
                this.keyPressed = true;
                switch (action) {
                    case Canvas.LEFT: {
                        // Moving left from a foundation skips empty foundations. Reaching 3 means
                        // none was found, so the cursor goes to the waste: from 6 with foundations
                        // 0 and 1 empty, it goes 5, 4, 3 and then lands on 2.
                        if (this.cursor > 3 && this.cursor < 8) {
                            --this.cursor;
                            while (this.cursor > 3 && this.foundations[this.cursor - 4] == 0) {
                                --this.cursor;
                            }
                            if (this.cursor == 3) {
                                this.cursor = 2;
                            }
                            this.setHovering(true);
                            break;
                        }
                        // (cursor & 7) is 1 for slots 1 and 9, the left edges of the two rows, so
                        // the cursor stops there.
                        if ((this.cursor & 7) <= 1) break;
                        --this.cursor;
                        this.setHovering(true);
                        break;
                    }
                    case Canvas.RIGHT: {
                        // Slots 1 and 8-14 step right by one. From 2-7 the cursor jumps to the
                        // next non-empty foundation, and returns to where it was if there is none.
                        if (this.cursor < 2 || this.cursor > 7 && this.cursor < 15) {
                            ++this.cursor;
                            this.setHovering(true);
                            break;
                        }
                        if (this.cursor >= 8) break;
                        n3 = this.cursor;
                        if (this.cursor == 2) {
                            // Slot 3 is not a real slot, so the waste jumps straight to the
                            // foundations.
                            ++this.cursor;
                        }
                        ++this.cursor;
                        while (this.cursor < 8 && this.foundations[this.cursor - 4] == 0) {
                            ++this.cursor;
                        }
                        if (this.cursor == 8) {
                            this.cursor = n3;
                            break;
                        }
                        this.setHovering(true);
                        break;
                    }
                    case Canvas.UP: {
                        // Moving up from piles 9-11 reaches slots 1-3, and 3 is turned into 2
                        // below. From 12-15 it reaches the matching foundation, then walks left
                        // past empty ones.
                        if (this.cursor > 7 && this.cursor < 12) {
                            this.cursor -= 8;
                            this.setHovering(true);
                        } else if (this.cursor > 11) {
                            for (this.cursor -= 8; this.cursor > 3 && this.foundations[this.cursor - 4] == 0; --this.cursor) {
                            }
                            this.setHovering(true);
                        }
                        if (this.cursor != 3) break;
                        this.cursor = 2;
                        break;
                    }
                    case Canvas.DOWN: {
                        // Moving down adds 8: 1 goes to 9, 2 to 10, and 4-7 to 12-15.
                        if (this.cursor >= 8) break;
                        this.cursor += 8;
                        this.setHovering(true);
                    }
                }
                break;
            }
            case Canvas.FIRE: {
                switch (this.gameState) {
                    case 0: {
                        this.gameState = 1;
                        break;
                    }
                    case 2: {
                        if (this.pressState != 0) break;
                        this.pressState = 1;
                        this.pressStartTime = System.currentTimeMillis();
                        break;
                    }
                    case 4: {
                        this.levelImage = null;
                        System.gc();
                        GameMidlet.clearCache();
                        // advanceLevel has already raised level, so (level-2) % pictureCount + 1
                        // picks the picture of the level just won.
                        this.levelImage = SpriteSheet.loadNumbered(1 + (this.level - 2) % pictureCount, 64);
                        this.gameState = 5;
                        break;
                    }
                    case 5: {
                        this.gameState = 7;
                        break;
                    }
                    case 8: {
                        this.gameState = 9;
                    }
                }
            }
        }
    }

    public final boolean isLeftKey(int n) {
        return n == GameCanvas.leftKey;
    }

    public final boolean isRightKey(int n) {
        return n == GameCanvas.rightKey;
    }

    public final void handleKeyRelease(int keyCode, int action) {
        // Releasing FIRE clears pressStartTime, which ends a long press and the auto-move loop in
        // paint.
        if (!this.isLeftKey(keyCode) && !this.isRightKey(keyCode) && action == Canvas.FIRE) {
            this.pressStartTime = 0L;
        }
    }

    /**
     * Handles tableau-to-tableau moves. When the target has a card, the moved run grows down from
     * the source top until it is one rank below the target. For example, with source top cards 6,
     * 5, 4 in alternating colours and a 7 of the other colour as target, the run grows 4, then 5,
     * then 6, and three cards move.
     */
    public final boolean tryMoveRun() {
        int runLength = 1;
        int n = (this.selected & 7) - 1;
        int n2 = this.topIndex(this.selected);
        byte b = this.cardAt(this.selected);
        byte b2 = (byte) (b & 15);
        int n3 = this.topIndex(this.cursor);
        byte b3 = this.cardAt(this.cursor);
        byte b4 = (byte) (b3 & 79);
        int n4 = (this.cursor & 7) - 1;
        if (b3 != 0) {
            if (b2 >= b4) {
                return false;
            }
            // grow the moved run downward in the source pile until it fits onto the target card
            while (b2 < b4 - 1) {
                if (n2 == 0) {
                    return false;
                }
                byte b7 = this.pileCards[n][--n2];
                byte b8 = (byte) (b7 & 79);
                if (b8 != b2 + 1) {
                    return false;
                }
                if (this.isRedSuit(b) == this.isRedSuit(b7)) {
                    return false;
                }
                b = b7;
                b2 = b8;
                ++runLength;
            }
            if (this.isRedSuit(b) == this.isRedSuit(b3)) {
                return false;
            }
            // The run lands one place above the target's top card.
            ++n3;
        } else {
            // On an empty target the whole alternating run moves, and the card at its bottom must
            // be a king.
            runLength = this.countRun(n);
            n2 += 1 - runLength;
            if ((this.pileCards[n][n2] & 15) < 13) {
                return false;
            }
        }
        // Copies in order, bottom of the run first, and zeroes each source entry so the source
        // pile's new top ends at the first zero.
        for (int i = 0; i < runLength; i++) {
            this.pileCards[n4][n3 + i] = this.pileCards[n][n2 + i];
            this.pileCards[n][n2 + i] = 0;
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        // With GameScreen.cheatDone set, touching the 20x20 top-left corner and then moving the
        // held pointer elsewhere advances the level.
        if (GameScreen.cheatDone && GameMidlet.screen.pointerDown) {
            if (GameMidlet.screen.pointerX < 20 && GameMidlet.screen.pointerY < 20) {
                this.cornerHeld = true;
            } else if (this.cornerHeld) {
                this.cornerHeld = false;
                this.advanceLevel();
            }
        }
        if (this.gameState == 7) {
            this.levelImage.drawFrame(graphics, 0, 0, 0);
            GameMidlet.drawText(graphics, this.loadingText, 10000, (displayHeight - GameMidlet.activeFont.getFrameHeight() >> 1) - (GameScreen.fontHeight >> 1));
            this.gameState = 6;
        } else {
            if (this.gameState != 6) {
                if (this.gameState == 5) {
                    this.levelImage.drawFrame(graphics, 0, 0, 0);
                } else {
                    // Every 300 ms the highlight flips and the board is redrawn; a pointer-driven
                    // cursor, with keyPressed false, is shown unhighlighted.
                    long now = System.currentTimeMillis();
                    if (this.blinkDeadline < now) {
                        this.hovering = !this.hovering;
                        this.needsUpdate = true;
                        if (!this.keyPressed) {
                            this.hovering = false;
                        }
                        this.blinkDeadline = now + 300L;
                    }
                    // The board image is not redrawn in state 4, so the win message keeps the
                    // board as it was.
                    if (this.needsUpdate && this.gameState != 4) {
                        this.needsUpdate = false;
                        this.needsRedraw = true;
                        this.drawBoard();
                    }
                    if (this.needsRedraw) {
                        this.needsRedraw = false;
                        graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            switch (this.gameState) {
                case 1: {
                    GameCanvas.setFrameDelay(5);
                    GameMidlet.paused = false;
                    this.gameState = 2;
                    this.requestRedraw();
                    break;
                }
                case 0: {
                    GameCanvas.setFrameDelay(200);
                    int n4 = 0;
                    // Win rate over earlier deals, for example 3 wins at deal 5 gives 3*100/4 =
                    // 75%; the guard avoids dividing by zero on the first deal.
                    if (CardDeck.dealCount > 1) {
                        n4 = CardDeck.wonCount * 100 / (CardDeck.dealCount - 1);
                    }
                    this.drawMessage(graphics, new StringBuffer().append(this.dealLabel).append(" ").append(CardDeck.dealCount).toString(), new StringBuffer().append(this.progressLabel).append(" ").append(n4).append("%").toString(), false);
                    this.textBlink = !this.textBlink;
                    this.requestRedraw();
                    break;
                }
                case 5: {
                    this.drawMessage(graphics, "", null, true);
                    this.textBlink = !this.textBlink;
                    break;
                }
                case 4: {
                    GameCanvas.setFrameDelay(200);
                    this.drawMessage(graphics, this.statusText, null, false);
                    this.textBlink = !this.textBlink;
                    this.requestRedraw();
                    break;
                }
                case 8: {
                    GameCanvas.setFrameDelay(200);
                    this.textBlink = !this.textBlink;
                    this.requestRedraw();
                    break;
                }
                case 2: {
                    // A pause during play switches to the menu, saving the state and frame delay
                    // for restoreState.
                    if (GameMidlet.paused) {
                        GameMidlet.paused = false;
                        if (this.gameState != 3) {
                            this.previousState = this.gameState;
                            this.savedState = GameCanvas.getFrameDelay();
                        }
                        this.gameState = 3;
                        this.pressStartTime = 0L;
                        break;
                    }
                    switch (this.pressState) {
                        case 0: {
                            // FIRE or a pointer held for more than 1000 ms after its press was
                            // handled switches to auto-move.
                            if (this.pressStartTime > 0L && System.currentTimeMillis() - this.pressStartTime > 1000L) {
                                this.pressState = 4;
                            }
                            break;
                        }
                        case 4: {
                            GameCanvas.setFrameDelay(40);
                            if (this.autoMoveToFoundation()) {
                                this.needsUpdate = true;
                            } else if (this.isCleared()) {
                                this.selected = -1;
                                this.hovering = false;
                                this.drawBoard();
                                this.advanceLevel();
                            }
                            // Auto-move goes on each frame until the release clears
                            // pressStartTime, then the normal frame delay and idle state come
                            // back.
                            if (this.pressStartTime != 0L) break;
                            GameCanvas.setFrameDelay(5);
                            this.pressState = 0;
                            this.selected = -1;
                            break;
                        }
                        case 1: {
                            // With GameScreen.cheatDone set, a press rebuilds pile 0 through
                            // updateDealAnimation instead of making a move.
                            if (GameScreen.cheatDone) {
                                this.updateDealAnimation();
                                this.pressState = 0;
                            } else {
                                this.handleSelection();
                                this.needsUpdate = true;
                            }
                            if (!this.isCleared()) break;
                            this.selected = -1;
                            this.hovering = false;
                            this.drawBoard();
                            this.advanceLevel();
                        }
                    }
                    break;
                }
                case 3: {
                    GameCanvas.setFrameDelay(200);
                    if (GameMidlet.paused) {
                        GameMidlet.paused = false;
                    }
                    // The menu's soft-key labels are drawn on every other frame, which makes them
                    // blink.
                    if (this.textBlink) {
                        String string = this.menuLeftLabel;
                        String string2 = this.menuRightLabel;
                        GameMidlet.drawButtonAt(graphics, string, 1, displayHeight - GameScreen.fontHeight - 1);
                        GameMidlet.drawButton(graphics, string2, displayWidth - GameMidlet.drawText(null, string2, 0, 0) - 1, displayHeight - GameScreen.fontHeight - 1);
                    }
                    this.textBlink = !this.textBlink;
                    this.requestRedraw();
                    break;
                }
                case 6: {
                    this.enterScreen(false);
                    break;
                }
                case 9: {
                    this.enterScreen(true);
                }
            }
        }
    }

    /**
     * Face-down cards use card frame 4. A face-up card uses the frame of its suit, plus a rank
     * frame (rank-1) + suit * (cardOrder.length/4); for example, rank 5 of suit 2 uses 4 +
     * 2*(cardOrder.length/4). bl picks the highlighted sheets at index 1.
     */
    public final void drawCard(byte b, int n, int n2, boolean bl) {
        int n3 = b >> 4;
        if (b >= 64) {
            this.cardSprites[bl ? 1 : 0].drawFrame(screenGraphics, 4, n, n2);
        } else {
            this.cardSprites[bl ? 1 : 0].drawFrame(screenGraphics, n3, n, n2);
            this.rankSprites[bl ? 1 : 0].drawFrame(screenGraphics, (b & 15) - 1 + n3 * (CardDeck.cardOrder.length >> 2), n, n2);
        }
    }

    /**
     * Redraws the whole board into the off-screen image and records each slot's hit region as it
     * goes. The stock sits at x 6 and the waste at x 30, the foundations run from x 78, and the
     * piles from x 6 at y 30, each 24 px apart.
     */
    public final void drawBoard() {
        boolean bl2 = this.hovering && this.pressState == 0 && this.gameState == 2;
        int cardY = 0;
        // one-based slot numbers shifted down by one
        int n5 = this.cursor - 1;
        int n6 = this.selected - 1;
        this.boardLayer.drawFrame(screenGraphics, 0, 0, 0);
        int n7 = 6;
        int n8 = 0;
        // The stock shows a card back only while cards remain after the one on the waste.
        if (CardDeck.stockCount > 0 && CardDeck.wasteTop < CardDeck.stockCount - 1) {
            n8 = 64;
        }
        this.drawSlot((byte) n8, n7, 1, 0, bl2 && 0 == n5);
        this.setHitRegion(0, n7, 1, this.cardSprites[0].getFrameHeight(), 1);
        n7 += 24;
        byte b = 0;
        if (CardDeck.wasteTop >= 0) {
            b = (byte) (this.waste[CardDeck.wasteTop] & 63);
        }
        this.drawSlot(b, n7, 1, 0, 1 == n6 || bl2 && 1 == n5);
        this.setHitRegion(1, n7, 1, this.cardSprites[0].getFrameHeight(), 2);
        n7 += 48;
        for (int n10 = 0; n10 < this.foundations.length; n10++) {
            this.drawSlot(this.foundations[n10], n7, 1, 1, n10 + 4 == this.selected || bl2 && n10 + 4 == this.cursor);
            this.setHitRegion(2 + n10, n7, 1, this.cardSprites[0].getFrameHeight(), 4 + n10);
            n7 += 24;
        }
        int tableauX = 6;
        for (int tableauY = 0; tableauY < this.pileCards.length; tableauY++) {
            int hiddenShift = 0;
            int hiddenCount = 0;
            // A pile is drawn highlighted when it is selected, when the visible cursor is on it,
            // in states 0 and 3, and during auto-move.
            boolean bl = tableauY + 8 == n6 || bl2 && tableauY + 8 == n5 || this.gameState == 0 || this.gameState == 3;
            int n14 = 0;
            byte[] cardStack = this.pileCards[tableauY];
            for (int i = 0; cardStack[i] > 0; i++) {
                n14++;
            }
            if (n14 != 0) {
                if (this.pressState == 4) {
                    bl = true;
                }
                for (int i = 0; cardStack[i] > 0; i++) {
                    byte b5 = cardStack[i];
                    // The offset index i - hiddenCount and the reduced count n14 assume the
                    // face-down cards lie beneath all the face-up ones.
                    if (b5 < 64) {
                        cardY = hiddenShift + cardOffsets[hiddenCount][n14][i - hiddenCount];
                        this.drawCard(b5, tableauX, cardY, bl);
                    } else {
                        cardY = hiddenShift + 30;
                        this.drawCard(b5, tableauX, cardY, bl);
                        // Each face-down card shifts the following cards down 5 px and is taken
                        // out of the face-up count used to look up offsets.
                        hiddenShift += 5;
                        n14--;
                        hiddenCount++;
                    }
                }
            } else {
                cardY = 30;
                this.drawSlot((byte) 0, tableauX, 30, 0, bl);
            }
            // The region's height reaches from y 30 to the bottom of the last drawn card plus 4,
            // so a tap anywhere on the fanned pile selects it.
            this.setHitRegion(6 + tableauY, tableauX, 30, cardY + this.cardSprites[0].getFrameHeight() - 30 + 4, 9 + tableauY);
            tableauX += 24;
        }
    }

    /**
     * n3 picks the empty-slot frame: 1 for foundations, 0 for the others.
     */
    public final void drawSlot(byte b, int n, int n2, int n3, boolean bl) {
        if (b == 0) {
            if (bl && this.gameState == 2) {
                // The cursor picture is clipped to an 18x25 box inside the slot, and the clip is
                // then reset to the full screen so later drawing is not cut off.
                SolitaireScreen.setClipRect(screenGraphics, n + 1, n2 + 1, 18, 25);
                this.cursorSprite.drawFrame(screenGraphics, 0, 0, 0);
                SolitaireScreen.setClipRect(screenGraphics, 0, 0, displayWidth, displayHeight);
            }
            this.emptyPileSprite.drawFrame(screenGraphics, n3, n, n2);
        } else {
            if (this.gameState == 0 || this.gameState == 3) {
                bl = true;
            }
            if (this.pressState == 4) {
                bl = true;
            }
            this.drawCard(b, n, n2, bl);
        }
    }

    public final void drawMessage(Graphics graphics, String string, String string2, boolean bl) {
        // With a single line the spacing is halved, which keeps the message around the screen
        // centre; the blinking continue text goes below it, or at the bottom when bl is set.
        int n = (GameScreen.fontHeight + GameScreen.itemSpace) / (string2 == null ? 2 : 1);
        int n4 = displayHeight - GameScreen.fontHeight >> 1;
        GameMidlet.drawText(graphics, string, 10000, n4 - n);
        if (string2 != null) {
            GameMidlet.drawText(graphics, string2, 10000, n4);
        }
        if (this.textBlink) {
            int n2 = n4 + n;
            if (bl) {
                n2 = displayHeight - GameScreen.fontHeight - 1;
            }
            GameMidlet.drawText(graphics, this.continueText, 10000, n2);
        }
    }

    /**
     * Removes and returns the top card of a slot; for the foundations and the waste it also
     * updates the counters that track them.
     */
    public final byte takeCard(int n) {
        if (n > 7) {
            return this.removeTopCard(n);
        }
        if (n > 3) {
            n -= 4;
            byte foundation = this.foundations[n];
            // A foundation holding an ace or nothing (rank below 2) gives no card, so aces stay in
            // place.
            if ((foundation & 15) < 2) {
                return 0;
            }
            // Decrementing lowers the rank and keeps the suit, for example 0x13 becomes 0x12.
            this.foundations[n]--;
            return foundation;
        }
        if (n == 2) {
            if (CardDeck.wasteTop >= 0) {
                byte b = this.waste[CardDeck.wasteTop];
                int n2;
                // Later cards shift down over the taken one, and wasteTop then points at the card
                // shown before it.
                for (n2 = CardDeck.wasteTop; n2 < this.waste.length - 1; n2++) {
                    this.waste[n2] = this.waste[n2 + 1];
                }
                this.waste[n2] = 0;
                CardDeck.wasteTop--;
                CardDeck.stockCount--;
                return b;
            }
            System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 1");
        } else {
            System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 2");
        }
        return 0;
    }

    /**
     * Applies one press on the cursor slot. Pressing the selected slot again deselects it. With
     * nothing selected, the press acts on or selects the slot; with a selection, it tries to move
     * there. After a move attempt the selection is always cleared, whether the move worked or not.
     */
    public final void handleSelection() {
        byte card;
        this.pressState = 0;
        if (this.selected == this.cursor) {
            this.selected = -1;
            this.setHovering(false);
            return;
        }
        if (this.selected == -1) {
            switch (this.cursor) {
                case 1: {
                    if (CardDeck.stockCount <= 0) break;
                    // Each stock press shows the next card. After the last card, wasteTop becomes
                    // -1, which empties the waste view so the stock cycles again.
                    if (CardDeck.wasteTop == CardDeck.stockCount - 1) {
                        CardDeck.wasteTop = -1;
                        break;
                    }
                    ++CardDeck.wasteTop;
                    break;
                }
                case 2: {
                    if (CardDeck.wasteTop < 0) break;
                    card = this.cardAt(this.cursor);
                    // Aces go straight to their foundation instead of being selected.
                    if ((card & 15) == 1) {
                        this.takeCard(this.cursor);
                        this.tryPlace(4, (byte) (card & 63));
                    } else {
                        this.selected = this.cursor;
                    }
                    this.setHovering(false);
                    break;
                }
                case 4: 
                case 5: 
                case 6: 
                case 7: {
                    // A foundation can be selected only when it holds more than an ace.
                    if ((this.foundations[this.cursor - 4] & 15) <= 1) break;
                    this.selected = this.cursor;
                    this.setHovering(false);
                    break;
                }
                default: {
                    card = this.cardAt(this.cursor);
                    if (card <= 0) break;
                    // Pressing a face-down top card turns it face-up in place.
                    if (card >= 64) {
                        this.takeCard(this.cursor);
                        this.putCard(this.cursor, (byte) (card & 63));
                    } else if ((card & 15) == 1) {
                        this.takeCard(this.cursor);
                        this.tryPlace(4, card);
                    } else {
                        this.selected = this.cursor;
                    }
                    this.setHovering(false);
                }
            }
            return;
        }
        if (this.cursor > 7 && this.selected > 7) {
            this.tryMoveRun();
        } else {
            card = this.cardAt(this.selected);
            // The card is placed first and removed only on success, so a refused move leaves the
            // source unchanged.
            if (card > 0 && this.tryPlace(this.cursor, (byte) (card & 63))) {
                this.takeCard(this.selected);
            }
        }
        this.selected = -1;
    }

    /**
     * For piles the target's top card must be face-up, one rank higher and of the other colour,
     * and an empty pile takes only a king. For slots 4-7 the card goes to its own suit's
     * foundation.
     */
    public final boolean tryPlace(int n, byte by) {
        if (n > 7) {
            int n2 = this.topIndex(n);
            int n3 = n - 9;
            if (this.pileCards[n3][0] > 0) {
                byte b = this.pileCards[n3][n2];
                if (b >= 64) {
                    return false;
                }
                if ((b & 15) != (by & 15) + 1) {
                    return false;
                }
                if (this.isRedSuit(b) == this.isRedSuit(by)) {
                    return false;
                }
                ++n2;
            } else if ((by & 15) < 13) {
                return false;
            }
            this.pileCards[n3][n2] = by;
            return true;
        }
        if (n > 3) {
            int n4 = by >> 4;
            // The foundation rank must be the card's rank minus one. For example, foundation 0x13
            // accepts 0x14, since 3 == (20-1) & 15; an ace onto an empty foundation compares 0
            // with (1-1) & 15 = 0.
            if ((byte) (this.foundations[n4] & 15) == (byte) (by - 1 & 15)) {
                this.foundations[n4] = by;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Writes without any rule check; handleSelection uses it to put a face-down top card back
     * face-up.
     */
    public final void putCard(int n, byte by) {
        if (n > 7) {
            int n2 = this.topIndex(n);
            int n3 = n - 9;
            if (this.pileCards[n3][0] > 0) {
                ++n2;
            }
            this.pileCards[n3][n2] = by;
        } else if (n > 3) {
            this.waste[n] = by;
        } else {
            System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 3");
        }
    }

    public final void requestRedraw() {
        this.needsRedraw = true;
    }

    public final void resetGameEngine() {
        GameMidlet.saveState();
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final void openMenu(boolean bl) {
        if (this.gameState == 5) {
            return;
        }
        // The state is saved only when not already in the menu, so a repeated call cannot
        // overwrite it with the menu state.
        if (this.gameState != 3) {
            this.previousState = this.gameState;
            this.savedState = GameCanvas.getFrameDelay();
        }
        this.gameState = 3;
    }

    public final void clearHitRegions() {
        GameMidlet.screen.setButton1(0, 0, 0, 0);
        GameMidlet.screen.setButton2(0, 0, 0, 0);
    }

    /**
     * The fourth argument is used as the height, and the width comes from the card sprite. For
     * example, the stock at (6, 1) gives left 4, top 0, right 4 + frameWidth + 4, and bottom 0 +
     * height + 2.
     */
    public final void setHitRegion(int index, int x, int y, int w, int action) {
        index *= 5;
        this.hitRegions[index + 0] = x - 2;
        this.hitRegions[index + 1] = y - 1;
        this.hitRegions[index + 2] = this.hitRegions[index + 0] + this.cardSprites[0].getFrameWidth() + 4;
        this.hitRegions[index + 3] = this.hitRegions[index + 1] + w + 2;
        this.hitRegions[index + 4] = action;
    }

    /**
     * A hit resets lastTapTime, so the release after a tap on a slot cannot complete a double-tap;
     * only taps outside the regions can open the menu.
     */
    public final boolean onPointerDown(int x, int y, boolean fire) {
        if (this.gameState == 2 && this.hitTest()) {
            this.lastTapTime = 0L;
        }
        return false;
    }

    /**
     * In states 4 and 5, or outside play when fire is false, a release acts as FIRE. During play,
     * two releases less than 400 ms apart open the menu, and every release ends a long press.
     */
    public final boolean onPointerReleased(int x, int y, boolean fire) {
        if (this.gameState == 4 || this.gameState == 5) {
            this.handleKeyPress(0, Canvas.FIRE);
            return true;
        }
        if (this.gameState != 2 && !fire) {
            this.handleKeyPress(0, Canvas.FIRE);
            return true;
        }
        if (this.gameState == 2) {
            final long tapTime = System.currentTimeMillis();
            if (tapTime - this.lastTapTime < 400L) {
                this.openMenu(true);
            }
            this.lastTapTime = tapTime;
            this.pressStartTime = 0L;
        }
        return false;
    }

    public final int getPendingAction() {
        return this.pendingAction;
    }

    /**
     * Counts the win, deals and saves a new game, and shows the win message. Dropping the board
     * and cursor sprites makes enterScreen load the next level's picture.
     */
    public final void advanceLevel() {
        ++GameMidlet.currentLevel;
        ++this.level;
        ++CardDeck.wonCount;
        CardDeck.getInstance().deal();
        GameMidlet.saveState();
        this.gameState = 4;
        this.boardLayer = null;
        this.cursorSprite = null;
    }
}
