/*
 * Drives the category filter of the first paper through the Phone harness, with tests run in name
 * order. start opens the first paper's categories screen. openFilter presses 2 and returns the
 * checkbox item, toggle moves down and fires on given rows, and command collects the screen's
 * command labels and fires a matching one. b_ applies a selection and then restarts the app with
 * Kept, whose run checks in the restarted app that the kept categories were stored and that Next
 * and Save behave.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The category filter (key 2): Apply/Save/Next keep the chosen categories, across a restart too. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CategoryFilterTest {
    /**
     * Shared by every test and by the restarted run in Kept; set once in start and stopped once in
     * stop.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("the categories of the first paper", () -> Phone.screen() == AppConfig.screen);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    /** Opens the filter with key 2 and returns its checkbox item. */
    static ChoiceItem2 openFilter() {
        Phone.waitFor("the categories screen", () -> Phone.screen() == AppConfig.screen);
        Phone.press('2');
        // The filter screen is recognised by its title matching strings[60], not by its class.
        Phone.waitFor("the filter screen", () -> Phone.screen().title.equals(AppConfig.strings[60]));
        // Assumes the filter is a ScrollListView whose first item holds the checkboxes; any other
        // layout fails here with a ClassCastException.
        return (ChoiceItem2) ((ScrollListView) Phone.screen()).items.elementAt(0);
    }

    /** Toggles the boxes of these rows (0-based, ascending) with down and fire. */
    static void toggle(ChoiceItem2 boxes, int... rows) {
        for (int r : rows) {
            // Rows must ascend because the loop only presses down. For example, toggle(boxes, 0,
            // 1, 2) fires at row 0, presses down once and fires, then presses down once more and
            // fires.
            while (boxes.selectedRow < r) {
                Phone.press(KeyCodes.keyDown);
            }
            Phone.press(KeyCodes.keyFire);
        }
    }

    /** The labels of the screen's commands, and fires the one labelled label. */
    static String command(String label) {
        StringBuilder labels = new StringBuilder();
        TreeNode found = null;
        // Every command is cast to TreeNode, and each name is followed by a comma, so commands A
        // and B give "A,B,". If two commands share a label, the last one is fired.
        for (Object c : Phone.screen().commands) {
            labels.append(((TreeNode) c).name).append(',');
            if (((TreeNode) c).name.equals(label)) {
                found = (TreeNode) c;
            }
        }
        // When no label matches, nothing is fired, so a caller can just read the labels.
        if (found != null) {
            Phone.screen().fireCommand(found);
        }
        return labels.toString();
    }

    static String tabs() {
        return PapersTest.tabs();
    }

    @Test
    public void a_clearingEveryBoxShowsDialog63AndStoresNothing() {
        ChoiceItem2 boxes = openFilter();
        assertEquals("Top Stories,Sports,Business,Technology,", String.join(",", new String[] {boxes.getText(0), boxes.getText(1), boxes.getText(2), boxes.getText(3)}) + ",");
        // Starting state: the first three boxes are checked and the fourth is not, so toggling
        // rows 0, 1 and 2 clears every box.
        assertTrue(boxes.isSelected(0) && boxes.isSelected(1) && boxes.isSelected(2) && !boxes.isSelected(3));
        toggle(boxes, 0, 1, 2);
        // An unsaved paper offers Apply only.
        assertEquals(AppConfig.strings[107] + ",", command(AppConfig.strings[107]));
        // With every box cleared, the command shows a message (strings[63]) instead of storing
        // anything. savedPaper stays null and the paper's visibility is unchanged, with item 0
        // shown and item 3 hidden.
        assertTrue(Phone.screen() instanceof MessageAlert);
        assertEquals(AppConfig.strings[63], ((MessageAlert) Phone.screen()).text);
        assertNull(ResourceLoader.savedPaper);
        assertTrue(!((ContentItem) AppConfig.currentPaper.items.elementAt(0)).hidden && ((ContentItem) AppConfig.currentPaper.items.elementAt(3)).hidden);
        Phone.press(KeyCodes.keyFire);
        AppConfig.navigate(4);
    }

    @Test
    public void b_appliedSelectionShowsOnlyTheKeptCategoriesAndStaysAfterARestart() throws Exception {
        ChoiceItem2 boxes = openFilter();
        // Sports off, Technology on.
        toggle(boxes, 1, 3);
        command(AppConfig.strings[107]);
        // The kept tabs are awaited rather than asserted at once, since the paper's screen is
        // rebuilt after the command.
        Phone.waitFor("the paper with the kept categories", () -> Phone.screen() == AppConfig.screen && tabs().equals("Top Stories,Business,Technology,"));
        assertEquals("NP1", ResourceLoader.savedPaper);
        // The restarted app runs Kept, so only what was stored survives into its checks.
        phone.restart(Kept.class);
    }

    public static class Kept implements Runnable {
        public void run() {
            // No key is pressed here: the restarted app opens the stored paper by itself.
            Phone.waitFor("the stored paper", () -> Phone.screen() == AppConfig.screen && AppConfig.currentPaper != null);
            assertEquals("Top Stories,Business,Technology,", tabs());
            // A saved paper offers Save and Next; Next goes back unchanged, Save stores the change.
            ChoiceItem2 boxes = openFilter();
            // A saved paper lists exactly these two commands in this order, and the second one is
            // fired.
            assertEquals(AppConfig.strings[56] + "," + AppConfig.strings[24] + ",", command(AppConfig.strings[24]));
            assertSame(AppConfig.screen, Phone.screen());
            assertEquals("Top Stories,Business,Technology,", tabs());
            boxes = openFilter();
            // Row 3 was switched on in b_, so this toggle clears it and the save hides item 3.
            toggle(boxes, 3);
            command(AppConfig.strings[56]);
            Phone.waitFor("the paper without Technology", () -> Phone.screen() == AppConfig.screen && tabs().equals("Top Stories,Business,"));
            assertTrue(((ContentItem) AppConfig.currentPaper.items.elementAt(3)).hidden);
        }
    }
}
