package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Settings that server replies set and form parsing reads.
 */
public final class ServerSettings {
    /** From a form-popup reply's shareServerUrl. */
    public static String shareServerUrl;

    /**
     * Option actions a form may carry. An option's action names the icon FormScreen shows for it,
     * so the actions allowed are the icon names the app holds.
     */
    public static Vector allowedActions = iconNames();

    private static Vector iconNames() {
        Vector names = new Vector();
        DisplayHost.getInstance();
        Enumeration e = DisplayHost.images.keys();
        while (e.hasMoreElements()) {
            names.addElement(e.nextElement());
        }
        return names;
    }
}
