package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Component that lays out a simple HTML table inside a ScrollListView. prepareLayout measures and
 * wraps every cell into Area objects, and paintItem draws those stored positions, so prepareLayout
 * must run before paintItem shows anything.
 */
public final class HtmlTable extends Component
{
    private Font regularFont;
    private Font boldFont;

    private String tableSource;
    private int tableWidth;

    private boolean syncScroll = false;
    private int columnCount = 0;
    private int rowCount = 0;
    private int[] rowBottoms;
    private Area[][] cells;

    private int cellPadding = 5;

    private boolean outlined = false;
    private boolean rowLines = true;
    private boolean cellBorders = false;

    private int lineSpacing = 1;
    private int marginLeft = 1;
    private int marginTop = 1;
    private int rowGap = 1;
    private int topPad = 2;

    private int gridColor = 0xFBA7A7;
    private int borderColor = 0x000000;

    private int maxLines = 2;

    public int headerBackground = -2216663;
    public int headerForeground = -1;
    public int textColor = 0xFFFFFF;
    public int cellBackground = -1;

    private boolean fitsWidth = true;

    private int alignFlags = 0;
    private String[] cellTexts = null;
    private int cellBorderColor = 0x000000;

    public HtmlTable()
    {
    }

    /**
     * Creates a table component for the given HTML source, sized to the owner's viewport.
     * <p>
     * @param tableSource Raw HTML table string to render.
     * @param owner       Parent scroll view used for layout and scrolling.
     */
    public HtmlTable(String tableSource, ScrollListView owner)
    {
        this.tableSource = tableSource;
        this.owner = owner;
        this.regularFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Leaves 10 px of the viewport free beside the scroll frame's left inset.
        this.tableWidth = owner.viewport.width - 10 - UiLayout.scrollFrame.margin;
        // Any value other than 1 makes layoutRows size columns from their content and makes
        // drawTable draw a separator under every non-header row.
        this.alignFlags = 2;
        if (BaseCanvas.screenWidth > 320) {
            this.cellPadding = 8;
        }
    }

    public final void paintItem(Graphics g, int index)
    {
        g.setFont(this.regularFont);
        // Vertical position follows the owner's scroll offset, so the table moves with the list.
        drawTable(g, this.cells, this.owner.viewport.left + 5, this.owner.scrollY + this.offsetY, this.tableWidth, this.cellPadding, this.outlined, this.rowLines, this.cellBorders, this.alignFlags);
    }

    /**
     * Scrolls the owner by a page while the table extends past the visible area, otherwise moves
     * the selection to the neighbouring item.
     * <p>
     * @param keyCode Semantic key code for navigation.
     * @return Always false.
     */
    public final boolean handleAction(int keyCode, boolean entering)
    {
        // A page is the viewport height less a tenth of the screen, so some rows stay visible
        // after scrolling; e.g. viewport 300, screen 320 gives 268.
        int pageStep = this.owner.viewport.height - BaseCanvas.screenHeight / 10;
        if (keyCode == KeyCodes.keyDown) {
            // While the table's bottom is at or below the viewport's bottom, Down scrolls the
            // table instead of leaving it.
            if (this.owner.scrollY + this.offsetY + this.height >= this.owner.viewport.top + this.owner.viewport.height) {
                this.owner.scrollUpBy(pageStep);
                // With syncScroll set, selection is moved to the focused item after the scroll.
                if (this.syncScroll && this.owner.focused != this.owner.selected) {
                    this.owner.selected = this.owner.focused;
                }
            } else {
                this.owner.selectNext();
            }
        } else if (keyCode == KeyCodes.keyUp) {
            // Up scrolls only while the table's top is above the viewport; otherwise selection
            // moves to the previous item.
            if (this.owner.scrollY + this.offsetY < this.owner.viewport.top) {
                this.owner.scrollDownBy(pageStep);
                if (this.syncScroll && this.owner.focused != this.owner.selected) {
                    this.owner.selected = this.owner.focused;
                }
            } else {
                this.owner.selectPrevious();
            }
        }

        return false;
    }

    /**
     * Updates the component height by recomputing the table layout.
     */
    public final void prepareLayout()
    {
        this.height = layoutTable(this.tableSource, this.regularFont, this.tableWidth, this.alignFlags);
    }

