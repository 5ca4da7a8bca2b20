package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A category's headlines with thumbnails, next/previous pages in place, refresh, the papers' logos, a failed load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeadlinesTest {
    private static final String PAGE1 = "City council approves new bus routes,Monsoon expected to arrive early,"
            + "Schools to reopen after summer break,Power cuts scheduled in three wards,";
    private static final String PAGE2 = "Library opens a reading room for children,Night market returns to the river front,";
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        // The first paper, its first category (Top Stories).
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("the categories", () -> Phone.screen() == AppConfig.screen);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    static ChoiceList row() {
        return (ChoiceList) AppConfig.screen.getSelectedChoice();
    }

    /** The story titles of the shown row's page, once its rows are built. */
    static String headlines() {
        PageCommand page = AppConfig.screen.model.currentPage;
        if (page == null || row().items.size() != page.items.size()) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (Object o : page.items) {
            if (o instanceof PageEntry && !((PageEntry) o).navigation) {
                b.append(((PageEntry) o).title).append(',');
            }
        }
        return b.toString();
    }

    /**
     * Moves the selection to the row of the entry with this type (a next/previous link) and fires,
     * in one go on the event thread, so no ad slides in between.
     */
    static void fireEntry(int type) {
        Phone.onEventThread(() -> {
            PageCommand page = AppConfig.screen.model.currentPage;
            int target = -1;
            for (int i = 0; i < page.items.size(); i++) {
                if (page.items.elementAt(i) instanceof PageEntry && ((PageEntry) page.items.elementAt(i)).type == type) {
                    target = i;
                }
            }
            assertTrue("an entry of type " + type, target >= 0);
            while (row().selected < target) {
                DisplayHost.getInstance().keyPressed(KeyCodes.keyDown);
                DisplayHost.getInstance().keyReleased(KeyCodes.keyDown);
            }
            DisplayHost.getInstance().keyPressed(KeyCodes.keyFire);
            DisplayHost.getInstance().keyReleased(KeyCodes.keyFire);
        });
    }

    @Test
    public void a_openedCategoryShowsItsHeadlinesWithThumbnailsInAdvancedMode() {
        assertEquals(0, AppConfig.screen.selectedIndex);
        assertEquals("TOP", AppConfig.currentKey);
        Phone.waitFor("the headlines of Top Stories", () -> PAGE1.equals(headlines()));
        // The row built for the loaded page keeps the tab's label (an English category has no nameUni).
        assertEquals("Top Stories", row().title);
        assertFalse(AppConfig.advancedMode);
        // The served layout: a thumbnail row (its placeholder icon until images are shown).
        assertEquals(2, ((PageEntry) AppConfig.screen.model.currentPage.items.elementAt(0)).kind);
        assertNull(AppConfig.screen.getItemImage(0));
        AppConfig.screen.onCommand(AppConfig.screen._toggleItem);
        assertTrue(AppConfig.advancedMode);
        assertEquals(AppConfig.strings[51], AppConfig.screen._toggleItem.name);
        Phone.waitFor("the first headline's thumbnail", () -> AppConfig.screen.getItemImage(0) instanceof Image);
        assertEquals(40, ((Image) AppConfig.screen.getItemImage(0)).getWidth());
        // Right: the next category (Sports) in its own tab.
        Phone.press(KeyCodes.keyRight);
        Phone.waitFor("the headlines of Sports", () -> ("Home side wins the final by five wickets,Young sprinter sets a state record,"
                + "Football league fixtures announced,").equals(headlines()));
        assertEquals("SPORT", AppConfig.currentKey);
        // Its last story is served as a centred title row (layout 5), which is painted too.
        Phone.onEventThread(() -> {
            int centred = 0;
            for (Object o : AppConfig.screen.model.currentPage.items) {
                centred += o instanceof PageEntry && ((PageEntry) o).kind == 5 ? 1 : 0;
            }
            assertEquals(1, centred);
            AppConfig.screen.refresh();
        });
        Phone.press(KeyCodes.keyLeft);
        Phone.waitFor("the headlines of Top Stories", () -> PAGE1.equals(headlines()));
    }

    @Test
    public void b_nextAndPreviousLoadInPlaceAndRefreshGoesBackToTheCategory() {
        Phone.waitFor("the headlines of Top Stories", () -> PAGE1.equals(headlines()));
        ChoiceList first = row();
        fireEntry(1);
        Phone.waitFor("the second page in the same tab", () -> PAGE2.equals(headlines()));
        assertEquals(0, AppConfig.screen.selectedIndex);
        assertNotSame(first, row());
        fireEntry(1);
        Phone.waitFor("the first page again", () -> PAGE1.equals(headlines()));
        fireEntry(1);
        Phone.waitFor("the second page", () -> PAGE2.equals(headlines()));
        // Refresh (5, G, g) drops the entry's target and loads the category afresh.
        Phone.press('5');
        Phone.waitFor("the category's first page", () -> PAGE1.equals(headlines()));
        PageCommand before = AppConfig.screen.model.currentPage;
        Phone.press('g');
        Phone.waitFor("a new copy of the first page", () -> AppConfig.screen.model.currentPage != before && PAGE1.equals(headlines()));
    }

    /** Home shows the papers' rows with their logos, which their painting loads. */
    @Test
    public void bb_thePaperListRowsShowThePapersLogos() {
        Phone.press('1');
        Phone.waitFor("the paper list", () -> Phone.screen() == AppConfig.paperList);
        for (int i = 1; i < AppConfig.paperList.papers.size(); i++) {
            String logo = ((NetworkProvider) AppConfig.paperList.papers.elementAt(i)).logoUrl;
            Phone.waitFor("the logo " + logo, () -> HttpClient.getInstance().cache.get(0, logo, false) instanceof Image);
        }
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("the headlines of Top Stories", () -> Phone.screen() == AppConfig.screen && PAGE1.equals(headlines()));
    }

    @Test
    public void c_aFailedLoadShowsTheNetworkError() throws Exception {
        Phone.waitFor("the headlines", () -> headlines() != null);
        phone.server.stop();
        Phone.press('5');
        Phone.waitFor("the network error", () -> Phone.screen() instanceof MessageAlert);
        assertEquals(AppConfig.strings[74], ((MessageAlert) Phone.screen()).text);
        String[] failed = StringUtil.split(AppConfig.strings[71], "##");
        assertEquals(failed[0] + "\n" + failed[1], row().description);
        assertEquals(0, row().items.size());
        Phone.press(KeyCodes.keyFire);
        assertSame(AppConfig.screen, Phone.screen());
    }
}
