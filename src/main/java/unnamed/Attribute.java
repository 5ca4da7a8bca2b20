package unnamed;

/**
 * An option with a name, a value, an action and a selected flag.
 */
public final class Attribute {
    /**
     * Plain data holder; every field may be null or unset.
     */
    public String name;          // the name of the attribute.
    public String value;         // the value of the attribute.
    public String action;        // the action, also the key of the image shown beside it.
    public boolean selected;     // is the option selected at first?
}
