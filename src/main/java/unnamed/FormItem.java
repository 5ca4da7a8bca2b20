package unnamed;

import java.util.Vector;

/**
 * One item of a form: a choice, text field, message, image or photo.
 */
public final class FormItem {

    // 1 drop-down, 2 checkboxes, 3 text, 4 alert, 5 error, 6 list, 7 remote image, 8 message,
    // 9 photo, 10 captured image
    public int type;
    public String label;
    public String imageUrl;
    // isDropDown
    public boolean dropDown;
    // isUnicodeEditor
    public boolean unicodeEditor;
    // editType
    public int format;
    public String defaultText;
    // <submit> text and the token in it that the input replaces
    public String template;
    public String token;
    // Attribute options
    public Vector options = new Vector(2, 2);
    public FormButton button;
    public int index;

    public static int parseType(String value) {
        return Integer.parseInt(value.trim());
    }

    public static int parseEditType(String value) {
        return Integer.parseInt(value.trim());
    }
}