    /**
     * Isolates the rows of a &lt;table&gt; string, builds the cells and lays them out.
     * <p>
     * @param tableHtml Raw HTML text containing the table markup.
     * @param font      Font used for text measurement and layout.
     * @param maxWidth  Maximum available width in pixels.
     * @param alignMode Layout mode flags.
     * @return Total height in pixels of the laid out table.
     */
    private int layoutTable(String tableHtml, Font font, int maxWidth, int alignMode)
    {
        if (tableHtml == null) {
            return 0;
        }
        String rowsHtml = null;
        // Only the bare lowercase "<table>" tag is recognised; any other text yields height 0.
        int tableStart = tableHtml.indexOf("<table>");
        try {
            if (tableStart == -1) {
                return 0;
            }
            // Rows run from the first <tr> after "<table>" up to "</table>". If either tag is
            // missing, substring throws, rowsHtml stays null and the table gets zero rows and
            // height 0.
            rowsHtml = tableHtml.substring(tableHtml.indexOf("<tr>", tableStart), tableHtml.indexOf("</table>"));
        } catch (Exception ignored) {
        }

        String[] rows = splitBetween(rowsHtml, "<tr>", "</tr>");
        this.rowCount = rows.length;
        // Indexed by row and filled only by the right-to-left layout path.
        this.rowBottoms = new int[rows.length];
        this.cells = buildCells(rows, font);
        return layoutRows(this.cells, font, maxWidth, alignMode);
    }

