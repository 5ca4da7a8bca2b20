package unnamed;

/**
 * Size and anchored position of an icon, built positionally in UiLayout. The first, second and
 * fifth arguments are always 0 and nothing reads them.
 */
public final class IconStyle {
    public int width, height, x, y, anchor;

    public IconStyle(int unused1, int unused2, int width, int height, int unused5, int x, int y,
            int anchor) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.anchor = anchor;
    }
}
