package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen shown by DisplayHost, the one GameCanvas. It paints into DisplayHost's back buffer
 * (graphics), gets its keys from DisplayHost, and draws a header, its soft-key commands and the
 * Options menu around what paint() draws.
 */
public abstract class BaseCanvas {
    public static int screenWidth, screenHeight;
    public static Graphics graphics;
    public static NativeTextRenderer measurer = NativeTextRenderer.create();
    public static DisplayHost display;
    public static TreeNode okCommand = new TreeNode("OK", null, null, Command.OK, 1);
    public static TreeNode cancelCommand = new TreeNode("Cancel", null, null, Command.CANCEL, 1);
    public static Image alertGauge1, alertGauge2, backIcon, listHighlight, checkboxIcon, radioIcon;
    public static int errorCode = 0;

    public String title;
    public Image titleIcon;
    public KeyCommandListener owner;
    public boolean ready, hidden = true, suspended, layoutDirty;
    public Vector commands = new Vector(1, 1);
    private boolean active;
    // The open Options menu: the entries shown, the index picked and the parent levels.
    private Vector menu;
    private int menuIndex;
    private Vector menuPath = new Vector(1, 1);
    // refresh, run on the event thread; a screen that an alert has covered since is painted
    // beneath it, and the alert again, as DisplayHost.setScreen does
    private final Runnable repaint = new Runnable() {
        public void run() {
            DisplayHost.eventThread = Thread.currentThread();
            BaseCanvas alert = DisplayHost.currentScreen;
            if (!active && DisplayHost.mainScreen == BaseCanvas.this && alert instanceof MessageAlert) {
                setActive(true);
                refresh();
                setActive(false);
                alert.refresh();
            } else {
                refresh();
            }
        }
    };

    public BaseCanvas(String title) {
        this.title = title;
        display = DisplayHost.getInstance();
        graphics = display.canvasGraphics();
    }

    public abstract void paint();

    public void handleKey(int keyCode) {
    }

    public void onShown(boolean restored) {
    }

    public void onPause(boolean platform) {
    }

    public void onResize(int w, int h) {
    }

    /**
     * Soft keys go to the commands (or the open menu); every other key goes to handleKey, and the
     * screen is repainted after it (a no-op once the key has switched screens).
     */
    public void onKeyPressed(int keyCode) {
        if (this.menu != null) {
            menuKey(keyCode);
            return;
        }
        if (keyCode == KeyCodes.keyLeftSoft && softKey(true)) {
            return;
        }
        if (keyCode == KeyCodes.keyRightSoft && softKey(false)) {
            return;
        }
        handleKey(keyCode);
        refresh();
    }

    public void onKeyReleased(int keyCode) {
    }

