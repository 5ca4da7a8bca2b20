package unnamed;

import java.util.Vector;

/**
 * One entry of a page list: a headline row and the story the reader shows for it.
 */
public final class PageEntry {

    public String title;
    // 0 = open as a page; 1, 2 and 5 load link into the same row
    public int type;
    public String link;
    public String key;
    public long timestamp;
    // row style; 1 unless the server's layout is used
    public int kind = 1;
    public int index;
    public boolean navigation;
    public boolean showAds;
    public String method;
    public String value;
    public boolean shareable;
    public boolean notRegistered;
    // auto-refresh delay in ms
    public int delayMs;

    // story image URL, row thumbnail URL and its size
    public String imageUrl;
    public String iconUrl;
    public int imageWidth;
    public int imageHeight;
    // <link> text
    public String url;

    // <data> text as UTF-8, then <text> parts (byte[]) and tables ("<table>..</table>")
    public byte[] bodyBytes;
    public Vector bodyParts = new Vector(1, 1);
    public boolean collapsible;

    // continuation: URL, button label, text shown while loading, hidden flag
    public String linkUrl;
    public String moreLabel;
    public String waitText;
    public boolean linkHidden;

    // NamedResource contacts, each with a form popup
    public Vector links = new Vector(1, 1);
    public DataBlock popup;

    // <search>, <advancedSearch> and <defaultList> inside an entry
    public String exText;
    public String buttonText;
    public String searchValue;
    public String searchMethod;
    public String defaultValue;
    public boolean editUnicode;
    public int editType;
    public String advancedText;
    public boolean autoPopup;
    public DataBlock advancedPopup;
    public String listLink;
    public String listValue;
}
