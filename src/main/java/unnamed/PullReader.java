/*
 * Tokenizes an XML document held wholly in memory. open decodes the whole stream into buf, and
 * next() moves pos from tag to tag, setting tagName and the attribute vectors; readText and skip
 * then consume an element's content from its start tag. The state they share is buf/pos/len, the
 * names/values vectors, which are cleared at each tag, and pendingEnd, which makes the call after
 * an empty element's start tag report that element's end tag without reading further. Every call
 * needs open first, and readText and skip expect the reader to sit on a start tag.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Small XML pull tokenizer for ResponseParser. next() returns 2 on a start tag and 3 on an end
 * tag, skipping text, comments, processing instructions, DOCTYPE and CDATA between tags. An
 * empty element gives a start tag and then an end tag. Past the end of the document next()
 * throws.
 */
public final class PullReader {

    /**
     * Name of the last tag reported; on the end tag produced by pendingEnd it still holds the
     * start tag's name, since that path does not change it.
     */
    public String tagName;
    public int attributeCount;

    /**
     * The whole decoded document; pos is the next unread index, and len equals buf.length.
     */
    private char[] buf;
    private int pos;
    private int len;
    /**
     * Parallel lists: index i of names and of values is attribute i of the current start tag.
     */
    private final Vector names = new Vector(4, 4);
    private final Vector values = new Vector(4, 4);
    // set on an empty element's start tag: the following next() gives its end tag
    private boolean pendingEnd;

    public PullReader() {
    }

    /**
     * Reads the whole stream and decodes it with enc.
     */
    public final void open(InputStream in, String enc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        byte[] data = out.toByteArray();
        // Without enc the platform's default encoding decodes the bytes.
        String s = enc != null ? new String(data, 0, data.length, enc) : new String(data, 0, data.length);
        buf = s.toCharArray();
        len = buf.length;
        pos = 0;
        // Resetting everything lets one reader be reused for another document.
        pendingEnd = false;
        tagName = null;
        attributeCount = 0;
    }

    public final int next() throws IOException {
        // The end tag of an empty element is reported without moving pos.
        if (pendingEnd) {
            pendingEnd = false;
            clearAttributes();
            return 3;
        }
        while (true) {
            // Jumping straight to the next '<' is what discards text between tags.
            int lt = indexOf('<', pos);
            if (lt < 0) {
                pos = len;
                throw new IOException("end of document");
            }
            pos = lt;
            // The longer "<!--" and "<![CDATA[" prefixes must be tested before "<!", whose branch
            // only skips to the first '>', which could lie inside a comment or CDATA section.
            if (startsWith("<!--")) {
                pos = skipPast("-->");
            } else if (startsWith("<![CDATA[")) {
                pos = skipPast("]]>");
            } else if (startsWith("<?")) {
                pos = skipPast("?>");
            } else if (startsWith("<!")) {
                pos = skipPast(">");
            } else if (startsWith("</")) {
                int gt = indexOf('>', pos);
                if (gt < 0) throw new IOException("unclosed tag");
                // Trimmed, so "</a >" gives "a".
                tagName = new String(buf, pos + 2, gt - pos - 2).trim();
                clearAttributes();
                pos = gt + 1;
                return 3;
            } else {
                readStartTag();
                return 2;
            }
        }
    }

    public final String attributeName(int i) {
        return (String) names.elementAt(i);
    }

    public final String attributeValue(int i) {
        return (String) values.elementAt(i);
    }

    /**
     * Called on a start tag. Returns the element's text with entities and CDATA decoded and
     * leaves the reader on its end tag. Nested markup is copied raw into the text.
     */
    public final String readText() throws IOException {
        // Kept so that the closing tag can be checked against it.
        String name = tagName;
        StringBuffer sb = new StringBuffer();
        // An empty element has no text; the call consumes its pending end tag.
        if (pendingEnd) {
            pendingEnd = false;
            clearAttributes();
            return "";
        }
        int depth = 0;
        while (true) {
            if (pos >= len) throw new IOException("end of document");
            int lt = indexOf('<', pos);
            if (lt < 0) throw new IOException("end of document");
            // Only text directly inside the element is entity-decoded; nested markup and its text
            // are copied raw. For example, "<b>x &amp; <i>y</i></b>" read on b gives "x &
            // <i>y</i>".
            if (depth == 0) appendDecoded(sb, pos, lt);
            else sb.append(buf, pos, lt - pos);
            pos = lt;
            if (startsWith("<![CDATA[")) {
                int end = skipPast("]]>");
                // pos + 9 is just past "<![CDATA[" and end - 3 is the start of "]]>", so only the
                // content is kept, undecoded, at any depth.
                sb.append(buf, pos + 9, end - 3 - pos - 9);
                pos = end;
            } else if (startsWith("<!--")) {
                pos = skipPast("-->");
            } else if (startsWith("<?")) {
                pos = skipPast("?>");
            } else {
                int gt = indexOf('>', pos);
                if (gt < 0) throw new IOException("unclosed tag");
                if (startsWith("</")) {
                    if (depth == 0) {
                        tagName = new String(buf, pos + 2, gt - pos - 2).trim();
                        if (!tagName.equals(name)) throw new IOException("mismatched </" + tagName + ">");
                        clearAttributes();
                        pos = gt + 1;
                        return sb.toString();
                    }
                    depth--;
                } else if (buf[gt - 1] != '/') {
                    depth++;
                }
                sb.append(buf, pos, gt + 1 - pos);
                pos = gt + 1;
            }
        }
    }

