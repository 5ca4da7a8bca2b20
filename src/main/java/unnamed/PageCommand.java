package unnamed;

import java.util.Vector;

/**
 * A parsed page list: its entries and ad slots in display order, the response code and the
 * page-level search, advanced-search and default-list settings.
 */
public final class PageCommand {

    // PageEntry and ItemButton objects
    public Vector items = new Vector(4, 4);
    // 1 = list, 6 = image grid, 8 = restore the stored selection, -1 = error
    public int commandCode;
    // the header's status, e.g. "Success"
    public String name;
    // subscription id
    public String url;
    // page <imgLink>
    public String title;

    // <search>: exText, buttonText, name, value, link, method, defaultval, isUnicodeEditor, editType
    public String label;
    public String target;
    public String prefix;
    public String suffix;
    public String nextLink;
    public String previousLink;
    public String caption;
    public boolean isLocal;
    public int depth;

    // <advancedSearch>: text and its form popup
    public String icon;
    public DataBlock parentScreen;

    // <defaultList>: link and value
    public String action;
    public String group;

    /**
     * Codes are sent as decimal strings.
     */
    public static int parseCommandCode(String value) {
        return Integer.parseInt(value.trim());
    }

    /**
     * Edit types are sent as decimal strings.
     */
    public static int parseStyle(String value) {
        return Integer.parseInt(value.trim());
    }
}
