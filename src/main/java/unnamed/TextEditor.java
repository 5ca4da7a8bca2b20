package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen multi-tap editor for an InputItem. The text lives in buffer, a MultiTapField that
 * draws with an lcdui font; the commands go to owner (the InputItem), which hands commitCommand
 * back as Done and passes any other command on to onCommand.
 */
public final class TextEditor extends BaseCanvas {
    public static TreeNode commitCommand = new TreeNode("Done", null, null, Command.OK, 1);
    public boolean multiLine = false;
    public MultiTapField buffer;
    private final TreeNode clearCommand = new TreeNode("Clear", null, null, Command.ITEM, 1);
    private int maxLength;

    /**
     * flags is the field's language index; it becomes the attribute of the typed characters.
     */
    public TextEditor(String title, String text, int flags, int maxLength) {
        super(title);
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The last two arguments are the right and bottom edges; a line above the box shows the
        // input mode.
        this.buffer = new MultiTapField(4, UiLayout.bannerBar.height + small.getHeight() + 4,
            BaseCanvas.screenWidth - 5, UiLayout.bottomBar.top - 4);
        this.buffer.owner = this;
        this.buffer.setMode(KeyCodes.platform, (byte)flags);
        // One slot of the fixed buffer stays free for the shift on insert.
        this.maxLength = maxLength < this.buffer.chars.length ? maxLength : this.buffer.chars.length - 1;
        int length = text.length() < this.maxLength ? text.length() : this.maxLength;
        text.getChars(0, length, this.buffer.chars, 0);
        this.buffer.setCursorPos(length);
        addNode(this.clearCommand);
    }

    public final String getText() {
        return new String(this.buffer.chars, 0, this.buffer.length);
    }

    /**
     * Same order as TextArea.setFont. The buffer draws with an lcdui font, so a pixel size of the
     * app's own font becomes the nearest lcdui size.
     */
    public final void setFont(int size, int style, int color) {
        if (size != Font.SIZE_SMALL && size != Font.SIZE_MEDIUM && size != Font.SIZE_LARGE) {
            size = size < 17 ? Font.SIZE_SMALL : (size > 17 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        }
        this.buffer.setFont(size, style, color);
        this.buffer.setCursorPos(this.buffer.length);
    }

    public final void onCommand(TreeNode command) {
        if (command == this.clearCommand) {
            deleteChar();
        }
    }

    /**
     * A letter still pending is committed first, so Clear removes the letter just typed.
     */
    private void deleteChar() {
        if (this.buffer.lastKey != -1) {
            if (this.buffer.timer != null) {
                this.buffer.timer.cancel();
            }
            this.buffer.commitChar();
        }
        this.buffer.backspace();
        refresh();
    }

    public final void handleKey(int keyCode) {
        this.buffer.setPressedKey(keyCode);
        if (keyCode == KeyCodes.keyBackspace || keyCode == KeyCodes.keyClear) {
            deleteChar();
            return;
        }
        int action = display.getGameAction(keyCode);
        if (this.buffer.length >= this.maxLength && startsChar(keyCode, action)) {
            return;
        }
        this.buffer.handleKey(keyCode, action);
        refresh();
    }

    /**
     * True when the key would add a character rather than replace the pending one.
     */
    private boolean startsChar(int keyCode, int action) {
        if (this.buffer.gridOpen) {
            return action == Canvas.FIRE;
        }
        return ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == this.buffer.symbolKey)
            && (this.buffer.lastKey == -1 || keyCode - Canvas.KEY_NUM0 != this.buffer.lastKey);
    }

    /**
     * Holding the case key switches to numbers and back; other repeats act as the base class
     * does.
     */
    public final void onKeyRepeated(int keyCode) {
        if (keyCode == this.buffer.caseKey) {
            this.buffer.toggleNumeric();
            refresh();
            return;
        }
        super.onKeyRepeated(keyCode);
    }

    public final void paint() {
        Graphics g = BaseCanvas.graphics;
        int top = UiLayout.bannerBar.height;
        g.setColor(0xFFFFFF);
        g.fillRect(0, top, BaseCanvas.screenWidth, UiLayout.bottomBar.top - top);
        if (this.buffer.gridOpen) {
            this.buffer.paintGrid(g);
            return;
        }
        String mode = this.buffer.getModeLabel();
        if (mode != null) {
            Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(small);
            g.setColor(0x000000);
            g.drawString(mode, BaseCanvas.screenWidth - 4, top + 2, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(0x808080);
        g.drawRect(this.buffer.x, this.buffer.y - 2, this.buffer.right - this.buffer.x, this.buffer.bottom - this.buffer.y + 2);
        this.buffer.paintWithCaret(g, true);
    }
}
