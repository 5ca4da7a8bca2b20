package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * English and Oriya text drawn and measured by the app's bitmap-font engine
 * (NativeTextRenderer over TextLayout, DefaultEngine and LangComposer, the fonts in
 * /fontengine/). The MIDP images need MicroEmulator's device, so the app runs in the harness.
 */
public class FontEngineTest {
    private static final String ENGLISH = "News today";
    // "Heavy rain" as a headline of the stub's Oriya paper writes it.
    private static final String ORIYA = "\u0b2d\u0b3e\u0b30\u0b3f \u0b2c\u0b30\u0b4d\u0b37\u0b3e";
    private static Phone phone;
    private final NativeTextRenderer r = NativeTextRenderer.create();

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    private int width(String s) {
        return r.textWidth(s.toCharArray(), 0, s.length());
    }

    private int fits(String s, int maxWidth, boolean wrap) {
        return r.measure(s.toCharArray(), 0, s.length(), maxWidth, wrap, false);
    }

    /** The columns of rows [top, top+h) of a 240-wide picture that hold a dark pixel. */
    private static boolean[] inkColumns(int[] rgb, int top, int h) {
        boolean[] ink = new boolean[240];
        for (int y = top; y < top + h; y++) {
            for (int x = 0; x < 240; x++) {
                ink[x] |= (rgb[y * 240 + x] >> 16 & 0xff) < 128;
            }
        }
        return ink;
    }

    private static int first(boolean[] ink) {
        for (int x = 0; x < ink.length; x++) if (ink[x]) return x;
        return -1;
    }

    private static int last(boolean[] ink) {
        for (int x = ink.length - 1; x >= 0; x--) if (ink[x]) return x;
        return -1;
    }

