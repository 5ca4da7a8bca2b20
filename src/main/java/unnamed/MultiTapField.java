/*
 * Multi-tap text entry for a phone keypad, built on TextArea's setText and paint. Each digit key
 * cycles through its keyTable string. handleKey inserts a pending letter at cursor, and later
 * presses of the same key overwrite it. A different key, or the 750 ms CommitTask calling
 * commitChar, commits it. Text lives in the parallel chars and attrs arrays, and cursorEnd counts
 * committed slots, so length is one above it while a letter is pending. A symbol grid, opened by a
 * key that depends on the field kind, is drawn by paintGrid and picked from with handleGridKey.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MultiTapField 
extends TextArea 
implements UiLayout {
    /**
     * Digit of the pending letter, or -1 when none is pending. For the symbol key it holds that
     * key's negative keyDigit.
     */
    public int lastKey;
    /**
     * Index of the pending char in its keyTable or symbols string, wrapping to 0 past the end. A
     * grid pick puts the cell index here.
     */
    public int pressCount;
    public Timer timer;
    public int keyDigit;
    /**
     * Fixed capacity of 1000 chars, with attrs holding one attribute byte per char at the same
     * index.
     */
    public char[] chars = new char[1000];
    public byte[] attrs = new byte[1000];
    public int length;
    public byte currentAttr;
    public String[] keyTable;
    public String symbols;
    public int capsMode;
    public int numericMode;
    /**
     * Insertion point in chars, where a new or pending letter goes. advanceCursor keeps it at or
     * below cursorEnd.
     */
    public int cursor;
    public int caretX;
    public int caretRight;
    public int caretY;
    public int caretBottom;
    /**
     * Count of committed chars: it equals length when nothing is pending and is one less while a
     * letter waits.
     */
    public int cursorEnd;
    public boolean gridOpen;
    public int fieldMode;
    public byte defaultAttr;
    /**
     * caseKey steps case through handleNav and symbolKey cycles symbols. Each is '#' or '*',
     * depending on the kind.
     */
    public int caseKey;
    public int symbolKey;
    /**
     * Grid geometry, recomputed by drawGrid on each paint and read by the grid moves and the pick.
     */
    public int cellWidth;
    public int cellHeight;
    public int columns;
    /**
     * Neither gridCol nor gridRow is reset when the grid closes, so it reopens on the last picked
     * cell.
     */
    public int gridCol;
    public int rows;
    public int gridRow;
    public static final int TOGGLE_COUNT = 5;
    public int caseStep;
    public int pressedKey;
    public int pendingToggle;
    /**
     * State of toggleNumeric: -1, caseKey or 1.
     */
    public int holdState;
    /**
     * 1 makes handleKey type key codes directly instead of multi-tapping.
     */
    public int directMode;
    /**
     * When set, commitChar repaints the field and refreshes this screen.
     */
    public BaseCanvas owner;
    public int cursorLine;
    public int cursorColumn;

    public MultiTapField(int xPos,int yPos,int right,int bottom) {
        super(xPos, yPos, right, bottom, 0);
        this.capsMode = 0;
        this.numericMode = 0;
        this.pressedKey = -1;
        this.pendingToggle = 0;
        this.holdState = -1;
        this.length = 0;
        this.cursor = 0;
        this.cursorEnd = 0;
        this.gridOpen = false;
        this.caseStep = 0;
        this.x = xPos;
        this.y = yPos;
        this.right = right;
        this.bottom = bottom;
        this.lastKey = -1;
        this.pressCount = 0;
        this.cursorLine = 0;
        this.cursorColumn = 0;
        this.gridRow = 0;
        this.gridCol = 0;
        // The kind comes from KeyCodes.platform, and 7 becomes both the default and the current
        // attribute.
        this.setMode(KeyCodes.platform, (byte)7);
        this.directMode = 0;
    }
    
    /**
     * Each kind fills keyTable (indexed by digit), symbols, caseKey and symbolKey ('#' or '*').
     */
    public final void setMode(int fieldKind,byte attr) {
        this.currentAttr = attr;
        this.defaultAttr = attr;
        this.fieldMode = fieldKind;
        // Kind 2: '0' cycles "0+", '#' steps case and '*' cycles space and newline.
        if(fieldKind == 2) {
            this.symbols = " \n";
            this.caseKey = Canvas.KEY_POUND;
            this.symbolKey = Canvas.KEY_STAR;
            this.keyTable 
            = new String []{ "0+", ".|,'?!\"-()@/:_;+&%*=<>$[]{}\\~^i#`.|,", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
        }
        else if(fieldKind == 1) {
            // Kind 1: '0' and '1' end with a newline, and '#' cycles space and '#'.
            this.symbols = " #";
            this.caseKey = Canvas.KEY_STAR;
            this.symbolKey = Canvas.KEY_POUND;
            this.keyTable 
            = new String[]{ 
                "0+\n", 
                ".|,'?!\"-()@/:_;+&%*=<>$[]{}\\~^i#`.|,\n",
                "abc2",
                "def3",
                "ghi4",
                "jkl5",
                "mno6",
                "pqrs7",
                "tuv8",
                "wxyz9" };
        }
        else {
	        // Kind 3: '*' steps case and '#' cycles space and newline.
	        if(fieldKind == 3) {
	        	this.symbols = " \n";
	        	this.caseKey = Canvas.KEY_STAR;
	        	this.symbolKey = Canvas.KEY_POUND;
	        	this.keyTable 
	        	= new String[]{ "0+=<>{}$%&", ".,-!?@~_()<{}>[]=%+*#$/\"'\\:;|^,\n", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
	        	} else {
		            // Any other kind: '0' gives space, '0' and newline, and '#' flips case.
		            this.symbols = ".,'?!\"-()@/:_;+&%*=<>$[]{}\\~^i#\n";
		            this.caseKey = Canvas.KEY_POUND;
		            this.symbolKey = Canvas.KEY_STAR;
		            this.keyTable 
		            = new String[]{ " 0\n", "1.|-'\"?!|@:*()[]=_%", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
		        }
        }
    }
    
    /**
     * Synchronized with commitChar, which CommitTask runs on the Timer thread.
     */
    public final synchronized void handleKey(int keyCode,final int gameAction) {
        // Keys '0'..'9' give 0..9. '#' gives -13 and '*' gives -6, and a negative value later
        // selects the symbols string.
        this.keyDigit = keyCode - Canvas.KEY_NUM0;
        // While the grid is open, every key goes to the grid and nothing is typed.
        if(this.gridOpen) {
            this.handleGridKey(gameAction,keyCode);
            return;
        }
        // Direct mode: '*' opens the grid, and codes 32..126 or -5 are typed at once. Backspace
        // (8) deletes. '#' and other codes fall to handleNav.
        if(this.directMode == 1) {
            if(keyCode == Canvas.KEY_STAR) {
                this.setSymbols(1);
                this.gridOpen = true;
                return;
            }
            if(keyCode != Canvas.KEY_POUND) {
                if((keyCode < 32 || keyCode > 126) && keyCode != -5) {
                	if(keyCode == 8) {
                		backspace();
                		return;
                	}
                }
                else {
                    if(keyCode > 0) {
                        keyCode = (char)keyCode;
                    }
                    else {
                        // -5 is typed as a newline (10).
                        keyCode = 10;
                    }
                    // Opens a gap by shifting chars[cursor..cursorEnd) one slot right. With
                    // nothing pending, cursorEnd equals length.
                    for(int i = this.cursorEnd;i >= this.cursor + 1;--i) {
                        this.chars[i] = this.chars[i - 1];
                        this.attrs[i] = this.attrs[i - 1];
                    }
                    this.chars[this.cursor] = (char)keyCode;
                    this.attrs[this.cursor] = this.currentAttr;
                    ++this.length;
                    this.setText(this.chars, this.length);
                    // cursorEnd is below length here, so commitChar commits the char at once and
                    // moves the cursor past it.
                    this.commitChar();
                    return;
                }
            }
            this.handleNav(keyCode,gameAction);
            return;
        }
        // A digit key, or the symbol key, whose negative keyDigit lies outside 0..9.
        if((this.keyDigit >= 0 && this.keyDigit < this.keyTable.length) || keyCode == this.symbolKey) {
            // Grid key by kind: '*' in kind 0 (even in numbers), '1' in kinds 1 and 3, and '0' in
            // kind 2. The last three open the grid only outside numbers.
            if(this.fieldMode == 1 && keyCode == Canvas.KEY_NUM1 && this.numericMode != 1 || this.fieldMode == 0 && keyCode == Canvas.KEY_STAR || this.fieldMode == 2 && keyCode == Canvas.KEY_NUM0 && this.numericMode != 1 ||  this.fieldMode == 3 && keyCode == Canvas.KEY_NUM1 && this.numericMode != 1) {
                this.setSymbols(1);
                this.gridOpen = true;
                return;
            }
            boolean pendingLetter;
            if(this.lastKey == -1) {
                if(this.fieldMode != 1) {
                    // In kinds other than 1, key '1' cycles the short setSymbols(0) list, which
                    // replaces what setMode put in keyTable[1].
                    this.setSymbols(0);
                }
                this.lastKey = this.keyDigit;
                // Sets pressCount to 0 and yields false, so insertChar inserts a new slot.
                pendingLetter = (this.pressCount = 0) != 0;
            }
            else {
                if(this.timer != null) {
                    this.timer.cancel();
                }
                // A different key commits the pending letter as commitChar would, but without the
                // case reset or repaint, and then starts a new slot.
                if(this.keyDigit != this.lastKey) {
                    this.pressCount = 0;
                    this.lastKey = this.keyDigit;
                    ++this.cursorEnd;
                    this.advanceCursor();
                    this.updateCursorLine();
                    this.updateCaret();
                    pendingLetter = false;
                }
                else {
                    // Same key: step on, wrapping. For "abc2", presses 1 to 4 give a, b, c, 2, and
                    // press 5 wraps pressCount 4 back to 0, giving a.
                    ++this.pressCount;
                    if(keyCode == this.symbolKey) {
                        if(this.pressCount >= this.symbols.length()) {
                            this.pressCount = 0;
                        }
                    }
                    else if(this.pressCount >= this.keyTable[this.lastKey].length()) {
                        this.pressCount = 0;
                    }
                    // Tells insertChar to overwrite even when pressCount wrapped to 0.
                    pendingLetter = true;
                }
            }
            this.insertChar((pendingLetter ? 1 : 0),keyCode);
            // In numbers each press commits at once, so the next press finds lastKey -1 and
            // pressCount 0 again.
            if(this.numericMode == 1) {
                this.commitChar();
                return;
            }
            // Commits after 750 ms unless another press cancels this Timer first.
            this.timer = new Timer();
            this.timer.schedule(new CommitTask(this), 750L);
            return;
        }
        // Any other key (arrows, caseKey and the rest) moves the cursor or changes case.
        this.handleNav(keyCode,gameAction);
    }
    
    /**
     * replace != 0 or pressCount != 0 overwrites the pending slot. Otherwise a new slot is inserted
     * and length grows. While the grid is open it always inserts.
     */
    private void insertChar(final int replace,final int keyCode) {
        char c;
        // A pick from the grid (open in numbers in kind 0) types its symbol, not a digit.
        if(this.numericMode == 1 && !this.gridOpen) {
            if(this.fieldMode != 2 || keyCode != this.symbolKey) {
                // The symbol key's lastKey is negative: '*' (42) types entry 10 and '#' entry 11.
                c = new String[]{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#" }[this.lastKey >= 0 ? this.lastKey : (keyCode == Canvas.KEY_STAR ? 10 : 11)].charAt(0);
            }
            else {
                c = this.symbols.charAt(this.pressCount);
            }
        }
        else if(this.keyDigit < 0 && (!this.gridOpen || this.keyDigit != -53)) {
            c = this.symbols.charAt(this.pressCount);
        }
        else {
            c = this.keyTable[this.lastKey].charAt(this.pressCount);
        }
        // toUpperCase leaves digits and symbols unchanged.
        if(this.capsMode == 1) {
            c = Character.toUpperCase(c);
        }
        // Overwrites the pending slot at cursor, and length stays the same.
        if((this.pressCount != 0 || replace != 0) && !this.gridOpen) {
            this.chars[this.cursor] = c;
            this.attrs[this.cursor] = this.currentAttr;
        }
        else {
            for(int i = this.cursorEnd;i >= this.cursor + 1;--i) {
                this.chars[i] = this.chars[i - 1];
                this.attrs[i] = this.attrs[i - 1];
            }
            this.chars[this.cursor] = c;
            this.attrs[this.cursor] = this.currentAttr;
            ++this.length;
        }
        this.setText(this.chars, this.length);
    }
    
    private void setSymbols(final int gridSet) {
        this.keyTable[1] = null;
        // 0 selects the short list that key '1' cycles; any other value selects the full list
        // shown in the grid. The next setMode builds a new keyTable and drops this change.
        if(gridSet == 0) {
            this.keyTable[1] = ".|~,'?!\"1-()@/:_";
        }
        else {
            this.keyTable[1] = ".|,'?!\"-()@/:_;+&%*=<>$[]{}\\~^#`\u00a1\u00a2\u00a3\u00a4\n";
        }
    }
    
    /**
     * Fire picks the selected cell. The game actions LEFT, RIGHT, UP and DOWN move, and so do keys
     * '4', '6', '2' and '8'.
     */
    private void handleGridKey(final int gameAction,final int keyCode) {
        if(gameAction == Canvas.FIRE) {
            // The selected cell index becomes pressCount, and lastKey 1 makes insertChar read
            // keyTable[1] at that index.
            this.pressCount = this.cellIndex();
            this.lastKey = 1;
            this.keyDigit = -53;
            this.insertChar(0,keyCode);
            // The pick is committed at once, with no timer: cursorEnd and cursor move past it.
            ++this.cursorEnd;
            this.advanceCursor();
            this.updateCursorLine();
            this.updateCaret();
            this.gridOpen = false;
            this.lastKey = -1;
            return;
        }
        if(gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            this.moveLeft();
            return;
        }
        if(gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            this.moveRight();
            return;
        }
        if(gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            this.moveUp();
            return;
        }
        if(gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            this.moveDown();
        }
    }
    
    public final synchronized void backspace() {
        if(this.gridOpen) {
            return;
        }
        if(this.cursor > 0) {
            // cursorEnd drops first, so the loop ends at the last committed slot. Example: "abc"
            // with cursor 2 and cursorEnd 3 becomes "ac", with length 2.
            --this.cursorEnd;
            for(int i = this.cursor - 1;i <= this.cursorEnd;++i) {
                this.chars[i] = this.chars[i + 1];
                this.attrs[i] = this.attrs[i + 1];
            }
            --this.length;
            this.setText(this.chars, this.length);
            // cursor is above 0 here, so this steps back exactly one.
            this.retreatCursor();
            this.updateCursorLine();
            this.updateCaret();
            return;
        }
    }
    
    public final void paintWithCaret(final Graphics graphics,final boolean withCaret) {
        super.paint(graphics);
        if(withCaret) {
            // caretX equals caretRight, so this draws a vertical line one text line high.
            graphics.drawLine(this.caretX, this.caretY, this.caretRight, this.caretBottom);
        }
    }
    
    public final void paintGrid(final Graphics graphics) {
        // drawGrid must run first. It fills the background and recomputes cellWidth, cellHeight
        // and columns, which cursorX, cursorY and drawCursor use.
        this.drawGrid(graphics);
        this.drawCursor(graphics, this.cursorX(), this.cursorY());
    }
    
    private void drawGrid(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.right + 1,this.bottom );
        graphics.setColor(0);
        int startX;
        int startY;
        int endX;
        int endY;
        // On screens 176 or 240 wide the grid starts 24 pixels down, otherwise 4. cursorY uses the
        // same offsets.
        if (BaseCanvas.screenWidth == 176 || BaseCanvas.screenWidth == 240) {
            startX = 4;
            startY = (endY = 24);
            endX = 4;
        }
        else {
            startX = 4;
            startY = (endY = 4);
            endX = 4;
        }
        final int gridLeft = 4;
        final int gridRight = this.right - 4;
        // A cell is the width of '@', or the font height, plus 6.
        this.cellWidth = this.font.charWidth('@') + 6;
        this.cellHeight = this.font.getHeight() + 6;
        // Example: right 239 and cellWidth 16 give (235 - 4) / 16 = 14 columns. The 37-symbol grid
        // list then needs 37 / 14 = 2 rows, plus 1 for the other 9.
        this.columns = (gridRight - gridLeft) / this.cellWidth;
        this.rows = this.keyTable[1].length() / this.columns;
        // A last row with fewer symbols than columns still counts.
        if (this.keyTable[1].length() % this.columns != 0) {
            this.rows++;
        }
        // rows + 1 horizontal lines, each cellWidth * columns long.
        for (int i = 0; i < this.rows + 1; ++i) {
            graphics.drawLine(gridLeft, startY, gridLeft + this.cellWidth * this.columns, endY);
            endY = (startY += this.cellHeight);
        }
        int top;
        if (BaseCanvas.screenWidth == 176 || BaseCanvas.screenWidth == 240) {
            top = 24;
        }
        else {
            top = 4;
        }
        final int gridBottom = top + this.cellHeight * this.rows;
        for (int i = 0; i < this.columns + 1; ++i) {
            graphics.drawLine(startX, top, endX, gridBottom);
            endX = (startX += this.cellWidth);
        }
        // Chars are drawn top-left (anchor 0), 2 or 1 pixels below each row's line. The first row
        // starts a fifth of a cell in, and later rows start at x 7.
        int cellX = gridLeft + this.cellWidth / 5;
        int cellY;
        if (BaseCanvas.screenWidth == 176 || BaseCanvas.screenWidth == 240) {
            cellY = 26;
        }
        else {
            cellY = 5;
        }
        int symbolIndex = 0;
        for (int j = 0; j < this.rows; ++j) {
            for (int k = 0; k < this.columns && symbolIndex < this.keyTable[1].length(); ++k) {
                graphics.drawChar(this.keyTable[1].charAt(symbolIndex), cellX, cellY, 0);
                ++symbolIndex;
                cellX += this.cellWidth;
            }
            cellX = 7;
            cellY += this.cellHeight;
        }
    }
    
    /**
     * The first call sets holdState to caseKey. The second flips numericMode and sets
     * holdState to 1, which blocks further flips until setPressedKey resets it to -1.
     */
    public final void toggleNumeric() {
        if (this.holdState == this.caseKey) {
            if (this.holdState != 1) {
                this.numericMode = ((this.numericMode == 0) ? 1 : 0);
                this.holdState = 1;
            }
        }
        else {
            if (this.holdState != 1) {
                this.holdState = this.caseKey;
            }
        }
    }
    
    /**
     * Takes textLength as the new text length and puts the cursor at its end. chars[0..textLength)
     * must already hold the text.
     */
    public final void setCursorPos(final int textLength) {
        this.length = textLength;
        this.setText(this.chars, this.length);
        // Also drops any pending slot, since cursorEnd becomes length.
        this.cursor = this.cursorEnd = this.length;
        this.updateCursorLine();
        this.updateCaret();
    }
    
    /**
     * Finds the caret from cursorLine and cursorColumn. The low 29 bits of
     * a lineStarts entry are the line's start offset.
     */
    public final void updateCaret() {
        // Screen row of the cursor line, counted from topLine.
        final int screenLine = this.cursorLine - this.topLine;
        this.caretY = this.y + screenLine * this.getLineHeight();
        this.caretBottom = this.caretY + this.getLineHeight();
        final int lineStart = TextArea.intValue((Integer) lineStarts.elementAt(this.cursorLine)) & 0x1FFFFFFF;
        int skip = 0;
        if (this.length != 0) {
            // A line starting with '\n' or ' ' leaves that first char out of the measured width.
            if (this.chars[lineStart] != '\n') {
                if (this.chars[lineStart] != ' ') {
                    skip = 0;
                }
                else {
                    skip = 1;
                }
            }
            else {
                skip = 1;
            }
            // Example: with "hello" at the line start and cursorColumn 3, caretX is x + width of
            // "hel" + 2. A column not past skip puts the caret at x + 1.
            if (this.cursorColumn > skip) {
                this.caretX = this.x + this.font.charsWidth(this.chars, lineStart + skip, this.cursorColumn - skip) + 2;
            }
            else {
                this.caretX = this.x + 1;
            }
        }
        else {
            this.caretX = this.x + 1;
        }
        this.caretRight = this.caretX;
    }
    
    public final synchronized void commitChar() {
        // Nothing is pending: the letter was committed already, by a key pressed just as its
        // CommitTask started (Timer.cancel no longer stops a task that has started).
        if (this.cursorEnd >= this.length) {
            return;
        }
        // Commits the pending slot: cursorEnd grows by one and the cursor steps past it.
        this.lastKey = -1;
        ++this.cursorEnd;
        this.advanceCursor();
        this.updateCursorLine();
        this.updateCaret();
        // Checks the last two chars of the text, which are the new letter only when typing at the
        // end. capsMode stays only if both chars have the same attr and are both upper case, so a
        // capital after a lower-case letter drops back to lower case. In numbers nothing is reset.
        if (this.length >= 2) {
            if (this.numericMode == 0) {
                if (this.attrs[this.length - 2] == this.attrs[this.length - 1]) {
                    if (!Character.isUpperCase(this.chars[this.length - 2]) || !Character.isUpperCase(this.chars[this.length - 1])) {
                        this.resetCase();
                    }
                }
                else {
                    this.resetCase();
                }
            }
        }
        else {
            this.resetCase();
        }
        // Paints with the caret into BaseCanvas.graphics and refreshes owner, on whichever thread
        // commits, the Timer thread included.
        if (this.owner != null) {
            this.paintWithCaret(BaseCanvas.graphics, true);
            this.owner.refresh();
        }
    }
    
    /**
     * Sets caseStep so that the next caseKey press in kinds 2 and 3 steps to case 1 (attr
     * non-zero) or case 3 (attr 0).
     */
    private void resetCase() {
        this.capsMode = 0;
        if (this.attrs[this.length - 1] != 0) {
            this.caseStep = 0;
        }
        else {
            this.caseStep = 2;
        }
    }
    
    private void prevLine() {
        if (this.cursorLine > 0) {
            final int oldLine = this.cursorLine;
            --this.cursorLine;
            this.clampColumn();
            this.scrollTo(oldLine, this.cursorLine);
        }
    }
    
    private void clampColumn() {
        // The length is the next start minus this start, minus the two-bit count in bits 29..30 of
        // this entry. Starts 10 and 20 with count 1 give 9, so cursorColumn 12 becomes 9.
        final int lineLength = (TextArea.intValue((Integer) this.lineStarts.elementAt(this.cursorLine + 1)) & 0x1FFFFFFF) - ((TextArea.intValue((Integer) this.lineStarts.elementAt(this.cursorLine)) & 0x1FFFFFFF) + ((TextArea.intValue((Integer) this.lineStarts.elementAt(this.cursorLine)) & 0x60000000) >> 29));
        if (lineLength < this.cursorColumn) {
            this.cursorColumn = lineLength;
        }
    }
    
    private void nextLine() {
        // The guard keeps cursorLine + 1 within lineStarts, which needs lastLine + 1 entries.
        if (this.cursorLine < this.lastLine - 1) {
            final int oldLine = this.cursorLine;
            ++this.cursorLine;
            this.clampColumn();
            this.scrollTo(oldLine, this.cursorLine);
        }
    }
    
    /**
     * Scrolls only when the new line toLine leaves the view. topLine stays within 0..lastLine -
     * lineCount.
     */
    private void scrollTo(final int fromLine,final int toLine) {
        if (toLine > fromLine) {
            // Example: with topLine 0, lineCount 4 and lastLine 6, moving from 3 to 4 gives
            // topLine 1. A jump from 0 to 5 gives 5, clamped to 2.
            if (toLine >= this.topLine + super.lineCount) {
                this.topLine = this.topLine + toLine - fromLine;
                if (this.topLine <= this.lastLine - super.lineCount) {
                    return;
                }
                this.topLine = this.lastLine - super.lineCount;
            }
        }
        else if (toLine < this.topLine) {
            this.topLine = this.topLine - fromLine + toLine;
            if (this.topLine >= 0) {
                return;
            }
            this.topLine = 0;
        }
    }
    
    private void setCursorFromLine() {
        this.cursor = (TextArea.intValue((Integer) lineStarts.elementAt(cursorLine)) & 0x1FFFFFFF) + cursorColumn;
    }
    
    private void advanceCursor() {
        // Stops at cursorEnd, the end of the committed text.
        this.cursor = ((this.cursor < this.cursorEnd) ? (this.cursor + 1) : this.cursorEnd);
    }
    
    private void retreatCursor() {
        // At 0 it wraps to cursorEnd, so LEFT at the start jumps to the end.
        this.cursor = ((this.cursor > 0) ? (this.cursor - 1) : this.cursorEnd);
    }
    
    private void updateCursorLine() {
        final int oldLine = this.cursorLine;
        int line;
        for (line = 0; line < this.lastLine && (TextArea.intValue((Integer) this.lineStarts.elementAt(line + 1)) & 0x1FFFFFFF) < this.cursor; ++line) {}
        this.cursorLine = line;
        this.cursorColumn = this.cursor - (TextArea.intValue((Integer) this.lineStarts.elementAt(line)) & 0x1FFFFFFF);
        this.scrollTo(oldLine, this.cursorLine);
    }
    
    public final String getModeLabel() {
        String s = null;
        if (this.numericMode == 1) {
            s = "123";
        }
        else if (this.capsMode == 0) {
            s = "abc";
        }
        else if (this.capsMode == 1) {
            s = "ABC";
        }
        // null when capsMode is neither 0 nor 1 outside numbers.
        return s;
    }
    
    private int cellIndex() {
        // Row-major: with 14 columns, row 2, column 3 is cell 31.
        return this.gridCol + this.gridRow * this.columns;
    }
    
    public final void setPressedKey(final int pressedKey) {
        this.pressedKey = pressedKey;
        // Re-arms toggleNumeric, so its next two calls can flip numericMode again.
        this.holdState = -1;
    }
    
    private void handleNav(final int keyCode,final int gameAction) {
        if (gameAction == Canvas.LEFT) {
            this.retreatCursor();
            this.updateCursorLine();
            this.updateCaret();
            return;
        }
        if (gameAction == Canvas.RIGHT) {
            this.advanceCursor();
            this.updateCursorLine();
            this.updateCaret();
            return;
        }
        // DOWN and UP keep the column, clamped to the new line, and redraw the caret only if the
        // cursor index changed.
        if (gameAction == Canvas.DOWN) {
            this.nextLine();
            final int oldCursor = this.cursor;
            this.setCursorFromLine();
            if (this.cursor != oldCursor) {
                this.updateCaret();
            }
            return;
        }
        if (gameAction == Canvas.UP) {
            this.prevLine();
            final int oldCursor = this.cursor;
            this.setCursorFromLine();
            if (oldCursor != this.cursor) {
                this.updateCaret();
            }
            return;
        }
        // In kinds 0 and 1 each press flips case. If pressedKey is caseKey, currentAttr also
        // flips between 0 and defaultAttr on every second press.
        if (keyCode == this.caseKey && this.numericMode != 1 && this.fieldMode != 2 && this.fieldMode != 3) {
            this.capsMode = ((this.capsMode == 0) ? 1 : 0);
            if (this.pressedKey == this.caseKey) {
                if (this.pendingToggle == 0) {
                    this.currentAttr = ((this.currentAttr == 0) ? this.defaultAttr : 0);
                    this.pendingToggle = 1;
                    return;
                }
                this.pendingToggle = 0;
            }
        }
        else if (keyCode == this.caseKey && (this.fieldMode == 2 || this.fieldMode == 3)) {
            // Each press steps caseStep through 0..4 and back: lower case with defaultAttr, upper,
            // lower with attr 0, upper with attr 0, then numbers.
            ++this.caseStep;
            this.caseStep %= TOGGLE_COUNT;
            switch (this.caseStep) {
                case 0: {
                    this.capsMode = 0;
                    this.currentAttr = this.defaultAttr;
                    this.numericMode = 0;
                    return;
                }
                case 1: {
                    this.capsMode = 1;
                    return;
                }
                case 2: {
                    this.capsMode = 0;
                    this.currentAttr = 0;
                    return;
                }
                case 3: {
                    this.capsMode = 1;
                    return;
                }
                case 4: {
                    this.numericMode = 1;
                    return;
                }
            }
        }
    }
    
    private void moveRight() {
        // Stops at the last column, and at the last symbol of a short final row.
        if (this.gridCol + 1 < this.columns && this.cellIndex() + 1 < this.keyTable[1].length()) {
            ++this.gridCol;
        }
    }
    
    private void moveLeft() {
        if (this.gridCol - 1 >= 0) {
            --this.gridCol;
        }
    }
    
    private void moveDown() {
        // The cells past the last symbol in the last row are empty.
        if (this.gridRow + 1 < this.rows && this.cellIndex() + this.columns < this.keyTable[1].length()) {
            ++this.gridRow;
        }
    }
    
    private void moveUp() {
        if (this.gridRow - 1 >= 0) {
            --this.gridRow;
        }
    }
    
    private void drawCursor(final Graphics graphics,final int x,final int y) {
        // A light grey highlight over the cell, with its symbol redrawn in black 3 pixels in and 1
        // down.
        graphics.setColor(192, 192, 192);
        graphics.fillRect(x, y, this.cellWidth, this.cellHeight);
        graphics.setColor(0);
        graphics.drawChar(this.keyTable[1].charAt(this.cellIndex()), x + 3, y + 1, 0);
    }
    
    private int cursorX() {
        // Must match drawGrid's left edge of 4.
        return this.gridCol * this.cellWidth + 4;
    }
    
    private int cursorY() {
        if ( BaseCanvas.screenWidth == 176 || BaseCanvas.screenWidth == 240) {
            return this.gridRow * this.cellHeight + 24;
        }
        return this.gridRow * this.cellHeight + 4;
    }
}
