package unnamed;

/**
 * Set while a send runs from a native form, together with Ticker.locked.
 */
public final class InputLock {
    public static boolean locked;
}
