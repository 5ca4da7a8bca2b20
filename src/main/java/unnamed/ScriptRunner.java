package unnamed;

/**
 * Runs a script. A DataBlock popup becomes a form through TaskQueue. A URL is loaded into the
 * categories screen's selected row, the way entries that expand in place are, so its reply is
 * handled there as a page list (queued popups included).
 */
public final class ScriptRunner {
    public boolean started;

    /**
     * ctx is passed on from AppConfig.scriptContext, which nothing sets; it is not used.
     */
    public ScriptRunner(Object script, Object ctx) {
        if (script instanceof DataBlock) {
            DataBlock block = (DataBlock) script;
            // A block that was shown before is marked done, and processNext would drop it.
            block.shown = false;
            if (!TaskQueue.tasks.contains(block)) TaskQueue.enqueue(block);
            TaskQueue.processNext();
        } else if (script instanceof String) {
            // A pending script is taken once, so the reply it brings does not start it again.
            if (script.equals(AppConfig.pendingUrl)) AppConfig.pendingUrl = null;
            CategoriesScreen screen = AppConfig.screen;
            AppConfig.showScreen(screen);
            screen.model.setTarget(screen.selectedIndex, (String) script);
            HttpClient.getInstance();
            HttpClient.cancelAll();
            screen.reloadItems(false, true);
        }
        started = true;
    }

    /**
     * A form command whose action is neither "http" nor "sendSMS": "advancedSearch" opens the
     * last search's advanced form; any other action is the script.
     */
    public static void run(String kind) {
        if (kind.equals("advancedSearch")) SearchScreen.openAdvanced();
        else new ScriptRunner(kind, null);
    }
}
