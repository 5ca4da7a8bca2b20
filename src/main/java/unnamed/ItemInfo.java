package unnamed;

/**
 * A status reply: status, message, action and URL.
 */
public final class ItemInfo {

    public String name;
    public String path;
    public String label;
    public String iconUrl;
}
