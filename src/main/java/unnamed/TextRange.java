package unnamed;

/**
 * A styled span of the source text for TextLayout.renderText: the inclusive source offsets
 * [start, end], the colour, the style bits and the mode that replace the
 * call's own values inside it.
 */
public final class TextRange {
    public int start;
    public int end;
    public int color;
    public int style;
    public int mode;
}
