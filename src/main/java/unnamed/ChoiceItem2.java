/*
 * Draws and drives a checkable list item inside a ScrollListView, made of a wrapped title followed
 * by rows that each carry a box. addItem fills rows, states and wrappedLines together and fixes
 * each row's top and height, so painting only offsets them by the owner's scroll. handleAction
 * moves selectedRow with the up and down keys and scrolls the owner one row at a time to keep the
 * target visible. Past either end it hands focus to the owner's previous or next item, and fire or
 * action toggles the focused row. Layout and painting share the owner's primaryPainter, so each
 * use sets its font and bounds first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceItem2
  extends Component
{
  public String text;
  /**
   * Compared only with Choice.EXCLUSIVE, which gets the exclusive select rules and the image
   * boxes.
   */
  public int mode;
  /**
   * Index of the focused row; while entering, handleAction briefly sets it to -1 or to getCount().
   */
  public int selectedRow = 0;
  public Vector rows = new Vector(1, 1);
  // One entry per row: "1" marks a checked row, "0" an unchecked one
  public Vector states = new Vector(1, 1);
  public int titleHeight;
  private int titleLineCount;
  private Vector wrappedText;
  /**
   * One vector of wrapped lines per row, appended by layoutLine in the same order as rows.
   */
  private Vector wrappedLines = new Vector(1, 1);
  /**
   * When set, row 0 is drawn bold and indented, isSelected reads states one place later, and reset
   * zeroes the height.
   */
  private boolean collapsed;
  private boolean hidden;
  /**
   * True while exclusiveRow is checked as the only checked row in a mode other than EXCLUSIVE.
   */
  public boolean exclusiveChecked;
  public int exclusiveRow = -1;
  
  /**
   * Lays out the title and sets height to the title height, so the first row added starts just below it.
   */
  public ChoiceItem2(String title, int mode, ScrollListView list)
  {
    super.owner = list;
    text = title;
    this.mode = mode;
    collapsed = false;
    hidden = false;
    char[] chars = title.toCharArray();
    // The title is wrapped in bold, the font paintItem draws it in, so the line count here matches
    // what is drawn.
    list.primaryPainter.setFont(UiLayout.selectorTop.fontSize, Font.STYLE_BOLD, UiLayout.selectorTop.color);
    wrappedText = list.primaryPainter.setTextAndGetLines(chars, chars.length);
    // 2 wrapped lines at a 14 px line height give 28.
    titleHeight = (list.primaryPainter.lastLine * list.primaryPainter.getLineHeight());
    titleLineCount = list.primaryPainter.lastLine;
    height = titleHeight;
    needsLayout = true;
  }
  
  /**
   * Rows stack downwards: each row's top is the running height, and height then grows by the row's height.
   */
  public final void addItem(String label, Image image)
  {
    Row row = new Row(this);
    row.text = label;
    rows.addElement(row);
    states.addElement("0");
    // Tops are relative to the item top and include the title: with a 28 px title and rows 19 px
    // high, rows start at 28 and 47.
    row.top = height;
    layoutLine(row);
    height += row.height;
  }
  
  public final int getCount()
  {
    // A collapsed and hidden item reports one row, which limits paintItem's loop and where
    // entering from below puts selectedRow.
    if ((collapsed) && (hidden)) {
      return 1;
    }
    return rows.size();
  }
  
  /**
   * States are compared by reference, so only the literals "1" and "0" may be stored in them.
   * Selecting a checked row unchecks it. In EXCLUSIVE mode the chosen row becomes the only checked one.
   */
  public final void select(int index)
  {
    if (states.elementAt(index) == "1") {
      states.setElementAt("0", index);
    } else {
      // EXCLUSIVE returns here, so the exclusiveRow bookkeeping below applies only to the other
      // modes.
      if (mode == Choice.EXCLUSIVE)
      {
        int i = 0;
        while (i < states.size())
        {
          states.setElementAt("0", i);
          i += 1;
        }
        states.setElementAt("1", index);
        return;
      }
      if (exclusiveChecked)
      {
        states.setElementAt("0", exclusiveRow);
        exclusiveChecked = false;
      }
      states.setElementAt("1", index);
      // Checking exclusiveRow makes it the only checked row, and the next selection clears it
      // first.
      if ((!exclusiveChecked) && (index == exclusiveRow))
      {
        exclusiveChecked = true;
        exclusiveRow = index;
        // index now serves as the loop counter. With states 1,1,0 and exclusiveRow 2, selecting 2
        // leaves 0,0,1.
        index = 0;
        while (index < states.size())
        {
          if (index != exclusiveRow) {
            states.setElementAt("0", index);
          }
          index += 1;
        }
      }
    }
  }
  
  public final int getSelected()
  {
    // indexOf compares with equals and returns the first checked row, or -1 when none is; states
    // 0,1,1 give 1.
    return states.indexOf("1");
  }
  
  public final boolean isSelected(int index)
  {
    // When collapsed the index is shifted by one, so asking for 0 reads the state of row 1.
    if (collapsed)
    {
      if (states.elementAt(index + 1) == "1") {
        return true;
      }
    }
    else if (states.elementAt(index) == "1") {
      return true;
    }
    return false;
  }
  
  public final String getText(int index)
  {
    return ((Row)rows.elementAt(index)).text;
  }
  
  /**
   * The height is built by the constructor and addItem, so nothing is left to lay out.
   */
  public final void prepareLayout()
  {
  }
  
  public final void reset()
  {
    // A collapsed item takes no height; otherwise only the row font is restored on the shared
    // painter.
    if (collapsed)
    {
      titleHeight = 0;
      height = 0;
      return;
    }
    super.owner.primaryPainter.setFont(UiLayout.selectorTop.fontSize, UiLayout.selectorTop.fontStyle, UiLayout.selectorTop.color);
  }
  
  public final boolean handleAction(int key, boolean entering)
  {
    // True only when a row was moved to or toggled; pure scrolling or handing focus on returns
    // false.
    boolean handled = false;
    if ((key != KeyCodes.keyFire) && (key != KeyCodes.keyAction))
    {
      if (key == KeyCodes.keyDown)
      {
        // Entering from above makes this item the owner's selected one, which paintItem compares
        // with itemIndex to draw focus, and turns a selectedRow of 0 into -1 so the step below
        // lands on row 0.
        if (entering)
        {
          if (selectedRow == 0) {
            selectedRow = -1;
          }
          ((ScrollListView)super.owner).selected = ((ScrollListView)super.owner).focused;
        }
        if (selectedRow < rows.size() - 1)
        {
          Row next = (Row)rows.elementAt(selectedRow + 1);
          // The next row fits when its bottom is above the viewport bottom: scrollY -40, offsetY
          // 100, top 60 and rowHeight 20 give 140, less than a bottom of 150, so the row is taken.
          if (((ScrollListView)super.owner).scrollY + offsetY + next.top + ScrollListView.rowHeight < super.owner.viewport.top + super.owner.viewport.height)
          {
            selectedRow += 1;
            handled = true;
          }
          else
          {
            // Scroll one row and try again
            ((ScrollListView)super.owner).scrollY -= ScrollListView.rowHeight;
            if ((((ScrollListView)super.owner).scrollY + offsetY + next.top + ScrollListView.rowHeight < super.owner.viewport.top + super.owner.viewport.height) && (selectedRow < rows.size() - 1))
            {
              selectedRow += 1;
              handled = true;
            }
            else if (selectedRow < 0)
            {
              // A -1 left by entering goes back to row 0 when the scroll did not yet reveal the
              // next row.
              selectedRow = 0;
            }
          }
        }
        else
        {
          // On the last row: scroll down while its bottom is below the viewport, then pass focus
          // to the owner's next item.
          Row current = (Row)rows.elementAt(selectedRow);
          if (((ScrollListView)super.owner).scrollY + offsetY + current.top + current.height > super.owner.viewport.top + super.owner.viewport.height) {
            ((ScrollListView)super.owner).scrollY -= ScrollListView.rowHeight;
          } else {
            super.owner.selectNext();
          }
        }
      }
      else if (key == KeyCodes.keyUp)
      {
        if (entering)
        {
          ((ScrollListView)super.owner).selected = ((ScrollListView)super.owner).focused;
          // One past the last counted row, so the step below lands on the last one.
          selectedRow = getCount();
        }
        if (selectedRow > 0)
        {
          Row previous = (Row)rows.elementAt(selectedRow - 1);
          if (((ScrollListView)super.owner).scrollY + offsetY + previous.top > super.owner.viewport.top)
          {
            selectedRow -= 1;
            handled = true;
          }
          else
          {
            // Scroll one row and try again
            ((ScrollListView)super.owner).scrollY += ScrollListView.rowHeight;
            if (((ScrollListView)super.owner).scrollY + offsetY + previous.top > super.owner.viewport.top)
            {
              // When entering, selectedRow stays at getCount() and the clamp below brings it to
              // the last row.
              if (!entering) {
                selectedRow -= 1;
              }
              handled = true;
            }
            if (selectedRow >= getCount()) {
              selectedRow = getCount() - 1;
            }
          }
        }
        else if (((ScrollListView)super.owner).scrollY + offsetY < super.owner.viewport.top)
        {
          rows.elementAt(0);
          // Both branches equal viewport.top minus (scrollY + offsetY). With a top of 20 and a sum
          // of -30, the list scrolls by 50 and the item top meets the viewport top.
          int offset = ((ScrollListView)super.owner).scrollY + offsetY < 0 ? -(((ScrollListView)super.owner).scrollY + offsetY) + super.owner.viewport.top : super.owner.viewport.top - (((ScrollListView)super.owner).scrollY + offsetY);
          ((ScrollListView)super.owner).scrollY += offset;
        }
        else
        {
          // First row reached with the item top in view, so focus passes to the owner's previous
          // item.
          super.owner.selectPrevious();
        }
      }
    }
    else
    {
      select(selectedRow);
      handled = true;
    }
    return handled;
  }
  
  public final void paintItem(Graphics graphics, int itemIndex)
  {
    int base = offsetY + ((ScrollListView)super.owner).scrollY;
    int arc = 0;
    Image markImage = BaseCanvas.checkboxIcon;
    Image boxImage = BaseCanvas.radioIcon;
    // The title is drawn only when not collapsed, reusing the lines the constructor wrapped.
    if (!collapsed)
    {
      char[] chars = text.toCharArray();
      super.owner.primaryPainter.setFont(UiLayout.selectorTop.fontSize, Font.STYLE_BOLD, UiLayout.selectorTop.color);
      super.owner.primaryPainter.setLines(chars, wrappedText, titleLineCount);
      super.owner.primaryPainter.setBounds(super.owner.viewport.left, base, super.owner.viewport.width - UiLayout.scrollFrame.width - 2, base + titleHeight + super.owner.primaryPainter.getLineHeight());
      super.owner.primaryPainter.paint(graphics);
      super.owner.primaryPainter.setFont(UiLayout.selectorTop.fontSize, UiLayout.selectorTop.fontStyle, UiLayout.selectorTop.color);
    }
    if (mode == Choice.EXCLUSIVE) {
      // EXCLUSIVE mode draws rounded boxes, and the other modes draw square ones.
      arc = ScrollListView.spacing;
    }
    for (int row = 0; row < getCount(); row++)
    {
      Row current = (Row)rows.elementAt(row);
      char[] chars = current.text.toCharArray();
      int rowY = base + current.top;
      int textLeft;
      // Collapsed row 0 is bold and starts one rowHeight right of the viewport left; other rows
      // start at buttonRight.left, the edge layoutLine wrapped them for.
      if ((collapsed) && (row == 0))
      {
        super.owner.primaryPainter.setFont(UiLayout.selectorTop.fontSize, Font.STYLE_BOLD, UiLayout.selectorTop.color);
        super.owner.primaryPainter.setLines(chars, (Vector)wrappedLines.elementAt(row), current.lastLine);
        textLeft = super.owner.viewport.left + ScrollListView.rowHeight;
      }
      else
      {
        super.owner.primaryPainter.setLines(chars, (Vector)wrappedLines.elementAt(row), current.lastLine);
        textLeft = UiLayout.buttonRight.left;
      }
      super.owner.primaryPainter.setBounds(textLeft, rowY, super.owner.viewport.width - UiLayout.scrollFrame.width - 2, rowY + current.height);
      super.owner.primaryPainter.paint(graphics);
      super.owner.primaryPainter.setFont(UiLayout.selectorTop.fontSize, UiLayout.selectorTop.fontStyle, UiLayout.selectorTop.color);
      if ((mode == Choice.EXCLUSIVE) && (boxImage != null))
      {
        // The box image holds three frames side by side: empty, focused, checked
        if ((row == selectedRow) && (itemIndex == ((ScrollListView)super.owner).selected)) {
          // The focused frame is drawn only on the focused row of the owner's selected item.
          graphics.drawRegion(boxImage, ScrollListView.rowHeight, 0, ScrollListView.rowHeight, boxImage.getHeight(), 0, ScrollListView.rowGap, rowY, 0);
        }
        graphics.setColor(-1447710);
        if ((collapsed) && (row == 0)) {
          graphics.fillRoundRect(super.owner.viewport.left + 2, rowY + 2, ScrollListView.rowHeight - 2, ScrollListView.rowHeight - 2, arc, arc);
        } else {
          graphics.drawRegion(boxImage, 0, 0, ScrollListView.rowHeight, boxImage.getHeight(), 0, ScrollListView.rowGap, rowY, 0);
        }
        if (states.elementAt(row) == "1") {
          graphics.drawRegion(boxImage, ScrollListView.rowHeight * 2, 0, ScrollListView.rowHeight, boxImage.getHeight(), 0, ScrollListView.rowGap, rowY, 0);
        }
      }
      else
      {
        // A filled box with an inner fill inset by 2 on the focused row and 1 elsewhere; with
        // rowHeight 20 the inner sides are 16 and 18.
        graphics.setColor(-2479058);
        graphics.fillRoundRect(ScrollListView.rowGap, rowY, ScrollListView.rowHeight, ScrollListView.rowHeight, arc, arc);
        graphics.setColor(-1447710);
        if ((collapsed) && (row == 0)) {
          graphics.fillRoundRect(super.owner.viewport.left + 1, rowY, ScrollListView.rowHeight, ScrollListView.rowHeight, arc, arc);
        } else if ((row == selectedRow) && (itemIndex == ((ScrollListView)super.owner).selected)) {
          graphics.fillRoundRect(ScrollListView.rowGap + 2, rowY + 2, ScrollListView.rowHeight - 4, ScrollListView.rowHeight - 4, arc, arc);
        } else {
          graphics.fillRoundRect(ScrollListView.rowGap + 1, rowY + 1, ScrollListView.rowHeight - 2, ScrollListView.rowHeight - 2, arc, arc);
        }
        if (states.elementAt(row) == "1") {
          // The mark is centred on the middle of the box.
          graphics.drawRegion(markImage, 0, 0, markImage.getWidth(), markImage.getHeight(), 0, ScrollListView.rowGap + (ScrollListView.rowHeight >> 1), rowY + (ScrollListView.rowHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
      }
      // Painting ends below the viewport, but the row that first crosses the bottom is still
      // drawn.
      if (rowY > super.owner.viewport.top + super.owner.viewport.height) {
        return;
      }
    }
  }
  
  private int layoutLine(Row row)
  {
    // Same left edge and width as paintItem uses for ordinary rows, so wrapping matches what is
    // drawn.
    super.owner.primaryPainter.setBounds(UiLayout.buttonRight.left, super.owner.viewport.top, super.owner.viewport.width - UiLayout.scrollFrame.width - 2, super.owner.viewport.height);
    char[] chars = row.text.toCharArray();
    super.owner.primaryPainter.setFont(UiLayout.selectorTop.fontSize, UiLayout.selectorTop.fontStyle, UiLayout.selectorTop.color);
    Vector lines = super.owner.primaryPainter.setTextAndGetLines(chars, chars.length);
    wrappedLines.addElement(lines);
    row.lastLine = super.owner.primaryPainter.lastLine;
    // Lines times line height plus 5: 2 lines of 14 px give 33.
    row.height = (super.owner.primaryPainter.lastLine * super.owner.primaryPainter.getLineHeight() + 5);
    return row.height;
  }
}
