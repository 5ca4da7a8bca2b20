package unnamed;

/**
 * Pairs a name with a data block.
 */
public final class NamedResource {
    /**
     * Neither field is set here. Both start as null.
     */
    public DataBlock resource;
    public String name;
}
