package unnamed;

/**
 * One option of a ChoiceItem2: its text, its top inside the item, its wrapped height and its
 * wrapped line count.
 */
public final class Row {
    public String text;
    public int top, height, lastLine;

    public Row(ChoiceItem2 owner) {
    }
}
