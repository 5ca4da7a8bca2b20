/*
 * Keeps rows in a Vector with a running totalHeight, each row's offsetY equal to the sum of the
 * heights before it, and moves the view only by changing scrollY. Keys enter at handleKey, which
 * clamps focus and passes them to the focused or selected row; rows call back into selectNext,
 * selectPrevious, scrollUpBy and scrollDownBy, so scrolling policy is split between this class and
 * each row type. selected is the row that fire acts on and that rows highlight, while focused is
 * the row receiving up and down keys. paint clips to the viewport and paints only overlapping
 * rows, then a proportional scroll bar and an optional caption.
 */
package unnamed;

import java.util.Vector;

/**
 * A vertical list of Component rows drawn inside a viewport. Each row stores its offsetY within
 * the content, and its screen y is scrollY + offsetY. scrollY equals viewport.top when unscrolled
 * and goes down as the content moves up.
 */
public class ScrollListView extends BaseCanvas {
  /**
   * Scratch references reused by getItem, paint and the scans below; they hold whichever row was
   * last looked at.
   */
  private Object item;

  private Component currentItem;

  public Vector items = new Vector(1, 1);

  /**
   * addItem resets this to 0 on every add.
   */
  public int selected = 0;

  /**
   * Can run ahead of selected; rows that step through rows pull selected up to it on the next key.
   */
  public int focused = 0;

  public int scrollY;

  /**
   * Kept in step by addItem, insertItem and removeItem; drives the scroll limits and the scroll
   * bar.
   */
  public int totalHeight;

  /**
   * Both painters are shared by all rows and rebuilt whenever the viewport changes, so rows set
   * font and bounds before each use.
   */
  public TextArea primaryPainter;

  public TextArea secondaryPainter;

  public ListBounds viewport;

  private String caption = "";

  public boolean captionVisible = false;

  private ListBounds captionArea;

  private TextStyle captionFont;

  public ActionHandler listener;

  /**
   * Set when an up key leaves the first row of an unscrolled list with wrapAround on; paint then
   * outlines the banner bar.
   */
  public boolean headerFocused;

  private boolean wrapAround;

  private boolean wrapPending;

  public static int rowGap;

  public static int rowHeight;

  public static int spacing;

  public static int padding;

  public ScrollListView(String canvasTitle) {
    super(canvasTitle);
    this.setViewport(null);
    // Starting at viewport.top puts the first row's top at the viewport's top edge.
    this.scrollY = this.viewport.top;
  }

  public ScrollListView(String canvasTitle, ListBounds bounds) {
    super(canvasTitle);
    this.setViewport(bounds);
    this.scrollY = this.viewport.top;
  }

  /**
   * Null falls back to UiLayout.mainArea, and painters are built 1 px narrower than the viewport.
   * rowGap and rowHeight are static, so every instance sees the reset; scrollY is not touched
   * here.
   */
  public final void setViewport(ListBounds bounds) {
    ListBounds boundsOrDefault;
    if (bounds == null) {
      boundsOrDefault = UiLayout.mainArea;
    } else {
      boundsOrDefault = bounds;
    }

    this.viewport = boundsOrDefault;
    this.primaryPainter = new TextArea(this.viewport.left, this.viewport.top,
        this.viewport.width - 1, this.viewport.height,
        UiLayout.selectorTop.mode);
    this.secondaryPainter = new TextArea(this.viewport.left, this.viewport.top,
        this.viewport.width - 1, this.viewport.height,
        UiLayout.selectorBottom.mode);
    rowGap = 20;
    rowHeight = 18;
  }

  /**
   * prepareLayout runs after owner is set, since rows measure with the owner's painter and
   * viewport. offsetY is taken from totalHeight, so rows of 30 and 20 get offsetY 0 and 30 and a
   * total of 50.
   */
  public final void addItem(Component item) {
    item.owner = this;
    if (item.owner == null) {
      return;
    }

    item.prepareLayout();
    item.offsetY = this.totalHeight;
    this.totalHeight += item.height;
    this.items.addElement(item);
    this.selected = 0;
  }

