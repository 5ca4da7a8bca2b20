package unnamed;

/**
 * One glyph of a cluster that an engine hands to LayoutContext.commit: the font glyph code and its
 * flags (bit 1 marks the last glyph of the cluster, bit 2 a glyph that advances the pen).
 */
public final class GlyphSlot {
    public char ch;
    public int flags;
}
