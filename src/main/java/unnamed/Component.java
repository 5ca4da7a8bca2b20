package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row of a ScrollListView. Its screen y is owner.scrollY + offsetY, and height must be valid
 * once prepareLayout has run.
 */
public abstract class Component {
    public ScrollListView owner;
    public int height;
    public int offsetY;
    public String label;
    public boolean focusable;
    public ActionHandler actionHandler;
    public boolean fixedSize;
    public boolean needsLayout;

    public abstract void prepareLayout();

    /**
     * entering is true when focus moves onto this row from selectNext or selectPrevious.
     */
    public abstract boolean handleAction(int keyCode, boolean entering);

    public abstract void paintItem(Graphics g, int index);
}
