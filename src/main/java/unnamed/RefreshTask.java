package unnamed;

import java.util.TimerTask;

/**
 * Timer task that reloads the current screen.
 *
 * <p>Once more than 2 minutes (120 seconds) have passed since
 * {@code DisplayHost.lastKeyTime}, it only sets
 * {@code PageReaderScreen.refreshOnKey} instead of refreshing.</p>
 */
public final class RefreshTask extends TimerTask {

    private final PageReaderScreen owner;

    public RefreshTask(PageReaderScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        // The time elapsed since DisplayHost.lastKeyTime, in milliseconds.
        long idle = System.currentTimeMillis() - DisplayHost.lastKeyTime;

        if (idle > 120000L) {
            // Time limit passed — flag instead of refreshing
            PageReaderScreen.refreshOnKey = true;
        } else {
            // Remember the current scroll position, then reload
            AppConfig.screen.reopenEntry = true;
            // The position is captured before reloadItems. currentScreen must be a ScrollListView
            // when this runs, or the cast throws. The notice goes up before the reload, so a fast
            // reply that opens the story again is not covered by it.
            owner.defaultTop = ((ScrollListView)DisplayHost.currentScreen).scrollY;
            AppConfig.showAlert(null, "Refreshing, \nPlease wait...",
                    1, null, null, null, null, false, false);
            AppConfig.screen.reloadItems(true, true);
        }
    }
}
