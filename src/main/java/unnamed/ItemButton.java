package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An ad slot: text or image content, its actions, beacon and the state the tracker and the
 * reader keep for it.
 */
public final class ItemButton {

    // 1 = text, 2 = image, 4 = nothing to show
    public int kind;
    public String text;
    // 0 = top (p1), 1 = middle (p2), 2 = bottom (p3)
    public int slot;
    public int width;
    public int height;
    public String altText;

    // image URL, raw bytes until the tracker decodes them, decoded image or animation
    public String imageLink;
    public byte[] data;
    public Image image;
    public Animation animation;
    public Image defaultImage;

    // <a> keys (first attribute) and texts, filled in document order
    public String[] actionKeys = new String[4];
    public String[] targets = new String[4];
    // <landingUrl>
    public String landingUrl;
    public DataBlock popup;
    public String beacon;

    // 1 = beacon requested
    public int state;
    // @span: pings (one a second) the slot is kept before the tracker asks for a new one
    public int ttl;
    public int bubbleHeight;
    public int textHeight;

    public static int parsePosition(String value) {
        return Integer.parseInt(value.trim());
    }

    public static int parseType(String value) {
        return Integer.parseInt(value.trim());
    }

    /**
     * Slot 0 is "p1", slot 1 "p2".
     */
    public static String keyFor(int slot) {
        return "p" + (slot + 1);
    }
}
