package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Where a config reply lands (ResponseParser.parseConfig fills it) and the account and update
 * flows that use it. Mode 0 only holds the start-up reply. Mode 1 is the account screen: it sends
 * the config request again, then runs the registration form while the client is not registered,
 * or else shows the server's answer.
 */
public final class UpgradeScreen implements Runnable {
    // config <nfNpListUrl>: the paper-list request
    public static String npListUrl;
    // config <friendSMS>: the text sent to a friend
    public static String friendSms;
    // the holder of the last config reply that parsed
    public static UpgradeScreen config;

    // header status and <reason> of the reply
    public String result;
    public String noticeText;
    // <appUpgradeUrl> text, and its optional="Y"
    public String actionUrl;
    public boolean upgradeOptional;
    // <splashUpgradeUrl> text
    public String splashUpgradeUrl;
    // the reply carried a <family> list / a top-level <np>
    public boolean hasFamily;
    public boolean hasNp;

    private final boolean showResult;

    public UpgradeScreen(short mode, boolean showResult) {
        this.showResult = showResult;
        if (mode == 0) {
            config = this;
        } else {
            new Thread(this).start();
        }
    }

    public final void run() {
        HttpRequest req = new HttpRequest(2, AppConfig.configUrl, "GET", null, 1, null, false);
        req.cacheable = false;
        try {
            byte[] resp = HttpClient.getInstance().execute(req);
            ResponseParser.parseConfig(resp, this);
        }
        catch (Exception e) {
            AppConfig.resultPending = false;
            AppConfig.handleError(e, req);
            return;
        }
        AppConfig.resultPending = false;
        if (result == null) {
            // The header did not parse: nothing of the reply was taken.
            AppConfig.showAlert(null, AppConfig.strings[83], 2, null, null, null, null, false, false);
            return;
        }
        config = this;
        if (!AppConfig.isRegistered && (AppConfig.registrationPopup != null || AppConfig.registrationLink != null)) {
            register();
        } else if (showResult) {
            String text = noticeText != null ? noticeText : result;
            int type = "Success".equals(result) ? 1 : 2;
            AppConfig.showAlert(null, text, type, type == 1 ? AppConfig.dismissItem : null, null, type == 1 ? AppConfig.screen : null, null, false, false);
        }
    }

    /**
     * A page's registration popup runs as a form; without one the config's registration link is
     * fetched for it.
     */
    private void register() {
        DataBlock popup = AppConfig.registrationPopup;
        if (popup == null) {
            HttpRequest req = new HttpRequest(2, AppConfig.registrationLink, "GET", null, 1, null, false);
            req.cacheable = false;
            try {
                popup = ResponseParser.parseFlaggedFormPopup(HttpClient.getInstance().execute(req));
            }
            catch (Exception e) {
                AppConfig.handleError(e, req);
                return;
            }
            if (popup == null) {
                AppConfig.showAlert(null, AppConfig.strings[83], 2, null, null, null, null, false, false);
                return;
            }
        }
        new ScriptRunner(popup, null);
    }

    /**
     * The update entry: hands the config's appUpgradeUrl to the platform. The app exits when the
     * platform needs it to, or when the upgrade is not optional.
     */
    public static void upgrade() {
        UpgradeScreen cfg = config;
        if (cfg == null || cfg.actionUrl == null) return;
        String url = cfg.actionUrl.startsWith("http") ? cfg.actionUrl : AppConfig.baseUrl + cfg.actionUrl;
        MIDlet midlet = (MIDlet) AppConfig.midlet;
        try {
            if (midlet.platformRequest(url) || !cfg.upgradeOptional) midlet.notifyDestroyed();
        }
        catch (ConnectionNotFoundException e) {
            AppConfig.showAlert(null, AppConfig.strings[83], 2, null, null, null, null, false, false);
        }
    }
}
