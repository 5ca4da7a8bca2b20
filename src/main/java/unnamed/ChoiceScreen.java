package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of several ChoiceLists, one per tab: the header, a tab strip (left and right switch
 * tabs) and the current list. Fire on a row sends _confirmItem to the owner.
 */
public class ChoiceScreen extends BaseCanvas {
    public Vector choices = new Vector(1, 1);
    // The entries the tabs stand for (ContentItems), as the model gave them.
    public Vector entries = new Vector(1, 1);
    public int selectedIndex;
    public final TreeNode _confirmItem = new TreeNode("Select", null, null, Command.OK, 1);

    public ChoiceScreen(String title, boolean unused, int unused2) {
        super(title);
    }

    public final void addChoice(ChoiceList list) {
        this.choices.addElement(list);
    }

    /**
     * Takes the model's entries for the tabs and selects the tab of the current category key,
     * else the first.
     */
    public final void setChoices(Vector entries) {
        this.entries = entries;
        this.selectedIndex = 0;
        for (int i = 0; i < entries.size(); i++) {
            Object e = entries.elementAt(i);
            if (e instanceof ContentItem && AppConfig.currentKey != null && AppConfig.currentKey.equals(((ContentItem) e).key)) {
                this.selectedIndex = i;
            }
        }
        setCurrentKey();
    }

    /**
     * Drops the lists and the commands, which the screen then builds again.
     */
    public final void clearChoices() {
        this.choices.removeAllElements();
        this.commands.removeAllElements();
        this.selectedIndex = 0;
    }

    public final void refreshChoices() {
        refresh();
    }

    public final Object getSelectedChoice() {
        return getChoice(this.selectedIndex);
    }

    public final Object getChoice(int index) {
        if (index < 0 || index >= this.choices.size()) {
            return null;
        }
        return this.choices.elementAt(index);
    }

    public final void setChoice(ChoiceList list, int index) {
        this.choices.setElementAt(list, index);
        refresh();
    }

    /**
     * Image of row index of the current list; null draws the default icon.
     */
    public Object getItemImage(int index) {
        return null;
    }

    /**
     * Paints the loading state instead of the list and returns true while loading.
     */
    public boolean paintLoading() {
        return false;
    }

    private void setCurrentKey() {
        if (this.selectedIndex < this.entries.size() && this.entries.elementAt(this.selectedIndex) instanceof ContentItem) {
            AppConfig.currentKey = ((ContentItem) this.entries.elementAt(this.selectedIndex)).key;
        }
    }

    /**
     * Soft keys go through handleKey too, so a subclass sees them before the commands do.
     */
    public void onKeyPressed(int keyCode) {
        if ((keyCode == KeyCodes.keyLeftSoft || keyCode == KeyCodes.keyRightSoft) && !menuShown()) {
            handleKey(keyCode);
        } else {
            super.onKeyPressed(keyCode);
        }
    }

    /**
     * Soft keys go to the commands, left and right switch tabs; the other keys go to the current
     * list.
     */
    public void handleKey(int keyCode) {
        int count = this.choices.size();
        if (keyCode == KeyCodes.keyLeftSoft || keyCode == KeyCodes.keyRightSoft) {
            softKey(keyCode == KeyCodes.keyLeftSoft);
            return;
        } else if ((keyCode == KeyCodes.keyLeft || keyCode == KeyCodes.keyRight) && count > 1) {
            this.selectedIndex = (this.selectedIndex + (keyCode == KeyCodes.keyLeft ? count - 1 : 1)) % count;
            setCurrentKey();
            // Another list is laid out: the subclass drops the old list's requests and loads
            // the new one there.
            onResize(screenWidth, screenHeight);
        } else {
            ChoiceList list = (ChoiceList) getSelectedChoice();
            if (list != null) {
                list.handleKey(keyCode);
            }
        }
    }

    public void paint() {
        // The strips below leave one-pixel gaps, so the whole body is cleared first.
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, UiLayout.bannerBar.height, screenWidth, UiLayout.bottomBar.top - UiLayout.bannerBar.height);
        // The tab strip: the current tab's label between arrows.
        ListBounds b = UiLayout.footerBar;
        BaseCanvas.drawBox(graphics, b.left, b.top, b.width, b.height, b.arcWidth, b.arcHeight, b.borderColor, b.borderWidth, b.fillColor,
                b.filled, b.fillEnd);
        ChoiceList list = (ChoiceList) getSelectedChoice();
        TextStyle s = UiLayout.tabText;
        if (list != null && list.title != null) {
            String label = this.choices.size() > 1 ? "< " + list.title + " >" : list.title;
            drawText(label, 0, label.length(), b.left + b.width / 2, b.top + b.height / 2, s.mode, s.fontSize, s.fontStyle, -1,
                    s.color, b.width - 2 * s.left, s.lineGap, Graphics.HCENTER | Graphics.VCENTER);
        }
        b = UiLayout.bannerFrame;
        BaseCanvas.drawBox(graphics, b.left, b.top, b.width, b.height, b.arcWidth, b.arcHeight, b.borderColor, b.borderWidth, b.fillColor,
                b.filled, b.fillEnd);
        b = UiLayout.contentPanel;
        BaseCanvas.drawBox(graphics, b.left, b.top, b.width, b.height, b.arcWidth, b.arcHeight, b.borderColor, b.borderWidth, b.fillColor,
                b.filled, b.fillEnd);
        if (!paintLoading() && list != null) {
            list.paint();
        }
    }
}
