package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Banner ticker: while started, its own thread moves the text left by step pixels every speed
 * milliseconds and paints it into its strip, starting again from the right edge once it has left
 * the strip.
 */
public final class Ticker implements Runnable {
    /**
     * Set while a send runs: the ticker neither moves nor paints.
     */
    public static boolean locked;

    private String text = "";
    private char[] chars = new char[0];
    private int textWidth;
    private int step;
    private int speed;
    private TextStyle style;
    private ListBounds bounds;
    private int offset;
    private Thread thread;
    private BaseCanvas screen;
    private final NativeTextRenderer renderer = NativeTextRenderer.create();

    public final synchronized void setup(String text, int step, int speed, TextStyle style, ListBounds bounds) {
        this.step = step;
        this.speed = speed;
        this.style = style;
        this.bounds = bounds;
        this.text = null;
        setText(text);
    }

    /**
     * A changed text starts again from the right edge.
     */
    public final synchronized void setText(String text) {
        if (text == null) text = "";
        if (text.equals(this.text)) return;
        this.text = text;
        chars = text.toCharArray();
        if (style.mode == 1) {
            renderer.setFont(style.fontSize, style.fontStyle, style.color);
            textWidth = renderer.textWidth(chars, 0, chars.length);
        } else {
            textWidth = Font.getFont(Font.FACE_SYSTEM, style.fontStyle, style.fontSize).stringWidth(text);
        }
        offset = bounds.width;
    }

    public final String getText() {
        return text;
    }

    /**
     * Paints over the screen that is current now, and only while it stays current with no menu open.
     */
    public final synchronized void start() {
        screen = DisplayHost.currentScreen;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final synchronized void stop() {
        thread = null;
    }

    public final void run() {
        Thread self = Thread.currentThread();
        while (thread == self) {
            ListBounds strip = null;
            synchronized (this) {
                if (!locked && chars.length > 0 && DisplayHost.foreground && DisplayHost.currentScreen == screen && !screen.menuShown()) {
                    paint();
                    strip = bounds;
                    offset -= step;
                    if (offset < -textWidth) offset = bounds.width;
                }
            }
            // Outside the lock: the event thread may call stop().
            if (strip != null) {
                DisplayHost.getInstance().flushGraphics(strip.left, strip.top, strip.width, strip.height);
            }
            try {
                Thread.sleep(speed);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    private void paint() {
        Graphics g = BaseCanvas.graphics;
        if (g == null) return;
        int h = bounds.height;
        int y = bounds.top;
        // The lock BaseCanvas.refresh paints under, so the two don't move each other's clip.
        synchronized (screen) {
            g.setClip(bounds.left, y, bounds.width, h);
            g.setColor(bounds.fillColor);
            g.fillRect(bounds.left, y, bounds.width, h);
            int x = bounds.left + offset;
            if (style.mode == 1) {
                renderer.setFont(style.fontSize, style.fontStyle, style.color);
                renderer.drawChars(g, chars, 0, chars.length, x, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
            } else {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, style.fontStyle, style.fontSize));
                g.setColor(style.color);
                g.drawString(text, x, y + (h - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
    }
}
