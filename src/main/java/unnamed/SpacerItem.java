package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Invisible fixed-height gap in a scroll view; it still takes part in key navigation.
 */
public final class SpacerItem extends Component
{
    /**
     * Creates an invisible component of a fixed height, used as a vertical gap in scroll views.
     * <p>
     * @param height Pixel height of the spacer.
     */
    public SpacerItem(int height)
    {
        this.height = height;
    }

    public final void paintItem(Graphics g, int index)
    {
    }

    /**
     * Scrolls the owner by the spacer's height when it lies outside the visible area and moves
     * the selection to the neighbouring item.
     * <p>
     * @param keyCode Semantic key code.
     * @return Always true, indicating the key was consumed.
     */
    public final boolean handleAction(int keyCode, boolean entering)
    {
        if (keyCode == KeyCodes.keyDown) {
            // Moving down while the spacer reaches past the viewport bottom scrolls by its height
            // before selecting the next item.
            if (this.owner.scrollY + this.offsetY + this.height >= this.owner.viewport.top + this.owner.viewport.height) {
                this.owner.scrollUpBy(this.height);
                this.owner.selectNext();
            } else {
                this.owner.selectNext();
            }
        } else if (keyCode == KeyCodes.keyUp) {
            // Moving up scrolls back only when the spacer lies entirely above the viewport top.
            if (this.owner.scrollY + this.offsetY + this.height <= this.owner.viewport.top) {
                this.owner.scrollDownBy(this.height);
            }

            this.owner.selectPrevious();
        }

        // Always consumes the key, unlike HtmlTable, which returns false.
        return true;
    }

    public final void prepareLayout()
    {
    }
}
