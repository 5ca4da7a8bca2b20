package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and measures one line of text with the app's bitmap fonts: TextLayout lays it out into
 * its ARGB buffer, which is put on screen as an RGB image. Measuring runs the same layout.
 */
public final class NativeTextRenderer {
    /** Font size in pixels; TextLayout rounds it up to 14, 17, 21 or 26 (above 21 gives 26). */
    public int size = 17;
    /** Style bits as lcdui's: 1 bold, 4 underlined. */
    public int style;
    /** Text colour, 0xRRGGBB (an alpha byte is ignored). */
    public int color = 0xFF000000;

    public static NativeTextRenderer create() {
        return new NativeTextRenderer();
    }

    public final void setFont(int size, int style, int color) {
        this.size = size;
        this.style = style;
        this.color = color;
    }

    /** Sets the styled spans (TextRange) that renderText applies; null clears them. */
    public static void apply(Vector ranges) {
        TextLayout.getInstance().ranges = ranges;
    }

    /** Width in pixels of a[off..off+len) on one line. */
    public final int textWidth(char[] a, int off, int len) {
        if (len <= 0) {
            return 0;
        }
        TextLayout layout = TextLayout.getInstance();
        Point pen = new Point(0, baseline());
        // TextLayout is shared with other threads' renderers (the ticker).
        synchronized (layout) {
            // Nothing is shown, so a one-pixel-wide area takes the drawing.
            layout.setLayout(1, lineHeight(), false);
            layout.partial = false;
            layout.renderText(a, off, len, pen, size, style, true, color);
        }
        return pen.coordX;
    }

    /**
     * Number of chars of a[off..off+len) that fit in maxWidth on one line, as TextLayout counts
     * them. With wrap a word may be cut; without it only whole words are counted. partial is
     * TextLayout.partial: stop at the width instead of taking a new line (there is none here).
     */
    public final int measure(char[] a, int off, int len, int maxWidth, boolean wrap, boolean partial) {
        if (len <= 0) {
            return 0;
        }
        TextLayout layout = TextLayout.getInstance();
        synchronized (layout) {
            layout.setLayout(maxWidth, lineHeight(), wrap);
            layout.partial = partial;
            int count = layout.renderText(a, off, len, new Point(0, baseline()), size, style, false, color);
            layout.partial = false;
            return count;
        }
    }

    /** Draws a[off..off+len) on one line at (x, y) placed by the lcdui anchor. */
    public final void drawChars(Graphics g, char[] a, int off, int len, int x, int y, int anchor) {
        if (len <= 0) {
            return;
        }
        int h = lineHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(a, off, len) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(a, off, len);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= baseline();
        }
        // Only the part inside the clip is laid into the buffer.
        int left = Math.max(x, g.getClipX());
        int right = g.getClipX() + g.getClipWidth();
        if (right <= left) {
            return;
        }
        int w = right - left;
        TextLayout layout = TextLayout.getInstance();
        synchronized (layout) {
            layout.setLayout(w, h, false);
            layout.partial = false;
            int[] buffer = layout.buffer;
            for (int i = w * h - 1; i >= 0; i--) {
                buffer[i] = 0;
            }
            Point pen = new Point(x - left, baseline());
            layout.renderText(a, off, len, pen, size, style, true, color);
            // The pixels go through an RGB image: MicroEmulator's drawRGB neither blends alpha nor
            // honours translate and clip. A glyph may reach a pixel or two past the pen.
            if (pen.coordX + 2 > 0) {
                g.drawImage(Image.createRGBImage(buffer, w, h, true), left, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // The shipped fonts of a size are one line high with their baseline on row size * 4 / 5.
    private int baseline() {
        return bucket() * 4 / 5;
    }

    private int lineHeight() {
        return bucket() + TextArea.getFontLeading(bucket());
    }

    // The font size TextLayout uses for size.
    private int bucket() {
        if (size <= 14) {
            return 14;
        } else if (size <= 17) {
            return 17;
        } else if (size <= 21) {
            return 21;
        }
        return 26;
    }
}
