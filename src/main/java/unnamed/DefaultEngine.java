package unnamed;

/**
 * Engine for script 0 (Latin-1 and the mapped punctuation): every glyph code is a cluster of its
 * own. TextLayout handles spaces and line breaks itself.
 */
public final class DefaultEngine extends CharReader {

    public final void reset() {
        width = 0;
    }

    /**
     * Returns the advance of the glyph in current, or 0 for codes below 32 (the terminating 0,
     * tab and unmapped characters), which are stepped over.
     */
    public final int shapeCurrent() {
        if (current < 32) {
            return 0;
        }
        glyphs[0].ch = current;
        glyphs[0].flags = 3;
        width = advances[current - 32] & 255;
        return width;
    }
}
