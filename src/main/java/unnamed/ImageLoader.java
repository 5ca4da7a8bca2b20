package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * The reader's loader: works out what a headline shows, looks resources up in the shared cache
 * (AppConfig.httpClient.cache) and loads missing ones one after another on pollTimer, rendering the
 * owner again when each arrives. Paper logos load through a timer of their own.
 */
public final class ImageLoader implements Callback {

    // tag of the continuation load
    public static final String MODE_LOAD = "load";
    // tag of a story load
    private static final String MODE_PAGE = "page";

    // runs the reader's loads in order; cancelled when the reader closes, renewed by resolve
    public Timer pollTimer = new Timer();

    private final PageReaderScreen owner;
    // the command the owner renders
    private PageCommand current;
    // the entry whose story is loading
    private PageEntry pending;

    private static final Timer logoTimer = new Timer();
    private static final Hashtable logos = new Hashtable();

    public ImageLoader(PageReaderScreen owner) {
        this.owner = owner;
    }

    /**
     * A paper's logo from the cache. A missing one is requested when the config asks for logos,
     * so a later call finds it; until then null.
     */
    public static Image load(String logoUrl) {
        if (logoUrl == null) return null;
        Image im = (Image) HttpClient.getInstance().cache.get(0, logoUrl, false);
        if (im == null && AppConfig.downloadLogo && !logos.containsKey(logoUrl)) {
            logos.put(logoUrl, logoUrl);
            logoTimer.schedule(new Load(null, new HttpRequest(0, logoUrl, "GET", null, 1, null, false)), 0);
        }
        return im;
    }

    /**
     * What the reader shows for p: p itself when it carries its story, else the page list its
     * link names, from the cache or, when not cached, loaded (null is returned and the owner is
     * rendered when it arrives; a failed load shows p itself). Pending loads of the previous
     * page are dropped. In advanced mode, missing story images are queued.
     */
    public final PageCommand resolve(PageEntry p) {
        pollTimer.cancel();
        pollTimer = new Timer();
        PageCommand com = null;
        if (p.bodyBytes == null && p.bodyParts.size() == 0 && p.link != null) {
            byte[] data = (byte[]) fetch(2, p.link, true);
            if (data == null) {
                pending = p;
                current = null;
                HttpRequest req = new HttpRequest(2, p.link, "GET", null, 1, this, false);
                req.tag = MODE_PAGE;
                pollTimer.schedule(new Load(this, req), 0);
                return null;
            }
            com = ResponseParser.parsePageList(data);
            // a kept story that does not parse is reported by the owner (code -1)
            if (com == null) {
                com = new PageCommand();
                com.commandCode = -1;
                return com;
            }
        }
        if (com == null) com = single(p);
        current = com;
        queueImages(com);
        return com;
    }

    /**
     * Cache lookup only: type 0 gives an Image (byte[] when raw), type 2 the first PageEntry of
     * a page list. Null when not loaded.
     */
    public final Object fetch(int type, String url, boolean raw) {
        return HttpClient.getInstance().cache.get(type, url, raw);
    }

    public final void store(int type, NamedValue nv) {
        HttpClient.getInstance().cache.put(type, nv.name, nv.value);
    }

    /**
     * Queues a load of url; when it ends the owner renders its page again. The last two
     * arguments are not used.
     */
    public final void enqueue(String url, int type, String tag, boolean b4, boolean b5) {
        HttpRequest req = new HttpRequest(type, url, "GET", null, 1, this, false);
        req.tag = tag;
        pollTimer.schedule(new Load(this, req), 0);
    }

    public final void onResponse(HttpRequest request) {
        if (MODE_PAGE.equals(request.tag)) {
            PageCommand com = request.complete ? ResponseParser.parsePageList(request.response) : null;
            if (com == null) com = single(pending);
            current = com;
            queueImages(com);
        }
        render(request);
    }

    public final void onError(Exception e, HttpRequest request) {
        e.printStackTrace();
        if (MODE_PAGE.equals(request.tag)) current = single(pending);
        render(request);
    }

    // the page is rendered on the event thread, as the reader's keys are handled
    private void render(final HttpRequest request) {
        final PageCommand com = current;
        if (com == null) return;
        DisplayHost.display.callSerially(new Runnable() {
            public void run() {
                owner.renderPage(com, request);
            }
        });
    }

    private static PageCommand single(PageEntry p) {
        PageCommand com = new PageCommand();
        com.items.addElement(p);
        return com;
    }

    private void queueImages(PageCommand com) {
        if (!AppConfig.advancedMode) return;
        for (int i = 0; i < com.items.size(); i++) {
            if (com.items.elementAt(i) instanceof PageEntry) {
                PageEntry e = (PageEntry) com.items.elementAt(i);
                if (e.imageUrl != null && fetch(0, e.imageUrl, true) == null) {
                    enqueue(e.imageUrl, 0, "" + e.url, false, true);
                }
            }
        }
    }

    /**
     * One load on a loader's timer: the reply goes to the loader, or for a logo only into the
     * cache.
     */
    static final class Load extends TimerTask {
        private final ImageLoader loader;
        private final HttpRequest request;

        Load(ImageLoader loader, HttpRequest request) {
            this.loader = loader;
            this.request = request;
        }

        public final void run() {
            try {
                HttpClient.getInstance().send(request);
                // a paper logo is in the cache now: the screen showing it paints again
                if (loader == null && DisplayHost.currentScreen != null) DisplayHost.currentScreen.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (loader == null) logos.remove(request.url);
            }
        }
    }
}
