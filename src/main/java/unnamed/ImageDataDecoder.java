/*
 * Converts between bytes and Base64 text in the standard alphabet: decode gathers 6-bit values
 * into a bit buffer and writes a byte for each full 8 bits, while encode packs each group of up to
 * three bytes into 24 bits and writes four characters, padding with '='.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Base64 for the ad replies' imgData and the photos a form posts.
 */
public final class ImageDataDecoder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Characters outside the alphabet (line breaks, spaces) are skipped; '=' ends the data.
     */
    public static byte[] decode(String s) {
        // Four characters carry three bytes, so this sizes the buffer for the expected output.
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') {
                break;
            }
            int v = ALPHABET.indexOf(c);
            if (v < 0) {
                continue;
            }
            bits = (bits << 6) | v;
            count += 6;
            // Only the low count bits are still pending, so older bits pushed out of the int never
            // matter; for example "TW" gives 12 bits and writes 77.
            if (count >= 8) {
                count -= 8;
                out.write((bits >> count) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            // A missing second or third byte counts as zero bits.
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            sb.append(ALPHABET.charAt((n >> 18) & 63));
            sb.append(ALPHABET.charAt((n >> 12) & 63));
            // For example, one trailing byte gives two characters followed by "==".
            sb.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return sb.toString();
    }
}
