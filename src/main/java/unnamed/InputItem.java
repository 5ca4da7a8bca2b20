/*
 * Shows one labelled value inside a ScrollListView form and lets the user change it, in one of
 * three styles chosen by layoutStyle: 3 stacks the label over a value box, 4 puts them in two
 * columns, and 5 adds a drop-down arrow and picks the value from a list. layout() wraps label and
 * value with the owner's painter and sets height, and paintItem() draws from those wrapped lines,
 * so layout() must run after any change to value. handleAction() moves selection and scrolling on
 * up and down and otherwise opens a sub-screen: a single-choice list, a multi-select options form,
 * a TextEditor when mode is 1 or a platform TextBox. Each sub-screen reports back through
 * commandAction() or onCommand(), which store the new value, lay out again and show super.owner.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputItem extends Component implements KeyCommandListener, CommandListener {
    /**
     * TextField constraint bits handed to each TextBox; the PASSWORD bit also masks the painted
     * value.
     */
    private int constraints;
    /**
     * Height of the value box in text lines; layout() multiplies it by the selectorTop line
     * height.
     */
    private int rows;
    /**
     * 3, 4 or 5 select the arrangement in layout(), paintItem() and handleAction(); any other
     * value leaves height as it was, paints nothing and opens the text editor on keys other than
     * the arrows.
     */
    private int layoutStyle;
    /**
     * Capacity asked of the editor; lowered to the platform TextBox maximum the first time an
     * editor opens.
     */
    private int maxLength;
    private int flags;
    /**
     * True until the first editor opens and the TextBox size limit has been read.
     */
    private boolean needsTextBoxInit = true;
    private int maxSize;
    /**
     * Platform editor, used when mode is not 1; set to null once Done has copied its text.
     */
    private TextBox textBox;
    /**
     * Canvas editor used when mode is 1; dropped the same way after Done.
     */
    private TextEditor editor;
    /**
     * Recreated each time an editor opens, and commandAction() compares by identity, so only the
     * latest instances match.
     */
    private Command doneCommand;
    private Command backCommand;
    private TreeNode backButton;
    /**
     * Label height plus padding in styles 3 and 5; the value box starts this far below the item
     * top.
     */
    private int titleHeight = 0;
    private int contentHeight = 0;
    private int labelLineCount = 0;
    private int valueLineCount = 0;
    /**
     * Pixels added below the wrapped label when titleHeight is computed.
     */
    private int padding = 3;
    private char[] label = "".toCharArray();
    private char[] value = "".toCharArray();
    /**
     * Line breaks from the painter for label and value; paintItem() reuses them through setLines()
     * instead of wrapping again.
     */
    private Vector labelWrapped;
    private Vector valueWrapped;
    /**
     * True in mode 1: text goes through the owner's secondaryPainter with this item's font,
     * otherwise through primaryPainter with the selectorTop font.
     */
    private boolean useCanvasFont = false;
    private boolean multiLine = false;
    /**
     * Chooses what fire opens in style 5: true for the single-choice list built from choices,
     * false for the options form built from selectedItems.
     */
    public boolean useChoiceList;
    public Vector choices = new Vector(1, 1);
    public ChoiceList choiceList = null;
    /**
     * The committed option set; optionGroup is a working copy edited in optionsForm and becomes
     * selectedItems only on Done.
     */
    public ChoiceItem2 selectedItems = null;
    public ChoiceItem2 optionGroup = null;
    public ScrollListView optionsForm = null;
    /**
     * Placed between the texts of the checked options when value is rebuilt.
     */
    public String separator;
    /**
     * Screen that was current when a list or form was built; Cancel returns to it.
     */
    private BaseCanvas returnScreen;
    /**
     * Width of a 'W' plus 4 pixels; sets the drop-down arrow width in style 5 and the space kept
     * free for it.
     */
    private int arrowWidth;
    /**
     * Values of mode: 1 edits in the canvas TextEditor, any other value in a platform TextBox.
     */
    public static int MODE_TEXT = 0;
    public static int MODE_EDITOR = 1;
    private int lineHeight = 0;
    private int mode;
    private int fontStyle;
    private int fontSize;
    private int fontColor;
    /**
     * Nodes put on the choice list and options form; onCommand() matches them by identity.
     */
    private TreeNode cancelButton = new TreeNode("Cancel", null, null, Command.BACK, 1);
    private TreeNode doneButton = new TreeNode("Done", null, null, Command.OK, 1);
    /**
     * Colour ints for Graphics.setColor: value box fill, its border, and the border drawn over it
     * when the item is selected.
     */
    private int borderColor = -3223858;
    private int fillColor = -527369;
    private int highlightColor = -9605779;
    /**
     * Committed choice-list row, -1 for none; restored into the list when it opens or is
     * cancelled.
     */
    private int selectedIndex = -1;

    public InputItem(String label, String value, int maxLength, int constraints, int layoutStyle,
            int rows,
             int mode, int flags) {
        this.constraints = constraints;
        this.layoutStyle = layoutStyle;
        this.maxLength = maxLength;
        this.rows = rows;
        this.mode = mode;
        this.flags = flags;
        this.label = label.toCharArray();
        // Surrounding whitespace is dropped from the initial value only; later values are stored
        // as entered.
        this.value = value.trim().toCharArray();
        this.fontColor = UiLayout.selectorBottom.color;
        this.fontStyle = UiLayout.selectorBottom.fontStyle;
        this.fontSize = UiLayout.selectorBottom.fontSize;
        initFont(this.mode, this.fontStyle, this.fontSize, this.fontColor);
        super.fixedSize = true;
    }

    /**
     * Records the font settings and derives arrowWidth and lineHeight from them. If the platform
     * font call throws, the exception is swallowed and both keep their previous values.
     */
    private void initFont(int mode, int style, int size, int color) {
        this.fontColor = color;
        this.fontStyle = style;
        this.mode = mode;
        this.fontSize = size;
        if (mode == 1) {
            this.useCanvasFont = true;
            // Side effect: the shared canvas measurer is left set to this item's font.
            BaseCanvas.measurer.setFont(size, style, color);
            this.arrowWidth = 4 + BaseCanvas.measurer.textWidth("W".toCharArray(), 0, 1);
            this.lineHeight = UiLayout.selectorTop.lineHeight;
        } else {
            try {
                this.useCanvasFont = false;
                // Small plain system font. arrowWidth starts at 0, so the += equals the assignment
                // in the other branch on the first call.
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                this.arrowWidth += font.charWidth('W') + 4;
                this.lineHeight = UiLayout.selectorTop.lineHeight;
            } catch (Exception e) {
            }
        }
    }

    /**
     * getText() and getValue() both return the unmasked value; the 'x' masking happens only while
     * painting.
     */
    public final String getText() {
        return String.valueOf(this.value);
    }

    public final String getValue() {
        return String.valueOf(this.value);
    }

    /**
     * A list already built does not see the new entry until buildChoiceList() runs again, which
     * fire in style 5 does on every open.
     */
    public final void addChoice(String choice) {
        this.choices.addElement(choice);
    }

    /**
     * The first call builds optionsForm from the given set; later calls only replace
     * selectedItems, and the form is rebuilt from it when fire opens it.
     */
    public final void setOptions(ChoiceItem2 options) {
        if (this.selectedItems != null) {
            this.selectedItems = options;
            return;
        }
        this.selectedItems = options;
        buildOptionsForm(this.selectedItems);
    }

    /**
     * Done copies the editor's text into value, drops that editor and lays out again, since the
     * line count may change, before the owner is shown; Back only shows the owner with value
     * unchanged; other commands are ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.doneCommand) {
            if (this.mode == 1) {
                this.value = this.editor.getText().toCharArray();
                this.editor = null;
            } else {
                this.value = this.textBox.getString().toCharArray();
                this.textBox = null;
            }
            layout();
        } else if (command != this.backCommand)
            return;
        BaseCanvas.display.show(super.owner);
    }

    /**
     * Routes commands from the canvas editor, choice list and options form. The checks run in
     * order, so a command matching none of them goes to the open TextEditor, if there is one.
     */
    public final void onCommand(TreeNode command) {
        if (command == TextEditor.commitCommand) {
            commandAction(this.doneCommand, null);
            return;
        }
        // OK from the choice list copies the highlighted entry into value and returns to the form.
        if (command == BaseCanvas.okCommand) {
            if (this.useChoiceList) {
                // The choice is also where the list opens next, so that Cancel there keeps it.
                this.selectedIndex = this.choiceList.selected;
                this.value = ((String) this.choices.elementAt(this.choiceList.selected))
                        .toCharArray();
            }
            layout();
            BaseCanvas.display.show(super.owner);
            return;
        }
        // Cancel from either sub-screen goes back to returnScreen without touching value.
        if ((command == BaseCanvas.cancelCommand) || (command == this.cancelButton)) {
            // Cancel leaves the choice where it was, as shown and as posted.
            if (this.useChoiceList)
                this.choiceList.scrollToItem(this.selectedIndex);
            BaseCanvas.display.show(this.returnScreen);
        }
        else if (command == this.backButton)
            commandAction(this.backCommand, null);
        else if (command == this.doneButton) {
            // The loop stops at the first checked option, so selectedCount is 0 or 1 and only
            // tells whether any is checked.
            int selectedCount = 0;
            for (int m = 0; m < this.optionGroup.getCount(); m++) {
                if (this.optionGroup.isSelected(m)) {
                    selectedCount++;
                    break;
                }
            }
            // With nothing checked an alert is shown, and value and selectedItems stay unchanged.
            if (selectedCount <= 0) {
                MessageAlert alert = new MessageAlert(null, "Select atleast one option ", 2);
                BaseCanvas.display.show(alert);
                return;
            }
            // The working copy becomes the committed set, so the next open starts from these
            // ticks.
            this.selectedItems = this.optionGroup;
            StringBuffer buffer = new StringBuffer("");
            for (int n = 0; n < this.selectedItems.getCount(); n++)
                if (this.selectedItems.isSelected(n)) {
                    buffer.append(this.selectedItems.getText(n));
                    buffer.append(this.separator);
                }
            // Drops the trailing separator: with separator "," and "A" and "C" checked, buffer is
            // "A,C," of length 4, and deleteCharAt(3) leaves "A,C".
            if (!buffer.toString().equals(""))
                buffer.deleteCharAt(buffer.length() - this.separator.length());
            this.value = buffer.toString().toCharArray();
            layout();
            BaseCanvas.display.show(super.owner);
        } else if (this.editor != null)
            this.editor.onCommand(command);
    }

    /**
     * Reads the list's current row, which can move ahead of selectedIndex until OK commits it; -1
     * before any list exists.
     */
    public final int getSelectedIndex() {
        if (this.choiceList == null)
            return -1;
        return this.choiceList.selected;
    }

    /**
     * Builds the choice list on demand, which needs super.owner to be set. -1 means no
     * preselection.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        if (null == this.choiceList)
            buildChoiceList();
        if (this.selectedIndex != -1)
            this.choiceList.scrollToItem(index);
    }

    /**
     * Public entry to layout(); needs super.owner set, since the painters and viewport come from
     * it.
     */
    public final void prepareLayout() {
        layout();
    }

    /**
     * Sets the painter's font for the current mode, wraps label and value in the columns of the
     * style, and sets titleHeight, contentHeight and height from the resulting line counts.
     */
    private void layout() {
        TextArea painter = this.useCanvasFont ? super.owner.secondaryPainter
                : super.owner.primaryPainter;
        if (this.useCanvasFont)
            super.owner.secondaryPainter.setFont(this.fontSize, this.fontStyle, this.fontColor);
        else
            super.owner.primaryPainter.setFont(UiLayout.selectorTop.fontSize,
                    UiLayout.selectorTop.fontStyle, UiLayout.selectorTop.color);
        // Style 3: label and value share one width, the viewport less the scroll frame, starting
        // one pixel in.
        if (this.layoutStyle == 3) {
            painter.setBounds(super.owner.viewport.left + 1, super.owner.viewport.top,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 2,
                    super.owner.viewport.height);
            this.labelWrapped = painter.setTextAndGetLines(this.label, this.label.length);
            this.titleHeight = (painter.lastLine * UiLayout.selectorTop.lineHeight + this.padding);
            this.labelLineCount = painter.lastLine;
            // value is wrapped unmasked; paintItem() swaps in the masked copy, which has the same
            // length, so these breaks still fit it.
            this.valueWrapped = painter.setTextAndGetLines(this.value, this.value.length);
            this.contentHeight = (this.rows * UiLayout.selectorTop.lineHeight);
            this.valueLineCount = painter.lastLine;
            if (this.contentHeight < this.rows * UiLayout.selectorTop.lineHeight)
                this.contentHeight = (this.rows * UiLayout.selectorTop.lineHeight);
            // Example: a label wrapping to 2 lines, lineHeight 16, padding 3 and rows 1 give
            // titleHeight 35, contentHeight 16 and height 35 + 4 + 16 = 55.
            this.height = (this.titleHeight + 4 + this.contentHeight);
        } else if (this.layoutStyle == 4) {
            // Style 4: label wraps in the buttonLeft column and value in the buttonRight column;
            // with no title row, height is only the rows plus 4.
            painter.setBounds(UiLayout.buttonLeft.left, super.owner.viewport.top,
                    UiLayout.buttonLeft.left + UiLayout.buttonLeft.width,
                    super.owner.viewport.height);
            this.labelWrapped = painter.setTextAndGetLines(this.label, this.label.length);
            this.labelLineCount = painter.lastLine;
            painter.setBounds(UiLayout.buttonRight.left, super.owner.viewport.top,
                    UiLayout.buttonRight.left + UiLayout.buttonRight.width - 1,
                    super.owner.viewport.height);
            this.valueWrapped = painter.setTextAndGetLines(this.value, this.value.length);
            this.valueLineCount = painter.lastLine;
            this.contentHeight = (this.rows * UiLayout.selectorTop.lineHeight);
            this.height = (this.contentHeight + 4);
        } else if (this.layoutStyle == 5) {
            // Style 5: like style 3 but arrowWidth + 8 pixels narrower, so wrapped text stays
            // clear of the drop-down arrow.
            painter.setBounds(super.owner.viewport.left + 1, super.owner.viewport.top,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - this.arrowWidth - 8,
                    super.owner.viewport.height);
            this.labelWrapped = painter.setTextAndGetLines(this.label, this.label.length);
            this.titleHeight = (painter.lastLine * UiLayout.selectorTop.lineHeight + this.padding);
            this.labelLineCount = painter.lastLine;
            this.valueWrapped = painter.setTextAndGetLines(this.value, this.value.length);
            this.contentHeight = (this.rows * UiLayout.selectorTop.lineHeight);
            this.valueLineCount = painter.lastLine;
            if (this.contentHeight < this.rows * UiLayout.selectorTop.lineHeight)
                this.contentHeight = (this.rows * UiLayout.selectorTop.lineHeight);
            this.height = (this.titleHeight + 4 + this.contentHeight);
        }
    }

    /**
     * Relies on super.owner being a ScrollListView, whose scrollY, focused and selected it reads
     * and changes. Returns false for left and right, true for keys other than fire and action in
     * style 5, and false after everything else.
     */
    final public boolean handleAction(int keyCode, boolean entering) {
        if ((keyCode == KeyCodes.keyLeft) || (keyCode == KeyCodes.keyRight))
            return false;
        else if (keyCode == KeyCodes.keyUp) {
            // Up: if focus was elsewhere, this focused item becomes the selected one, and
            // scrollDownBy(height) runs when its top lies above the viewport.
            if (((ScrollListView) super.owner).focused != ((ScrollListView) super.owner).selected) {
                ((ScrollListView) super.owner).selected = ((ScrollListView) super.owner).focused;
                if (((ScrollListView) super.owner).scrollY + this.offsetY < super.owner.viewport.top)
                    super.owner.scrollDownBy(this.height);
            } else {
                ((ScrollListView) super.owner).selected = -1;
                // Already selected: deselect, then if the item top is above the viewport, snap
                // scrollY to viewport.top when scrollY is below it and -scrollY is under one
                // viewport height, else add one viewport height; if the top is visible, move to
                // the previous item.
                if (((ScrollListView) super.owner).scrollY + this.offsetY < super.owner.viewport.top)
                    if ((((ScrollListView) super.owner).scrollY < super.owner.viewport.top)
                            && (-((ScrollListView) super.owner).scrollY < super.owner.viewport.height))
                        ((ScrollListView) super.owner).scrollY = super.owner.viewport.top;
                    else
                        ((ScrollListView) super.owner).scrollY += super.owner.viewport.height;
                else
                    super.owner.selectPrevious();
            }
        } else if (keyCode == KeyCodes.keyDown) {
            // Down: when the item's bottom edge, scrollY + offsetY + height, is inside the
            // viewport, select this item or else move to the next; otherwise scroll by the item
            // height, but only when fitsViewport() is false.
            if (((ScrollListView) super.owner).scrollY + this.offsetY + this.height <= super.owner.viewport.top
                    + super.owner.viewport.height) {
                if (((ScrollListView) super.owner).selected != ((ScrollListView) super.owner).focused)
                    ((ScrollListView) super.owner).selected = ((ScrollListView) super.owner).focused;
                else
                    super.owner.selectNext();
            } else {
                if (!super.owner.fitsViewport())
                    ((ScrollListView) super.owner).scrollY -= this.height;
            }
        } else if (this.layoutStyle == 5) {
            if ((keyCode != KeyCodes.keyFire) && (keyCode != KeyCodes.keyAction)) {
                return true;
            }
            if (this.useChoiceList) {
                // Paints the area below the banner bar with a fixed colour before the list is
                // shown over it.
                BaseCanvas.fillColorRect(-1073741825, 0, UiLayout.bannerBar.height,
                        BaseCanvas.screenWidth, BaseCanvas.screenHeight - UiLayout.bannerBar.height);
                // A fresh list is built on every open, so entries added since are included and
                // selectedIndex restores the committed row.
                buildChoiceList();
                if (this.selectedIndex != -1) {
                    this.choiceList.scrollToItem(this.selectedIndex);
                }
                BaseCanvas.display.show(this.choiceList);
            } else {
                // The form is rebuilt from selectedItems each time, discarding ticks left from a
                // cancelled visit.
                buildOptionsForm(this.selectedItems);
                BaseCanvas.display.show(this.optionsForm);
            }
        } else {
            // the first TextBox only probes the platform's maximum size
            if (this.needsTextBoxInit) {
                this.textBox = new TextBox(String.valueOf(this.label), "", this.maxLength,
                        this.constraints);
                this.maxSize = this.textBox.getMaxSize();
                if (this.maxLength > this.maxSize)
                    this.maxLength = this.maxSize;
                this.needsTextBoxInit = false;
            }
            // The starting text is cut to maxLength, since a TextBox rejects initial text longer
            // than its size with IllegalArgumentException; a 30-character value with maxLength 20
            // opens showing its first 20.
            int initialLength = this.value.length > this.maxLength ? this.maxLength : this.value.length;
            if (this.mode == 1) {
                this.editor = new TextEditor(String.valueOf(this.label),
                        String.valueOf(this.value, 0, initialLength), this.flags, this.maxLength);
                this.editor.multiLine = this.multiLine;
            } else
                this.textBox = new TextBox(String.valueOf(this.label),
                        String.valueOf(this.value, 0, initialLength), this.maxLength, this.constraints);
            this.doneCommand = new Command("Done", Command.OK, 1);
            this.backCommand = new Command("Back", Command.BACK, 1);
            this.backButton = new TreeNode("Back", null, null, Command.BACK, 1);
            if (this.mode == 1) {
                this.editor.addNode(TextEditor.commitCommand);
                this.editor.addNode(this.backButton);
                this.editor.setFont(UiLayout.selectorBottom.fontSize, UiLayout.selectorBottom.fontStyle,
                        UiLayout.selectorBottom.color);
                // The editor's owner is this item; onCommand() maps commitCommand to Done and
                // backButton to Back.
                this.editor.owner = this;
                BaseCanvas.display.show(this.editor);
            } else {
                this.textBox.addCommand(this.doneCommand);
                this.textBox.addCommand(this.backCommand);
                // commandAction() receives Done and Back from the platform TextBox.
                this.textBox.setCommandListener(this);
                DisplayHost.setDisplayable(this.textBox);
            }
        }
        return false;
    }

    /**
     * Builds the single-choice list docked on the bottom bar, one row per entry, each row the
     * marker icon line height plus twice the input bar arc height. Expects at least one choice,
     * since the final height is divided by the choice count.
     */
    private void buildChoiceList() {
        this.returnScreen = DisplayHost.currentScreen;
        ListBounds bounds;
        // Above five entries the first estimate uses five rows: with 20-pixel rows the list top is
        // screenHeight - bottomBar.height - 100.
        if (this.choices.size() > 5)
            bounds = new ListBounds(super.owner.viewport.left,
                    BaseCanvas.screenHeight - UiLayout.bottomBar.height - 5
                            * (UiLayout.markerIcon.lineHeight + 2 * UiLayout.inputBar.arcHeight),
                    super.owner.viewport.width, UiLayout.bottomBar.top
                            - (BaseCanvas.screenHeight - UiLayout.bottomBar.height - 5
                                    * (UiLayout.markerIcon.lineHeight + 2 * UiLayout.inputBar.arcHeight)),
                    5, 0, UiLayout.listBackground.borderColor, UiLayout.listBackground.borderWidth,
                    UiLayout.listBackground.fillColor, UiLayout.listBackground.filled);
        else
            bounds = new ListBounds(super.owner.viewport.left,
                    BaseCanvas.screenHeight - UiLayout.bottomBar.height - this.choices.size()
                            * (UiLayout.markerIcon.lineHeight + 2 * UiLayout.inputBar.arcHeight),
                    super.owner.viewport.width, UiLayout.bottomBar.top
                            - (BaseCanvas.screenHeight - UiLayout.bottomBar.height - this.choices.size()
                                    * (UiLayout.markerIcon.lineHeight + 2 * UiLayout.inputBar.arcHeight)),
                    5, 0, UiLayout.listBackground.borderColor, UiLayout.listBackground.borderWidth,
                    UiLayout.listBackground.fillColor, UiLayout.listBackground.filled);
        this.choiceList = new ChoiceList(null, 1, bounds);
        this.choiceList.owner = this;
        this.choiceList.showHeader = true;
        this.choiceList.title = new String(this.label);
        this.choiceList.setColors(-1, -16777216, -14277593, -11842741);
        for (int j = 0; j < this.choices.size(); j++) {
            this.choiceList.addItem(new ListItem((String) this.choices.elementAt(j), null, null,
                    1, 1, 0, true, false, false));
        }
        // show at most five rows
        int listHeight = this.choiceList.totalHeight;
        // Average row height times five: 8 entries totalling 160 pixels give 160 / 8 * 5 = 100,
        // while 3 entries totalling 60 stay at 60.
        if (listHeight > listHeight / this.choices.size() * 5)
            listHeight = listHeight / this.choices.size() * 5;
        // The list's bottom stays on the bottom bar's top edge, whatever its height.
        bounds.top = (UiLayout.bottomBar.top - listHeight);
        bounds.height = listHeight;
        this.choiceList.setBounds(bounds);
        // Cancel is the one node added here; onCommand() handles BaseCanvas.okCommand as the
        // list's OK.
        this.choiceList.addNode(this.cancelButton);
    }

    /**
     * Copies options into a new multiple-choice group on a fresh form, so ticks changed there
     * reach selectedItems only after Done. With no options the form gets no items, no Cancel or
     * Done and no owner.
     */
    private void buildOptionsForm(ChoiceItem2 options) {
        this.returnScreen = DisplayHost.currentScreen;
        this.optionsForm = new ScrollListView(new String(this.label));
        this.optionGroup = new ChoiceItem2("", Choice.MULTIPLE, this.optionsForm);
        this.optionGroup.exclusiveRow = options.exclusiveRow;
        this.optionGroup.exclusiveChecked = options.exclusiveChecked;
        for (int i = 0; i < options.getCount(); i++) {
            this.optionGroup.addItem(options.getText(i), null);
            if (options.isSelected(i))
                this.optionGroup.select(i);
        }
        if (this.optionGroup.getCount() > 0) {
            this.optionsForm.addItem(new SpacerItem(5));
            this.optionsForm.addItem(this.optionGroup);
            this.optionsForm.addNode(this.cancelButton);
            this.optionsForm.addNode(this.doneButton);
            this.optionsForm.owner = this;
        }
    }

    /**
     * Draws the item at its scroll position, scrollY + offsetY, from the line breaks made by
     * layout(); index is compared with the owner's selected to choose the highlight border.
     */
    public final void paintItem(Graphics graphics, int index) {
        int boxHeight = 0;
        char[] shown = getText().toCharArray();
        // The password flag may be combined with an input type: mask every character
        if ((this.constraints & TextField.PASSWORD) != 0)
            for (int m = 0; m < this.value.length; m++)
                shown[m] = 'x';
        TextArea painter = this.useCanvasFont ? super.owner.secondaryPainter
                : super.owner.primaryPainter;
        if (this.useCanvasFont)
            super.owner.secondaryPainter.setFont(UiLayout.selectorBottom.fontSize,
                    UiLayout.selectorBottom.fontStyle, UiLayout.selectorBottom.color);
        else
            super.owner.primaryPainter.setFont(UiLayout.selectorTop.fontSize,
                    UiLayout.selectorTop.fontStyle, UiLayout.selectorTop.color);
        int textOffset;
        if (this.layoutStyle == 3) {
            // Centres a font line inside a layout line: lineHeight 16 and fontHeight 12 give (16 -
            // 12 + 1) / 2 = 2 pixels down.
            textOffset = (UiLayout.selectorTop.lineHeight - painter.fontHeight + 1) / 2;
            boxHeight = this.rows * UiLayout.selectorTop.lineHeight;
            painter.setBounds(super.owner.viewport.left + 1,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + textOffset,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 2,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + textOffset + this.height
                            + UiLayout.selectorTop.lineHeight);
            // The label is painted first, from the item top.
            painter.setLines(this.label, this.labelWrapped, this.labelLineCount);
            painter.paint(graphics);
            painter.setBounds(super.owner.viewport.left + 1,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight + 1 + textOffset,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 2,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + boxHeight + 1 + textOffset
                            + this.titleHeight);
            painter.setLines(shown, this.valueWrapped, this.valueLineCount);
            // Fill, border and highlight are drawn before the value text so the text lands on top
            // of the box.
            graphics.setColor(this.fillColor);
            graphics.fillRoundRect(super.owner.viewport.left + 1,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight + 1,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 2, boxHeight + 1, 0, 0);
            graphics.setColor(this.borderColor);
            graphics.drawRoundRect(super.owner.viewport.left + 1,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 2, boxHeight + 2, 0, 0);
            // The highlight border is drawn over the normal one exactly when this item is the
            // owner's selected.
            if (index == ((ScrollListView) super.owner).selected) {
                graphics.setColor(this.highlightColor);
                graphics.drawRoundRect(super.owner.viewport.left + 1,
                        ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight,
                        super.owner.viewport.width - UiLayout.scrollFrame.width - 2, boxHeight + 2, 0, 0);
            }
            painter.paint(graphics);
        } else if (this.layoutStyle == 4) {
            textOffset = (UiLayout.selectorTop.lineHeight - painter.fontHeight + 1) / 2;
            painter.setBounds(UiLayout.buttonLeft.left,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + 1 + textOffset,
                    UiLayout.buttonLeft.left + UiLayout.buttonLeft.width,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + 1 + textOffset
                            + UiLayout.selectorTop.lineHeight);
            painter.setLines(this.label, this.labelWrapped, this.labelLineCount);
            painter.paint(graphics);
            painter.setBounds(UiLayout.buttonRight.left,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + 1 + textOffset,
                    UiLayout.buttonRight.left + UiLayout.buttonRight.width - 1,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + 1 + textOffset + this.height
                            + UiLayout.selectorTop.lineHeight);
            painter.setLines(shown, this.valueWrapped, this.valueLineCount);
            graphics.setColor(this.fillColor);
            // Style 4's box is one font line tall in the right column, whatever rows is.
            graphics.fillRoundRect(UiLayout.buttonRight.left,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + 1,
                    UiLayout.buttonRight.width - 1, painter.fontHeight + 1, 0, 0);
            graphics.setColor(this.borderColor);
            graphics.drawRoundRect(UiLayout.buttonRight.left,
                    ((ScrollListView) super.owner).scrollY + this.offsetY,
                    UiLayout.buttonRight.width - 1, painter.fontHeight + 2, 0, 0);
            if (index == ((ScrollListView) super.owner).selected) {
                graphics.setColor(this.highlightColor);
                graphics.drawRoundRect(UiLayout.buttonRight.left,
                        ((ScrollListView) super.owner).scrollY + this.offsetY,
                        UiLayout.buttonRight.width - 1, painter.fontHeight + 2, 0, 0);
            }
            painter.paint(graphics);
        } else if (this.layoutStyle == 5) {
            textOffset = (UiLayout.selectorTop.lineHeight - painter.fontHeight + 1) / 2;
            boxHeight = this.rows * UiLayout.selectorTop.lineHeight;
            painter.setBounds(super.owner.viewport.left + 1,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + textOffset,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 2,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + textOffset + this.height
                            + UiLayout.selectorTop.lineHeight);
            painter.setLines(this.label, this.labelWrapped, this.labelLineCount);
            painter.paint(graphics);
            painter.setBounds(super.owner.viewport.left + 1,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight + 1 + textOffset,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 2,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + boxHeight + 1 + textOffset
                            + this.titleHeight);
            painter.setLines(shown, this.valueWrapped, this.valueLineCount);
            graphics.setColor(this.fillColor);
            graphics.fillRoundRect(super.owner.viewport.left + 1,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight + 1,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 2, boxHeight + 1, 0, 0);
            graphics.setColor(this.borderColor);
            graphics.drawRoundRect(super.owner.viewport.left + 1,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 2, boxHeight + 2, 0, 0);
            // Downward arrow, arrowWidth wide at the right of the box, from a quarter to three
            // quarters of its height; with boxHeight 16 it spans 4 to 12 pixels below the box top.
            // It takes the border colour still set from the line before.
            graphics.fillTriangle(
                    super.owner.viewport.width - UiLayout.scrollFrame.width - this.arrowWidth - 6,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight + boxHeight / 4,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 6,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight + boxHeight / 4,
                    super.owner.viewport.width - UiLayout.scrollFrame.width - 6
                            - this.arrowWidth / 2,
                    ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight
                            + boxHeight * 3 / 4);
            if (index == ((ScrollListView) super.owner).selected) {
                graphics.setColor(this.highlightColor);
                graphics.drawRoundRect(super.owner.viewport.left + 1,
                        ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight,
                        super.owner.viewport.width - UiLayout.scrollFrame.width - 2, boxHeight + 2, 0, 0);
                // When selected, the arrow is drawn again over the first in a fixed colour.
                graphics.setColor(-2479058);
                graphics.fillTriangle(super.owner.viewport.width - UiLayout.scrollFrame.width
                        - this.arrowWidth - 6, ((ScrollListView) super.owner).scrollY + this.offsetY
                        + this.titleHeight + boxHeight / 4, super.owner.viewport.width
                        - UiLayout.scrollFrame.width - 6,
                        ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight
                                + boxHeight / 4,
                        super.owner.viewport.width - UiLayout.scrollFrame.width - 6
                                - this.arrowWidth / 2,
                        ((ScrollListView) super.owner).scrollY + this.offsetY + this.titleHeight
                                + boxHeight * 3 / 4);
            }
            painter.paint(graphics);
        }
    }
}
