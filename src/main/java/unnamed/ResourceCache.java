package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * In-memory cache of fetched resources keyed by request type and URL (AppConfig.httpClient.cache).
 * Type 0 entries decode to an Image and type 2 entries to the first PageEntry of a page list;
 * raw gets return the stored bytes. Expired entries are dropped on lookup.
 */
public final class ResourceCache {

    private final Hashtable entries = new Hashtable();

    private static String keyOf(int type, String url) {
        return type + ":" + url;
    }

    public final synchronized Object get(int type, String url, boolean raw) {
        if (url == null) return null;
        CacheEntry e = (CacheEntry) entries.get(keyOf(type, url));
        if (e == null) return null;
        if (e.expiry > 0 && e.expiry < System.currentTimeMillis()) {
            entries.remove(keyOf(type, url));
            return null;
        }
        if (raw) return e.data;
        if (e.value == null && e.data != null) {
            if (type == 2) {
                PageCommand page = ResponseParser.parsePageList(e.data);
                if (page != null) {
                    for (int i = 0; i < page.items.size(); i++) {
                        if (page.items.elementAt(i) instanceof PageEntry) {
                            e.value = page.items.elementAt(i);
                            break;
                        }
                    }
                }
            } else {
                e.value = Image.createImage(e.data, 0, e.data.length);
            }
        }
        return e.value;
    }

    public final synchronized void put(int type, CacheEntry e) {
        entries.put(keyOf(type, e.url), e);
    }

    /**
     * Stores an already decoded object, such as a placeholder image, under the URL.
     */
    public final synchronized void put(int type, String url, Object value) {
        CacheEntry e = new CacheEntry(url, null, 0);
        e.value = value;
        entries.put(keyOf(type, url), e);
    }

    public final synchronized void remove(int type, String url) {
        if (url != null) entries.remove(keyOf(type, url));
    }
}
