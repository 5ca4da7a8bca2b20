package unnamed;

/**
 * The button of a text item: sends the typed text on its own.
 */
public final class FormButton {

    public String label;
    public String method;
    public String url;
    public String token;
    public String template;
}
