package unnamed;

/**
 * The scroll bar: its margin, bar width, thumb and track sizes and colours. ScrollListView writes
 * thumbY, thumbHeight and trackHeight before each drawScrollBar.
 */
public final class FrameStyle {
    public int margin, width;
    public int thumbHeight, trackHeight;
    public int color, thumbColor;
    public int thumbY;

    public FrameStyle(int margin, int width, int thumbHeight, int trackHeight, int color,
            int thumbColor, int thumbY) {
        this.margin = margin;
        this.width = width;
        this.thumbHeight = thumbHeight;
        this.trackHeight = trackHeight;
        this.color = color;
        this.thumbColor = thumbColor;
        this.thumbY = thumbY;
    }
}
