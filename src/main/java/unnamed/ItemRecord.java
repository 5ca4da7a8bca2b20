package unnamed;

/**
 * Plain holder of strings and a form popup. Every field starts as null.
 */
public final class ItemRecord {
    public String key;
    public String label;
    public String value;
    public String detail;
    public String hint;
    public String note;
    public DataBlock popup;
}
