import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    private int frameWidth;
    private int frameHeight;
    public byte[] yOffsets;
    public byte[] xOffsets;
    public Image[] frames;
    public static long[] crcTable;                  /* reusable CRC table */
    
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
    
    public static final int redBias =
        (256 - redScale) * (GameCanvas.readByte(25) & 0xff) * 256;
    
    public static final int greenOffset =
        (256 - greenScale) * (GameCanvas.readByte(26) & 0xff) * 256;
    
    public static final int greenBias =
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
    
    /* PNG CRC-32 over buffer from offset up to, not including, index length */
    public final static int crc32(int offset, int length, byte[] buffer)
    {
        int dataLen = length;
        long crc = 0L;
        if (crcTable == null)
        {
            crcTable = new long[256];
            for (int ti = 0; ti < 256; ti++)
            {
                long value = ti;
                for (int shift = 7; shift >= 0; shift--)
                {
                    boolean hashFlag = (value & 1) == 1;
                    value >>= 1;
                    if (hashFlag) {
                        value ^= 3988292384L;  /* 0xEDB88320 */
                    }
                }
                crcTable[ti] = value;
            }
        }
        crc = 4294967295L;  /* 0xFFFFFFFF */
        int offsetIdx = offset;
        for (int ii = offsetIdx; ii < dataLen; ii++) {
            crc = (crc >> 8) ^ crcTable[(int) ((crc ^ buffer[ii]) & 0xff)];
        }
        return (int) (crc ^ 4294967295L);  /* 0xFFFFFFFF */
    }
    
    /* pixel processing modes for transformPixels */
    private static final int MODE_TINT = 16;
    private static final int MODE_GRAYSCALE = 256;
    private static final int MODE_CONTRAST = 2048;
    private static final int MODE_CHROMA = 4096;
    
    public final byte[] transformPixels(int mode, byte[] sheetData)
    {
        int n = sheetData[3] & 0xff;
        if (n == 0) {
            n = 256;
        }
        byte[] pixelData = new byte[n * 3];
        System.arraycopy(sheetData, 4, pixelData, 0, pixelData.length);
        for (int i = 0; i < (pixelData.length / 3); i++)
        {
            int offset = i * 3;
            int r = (pixelData[offset + 0] & 0xff) << 8;
            int g = (pixelData[offset + 1] & 0xff) << 8;
            int b = (pixelData[offset + 2] & 0xff) << 8;
            byte br;
            byte bg;
            byte bb;
            switch (mode)
            {
                case MODE_CONTRAST:
                    int raw = ((r * 38 + g * 75 + b * 14) * 179) >> 8;
                    br = (byte) (raw + 1887436 >> 16);
                    bg = (byte) (raw + 5013504 >> 16);
                    bb = (byte) (raw + 1887436 >> 16);
                    pixelData[offset + 0] = br;
                    pixelData[offset + 1] = bg;
                    pixelData[offset + 2] = bb;
                    break;
                case MODE_GRAYSCALE:
                    int lum = r * 38 + g * 75 + b * 14;
                    br = (byte) (lum >> 16);
                    bg = br;
                    bb = br;
                    pixelData[offset + 0] = br;
                    pixelData[offset + 1] = bg;
                    pixelData[offset + 2] = bb;
                    break;
                case MODE_TINT:
                    r = r * redScale + redBias >> 16;
                    g = g * greenScale + greenOffset >> 16;
                    b = b * blueScale + greenBias >> 16;
                    pixelData[offset + 0] = (byte) (r + 0);
                    pixelData[offset + 1] = (byte) (g + 0);
                    pixelData[offset + 2] = (byte) (b + 0);
                    break;
                case MODE_CHROMA:
                    int br1 = (r >> 9) + (r >> 10);
                    int bg1 = (g >> 9) + (g >> 10);
                    int bb1 = (b >> 9) + (b >> 10);
                    br = (byte) (br1 + 0);
                    bg = (byte) (bg1 + 0);
                    bb = (byte) (bb1 + 0);
                    pixelData[offset + 0] = br;
                    pixelData[offset + 1] = bg;
                    pixelData[offset + 2] = bb;
                    break;
            }
        }
        return pixelData;
    }
    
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
            g.drawImage(frames[frame], drawX, drawY, 20);
        }
    }
    
    public final void flipX(byte[] data, int pixelStart, int width, int height)
    {
        int startOffset = 1 + pixelStart;
        int bytesPerRow = 1 + width;
        for (int row = (height - 1); row >= 0; row--)
        {
            int innerStart = startOffset;
            startOffset += bytesPerRow;
            int pos = innerStart;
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
    
    public final void flipY(byte[] data, int pixelStart, int width, int height)
    {
        int top = pixelStart + 1;
        int topPos = top;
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
    
    public final int writeHeader(byte[] buffer, int offset, int length, boolean flag)
    {
        int idx = offset;
        buffer[idx++] = flag ? (byte) 1 : (byte) 0;
        buffer[idx++] = (byte) (length & 0xff);
        buffer[idx++] = (byte) ((length >> 8) & 0xff);
        int stored = 65535 - length;
        buffer[idx++] = (byte) (stored & 0xff);
        buffer[idx++] = (byte) ((stored >> 8) & 0xff);
        return idx;
    }
    
    /* image creation flags for loadFrames */
    private static final int FLIP_Y_FLAG = 64;
    private static final int FLIP_X_FLAG = 32;
    private static final int ALPHA_FLAG = 4;
    private static final int NO_TRNS_FLAG = 64;
    private static final int FLIP_Y_REQUEST_FLAG = 1024;
    private static final int PALETTE_FLAG = 512;
    private static final int GRAYSCALE_FLAG = 256;
    private static final int CONTRAST_FLAG = 2048;
    private static final int CHROMA_FLAG = 4096;
    
    /* rebuilds every frame of the sheet as an indexed PNG in memory */
    public final void loadFrames(int flags, String path)
    {
        try {
            byte[] pixelOverride = null;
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
            boolean suppressIEND = (mode & FLIP_X_FLAG) == FLIP_X_FLAG;
            frameWidth = raw[pos++] & 0xff;
            frameHeight = raw[pos++] & 0xff;
            boolean rawAssembly = (mode & FLIP_Y_FLAG) == FLIP_Y_FLAG;
            boolean skipChunks = (mode & ALPHA_FLAG) == 0;
            if ((flags & GRAYSCALE_FLAG) > 0) {
                pixelOverride = transformPixels(MODE_GRAYSCALE, raw);
            }
            if ((flags & MODE_TINT) > 0) {
                pixelOverride = transformPixels(MODE_TINT, raw);
            }
            if ((flags & CONTRAST_FLAG) > 0) {
                pixelOverride = transformPixels(CONTRAST_FLAG, raw);
            }
            if ((flags & CHROMA_FLAG) > 0) {
                pixelOverride = transformPixels(CHROMA_FLAG, raw);
            }
            if ((flags & PALETTE_FLAG) > 0) {
                pixelOverride = GameMidlet.readPalette("/k42.hex");
            }
            int pixelCount;
            pixelCount = pixelOverride == null ? (raw[3] & 0xff) * 3 : 0;
            if (pixelCount == 0) {
                pixelCount = 768;
            }
            if (pixelOverride != null) {
                pixelCount = pixelOverride.length;
            }
            byte[] assembled = new byte[12 + pixelCount];
            System.arraycopy(templateBytes, 61, assembled, 0, 8);
            assembled[2] = (byte) ((pixelCount >> 8) & 0xff);
            assembled[3] = (byte) (pixelCount & 0xff);
            if (pixelOverride == null)
            {
                System.arraycopy(raw, 4, assembled, 8, pixelCount + 4);
            }
            else
            {
                System.arraycopy(pixelOverride, 0, assembled, 8, pixelCount);
                writeInt32(assembled, pixelCount + 8, crc32(4, pixelCount + 8, assembled));
            }
            int pushAhead = skipChunks ? pixelCount + 4 : 0;
            pos = 4 + pushAhead;  /* the sheet header is four bytes */
            int users = raw[pos++];
            frames = new Image[users];
            xOffsets = new byte[frames.length];
            yOffsets = new byte[frames.length];
            for (int frame = 0; frame < frames.length; frame++)
            {
                xOffsets[frame] = raw[pos++];
                int imageWidth = raw[pos++] & 0xff;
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
                        byte[] animStart = new byte[68 + assembled.length + dataSize + (((flags & NO_TRNS_FLAG) == 0)
                            ? 13 : 0)];
                        int out = 33 + assembled.length;
                        System.arraycopy(templateBytes, 0, animStart, 0, 29);
                        animStart[18] = (byte) ((imageWidth >> 8) & 0xff);
                        animStart[19] = (byte) (imageWidth & 0xff);
                        animStart[22] = (byte) ((imageHeight >> 8) & 0xff);
                        animStart[23] = (byte) (imageHeight & 0xff);
                        writeInt32(animStart, 29, crc32(12, 29, animStart));
                        System.arraycopy(assembled, 0, animStart, 33, assembled.length);
                        if ((flags & NO_TRNS_FLAG) == 0)
                        {
                            System.arraycopy(templateBytes, 29, animStart, out, 13);
                            out += 13;
                        }
                        writeInt32(animStart, out, 11 + dataSize);
                        out += 4;
                        System.arraycopy(templateBytes, 42, animStart, out, 6);
                        out += 6;
                        out = writeHeader(animStart, out, dataSize, true);
                        System.arraycopy(raw, pos, animStart, out, dataSize);
                        pos += dataSize;
                        int trailerStart = 0;
                        int arraymax = 8;
                        if (suppressIEND)
                        {
                            if ((flags & FLIP_X_FLAG) != 0)
                            {
                                flipX(animStart, out, imageWidth, imageHeight);
                                trailerStart = arraymax;
                                xOffsets[frame] = (byte) (frameWidth - xOffsets[frame] - imageWidth);
                            }
                            arraymax += 8;
                        }
                        if (rawAssembly)
                        {
                            if ((flags & FLIP_Y_REQUEST_FLAG) != 0)
                            {
                                flipY(animStart, out, imageWidth, imageHeight);
                                trailerStart = arraymax;
                                yOffsets[frame] = (byte) (frameHeight - yOffsets[frame] - imageHeight);
                            }
                            arraymax += 8;
                            if (suppressIEND)
                            {
                                if (((flags & FLIP_X_FLAG) != 0) && ((flags & FLIP_Y_REQUEST_FLAG) != 0)) {
                                    trailerStart = arraymax;
                                }
                                arraymax += 8;
                            }
                        }
                        out += dataSize;
                        trailerStart += pos;
                        System.arraycopy(raw, trailerStart, animStart, out, 8);
                        pos += arraymax;
                        out += 8;
                        System.arraycopy(templateBytes, 49, animStart, out, 12);
                        out += 12;
                        frames[frame] = Image.createImage(animStart, 0, animStart.length);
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
    
    public SpriteSheet(int flags, int number)
    {
        loadFrames(flags, GameMidlet.resourcePrefix + (number < 10 ? "0" : "") + number + ".hex");
    }
}
