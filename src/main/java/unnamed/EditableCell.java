package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A button row: a label in a box that fires the list's listener. tag is a free integer the form
 * uses to find its item.
 */
public final class EditableCell extends Component {
    private String text;
    public int tag;
    private int padding;
    private boolean centered;

    /**
     * padding is the space above and below the label; centered 1 centres the label, 0 puts it
     * at the left. value, style and flags are not used.
     */
    public EditableCell(String text, String value, int style, int padding, int centered, int flags) {
        this.text = text;
        this.padding = padding;
        this.centered = centered == 1;
        this.focusable = true;
    }

    public final String getText() {
        return this.text;
    }

    public final void prepareLayout() {
        this.height = UiLayout.selectorTop.lineHeight + 2 * this.padding;
    }

    /**
     * Fire goes to the row's own handler, else the list's listener. Entering selects the row and
     * scrolls it fully into view; up and down move on.
     */
    public final boolean handleAction(int keyCode, boolean entering) {
        ScrollListView o = this.owner;
        if (keyCode == KeyCodes.keyFire || keyCode == KeyCodes.keyAction) {
            if (this.actionHandler != null) {
                this.actionHandler.onItemSelected(this);
            } else if (o.listener != null) {
                o.listener.onItemSelected(this);
            }
            return true;
        }
        if (entering) {
            o.selected = o.focused;
            int bottom = o.scrollY + this.offsetY + this.height - (o.viewport.top + o.viewport.height);
            if (bottom > 0) {
                o.scrollY -= bottom;
            }
            int top = o.viewport.top - (o.scrollY + this.offsetY);
            if (top > 0) {
                o.scrollY += top;
            }
            return true;
        }
        if (keyCode == KeyCodes.keyDown) {
            o.selectNext();
        } else if (keyCode == KeyCodes.keyUp) {
            o.selectPrevious();
        }
        return false;
    }

    public final void paintItem(Graphics g, int index) {
        ListBounds v = this.owner.viewport;
        boolean picked = index == this.owner.selected;
        int y = this.owner.scrollY + this.offsetY + this.padding / 2;
        int h = this.height - this.padding;
        int w = v.width - UiLayout.scrollFrame.width - 8;
        ListBounds b = UiLayout.inputBar;
        if (picked) {
            BaseCanvas.drawBox(g, v.left + 3, y, w, h, 7, 7, 0xFF0D62CC, 2, b.fillColor, true, b.fillEnd);
        } else {
            BaseCanvas.drawBox(g, v.left + 3, y, w, h, 7, 7, b.borderColor, b.borderWidth, b.fillColor, true);
        }
        TextStyle s = UiLayout.selectorTop;
        String t = this.text != null ? this.text : "";
        int x = this.centered ? v.left + 3 + w / 2 : v.left + 3 + s.left + 4;
        BaseCanvas.drawText(t, 0, t.length(), x, y + h / 2, s.mode, s.fontSize, picked ? 1 : s.fontStyle, -1,
                picked ? 0xFF0D62CC : s.color, w - 8, s.lineGap, (this.centered ? Graphics.HCENTER : Graphics.LEFT) | Graphics.VCENTER);
    }
}
