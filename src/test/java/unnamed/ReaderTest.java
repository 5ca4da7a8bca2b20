package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story reader and saving a story's image on the first paper's Top Stories
 * (stubs/data/papers.xml: S101 has two text parts, a table and two continuation parts). In name
 * order: the story opened first is the one whose image is saved; the last test closes the reader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
        Phone.waitFor("headlines", () -> ((ChoiceList) AppConfig.screen.getSelectedChoice()).items.size() > 0);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("reader", () -> Phone.screen() instanceof PageReaderScreen);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    private static PageReaderScreen reader() {
        return (PageReaderScreen) Phone.screen();
    }

    /** The item showing this text (a text item or a cell), else null. */
    private static Component item(String text) {
        for (Object o : reader().items) {
            String t = o instanceof WrappedTextItem ? ((WrappedTextItem) o).getText() : o instanceof EditableCell ? ((EditableCell) o).getText() : null;
            if (t != null && t.startsWith(text)) {
                return (Component) o;
            }
        }
        return null;
    }

    private static Object itemOf(Class<?> type) {
        for (Object o : reader().items) {
            if (type.isInstance(o)) {
                return o;
            }
        }
        return null;
    }

    /** Moves the focus onto the item, as the user does. */
    private static void focus(Component c) {
        PageReaderScreen r = reader();
        for (int i = 0; i < 2 * r.items.size() && r.focused != r.items.indexOf(c); i++) {
            phone.press(KeyCodes.keyDown);
        }
        assertEquals("focus reached the item", r.items.indexOf(c), r.focused);
    }

    /** Moves the focus onto the item and presses fire. */
    private static void fire(Component c) {
        focus(c);
        phone.press(KeyCodes.keyFire);
    }

    /** Picks the command with this label from the reader's Options menu (left soft key). */
    private static void menu(String label) {
        PageReaderScreen r = reader();
        phone.press(KeyCodes.keyLeftSoft);
        int index = 0;
        for (Object c : r.commands) {
            TreeNode n = (TreeNode) c;
            if (n.commandType == 3) {
                continue; // Close takes the right soft key
            }
            if (n.name.equals(label)) {
                for (int i = 0; i < index; i++) {
                    phone.press(KeyCodes.keyDown);
                }
                phone.press(KeyCodes.keyFire);
                return;
            }
            index++;
        }
        throw new AssertionError("no command " + label + " in the reader's menu");
    }

    private static String alertText() {
        Phone.waitFor("an alert", () -> Phone.screen() instanceof MessageAlert);
        return ((MessageAlert) Phone.screen()).text;
    }

    @Test
    public void a_readsTheStoryAndMovesBetweenStories() {
        PageReaderScreen r = reader();
        assertEquals("1/4", AppConfig.screen.model.currentIndex() + "/" + AppConfig.screen.model.count);
        assertEquals("Top Stories", AppConfig.screen.model.currentLabel());
        assertTrue(item("City council approves new bus routes") != null);
        assertTrue(item("Buses on the new routes") != null);
        assertTrue(item("The transport office said") != null);
        assertTrue(itemOf(HtmlTable.class) != null);
        // Images load on demand outside advanced mode: the cell loads it.
        assertTrue(itemOf(ImageTextItem.class) == null);
        fire(item(AppConfig.strings[100]));
        Phone.waitFor("the story image", () -> itemOf(ImageTextItem.class) != null
            && ((ImageTextItem) itemOf(ImageTextItem.class)).image != DisplayHost.images.get("loadimg"));
        assertTrue(r.imageLoaded);
        assertTrue(item(AppConfig.strings[100]) == null);
        // "Read more" appends the continuation to the lead.
        fire(item("Read more"));
        Phone.waitFor("the continuation", () -> item("The city council approved twelve new bus routes on Monday, linking the eastern suburbs with the old market. Work on three new bus shelters") != null);
        assertTrue(item("Read more") == null);

        phone.press(KeyCodes.keyRight);
        assertSame(r, reader());
        assertEquals("2/4", AppConfig.screen.model.currentIndex() + "/" + AppConfig.screen.model.count);
        assertTrue(item("Monsoon expected to arrive early") != null);
        assertTrue(item("Farmers have been advised") != null);
        phone.press(KeyCodes.keyLeft);
        assertEquals(1, AppConfig.screen.model.currentIndex());
        assertTrue(item("City council approves new bus routes") != null);
    }

    @Test
    public void b_savesTheShownImageOnce() throws Exception {
        String url = reader().currentImageUrl;
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                served.write(b);
            }
        }
        menu("Save Image");
        assertEquals("S101.png image saved to : file:///photos/S101.png succesfully.", alertText());
        File saved = new File(phone.photos, "S101.png");
        assertArrayEquals(served.toByteArray(), Files.readAllBytes(saved.toPath()));
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("reader again", () -> Phone.screen() instanceof PageReaderScreen);

        byte[] mine = {1, 2, 3};
        Files.write(saved.toPath(), mine);
        menu("Save Image");
        assertEquals("Image already saved.", alertText());
        assertArrayEquals(mine, Files.readAllBytes(saved.toPath()));
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("reader again", () -> Phone.screen() instanceof PageReaderScreen);

        // A phone without JSR-75's FileConnection properties.
        System.clearProperty("microedition.io.file.FileConnection.version");
        try {
            menu("Save Image");
            assertEquals("Your phone does not support save image feature.", alertText());
        } finally {
            System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        }
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("reader again", () -> Phone.screen() instanceof PageReaderScreen);
    }

    @Test
    public void c_aMissingContinuationSaysSo() {
        // The entry now names a continuation part the server does not hold.
        PageEntry story = reader().page;
        story.linkUrl = story.linkUrl.replace("part=1", "part=9");
        phone.press(KeyCodes.keyRight, KeyCodes.keyLeft);
        fire(item("Read more"));
        assertEquals(AppConfig.strings[71], alertText());
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("reader again", () -> Phone.screen() instanceof PageReaderScreen);
        story.linkUrl = story.linkUrl.replace("part=9", "part=1");
    }

    @Test
    public void d_advancedModeShowsTheImageWithoutAsking() {
        AppConfig.advancedMode = true;
        try {
            phone.press(KeyCodes.keyRight);
            assertTrue(item(AppConfig.strings[100]) == null);
            Phone.waitFor("the story image", () -> itemOf(ImageTextItem.class) != null
                && ((ImageTextItem) itemOf(ImageTextItem.class)).image != DisplayHost.images.get("loadimg"));
            assertTrue(item("Monsoon expected to arrive early") != null);
        } finally {
            AppConfig.advancedMode = false;
            phone.press(KeyCodes.keyLeft);
        }
    }

    @Test
    public void e_key5RefreshesWithinTwoMinutesOfTheLastKey() {
        PageReaderScreen before = reader();
        phone.press('5');
        // The list reloads behind the "Refreshing" notice (gone within a few ms against the stub
        // server) and opens the story again.
        Phone.waitFor("the story again, the list no longer waiting", () -> Phone.screen() instanceof PageReaderScreen
                && reader() != before && !AppConfig.screen.reopenEntry);
        assertTrue(item("City council approves new bus routes") != null);

        // Two minutes after the last key the more command only flags the next key.
        DisplayHost.lastKeyTime = System.currentTimeMillis() - 121000;
        PageReaderScreen r = reader();
        r.onCommand(r.refreshButton);
        Phone.waitFor("refreshOnKey", () -> PageReaderScreen.refreshOnKey);
        assertSame(r, Phone.screen());
        phone.press(KeyCodes.keyDown);
        assertFalse(PageReaderScreen.refreshOnKey);
    }

    @Test
    public void f_aKeyThatRendersTheStoryWhileTheBubbleSlidesInGoesThrough() throws Exception {
        // The third story: the first two have their images loaded already.
        phone.press(KeyCodes.keyRight, KeyCodes.keyRight);
        focus(item(AppConfig.strings[100]));
        ItemButton ad = new ItemButton();
        ad.kind = 1;
        ad.text = "Ad";
        // The slide holds "Examplesoft" while it sleeps between steps; the key that renders the
        // story holds the screen's lock and waits for it.
        Thread slide = new Thread(new BubbleAnimTask(reader(), ad));
        slide.start();
        Phone.waitFor("the slide", () -> slide.getState() == Thread.State.TIMED_WAITING);
        phone.press(KeyCodes.keyFire);
        slide.join(Phone.TIMEOUT);
        Phone.waitFor("the story image", () -> itemOf(ImageTextItem.class) != null);
        phone.press(KeyCodes.keyLeft, KeyCodes.keyLeft);
    }

    /** A key pressed while the reader still loads a story that came without its text goes through. */
    @Test
    public void fa_aKeyWhileTheStoryLoadsGoesThrough() {
        // The second story without its text: the reader loads it by its link, and the server
        // holds the reply while the keys are pressed.
        phone.press(KeyCodes.keyRight);
        PageEntry story = reader().page;
        byte[] body = story.bodyBytes;
        Vector parts = story.bodyParts;
        story.bodyBytes = null;
        story.bodyParts = new Vector();
        try {
            synchronized (phone.server) {
                phone.press(KeyCodes.keyLeft, KeyCodes.keyRight, KeyCodes.keyDown);
            }
            Phone.waitFor("the story", () -> item("Farmers have been advised") != null);
        } finally {
            story.bodyBytes = body;
            story.bodyParts = parts;
        }
        phone.press(KeyCodes.keyLeft);
    }

    /**
     * The fourth story's tables (one with a short row, one held in a text part, one with a wide
     * right-hand cell on three lines) and a cell whose last line ends by a word that barely fits
     * show every cell.
     */
    @Test
    public void fb_tablesShowEveryCell() throws Exception {
        phone.press(KeyCodes.keyRight, KeyCodes.keyRight, KeyCodes.keyRight);
        assertTrue(item("Power will be off") != null);
        Font font = Font.getFont(0, 0, 8);
        // A one-column cell's text width: the table's, less the padding and a 'W'.
        int width = reader().viewport.width - 10 - UiLayout.scrollFrame.margin - 5 - font.charWidth('W');
        String fill = "W";
        while (font.stringWidth(fill + "W") <= width) {
            fill += "W";
        }
        HtmlTable last = new HtmlTable("<table><tr><td>To\n" + fill + " WW</td></tr></table>", reader());
        last.prepareLayout();
        StringBuilder shown = new StringBuilder();
        for (Object o : reader().items) {
            if (o instanceof HtmlTable) {
                shown.append(cells((HtmlTable) o)).append("; ");
            }
        }
        assertEquals("Ward|Day|Hours|4|Thursday|10-14|7|Thursday|10-14|9|Thursday|10-14|Others|To be announced|; "
            + "Ward|Office|4|Gandhi Road|; Ward|Notes|7|Street lights stay on. Water supply as usual. |; ", shown.toString());
        assertEquals("To " + fill + " ...|", cells(last));
        // With an ad bubble that fire follows, Down to the story's end keeps its last table in view.
        Phone.waitFor("the bubble", () -> PageReaderScreen.getActiveItem(reader()) != null
                && PageReaderScreen.getActiveItem(reader()).targets[0] != null);
        for (int i = 0; i < 5; i++) {
            phone.press(KeyCodes.keyDown);
        }
        assertTrue(reader().scrollY >= reader().viewport.top + reader().viewport.height - reader().totalHeight);
        phone.press(KeyCodes.keyLeft, KeyCodes.keyLeft, KeyCodes.keyLeft);
    }

    /** The lines each cell shows, joined, cell after cell ("|" after each). */
    private static String cells(HtmlTable table) throws Exception {
        Field f = HtmlTable.class.getDeclaredField("cells");
        f.setAccessible(true);
        StringBuilder sb = new StringBuilder();
        Area[][] grid = (Area[][]) f.get(table);
        for (Area[] row : grid == null ? new Area[0][] : grid) {
            for (Area cell : row) {
                if (cell.label != null) {
                    sb.append(Area.getLines(cell) == null ? "(none)" : String.join("", Area.getLines(cell))).append('|');
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void g_closeReturnsToTheList() {
        phone.press(KeyCodes.keyRightSoft);
        Phone.waitFor("the headlines", () -> Phone.screen() == AppConfig.screen);
    }
}
