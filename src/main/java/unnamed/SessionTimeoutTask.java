package unnamed;

import java.util.TimerTask;

/**
 * Scheduled 2 s after a mode-1 page is shown: hides the reader's title overlay, as scrolling down
 * does before it fires.
 */
public final class SessionTimeoutTask extends TimerTask {
    private final PageReaderScreen owner;

    public SessionTimeoutTask(PageReaderScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.hintVisible = false;
        owner.refresh();
    }
}
