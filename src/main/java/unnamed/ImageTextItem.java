/*
 * A list row inside a ScrollListView, drawn in one of three ways when it has an image. It can be a
 * framed picture centered in a row as tall as the viewport, a horizontally centered picture, or an
 * icon with wrapped text beside it; with no image it draws its animation if one is set. The owner
 * calls prepareLayout when the row is added, which wraps text rows once through the owner's shared
 * primaryPainter and keeps the lines, line count and height that paintItem reuses. handleAction
 * turns fire keys into a selection callback and up or down keys into scrolling or focus moves.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTextItem extends Component {
  /**
   * Null makes paintItem fall back to the animation instead of any image layout.
   */
  public Image image = null;

  /**
   * Mirrored into focusable; when set, an up or down key first pulls selected up to the focused
   * row before any scroll or focus step.
   */
  public boolean stepsThroughRows;

  /**
   * When set, the row is as tall as the viewport and its image is drawn framed at the viewport's
   * center, whatever the type.
   */
  private boolean centered;

  private Image arrowIcon;

  /**
   * How far this row hung below the viewport bottom at the last down key; an up key that leaves
   * the row scrolls back down by this amount and zeroes it.
   */
  public int overflowPixels;

  public static short TEXT_TYPE = 1;

  public static short IMAGE_TYPE = 2;

  /**
   * TEXT_TYPE or IMAGE_TYPE; any other value with an image and centered unset paints nothing.
   */
  private short type;

  /**
   * Line data returned by the renderer in wrapText and handed back to it on every paint, so text
   * is wrapped only once.
   */
  private Vector wrappedLines = new Vector(1, 1);

  private char[] textChars;

  private int lineCount;

  public String text;

  private Animation animation;

  /**
   * Height starts at the icon height plus 2 px; with no icon it keeps the inherited value until
   * prepareLayout sets it.
   */
  public ImageTextItem(Image icon, boolean selectable, String message,
      int type, boolean horizontallyCentered, String name) {
    this.stepsThroughRows = selectable;
    this.image = icon;
    this.centered = horizontallyCentered;
    this.text = message;
    this.label = name;
    this.type = (short) type;
    if (icon != null) {
      this.height = icon.getHeight() + 2;
    }

    this.arrowIcon = (Image) DisplayHost.images.get("arrow");
    if (this.arrowIcon != null) {
      this.arrowIcon.getWidth();
    }

    this.overflowPixels = 0;
    super.focusable = this.stepsThroughRows;
  }

  /**
   * Needs an owner, since it sets the owner's shared painter's font and bounds before wrapping;
   * only TEXT_TYPE rows get lines and a height. Height is the larger of the icon height and
   * lineCount times the line height, e.g. a 16 px icon and 3 lines of 12 px give 36.
   */
  private void wrapText() {
    this.textChars = this.text.toCharArray();
    super.owner.primaryPainter.setFont(UiLayout.selectorTop.fontSize,
        UiLayout.selectorTop.fontStyle, UiLayout.selectorTop.color);
    TextArea renderer = super.owner.primaryPainter;
    if (this.type == TEXT_TYPE) {
      renderer.setBounds(this.image.getWidth() + 3,
          super.owner.scrollY + this.offsetY,
          super.owner.viewport.width - UiLayout.scrollFrame.margin - 2,
          super.owner.viewport.height);
      this.wrappedLines = renderer.setTextAndGetLines(this.textChars,
          this.textChars.length);
      this.lineCount = renderer.lastLine;
      this.height = this.image.getHeight() > this.lineCount
          * super.owner.primaryPainter.getLineHeight()
              ? this.image.getHeight()
              : this.lineCount * super.owner.primaryPainter.getLineHeight();
    }
  }

  /**
   * Runs from the owner's addItem or insertItem before offsetY is assigned, because the owner adds
   * this height to its running total.
   */
  public final void prepareLayout() {
    if (this.centered) {
      this.height = super.owner.viewport.height;
    }

    // A centered TEXT_TYPE row with text ends up with the wrapped height, not the viewport height,
    // because wrapText runs second.
    if (this.text != null) {
      this.wrapText();
    }
  }

  public final boolean handleAction(int keyCode, boolean entering) {
    if (keyCode == KeyCodes.keyFire || keyCode == KeyCodes.keyAction) {
      if (super.actionHandler != null) {
        super.actionHandler.onItemSelected(this);
      } else if (super.owner.listener != null) {
        super.owner.listener.onItemSelected(this);
      }
    }

    if (keyCode == KeyCodes.keyDown) {
      // Example: scrollY 20, offsetY 180, height 60, viewport top 20 and height 200 put the bottom
      // at 260, so overflowPixels is 40 and the content scrolls up by at most 40.
      if (super.owner.scrollY + this.offsetY
          + this.height > super.owner.viewport.top
              + super.owner.viewport.height) {
        this.overflowPixels = super.owner.scrollY
            + this.offsetY + this.height
            - (super.owner.viewport.top + super.owner.viewport.height);
        if (this.stepsThroughRows && super.owner.focused != super.owner.selected) {
          super.owner.selected = super.owner.focused;
        } else {
          super.owner.scrollUpBy(this.overflowPixels);
        }
      } else if (this.stepsThroughRows && super.owner.focused != super.owner.selected) {
        super.owner.selected = super.owner.focused;
      } else {
        // The next row then receives the down key itself with entering set, so its own rules
        // decide whether to stop, scroll or pass on.
        super.owner.selectNext();
      }
    } else if (keyCode == KeyCodes.keyUp) {
      // Only the top edge is tested, so a tall row starting above the viewport is paged through
      // before focus moves up.
      if (super.owner.scrollY + this.offsetY < super.owner.viewport.top) {
        // scroll up by a page, or back to the top if less than a page is left
        super.owner.scrollY = -super.owner.scrollY > super.owner.viewport.height
            ? super.owner.scrollY + super.owner.viewport.height
            : super.owner.viewport.top;
      } else if (this.stepsThroughRows && super.owner.focused != super.owner.selected) {
        super.owner.selected = super.owner.focused;
      } else {
        // Undo the scroll recorded on the way down before focus moves to the previous row, which
        // then gets its own up key.
        super.owner.scrollDownBy(this.overflowPixels);
        this.overflowPixels = 0;
        super.owner.selectPrevious();
      }
    }

    return false;
  }

  /**
   * index is this row's position, compared with the owner's selected index to draw the highlight;
   * every position uses scrollY + offsetY as the row's screen top.
   */
  public final void paintItem(Graphics graphics, int index) {
    TextArea renderer;
    if (this.image != null) {
      if (this.centered) {
        if (this.centered) {
          graphics.setColor(0);
          // The image centers on this point. The frame around it is drawn with a 5 px margin on
          // each side.
          graphics.drawImage(this.image,
              (super.owner.viewport.width - UiLayout.scrollFrame.margin) / 2,
              super.owner.scrollY + this.offsetY
                  + super.owner.viewport.height / 2,
              Graphics.HCENTER | Graphics.VCENTER);
          // For a 40x30 image centered at x 100, the frame is 50x40 starting at x 75.
          graphics.drawRect(
              (super.owner.viewport.width - UiLayout.scrollFrame.margin) / 2
                  - this.image.getWidth() / 2 - 5,
              super.owner.scrollY + this.offsetY
                  + super.owner.viewport.height / 2 - this.image.getHeight() / 2
                  - 5,
              this.image.getWidth() + 10, this.image.getHeight() + 10);
        }
      } else if (this.type == IMAGE_TYPE) {
        if (index == super.owner.selected) {
          this.image.getWidth();
          graphics.setColor(255);
          // This fill is centered on the full screen width, matching the image below, not on the
          // viewport.
          graphics.fillRect(BaseCanvas.screenWidth / 2 - this.image.getWidth() / 2
              - 2,
              super.owner.scrollY + this.offsetY - 2,
              this.image.getWidth() + 4, this.image.getHeight() + 4);
        }

        // The selection fill above extends 2 px beyond the image on each side.
        graphics.drawImage(this.image, BaseCanvas.screenWidth / 2,
            super.owner.scrollY + this.offsetY,
            Graphics.TOP | Graphics.HCENTER);
      } else if (this.type == TEXT_TYPE) {
        // The font is set again because primaryPainter is shared by every row of the owner.
        super.owner.primaryPainter.setFont(UiLayout.selectorTop.fontSize,
            UiLayout.selectorTop.fontStyle, -15584170);
        renderer = super.owner.primaryPainter;
        if (index == super.owner.selected) {
          graphics.setColor(14609399);
          graphics.fillRect(UiLayout.mainArea.left + 1,
              super.owner.scrollY + this.offsetY - 2,
              super.owner.viewport.width - UiLayout.scrollFrame.margin - 2,
              this.height + 4);
        }

        graphics.drawImage(this.image,
            UiLayout.mainArea.left + 3,
            super.owner.scrollY + this.offsetY, Graphics.TOP | Graphics.LEFT);
        // The last bound here is the row's bottom y, where wrapText passed the viewport height;
        // setLines reuses the stored lines so nothing is rewrapped per paint.
        renderer.setBounds(this.image.getWidth() + 3,
            super.owner.scrollY + this.offsetY,
            super.owner.viewport.width - UiLayout.scrollFrame.margin - 2,
            super.owner.scrollY + this.offsetY
                + this.height);
        renderer.setLines(this.textChars, this.wrappedLines, this.lineCount);
        renderer.paint(graphics);
      }
    } else if (this.animation != null) {
      // left is relative to the viewport; mainArea.left is added only when the frame is drawn.
      int left = (super.owner.viewport.width - this.animation.width) / 2;
      int top = super.owner.scrollY + this.offsetY;
      this.animation.start(left, top, 0, true);
      if (this.stepsThroughRows) {
        if (index == super.owner.selected) {
          this.animation.highlighted = true;
        }
      }

      // One frame step per paint, then that frame is drawn.
      this.animation.advance();
      graphics.drawImage(this.animation.frames.getFrame(this.animation.frameIndex),
          UiLayout.mainArea.left + left, top, 0);
    }
  }
}
