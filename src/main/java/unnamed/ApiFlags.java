package unnamed;

/**
 * Ads on or off for the categories screen: gates the mode toggle, the ticker thread and the row
 * images.
 */
public final class ApiFlags {
    public static boolean adsEnabled;

    /**
     * Takes the ad engine state again (the config's and the last page list's "enabled").
     */
    public static void reset() {
        adsEnabled = Tracker.enabled;
    }
}
