package unnamed;

/**
 * Ad request options. Without extendedParams the parser adds "&numAds=1" to list links and reads
 * no entry layout.
 */
public final class AdFlags {
    public static boolean extendedParams;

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