    /**
     * Holding up or down keeps moving, as repeated presses would.
     */
    public void onKeyRepeated(int keyCode) {
        if (this.menu == null && (keyCode == KeyCodes.keyUp || keyCode == KeyCodes.keyDown)) {
            handleKey(keyCode);
            refresh();
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
        this.hidden = !active;
        if (!active) {
            this.ready = false;
            this.menu = null;
        }
    }

    public final void setPaused(boolean paused) {
        this.suspended = paused;
        onPause(paused);
    }

    /**
     * restored is true when the canvas comes back from a native screen, false when DisplayHost
     * switched this screen in.
     */
    public final void setFocused(boolean restored) {
        this.suspended = false;
        onShown(restored);
    }

    public final void setTitle(String title, Image icon) {
        this.title = title;
        this.titleIcon = icon;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void addNode(TreeNode node) {
        if (!this.commands.contains(node)) {
            this.commands.addElement(node);
        }
    }

    public final void removeNode(TreeNode node) {
        this.commands.removeElement(node);
    }

    /**
     * Paints the whole screen into the back buffer and shows it. Does nothing while the screen is
     * not the active one.
     */
    public final void refresh() {
        // A list screen paints under its lists' locks, which a key holds on the event thread
        // while it waits for other locks (the reader's "Examplesoft"): another thread has such a
        // screen painted there, and never waits for those locks.
        if ((this instanceof ChoiceScreen || this instanceof ScrollListView) && Thread.currentThread() != DisplayHost.eventThread
                && DisplayHost.display != null) {
            if (this.active) {
                DisplayHost.display.callSerially(this.repaint);
            }
            return;
        }
        // The ticker paints under this screen's lock too, so nothing moves the clip while the
        // screen paints. No "Eterno" here: the event thread takes it holding a list's lock.
        synchronized (this) {
            if (!this.active) {
                return;
            }
            graphics = display.canvasGraphics();
            paintHeader();
            paint();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintCommands();
            this.ready = true;
        }
        // No lock is held while flushing. Flushing before the Display has made the canvas current
        // fails in the emulator.
        if (display.isShown()) {
            display.flushGraphics();
        }
    }

    /**
     * The title bar: the title icon (a banner image) or else the title text.
     */
    public void paintHeader() {
        if (this.title == null || this.title.length() == 0) {
            return;
        }
        ListBounds b = UiLayout.bannerBar;
        drawBox(graphics, b.left, b.top, b.width, b.height, b.arcWidth, b.arcHeight, b.borderColor, b.borderWidth, b.fillColor, b.filled);
        if (this.titleIcon != null) {
            graphics.drawImage(this.titleIcon, UiLayout.headerImage.x, UiLayout.headerImage.y, UiLayout.headerImage.anchor);
        } else {
            TextStyle s = UiLayout.titleText;
            drawText(this.title, 0, this.title.length(), b.left + b.width / 2, b.top + b.height / 2, s.mode, s.fontSize, Font.STYLE_BOLD,
                    -1, s.color, b.width - 2 * s.left, s.lineGap, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Back, cancel and exit commands take the right soft key; the first of them wins.
     */
    private TreeNode rightCommand() {
        for (int i = 0; i < this.commands.size(); i++) {
            TreeNode c = (TreeNode) this.commands.elementAt(i);
            if (c.commandType == Command.BACK || c.commandType == Command.CANCEL || c.commandType == Command.EXIT) {
                return c;
            }
        }
        return null;
    }

    private Vector leftCommands() {
        Vector v = new Vector(1, 1);
        TreeNode right = rightCommand();
        for (int i = 0; i < this.commands.size(); i++) {
            if (this.commands.elementAt(i) != right) {
                v.addElement(this.commands.elementAt(i));
            }
        }
        return v;
    }

    public final boolean menuShown() {
        return this.menu != null;
    }

    /**
     * The left (true) or right soft key: fires its command or opens the Options menu. False when
     * the key has no command.
     */
    public final boolean softKey(boolean left) {
        if (!left) {
            TreeNode right = rightCommand();
            if (right == null) {
                return false;
            }
            fireCommand(right);
            return true;
        }
        Vector v = leftCommands();
        if (v.size() == 0) {
            return false;
        }
        if (v.size() == 1) {
            fireCommand((TreeNode) v.elementAt(0));
        } else {
            this.menu = v;
            this.menuIndex = 0;
            this.menuPath.removeAllElements();
            refresh();
        }
        return true;
    }

    private void menuKey(int keyCode) {
        if (keyCode == KeyCodes.keyUp) {
            this.menuIndex = (this.menuIndex + this.menu.size() - 1) % this.menu.size();
        } else if (keyCode == KeyCodes.keyDown) {
            this.menuIndex = (this.menuIndex + 1) % this.menu.size();
        } else if (keyCode == KeyCodes.keyFire || keyCode == KeyCodes.keyAction || keyCode == KeyCodes.keyLeftSoft) {
            TreeNode node = (TreeNode) this.menu.elementAt(this.menuIndex);
            if (node.children != null && node.children.size() > 0) {
                // A node with children opens its submenu.
                this.menuPath.addElement(this.menu);
                this.menu = node.children;
                this.menuIndex = 0;
            } else {
                this.menu = null;
                refresh();
                fireCommand(node);
                return;
            }
        } else if (keyCode == KeyCodes.keyRightSoft || keyCode == KeyCodes.keyClear) {
            if (this.menuPath.size() > 0) {
                this.menu = (Vector) this.menuPath.lastElement();
                this.menuPath.removeElementAt(this.menuPath.size() - 1);
                this.menuIndex = 0;
            } else {
                this.menu = null;
            }
        }
        refresh();
    }

    /**
     * Hands a chosen command to the owner.
     */
    public void fireCommand(TreeNode command) {
        if (this.owner != null) {
            this.owner.onCommand(command);
        }
    }

    private void paintCommands() {
        if (this.commands.size() == 0) {
            return;
        }
        String left = null, right = null;
        if (this.menu != null) {
            left = "Select";
            right = "Back";
        } else {
            Vector v = leftCommands();
            if (v.size() == 1) {
                left = label((TreeNode) v.elementAt(0));
            } else if (v.size() > 1) {
                left = "Options";
            }
            TreeNode r = rightCommand();
            if (r != null) {
                right = label(r);
            }
        }
        ListBounds b = UiLayout.bottomBar;
        drawBox(graphics, b.left, b.top, b.width, b.height, b.arcWidth, b.arcHeight, b.borderColor, b.borderWidth, b.fillColor, b.filled, b.fillEnd);
        TextStyle s = UiLayout.leftSoftKeyText;
        if (left != null) {
            drawText(left, 0, left.length(), b.left + s.left, b.top + b.height / 2, s.mode, s.fontSize, s.fontStyle, -1, s.color,
                    b.width / 2 - s.left, s.lineGap, Graphics.LEFT | Graphics.VCENTER);
        }
        s = UiLayout.rightSoftKeyText;
        if (right != null) {
            drawText(right, 0, right.length(), b.left + b.width - s.left, b.top + b.height / 2, s.mode, s.fontSize, s.fontStyle, -1,
                    s.color, b.width / 2 - s.left, s.lineGap, Graphics.RIGHT | Graphics.VCENTER);
        }
        if (this.menu != null) {
            paintMenu();
        }
    }

    private static String label(TreeNode node) {
        return node.text != null ? node.name + " " + node.text : node.name;
    }

    /**
     * The menu stands on the soft-key bar; it shows as many rows as fit above the header and
     * scrolls to keep the picked row visible.
     */
    private void paintMenu() {
        ListBounds p = UiLayout.menuPanel;
        ListBounds t = UiLayout.menuTab;
        TextStyle s = UiLayout.menuText;
        int lineHeight = s.lineHeight;
        int rows = this.menu.size();
        int maxRows = (UiLayout.bottomBar.top - UiLayout.bannerBar.height) / lineHeight;
        if (rows > maxRows) {
            rows = maxRows;
        }
        int h = rows * lineHeight + 4;
        int y = UiLayout.bottomBar.top - h;
        // As wide as menuPanel, or as the longest label needs, within the screen.
        int w = p.width;
        measurer.setFont(s.fontSize, Font.STYLE_BOLD, s.color);
        for (int i = 0; i < this.menu.size(); i++) {
            char[] c = (label((TreeNode) this.menu.elementAt(i)) + " >").toCharArray();
            int need = (s.mode == 1 ? measurer.textWidth(c, 0, c.length) : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, s.fontSize).charsWidth(c, 0, c.length)) + s.left + 8;
            if (need > w) {
                w = need;
            }
        }
        if (w > screenWidth - 2 * p.left) {
            w = screenWidth - 2 * p.left;
        }
        drawBox(graphics, p.left, y, w, h, p.arcWidth, p.arcHeight, p.borderColor, p.borderWidth, p.fillColor, p.filled);
        int first = this.menuIndex - rows + 1;
        if (first < 0) {
            first = 0;
        }
        for (int i = first; i < first + rows; i++) {
            TreeNode node = (TreeNode) this.menu.elementAt(i);
            int ry = y + 2 + (i - first) * lineHeight;
            boolean picked = i == this.menuIndex;
            if (picked) {
                drawBox(graphics, p.left + 2, ry, w - 4, lineHeight, t.arcWidth, t.arcHeight, t.borderColor, t.borderWidth, t.fillColor,
                        t.filled, t.fillEnd);
            }
            String text = label(node);
            if (node.children != null && node.children.size() > 0) {
                text = text + " >";
            }
            drawText(text, 0, text.length(), p.left + s.left, ry + lineHeight / 2, s.mode, s.fontSize, picked ? Font.STYLE_BOLD : s.fontStyle, -1,
                    picked ? UiLayout.menuPickedText.color : s.color, w - s.left - 4, s.lineGap, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /**
     * Number of characters of s from index from that fit in width with font f. On the last line
     * (last true) room is kept for the ellipsis that ListItem appends; a line stops at a line
     * break when breakAtNewline is set.
     */
    public static int measureChars(char[] s, Font f, int width, int from, boolean last, boolean breakAtNewline) {
        int w = last ? f.charWidth('\u2026') : 0;
        int count = 0;
        for (int i = from; i < s.length; i++) {
            if (breakAtNewline && s[i] == '\n') {
                break;
            }
            w += f.charWidth(s[i]);
            if (w > width) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Frees memory before a large allocation (the font tables).
     */
    public static void reserve(int bytes) {
        System.gc();
    }

    /**
     * A ListBounds-styled box: fill (a vertical gradient to fill2 when it differs and the corners
     * are square) and a border of borderWidth pixels.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int arcWidth, int arcHeight, int border, int borderWidth,
            int fill, boolean filled, int fill2) {
        if (filled) {
            if (fill2 != fill && arcWidth == 0 && h > 1) {
                for (int i = 0; i < h; i++) {
                    g.setColor(blend(fill, fill2, i, h - 1));
                    g.drawLine(x, y + i, x + w - 1, y + i);
                }
            } else {
                g.setColor(fill);
                g.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
            }
        }
        g.setColor(border);
        for (int i = 0; i < borderWidth; i++) {
            g.drawRoundRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, arcWidth, arcHeight);
        }
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h, int arcWidth, int arcHeight, int border, int borderWidth,
            int fill, boolean filled) {
        drawBox(g, x, y, w, h, arcWidth, arcHeight, border, borderWidth, fill, filled, fill);
    }

    private static int blend(int c1, int c2, int i, int n) {
        int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * i / n;
        int gr = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * i / n;
        int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * i / n;
        return (r << 16) | (gr << 8) | b;
    }

    /**
     * The plain (unstyled) background of a list viewport.
     */
    public static void drawArea(int x, int y, int w, int h) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * One line of text with the phone font (mode 0) or the app's renderer (mode 1), cut to
     * maxWidth. A bg other than -1 is filled behind the text, gap pixels wider on each side.
     */
    public static void drawText(String s, int off, int len, int x, int y, int mode, int size, int style, int bg, int color,
            int maxWidth, int gap, int anchor) {
        char[] chars = s.toCharArray();
        Font font = null;
        int w;
        if (mode == 1) {
            measurer.setFont(size, style, color);
            while ((w = measurer.textWidth(chars, off, len)) > maxWidth && len > 0) {
                len--;
            }
        } else {
            font = Font.getFont(Font.FACE_SYSTEM, style, size);
            while ((w = font.charsWidth(chars, off, len)) > maxWidth && len > 0) {
                len--;
            }
        }
        if (bg != -1) {
            int h = mode == 1 ? size : font.getHeight();
            int bx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            int by = (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
            graphics.setColor(bg);
            graphics.fillRect(bx - gap, by - gap, w + 2 * gap, h + 2 * gap);
        }
        if (mode == 1) {
            measurer.drawChars(graphics, chars, off, len, x, y, anchor);
        } else {
            // lcdui text has no VCENTER anchor: it is turned into TOP half a line higher.
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= font.getHeight() / 2;
                anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            }
            graphics.setFont(font);
            graphics.setColor(color);
            graphics.drawChars(chars, off, len, x, y, anchor);
        }
    }

    /**
     * Fills a rectangle with a colour that carries alpha, e.g. to dim the screen under a popup.
     */
    public static void fillColorRect(int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            graphics.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /**
     * The scroll bar right of the viewport: a track line and the thumb ScrollListView placed.
     */
    public final void drawScrollBar(ListBounds viewport, FrameStyle frame) {
        int x = viewport.left + viewport.width - frame.width - frame.margin;
        graphics.setColor(frame.color);
        graphics.drawLine(x + frame.width / 2, viewport.top, x + frame.width / 2, viewport.top + frame.trackHeight - 1);
        graphics.setColor(frame.thumbColor);
        graphics.fillRect(x, frame.thumbY, frame.width, frame.thumbHeight);
    }

    public final void drawCaption(String caption, ListBounds area, TextStyle font) {
        drawBox(graphics, area.left, area.top, area.width, area.height, area.arcWidth, area.arcHeight, area.borderColor, area.borderWidth,
                area.fillColor, area.filled, area.fillEnd);
        drawText(caption, 0, caption.length(), area.left + area.width / 2, area.top + area.height / 2, font.mode, font.fontSize,
                font.fontStyle, -1, font.color, area.width - 2 * font.left, font.lineGap, Graphics.HCENTER | Graphics.VCENTER);
    }
}
