package unnamed;

/**
 * A status reply: status, message, action and URL.
 */
public final class ItemInfo {

    public String status;
    public String message;
    public String action;
    public String url;
}
