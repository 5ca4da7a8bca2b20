package unnamed;

/**
 * A form command: its kind of send ("http", "sendSMS" or a script), the destination and the
 * body template with its token.
 */
public final class FormField {

    // type, e.g. "pos"
    public String name;
    // the menu label
    public String value;
    public String kind;
    public String method;
    public String url;
    public String params;
    public String body;
    public String waitMessage;
    public String prompt;
}
