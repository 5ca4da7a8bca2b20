package unnamed;

/**
 * One cached response: its URL, raw bytes, expiry time (0 = none) and the decoded object
 * (an Image or a PageEntry), filled on first use.
 */
public final class CacheEntry {

    public String url;
    public byte[] data;
    public long expiry;
    public Object value;

    public CacheEntry(String url, byte[] data, long expiry) {
        this.url = url;
        this.data = data;
        this.expiry = expiry;
    }
}
