/*
 * Runs the screens outside the card table: one object per screen type, set up by initScreen, fed
 * input through handleKey, handleKeyRelease and the pointer fields of GameMidlet.screen, and drawn
 * once per frame by render. Screens never switch themselves; they set nextScreen, which the caller
 * reads through getNextScreen. Types 1 and 2 show timed images, 3 is a five-entry menu and 12 a
 * list read from a resource sharing the menu code, 7 a scrolling text page, 9 a two-button prompt
 * and 6 a pager of numbered images. Static fields carry the pause timer, the completed-sequence
 * flag, the last menu selection and a transition flag from one screen object to the next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    public static final int screenWidth = GameMidlet.getDisplayWidth();
    public static final int screenHeight = GameMidlet.getDisplayHeight();
    /**
     * 0 means stay on this screen; any other value is the screen type to switch to.
     */
    public int nextScreen = 0;
    /**
     * Set when either hidden sequence completes; the next menu-code render fills the screen white
     * for that single frame.
     */
    public boolean needsClear;
    public int screenType;

    /**
     * For types 3, 12 and 7: 0 slides content in, 1 slides it out, 2 accepts input; types 3 and 12
     * also use 3 to act on the selection once the slide-out ends.
     */
    public int phase;

    public SpriteSheet[] sprites;
    public SpriteSheet disabledFont;
    public SpriteSheet enabledFont;
    public SpriteSheet arrowSprite;
    public SpriteSheet bannerImage;
    public SpriteSheet headerImage;
    public SpriteSheet subtitleImage;

    public String loadingText;

    public int selectedIndex;
    private String[] labels;
    public String leftSoftKey;
    private boolean[] enabled;
    private int[] labelWidths;
    public String rightSoftKey;
    public int pageIndex;
    public int scrollOffset;
    public int contentTop;
    /**
     * Pixel y of the selected label, stored during each menu render and used by the next one for
     * the highlight and for scrolling; the initial 1000 keeps the highlight test failing until a
     * real value is stored, on screens shorter than that.
     */
    public int cursorTop;
    public int selectedY;
    // Vertical positions below are fixed point, 32 units per pixel.
    public int titleY;
    public int logoY;
    public int titleTargetY;
    public int logoTargetY;
    public int scrollTargetY;
    /**
     * Fixed-point displacement added once for the list and again for every row, so row n is pushed
     * down by (n + 1) times this value; it decays to 0 while sliding in and grows while sliding
     * out.
     */
    public int bounceOffset;
    public boolean firstLaunch;
    public String[] itemNames;

    public int[] itemX;
    public boolean dragging;
    public boolean dragMoved;
    public int dragStartX;
    public int dragStartY;
    public int lastDragY;
    /**
     * Fixed-point distance the text page can scroll; scrollTarget always stays between -maxScroll
     * and 0.
     */
    public int maxScroll;
    public int slideOffset;
    public int listScrollY;
    public int scrollTarget;
    /**
     * Starts at 32 and grows by 33 after every step, so the text page leaves faster each frame.
     */
    public int slideSpeed;
    public boolean scrollUp;
    public boolean scrollDown;

    public boolean blinkOn;

    public int frameCounter = 0;

    public int cheatIndex;

    public int keyIndex;

    /**
     * Layout metrics come from GameCanvas.readByte at fixed indices; values shifted left by 5 are
     * fixed point, the others plain pixels.
     */
    public static final int screenMargin = GameCanvas.readByte(0) << 5;
    public static final int headerPad = GameCanvas.readByte(1);
    public static final int fontHeight = GameCanvas.readByte(2);
    public static final int itemSpace = GameCanvas.readByte(3);
    public static final int footerOffset = GameCanvas.readByte(4);
    public static final int rowPad = GameCanvas.readByte(5);
    public static final int cursorPad = GameCanvas.readByte(6);
    public static final int rowPad2 = rowPad + rowPad;
    public static final int cursorPad2 = cursorPad + cursorPad;
    public static final int scrollMargin = GameCanvas.readByte(7);
    public static final int listOffset = GameCanvas.readByte(8);
    public static final int cellHeight = GameCanvas.readByte(9);
    public static final int cellGap = GameCanvas.readByte(10);
    public static final int rowStride = cellHeight + cellGap;
    /**
     * One row of the text page in fixed point; with cellHeight 14 and cellGap 2 it is 16 << 5 =
     * 512, moved per frame while a scroll key is held.
     */
    public static final int scrollStep = rowStride << 5;
    public static final int listTop = GameCanvas.readByte(11);
    public static final int titleOffset = GameCanvas.readByte(12);
    public static final int footerPad = GameCanvas.readByte(13);
    public static final int itemPad = GameCanvas.readByte(14);
    /**
     * Three bytes packed as 0xRRGGBB, the form Graphics.setColor takes.
     */
    public static final int backgroundColor = (GameCanvas.readByte(15) << 16) + (GameCanvas.readByte(16) << 8)
            + GameCanvas.readByte(17);
    /**
     * Byte times 100, used as milliseconds added to System.currentTimeMillis.
     */
    public static final long splashDelay = GameCanvas.readByte(18) * 100;
    public static final long transitionDelay = GameCanvas.readByte(19) * 100;
    public static final int extraOffset = GameCanvas.readByte(28) << 5;

    /**
     * Eight-step cycle that render reads twice, once shifted by a quarter of its length, so the
     * highlight box changes width and height out of step.
     */
    public static final int[] wobbleOffsets = { 1, 2, 2, 1, -1, -2, -2, -1 };

    // Key codes of the secret sequence on the menu screens
    public static final int[] cheatKeys = { Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6,
            Canvas.KEY_NUM9, Canvas.KEY_STAR };

    /**
     * Static so that a sequence finished on one screen object stays finished; both checks stop
     * once it is true.
     */
    public static boolean cheatDone = false;

    /**
     * Remembers the menu entry chosen in phase 3 so a new type 3 screen opens with it selected.
     */
    public static int savedSelection = 0;

    /**
     * Set by type 2; the next menu initScreen reads it to keep the images where the splash left
     * them instead of sliding them in, then clears it.
     */
    public static boolean transitionFlag = false;

    /**
     * Resource prefix, the backdrop number padded to two digits, then .hex; number 7 gives the
     * prefix followed by 07.hex.
     */
    public static final String backdropPath = new StringBuffer().append(GameMidlet.resourcePrefix)
            .append(GameCanvas.backdropNumber < 10 ? "0" : "").append(GameCanvas.backdropNumber).append(".hex")
            .toString();

    /**
     * Static, so a delay started by one screen also holds back the render of the screen that
     * replaces it.
     */
    public static long pauseUntil = 0L;
    public static boolean pausing = false;

    public GameScreen(int screenType) {
        sprites = new SpriteSheet[2];
        firstLaunch = true;
        selectedIndex = 0;
        pageIndex = 0;
        scrollOffset = 0;
        cursorTop = 1000;
        scrollTargetY = screenMargin;
        keyIndex = 0;
        needsClear = false;
        slideOffset = 0;
        listScrollY = 0;
        scrollTarget = 0;
        slideSpeed = 32;
        scrollUp = false;
        scrollDown = false;
        blinkOn = false;
        cheatIndex = 0;
        // Runs after all per-screen fields are reset, because initScreen overwrites some of them
        // for particular types.
        initScreen(screenType);
    }

    // Screen corners to tap in order: top-left, bottom-right, top-right, bottom-left
    public static final int[] cornerSequence = { 1, 3, 2, 4 };

    /**
     * Maps the pointer to corner 1 to 4 when it lies within 20 pixels of both edges, otherwise 0,
     * and compares it with the next expected corner. A tap at (5, 5) matches the first entry and
     * advances cheatIndex to 1; any mismatch, even a tap in mid-screen, resets progress to the
     * start.
     */
    public final void checkCheat() {
        if (cheatDone) {
            return;
        }
        int corner = 0;
        int x = GameMidlet.screen.pointerX;
        int y = GameMidlet.screen.pointerY;
        if (x < 20 && y < 20) {
            corner = 1;
        }
        if (x > screenWidth - 20 && y < 20) {
            corner = 2;
        }
        if (x > screenWidth - 20 && y > screenHeight - 20) {
            corner = 3;
        }
        if (x < 20 && y > screenHeight - 20) {
            corner = 4;
        }
        if (cornerSequence[cheatIndex] == corner) {
            cheatIndex++;
            if (cheatIndex == cornerSequence.length) {
                cheatDone = true;
                needsClear = true;
            }
        } else {
            cheatIndex = 0;
        }
    }

    /**
     * With set the clip is replaced; otherwise Graphics.clipRect intersects it with the current
     * clip, so it can only shrink.
     */
    public static final void applyClip(Graphics g, int x, int y, int w, int h, boolean set) {
        if (set) {
            g.setClip(x, y, w, h);
        } else {
            g.clipRect(x, y, w, h);
        }
    }

    public static final void intersectClip(Graphics g, int x, int y, int w, int h) {
        applyClip(g, x, y, w, h, false);
    }

    public static final void setClipArea(Graphics g, int x, int y, int w, int h) {
        applyClip(g, x, y, w, h, true);
    }

    /**
     * Pixel y where the list area begins, below subtitleImage; needs subtitleImage loaded, as in
     * types 2, 3 and 12.
     */
    public final int contentY() {
        return headerPad + subtitleImage.getFrameHeightAt(0) + itemPad;
    }

    /**
     * Pixel height between contentY and footerY, less one more itemPad.
     */
    public final int contentHeight() {
        return footerY() - contentY() - itemPad;
    }

    /**
     * Pixel y where headerImage rests at the bottom, footerPad above the screen edge.
     */
    public final int footerY() {
        return screenHeight - headerImage.getFrameHeightAt(0) - footerPad;
    }

    public final int listY() {
        return contentY() + listOffset;
    }

    /**
     * Fixed-point y that puts subtitleImage fully above the screen with titleOffset to spare.
     */
    public final int hiddenTopY() {
        return (0 - subtitleImage.getFrameHeightAt(0) - titleOffset) << 5;
    }

    /**
     * Fixed-point y titleOffset pixels below the screen bottom.
     */
    public final int bottomLimit() {
        return (screenHeight + titleOffset) << 5;
    }

    /**
     * Lowest pixel y the selected label's bottom may reach in phase 2 before the list scrolls up.
     */
    public final int topLimit() {
        return contentY() + contentHeight() - listOffset;
    }

    public final void stopCanvas() {
        if (GameMidlet.screen != null) {
            GameMidlet.screen.stop();
        }
    }

    public final void initScreen(int type) {
        screenType = type;
        scrollOffset = 0;
        switch (type) {
            case 1:
                headerImage = new SpriteSheet(0, "/k50.hex");
                // A sheet with no frames means the first file gave nothing, so the second file is
                // loaded instead; types 1 and 2 use this pattern.
                if (headerImage.getFrameCount() == 0) {
                    headerImage = SpriteSheet.load("/k14.hex");
                }
                break;
            case 7:
                phase = 0;
                arrowSprite = SpriteSheet.load("/k15.hex");
                sprites[1] = loadBackdrop();
                // drawText with a null Graphics is used as a width measure, so each wrapped line
                // can be centred.
                itemNames = GameMidlet.splitLines(GameMidlet.readText(19), screenWidth - 8);
                itemX = new int[itemNames.length];
                for (int i = 0; i < itemNames.length; i++) {
                    itemX[i] = (screenWidth - GameMidlet.drawText(null, itemNames[i], 0, 0)) / 2;
                }
                // Text height in pixels minus the visible band between the two listTop margins,
                // then fixed point; 5 lines with rowStride 16 and cellGap 2 against a 200 pixel
                // band give (78 - 200) << 5 = -3904.
                maxScroll = (itemNames.length * rowStride - cellGap - (screenHeight - listTop - listTop)) << 5;
                slideOffset = screenWidth << 5;
                // Text that fits does not scroll; it is moved down by half the spare space, 1952
                // units or 61 pixels in that example, which centres it in the band.
                if (maxScroll < 0) {
                    listScrollY = 0 - (maxScroll >> 1);
                    maxScroll = 0;
                } else {
                    listScrollY = 0;
                }
                // Clears a tap left over from the previous screen so it is not taken as input
                // here.
                GameMidlet.screen.tapped = false;
                break;
            case 2:
                transitionFlag = true;
                subtitleImage = new SpriteSheet(0, "/l16.hex");
                headerImage = new SpriteSheet(0, "/l14.hex");
                if (subtitleImage.getFrameCount() == 0) {
                    subtitleImage = SpriteSheet.load("/k16.hex");
                }
                if (headerImage.getFrameCount() == 0) {
                    headerImage = SpriteSheet.load("/k14.hex");
                }
                bannerImage = SpriteSheet.load("/k12.hex");
                sprites[0] = new SpriteSheet(64, backdropPath);
                String countText = GameMidlet.readLine(0, "/k60.hex");
                if (countText != null) {
                    GameMidlet.languageCount = Integer.parseInt(countText);
                }
                int footerPos = footerY();
                // Both images start below the screen and ease to their targets in render; the logo
                // ends at footerY.
                logoY = screenHeight << 5;
                logoTargetY = footerPos << 5;
                if (extraOffset != 0) {
                    // When extraOffset is nonzero the title target sits extraOffset plus the title
                    // image height above the logo target.
                    scrollTargetY = logoTargetY - extraOffset - (subtitleImage.getFrameHeightAt(0) << 5);
                }
                titleY = screenHeight << 5;
                titleTargetY = scrollTargetY;
                break;
            case 12:
            case 3:
                phase = 0;
                loadingText = GameMidlet.readText(9);
                if (sprites[0] == null) {
                    sprites[0] = SpriteSheet.loadCached(backdropPath, 80);
                }
                GameMidlet.clearCache();
                if (sprites[1] == null) {
                    sprites[1] = loadBackdrop();
                }
                GameMidlet.clearCache();
                enabledFont = GameMidlet.plainFont;
                disabledFont = GameMidlet.shadedFont;
                subtitleImage = SpriteSheet.load("/k16.hex");
                headerImage = SpriteSheet.load("/k14.hex");
                if (screenType == 3) {
                    selectedIndex = savedSelection;
                    // Five entries from texts 0 to 4; entry 0 is disabled without a saved game and
                    // entry 2 while unlockedLevel is below 2.
                    int count = 5;
                    labels = new String[count];
                    labelWidths = new int[count];
                    enabled = new boolean[count];
                    for (int idx = 0; idx < count; idx++) {
                        loadLabel(idx, idx, null);
                    }
                    if (type == 3) {
                        if (!CardDeck.saved) {
                            enabled[0] = false;
                        }
                        if (GameMidlet.unlockedLevel < 2) {
                            enabled[2] = false;
                        }
                    }
                }
                if (screenType == 12) {
                    labels = new String[GameMidlet.languageCount];
                    labelWidths = new int[GameMidlet.languageCount];
                    enabled = new boolean[GameMidlet.languageCount];
                    for (int idx = 0; idx < GameMidlet.languageCount; idx++) {
                        loadLabel(1 + (idx << 1), idx, "/k60.hex");
                    }
                }
                // Whole list height in pixels; when it is shorter than the content area the list
                // is centred, otherwise it starts at listY.
                int labelsHeight = labels.length * (fontHeight + itemSpace) - itemSpace + listOffset + listOffset;
                if (labelsHeight < contentHeight()) {
                    contentTop = listY() + (contentHeight() - labelsHeight) / 2;
                } else {
                    contentTop = listY();
                }
                // Starts the list pushed below the screen bottom by scrollMargin so phase 0 slides
                // it up.
                bounceOffset = (screenHeight - contentTop + scrollMargin) << 5;
                titleTargetY = headerPad << 5;
                logoTargetY = footerY() << 5;
                // After type 2 the title starts at scrollTargetY and the logo already rests at
                // footerY; otherwise both start off-screen and the title target is one pixel
                // lower.
                if (transitionFlag) {
                    titleY = scrollTargetY;
                    logoY = footerY() << 5;
                } else {
                    titleY = hiddenTopY();
                    logoY = bottomLimit();
                    titleTargetY += 32;
                }
                transitionFlag = false;
                break;
            case 9:
                GameCanvas.setFrameDelay(200);
                sprites[1] = loadBackdrop();
                labels = new String[2];
                labels[0] = GameMidlet.readText(15);
                labels[1] = GameMidlet.readText(16);
                itemNames = GameMidlet.splitLines(GameMidlet.readText(17), screenWidth - 8);
                itemX = new int[itemNames.length];
                for (int idx = 0; idx < itemNames.length; idx++) {
                    itemX[idx] = (screenWidth - GameMidlet.drawText(null, itemNames[idx], 0, 0)) >> 1;
                }
                break;
            case 6:
                GameCanvas.setFrameDelay(200);
                pageIndex = 1;
                sprites[0] = SpriteSheet.loadNumbered(1, 64);
                sprites[1] = null;
                leftSoftKey = GameMidlet.readText(12);
                rightSoftKey = GameMidlet.readText(13);
                break;
        }
    }

    public final void handleKey(int keyCode, int action) {
        switch (screenType) {
            // Pages run from 1 to unlockedLevel - 1 and wrap both ways; with unlockedLevel 4,
            // forward from page 3 gives 4, which wraps to 1. The left soft key or FIRE leaves for
            // screen 3 before any paging.
            case 6:
                if (isLeftKey(keyCode, action)) {
                    nextScreen = 3;
                    break;
                }
                boolean changed = false;
                if (action == Canvas.LEFT) {
                    changed = true;
                    pageIndex--;
                    if (pageIndex < 1) {
                        pageIndex = GameMidlet.unlockedLevel - 1;
                    }
                }
                if (isRightKey(keyCode, action)) {
                    changed = true;
                    pageIndex++;
                    if (pageIndex >= GameMidlet.unlockedLevel) {
                        pageIndex = 1;
                    }
                }
                if (changed) {
                    // The new sheet waits in sprites[1]; render moves it into sprites[0] on the
                    // next frame.
                    sprites[1] = SpriteSheet.loadNumbered(pageIndex, 64);
                    GameMidlet.clearCache();
                }
                break;
            case 9:
                if (isLeftKey(keyCode, action)) {
                    // FIRE counts as the left key here, so it also starts a new deal.
                    newDeal();
                    nextScreen = 5;
                }
                if (isRightKey(keyCode, action)) {
                    nextScreen = 3;
                }
                break;
            case 7:
                // In phase 2 either soft key, LEFT or FIRE starts the slide-out; UP and DOWN only
                // set flags that stay on until handleKeyRelease clears them.
                if (phase == 2 && (isLeftKey(keyCode, action) || isRightKey(keyCode, action))) {
                    phase = 1;
                }
                switch (action) {
                    case Canvas.UP:
                        scrollUp = true;
                        break;
                    case Canvas.DOWN:
                        scrollDown = true;
                        break;
                    case Canvas.LEFT:
                    case Canvas.FIRE:
                        if (phase == 2) {
                            phase = 1;
                        }
                        break;
                }
                break;
            case 3:
            case 12:
                if (!cheatDone) {
                    // Compares raw key codes with cheatKeys; a wrong key resets progress to the
                    // start.
                    if (cheatKeys[keyIndex] == keyCode) {
                        keyIndex++;
                        if (keyIndex == cheatKeys.length) {
                            cheatDone = true;
                            needsClear = true;
                        }
                    } else {
                        keyIndex = 0;
                    }
                }
                switch (action) {
                    case Canvas.UP:
                        if (phase == 2 || phase == 0) {
                            selectedIndex = Math.max(selectedIndex - 1, 0);
                        }
                        break;
                    case Canvas.DOWN:
                        if (phase == 2 || phase == 0) {
                            selectedIndex = Math.min(selectedIndex + 1, labels.length - 1);
                        }
                        break;
                    case Canvas.FIRE:
                        // Selection is ignored while a pause delay is pending.
                        if (pausing) {
                            break;
                        }
                        if (enabled[selectedIndex]) {
                            phase = 1;
                            // Phase 1 grows bounceOffset by a quarter of itself, so from 0 it
                            // would never move; from 32 it goes 40, 50, 62 and so on.
                            if (bounceOffset == 0) {
                                bounceOffset = 32;
                            }
                            // Sends the title and logo off-screen while the list slides out.
                            titleTargetY = hiddenTopY();
                            logoTargetY = bottomLimit();
                        }
                        break;
                }
                break;
        }
    }

    public final boolean isLeftKey(int keyCode, int action) {
        // A press matches when it is the left soft key or FIRE, but never when the code is the
        // right soft key.
        return (keyCode == GameCanvas.leftKey || action == Canvas.FIRE) && keyCode != GameCanvas.rightKey;
    }

    public final boolean isRightKey(int keyCode, int action) {
        // Matches the right soft key code or the RIGHT game action.
        return keyCode == GameCanvas.rightKey || action == Canvas.RIGHT;
    }

    public final void handleKeyRelease(int keyCode, int action) {
        switch (screenType) {
            case 7:
                switch (action) {
                    case Canvas.DOWN:
                        scrollDown = false;
                        break;
                    case Canvas.UP:
                        scrollUp = false;
                        break;
                }
                break;
        }
    }

    public final void newDeal() {
        CardDeck.getInstance().deal();
        // A fresh deal is stored at once, not only when play stops.
        GameMidlet.saveState();
    }

    public final boolean checkFirstLaunch() {
        // Reloads the sheet on every call; true comes back only once per object and only when the
        // sheet has frames, which makes type 1 show this image for one more delay before moving
        // on.
        headerImage = new SpriteSheet(0, "/k51.hex");
        if (firstLaunch && headerImage.getFrameCount() > 0) {
            firstLaunch = false;
            return true;
        }
        return false;
    }

    public final SpriteSheet loadBackdrop() {
        return SpriteSheet.loadCached(backdropPath, 320);
    }

    public final void render(Graphics g) {
        switch (screenType) {
            case 7: {
                sprites[1].drawFrame(g, 0, 0, 0);
                // Held scroll flags are dropped after a pause so a key released while paused does
                // not keep scrolling.
                if (GameMidlet.paused) {
                    GameMidlet.paused = false;
                    scrollUp = false;
                    scrollDown = false;
                }
                switch (phase) {
                    case 0:
                        if (slideOffset >> 5 > 0) {
                            // Shrinks the slide by a fifth per frame until under one pixel: 7680
                            // becomes 6144, then 4916.
                            slideOffset -= slideOffset / 5;
                        } else {
                            phase = 2;
                        }
                        break;
                    case 1:
                        if (slideOffset < screenWidth << 5) {
                            slideOffset += slideSpeed;
                            slideSpeed += 33;
                        } else {
                            nextScreen = 3;
                        }
                        break;
                    case 2:
                        if (maxScroll > 0) {
                            if (listScrollY < scrollTarget) {
                                // Eases a quarter of the gap per frame, rounding up through the +3
                                // so small gaps still close; a gap of 10 moves 3 and a gap of 1
                                // moves 1.
                                listScrollY += (scrollTarget - listScrollY + 3) / 4;
                            }
                            if (listScrollY > scrollTarget) {
                                listScrollY -= (listScrollY - scrollTarget + 3) / 4;
                            }
                        }
                        break;
                }
                setClipArea(g, 0, listTop, screenWidth, screenHeight - listTop - listTop);
                int idx = 0;
                int yPos = listScrollY >> 5;
                int xPos = slideOffset >> 5;
                while (yPos < screenHeight - listTop - listTop && idx < itemNames.length) {
                    // Lines wholly above the band are skipped, and the loop stops once y passes
                    // the band bottom.
                    if (yPos + cellHeight >= 0) {
                        GameMidlet.drawText(g, itemNames[idx], itemX[idx] + xPos, listTop + yPos);
                    }
                    yPos += rowStride;
                    idx++;
                }
                setClipArea(g, 0, 0, screenWidth, screenHeight);
                if (phase == 2) {
                    // A press starts a drag and is consumed; a release that follows without more
                    // than 10 pixels of movement acts as LEFT and starts the slide-out.
                    if (GameMidlet.screen.pointerDown) {
                        dragging = true;
                        dragMoved = false;
                        dragStartX = GameMidlet.screen.pointerX;
                        dragStartY = GameMidlet.screen.pointerY;
                        lastDragY = dragStartY;
                        GameMidlet.screen.pointerDown = false;
                    }
                    if (GameMidlet.screen.tapped) {
                        dragging = false;
                        if (!dragMoved) {
                            handleKey(0, Canvas.LEFT);
                        }
                        GameMidlet.screen.tapped = false;
                    }
                    if (dragging) {
                        if (Math.abs(dragStartX - GameMidlet.screen.pointerX) > 10
                                || Math.abs(dragStartY - GameMidlet.screen.pointerY) > 10) {
                            dragMoved = true;
                        }
                        int pointerNow = GameMidlet.screen.pointerY;
                        // Pointer movement since last frame, in fixed point, moves the target,
                        // clamped to -maxScroll..0.
                        scrollTarget += pointerNow - lastDragY << 5;
                        scrollTarget = Math.max(Math.min(scrollTarget, 0), -maxScroll);
                        lastDragY = pointerNow;
                    }
                    if (maxScroll > 0) {
                        if (scrollUp) {
                            scrollTarget = Math.min(scrollTarget + scrollStep, 0);
                        }
                        if (scrollDown) {
                            scrollTarget = Math.max(scrollTarget - scrollStep, -maxScroll);
                        }
                        // Arrows show on frames 4 to 7 of every 8; the x expression is
                        // (screenWidth - width) / 2 because the shift binds after the subtraction.
                        if ((frameCounter & 7) > 3) {
                            if (scrollTarget >> 5 < 0) {
                                arrowSprite.drawFrame(g, 0, screenWidth - arrowSprite.getFrameWidth() >> 1, 3);
                            }
                            if (scrollTarget > -maxScroll) {
                                arrowSprite.drawFrame(g, 1, screenWidth - arrowSprite.getFrameWidth() >> 1,
                                        screenHeight - 3 - arrowSprite.getFrameHeight());
                            }
                        }
                    }
                }
                break;
            }
            case 9:
                sprites[1].drawFrame(g, 0, 0, 0);
                // Parses as (screenHeight - rowStride * count) >> 1, which centres the block of
                // lines vertically.
                int bannerY = screenHeight - rowStride * itemNames.length >> 1;
                int k = 0;
                while (k < itemNames.length) {
                    GameMidlet.drawText(g, itemNames[k], itemX[k], bannerY);
                    bannerY += rowStride;
                    k++;
                }
                // Buttons show on every other frame as blinkOn toggles.
                if (blinkOn) {
                    GameMidlet.drawButtonAt(g, labels[0], 1, screenHeight - fontHeight - 1);
                    GameMidlet.drawButton(g, labels[1], screenWidth - GameMidlet.drawText(null, labels[1], 0, 0) - 1,
                            screenHeight - fontHeight - 1);
                }
                blinkOn = !blinkOn;
                break;
            case 1:
                // While a delay is pending nothing is drawn, leaving the last frame on screen.
                g.setColor(backgroundColor);
                if (pausing && System.currentTimeMillis() < pauseUntil) {
                    return;
                }
                pausing = false;
                g.fillRect(0, 0, screenWidth, screenHeight);
                headerImage.drawFrame(g, 0, (screenWidth - headerImage.getFrameWidthAt(0)) / 2,
                        (screenHeight - headerImage.getFrameHeightAt(0)) / 2);
                // Waits until no redraws are pending before choosing the next screen.
                if (GameMidlet.screen.pendingRedraws > 0) {
                    return;
                }
                if (!checkFirstLaunch()) {
                    nextScreen = 2;
                }
                // The next screen is chosen now, but the static pause holds back whichever screen
                // renders next until splashDelay passes.
                pausing = true;
                pauseUntil = System.currentTimeMillis() + splashDelay;
                break;
            case 2:
                if (pausing && System.currentTimeMillis() < pauseUntil) {
                    return;
                }
                pausing = false;
                sprites[0].drawFrame(g, 0, 0, 0);
                if (bannerImage.getFrameCount() > 0) {
                    bannerImage.drawFrame(g, 0, 0, 0);
                }
            // Type 2 falls through into this case; the block below runs only for types 3 and 12,
            // so type 2 shares only the title and logo easing after it.
            case 3:
            case 12:
                if (screenType == 3 || screenType == 12) {
                    if (pausing && System.currentTimeMillis() < pauseUntil) {
                        return;
                    }
                    pausing = false;
                    sprites[1].drawFrame(g, 0, 0, 0);
                    switch (phase) {
                        case 0:
                            // Decays by a quarter per frame; once under one pixel it is zeroed so
                            // rows line up exactly, and input begins.
                            if (bounceOffset >> 5 > 0) {
                                bounceOffset -= bounceOffset / 4;
                            } else {
                                bounceOffset = 0;
                                phase = 2;
                            }
                            break;
                        case 1:
                            // Grows until the list, including its scroll, has passed below the
                            // screen, then moves on to phase 3.
                            if (bounceOffset >> 5 < screenHeight - contentTop - (scrollOffset >> 5) + scrollMargin) {
                                bounceOffset += bounceOffset / 4;
                            } else {
                                phase = 3;
                            }
                            break;
                        case 2:
                            // Scrolls a fifth of the overshoot per frame so the selected row comes
                            // back between listY and topLimit.
                            if (cursorTop < listY()) {
                                scrollOffset += (listY() - cursorTop << 5) / 5;
                            }
                            if (selectedY > topLimit()) {
                                scrollOffset -= (selectedY - topLimit() << 5) / 5;
                            }
                            break;
                        case 3:
                            // Runs every frame while phase stays 3. Entry 1 goes to screen 9 only
                            // when a saved game exists, otherwise straight to 5; entry 4 stops the
                            // canvas.
                            if (screenType == 3) {
                                savedSelection = selectedIndex;
                                switch (selectedIndex) {
                                    case 0:
                                        nextScreen = 5;
                                        break;
                                    case 1:
                                        nextScreen = 9;
                                        if (!CardDeck.saved) {
                                            nextScreen = 5;
                                        }
                                        break;
                                    case 2:
                                        nextScreen = 6;
                                        break;
                                    case 3:
                                        nextScreen = 7;
                                        break;
                                    case 4:
                                        stopCanvas();
                                        break;
                                }
                                if (nextScreen == 5) {
                                    int textY = screenHeight - GameMidlet.activeFont.getFrameHeight() >> 1;
                                    GameMidlet.drawText(g, loadingText, 10000, textY - (fontHeight >> 1));
                                }
                            }
                            if (screenType == 12) {
                                nextScreen = 3;
                                GameMidlet.customResourceName = GameMidlet.readLine(2 + (selectedIndex << 1),
                                        "/k60.hex");
                            }
                            break;
                    }
                    // Fixed-point y of the first row, including the slide displacement and the
                    // scroll.
                    int yOffset = (contentTop << 5) + bounceOffset + scrollOffset;
                    setClipArea(g, 0, contentY(), screenWidth, contentHeight());
                    int wobbleTop = wobbleOffsets[frameCounter % wobbleOffsets.length];
                    int wobbleRight = wobbleOffsets[(frameCounter + wobbleOffsets.length / 4)
                            % wobbleOffsets.length];
                    // Uses the row position stored in the previous frame, then clips to a box
                    // around that row, widened by the wobble values, and redraws sprites[0] only
                    // inside it over sprites[1].
                    int cursorY = cursorTop - cursorPad - wobbleRight;
                    if (cursorY < screenHeight) {
                        intersectClip(g, rowPad - wobbleTop, cursorY,
                                screenWidth - rowPad2 + wobbleTop + wobbleTop,
                                fontHeight + cursorPad2 + wobbleRight + wobbleRight);
                        sprites[0].drawFrame(g, 0, 0, 0);
                        setClipArea(g, 0, contentY(), screenWidth, contentHeight());
                    }
                    for (int idx = 0; idx < labels.length; idx++) {
                        String label = labels[idx];
                        int labelY = yOffset >> 5;
                        if (selectedIndex == idx) {
                            cursorTop = labelY;
                            selectedY = labelY + fontHeight;
                        }
                        GameMidlet.activeFont = enabled[idx] ? enabledFont : disabledFont;
                        GameMidlet.drawText(g, label, (screenWidth - labelWidths[idx]) / 2, labelY);
                        // The hit box reaches 10 pixels past each side of the label and covers the
                        // spacing around it; a press selects the row and a tap activates it
                        // through FIRE, which still checks enabled.
                        int marginTop = labelY - (itemSpace >> 1) - 1;
                        int marginBottom = marginTop + fontHeight + itemSpace;
                        int marginLeft = (screenWidth - labelWidths[idx] >> 1) - 10;
                        int marginRight = marginLeft + labelWidths[idx] + 20;
                        if (phase == 2 && GameMidlet.screen.pointerX >= marginLeft
                                && GameMidlet.screen.pointerY >= marginTop && GameMidlet.screen.pointerX <= marginRight
                                && GameMidlet.screen.pointerY < marginBottom) {
                            if (GameMidlet.screen.pointerDown) {
                                selectedIndex = idx;
                            }
                            if (GameMidlet.screen.tapped) {
                                handleKey(0, Canvas.FIRE);
                            }
                        }
                        // Each row adds bounceOffset once more, which spreads the rows apart while
                        // sliding.
                        yOffset += bounceOffset + (fontHeight + itemSpace << 5);
                    }
                    // Every tap is consumed here, whether or not it hit a row, and is also checked
                    // against the corner sequence.
                    if (GameMidlet.screen.tapped) {
                        GameMidlet.screen.tapped = false;
                        checkCheat();
                    }
                    setClipArea(g, 0, 0, screenWidth, screenHeight);
                }
                // Each frame moves a fifth of the remaining fixed-point distance, so a gap of 320
                // closes by 64, then by 51.
                titleY += (titleTargetY - titleY) / 5;
                logoY += (logoTargetY - logoY) / 5;
                subtitleImage.drawFrame(g, 0, (screenWidth - subtitleImage.getFrameWidthAt(0)) / 2, titleY >> 5);
                headerImage.drawFrame(g, 0, (screenWidth - headerImage.getFrameWidthAt(0)) / 2, logoY >> 5);
                // Type 2 moves on once both images reach their targets in whole pixels, going to
                // the list screen when more than one entry exists and starting the transition
                // delay.
                if (screenType == 2 && titleY >> 5 == titleTargetY >> 5 && logoY >> 5 == logoTargetY >> 5) {
                    if (GameMidlet.languageCount > 1) {
                        nextScreen = 12;
                    } else {
                        nextScreen = 3;
                    }
                    pausing = true;
                    pauseUntil = System.currentTimeMillis() + transitionDelay;
                }
                if (needsClear) {
                    needsClear = false;
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
                break;
            case 6:
                if (sprites[1] != null) {
                    sprites[0] = sprites[1];
                    sprites[1] = null;
                }
                sprites[0].drawFrame(g, 0, 0, 0);
                if ((frameCounter & 1) == 1) {
                    GameMidlet.drawButtonAt(g, leftSoftKey, 1, screenHeight - fontHeight - 1);
                    // The right button shows only when unlockedLevel gives at least two pages to
                    // flip between.
                    if (GameMidlet.unlockedLevel > 2) {
                        GameMidlet.drawButton(g, rightSoftKey,
                                screenWidth - GameMidlet.drawText(null, rightSoftKey, 0, 0) - 1,
                                screenHeight - fontHeight - 1);
                    }
                }
                break;
        }
    }

    public final void loadLabel(int textId, int index, String filePath) {
        // Reads a text by id when filePath is null, otherwise that line of the file; the width is
        // measured once here and the entry starts enabled.
        labels[index] = filePath == null ? GameMidlet.readText(textId) : GameMidlet.readLine(textId, filePath);
        labelWidths[index] = GameMidlet.drawText(null, labels[index], 0, 0);
        enabled[index] = true;
    }

    public final int getNextScreen() {
        return nextScreen;
    }
}
