package unnamed;

/**
 * A category of a paper.
 */
public final class ContentItem {

    public String key;
    // nameEng
    public String name;
    // nameUni, the display name
    public String title;
    public String link;
    // true = hidden by the category filter
    public boolean hidden;
    public int index;

    /**
     * Probes hold only a key or only a name: items are equal by key when both have one, else by
     * name.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ContentItem)) return false;
        ContentItem c = (ContentItem) o;
        if (key != null && c.key != null) return key.equals(c.key);
        return name != null && name.equals(c.name);
    }
}
