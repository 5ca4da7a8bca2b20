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
    public String status;
    // subscription id
    public String subscriptionId;
    // page <imgLink>
    public String imageLink;

    // <search>: exText, buttonText, name, value, link, method, defaultval, isUnicodeEditor, editType
    public String exText;
    public String buttonText;
    public String searchName;
    public String searchValue;
    public String searchLink;
    public String searchMethod;
    public String defaultValue;
    public boolean editUnicode;
    public int editType;

    // <advancedSearch>: text and its form popup
    public String advancedText;
    public DataBlock advancedPopup;

    // <defaultList>: link and value
    public String listLink;
    public String listValue;

    /**
     * Codes are sent as decimal strings.
     */
    public static int parseCommandCode(String value) {
        return Integer.parseInt(value.trim());
    }

    /**
     * Edit types are sent as decimal strings.
     */
    public static int parseEditType(String value) {
        return Integer.parseInt(value.trim());
    }
}