  /**
   * position must be an existing index, as elementAt throws otherwise, so this cannot append or
   * fill an empty list. The new row takes the old occupant's offsetY and each later row shifts
   * down by its height; selected and focused are not adjusted.
   */
  public final void insertItem(Component item, int position) {
    item.owner = this;
    int baseY = ((Component) this.items.elementAt(position)).offsetY;
    item.prepareLayout();
    item.offsetY = baseY;
    this.items.insertElementAt(item, position);

    for (int i = position + 1; i < this.items.size(); i++) {
      ((Component) this.items.elementAt(i)).offsetY += item.height;
    }

    this.totalHeight += item.height;
  }

  /**
   * Later rows shift up by the removed height; selected, focused and scrollY are left as they
   * were, and handleKey later clamps focused into range.
   */
  public final void removeItem(int position) {
    int removedHeight = ((Component) this.items.elementAt(position)).height;
    this.items.removeElementAt(position);

    for (int i = position; i < this.items.size(); i++) {
      ((Component) this.items.elementAt(i)).offsetY -= removedHeight;
    }

    this.totalHeight -= removedHeight;
  }

  public final void removeAllItems() {
    this.items.removeAllElements();
    this.selected = 0;
    this.focused = 0;
    this.scrollY = this.viewport.top;
    this.totalHeight = 0;
  }

  /**
   * Example with viewport.top 20, height 200, scrollY -60 and offsetY 50: absoluteY is -10, which is
   * above the top, so scrollY becomes -30 and the row lands at y 20. A row below the viewport is
   * scrolled until its bottom meets the viewport bottom.
   */
  public final void scrollToItem(int itemIndex) {
    if (itemIndex >= this.items.size() || itemIndex < 0) {
      return;
    }

    this.selected = itemIndex;
    this.focused = itemIndex;
    Component targetItem = this.getItem(itemIndex);
    int absoluteY = this.scrollY + targetItem.offsetY;
    if (absoluteY < this.viewport.top) {
      this.scrollY += this.viewport.top - absoluteY;
    } else if (absoluteY > this.viewport.top + this.viewport.height) {
      this.scrollY -= absoluteY
          - (this.viewport.top + this.viewport.height - targetItem.height);
    } else if (absoluteY + targetItem.height > this.viewport.top
        + this.viewport.height && targetItem.height <= this.viewport.height) {
      // Row partly below and no taller than the viewport: scroll just enough to show its bottom.
      this.scrollY -= absoluteY + targetItem.height
          - (this.viewport.top + this.viewport.height);
    } else if (absoluteY + targetItem.height > this.viewport.top
        + this.viewport.height && targetItem.height > this.viewport.height) {
      // Row taller than the viewport: align its top with the viewport top instead.
      this.scrollY -= absoluteY - this.viewport.top;
    }
  }

  public final int indexOfItem(Component item) {
    return this.items.indexOf(item);
  }

  /**
   * On an empty list the clamps leave focused at -1 and the method returns before any row or
   * refresh. Down from the header only leaves it without moving any row. Keys other than clear,
   * fire, action, up and down go to the selected row, and every handled key ends with refresh.
   */
  public synchronized void handleKey(int keyCode) {
    if (this.focused < 0) {
      this.focused = 0;
    }

    if (this.focused >= this.items.size()) {
      this.focused = this.items.size() - 1;
    }

    if (this.items.size() <= 0) {
      return;
    }

    if (keyCode == KeyCodes.keyClear || keyCode == KeyCodes.keyFire
        || keyCode == KeyCodes.keyAction) {
      if (this.selected >= 0 && this.selected < this.items.size()) {
        this.getItem(this.selected).handleAction(keyCode, false);
      }
    } else if (keyCode == KeyCodes.keyDown) {
      if (this.wrapAround && this.headerFocused) {
        this.headerFocused = false;
        wrapPending = true;
      } else {
        this.getItem(this.focused).handleAction(keyCode, false);
      }
    } else if (keyCode == KeyCodes.keyUp) {
      if (this.wrapAround && this.focused == 0 && this.scrollY == this.viewport.top
          && !this.headerFocused) {
        this.headerFocused = true;
      } else {
        this.getItem(this.focused).handleAction(KeyCodes.keyUp, false);
      }
    } else if (this.selected >= 0 && this.selected < this.items.size()) {
      this.getItem(this.selected).handleAction(keyCode, false);
    }

    this.refresh();
  }

