/*
 * Decodes a GIF byte array into a list of full-size frame images with per-frame delays, then plays
 * them. The constructor runs decode, which walks the blocks, reads control extensions into pending
 * delay, transparency and disposal values, and composites each image block onto one shared ARGB
 * screen via lzw and the colour tables. A snapshot of that screen becomes each frame. After start,
 * a timer asks the current screen to repaint every 100 ms; the painting code calls advance to pick
 * the frame due by elapsed time, and stop cancels the timer.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * An animated ad image: the frames of a GIF, decoded into full-size images. error is 0 when the
 * data decoded, otherwise the caller falls back to Image.createImage. While started, a timer
 * repaints the current screen at each frame's delay; advance() moves to the frame due by time.
 */
public final class Animation {

    /**
     * The decoded frames and their delays in milliseconds.
     */
    public static final class Frames {
        /**
         * Number of filled slots; images and delays beyond it are unused.
         */
        public int count;
        public Image[] images = new Image[4];
        public int[] delays = new int[4];

        public final Image getFrame(int index) {
            return this.images[index];
        }

        final void add(Image image, int delay) {
            // Full arrays double, so capacity goes 4, 8, 16 and both arrays stay the same length.
            if (this.count == this.images.length) {
                Image[] moreImages = new Image[this.count * 2];
                int[] moreDelays = new int[this.count * 2];
                System.arraycopy(this.images, 0, moreImages, 0, this.count);
                System.arraycopy(this.delays, 0, moreDelays, 0, this.count);
                this.images = moreImages;
                this.delays = moreDelays;
            }
            this.images[this.count] = image;
            this.delays[this.count] = delay;
            this.count++;
        }
    }

    public int error;
    public Frames frames = new Frames();
    public int frameIndex;
    public int width, height;
    public boolean highlighted;
    private boolean loop;
    private long frameStart;
    private Timer timer;

    // Decoder state.
    private byte[] data;
    private int pos;

    public Animation(byte[] data) {
        try {
            this.data = data;
            decode();
            // Data that parses but holds no image block gives error 2, distinct from error 1 for
            // malformed input.
            if (this.frames.count == 0) {
                this.error = 2;
            }
        } catch (Exception e) {
            // Truncated data makes u8 read past the array; that exception lands here as error 1.
            this.error = 1;
        }
        // The source bytes are dropped once decoded; only the frame images stay in memory.
        this.data = null;
    }

