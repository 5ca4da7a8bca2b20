package unnamed;

/**
 * A screen area and the box drawn in it, built positionally in UiLayout. Mutable: the reader
 * shrinks its viewport height and popups move their top.
 */
public final class ListBounds {
    public int left, top, width, height;
    // Corner arc and the second arc value of drawBox.
    public int arcWidth, arcHeight;
    // Border colour and border width.
    public int shadowX, spacing;
    // Fill colour, whether the box is filled, and the second fill (gradient end).
    public int color;
    public boolean rounded;
    public int borderWidth;

    public ListBounds(int left, int top, int width, int height, int arcWidth, int arcHeight,
            int shadowX, int spacing, int color, boolean rounded) {
        this(left, top, width, height, arcWidth, arcHeight, shadowX, spacing, color, rounded, color);
    }

    public ListBounds(int left, int top, int width, int height, int arcWidth, int arcHeight,
            int shadowX, int spacing, int color, boolean rounded, int borderWidth) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
        this.shadowX = shadowX;
        this.spacing = spacing;
        this.color = color;
        this.rounded = rounded;
        this.borderWidth = borderWidth;
    }
}