  /**
   * On the last row nothing happens; otherwise the new focused row gets a down key with entering
   * true and decides whether to scroll itself in or take the selection.
   */
  public final void selectNext() {
    if (this.focused < this.items.size() - 1) {
      ++this.focused;
      this.getItem(this.focused).handleAction(KeyCodes.keyDown, true);
    }
  }

  public final void selectPrevious() {
    if (this.focused > 0) {
      --this.focused;
      this.getItem(this.focused).handleAction(KeyCodes.keyUp, true);
    }
  }

  /**
   * Also leaves the row in the item and currentItem scratch fields.
   */
  public final Component getItem(int index) {
    this.item = this.items.elementAt(index);
    this.currentItem = (Component) this.item;
    return this.currentItem;
  }

  public final void onTick(int tickCount) {
  }

  public synchronized void paint() {
    int index;
    if (this.headerFocused) {
      BaseCanvas.graphics.setColor(-16776961);
      BaseCanvas.graphics.drawRect(0, 0, BaseCanvas.screenWidth - 1,
          UiLayout.bannerBar.height - 1);
      BaseCanvas.graphics.drawRect(1, 1, BaseCanvas.screenWidth - 3,
          UiLayout.bannerBar.height - 3);
    }

    BaseCanvas.graphics.setClip(this.viewport.left, this.viewport.top,
        this.viewport.width, this.viewport.height);
    // filled picks a rounded, bordered box styled by the viewport; otherwise the plain area is
    // drawn.
    if (this.viewport.filled) {
      BaseCanvas.drawBox(BaseCanvas.graphics, this.viewport.left, this.viewport.top,
          this.viewport.width, this.viewport.height, this.viewport.arcWidth,
          this.viewport.arcHeight, this.viewport.borderColor, this.viewport.borderWidth,
          this.viewport.fillColor, this.viewport.filled);
    } else {
      BaseCanvas.drawArea(this.viewport.left, this.viewport.top,
          this.viewport.width, this.viewport.height);
    }

    if (this.items.size() != 0) {
      for (index = 0; index < this.items.size(); ++index) {
        this.item = this.items.elementAt(index);
        this.currentItem = (Component) this.item;
        // only items that overlap the viewport are painted
        if (this.currentItem.offsetY + this.scrollY
            + this.currentItem.height > this.viewport.top
            && this.scrollY + this.currentItem.offsetY < this.viewport.top
                + this.viewport.height) {
          this.currentItem.paintItem(BaseCanvas.graphics, index);
        }
      }

      // Example: top 20, height 200, total 800, scrollY -180 give offset 200, thumbTop 50 and
      // thumbBottom 100, so a 50 px thumb at y 70.
      if (this.viewport.height < this.totalHeight) {
        // scroll bar thumb proportional to the visible part of the content
        index = this.scrollY < this.viewport.top ? this.viewport.top
            - this.scrollY : -this.viewport.top + this.scrollY;
        int thumbTop = index * this.viewport.height / this.totalHeight;
        int thumbBottom = (this.viewport.height + index)
            * this.viewport.height / this.totalHeight;
        // The values are written into the shared UiLayout.scrollFrame before drawing.
        UiLayout.scrollFrame.thumbY = this.viewport.top + thumbTop;
        UiLayout.scrollFrame.thumbHeight = thumbBottom - thumbTop;
        UiLayout.scrollFrame.trackHeight = this.viewport.height;
        drawScrollBar(this.viewport, UiLayout.scrollFrame);
      }

      // Drawn last, over the rows, and only for a non-empty list.
      if (this.captionVisible && this.captionArea != null
          && this.captionFont != null) {
        this.drawCaption(this.caption, this.captionArea, this.captionFont);
      }
    }

    // Restores the full-screen clip so drawing after this call is not cut to the list.
    BaseCanvas.graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
  }

