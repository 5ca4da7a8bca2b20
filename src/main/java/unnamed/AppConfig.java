package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The app's globals and its screen switching. Main.init loads the strings and creates one
 * instance, which builds the shared objects and fetches the configuration in the background.
 */
public final class AppConfig implements Runnable {
    // --- Start-up (Main.init) ---
    public static boolean initialized;
    /** Test mode: the JAD clientId is used and stored settings are always reset. */
    public static boolean forceReload;
    public static String clientId;
    public static String appVersion;
    public static String fKey;
    public static String brand;
    public static String baseUrl;
    public static String defaultBaseUrl;
    public static String fallbackBaseUrl;
    public static DisplayHost displayHost;
    public static String[] strings;
    public static Lifecycle midlet;
    /** Set once the config request has ended; the splash waits for it. */
    public static boolean ready;
    public static String statusText;
    /** The config request, relative to baseUrl (UpgradeScreen re-sends it for the account). */
    public static String configUrl;

    // --- Config reply ---
    public static String splashFlag;
    public static String sharePopupLink, shareMsg, shareReplaceText;
    public static String familyKey, familyNameEng, familyNpListVer;
    public static boolean groupByLang, downloadLogo;
    /** Feedback is posted to baseUrl + feedbackLink; without it none is posted. */
    public static String feedbackLink;
    public static boolean isRegistered;
    public static String registrationLink;
    public static DataBlock registrationPopup;
    public static String welcomeText;

    // --- Modes ---
    /** No "[n]" key hints. */
    public static boolean compact;
    /** Entry images load (row thumbnails, and the story image without asking); stored. */
    public static boolean advancedMode;
    public static boolean animationsOff;
    /** Save Image is offered under every real story image. */
    public static boolean offerSaveImage = true;

    // --- Session state ---
    public static String helpLabel, scriptUrl;
    public static Object scriptContext;
    public static String pendingUrl;
    public static boolean busy, closed;
    public static String pendingText;
    /** Key and name of the current category. */
    public static String currentKey, currentName;
    public static String lastKey;
    /** currentKey -> entry key preselected on code-8 pages. */
    public static Hashtable presetEntryKeys = new Hashtable();
    public static String pendingItem;
    public static boolean resultPending, loginPending, refreshPending, hideStatus;
    public static StringBuffer pendingBody = new StringBuffer();
    public static Image loadingImage;
    /** Key of the current paper. */
    public static String npKey;
    public static String imageFormat;
    /** Input language of the current page (setHeader). */
    public static String language;

    // --- Shared objects ---
    public static Tracker tracker;
    public static HttpClient httpClient;
    public static AppController controller;
    public static CategoriesScreen screen;
    public static PaperListScreen paperList;
    public static NetworkProvider currentPaper;
    /** The papers of the config reply or of the paper-list reply. */
    public static Vector papers;
    public static SelectionState imageSaver;
    public static TreeNode closeCommand, backCommand, exitCommand;
    public static TreeNode closeItem, quitCommandItem, stayItem, dismissItem;

    /** Why the config request failed, shown once the splash ends. */
    private static Exception startError;

    public AppConfig(Lifecycle midlet) {
        AppConfig.midlet = midlet;
        // Before anything parses: the parser's Tracker.setEnabled needs the instance.
        tracker = Tracker.getInstance(false);
        httpClient = HttpClient.getInstance();
        imageSaver = new SelectionState();
        closeCommand = new TreeNode("Close", null, null, Command.CANCEL, 1);
        backCommand = new TreeNode(strings[1], null, null, Command.BACK, 1);
        exitCommand = new TreeNode(strings[2], null, null, Command.EXIT, 1);
        closeItem = new TreeNode(strings[2], null, null, Command.EXIT, 1);
        quitCommandItem = new TreeNode(strings[7], null, null, Command.OK, 1);
        stayItem = new TreeNode(strings[1], null, null, Command.BACK, 1);
        dismissItem = new TreeNode(strings[7], null, null, Command.OK, 1);
        // Drawn under the loading label while a category row loads (CategoriesScreen.paintLoading).
        loadingImage = (Image) DisplayHost.images.get("loadimg");
        screen = new CategoriesScreen();
        new Thread(this).start();
    }

