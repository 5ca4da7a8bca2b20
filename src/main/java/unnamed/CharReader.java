package unnamed;

public class CharReader {
    public char[] source;
    public int position;
    public int length;
    public GlyphSlot[] tokens;
    public byte[] encodedBytes;
    public byte[] decodedBytes;
    public boolean atEnd = false;
    public char current;
    public boolean autoAdvance = true;
    public char previous;
    public int limit;
    public char[] slots = new char[15];

    public CharReader() {
        this.position = 0;
        BaseCanvas.reserve(40000);
    }

    public final void advance() {
        // limit is an inclusive last index. With limit 4, source[0] to source[4] are read, and the
        // next call sets atEnd.
        if (this.position <= this.limit) {
            this.current = this.source[this.position];
            this.position += 1;
        } else {
            this.atEnd = true;
            // After the end, current reads as '\0' on every call, and position no longer advances.
            this.current = '\000';
            return;
        }
    }

    public void reset() {
    }

    public int available2() {
        return 0;
    }
}
