package unnamed;

import java.util.Vector;

/**
 * A server-defined form (formPopup): its items, commands and the separators its submit body
 * is joined with.
 */
public final class DataBlock {

    public String title;
    public String caption;
    // joins the chosen options of one item (delimitOption)
    public String listSeparator = ",";
    // joins the parts of the form (delimitItem)
    public String lineSeparator = "&";
    public Vector formItems = new Vector(2, 2);
    // FormField commands
    public Vector fields = new Vector(2, 2);

    public boolean customHandler;
    public boolean flaggedPopup;
    public boolean fromContact;
    // flagged and registration popups
    public boolean requiresLogin;
    // set once a FormScreen was made for it
    public boolean shown;
    public boolean hasPosField;
    public boolean useGrid;
    public boolean requireFields;
    public Object pending;
}
