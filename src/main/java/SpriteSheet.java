/*
 * Loads a packed sprite resource and turns each frame into an Image by building an indexed PNG in
 * memory around the stored pixel rows. loadFrames prepares one palette block per sheet, which
 * transformPalette may recolour or an external palette may replace. For each frame it then patches
 * a copy of templateBytes with the frame size and checksums and wraps the rows in one stored
 * deflate block. Requested flips mirror both the pixels and the frame's draw offset.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    /**
     * Width of the sheet's frame box, used to mirror a frame's x offset when the frame is flipped.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Signed per-frame offsets that drawFrame adds to the draw position; the y offset stays 0 for
     * empty frames.
     */
    public byte[] yOffsets;
    public byte[] xOffsets;
    /**
     * An entry stays null for a zero-size frame or when loading stopped early; the size getters
     * report 0 for it.
     */
    public Image[] frames;
    public static long[] crcTable;                  /* reusable CRC table */
    
    /**
     * Fixed bytes that loadFrames copies in slices, from offsets 0, 29, 42, 49 and 61, into each
     * image it builds; only the copies are patched.
     */
    public static final byte[] templateBytes = {
        -119, 80, 78, 71, 13, 10, 26, 10,
        0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0,
        0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 1, 116,
        82, 78, 83, 0, 64, -26, -40, 102, 73, 68,
        65, 84, 120, -38, 1, 0, 0, 0, 0, 73, 69,
        78, 68, -82, 66, 96, -126, 0, 0, 0, 0,
        80, 76, 84, 69
    };
    
    /* colour tint scales and biases, read from the canvas data */
    
    public static final int redScale =
        GameCanvas.readByte(22) & 0xff;
    
    public static final int greenScale =
        GameCanvas.readByte(23) & 0xff;
    
    public static final int blueScale =
        GameCanvas.readByte(24) & 0xff;
    
    /**
     * Together with the scale, the bias makes MODE_TINT a linear blend of each channel toward a
     * target byte: out = (c * scale + (256 - scale) * target) / 256. Example: scale 128, target
     * 255 and c 0 give 8355840 >> 16 = 127.
     */
    public static final int redBias =
        (256 - redScale) * (GameCanvas.readByte(25) & 0xff) * 256;
    
    public static final int greenBias =
        (256 - greenScale) * (GameCanvas.readByte(26) & 0xff) * 256;
    
    public static final int blueBias =
        (256 - blueScale) * (GameCanvas.readByte(27) & 0xff) * 256;
    
    /* get a single frame as an image */
    public final Image getFrame(int index)
    {
        return frames[index];
    }
    
    /* sheet dimension from header byte 2 */
    public final int getFrameHeight()
    {
        return frameHeight;
    }
    
    /* sheet dimension from header byte 1 */
    public final int getFrameWidth()
    {
        return frameWidth;
    }
    
    /* get width of a specific frame by index */
    public final int getFrameWidthAt(int index)
    {
        if (frames[index] == null) {
            return 0;
        }
        return frames[index].getWidth();
    }
    
    /* get height of a specific frame by index */
    public final int getFrameHeightAt(int index)
    {
        if (frames[index] == null) {
            return 0;
        }
        return frames[index].getHeight();
    }
    
    /* get total number of frames */
    public final int getFrameCount()
    {
        return frames == null ? 0 : frames.length;
    }
    
    /* PNG CRC-32 over buffer from offset up to, not including, index end */
    public final static int crc32(int offset, int end, byte[] buffer)
    {
        if (crcTable == null)
        {
            crcTable = new long[256];
            for (int ti = 0; ti < 256; ti++)
            {
                long value = ti;
                for (int shift = 7; shift >= 0; shift--)
                {
                    boolean lowBit = (value & 1) == 1;
                    value >>= 1;
                    if (lowBit) {
                        value ^= 0xEDB88320L;
                    }
                }
                crcTable[ti] = value;
            }
        }
        long crc = 0xFFFFFFFFL;
        for (int ii = offset; ii < end; ii++) {
            crc = (crc >> 8) ^ crcTable[(int) ((crc ^ buffer[ii]) & 0xff)];
        }
        return (int) (crc ^ 0xFFFFFFFFL);
    }
    
    /* palette processing modes for transformPalette, asked for by the same load flags */
    private static final int MODE_TINT = 16;
    private static final int MODE_GRAYSCALE = 256;
    private static final int MODE_GREEN_TINT = 2048;
    private static final int MODE_DARKEN = 4096;
    
    /**
     * Copies the palette that follows the four-byte sheet header and recolours the copy. The entry
     * count is byte 3, with 0 meaning 256 entries. The sheet data is left unchanged, and an
     * unlisted mode returns an unchanged copy. Channels are shifted left by 8, so the arithmetic
     * keeps 8 fractional bits.
     */
    public final byte[] transformPalette(int mode, byte[] sheetData)
    {
        int n = sheetData[3] & 0xff;
        if (n == 0) {
            n = 256;
        }
        byte[] palette = new byte[n * 3];
        System.arraycopy(sheetData, 4, palette, 0, palette.length);
        for (int i = 0; i < (palette.length / 3); i++)
        {
            int offset = i * 3;
            int r = (palette[offset + 0] & 0xff) << 8;
            int g = (palette[offset + 1] & 0xff) << 8;
            int b = (palette[offset + 2] & 0xff) << 8;
            switch (mode)
            {
                case MODE_GREEN_TINT:
                    // Luminance is scaled by 179/256, and each channel adds its own constant
                    // before the low 16 bits are dropped.
                    int shade = ((r * 38 + g * 75 + b * 14) * 179) >> 8;
                    palette[offset + 0] = (byte) (shade + 1887436 >> 16);
                    palette[offset + 1] = (byte) (shade + 5013504 >> 16);
                    palette[offset + 2] = (byte) (shade + 1887436 >> 16);
                    break;
                case MODE_GRAYSCALE:
                    // The weights sum to 127, so gray is about half the luminance: white, 255 in
                    // each channel, gives 255 * 256 * 127 >> 16 = 126.
                    byte gray = (byte) ((r * 38 + g * 75 + b * 14) >> 16);
                    palette[offset + 0] = gray;
                    palette[offset + 1] = gray;
                    palette[offset + 2] = gray;
                    break;
                case MODE_TINT:
                    palette[offset + 0] = (byte) (r * redScale + redBias >> 16);
                    palette[offset + 1] = (byte) (g * greenScale + greenBias >> 16);
                    palette[offset + 2] = (byte) (b * blueScale + blueBias >> 16);
                    break;
                case MODE_DARKEN:
                    // Half plus a quarter keeps three quarters of each channel: 200 gives 51200 >>
                    // 9 = 100 plus 51200 >> 10 = 50, so 150.
                    palette[offset + 0] = (byte) ((r >> 9) + (r >> 10));
                    palette[offset + 1] = (byte) ((g >> 9) + (g >> 10));
                    palette[offset + 2] = (byte) ((b >> 9) + (b >> 10));
                    break;
            }
        }
        return palette;
    }
    
    /**
     * Writes value big-endian, most significant byte first, as the PNG length and checksum fields
     * require.
     */
    private final void writeInt32(byte[] buffer, int offset, int value)
    {
        buffer[offset++] = (byte) (value >> 24);
        buffer[offset++] = (byte) (value >> 16);
        buffer[offset++] = (byte) (value >> 8);
        buffer[offset] = (byte) value;
    }
    
    public final void drawFrame(Graphics g, int frame, int x, int y)
    {
        if ((frame < getFrameCount()) && (frames[frame] != null))
        {
            int drawX = x + xOffsets[frame];
            int drawY = y + yOffsets[frame];
            g.drawImage(frames[frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Reverses each pixel row in place. Every row starts with one extra byte that is left alone,
     * so rows are width + 1 bytes apart and the first pixel is one byte after pixelStart. For
     * width 5 the loop makes two swaps and the middle pixel stays.
     */
    public final void flipX(byte[] data, int pixelStart, int width, int height)
    {
        int startOffset = 1 + pixelStart;
        int bytesPerRow = 1 + width;
        for (int row = (height - 1); row >= 0; row--)
        {
            int pos = startOffset;
            startOffset += bytesPerRow;
            int end = pos + width;
            int col = (width / 2) - 1;
            while (col >= 0)
            {
                byte left = data[pos];
                byte right = data[--end];
                data[pos++] = right;
                data[end] = left;
                col--;
            }
        }
    }
    
    /**
     * Swaps whole pixel rows, top with bottom, using the same width + 1 stride and leading byte as
     * flipX. Height 4 swaps rows 0 and 3, then 1 and 2; an odd height leaves the middle row in
     * place.
     */
    public final void flipY(byte[] data, int pixelStart, int width, int height)
    {
        int topPos = pixelStart + 1;
        int stride = width + 1;
        int bottomPos = topPos + (stride * (height - 1));
        int rows = (height / 2) - 1;
        while (rows >= 0)
        {
            int t = topPos;
            int b = bottomPos;
            topPos += stride;
            bottomPos -= stride;
            int col = width - 1;
            while (col >= 0)
            {
                byte topVal = data[t];
                t++;
                byte bottomVal = data[b];
                data[t - 1] = bottomVal;
                data[b] = topVal;
                b++;
                col--;
            }
            rows--;
        }
    }
    
    public final static void readFully(InputStream is, byte[] buffer)
    {
        readFullyAt(is, buffer, 0, buffer.length);
    }
    
    /**
     * Repeats reads until count bytes have arrived or the stream ends; errors are swallowed, so
     * the buffer may be only partly filled.
     */
    public static final void readFullyAt(InputStream is, byte[] buffer, int offset, int count)
    {
        try {
            int adv;
            do
            {
                adv = is.read(buffer, offset, count);
                offset += adv;
                count -= adv;
            }
            while ((adv != -1) && (count > 0));
        }
        catch (Exception exception) {
        }
    }
    
    /* the header of a stored deflate block: last-block mark, length and its complement */
    public final int writeBlockHeader(byte[] buffer, int offset, int length, boolean last)
    {
        int idx = offset;
        buffer[idx++] = last ? (byte) 1 : (byte) 0;
        buffer[idx++] = (byte) (length & 0xff);
        buffer[idx++] = (byte) ((length >> 8) & 0xff);
        int complement = 65535 - length;
        buffer[idx++] = (byte) (complement & 0xff);
        buffer[idx++] = (byte) ((complement >> 8) & 0xff);
        return idx;
    }
    
    /* bits of a sheet's first byte: what the sheet holds */
    private static final int FLIP_Y_FLAG = 64;
    private static final int FLIP_X_FLAG = 32;
    private static final int NO_PALETTE_FLAG = 4;
    /* image creation flags for loadFrames, with FLIP_X_FLAG and the MODE_ flags */
    private static final int NO_TRNS_FLAG = 64;
    private static final int FLIP_Y_REQUEST_FLAG = 1024;
    private static final int PALETTE_FLAG = 512;
    
    /* rebuilds every frame of the sheet as an indexed PNG in memory */
    public final void loadFrames(int flags, String path)
    {
        try {
            byte[] palette = null;
            int pos = 0;
            InputStream stream = GameMidlet.openResource(path);
            if (stream == null) {
                return;
            }
            int length = (stream.read() & 0xff) | (stream.read() << 8);
            byte[] raw = new byte[length];
            readFully(stream, raw);
            stream.close();
            byte mode = raw[pos++];
            boolean hasFlipX = (mode & FLIP_X_FLAG) == FLIP_X_FLAG;
            frameWidth = raw[pos++] & 0xff;
            frameHeight = raw[pos++] & 0xff;
            boolean hasFlipY = (mode & FLIP_Y_FLAG) == FLIP_Y_FLAG;
            boolean hasPalette = (mode & NO_PALETTE_FLAG) == 0;
            // When several recolour flags are set, the last matching test wins, and PALETTE_FLAG
            // overrides them all with the palette from /k42.hex.
            if ((flags & MODE_GRAYSCALE) > 0) {
                palette = transformPalette(MODE_GRAYSCALE, raw);
            }
            if ((flags & MODE_TINT) > 0) {
                palette = transformPalette(MODE_TINT, raw);
            }
            if ((flags & MODE_GREEN_TINT) > 0) {
                palette = transformPalette(MODE_GREEN_TINT, raw);
            }
            if ((flags & MODE_DARKEN) > 0) {
                palette = transformPalette(MODE_DARKEN, raw);
            }
            if ((flags & PALETTE_FLAG) > 0) {
                palette = GameMidlet.readPalette("/k42.hex");
            }
            // Without a replacement palette, the sheet's own entry count sets the length, with 0
            // meaning 768 bytes; otherwise the replacement's length is used.
            int paletteLength = palette == null ? (raw[3] & 0xff) * 3 : 0;
            if (paletteLength == 0) {
                paletteLength = 768;
            }
            if (palette != null) {
                paletteLength = palette.length;
            }
            // The palette block is 8 copied template bytes with the length patched into bytes 2
            // and 3, then the palette, then 4 checksum bytes. A sheet palette is copied together
            // with the 4 bytes stored after it, while a replacement gets a CRC computed from byte
            // 4 up to the palette end.
            byte[] assembled = new byte[12 + paletteLength];
            System.arraycopy(templateBytes, 61, assembled, 0, 8);
            assembled[2] = (byte) ((paletteLength >> 8) & 0xff);
            assembled[3] = (byte) (paletteLength & 0xff);
            if (palette == null)
            {
                System.arraycopy(raw, 4, assembled, 8, paletteLength + 4);
            }
            else
            {
                System.arraycopy(palette, 0, assembled, 8, paletteLength);
                writeInt32(assembled, paletteLength + 8, crc32(4, paletteLength + 8, assembled));
            }
            // When the sheet has no palette of its own, the frame table starts right after the
            // header.
            pos = 4 + (hasPalette ? paletteLength + 4 : 0);  /* the sheet header is four bytes */
            // The first table byte is the frame count; each frame then begins with an x offset
            // byte and a width byte.
            frames = new Image[raw[pos++]];
            xOffsets = new byte[frames.length];
            yOffsets = new byte[frames.length];
            for (int frame = 0; frame < frames.length; frame++)
            {
                xOffsets[frame] = raw[pos++];
                int imageWidth = raw[pos++] & 0xff;
                // A zero width marks an empty frame: its y offset and height bytes are skipped and
                // its image stays null.
                if (imageWidth == 0)
                {
                    pos += 2;
                }
                else
                {
                    yOffsets[frame] = raw[pos++];
                    int imageHeight = raw[pos++] & 0xff;
                    int dataSize = (imageWidth + 1) * imageHeight;
                    if (imageHeight != 0)
                    {
                        // The 68 fixed bytes are 33 of header, 4 of data length, 6 copied, 5 of
                        // block header, 8 of trailer and 12 copied at the end; 13 more are added
                        // unless NO_TRNS_FLAG is set.
                        byte[] png = new byte[68 + assembled.length + dataSize + (((flags & NO_TRNS_FLAG) == 0)
                            ? 13 : 0)];
                        int out = 33 + assembled.length;
                        System.arraycopy(templateBytes, 0, png, 0, 29);
                        // Width and height are patched big-endian into the header copy, and its
                        // checksum is computed over bytes 12 to 28 and stored at 29.
                        png[18] = (byte) ((imageWidth >> 8) & 0xff);
                        png[19] = (byte) (imageWidth & 0xff);
                        png[22] = (byte) ((imageHeight >> 8) & 0xff);
                        png[23] = (byte) (imageHeight & 0xff);
                        writeInt32(png, 29, crc32(12, 29, png));
                        System.arraycopy(assembled, 0, png, 33, assembled.length);
                        if ((flags & NO_TRNS_FLAG) == 0)
                        {
                            System.arraycopy(templateBytes, 29, png, out, 13);
                            out += 13;
                        }
                        writeInt32(png, out, 11 + dataSize);
                        out += 4;
                        System.arraycopy(templateBytes, 42, png, out, 6);
                        out += 6;
                        // All pixel rows go into one stored block, so (width + 1) * height must
                        // stay within 65535.
                        out = writeBlockHeader(png, out, dataSize, true);
                        System.arraycopy(raw, pos, png, out, dataSize);
                        pos += dataSize;
                        // After the rows the sheet stores an 8-byte trailer for the unflipped
                        // frame, then one for an x flip if hasFlipX, one for a y flip if hasFlipY,
                        // and one for both if both flags are set. trailerStart picks the one
                        // matching the applied flips, and trailersLength skips them all. With both
                        // flips present and requested, trailersLength goes 8, 16, 24, 32 and
                        // trailerStart ends at 24.
                        int trailerStart = 0;
                        int trailersLength = 8;
                        if (hasFlipX)
                        {
                            if ((flags & FLIP_X_FLAG) != 0)
                            {
                                flipX(png, out, imageWidth, imageHeight);
                                trailerStart = trailersLength;
                                // Mirrors the offset inside the frame box: frame width 32, offset
                                // 4 and image width 10 give 32 - 4 - 10 = 18.
                                xOffsets[frame] = (byte) (frameWidth - xOffsets[frame] - imageWidth);
                            }
                            trailersLength += 8;
                        }
                        if (hasFlipY)
                        {
                            if ((flags & FLIP_Y_REQUEST_FLAG) != 0)
                            {
                                flipY(png, out, imageWidth, imageHeight);
                                trailerStart = trailersLength;
                                yOffsets[frame] = (byte) (frameHeight - yOffsets[frame] - imageHeight);
                            }
                            trailersLength += 8;
                            if (hasFlipX)
                            {
                                if (((flags & FLIP_X_FLAG) != 0) && ((flags & FLIP_Y_REQUEST_FLAG) != 0)) {
                                    trailerStart = trailersLength;
                                }
                                trailersLength += 8;
                            }
                        }
                        out += dataSize;
                        trailerStart += pos;
                        System.arraycopy(raw, trailerStart, png, out, 8);
                        pos += trailersLength;
                        out += 8;
                        System.arraycopy(templateBytes, 49, png, out, 12);
                        out += 12;
                        frames[frame] = Image.createImage(png, 0, png.length);
                    }
                }
            }
        }
        catch (Exception exception) {
        }
        System.gc();
    }
    
    /* static loader with cache checking */
    public final static SpriteSheet loadCached(String path, int flags)
    {
        SpriteSheet result = null;
        try {
            path = path.toLowerCase();
            result = GameMidlet.findCached(path, flags);
            if (result == null)
            {
                int count = GameMidlet.cacheKeys.length;
                GameMidlet.resizeCache(count);
                GameMidlet.cacheKeys[count] = path.toLowerCase();
                result = new SpriteSheet(flags, path);
                GameMidlet.cachedImages[count] = result;
                GameMidlet.cacheIds[count] = flags;
            }
        }
        catch (Exception exception) {
        }
        return result;
    }
    
    /* load by resource number */
    public final static SpriteSheet loadNumbered(int number, int flags)
    {
        return loadCached(GameMidlet.resourcePrefix + (number < 10 ? "0" : "") + number + ".hex", flags);
    }
    
    public final static SpriteSheet load(String path)
    {
        return loadCached(path, 0);
    }
    
    public SpriteSheet(int flags, String path)
    {
        loadFrames(flags, path);
    }
    
    /**
     * Builds the same name as loadNumbered but bypasses the cache.
     */
    public SpriteSheet(int flags, int number)
    {
        loadFrames(flags, GameMidlet.resourcePrefix + (number < 10 ? "0" : "") + number + ".hex");
    }
}