  /**
   * True when the content's bottom sits at or above the viewport bottom, so there is nothing more
   * to scroll up.
   */
  public final boolean fitsViewport() {
    return this.scrollY
        + this.totalHeight <= this.viewport.top + this.viewport.height;
  }

  /**
   * Never scrolls past the point where the last row's bottom meets the viewport bottom; 15 px left
   * below and a distance of 40 scrolls 15. When content already ends above the bottom, overscroll
   * is negative and scrollY grows by that gap.
   */
  public final void scrollUpBy(int distance) {
    int overscroll = this.scrollY + this.totalHeight
        - (this.viewport.top + this.viewport.height);
    this.scrollY -= overscroll > distance ? distance : overscroll;
  }

  /**
   * Clamped at viewport.top, so the first row never drops below the viewport top.
   */
  public final void scrollDownBy(int distance) {
    this.scrollY = this.scrollY + distance >= this.viewport.top ? this.viewport.top
        : this.scrollY + distance;
  }

  /**
   * Clears any header focus so toggling never leaves the banner outlined.
   */
  public final void setWrapAround(boolean flag) {
    this.wrapAround = flag;
    this.headerFocused = false;
  }

  /**
   * The loop keeps overwriting, so focused ends on the last row overlapping the viewport, or 0 if
   * none does; selected is not touched.
   */
  public final void updateSelectionFromScroll() {
    int newFocus;
    int i;
    if (this.items.size() != 0) {
      newFocus = 0;

      for (i = 0; i < this.items.size(); ++i) {
        this.item = this.items.elementAt(i);
        this.currentItem = (Component) this.item;
        if (this.currentItem.offsetY + this.scrollY
            + this.currentItem.height > this.viewport.top
            && this.scrollY + this.currentItem.offsetY < this.viewport.top
                + this.viewport.height) {
          newFocus = i;
        }
      }

      this.focused = newFocus;
    }
  }

  /**
   * Drops the selection, the focus and the header focus.
   */
  public final void resetSelection() {
    this.selected = 0;
    this.focused = 0;
    this.headerFocused = false;
  }

  /**
   * Brings the focused row back when it lies wholly outside the viewport, then keeps scrollY
   * within the content, so an empty last row at the viewport's bottom edge scrolls nothing away.
   * The selection is left as it is.
   */
  public final void scrollIntoView() {
    if (this.focused >= 0 && this.focused < this.items.size()) {
      Component c = this.getItem(this.focused);
      int y = this.scrollY + c.offsetY;
      if (y + c.height <= this.viewport.top || y >= this.viewport.top + this.viewport.height) {
        // Puts the row's top at the viewport top; the clamps below may then pull it back.
        this.scrollY += this.viewport.top - y;
      }
    }
    // minY is the lowest scrollY that still fills the viewport: top 20, height 200, total 500 give
    // -280. For content shorter than the viewport minY exceeds top, and the top clamp then leaves
    // scrollY at viewport.top.
    int minY = this.viewport.top + this.viewport.height - this.totalHeight;
    if (this.scrollY < minY) {
      this.scrollY = minY;
    }
    if (this.scrollY > this.viewport.top) {
      this.scrollY = this.viewport.top;
    }
  }

  /**
   * Shows the list as it was left after another screen (camera, gallery, a native screen).
   */
  public final void restoreState() {
    // Correct scrollY first so the repaint uses the fixed offset.
    this.scrollIntoView();
    this.refresh();
  }

  /**
   * Rows are walked from viewport.top without scrollY, as if unscrolled. The bounds are strict, so
   * border pixels match no row, and no match returns 0, the same as the first row.
   */
  public final int itemIndexAt(int y) {
    // Negative y is treated as its absolute value before the walk.
    y = java.lang.Math.abs(y);
    if (this.items.size() > 0) {
      int itemCount = this.items.size();
      int curY = this.viewport.top;

      for (int i = 0; i < itemCount; ++i) {
        this.item = this.items.elementAt(i);
        this.currentItem = (Component) this.item;
        if (y > curY && y < curY + this.currentItem.height) {
          return i;
        }

        curY += this.currentItem.height;
      }
    }

    return 0;
  }
}
