package unnamed;

/**
 * Per-call layout state of TextLayout.renderText: visible is set once there is no more room and
 * layout stops; pressed once a line break has moved the pen, so later words keep it.
 */
public final class FlagPair {
    public boolean visible;
    public boolean pressed;

    public final void clearFlags() {
        visible = false;
        pressed = false;
    }
}
