package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * {@link Component} that shows a block of wrapped text in a
 * {@link ScrollListView}.
 *
 * <p>Each instance holds the text content, its rendering style, a reference
 * to the <code>TextArea</code> renderer (primary or secondary based on the
 * style's alt‑style flag), and vertical scroll tracking fields.</p>
 */
public final class WrappedTextItem extends Component {

    /** Whether the text style indicates the secondary (alt) renderer. */
    private boolean usesAlternateStyle = true;

    /**
     * Raw text content as a character array.
     * Created from the original String so the renderer can operate on
     * char ranges without additional copying.
     */
    private char[] textChars;

    /** Number of wrapped lines already scrolled past inside this item. */
    private int scrollLines;

    /** Text foreground color. */
    public int color;

    /** The active <code>TextArea</code> used to paint this item's lines. */
    public TextArea renderer;

    /** The original text content as a String. */
    public String text;

    /**
     * Line break data produced by the renderer.
     * Set by {@link #prepareLayout()}; used by
     * {@link #paintItem(javax.microedition.lcdui.Graphics, int)}.
     */
    private Vector lineOffsets;

    /** The <code>TextStyle</code> governing this item's rendering. */
    private TextStyle style;

    /** Height of a single line in pixels (set after line breaking). */
    public int lineHeight;

    /** Whether this item can receive selection focus. */
    private boolean selectable;

    /** Number of wrapped lines (set after line breaking). */
    private int lineCount;

    /** Optional data applied to the native text renderer while laying out and painting. */
    public Vector wrappedLines;

    public static int highlightColor = 0xFF0057A5;

    // ── Constructors ──

    /**
     * Creates a wrapped text item with a color and selectability.
     *
     * @param text      the text content.
     * @param color     the text color.
     * @param selectable whether the item can be selected.
     */
    public WrappedTextItem(String text, int color, boolean selectable) {
        // The alternate-renderer choice comes from the shared selectorTop constant, not from an
        // argument. Every item built this way therefore picks the same renderer and style.
        this.text = text;
        // Null text becomes an empty array, so prepareLayout and getText never see null. The text
        // field itself stays null.
        this.textChars = (text != null) ? text.toCharArray() : new char[0];
        this.color = color;
        this.selectable = selectable;
        this.usesAlternateStyle = (UiLayout.selectorTop.mode != 0);
        this.style = usesAlternateStyle ? UiLayout.selectorBottom : UiLayout.selectorTop;
        this.focusable = selectable;
    }

    /**
     * Creates a wrapped text item with a full {@link TextStyle} and
     * optional selectability.
     *
     * @param text      the text content.
     * @param style     the text style.
     * @param selectable whether the item can be selected.
     */
    public WrappedTextItem(String text, TextStyle style, boolean selectable) {
        this.text = text;
        this.textChars = (text != null) ? text.toCharArray() : new char[0];
        // Only style.mode equal to 1 selects the secondary renderer here. The other constructor
        // instead treats any nonzero selectorTop.mode as alternate.
        this.color = style.color;
        this.style = style;
        this.selectable = selectable;
        this.usesAlternateStyle = (style.mode == 1);
        this.wrappedLines = null;
        this.focusable = selectable;
    }

    /**
     * Returns the text content as a String.
     *
     * @return the text string.
     */
    public final String getText() {
        // Built from textChars, so this returns an empty string when the item was created with
        // null text.
        return new String(textChars);
    }

    // ── Layout ──

    /**
     * Performs line-breaking and computes the item's height in pixels.
     *
     * <p>The method selects the appropriate <code>TextArea</code>
     * renderer (primary or secondary), configures its bounds and font/color,
     * and delegates line wrapping to
     * {@link TextArea#setTextAndGetLines(char[], int)}.</p>
     */
    public final void prepareLayout() {
        // Font and bounds are set before line breaking so the breaks follow this item's style.
        TextArea painter;
        if (usesAlternateStyle) {
            super.owner.secondaryPainter.setFont(style.fontSize, style.fontStyle, color);
            painter = super.owner.secondaryPainter;
        } else {
            super.owner.primaryPainter.setFont(style.fontSize, style.fontStyle, color);
            painter = super.owner.primaryPainter;
        }
        // The third argument is style.maxWidth here and in paintItem. Breaks computed here match the
        // painted lines only while style.maxWidth is unchanged.
        // The painter is shared by the list's items, and a rebuild on a loading thread may lay out
        // while another thread paints; the lock keeps each item's text and line starts together.
        synchronized (painter) {
            painter.setBounds(super.owner.viewport.left, super.owner.viewport.top,
                    style.maxWidth,super.owner.viewport.height);
            if (wrappedLines!=null) NativeTextRenderer.apply(wrappedLines);
            this.lineOffsets = painter.setTextAndGetLines(this.textChars, this.textChars.length);
            // Example: 3 wrapped lines of 17 pixels give an height of 51. handleAction divides by
            // lineHeight, so this method must run before any key handling.
            this.height = painter.lastLine * painter.getLineHeight();
            this.lineCount = painter.lastLine;
            this.lineHeight = painter.getLineHeight();
            // The reset runs only for the secondary renderer. With the primary renderer, the data
            // applied above stays in effect after this call.
            if (usesAlternateStyle) NativeTextRenderer.apply(null);
        }
    }

    // ── Painting ──

    /**
     * Paints this item at its current scroll position.
     *
     * <p>Selects and configures the appropriate <code>TextArea</code>
     * renderer (primary or secondary based on {@link #usesAlternateStyle}).
     * Selectable items are drawn in blue, underlined and on a highlight
     * background while selected.</p>
     *
     * @param g     the graphics context.
     * @param index the item's position index in the owning list.
     */
    public final void paintItem(Graphics g, int index) {
        this.renderer = null;

        // Select and configure the renderer, set line-level color
        TextArea painter;
        // Selectable items ignore color and always draw in 0xFF0000FF. Only the selected one is
        // also underlined.
        if (usesAlternateStyle) {
            if (!selectable) {
                super.owner.secondaryPainter.setFont(
                        style.fontSize, style.fontStyle, color);
            } else if (index == super.owner.selected) {
                super.owner.secondaryPainter.setFont(style.fontSize, style.fontStyle | Font.STYLE_UNDERLINED, 0xFF0000FF);
            } else {
                super.owner.secondaryPainter.setFont(style.fontSize, style.fontStyle, 0xFF0000FF);
            }
            painter = super.owner.secondaryPainter;
        } else {
            if (!selectable) {
                super.owner.primaryPainter.setFont(
                        style.fontSize, style.fontStyle, color);
            } else if (index == super.owner.selected) {
                super.owner.primaryPainter.setFont(style.fontSize, style.fontStyle | Font.STYLE_UNDERLINED, 0xFF0000FF);
            } else {
                super.owner.primaryPainter.setFont(style.fontSize, style.fontStyle, 0xFF0000FF);
            }
            painter = super.owner.primaryPainter;
        }

        this.renderer = painter;

        // Draw selection-highlight background for selected items
        if (selectable && index == super.owner.selected) {
            g.setColor(0xCCCCFF);
            g.fillRect(
                    super.owner.viewport.left + 2,
                    super.owner.scrollY + offsetY,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 2,
                    lineHeight * lineCount + 1);
        }

        // Position the wrapped lines at this item's offset in the list
        synchronized (painter) {
            painter.setLines(this.textChars, this.lineOffsets, this.lineCount);
            int top = super.owner.scrollY + offsetY;
            painter.setBounds(super.owner.viewport.left, top, style.maxWidth, top + height + 17);
            if (wrappedLines!=null) NativeTextRenderer.apply(wrappedLines);
            painter.paint(g);
            if (usesAlternateStyle) NativeTextRenderer.apply(null);
        }
    }

    // ── Input ──

    /**
     * Handles keyboard navigation within the list.
     *
     * <p>On {@code keyFire} or {@code keyAction}, a selectable item triggers
     * the appropriate {@link ActionHandler} (the local handler if present,
     * else the list's listener). On D-Pad Up/Down, determines whether the
     * event should navigate between items or scroll within the current
     * item's wrapped lines. For selectable items, implements a two-step
     * focus-then-select interaction model.</p>
     *
     * @param keyCode        the key code.
     * @param entering       not used.
     * @return {@code true} always (all key events are consumed).
     */
    public final boolean handleAction(int keyCode, boolean entering) {
        // A non-selectable item runs no handler. The item's own handler takes precedence over the
        // list listener. The key still falls through to the Up/Down checks below.
        if (keyCode == KeyCodes.keyFire || keyCode == KeyCodes.keyAction) {
            if (selectable && this.actionHandler != null) {
                this.actionHandler.onItemSelected(this);
            } else if (selectable && super.owner.listener != null) {
                super.owner.listener.onItemSelected(this);
            }
        }

        int delta;
        // This branch is taken when the item's bottom edge is already inside the viewport.
        // Otherwise the list scrolls within the item instead of moving to the next one.
        if (keyCode == KeyCodes.keyDown) {
            if (super.owner.scrollY + offsetY + height <=
                    super.owner.viewport.top + super.owner.viewport.height) {
                // This is the first step of the two-step model. A focused but unselected item is
                // only selected; the next press moves on.
                if (selectable && super.owner.focused != super.owner.selected) {
                    super.owner.selected = super.owner.focused;
                } else {
                    // Records how many of this item's lines lie below the viewport top. Example:
                    // 85 visible pixels at 17 per line add 5. The Up key later scrolls back using
                    // scrollLines.
                    int lines = (super.owner.scrollY + offsetY + height - super.owner.viewport.top) / lineHeight;
                    this.scrollLines += lines;
                    super.owner.selectNext();
                }
            } else {
                // Scrolling keeps one visible line on screen. Example: with the item top 40 below
                // the viewport top and 100 pixels visible at 17 per line, 5 lines fit, so delta is
                // 40 + 4*17 = 108. If no full line fits, delta is only the gap.
                delta = 0;
                if (super.owner.scrollY + offsetY > super.owner.viewport.top) {
                    if (super.owner.scrollY + offsetY + height > super.owner.viewport.top + super.owner.viewport.height) {
                        int gap = super.owner.scrollY + offsetY - super.owner.viewport.top;
                        int visibleLines = (super.owner.viewport.top + super.owner.viewport.height - (super.owner.scrollY + offsetY)) / lineHeight;
                        delta = gap;
                        if (visibleLines > 0) {
                            delta = gap + (visibleLines - 1) * lineHeight;
                            this.scrollLines += visibleLines - 1;
                        }
                    }
                } else if (super.owner.scrollY + offsetY <= super.owner.viewport.top
                        && super.owner.scrollY + offsetY + height
                            > super.owner.viewport.top + super.owner.viewport.height) {
                    // The item already covers the viewport top, so it scrolls a page minus one
                    // line.
                    int visibleLines = super.owner.viewport.height / lineHeight;
                    if (visibleLines > 0) {
                        delta = 0 + (visibleLines - 1) * lineHeight;
                        this.scrollLines += visibleLines - 1;
                    }
                } else if (super.owner.scrollY + offsetY > super.owner.viewport.top + super.owner.viewport.height) {
                    delta = super.owner.viewport.height;
                }
                // A delta of 0 leaves the list where it is.
                super.owner.scrollUpBy(delta);
            }
        } else if (keyCode == KeyCodes.keyUp) {
            if (selectable && super.owner.focused != super.owner.selected) {
                super.owner.selected = super.owner.focused;
                // On selection, an item whose top is above the viewport is scrolled back into
                // line. This happens only when it has fewer lines than a page minus one.
                if (super.owner.scrollY + offsetY < super.owner.viewport.top
                        && super.owner.viewport.height / lineHeight - 1 > lineCount) {
                    super.owner.scrollDownBy(
                            super.owner.viewport.top - (super.owner.scrollY + offsetY));
                }
            } else {
                super.owner.selected = -1;
                int scroll = 0;
                // Up moves to the previous item only once this item's top is inside the viewport.
                // Until then it scrolls back within the item.
                if (super.owner.scrollY + offsetY < super.owner.viewport.top) {
                    int maxLines;
                    // The item's bottom is inside the viewport, so the list first scrolls down to
                    // close the gap below it. maxLines is clamped at 0.
                    if (super.owner.scrollY + offsetY + height < super.owner.viewport.top + super.owner.viewport.height
                            && super.owner.scrollY + offsetY + height > super.owner.viewport.top) {
                        delta = super.owner.viewport.top + super.owner.viewport.height
                                - (super.owner.scrollY + offsetY + height);
                        maxLines = (super.owner.scrollY + offsetY + height - super.owner.viewport.top)
                                / lineHeight - 1;
                        if (maxLines < 0) {
                            maxLines = 0;
                        }
                        super.owner.scrollDownBy(delta);
                    } else {
                        maxLines = super.owner.viewport.height / lineHeight - 1;
                    }
                    // Scrolls back at most maxLines lines per press and reduces scrollLines
                    // accordingly. When no lines are recorded, the hidden lines are re-estimated
                    // from the item top. Example: a top at -40 with viewport.top 63 gives 103 hidden
                    // pixels, which is 6 lines at 17.
                    adjust: {
                        int base;
                        if (this.scrollLines > maxLines) {
                            base = 0;
                            delta = maxLines * lineHeight;
                            scroll = base + delta;
                            this.scrollLines -= maxLines;
                        } else if (this.scrollLines > 0) {
                            base = 0;
                            delta = this.scrollLines * lineHeight;
                            scroll = base + delta;
                            this.scrollLines = 0;
                        } else if (super.owner.scrollY + offsetY < super.owner.viewport.top) {
                            base = 0;
                            if (super.owner.scrollY + offsetY < 0) {
                                base = -(super.owner.scrollY + offsetY);
                            }
                            int hidden = base + super.owner.viewport.top;
                            this.scrollLines = hidden / lineHeight;
                            if (this.scrollLines > maxLines) {
                                scroll = 0;
                                delta = maxLines * lineHeight;
                                scroll += delta;
                                this.scrollLines -= maxLines;
                            } else if (this.scrollLines > 0) {
                                scroll = 0;
                                delta = this.scrollLines * lineHeight;
                                scroll += delta;
                                this.scrollLines = 0;
                            } else {
                                // This point is reached when less than one line is hidden. That
                                // partial gap is scrolled directly, so the item top meets the
                                // viewport top.
                                if (this.scrollLines != 0 || hidden >= lineHeight) {
                                    break adjust;
                                }
                                delta = super.owner.viewport.top - (super.owner.scrollY + offsetY);
                                scroll = 0 + delta;
                                this.scrollLines = 0;
                            }
                        }
                    }
                    // scroll is still 0 if the block was left early, so the list then does not
                    // move.
                    super.owner.scrollDownBy(scroll);
                } else {
                    super.owner.selectPrevious();
                }
            }
        }
        return true;
    }
}
