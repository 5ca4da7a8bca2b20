package unnamed;

/**
 * Ends the popup form FormScreen shows and launches the next queued one.
 */
public final class FormLauncher {

    public static void close(DataBlock block) {
        TaskQueue.remove(block);
        TaskQueue.processNext();
    }

    /**
     * A form that succeeded frees the app for a pending script (CategoriesScreen.onResponse).
     */
    public static void reset() {
        AppConfig.busy = false;
    }
}
