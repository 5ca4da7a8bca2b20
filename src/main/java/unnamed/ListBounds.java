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
    public int borderColor, borderWidth;
    // Fill colour, whether the box is filled, and the second fill (gradient end).
    public int fillColor;
    public boolean filled;
    public int fillEnd;

    public ListBounds(int left, int top, int width, int height, int arcWidth, int arcHeight,
            int borderColor, int borderWidth, int fillColor, boolean filled) {
        this(left, top, width, height, arcWidth, arcHeight, borderColor, borderWidth, fillColor, filled, fillColor);
    }

    public ListBounds(int left, int top, int width, int height, int arcWidth, int arcHeight,
            int borderColor, int borderWidth, int fillColor, boolean filled, int fillEnd) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        this.fillColor = fillColor;
        this.filled = filled;
        this.fillEnd = fillEnd;
    }
}
