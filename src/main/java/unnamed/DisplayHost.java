package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Singleton full-screen canvas that switches between BaseCanvas screens and forwards keys to the
 * current one.
 */
public final class DisplayHost extends GameCanvas implements UiLayout {
    public static Display display;
    private static DisplayHost instance;
    private Graphics graphics;
    public static BaseCanvas currentScreen;
    public static BaseCanvas mainScreen;
    public static Hashtable images;
    public static boolean foreground;
    /** Set at start too: the start is the user's first activity (Tracker pings, RefreshTask reloads). */
    public static long lastKeyTime = System.currentTimeMillis();
    /** The thread that delivers keys and serial calls (BaseCanvas.refresh paints there). */
    public static Thread eventThread;
    /** What was current when the last Displayable was set: where an alert set then returns. */
    private static Displayable alertReturn;
    /** The Alert last set over another screen. */
    private static Alert pendingAlert;
    
    private DisplayHost() {
        super(false);
        this.setFullScreenMode(true);
        images = new Hashtable();
        this.loadImages();
        // Images used directly are moved out of the table into BaseCanvas statics. The others are
        // just dropped.
        BaseCanvas.alertGauge1 = (Image) DisplayHost.images.remove("alertguage1");
        BaseCanvas.alertGauge2 = (Image) DisplayHost.images.remove("alertguage2");
        BaseCanvas.backIcon = (Image) DisplayHost.images.remove("back");
        DisplayHost.images.remove("gridselect");
        DisplayHost.images.remove("gridunselect");
        BaseCanvas.listHighlight = (Image) DisplayHost.images.remove("listHlt11");
        DisplayHost.images.remove("listHlt12");
        DisplayHost.images.remove("listHlt21");
        DisplayHost.images.remove("listHlt22");
        BaseCanvas.checkboxIcon = (Image) DisplayHost.images.remove("checkbox");
        BaseCanvas.radioIcon = (Image) DisplayHost.images.remove("radio");
        // Fixed at 240x320. Width 240 selects the 24 px grid offset in MultiTapField.
        BaseCanvas.screenWidth = 240;
        BaseCanvas.screenHeight = 320;
        new Vector(1, 1);
    }
    
    public static DisplayHost getInstance() {
        if (DisplayHost.instance == null) {
            DisplayHost.instance = new DisplayHost();
            // KeyCodes is built once, together with the first instance.
            new KeyCodes();
        }
        return DisplayHost.instance;
    }
    
