package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The categories menu's Search entry on the first paper's Top Stories, whose page carries a
 * search box (GET act=search, name q), an advanced search form (POST) and a default list (TOP).
 */
public class SearchTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("Top Stories", () -> Phone.screen() == AppConfig.screen && AppConfig.screen.model.currentPage != null);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    @Before
    public void backToTheCategories() {
        AppConfig.showScreen(AppConfig.screen);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
    }

    /** Opens the search form from the menu: its text input and button, over the current page. */
    static FormScreen openSearch() throws Exception {
        Phone.choose("Search");
        Phone.waitFor("search form", () -> Phone.screen() instanceof FormScreen);
        return (FormScreen) Phone.screen();
    }

    /** Moves to the form's item at index as the user does (down/up). */
    static void select(FormScreen form, int index) {
        for (int i = 0; i < 2 * form.items.size() && form.selected != index; i++) {
            Phone.press(form.selected < index ? KeyCodes.keyDown : KeyCodes.keyUp);
        }
        assertEquals(index, form.selected);
    }

    /** Types text into the form's nth text input through the phone's text box; returns its title. */
    static String type(FormScreen form, int nth, String text) throws Exception {
        select(form, indexOf(form, InputItem.class, nth));
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("text box", () -> Phone.nativeScreen() instanceof TextBox);
        TextBox box = (TextBox) Phone.nativeScreen();
        box.setString(text);
        Phone.command("Done");
        Phone.waitFor("form again", () -> Phone.nativeScreen() == null && Phone.screen() == form);
        return box.getTitle();
    }

    static int indexOf(FormScreen form, Class<?> kind, int nth) {
        for (int i = 0; i < form.items.size(); i++) {
            if (kind.isInstance(form.items.elementAt(i)) && nth-- == 0) {
                return i;
            }
        }
        throw new AssertionError("no " + kind.getSimpleName() + " in the form");
    }

    /** Presses the search form's button and waits until the row shows the reply. */
    static List<String> send(FormScreen form) {
        PageCommand before = AppConfig.screen.model.currentPage;
        select(form, indexOf(form, EditableCell.class, 0));
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("results", () -> Phone.screen() == AppConfig.screen && AppConfig.screen.model.currentPage != null && AppConfig.screen.model.currentPage != before);
        return titles();
    }

    /** Titles of the headlines of the selected row's page. */
    static List<String> titles() {
        List<String> out = new ArrayList<String>();
        PageCommand page = AppConfig.screen.model.currentPage;
        for (int i = 0; page != null && i < page.items.size(); i++) {
            if (page.items.elementAt(i) instanceof PageEntry && !((PageEntry) page.items.elementAt(i)).navigation) {
                out.add(((PageEntry) page.items.elementAt(i)).title);
            }
        }
        return out;
    }

    @Test
    public void aQueryShowsTheMatchingHeadlinesWhichOpenInTheReader() throws Exception {
        FormScreen form = openSearch();
        assertEquals("Search", ((EditableCell) form.items.elementAt(indexOf(form, EditableCell.class, 0))).getText());
        assertEquals("Search news", type(form, 0, "bus"));
        assertEquals("[City council approves new bus routes, Free wireless internet at bus stations]",
                send(form).toString());
        // Fire on the first result opens it in the reader, as a headline does.
        Phone.waitFor("row filled", () -> ((ChoiceList) AppConfig.screen.getSelectedChoice()).items.size() >= 2);
        for (int i = 0; i < 5 && !(AppConfig.screen.model.getItem(((ChoiceList) AppConfig.screen.getSelectedChoice()).selected) instanceof PageEntry); i++) {
            Phone.press(KeyCodes.keyDown);
        }
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("reader", () -> Phone.screen() instanceof PageReaderScreen);
        assertEquals("City council approves new bus routes", ((PageReaderScreen) Phone.screen()).page.title);
    }

    @Test
    public void bTheAdvancedFormPostsItsFieldsAndShowsTheResults() throws Exception {
        FormScreen simple = openSearch();
        // The right soft key is the form's "Advanced search" command.
        Phone.press(KeyCodes.keyRightSoft);
        Phone.waitFor("advanced form", () -> Phone.screen() instanceof FormScreen && Phone.screen() != simple);
        FormScreen form = (FormScreen) Phone.screen();
        assertEquals("Advanced search", form.title);
        type(form, 0, "rain");
        // The paper drop-down: its list, then the second paper.
        select(form, indexOf(form, InputItem.class, 1));
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("paper list", () -> Phone.screen() != form);
        Phone.press(KeyCodes.keyDown, KeyCodes.keyFire);
        Phone.waitFor("form again", () -> Phone.screen() == form);
        PageCommand before = AppConfig.screen.model.currentPage;
        Phone.press(KeyCodes.keyLeftSoft);
        Phone.waitFor("results", () -> Phone.screen() == AppConfig.screen && AppConfig.screen.model.currentPage != null && AppConfig.screen.model.currentPage != before);
        assertEquals("[First rain in the market]", titles().toString());
        List<String> posted = phone.recorded("search");
        assertTrue(posted.toString(), posted.get(posted.size() - 1).endsWith("\tq=rain&npKey=NP2"));
    }

    @Test
    public void cAnEmptyQueryLoadsTheDefaultList() throws Exception {
        search("wickets");
        assertEquals("[Home side wins the final by five wickets]", titles().toString());
        // The results page has no search of its own: the last one is offered again.
        FormScreen form = openSearch();
        List<String> list = send(form);
        assertEquals("Top Stories, first page", 4, list.size());
        assertEquals("City council approves new bus routes", list.get(0));
        assertEquals("TOP", AppConfig.presetEntryKeys.get(AppConfig.currentKey));
    }

    @Test
    public void dAQueryWithoutMatchesLeavesTheRowEmpty() throws Exception {
        search("zzzz");
        assertEquals(0, titles().size());
        Phone.waitFor("empty row", () -> ((ChoiceList) AppConfig.screen.getSelectedChoice()).items.size() == 0);
    }

    static void search(String text) throws Exception {
        FormScreen form = openSearch();
        type(form, 0, text);
        send(form);
    }
}