    /**
     * Fetches the config and the papers, then sets ready.
     */
    public final void run() {
        try {
            configUrl = "act=config&fKey=" + fKey + "&clientId=" + (clientId != null ? clientId : "") + "&appver=" + appVersion;
            byte[] reply = HttpClient.getInstance().execute(new HttpRequest(2, configUrl, "GET", null, 1, null, false));
            papers = ResponseParser.parseConfig(reply, new UpgradeScreen((short) 0, false));
            // The account re-sends it with the client id this reply handed out.
            configUrl = "act=config&fKey=" + fKey + "&clientId=" + (clientId != null ? clientId : "") + "&appver=" + appVersion;
            // A config without np entries names the paper list instead.
            if ((papers == null || papers.size() == 0) && UpgradeScreen.npListUrl != null) {
                reply = HttpClient.getInstance().execute(new HttpRequest(2, UpgradeScreen.npListUrl, "GET", null, 1, null, false));
                papers = ResponseParser.parseNpList(null, reply);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            startError = e;
        }
        ready = true;
    }

    /**
     * 0, after the splash: opens the stored paper, else shows the paper list.
     */
    public static void setStage(int stage) {
        paperList = new PaperListScreen(papers != null ? papers : new Vector());
        NetworkProvider stored = null;
        for (int i = 0; i < paperList.papers.size(); i++) {
            NetworkProvider paper = (NetworkProvider) paperList.papers.elementAt(i);
            if (paper.key != null && paper.key.equals(ResourceLoader.savedPaper)) {
                stored = paper;
            }
        }
        if (stored != null) {
            openPaper(stored);
        } else {
            showScreen(paperList);
        }
        if (startError != null) {
            showAlert(null, strings[74], 2, null, null, null, null, false, false);
        }
    }

    /**
     * Makes paper the current one, with its stored category flags, and shows its categories.
     */
    public static void openPaper(NetworkProvider paper) {
        currentPaper = paper;
        npKey = paper.key;
        ResourceLoader.loadEntries(paper);
        paper.saved = paper.key != null && paper.key.equals(ResourceLoader.savedPaper);
        clearNavigation();
        screen.showCategories(paper, true);
    }

    /**
     * -1 exit, 4 back to the list the reader came from, 5 the paper list, 8 search, 12 update,
     * 13 the current paper unfiltered.
     */
    public static void navigate(int code) {
        switch (code) {
            case -1:
                midlet.onClose();
                midlet.destroyApp(true);
                break;
            case 4:
                showScreen(screen);
                break;
            case 5:
                showScreen(paperList);
                break;
            case 8:
                SearchScreen.open();
                break;
            case 12:
                UpgradeScreen.upgrade();
                break;
            case 13:
                screen.showCategories(currentPaper, true);
                break;
        }
    }

    /**
     * A screen is shown; a headline opens in the reader; an ad slot follows its action: its form,
     * else its first action value or its landing URL.
     */
    public static void navigate(Object target) {
        if (target instanceof BaseCanvas) {
            showScreen((BaseCanvas) target);
        } else if (target instanceof PageEntry) {
            // Entries of an image grid (code 6) open in gallery mode.
            PageCommand page = screen.model.currentPage;
            int mode = page != null && page.commandCode == 6 ? 2 : 0;
            new PageReaderScreen().showPage((PageEntry) target, true, mode, screen);
        } else if (target instanceof ItemButton) {
            ItemButton item = (ItemButton) target;
            if (item.popup != null) {
                new ScriptRunner(item.popup, null);
            } else {
                String url = item.targets[0] != null ? item.targets[0] : item.landingUrl;
                try {
                    if (((MIDlet) midlet).platformRequest(url)) {
                        navigate(-1);
                    }
                }
                catch (Exception e) {
                    showAlert(null, strings[74], 2, null, null, null, null, false, false);
                }
            }
        }
    }

    /**
     * A dialog over the current screen. Its commands go to listener; after one is chosen, or an
     * error is dismissed, returnTo (null: the screen beneath) shows again. A modal dialog stays
     * on top of screens shown meanwhile.
     */
    public static void showAlert(String title, String text, int type, TreeNode cmd1, TreeNode cmd2, Object listener, BaseCanvas returnTo, boolean modal, boolean unused) {
        MessageAlert alert = new MessageAlert(title, text, type);
        if (cmd1 != null) {
            alert.addNode(cmd1);
        }
        if (cmd2 != null) {
            alert.addNode(cmd2);
        }
        alert.owner = (KeyCommandListener) listener;
        alert.returnScreen = returnTo;
        alert.modal = modal;
        showScreen(alert);
    }

    public static void showScreen(BaseCanvas canvas) {
        DisplayHost.getInstance().show(canvas);
    }

    /**
     * Stops loads still running for the screen being left.
     */
    public static void clearNavigation() {
        HttpClient.cancelAll();
        HttpClient.clearQueue();
        if (controller != null) {
            controller.cancelPending();
        }
    }

    /**
     * Forgets the stored settings and the user's identity; the app exits after this.
     */
    public static void clearSession() {
        ResourceLoader.clear();
        clientId = null;
        isRegistered = false;
    }

    /**
     * The page's font flag and language; the language is the input language of its forms.
     */
    public static void setHeader(boolean phoneFont, Object headerValue) {
        language = (String) headerValue;
    }

    /**
     * A form item's edit type as TextField constraints: the MIDP codes 0-5 are kept, anything
     * else is ANY.
     */
    public static int toConstraints(int format) {
        switch (format) {
            case TextField.EMAILADDR:
            case TextField.NUMERIC:
            case TextField.PHONENUMBER:
            case TextField.URL:
            case TextField.DECIMAL:
                return format;
        }
        return TextField.ANY;
    }

    /**
     * A failed request of a form: the loading state ends and the network error shows.
     */
    public static void handleError(Exception e, HttpRequest request) {
        controller.cancelPending();
        showAlert(null, strings[74], 2, null, null, null, null, false, false);
    }

    /**
     * Wipes the stored settings (new version or fKey, or test mode).
     */
    public static void reset() {
        ResourceLoader.clear();
        advancedMode = false;
    }
}