    /**
     * Starts playing (the caller draws the frame where it wants); a running animation goes on.
     */
    public final void start(int x, int y, int anchor, boolean loop) {
        this.loop = loop;
        // A single frame needs no timer, and a second start keeps the existing one, only updating
        // loop.
        if (this.timer != null || this.frames.count < 2) {
            return;
        }
        this.frameStart = System.currentTimeMillis();
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            public void run() {
                BaseCanvas screen = DisplayHost.currentScreen;
                if (screen != null) {
                    screen.refresh();
                }
            }
        }, 100, 100);
    }

    /**
     * Moves to the frame due by the time passed; without loop it stays on the last frame.
     */
    public final void advance() {
        if (this.frames.count < 2) {
            return;
        }
        long now = System.currentTimeMillis();
        // frameStart is 0 when start never ran (e.g. one frame), so timing begins at the first
        // call.
        if (this.frameStart == 0) {
            this.frameStart = now;
        }
        // Catches up over several frames if painting lagged. It always ends, since every stored
        // delay is at least 20 ms.
        while (now - this.frameStart >= this.frames.delays[this.frameIndex]) {
            if (this.frameIndex == this.frames.count - 1 && !this.loop) {
                return;
            }
            // Adding the delay instead of resetting to now keeps the frame schedule from drifting.
            this.frameStart += this.frames.delays[this.frameIndex];
            this.frameIndex = (this.frameIndex + 1) % this.frames.count;
        }
    }

    public final void stop() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    private int u8() {
        return this.data[this.pos++] & 0xFF;
    }

    private int u16() {
        int v = u8();
        // Little-endian: bytes 0x40 0x01 give 320.
        return v | (u8() << 8);
    }

    private void skipBlocks() {
        int n;
        // Data sub-blocks are length-prefixed; a zero length ends the chain.
        while ((n = u8()) != 0) {
            this.pos += n;
        }
    }

    private int[] colorTable(int size) {
        int[] t = new int[size];
        for (int i = 0; i < size; i++) {
            // Java evaluates left to right, so the three reads take red, green, blue in file
            // order; alpha is forced opaque.
            t[i] = 0xFF000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return t;
    }

    /**
     * GIF87a/89a: each image block is drawn onto the logical screen, honouring transparency and
     * the disposal of the frame before, and the screen is kept as one frame.
     */
    private void decode() {
        if (this.data == null || this.data.length < 13 || this.data[0] != 'G' || this.data[1] != 'I' || this.data[2] != 'F') {
            this.error = 1;
            return;
        }
        // Skips the six-byte signature and version.
        this.pos = 6;
        this.width = u16();
        this.height = u16();
        int packed = u8();
        // Background colour index, unused here.
        u8();
        // Pixel aspect ratio, unused here.
        u8();
        // 2 << n gives 2^(n+1) entries: low bits 7 give 256 colours, 0 give 2.
        int[] global = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : null;
        // Starts all zero, i.e. fully transparent ARGB.
        int[] screen = new int[this.width * this.height];
        int[] saved = null;
        int delay = 100, transparent = -1, disposal = 0;
        int lastX = 0, lastY = 0, lastW = 0, lastH = 0, lastDisposal = 0;
        while (this.pos < this.data.length) {
            int block = u8();
            if (block == 0x3B) {
                break;
            } else if (block == 0x21) {
                int label = u8();
                if (label == 0xF9) {
                    // Extension block size byte.
                    u8();
                    int flags = u8();
                    // The delay is in hundredths of a second; 5 becomes 50 ms.
                    delay = u16() * 10;
                    int transparentIndex = u8();
                    u8();
                    disposal = (flags >> 2) & 7;
                    transparent = (flags & 1) != 0 ? transparentIndex : -1;
                    // Very short delays, such as 0 or 1 (10 ms), become 100 ms.
                    if (delay < 20) {
                        delay = 100;
                    }
                } else {
                    skipBlocks();
                }
            } else if (block == 0x2C) {
                // The previous frame's disposal applies before this one is drawn.
                if (lastDisposal == 2) {
                    // Disposal 2 clears the previous frame's rectangle to transparent, clipped to
                    // the logical screen.
                    for (int j = lastY; j < lastY + lastH && j < this.height; j++) {
                        for (int i = lastX; i < lastX + lastW && i < this.width; i++) {
                            screen[j * this.width + i] = 0;
                        }
                    }
                } else if (lastDisposal == 3 && saved != null) {
                    // Disposal 3 restores the screen as it was before the previous frame was
                    // drawn.
                    System.arraycopy(saved, 0, screen, 0, screen.length);
                }
                int fx = u16(), fy = u16(), fw = u16(), fh = u16();
                int framePacked = u8();
                int[] table = (framePacked & 0x80) != 0 ? colorTable(2 << (framePacked & 7)) : global;
                // The snapshot is taken before drawing, so the next frame's disposal 3 can undo
                // this one.
                if (disposal == 3) {
                    saved = new int[screen.length];
                    System.arraycopy(screen, 0, saved, 0, screen.length);
                }
                byte[] pixels = lzw(fw * fh);
                boolean interlaced = (framePacked & 0x40) != 0;
                for (int r = 0; r < fh; r++) {
                    // Pixel data of interlaced images is stored by pass; r is the stored order,
                    // row is the screen row.
                    int row = interlaced ? interlacedRow(r, fh) : r;
                    int sy = fy + row;
                    if (sy >= this.height) {
                        continue;
                    }
                    for (int c = 0; c < fw; c++) {
                        int index = pixels[r * fw + c] & 0xFF;
                        int sx = fx + c;
                        // Transparent pixels leave the composited screen showing through; indexes
                        // beyond the table are skipped too.
                        if (index != transparent && sx < this.width && index < table.length) {
                            screen[sy * this.width + sx] = table[index];
                        }
                    }
                }
                // screen keeps changing with later frames, so each frame gets its own array.
                int[] copy = new int[screen.length];
                System.arraycopy(screen, 0, copy, 0, screen.length);
                this.frames.add(Image.createRGBImage(copy, this.width, this.height, true), delay);
                lastX = fx;
                lastY = fy;
                lastW = fw;
                lastH = fh;
                lastDisposal = disposal;
                // Control extension values apply to one image only; the next one starts from the
                // defaults.
                delay = 100;
                transparent = -1;
                disposal = 0;
            } else {
                this.error = 1;
                return;
            }
        }
    }

    /**
     * Row of the image for the r-th stored row of an interlaced GIF (passes 8, 8+4, 4+2, 2+1).
     */
    private static int interlacedRow(int r, int h) {
        // With h = 10 the passes hold 2, 1, 2 and 5 rows: 0,8; 4; 2,6; 1,3,5,7,9.
        int n = (h + 7) / 8;
        if (r < n) {
            return r * 8;
        }
        r -= n;
        n = (h + 3) / 8;
        if (r < n) {
            return 4 + r * 8;
        }
        r -= n;
        n = (h + 1) / 4;
        if (r < n) {
            return 2 + r * 4;
        }
        return 1 + (r - n) * 2;
    }

    /**
     * Reads the LZW-coded sub-blocks of one image into count colour indexes.
     */
    private byte[] lzw(int count) {
        int minSize = u8();
        byte[] out = new byte[count];
        // With minSize 8: clear is 256, end is 257, the first free code is 258 and codes start at
        // 9 bits.
        int clear = 1 << minSize, end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        // One slot more than the table holds, as a chain plus the extra first byte can reach 4097.
        byte[] stack = new byte[4097];
        int available = clear + 2, size = minSize + 1, mask = (1 << size) - 1;
        int old = -1, first = 0, bits = 0, datum = 0, n = 0, blockLeft = 0, top = 0;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        while (n < count) {
            if (top == 0) {
                while (bits < size) {
                    if (blockLeft == 0) {
                        blockLeft = u8();
                        if (blockLeft == 0) {
                            // A zero-length sub-block is the terminator, already consumed here, so
                            // the early return skips nothing more.
                            return out;
                        }
                    }
                    // Codes are packed least significant bit first across bytes.
                    datum |= u8() << bits;
                    bits += 8;
                    blockLeft--;
                }
                int code = datum & mask;
                datum >>= size;
                bits -= size;
                if (code == clear) {
                    size = minSize + 1;
                    mask = (1 << size) - 1;
                    available = clear + 2;
                    old = -1;
                    continue;
                }
                if (code == end) {
                    break;
                }
                // The first code after a clear is a plain root, output as is, with no table entry
                // added.
                if (old == -1) {
                    stack[top++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code not yet in the table means the string of old plus its own first byte.
                if (code >= available) {
                    stack[top++] = (byte) first;
                    code = old;
                }
                // Walks the prefix chain back to a root, pushing bytes in reverse; the stack pops
                // them in order.
                while (code >= clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xFF;
                stack[top++] = (byte) first;
                if (available < 4096) {
                    prefix[available] = (short) old;
                    suffix[available] = (byte) first;
                    available++;
                    // When available reaches 1 << size the width grows: size 9, mask 511,
                    // available 512 gives size 10 and mask 1023. Width stops at 12 bits.
                    if ((available & mask) == 0 && available < 4096) {
                        size++;
                        mask += available;
                    }
                }
                old = inCode;
            }
            // One pixel is emitted per pass, so out never exceeds count.
            out[n++] = stack[--top];
        }
        // The rest of the image data is skipped up to its terminator.
        this.pos += blockLeft;
        // Consumes the rest of the current sub-block, then whole sub-blocks to the terminator,
        // leaving pos at the next block.
        skipBlocks();
        return out;
    }
}
