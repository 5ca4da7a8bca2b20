package unnamed;

/**
 * Per-call layout state of TextLayout.renderText: full is set once there is no more room and
 * layout stops; lineBroken once a line break has moved the pen, so later words keep it.
 */
public final class FlagPair {
    public boolean full;
    public boolean lineBroken;

    public final void clearFlags() {
        full = false;
        lineBroken = false;
    }
}