    /**
     * Called on a start tag. Consumes the element and leaves the reader on its end tag.
     */
    public final void skip() throws IOException {
        // depth starts at 1 for the current start tag and changes by one for each start or end
        // tag. An empty child gives both, so on "<a><b/></a>" the counts go 2, 1, 0. On an empty
        // element itself, the pending end tag ends the loop at once.
        int depth = 1;
        while (depth > 0) {
            if (next() == 2) depth++;
            else depth--;
        }
    }

    private void readStartTag() throws IOException {
        clearAttributes();
        int i = pos + 1;
        int start = i;
        while (i < len && !isSpace(buf[i]) && buf[i] != '>' && buf[i] != '/') i++;
        tagName = new String(buf, start, i - start);
        while (true) {
            while (i < len && isSpace(buf[i])) i++;
            if (i >= len) throw new IOException("unclosed tag");
            if (buf[i] == '>') {
                pos = i + 1;
                return;
            }
            // A '/' is taken as the end of a self-closing tag; anything up to the next '>' is
            // skipped.
            if (buf[i] == '/') {
                pendingEnd = true;
                int gt = indexOf('>', i);
                if (gt < 0) throw new IOException("unclosed tag");
                pos = gt + 1;
                attributeCount = names.size();
                return;
            }
            start = i;
            while (i < len && buf[i] != '=' && !isSpace(buf[i]) && buf[i] != '>') i++;
            String attrName = new String(buf, start, i - start);
            while (i < len && isSpace(buf[i])) i++;
            // Every attribute needs an '=' and a quoted value, or the tag is rejected.
            if (i >= len || buf[i] != '=') throw new IOException("attribute without value: " + attrName);
            i++;
            while (i < len && isSpace(buf[i])) i++;
            if (i >= len) throw new IOException("unclosed tag");
            char quote = buf[i];
            if (quote != '"' && quote != '\'') throw new IOException("unquoted attribute: " + attrName);
            // The value runs to the next occurrence of the same quote character, so "a='x\"y'"
            // gives x"y.
            int end = indexOf(quote, i + 1);
            if (end < 0) throw new IOException("unclosed attribute: " + attrName);
            StringBuffer value = new StringBuffer();
            appendDecoded(value, i + 1, end);
            names.addElement(attrName);
            values.addElement(value.toString());
            attributeCount = names.size();
            i = end + 1;
        }
    }

    private void clearAttributes() {
        names.removeAllElements();
        values.removeAllElements();
        attributeCount = 0;
    }

    // decodes the character and predefined entities in buf[from..to)
    private void appendDecoded(StringBuffer sb, int from, int to) {
        int i = from;
        while (i < to) {
            char c = buf[i];
            if (c == '&') {
                // The ';' is searched for up to len, but an entity counts only if it closes before
                // to. Unknown names such as "&nbsp;" leave ch at -1 and are copied literally.
                // "&#65;" and "&#x41;" both give 'A', while a bad number such as "&#xZ;" throws
                // NumberFormatException.
                int semi = indexOf(';', i);
                if (semi > i && semi < to) {
                    String ent = new String(buf, i + 1, semi - i - 1);
                    int ch = -1;
                    if (ent.equals("amp")) ch = '&';
                    else if (ent.equals("lt")) ch = '<';
                    else if (ent.equals("gt")) ch = '>';
                    else if (ent.equals("quot")) ch = '"';
                    else if (ent.equals("apos")) ch = '\'';
                    else if (ent.startsWith("#x") || ent.startsWith("#X")) ch = Integer.parseInt(ent.substring(2), 16);
                    else if (ent.startsWith("#")) ch = Integer.parseInt(ent.substring(1));
                    if (ch >= 0) {
                        sb.append((char) ch);
                        i = semi + 1;
                        continue;
                    }
                }
            }
            sb.append(c);
            i++;
        }
    }

    private int indexOf(char c, int from) {
        for (int i = from; i < len; i++) {
            if (buf[i] == c) return i;
        }
        // -1 when c does not occur between from and the end of the buffer.
        return -1;
    }

    private boolean startsWith(String s) {
        int n = s.length();
        // Guards against reading past the end near the last characters.
        if (pos + n > len) return false;
        for (int i = 0; i < n; i++) {
            if (buf[pos + i] != s.charAt(i)) return false;
        }
        return true;
    }

    // index just past the next occurrence of s from pos
    private int skipPast(String s) throws IOException {
        int n = s.length();
        for (int i = pos; i + n <= len; i++) {
            int k = 0;
            while (k < n && buf[i + k] == s.charAt(k)) k++;
            // Returns the index just after the match, which becomes the new pos.
            if (k == n) return i + n;
        }
        // An unclosed comment, CDATA section or declaration ends the parse with an IOException.
        throw new IOException("unterminated " + s);
    }

    private static boolean isSpace(char c) {
        // Only these four characters count as whitespace in tags.
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }
}
