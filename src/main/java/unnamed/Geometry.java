package unnamed;

/**
 * Reader geometry constants. NONE is the "no saved scroll" value of PageReaderScreen.defaultTop.
 */
public final class Geometry {
    public static final int NONE = 0;
    /** Left edge of the reader's banner and bubble area. */
    public static final int originX = 0;
}
