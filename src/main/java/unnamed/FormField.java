package unnamed;

/**
 * A form command: its kind of send ("http", "sendSMS" or a script), the destination and the
 * body template with its token.
 */
public final class FormField {

    // type, e.g. "pos"
    public String type;
    // the menu label
    public String label;
    public String kind;
    public String method;
    public String url;
    public String token;
    public String body;
    public String waitMessage;
    public String prompt;
}
