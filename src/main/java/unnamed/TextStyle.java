package unnamed;

/**
 * A text style built positionally in UiLayout. mode 0 draws with the phone's font, mode 1 with
 * the app's own renderer (NativeTextRenderer).
 */
public final class TextStyle {
    public int left, padding;
    public int mode, fontSize, fontStyle, color, bgColor;
    public int maxWidth, lineHeight, lineGap;

    public TextStyle(int left, int padding, int mode, int fontSize, int fontStyle, int color,
            int bgColor, int maxWidth, int lineHeight, int lineGap) {
        this.left = left;
        this.padding = padding;
        this.mode = mode;
        this.fontSize = fontSize;
        this.fontStyle = fontStyle;
        this.color = color;
        this.bgColor = bgColor;
        this.maxWidth = maxWidth;
        this.lineHeight = lineHeight;
        this.lineGap = lineGap;
    }
}
