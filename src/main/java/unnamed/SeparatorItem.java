/*
 * Draws a flat colored bar as a list row and, on up or down, passes focus to the neighbouring row,
 * first scrolling by its own height when the bar touches or passes the viewport edge in that
 * direction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends Component {
  private int color;

  /**
   * The extra 2 px leave a gap below the bar, since paintItem fills only height - 2.
   */
  public SeparatorItem(int color, int height) {
    this.color = color;
    this.height = height + 2;
  }

  public final void prepareLayout() {
  }

  public final boolean handleAction(int keyCode, boolean entering) {
    if (keyCode == KeyCodes.keyDown) {
      if (super.owner.scrollY + this.offsetY
          + this.height >= super.owner.viewport.top + super.owner.viewport.height) {
        super.owner.scrollUpBy(this.height);
        super.owner.selectNext();
      } else {
        super.owner.selectNext();
      }
    } else if (keyCode == KeyCodes.keyUp) {
      if (super.owner.scrollY + this.offsetY
          + this.height <= super.owner.viewport.top) {
        super.owner.scrollDownBy(this.height);
      }

      super.owner.selectPrevious();
    }

    return false;
  }

  public final void paintItem(Graphics graphics, int index) {
    // A color of -1 picks the built-in default.
    graphics.setColor(this.color == -1 ? -8357196 : this.color);
    // Width stops short of the scroll bar's width.
    graphics.fillRect(super.owner.viewport.left,
        super.owner.scrollY + this.offsetY,
        super.owner.viewport.width - UiLayout.scrollFrame.width,
        this.height - 2);
  }
}
