/*
 * Stores a name, an untyped value and a type string, each public and reassignable.
 */
package unnamed;

/**
 * A flexible data tuple.
 */
public final class NamedValue {
	public String name;
	public Object value;
    public String type;

    public NamedValue(String name, Object value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }
}