    public final Graphics canvasGraphics() {
        if (this.graphics == null) {
            this.graphics = this.getGraphics();
        }
        // A string literal is interned, so any code locking on the same literal shares this lock.
        synchronized ("Eterno") {
            // The clip is reset to the full screen on every call, because callers may have
            // narrowed it on the shared Graphics.
            this.graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        return this.graphics;
    }
    
    /**
     * Puts what was drawn on canvasGraphics on the screen.
     */
    public static void flush() {
        getInstance().flushGraphics();
    }

    /**
     * Shows the back buffer without waiting. MicroEmulator's flushGraphics waits until its event
     * thread has painted, and the app flushes from other threads holding locks that thread takes
     * (show's "Infotech", a screen being painted), which hung the emulator.
     */
    public final void flushGraphics() {
        repaint();
    }

    public final void flushGraphics(int x, int y, int width, int height) {
        repaint(x, y, width, height);
    }
    
    public final int getClipHeight() {
        return this.getGraphics().getClipHeight();
    }
    
    public final void show(final BaseCanvas screen) {
        // Same lock as dispatchKey, so a screen switch and key delivery never interleave.
        synchronized ("Infotech") {
            if (!DisplayHost.foreground) {
                DisplayHost.display.setCurrent(this);
            }
            // A new or not-ready screen is switched in. Showing the same ready screen again only
            // repaints it.
            if (DisplayHost.currentScreen == null || DisplayHost.currentScreen != screen || !DisplayHost.currentScreen.ready) {
                MessageAlert modalAlert = null;
                if (DisplayHost.currentScreen instanceof MessageAlert) {
                    final MessageAlert shownAlert;
                    if ((shownAlert = (MessageAlert)DisplayHost.currentScreen).modal) {
                        modalAlert = shownAlert;
                    }
                }
                setScreen(screen);
                // A modal alert that was showing is put back on top of the new screen.
                if (modalAlert != null) {
                    setScreen(modalAlert);
                }
            }
            else {
                DisplayHost.currentScreen.refresh();
            }
        }
    }
    
    private static void setScreen(final BaseCanvas screen) {
        // Alerts never become mainScreen, so it always holds the screen under an alert.
        if (!(screen instanceof MessageAlert)) {
            DisplayHost.mainScreen = screen;
        }
        if (DisplayHost.currentScreen != null) {
            DisplayHost.currentScreen.setActive(false);
            DisplayHost.currentScreen.setPaused(false);
            // When one alert replaces another, mainScreen is briefly activated to repaint beneath
            // the new alert.
            if (DisplayHost.currentScreen instanceof MessageAlert && screen instanceof MessageAlert) {
                DisplayHost.mainScreen.setActive(true);
                DisplayHost.mainScreen.refresh();
                DisplayHost.mainScreen.setActive(false);
            }
        }
        DisplayHost.currentScreen = screen;
        DisplayHost.currentScreen.setActive(true);
        DisplayHost.currentScreen.setFocused(false);
        DisplayHost.currentScreen.refresh();
    }
    
    public static void setDisplayable(final Displayable displayable) {
        if (DisplayHost.currentScreen != null) {
            // Deactivates the current screen before the display goes to another Displayable.
            DisplayHost.currentScreen.setActive(false);
        }
        if (displayable instanceof Alert && DisplayHost.pendingAlert != null && DisplayHost.display.getCurrent() != DisplayHost.pendingAlert) {
            // The alert set before is not shown yet (MicroEmulator shows it on its event thread):
            // this one waits for it there, so that it goes over it.
            DisplayHost.pendingAlert = null;
            DisplayHost.display.callSerially(new Runnable() {
                public void run() {
                    setDisplayable(displayable);
                }
            });
            return;
        }
        final Displayable current = DisplayHost.display.getCurrent();
        if (displayable instanceof Alert && current instanceof Alert) {
            // An alert over an alert returns to the screen beneath the first (MIDP refuses an
            // alert as the next screen; MicroEmulator would bounce between the two).
            DisplayHost.display.setCurrent((Alert)displayable, DisplayHost.alertReturn);
        }
        else {
            DisplayHost.alertReturn = current;
            DisplayHost.pendingAlert = displayable instanceof Alert ? (Alert)displayable : null;
            DisplayHost.display.setCurrent(displayable);
        }
    }
    
    public static BaseCanvas getCurrentScreen() {
        return DisplayHost.currentScreen;
    }
    
    /**
     * Full-screen mode is set again each time the canvas becomes visible.
     */
    public final void showNotify() {
        this.setFullScreenMode(true);
        synchronized (this) {
            DisplayHost.foreground = true;
            if (DisplayHost.currentScreen != null) {
                DisplayHost.currentScreen.setActive(true);
                DisplayHost.currentScreen.setFocused(true);
                DisplayHost.currentScreen.refresh();
            }
        }
    }
    
    public final void hideNotify() {
        // MicroEmulator answers setCurrent of the canvas that is already current with showNotify
        // and then this hideNotify, while the canvas stays shown: that one is not a hide.
        if (this.isShown()) {
            return;
        }
        synchronized (this) {
            DisplayHost.foreground = false;
            if (DisplayHost.currentScreen != null) {
                DisplayHost.currentScreen.setActive(false);
                DisplayHost.currentScreen.setPaused(true);
            }
        }
    }
    
    /**
     * kind is 0 for press, 1 for release and 2 for repeat. Every event updates lastKeyTime, even
     * with no current screen.
     */
    private static void dispatchKey(final int keyCode,final int kind) {
        synchronized ("Infotech") {
            DisplayHost.lastKeyTime = System.currentTimeMillis();
            if (DisplayHost.currentScreen != null) {
                switch (kind) {
                    case 0: {
                        // Pressing '*' flips HttpClient.toggle before the screen sees the key.
                        if (keyCode == Canvas.KEY_STAR) {
                            HttpClient.toggle = !HttpClient.toggle;
                        }
                        DisplayHost.currentScreen.onKeyPressed(keyCode);
                        break;
                    }
                    case 1: {
                        DisplayHost.currentScreen.onKeyReleased(keyCode);
                        break;
                    }
                    case 2: {
                        DisplayHost.currentScreen.onKeyRepeated(keyCode);
                        break;
                    }
                }
            }
        }
    }
    
    public final void keyPressed(final int keyCode) {
        dispatchKey(keyCode, 0);
    }
    
    public final void keyReleased(final int keyCode) {
        dispatchKey(keyCode, 1);
    }
    
    public final void keyRepeated(final int keyCode) {
        dispatchKey(keyCode, 2);
    }
    
    /**
     * IconsInfo.txt holds "offset,length,name," triples. Each one cuts a PNG-style slice out of
     * images.dat. Any exception stops the loop, and images already parsed are kept.
     */
    private void loadImages() {
        try {
            final InputStream dataIn = this.getClass().getResourceAsStream("/images/images.dat");
            final InputStream infoIn = this.getClass().getResourceAsStream("/images/IconsInfo.txt");
            final byte[] data = readAll(dataIn);
            final byte[] infoBytes = readAll(infoIn);
            dataIn.close();
            infoIn.close();
            final String info = new String(infoBytes);
            for (int i = 0; i < info.length(); ++i) {
                final int offsetEnd = info.indexOf(",", i);
                final int lengthEnd = info.indexOf(",", offsetEnd + 1);
                final int nameEnd = info.indexOf(",", lengthEnd + 1);
                final int offset = Integer.parseInt(info.substring(i, offsetEnd));
                final int length = Integer.parseInt(info.substring(offsetEnd + 1, lengthEnd));
                final String name = info.substring(lengthEnd + 1, nameEnd);
                // Jumps to the third comma, and the loop's ++i then steps past it.
                i = nameEnd;
                final Image image = Image.createImage(data, offset, length);
                DisplayHost.images.put(name, image);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * A resource read to its end: in a jar, available() and one read may give only part of it.
     */
    public static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0; ) {
            bytes.write(chunk, 0, n);
        }
        return bytes.toByteArray();
    }

    public final String[] loadText(final String path, int n) {
        String section = null;
        try {
            final InputStream in;
            final byte[] bytes = readAll(in = this.getClass().getResourceAsStream(path));
            final String text = new String(bytes, 0, bytes.length, "UTF-8");
            in.close();
            // The section starts 2 characters after "$" plus n and ends at the next '$'. For n =
            // 3, the text after "$3" is returned, split on CRLF.
            n = text.indexOf("$" + n) + 2;
            section = text.substring(n, text.indexOf("$", n));
        }
        catch (Exception ex) {}
        // On any failure section stays null and null is passed to split.
        return StringUtil.split(section, "\r\n");
    }
}
