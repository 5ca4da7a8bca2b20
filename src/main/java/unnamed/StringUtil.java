package unnamed;

import java.util.Vector;

/**
 * String helpers CLDC lacks.
 */
public final class StringUtil {

    /**
     * Splits s at every sep; empty pieces are kept, so line numbers of a text stay indexes. A null
     * s gives an empty array.
     */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, i));
            start = i + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * True for null or a text of only spaces and control characters.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Replaces every occurrence of from; the inserted text is not scanned again.
     */
    public static String replaceAll(String s, String from, String to) {
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) != -1) {
            sb.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /**
     * Trims a search default value and folds line breaks, tabs and repeated spaces to one space.
     */
    public static String normalize(String s) {
        if (s == null) {
            return null;
        }
        s = replaceAll(s.trim(), "\r\n", " ").replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        while (s.indexOf("  ") != -1) {
            s = replaceAll(s, "  ", " ");
        }
        return s;
    }
}
