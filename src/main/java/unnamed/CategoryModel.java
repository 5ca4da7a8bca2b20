package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The categories screen's model: one row per shown category, each loading its page list (its
 * category link, or the target an entry or search set) through HttpClient. Loaded pages are kept
 * by URL. Tracker ads are merged into the current page at the config's p1index/p2index.
 */
public final class CategoryModel implements ResponseListener, Callback {

    // ContentItem of each row
    public Vector items = new Vector(4, 4);
    // the page of the selected row
    public PageCommand currentPage;
    // the entry last opened from the current page
    public int selectedIndex;
    // number of stories (PageEntries that are not next/previous links) in currentPage
    public int count;

    private final CategoriesScreen owner;
    // per row: a URL replacing the category link, or null
    private Vector targets = new Vector(4, 4);
    // per row: a page handed in by setPage, or null
    private Vector rowPages = new Vector(4, 4);
    // URL -> PageCommand
    private final Hashtable pages = new Hashtable();
    // slot key -> ItemButton merged into currentPage
    private final Hashtable merged = new Hashtable();
    // thumbnail URLs asked for since the last fetch
    private final Hashtable requested = new Hashtable();

    public CategoryModel(CategoriesScreen owner, int selectedIndex) {
        this.owner = owner;
        this.selectedIndex = selectedIndex;
    }

    /**
     * The paper's categories not hidden by the filter become the rows.
     */
    public final Vector toItems(NetworkProvider paper) {
        items = new Vector(4, 4);
        targets = new Vector(4, 4);
        rowPages = new Vector(4, 4);
        for (int i = 0; i < paper.items.size(); i++) {
            ContentItem category = (ContentItem) paper.items.elementAt(i);
            if (!category.hidden) {
                items.addElement(category);
                targets.addElement(null);
                rowPages.addElement(null);
            }
        }
        show(null);
        return items;
    }

    public final Vector getEntries() {
        return items;
    }

    /**
     * Entry index of the current page: a PageEntry or an ItemButton.
     */
    public final Object getItem(int index) {
        PageCommand page = currentPage;
        if (page == null || index < 0 || index >= page.items.size()) return null;
        return page.items.elementAt(index);
    }

    /**
     * Loads url into row instead of its category link; null goes back to the link.
     */
    public final void setTarget(int row, String url) {
        if (row < 0 || row >= targets.size()) return;
        targets.setElementAt(url, row);
        rowPages.setElementAt(null, row);
    }

    /**
     * Hands row a page that was loaded elsewhere (a POST search); the next fetch shows it.
     */
    public final void setPage(int row, PageCommand page) {
        if (row < 0 || row >= rowPages.size()) return;
        rowPages.setElementAt(page, row);
    }

    /**
     * Opens entry index of the current page as a headline opens and returns the screen then
     * shown.
     */
    public final BaseCanvas selectItem(int index) {
        selectedIndex = index;
        Object item = getItem(index);
        if (item != null) AppConfig.navigate(item);
        return DisplayHost.currentScreen;
    }

    /**
     * The row's page. Without refresh or force a kept page is used: the row is rebuilt from it
     * and it is returned. Otherwise, or when none is kept, the page list is requested and null
     * returned; the owner gets onItemData and onResponse when it arrives.
     */
    public final PageCommand fetch(int row, int index, boolean refresh, boolean force) {
        if (row < 0 || row >= items.size()) return null;
        // the row fetched is the current category (the tracker's ping context)
        ContentItem category = (ContentItem) items.elementAt(row);
        AppConfig.currentKey = category.key;
        AppConfig.currentName = category.name;
        String url = urlOf(row);
        PageCommand page = null;
        if (!refresh && !force) {
            page = (PageCommand) rowPages.elementAt(row);
            if (page == null && url != null) page = (PageCommand) pages.get(url);
        }
        if (page != null) {
            show(page);
            owner.onItemData(page, row);
            return page;
        }
        rowPages.setElementAt(null, row);
        requested.clear();
        if (url != null) {
            HttpRequest req = new HttpRequest(2, url, "GET", null, 1, this, false);
            req.tag = String.valueOf(row);
            HttpClient.getInstance().enqueue(req);
        }
        return null;
    }

    /**
     * A row thumbnail from the cache; a missing one is loaded and the screen repainted when it
     * arrives.
     */
    public final Object loadImage(int type, String url, boolean raw) {
        if (url == null) return null;
        Object cached = HttpClient.getInstance().cache.get(type, url, raw);
        if (cached == null && !requested.containsKey(url)) {
            requested.put(url, url);
            HttpClient.getInstance().enqueue(new HttpRequest(type, url, "GET", null, 1, this, false));
        }
        return cached;
    }