    /** Draws s with the renderer at (10, y) on a white 240x60 picture and returns its pixels. */
    private int[] draw(String s, int y) {
        Image img = Image.createImage(240, 60);
        Graphics g = img.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 60);
        r.drawChars(g, s.toCharArray(), 0, s.length(), 10, y, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[240 * 60];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 60);
        return rgb;
    }

    /** Lays s out with TextLayout into a w-wide area three lines high; true marks inked pixels. */
    private static boolean[][] layOut(String s, int w, boolean wrap) {
        TextLayout layout = TextLayout.getInstance();
        synchronized (layout) {
            layout.setLayout(w, 60, wrap);
            layout.partial = false;
            for (int i = 0; i < w * 60; i++) layout.buffer[i] = 0;
            layout.renderText(s.toCharArray(), 0, s.length(), new Point(0, 13), 17, 0, false, 0);
            boolean[][] ink = new boolean[60][w];
            for (int y = 0; y < 60; y++) {
                for (int x = 0; x < w; x++) ink[y][x] = (layout.buffer[y * w + x] >>> 24) > 100;
            }
            return ink;
        }
    }

    @Test
    public void englishAndOriyaAreDrawnWhereTheirWidthsSay() {
        r.setFont(17, 0, 0x000000);
        // English: ink from the pen to the measured width, none in the space between the words.
        int news = width("News"), newsSpace = width("News "), all = width(ENGLISH);
        assertTrue(news > 20 && newsSpace > news && all > newsSpace);
        boolean[] ink = inkColumns(draw(ENGLISH, 5), 5, 20);
        assertTrue("first ink " + first(ink), first(ink) >= 10 && first(ink) <= 12);
        assertTrue("last ink " + last(ink) + " width " + all, last(ink) >= 10 + all - 4 && last(ink) <= 10 + all + 1);
        for (int x = 10 + news + 1; x < 10 + newsSpace; x++) assertTrue("ink in the space at " + x, !ink[x]);
        // Oriya: its glyphs (the conjunct r+sha among them) drawn by LangComposer over the same span.
        int word = width("\u0b2d\u0b3e\u0b30\u0b3f"), line = width(ORIYA);
        assertTrue(word > 10 && line > word + 10);
        ink = inkColumns(draw(ORIYA, 30), 30, 25);
        assertTrue("first ink " + first(ink), first(ink) >= 10 && first(ink) <= 12);
        assertTrue("last ink " + last(ink) + " width " + line, last(ink) >= 10 + line - 4 && last(ink) <= 10 + line + 1);
        int inked = 0;
        for (boolean b : ink) if (b) inked++;
        assertTrue("Oriya ink in " + inked + " columns", inked > line / 2);
        // Shaping: sha, virama and wa make one conjunct, narrower than the three signs apart.
        assertTrue(width("\u0b36\u0b4d\u0b71") < width("\u0b36") + width("\u0b4d") + width("\u0b71"));
        // The line breaks where the width ends: the chars measure counts (a space that ends the
        // line taken in) fit, two clusters more do not. Inside a cut word TextLayout gives the
        // index of the last glyph that fits, so the count may stop one cluster short.
        for (String s : new String[] {ENGLISH, ORIYA}) {
            for (int maxWidth = 20; maxWidth < width(s); maxWidth += 3) {
                int n = fits(s, maxWidth, true);
                assertTrue(s + " at " + maxWidth + ": " + n, n >= 1 && n < s.length() && width(s.substring(0, n).trim()) <= maxWidth);
                assertTrue(s + " at " + maxWidth + ": " + n, width(s.substring(0, clusterEnd(s, clusterEnd(s, n)))) > maxWidth);
            }
        }
    }

    // The end of the cluster at i: Oriya signs and the consonant after a virama join it.
    private static int clusterEnd(String s, int i) {
        for (i++; i < s.length() && (s.charAt(i) >= 0x0b3c && s.charAt(i) <= 0x0b4d || s.charAt(i - 1) == 0x0b4d); i++) {
        }
        return Math.min(i, s.length());
    }

    @Test
    public void sizesFallIntoFourBuckets() {
        int[][] buckets = {{10, 14}, {15, 17}, {18, 21}, {22, 26, 40}};
        int previous = 0;
        for (int[] bucket : buckets) {
            r.setFont(bucket[0], 0, 0);
            int w = width(ENGLISH);
            assertTrue("a bigger bucket draws wider: " + w, w > previous);
            for (int size : bucket) {
                r.setFont(size, 0, 0);
                assertEquals("size " + size, w, width(ENGLISH));
            }
            previous = w;
        }
    }

    @Test
    public void aWordThatDoesNotFitMovesToTheNextLine() {
        r.setFont(17, 0, 0);
        int w = width("News to");
        // Whole words: only "News" fits, and " today" starts the second line (the space that ends
        // a word goes with the next one).
        assertEquals(4, fits(ENGLISH, w, false));
        boolean[][] ink = layOut(ENGLISH, w, false);
        int firstLineEnd = -1, secondLineStart = w, lineTwo = -1;
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < w; x++) {
                if (!ink[y][x]) continue;
                if (y < 17) firstLineEnd = Math.max(firstLineEnd, x);
                else {
                    secondLineStart = Math.min(secondLineStart, x);
                    if (lineTwo < 0) lineTwo = y;
                }
            }
        }
        assertTrue("first line ends after News: " + firstLineEnd, firstLineEnd < width("News") + 1);
        assertTrue("second line from " + lineTwo, lineTwo > 17 && lineTwo < 40);
        assertTrue("second line starts at " + secondLineStart, secondLineStart <= width(" ") + 1);
        // Cutting words: the line is filled up to the width, part of "today" on it.
        assertTrue(fits(ENGLISH, w, true) > 5);
    }

    /** A word that opens with a virama and the sign i or e is drawn on a placeholder base, before the next word. */
    @Test
    public void aWordOpeningWithAViramaAndTheSignIOrEIsDrawn() {
        r.setFont(17, 0, 0);
        for (String s : new String[] {"\u0b4d\u0b3f", "\u0b4d\u0b47"}) {
            assertTrue(s, width(s + " \u0b2d\u0b3e") > width(" \u0b2d\u0b3e"));
        }
    }

    @Test
    public void zeroWidthCharactersAreSkipped() {
        r.setFont(17, 0, 0x000000);
        int[] plain = draw("ab", 5);
        for (String s : new String[] {"a\u200bb", "a\ufeffb"}) {
            assertEquals(width("ab"), width(s));
            assertArrayEquals(plain, draw(s, 5));
        }
        // Joiners inside Oriya words draw nothing of their own.
        assertEquals(width("\u0b15\u0b37"), width("\u0b15\u200d\u0b37"));
        assertEquals(width("\u0b15\u0b37"), width("\u0b15\u200c\u0b37"));
    }
}
