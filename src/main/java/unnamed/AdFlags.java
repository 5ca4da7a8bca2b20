package unnamed;

/**
 * Ad request options. With extendedParams the parser reads each entry's layout (the row kind, 2 for
 * a thumbnail beside the title); without it, it adds "&numAds=1" to list links and every row is
 * text only.
 */
public final class AdFlags {
    public static boolean extendedParams = true;

    /**
     * Runs a queued form task's pending request (TaskQueue.remove). The parser sets no pending
     * data, so only a task that carries an HttpRequest reaches this.
     */
    public static void apply(Object pending) {
        if (pending instanceof HttpRequest) {
            HttpClient.getInstance().enqueue((HttpRequest) pending);
        }
    }
}