    /**
     * Computes the position, width and height of every cell and wraps the cell texts.
     * <p>
     * @param grid      Two-dimensional array of parsed table cells.
     * @param font      Font used to compute widths and heights.
     * @param maxWidth  Maximum table width in pixels.
     * @param alignMode Layout mode flags.
     * @return Y position of the bottom of the laid out table.
     */
    private int layoutRows(Area[][] grid, Font font, int maxWidth, int alignMode)
    {
        // An empty grid or zero width produces height 0 and leaves cells unpositioned.
        if (grid.length > 0 && maxWidth != 0) {
            int startX = 0;
            int startY = 0;
            // Widths above 128 px use the right-to-left path. drawTable sets fitsWidth back to
            // true for widths of 128 or less, so the path chosen can change with the next layout.
            if (maxWidth > 128) {
                this.fitsWidth = false;
            }
            // Shifts the content one pixel in so the outer frame does not overlap it.
            if (this.outlined) {
                startX++;
                startY++;
            }
            int rowY = startY + this.topPad;
            int textBottom = 0;
            // Minimum row height: font height plus one pixel plus lineSpacing; e.g. font height 12
            // gives 14.
            int lineHeight = font.getHeight() + 1 + this.lineSpacing;
            // Two-column tables always take the right-to-left path.
            if (this.columnCount == 2) {
                this.fitsWidth = false;
            }

            try {
                for (int row = 0; row < this.rowCount; row++) {
                    int rightEdge = maxWidth;
                    int remaining = maxWidth;
                    int rowBottom = 0;
                    if (this.fitsWidth) {
                        int x = startX;
                        if (this.columnCount == 1) {
                            // A lone column is centred.
                            grid[row][0].anchor = Graphics.TOP | Graphics.HCENTER;
                        }

                        for (int col = 0; col < this.columnCount; col++) {
                            grid[row][col].top = rowY;
                            // width holds the measured text width until a cell is laid out and its
                            // assigned width afterwards. Rows already laid out therefore
                            // contribute their assigned widths.
                            int width = maxWidthInColumn(grid, col, 0);
                            if (width + x > maxWidth) {
                                width = maxWidth - x;
                            }
                            // A row with a single text cell spans the whole width.
                            if (countTextCells(grid, row) == 1) {
                                width = maxWidth - font.charWidth('W');
                                x = startX;
                            }

                            if (grid[row][col].label != null) {
                                grid[row][col].left = x;
                                grid[row][col].width = width;
                                // Cleared so setLines receives only the lines wrapped for this
                                // cell.
                                this.cellTexts = null;
                                // A null Graphics only measures. The return value is the y just
                                // below the wrapped text.
                                textBottom = drawWrappedText(null, grid[row][col].label, font, x, rowY, grid[row][col].width, 0, this.maxLines);
                                Area.setLines(grid[row][col], this.cellTexts);
                            }

                            // A cell without a label still advances x, but textBottom keeps the
                            // value from the previous cell.
                            x = x + width + this.cellPadding;
                            rowBottom = Math.max(textBottom, rowY + lineHeight);
                        }

                        rowY = Math.max(textBottom, rowY + lineHeight);

                        for (int col = 0; col < this.columnCount; col++) {
                            // Every cell in the row gets the same height, so backgrounds and
                            // borders line up.
                            grid[row][col].height = rowBottom - grid[row][col].top;
                        }
                    } else {
                        // Columns are placed from right to left within the space still free.
                        for (int col = this.columnCount - 1; col >= 0; col--) {
                            grid[row][col].top = rowY;
                            int width;
                            // Width comes from the widest content in the column unless alignMode
                            // is 1 or there is a single column; those cases split maxWidth evenly.
                            if (alignMode != 1 && this.columnCount > 1) {
                                width = maxWidthInColumn(grid, col, 0);
                                // Too wide: an even share of what remains for this column and
                                // the ones still to be placed on its left.
                                if (width > remaining) {
                                    width = remaining / (col + 1);
                                }
                            } else {
                                width = maxWidth / this.columnCount;
                            }

                            if (this.columnCount > 1) {
                                // Empty cells take no space from what remains.
                                remaining -= grid[row][col].label != null ? width : 0;
                            }

                            // The first column is pinned to the left edge; the others end where
                            // the free space ends.
                            int x = col == 0 ? startX : remaining;

                            if (grid[row][col].label != null) {
                                // The cell may extend up to the left edge of the column laid out
                                // just before it, on its right.
                                int available = rightEdge - x;
                                if (available <= startX) {
                                    available = startX;
                                }
                                // The leftmost column gives up one padding on its right side.
                                int cellWidth = col == 0 ? available - this.cellPadding : available;
                                // A single column keeps one 'W' width free on its right.
                                grid[row][col].width = this.columnCount <= 1 ? cellWidth - font.charWidth('W') : cellWidth;
                                this.cellTexts = null;
                                textBottom = drawWrappedText(null, grid[row][col].label, font, x, rowY, grid[row][col].width, 0, this.maxLines);
                                Area.setLines(grid[row][col], this.cellTexts);
                            }

                            if (x < 0) {
                                x = 0;
                            }

                            grid[row][col].left = x;
                            // The next column to the left must end one padding before this cell
                            // starts.
                            rightEdge = remaining = x - this.cellPadding;
                        }

                        rowY = Math.max(textBottom, rowY + lineHeight);
                        // Stores the row bottom before the gap below it is added.
                        this.rowBottoms[row] = rowY;
                        // Parsed as (rowLines && alignMode != 1) || row % 3 == 0, so rows 0, 3, 6…
                        // always get a gap.
                        if (this.rowLines && alignMode != 1 || row % 3 == 0) {
                            rowY += this.rowGap;
                        }

                        for (int col = 0; col < this.columnCount; col++) {
                            // Height includes the gap, which is where drawTable draws the
                            // separator at height - 1.
                            grid[row][col].height = rowY - grid[row][col].top;
                        }

                        if (this.outlined) {
                            rowY++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rowY;
        } else {
            return 0;
        }
    }

    /**
     * Counts the cells in the row that have a label. Only the row's own length is scanned, so it
     * is independent of columnCount.
     */
    private static int countTextCells(Area[][] grid, int row)
    {
        int count = 0;
        int length = grid[row].length;
        for (int col = 0; col < length; col++) {
            if (grid[row][col].label != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Paints the laid out cell grid: header backgrounds, cell backgrounds, texts, optional cell
     * borders, row separator lines and an optional outer frame.
     * <p>
     * @param g           Graphics context to draw into.
     * @param grid        Two-dimensional array of parsed table cells.
     * @param originX     Left pixel of the table area.
     * @param originY     Top pixel including scroll offset.
     * @param width       Total width of the table in pixels.
     * @param padding     Space between cells.
     * @param outlined    True to draw an outer border around the table.
     * @param rowLines    True to draw horizontal row separator lines.
     * @param cellBorders True to draw individual cell borders.
     * @param alignMode   Layout mode flags; 1 draws a separator only after every third row.
     */
    private void drawTable(Graphics g, Area[][] grid, int originX, int originY, int width, int padding, boolean outlined, boolean rowLines, boolean cellBorders, int alignMode)
    {
        int x = originX;
        int y = originY;
        // Narrow widths restore the left-to-right layout for the next prepareLayout.
        if (width <= 128) {
            this.fitsWidth = true;
        }

        if (outlined) {
            x++;
            y++;
        }

        // Cell tops are relative; this is the table's on-screen top.
        int top = y + this.topPad;

        try {
            for (int row = 0; row < this.rowCount; row++) {
                g.setFont(this.regularFont);
                boolean header = false;
                // A row counts as a header when all its cells came from <th>. It gets a full-width
                // band, and its first row's band starts one pixel higher.
                if (isHeaderRow(grid, row)) {
                    header = true;
                    g.setColor(this.headerBackground);
                    g.fillRect(x, top + grid[row][0].top + (row == 0 ? -1 : 0), width + 1, grid[row][0].height);
                    g.setFont(this.boldFont);
                    g.setColor(this.headerForeground);
                }

                // Right to left, the same order as the layout.
                for (int col = this.columnCount - 1; col >= 0; col--) {
                    int cellX = 1 + grid[row][col].left;
                    int cellY = top + grid[row][col].top;
                    int cellWidth = grid[row][col].width;
                    int cellHeight = grid[row][col].height;
                    int anchor = grid[row][col].anchor;
                    if (header) {
                        g.setColor(this.headerForeground);
                        g.setFont(this.boldFont);
                    } else {
                        // -1 means no cell background is filled.
                        if (this.cellBackground != -1) {
                            g.setColor(this.cellBackground);
                            g.fillRect(x + cellX, cellY, cellWidth, cellHeight);
                        }

                        g.setColor(this.textColor);
                        g.setFont(this.regularFont);
                    }

                    // Painted lines are spaced by the current font's height; the layout stepped by
                    // one pixel more.
                    int lineHeight = g.getFont().getHeight();
                    if (grid[row][col].label != null && Area.getLines(this.cells[row][col]) != null) {
                        int lineCount = Area.getLines(grid[row][col]).length;
                        for (int line = 0; line < lineCount; line++) {
                            drawText(g, Area.getLines(grid[row][col])[line], x + cellX, cellY + line * lineHeight, cellWidth, anchor);
                        }
                    }

                    if (cellBorders) {
                        g.setColor(this.cellBorderColor);
                        g.drawRect(cellX, cellY, cellWidth, cellHeight);
                    }
                }

                // Header rows get no separator line.
                if (rowLines && g != null && !header) {
                    int lineY = top + grid[row][0].top + grid[row][0].height - 1;
                    if (alignMode != 1) {
                        g.setColor(this.gridColor);
                        g.drawLine(x, lineY, x + width + 1, lineY);
                    } else {
                        // alignMode 1 draws separators only under rows 0, 3, 6…, matching the
                        // extra gaps added by the layout.
                        if (row % 3 != 0) {
                            continue;
                        }
                        g.setColor(this.gridColor);
                        g.drawLine(x, lineY, x + width, lineY);
                    }
                }
            }

            if (outlined) {
                g.setColor(this.borderColor);
                g.drawRect(originX, originY, width - 1, grid[grid[0].length - 1][0].height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the header background/foreground and the cell text/background colors.
     * <p>
     * @param headerBackground Color for header row background.
     * @param headerForeground Color for header row text.
     * @param textColor        Default cell text color.
     * @param cellBackground   Default cell background color, -1 for none.
     */
    public final void setColors(int headerBackground, int headerForeground, int textColor, int cellBackground)
    {
        this.headerBackground = headerBackground;
        this.headerForeground = headerForeground;
        this.textColor = textColor;
        this.cellBackground = cellBackground;
    }

    /**
     * True only if every cell in the row is a <th>. A row with no cells also counts as a header.
     */
    private static boolean isHeaderRow(Area[][] grid, int row)
    {
        int col = 0;
        int length = grid[row].length;
        while (col < length) {
            if (!grid[row][col++].header) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a single line of text, shifting the position according to the anchor flags.
     * <p>
     * @param g      Graphics context to draw into.
     * @param text   Text string to render.
     * @param x      X coordinate.
     * @param y      Y coordinate.
     * @param width  Width used for center/right alignment.
     * @param anchor Anchor flags.
     */
    private static void drawText(Graphics g, String text, int x, int y, int width, int anchor)
    {
        // Null text draws nothing.
        if (text == null) {
            return;
        }

        // The height is held in a byte, so it stays correct only for fonts under 128 px tall.
        byte fontHeight = (byte) g.getFont().getHeight();
        // Turns the box's left edge into the anchor point: HCENTER centres within width and RIGHT
        // aligns to x + width. LEFT leaves x unchanged.
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x = x + (width >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x = x + width;
            }
        }

        // All anchors set by buildCells include TOP, so y is normally left unchanged.
        if ((anchor & Graphics.TOP) == 0) {
            if ((anchor & Graphics.VCENTER) != 0) {
                y = y - (fontHeight >> 1);
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y = y - fontHeight;
            }
        }

        g.drawString(text, x, y, anchor);
    }

    /**
     * Wraps text word by word into at most maxLines lines, storing the lines in cellTexts and
     * drawing them when a Graphics is given. The last line is cut with "..." when the text does
     * not fit.
     * <p>
     * @param g        Graphics context to draw into, or null to only measure.
     * @param text     Text to wrap.
     * @param font     Font used for measuring.
     * @param x        X coordinate.
     * @param y        Y coordinate.
     * @param width    Wrapping width in pixels.
     * @param anchor   Anchor flags.
     * @param maxLines Maximum number of lines.
     * @return Y coordinate below the block of text.
     */
    private int drawWrappedText(Graphics g, String text, Font font, int x, int y, int width, int anchor, int maxLines)
    {
        // Null text returns y unchanged and leaves cellTexts as it was.
        if (text == null) {
            return y;
        }

        int startX = x;
        int startY = y;
        byte fontHeight = (byte) font.getHeight();
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x = x + (width >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x = x + width;
            }
        }

        if ((anchor & Graphics.TOP) == 0) {
            if ((anchor & Graphics.VCENTER) != 0) {
                y = y - (fontHeight >> 1);
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y = y - fontHeight;
            }
        }

        byte lineCount = 0;
        int end = 0;
        int start = 0;
        byte lineIndex = 0;
        byte lineStep = (byte) (fontHeight + 1);
        // Wrapping starts only when the text is more than 5 px wider than width. E.g. width 100
        // with text 104 px wide stays on one line.
        if (x + font.stringWidth(text) - 5 > x + width && x + font.stringWidth(text) - 1 > x + width) {
            int lineStartX = startX;
            int penX = startX;
            int penY = startY;
            // cellTexts always has exactly maxLines entries, pre-set to "" so appends work and
            // unused lines are empty.
            this.cellTexts = new String[maxLines];
            for (int i = 0; i < maxLines; i++) {
                this.cellTexts[i] = "";
            }

            int length = text.length();
            while (end < length) {
                // Each token ends at the next space or newline. A token that starts on a delimiter
                // is empty and is handled by the switch on its first character.
                end = indexOfLineEnd(text, end);
                int wordLength = end - start;
                char first = text.charAt(start);
                String word = text.substring(start, end);
                int wordWidth = font.substringWidth(text, start, wordLength);
                // The overflowing word on the last allowed line is cut to fit, losing its last two
                // fitting characters (all of them when fewer fit), and "..." is appended when the
                // text is longer than two characters. The check below then stops the loop. penX is
                // absolute, so the line ends at lineStartX + width.
                if (penX + wordWidth > lineStartX + width && lineCount == maxLines - 1) {
                    int fit = fitCharCount(text, penX, lineStartX + width, start, font);
                    this.cellTexts[lineIndex] = (new StringBuffer()).append(this.cellTexts[lineIndex]).append(text.substring(start, start + Math.max(fit - (text.length() <= 2 ? 0 : 2), 0))).append(text.length() > 2 ? "..." : "").toString();
                    if (g != null) {
                        g.drawString(text.substring(start, start + fit), penX, penY, 0);
                    }
                }

                if (penX + wordWidth > lineStartX + width) {
                    // lineCount bounds the loop even when nothing fits on a line.
                    if (++lineCount >= maxLines && maxLines != -1) {
                        break;
                    }
                    // A word too wide for a non-final line is split where it stops fitting; the
                    // rest continues on the next line from start + fit.
                    int fit = fitCharCount(text, penX, lineStartX + width, start, font);
                    this.cellTexts[lineIndex] = (new StringBuffer()).append(this.cellTexts[lineIndex]).append(text.substring(start, start + fit)).toString();
                    if (g != null) {
                        g.drawString(text.substring(start, start + fit), penX, penY, 0);
                    }
                    penX = lineStartX;
                    penY += lineStep;
                    lineIndex++;
                    end = start + fit;
                } else {
                    switch (first) {
                        case '\n':
                            // A newline past the last allowed line ends the text there, as an
                            // overflow does.
                            if (++lineCount >= maxLines && maxLines != -1) {
                                end = length;
                                break;
                            }
                            penX = lineStartX;
                            penY += lineStep;
                            lineIndex++;
                            end++;
                            break;
                        case ' ':
                            // A space adds an empty string to the line, because the preceding word
                            // already appended its own trailing space.
                            this.cellTexts[lineIndex] = (new StringBuffer()).append(this.cellTexts[lineIndex]).append(word).toString();
                            if (g != null) {
                                g.drawString(word, penX, penY, 0);
                            }
                            penX += font.substringWidth(text, end, 1);
                            end++;
                            break;
                        default:
                            this.cellTexts[lineIndex] = (new StringBuffer()).append(this.cellTexts[lineIndex]).append(word).append(" ").toString();
                            if (g != null) {
                                g.drawString(word, penX, penY, 0);
                            }
                            penX += font.stringWidth(word) + 0;
                            break;
                    }
                }

                start = end;
            }

            // Returns the y below the last line; e.g. one line at y 10 with a 12 px font returns
            // 23.
            return penY + lineStep;
        } else {
            // The unwrapped text is one line and returns y + fontHeight, one pixel less per line
            // than the wrapping path.
            this.cellTexts = new String[1];
            this.cellTexts[0] = text;
            if (g != null) {
                g.drawString(text, x, y, anchor);
            }

            return y + fontHeight;
        }
    }

    /**
     * Returns the index of the first space or newline at or after from, or the text length if
     * there is none. When from itself is a delimiter, from is returned.
     */
    private static int indexOfLineEnd(String text, int from)
    {
        int length = text.length();
        int spaceIndex = text.indexOf(' ', from);
        int newlineIndex = text.indexOf('\n', from);
        if (spaceIndex == -1) {
            spaceIndex = length;
        }

        if (newlineIndex == -1) {
            newlineIndex = length;
        }

        if (spaceIndex < newlineIndex) {
            return spaceIndex;
        } else {
            return newlineIndex;
        }
    }

    /**
     * Widest right value in the column from fromRow down. Every row must have that column.
     */
    private static int maxWidthInColumn(Area[][] grid, int col, int fromRow)
    {
        int length = grid.length;
        int max = 0;
        for (int row = fromRow; row < length; row++) {
            max = Math.max(grid[row][col].width, max);
        }
        return max;
    }

    /**
     * Parses table row fragments into a 2D array of Area cells. Header cells (&lt;th&gt;) are
     * marked as header; each cell gets its text, its text width and an anchor value.
     * <p>
     * @param rows Array of table row fragments.
     * @param font Font used for width measurement of cell contents.
     * @return Two-dimensional array of parsed cells.
     */
    private Area[][] buildCells(String[] rows, Font font)
    {
        int rowTotal = rows.length;
        Area[][] grid = new Area[rowTotal][];
        // "<t" matches both <td> and <th>. Tag lengths are fixed at four and five characters, so
        // cell tags with attributes are not parsed.
        String openTag = "<t";
        String closeTag = "</t";
        int closeLength = "</th>".length();
        int openLength = "<th>".length();
        int maxColumns = 0;

        for (int row = 0; row < rowTotal; row++) {
            int from = 0;
            Vector texts = new Vector();
            Vector widths = new Vector();
            try {
                int tagStart;
                while ((tagStart = rows[row].indexOf(openTag, from)) != -1) {
                    int tagEnd = rows[row].indexOf(closeTag, tagStart + openLength);
                    String cellHtml = rows[row].substring(tagStart, tagEnd + closeLength);
                    String cellText = cellHtml.substring(openLength, cellHtml.length() - closeLength).trim();
                    int textWidth = font.stringWidth(cellText);
                    // The "^" prefix carries the header flag through the Vector, so a <td> whose
                    // text starts with '^' is treated as a header too.
                    String entry = cellHtml.startsWith("<th>") ? (new StringBuffer()).append("^").append(cellText).toString() : cellText;
                    // Searching resumes just past the opening tag, so the next "<t" found is the
                    // following cell.
                    from = tagStart + openLength;
                    texts.addElement(entry);
                    // Widths are stored as strings and parsed back when the Area is filled.
                    widths.addElement((new StringBuffer()).append("").append(textWidth).toString());
                }

                int size = texts.size();
                // columnCount becomes the cell count of the widest row.
                maxColumns = Math.max(maxColumns, size);
                Area[] rowCells = new Area[size];

                for (int col = 0; col < size; col++) {
                    rowCells[col] = new Area(this);
                    String text = texts.elementAt(col).toString();

                    // Cells starting with a number (optionally signed) get a different anchor.
                    try {
                        if (text == null) {
                            text = "-";
                        }

                        // Parses the first character, or the second after a leading sign. Numeric
                        // cells are right-aligned except in the first column; all others are
                        // left-aligned.
                        if (text.length() == 1) {
                            Integer.parseInt(text.substring(0, 1));
                        } else if (text.length() >= 2) {
                            if (!text.startsWith("-") && !text.startsWith("+")) {
                                Integer.parseInt(text.substring(0, 1));
                            } else {
                                Integer.parseInt(text.substring(1, 2));
                            }
                        }

                        rowCells[col].anchor = col == 0 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT;
                    } catch (Exception e) {
                        rowCells[col].anchor = Graphics.TOP | Graphics.LEFT;
                    }

                    // Header cells are centred except in the first column, overriding the numeric
                    // anchor.
                    if (text.startsWith("^")) {
                        rowCells[col].header = true;
                        text = text.substring(1);
                        rowCells[col].anchor = col == 0 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER;
                    }

                    rowCells[col].label = text;
                    // Until layout, width holds the measured text width.
                    rowCells[col].width = Integer.parseInt(widths.elementAt(col).toString());
                }

                grid[row] = rowCells;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.columnCount = maxColumns;
        // Shorter rows are filled up with empty cells, as layout and painting index every column
        // of every row.
        for (int row = 0; row < rowTotal; row++) {
            Area[] rowCells = new Area[maxColumns];
            for (int col = 0; col < maxColumns; col++) {
                rowCells[col] = grid[row] != null && col < grid[row].length ? grid[row][col] : new Area(this);
            }
            grid[row] = rowCells;
        }
        return grid;
    }

    /**
     * Counts characters from start until their width first reaches limit from penX, and includes
     * the character that crosses it. With 6 px characters, penX 0 and limit 20, the result is 4
     * (24 px). Returns 0 when penX is already past limit or start is the last character.
     */
    private static int fitCharCount(String text, int penX, int limit, int start, Font font)
    {
        int count = 1;
        int length = text.length();
        if (penX <= limit && start + 1 < length) {
            int width = 0;
            while (penX + width < limit) {
                width = font.substringWidth(text, start, count);
                count++;
            }
            return count - 1;
        }

        return 0;
    }

    /**
     * Extracts the substrings between start and end tags.
     * <p>
     * @param source   Source markup text.
     * @param startTag Tag that begins the chunk to extract.
     * @param endTag   Tag that ends the chunk to extract.
     * @return Array of fragments; empty array if any argument is null.
     */
    private static String[] splitBetween(String source, String startTag, String endTag)
    {
        // End tags are searched independently of start tags, each after the previous end.
        // "<tr>a</tr><tr>b</tr>" yields "a" and "b". A start tag without a later end tag takes the
        // rest of the source, and a fragment whose bounds throw is dropped.
        if (source != null && startTag != null && endTag != null) {
            Vector parts = new Vector();
            int from = 0;
            int endIndex = 0;
            int startLength = startTag.length();
            int endLength = endTag.length();
            int found;

            while ((found = source.indexOf(startTag, from)) != -1) {
                from = found + startLength;
                try {
                    if ((endIndex = source.indexOf(endTag, endIndex)) != -1 && endTag != null) {
                        parts.addElement(source.substring(from, endIndex));
                        endIndex += endLength;
                        continue;
                    }
                    parts.addElement(source.substring(from));
                } catch (Exception e) {
                }
            }

            String[] result = new String[parts.size()];
            parts.copyInto(result);
            return result;
        } else {
            return new String[0];
        }
    }
}