    public final void onResponse(final HttpRequest request) {
        // a reply is applied on the event thread, after the key that asked for it was handled
        DisplayHost.display.callSerially(new Runnable() {
            public void run() {
                apply(request);
            }
        });
    }

    private void apply(HttpRequest request) {
        if (request.requestType != 2) {
            // a thumbnail: it is in the cache now; a failed one is not asked again until the
            // next fetch
            owner.refresh();
            return;
        }
        int row = Integer.parseInt(request.tag);
        // a reply for a row whose URL changed meanwhile is dropped
        if (row >= items.size() || !request.url.equals(urlOf(row))) return;
        PageCommand page = request.complete ? ResponseParser.parsePageList(request.response) : null;
        // a failed page leaves none shown, so a late ad reply cannot bring the old one back
        if (row == owner.selectedIndex) show(page);
        if (page != null) {
            pages.put(request.url, page);
            // popups the page carried are shown
            TaskQueue.processNext();
        }
        owner.onItemData(page, row);
        if (row == owner.selectedIndex) owner.onResponse(page, request);
    }

    public final void onError(Exception e, final HttpRequest request) {
        e.printStackTrace();
        if (request.requestType != 2) return;
        DisplayHost.display.callSerially(new Runnable() {
            public void run() {
                int row = Integer.parseInt(request.tag);
                if (row == owner.selectedIndex && row < items.size() && request.url.equals(urlOf(row))) {
                    show(null);
                    owner.onResponse(null, request);
                    // the shown row could not be loaded: the network error (strings[74])
                    owner.confirmSend(false);
                }
            }
        });
    }

    /**
     * Tracker ads: each replaces the one of its slot in the current page, placed at p1index
     * (slot 0) or p2index (slot 1), and the row is rebuilt.
     */
    public final void onData(final PageCommand ads) {
        DisplayHost.display.callSerially(new Runnable() {
            public void run() {
                mergeAds(ads);
            }
        });
    }

    private void mergeAds(PageCommand ads) {
        PageCommand page = currentPage;
        if (page == null || ads.items.size() == 0) return;
        for (int i = 0; i < ads.items.size(); i++) {
            ItemButton ad = (ItemButton) ads.items.elementAt(i);
            String key = ItemButton.keyFor(ad.slot);
            ItemButton old = (ItemButton) merged.get(key);
            if (old != null) page.items.removeElement(old);
            int pos = ad.slot == 0 ? Tracker.p1Index : (ad.slot == 1 ? Tracker.p2Index : page.items.size());
            if (pos < 0 || pos > page.items.size()) pos = page.items.size();
            page.items.insertElementAt(ad, pos);
            merged.put(key, ad);
        }
        owner.onItemData(page, owner.selectedIndex);
        owner.refresh();
    }

    /**
     * The reader's next (dir 0) or previous (dir 1) story of the current page, wrapping; it
     * becomes the selected entry. Null when the page has no story.
     */
    public final PageEntry pageAt(int dir) {
        PageCommand page = currentPage;
        if (page == null) return null;
        int size = page.items.size();
        for (int step = 1; step <= size; step++) {
            int i = ((selectedIndex + (dir == 0 ? step : -step)) % size + size) % size;
            if (isStory(page.items.elementAt(i))) {
                selectedIndex = i;
                return (PageEntry) page.items.elementAt(i);
            }
        }
        return null;
    }

    /**
     * 1-based position of the selected entry among the stories of the current page.
     */
    public final int currentIndex() {
        PageCommand page = currentPage;
        int pos = 0;
        for (int i = 0; page != null && i < page.items.size() && i <= selectedIndex; i++) {
            if (isStory(page.items.elementAt(i))) pos++;
        }
        return pos;
    }

    /**
     * Title of the selected category.
     */
    public final String currentLabel() {
        int row = owner.selectedIndex;
        if (row < 0 || row >= items.size()) return "";
        ContentItem category = (ContentItem) items.elementAt(row);
        return category.title != null ? category.title : category.name;
    }

    private void show(PageCommand page) {
        currentPage = page;
        int stories = 0;
        for (int i = 0; page != null && i < page.items.size(); i++) {
            if (isStory(page.items.elementAt(i))) stories++;
        }
        count = stories;
    }

    private static boolean isStory(Object o) {
        return o instanceof PageEntry && !((PageEntry) o).navigation;
    }

    private String urlOf(int row) {
        String url = (String) targets.elementAt(row);
        return url != null ? url : ((ContentItem) items.elementAt(row)).link;
    }
}
