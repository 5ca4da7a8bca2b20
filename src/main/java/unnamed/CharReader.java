/*
 * Cursor over the characters of source: each advance() puts source[position] in current and moves
 * position on until it passes lastIndex, which is inclusive, and then atEnd is set.
 */
package unnamed;

public class CharReader {
    public char[] source;
    public int position;
    public int width;
    public GlyphSlot[] glyphs;
    public byte[] advances;
    public byte[] coverage;
    public boolean atEnd = false;
    public char current;
    public boolean autoAdvance = true;
    public char mapped;
    public int lastIndex;
    public char[] slots = new char[15];

    public CharReader() {
        this.position = 0;
        BaseCanvas.reserve(40000);
    }

    public final void advance() {
        // With lastIndex 4, source[0] to source[4] are read, and the next call sets atEnd.
        if (this.position <= this.lastIndex) {
            this.current = this.source[this.position];
            this.position += 1;
        } else {
            this.atEnd = true;
            // Past the end, position stays put, so every later call repeats this end state.
            this.current = '\000';
            return;
        }
    }

    public void reset() {
    }

    public int shapeCurrent() {
        return 0;
    }
}
