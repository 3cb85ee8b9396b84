/*
 * Holds the game's shared static state and helpers. The constructor loads the font and the
 * character map. The first startApp restores saved progress and shows a new GameCanvas, while
 * later starts and pauses only set paused. Text is drawn glyph by glyph through charIndex into
 * activeFont, and wrapInto and fitLine break it into lines that fit a pixel width. Sprite sheets
 * live in three parallel cache arrays, and progress is kept as one record in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet
{
    public static GameCanvas screen;
    public static MIDlet midlet;
    /**
     * drawText always draws with this sheet; the button drawers swap in shadedFont for one call,
     * then restore plainFont.
     */
    public static SpriteSheet activeFont;
    public static SpriteSheet shadedFont;       /* the font in its second palette: pressed buttons, disabled items */
    public static SpriteSheet plainFont;
    public static byte[] charIndex;             /* char index into charset */
    public static int charGap;                  /* character spacing */
    public static int spaceWidth;               /* width of space character */
    public static int cachedWidth;              /* cached width of screen */
    public static boolean skipNext;             /* a line break was consumed by fitLine */
    public static boolean firstStart;           /* first time startup */
    public static boolean paused;               /* set when the app is paused */
    public static String customResourceName;    /* overrides the default text resource */
    public static int currentLevel;
    public static int unlockedLevel;            /* highest reachable level */
    public static int languageCount;
    public static int progress;
    public static int cachedHeight;             /* cached display height */
    /**
     * cacheKeys, cachedImages and cacheIds are parallel arrays: index i of each describes the same
     * cached sheet.
     */
    public static String[] cacheKeys;           /* lowercased resource paths */
    public static SpriteSheet[] cachedImages;   /* cached images */
    public static int[] cacheIds;               /* load flags of cached sheets */
    public static Random random;                /* random number generator */
    public static String resourcePrefix;        /* resource filename prefix */
    
    static {
        spaceWidth = 6;
        // A gap of -1 starts each glyph one pixel closer to the previous one; drawText adds it
        // only between glyphs, not after a space or after the last glyph.
        charGap = -1;
        random = new Random();
        languageCount = 1;
        customResourceName = null;
        currentLevel = 1;
        progress = 0;
        unlockedLevel = 1;
        charIndex = new byte[128];
        cacheKeys = new String[0];
        cachedImages = new SpriteSheet[0];
        cacheIds = new int[0];
        paused = false;
        cachedWidth = 0;
        cachedHeight = 0;
        resourcePrefix = "/k";
        firstStart = true;
    }
    
    public final static String[] splitLines(String text, int maxWidth)
    {
        Vector lines = wrapInto(new Vector(), text, maxWidth);
        String[] result = new String[lines.size()];
        for (int index = 0; index < result.length; index++)
            result[index] = (String) lines.elementAt(index);
        return result;
    }
    
    /**
     * Each pass skips leading spaces, takes a window of at most 30 characters, lets fitLine
     * shorten it to maxWidth, and advances by the kept length, plus one when fitLine stopped at a
     * newline. Example: AB, newline, CD gives AB with skipNext set and pos 3, then CD. Because of
     * the do-while, empty text still yields one empty line.
     */
    public static final Vector wrapInto(Vector lines, String text, int maxWidth)
    {
        int pos = 0;
        do
        {
            while ((pos < text.length()) && (text.charAt(pos) == ' ')) {
                pos++;
            }
            int end = Math.min(text.length(), pos + 30);
            // fitLine only ever sets skipNext to true, so it must be cleared before each call.
            skipNext = false;
            String fitted = fitLine(text.substring(pos, end), maxWidth);
            pos += fitted.length() + (skipNext ? 1 : 0);
            lines.addElement(fitted.trim());
        }
        while (pos < text.length());
        return lines;
    }
    
    public final static void quit()
    {
        if (screen != null)
        {
            screen.stop();
        }
        screen = null;
        Display.getDisplay(midlet).setCurrent(screen);
        midlet.notifyDestroyed();
    }
    
    public static final void clearCache()
    {
        cacheKeys = new String[0];
        cachedImages = new SpriteSheet[0];
        cacheIds = new int[0];
        System.gc();
    }
    
    /**
     * Both the flags and the path must match, so one resource loaded with two flag sets takes two
     * entries; the path must already be lowercased, as loadCached does.
     */
    public static final SpriteSheet findCached(String path, int style)
    {
        for (int index = 0; index < cacheKeys.length; index++)
        {
            if ((style == cacheIds[index]) && (0 == path.compareTo(cacheKeys[index]))) {
                return cachedImages[index];
            }
        }
        return null;
    }
    
    public static final Image getImage(String path, int style, int index)
    {
        return new SpriteSheet(style, path).getFrame(index);
    }
    
    public static final int getIntProperty(String key, int defaultValue)
    {
        try {
            String value = midlet.getAppProperty(key);
            return (value != null) && (value.length() > 0) ? Integer.parseInt(value) : defaultValue;
        }
        catch (Exception exception) {
        }
        return defaultValue;
    }
    
    /**
     * Returns 0 to range - 1 for a positive range; a range of 0 returns 0 instead of dividing by
     * zero.
     */
    public final static int randomInt(int range)
    {
        return range == 0 ? 0 : Math.abs(random.nextInt()) % range;
    }
    
    public static final InputStream openResource(String key)
    {
        return midlet.getClass().getResourceAsStream(key);
    }
    
    public final static int getDisplayHeight()
    {
        // Read once; 0 marks the not-yet-read state, and 208 is used when the property is absent
        // or not a number.
        if (0 == cachedHeight) {
            cachedHeight = getIntProperty("Device-Display-Height", 208);
        }
        return cachedHeight;
    }
    
    public final static int getDisplayWidth()
    {
        if (0 == cachedWidth) {
            cachedWidth = getIntProperty("Device-Display-Width", 176);
        }
        return cachedWidth;
    }
    
    /**
     * Grows all three arrays to index + 1 entries, copying the first index entries. loadCached
     * passes the current length, so a cache of 3 grows to 4 with slot 3 left empty for the new
     * sheet.
     */
    public final static void resizeCache(int index)
    {
        SpriteSheet[] resized = new SpriteSheet[index + 1];
        String[] resizedKeys = new String[index + 1];
        System.arraycopy(cacheKeys, 0, resizedKeys, 0, index);
        System.arraycopy(cachedImages, 0, resized, 0, index);
        int[] resizedIds = new int[index + 1];
        System.arraycopy(cacheIds, 0, resizedIds, 0, index);
        cacheKeys = resizedKeys;
        cachedImages = resized;
        cacheIds = resizedIds;
    }
    
    /**
     * Must run before any text is drawn; the font path is cached twice, once plain and once with
     * flag 512.
     */
    public final static void initResources(MIDlet app)
    {
        midlet = app;
        activeFont = SpriteSheet.load("/k13.hex");
        plainFont = activeFont;
        shadedFont = SpriteSheet.loadCached("/k13.hex", 512);
        // Section 18 is the character table: the character at position i maps to font frame i, so
        // a table starting with A then B sends B to frame 1.
        String charTable = readText(18);
        for (int ci = 0; ci < charTable.length(); ci++)
        {
            byte cb = (byte) (charTable.charAt(ci));
            charIndex[cb] = (byte) ci;
        }
    }
    
    /**
     * Reads three ints and then the deck, in saveState's order. Any failure resets to level 1 with
     * no progress and a freshly dealt deck. This includes a missing store, which yields an empty
     * array so that readInt throws.
     */
    public final static void loadState()
    {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(readRecordStore("rms_data")));
            currentLevel = input.readInt();
            progress = input.readInt();
            unlockedLevel = input.readInt();
            CardDeck.getInstance().load(input);
        }
        catch (Exception exception) {
            currentLevel = 1;
            progress = 0;
            unlockedLevel = 1;
            CardDeck.getInstance().deal();
        }
    }
    
    /**
     * Passes the canvas a rectangle that starts at tx and 26 pixels above ty and is 26 pixels
     * wider than the measured label; the label is shaded while the pointer is held over the left
     * button.
     */
    public final static void drawButtonAt(Graphics g, String label, int tx, int ty)
    {
        if (screen.pointerDown && screen.overLeftButton) {
            activeFont = shadedFont;
        }
        screen.setButton1(tx, ty - 26, 26 + drawText(g, label, tx, ty), 26 + GameScreen.fontHeight + 1);
        activeFont = plainFont;
    }
    
    public final static void drawButton(Graphics g, String label, int endX, int centerY)
    {
        if (screen.pointerDown && screen.overRightButton) {
            activeFont = shadedFont;
        }
        screen.setButton2(endX - 26, centerY - 26, 26 + drawText(g, label, endX, centerY), 26 + GameScreen.fontHeight + 1);
        activeFont = plainFont;
    }
    
    /**
     * Returns the width in pixels, and a null Graphics only measures. Each glyph advances by its x
     * offset plus its frame width, with charGap between glyphs and spaceWidth per space: widths 5
     * and 4 with zero offsets give 5 - 1 + 4 = 8. An x of 10000 centres the text after a measuring
     * pass.
     */
    public final static int drawText(Graphics g, String text, int x, int y)
    {
        byte[] chars = text.getBytes();
        int startX = x;
        if (10000 == x) {
            startX = (getDisplayWidth() - drawText(null, text, 0, 0)) >> 1;
        }
        int pos = startX;
        for (int idx = 0; idx < chars.length; idx++)
        {
            if (' ' != chars[idx])
            {
                byte ch = charIndex[chars[idx]];
                if (g != null) {
                    activeFont.drawFrame(g, ch, pos, y);
                }
                pos += activeFont.xOffsets[ch] + activeFont.getFrameWidthAt(ch);
                if ((idx + 1) < chars.length) {
                    pos += charGap;
                }
            }
            else {
                pos += spaceWidth;
            }
        }
        return pos - startX;
    }
    
    /**
     * Palette mode reads an entry-count byte at three bytes per entry, with 0 meaning 768 bytes;
     * otherwise the length is two bytes, low byte first. Any failure returns null.
     */
    public final static byte[] readBlob(String path, boolean palette)
    {
        try {
            InputStream stream = openResource(path);
            int length;
            if (palette)
            {
                length = stream.read() * 3;
                if (length == 0) {
                    length = 768;
                }
            }
            else {
                length = (stream.read() & 0xff) | (stream.read() << 8);
            }
            byte[] data = new byte[length];
            SpriteSheet.readFully(stream, data);
            return data;
        }
        catch (Exception exception) {
        }
        return null;
    }
    
    public final static byte[] readPalette(String path)
    {
        return readBlob(path, true);
    }
    
    /**
     * Returns the first record, or an empty array when the store is missing, empty or unreadable.
     */
    public final static byte[] readRecordStore(String name)
    {
        byte[] data = new byte[0];
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                data = store.getRecord(enumeration.nextRecordId());
            }
            store.closeRecordStore();
        }
        catch (Exception exception) {
        }
        return data;
    }
    
    public final static byte[] readDataTable()
    {
        try {
            InputStream stream = openResource("/k45.hex");
            byte[] data = new byte[stream.read()];
            SpriteSheet.readFully(stream, data);
            return data;
        }
        catch (Exception exception) {
        }
        return null;
    }
    
    /**
     * Returns section target, counted from 0, of semicolon-separated text, dropping carriage
     * returns: for a;bc;d, target 1 gives bc. A target past the end gives an empty string, and a
     * failure such as a missing resource gives null.
     */
    public final static String readLine(int target, String filename)
    {
        try {
            InputStream stream = openResource(filename);
            String collected = "";
            int nextChar = stream.read();
            while (nextChar >= 0)
            {
                if (';' == nextChar)
                {
                    target--;
                    if (target < 0) {
                        break;
                    }  
                }
                else if ((target == 0) && ('\r' != nextChar)) {
                    collected = new StringBuffer().append(collected).append((char) nextChar).toString();
                }
                nextChar = stream.read();
            }
            stream.close();
            System.gc();
            return collected;
        }
        catch (Exception exception) {
        }
        return null;
    }
    
    public final static String readText(int section)
    {
        return readLine(section, customResourceName == null ? "/k44.hex" : customResourceName);
    }
    
    /**
     * Cuts at the first newline, then, while the line is too wide, removes characters back to the
     * previous space: hello world becomes hello with its trailing space. A line with no space
     * after its first character loses one character per pass.
     */
    public final static String fitLine(String line, int maxWidth)
    {
        int breakIdx = line.indexOf("\n");
        if (breakIdx >= 0)
        {
            skipNext = true;
            line = line.substring(0, breakIdx);
        }
        while (drawText(null, line, 0, 0) > maxWidth)
        {
            do
            {
                // A shortened line no longer ends at the newline, so wrapInto must not skip an
                // extra character.
                skipNext = false;
                line = line.substring(0, line.length() - 1);
            }
            while (((!line.endsWith(" ")) && (line.length() > 1)) && (line.indexOf(" ") > 0));
        }
        return line;
    }
    
    /**
     * Clamps unlockedLevel between currentLevel and pictureCount + 1, then writes in loadState's
     * order; write errors are ignored.
     */
    public final static void saveState()
    {
        unlockedLevel = Math.max(unlockedLevel, currentLevel);
        unlockedLevel = Math.min(unlockedLevel, GameCanvas.pictureCount + 1);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bos);
            output.writeInt(currentLevel);
            output.writeInt(progress);
            output.writeInt(unlockedLevel);
            CardDeck.getInstance().save(output);
            writeRecord("rms_data", bos.toByteArray());
        }
        catch (Exception exception) {
        }
    }
    
    public final static void pauseGame()
    {
        paused = true;
        if (screen != null) {
            screen.pendingRedraws = 3;
        }
    }
    
    /**
     * Later calls, such as a resume after pauseApp, go through pauseGame and so set paused rather
     * than clear it.
     */
    public final static void startGame()
    {
        if (firstStart)
        {
            firstStart = false;
            screen = new GameCanvas(1);
            loadState();
            screen.start();
            Display.getDisplay(midlet).setCurrent(screen);
        }
        else {
            pauseGame();
        }
    }
    
    /**
     * Deleting first, with the error for a missing store ignored, leaves exactly the one record
     * that readRecordStore reads back.
     */
    public final static void writeRecord(String name, byte[] data)
    {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception exception) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }
    
    public GameMidlet()
    {
        initResources(this);
    }
    
    protected final void destroyApp(boolean unconditional)
    {
        quit();
    }
    
    protected final void pauseApp()
    {
        pauseGame();
    }
    
    protected final void startApp()
    {
        startGame();
    }
}
