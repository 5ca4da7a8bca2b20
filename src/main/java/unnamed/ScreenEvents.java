package unnamed;

/**
 * Shown and hidden notifications of a screen; BaseCanvas calls them when DisplayHost switches
 * screens or the platform hides the canvas.
 */
public interface ScreenEvents {
    void onShown(boolean restored);

    void onPause(boolean platform);
}
