package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One script's font at one size, and the pen that draws its clusters into TextLayout's ARGB buffer.
 * The font is /fontengine/<prefix><size>.png, the glyph cells side by side, one line high, grey
 * ink on white (the darkness is the coverage), and /fontengine/<prefix><size>.dat: the baseline row, the glyph count, then per
 * glyph code from 32 its advance, cell width and signed bearing (cell left minus pen x), one byte
 * each. Cells lie in code order, empty glyphs have width 0.
 */
public final class LayoutContext {
    /** Advance of each glyph code, indexed code - 32. */
    public byte[] advances;
    /** Ink coverage of the glyph strip, one byte per pixel (0 none, 255 full), rows of stripWidth. */
    public byte[] coverage;
    /** The engine's output, shared with it. */
    public GlyphSlot[] glyphs;
    public int baseline;
    public int lineHeight;
    public int lineGap;
    public int spaceAdvance;
    public int lineTop;
    public int cursorX;
    public int anchor;
    /** 0xRRGGBB; the alpha byte is ignored. */
    public int color;
    /** Style bits: 1 bold, 4 underline. */
    public int style;
    public int mode;
    public boolean ignoreWidth;
    public char current;
    private int[] cellX;
    private int[] cellWidth;
    private int[] bearing;
    private int stripWidth;
    private int[] buffer;
    private int width;
    private int height;
    private Point origin;
    // Pixels changed since init, with their old values, so that rollback can undo a word.
    private int[] undoIndex = new int[256];
    private int[] undoValue = new int[256];
    private int undoCount;

    public LayoutContext() {
        glyphs = new GlyphSlot[32];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = new GlyphSlot();
        }
    }

    /**
     * Loads the font for prefix and size. The style flags are not part of the font: bold and
     * underline are drawn per word from style.
     */
    public final void configure(int script, String prefix, int size, int flags) {
        lineHeight = size;
        lineGap = TextArea.getFontLeading(size);
        String name = "/fontengine/" + prefix + size;
        try {
            InputStream in = getClass().getResourceAsStream(name + ".dat");
            DataInputStream data = new DataInputStream(in);
            baseline = data.readUnsignedByte();
            int count = data.readUnsignedByte();
            advances = new byte[count];
            cellX = new int[count];
            cellWidth = new int[count];
            bearing = new int[count];
            int x = 0;
            for (int i = 0; i < count; i++) {
                advances[i] = data.readByte();
                cellWidth[i] = data.readUnsignedByte();
                bearing[i] = data.readByte();
                cellX[i] = x;
                x += cellWidth[i];
            }
            data.close();
            spaceAdvance = advances[0] & 255;
            Image strip = Image.createImage(name + ".png");
            stripWidth = strip.getWidth();
            int[] row = new int[stripWidth];
            coverage = new byte[stripWidth * size];
            for (int y = 0; y < size && y < strip.getHeight(); y++) {
                strip.getRGB(row, 0, stripWidth, 0, y, stripWidth, 1);
                for (int i = 0; i < stripWidth; i++) {
                    coverage[y * stripWidth + i] = (byte) (255 - (row[i] & 255));
                }
            }
        } catch (Exception e) {
            System.out.println("Unable to load font " + name + ": " + e.toString());
            e.printStackTrace();
        }
    }

    /** Binds the target buffer (rows of width) for the next word. */
    public final void init(int[] buffer, int height, int width) {
        this.buffer = buffer;
        this.height = height;
        this.width = width;
        undoCount = 0;
    }

    /**
     * Starts the word where the previous one, of any context, left the pen: pos holds the pen x
     * and the current line's baseline.
     */
    public final void setOrigin(Point pos) {
        origin = pos;
        cursorX = pos.coordX;
        lineTop = pos.coordY - baseline;
    }

    /** Records in the origin the baseline of the line lineTop now points at, for the words that follow. */
    public final void recordLine() {
        origin.coordY = lineTop + baseline;
    }

    /** Ends a glyph run before a space: the space is underlined with it. */
    public final void endGlyph() {
        spaceAdvance = advances[0] & 255;
        if ((style & Font.STYLE_UNDERLINED) != 0) {
            underline(cursorX, spaceAdvance);
        }
    }

    /** Draws the engine's cluster at the pen and moves the pen past its spacing glyphs. */
    public final void commit(boolean last) {
        int i = 0;
        GlyphSlot slot;
        do {
            slot = glyphs[i++];
            int g = slot.ch - 32;
            drawGlyph(g, cursorX);
            if ((style & Font.STYLE_BOLD) != 0) {
                drawGlyph(g, cursorX + 1);
            }
            if ((slot.flags & 2) != 0) {
                int w = advances[g] & 255;
                if ((style & Font.STYLE_UNDERLINED) != 0) {
                    underline(cursorX, w);
                }
                cursorX += w;
            }
        } while ((slot.flags & 1) == 0);
        origin.coordX = cursorX;
        origin.coordY = lineTop + baseline;
    }

    /** Restores every pixel the current word has drawn since init. */
    public final void rollback() {
        while (undoCount > 0) {
            undoCount--;
            buffer[undoIndex[undoCount]] = undoValue[undoCount];
        }
    }

    private void drawGlyph(int g, int x) {
        int w = cellWidth[g];
        int left = x + bearing[g];
        int src = cellX[g];
        for (int y = 0; y < lineHeight; y++) {
            int ty = lineTop + y;
            if (ty < 0 || ty >= height) {
                continue;
            }
            for (int i = 0; i < w; i++) {
                int tx = left + i;
                if (tx >= 0 && tx < width) {
                    plot(ty * width + tx, coverage[y * stripWidth + src + i] & 255);
                }
            }
        }
    }

    private void underline(int x, int w) {
        int ty = lineTop + baseline + 1;
        if (ty < 0 || ty >= height) {
            return;
        }
        for (int tx = x; tx < x + w; tx++) {
            if (tx >= 0 && tx < width) {
                plot(ty * width + tx, 255);
            }
        }
    }

    // Sets the pixel to the colour with the coverage as alpha, unless it already has more.
    private void plot(int index, int alpha) {
        if (alpha == 0 || alpha <= (buffer[index] >>> 24)) {
            return;
        }
        if (undoCount == undoIndex.length) {
            int[] moreIndex = new int[undoCount * 2];
            int[] moreValue = new int[undoCount * 2];
            System.arraycopy(undoIndex, 0, moreIndex, 0, undoCount);
            System.arraycopy(undoValue, 0, moreValue, 0, undoCount);
            undoIndex = moreIndex;
            undoValue = moreValue;
        }
        undoIndex[undoCount] = index;
        undoValue[undoCount++] = buffer[index];
        buffer[index] = (alpha << 24) | (color & 0xFFFFFF);
    }
}
