package unnamed;

/**
 * An attribute with a name, a value, a display hint and a required flag.
 */
public final class Attribute {
    /**
     * Plain data holder; every field may be null or unset.
     */
    public String name;          // the name of the attribute.
    public String value;         // the value of the attribute.
    public String hint;          // the displayed hint.
    public boolean required;     // is the attribute required?
}
