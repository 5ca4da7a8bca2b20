package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of ListItem rows. Mode 0 is one list (tab) of a ChoiceScreen; mode 1 is a popup
 * single-choice list shown as a screen of its own, whose fired row sends okCommand to the owner.
 */
public final class ChoiceList extends ScrollListView implements ActionHandler {
    // Image for rows that have none.
    public static Image defaultIcon;
    // The screen that supplies row images and the loading state (it hides ScrollListView's).
    public ChoiceScreen screen;
    public int mode;
    public boolean showHeader;
    // True when the paper draws with the app's font, so the description uses it too.
    public boolean phoneFont;
    public boolean scrollable;
    public boolean expanded;
    // Shown in place of the rows while the list is empty.
    public String description;
    // List background and popup title colour; the row text and line colours are not used.
    public int background = -1, headerColor = 0xFF000000;

    public ChoiceList(String title, int mode, ListBounds bounds) {
        super(title, bounds != null ? bounds : UiLayout.contentPanel);
        this.mode = mode;
        super.listener = this;
    }

    /**
     * Rows look their image up through this list by their index.
     */
    public final void addItem(ListItem item) {
        item.imageKey = String.valueOf(this.items.size());
        item.imageCache = this;
        addItem((Component) item);
    }

    public final void setColors(int background, int headerColor, int textColor, int lineColor) {
        this.background = background;
        this.headerColor = headerColor;
    }

    /**
     * Moves the list to new bounds; it scrolls back to the top.
     */
    public final void setBounds(ListBounds bounds) {
        setViewport(bounds);
        this.scrollY = this.viewport.top;
    }

    public final void onItemSelected(Component item) {
        if (this.owner == null) {
            return;
        }
        if (this.mode == 1 || this.screen == null) {
            this.owner.onCommand(BaseCanvas.okCommand);
        } else {
            this.owner.onCommand(this.screen._confirmItem);
        }
    }

    public final Image imageFor(String key) {
        if (this.screen == null || key == null) {
            return null;
        }
        return (Image) this.screen.getItemImage(Integer.parseInt(key));
    }

    /**
     * A popup draws no screen header: its title stands above the list.
     */
    public final void paintHeader() {
    }

    public final synchronized void paint() {
        ListBounds v = this.viewport;
        if (this.mode == 1 && this.showHeader && this.title != null) {
            ListBounds h = UiLayout.listHeader;
            TextStyle s = UiLayout.listHeaderText;
            BaseCanvas.drawBox(BaseCanvas.graphics, v.left, v.top - h.height, v.width, h.height, h.arcWidth, h.arcHeight, h.borderColor,
                    h.borderWidth, h.fillColor, true);
            BaseCanvas.drawText(this.title, 0, this.title.length(), v.left + s.left, v.top - h.height / 2, s.mode, s.fontSize, 1, -1,
                    this.headerColor, v.width - 2 * s.left, s.lineGap, Graphics.LEFT | Graphics.VCENTER);
        }
        if (this.items.size() == 0) {
            BaseCanvas.graphics.setColor(this.background);
            BaseCanvas.graphics.fillRect(v.left, v.top, v.width, v.height);
            if (this.description != null && this.description.length() > 0) {
                paintDescription();
            }
            return;
        }
        super.paint();
    }

    /**
     * The description's lines ("\n"-separated) centred at the top of the empty list.
     */
    private void paintDescription() {
        TextStyle s = this.phoneFont ? UiLayout.arrowIcon : UiLayout.hiddenIcon;
        String[] lines = StringUtil.split(this.description, "\n");
        int y = this.viewport.top + 10;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            BaseCanvas.drawText(line, 0, line.length(), this.viewport.left + this.viewport.width / 2, y, s.mode, s.fontSize, s.fontStyle,
                    -1, s.color, this.viewport.width - 2 * s.left, s.lineGap, Graphics.HCENTER | Graphics.TOP);
            y += s.lineHeight;
        }
    }
}
