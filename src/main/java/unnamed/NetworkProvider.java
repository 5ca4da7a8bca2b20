package unnamed;

import java.util.Vector;

/**
 * A newspaper ("paper") with its categories.
 */
public final class NetworkProvider {

    public String key;
    // nameEng
    public String name;
    // nameUni, the display name
    public String title;
    public String language;
    public String dispLang;
    public boolean inFamily;
    public String ctListVer;
    // isPhoneFont: draw with the phone's fonts
    public boolean phoneFont;
    public boolean naviPhoneFont;
    public String groupDisp;
    // logo URL (<imgLink>)
    public String logoUrl;
    public int index;
    // ContentItem categories
    public Vector items = new Vector(4, 4);
    // the category filter was saved
    public boolean saved;
    public boolean keepSearch;
}
