package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The ticker and the ad slots on the first paper's categories screen and its reader,
 * against the stub ad engine (stubs/data/ads.xml: p1 and p2 slots, kept 10 pings each).
 * In name order: the reader and the stop of the ping loop come late, a restart into the paper last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTickerTest {
    private static Phone phone;
    private static final List<String> platformRequests = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        // Headless MicroEmulator reports a platformRequest as an info message naming the URL.
        Message.addListener((level, title, text, e) -> {
            synchronized (platformRequests) {
                platformRequests.add(text);
            }
        });
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen && AppConfig.screen.model.currentPage != null);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static ItemButton slot(int slot) {
        PageCommand page = AppConfig.screen.model.currentPage;
        for (int i = 0; page != null && i < page.items.size(); i++) {
            Object o = page.items.elementAt(i);
            if (o instanceof ItemButton && ((ItemButton) o).slot == slot) {
                return (ItemButton) o;
            }
        }
        return null;
    }

    @Test
    public void a_tickerScrollsTheServedHeadlines() throws Exception {
        // The served ticker reply for the paper: its headlines, each with the separator.
        String reply = new String(get(phone.server.base() + "act=showTicker&npKey=NP1"), "UTF-8");
        StringBuilder expected = new StringBuilder();
        for (Matcher m = Pattern.compile("title=\"([^\"]*)\"").matcher(reply); m.find(); ) {
            expected.append(m.group(1));
        }
        assertTrue(expected.toString().startsWith("City council approves new bus routes  +++  "));
        Ticker ticker = (Ticker) field(AppConfig.screen, CategoriesScreen.class, "ticker");
        Phone.waitFor("ticker text", () -> expected.toString().equals(ticker.getText()));
        int before = (Integer) field(ticker, Ticker.class, "offset");
        Thread.sleep(300);
        assertNotEquals("the text moves", before, (int) (Integer) field(ticker, Ticker.class, "offset"));
        // The page list's refreshTime (120 s in server.properties) sets the ticker's period.
        assertEquals(120000, CategoriesScreen.refreshInterval);
    }

    @Test
    public void b_slotsShowInTheListBeaconOnceAndFireFollowsTheAction() throws Exception {
        Phone.waitFor("both slots", () -> slot(0) != null && slot(1) != null);
        Thread.sleep(3000);
        // Kept for 10 pings: one ping so far, one beacon for each slot shown.
        assertEquals(1, phone.recorded("adping").size());
        assertTrue(phone.recorded("adping").get(0).contains("zone=p1:p2"));
        assertEquals(2, phone.recorded("beacon").size());
        ItemButton text = slot(0), image = slot(1);
        assertEquals("Cricket alerts on your phone: subscribe in Sports", text.text);
        assertEquals(2, image.kind);
        assertNotNull("decoded", image.image);
        // Rows at the config's p1index; a text slot shows its text, an image slot the loading label.
        PageCommand page = AppConfig.screen.model.currentPage;
        ChoiceList row = (ChoiceList) AppConfig.screen.getSelectedChoice();
        int at = page.items.indexOf(text);
        assertEquals(Tracker.p1Index, at);
        assertEquals(text.text, field(row.items.elementAt(at), ListItem.class, "text"));
        assertEquals(AppConfig.strings[72], field(row.items.elementAt(page.items.indexOf(image)), ListItem.class, "text"));

        for (int i = 0; i < 10 && row.selected != at; i++) {
            Phone.press(row.selected < at ? KeyCodes.keyDown : KeyCodes.keyUp);
        }
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("platform request", () -> {
            synchronized (platformRequests) {
                return platformRequests.toString().contains(text.targets[0]);
            }
        });
        assertTrue(text.targets[0].endsWith("act=list&npKey=NP1&ctKey=SPORT"));
    }

    /** Pings the zone for this paper until the reply holds the text, and hands that reply on. */
    private static void feed(String zone, String text) throws Exception {
        HttpRequest ping = new HttpRequest(2, Tracker.endpoint, "POST", "zone=" + zone, 1, null, false);
        ping.tag = AppConfig.npKey;
        do {
            ping.response = HttpClient.getInstance().execute(ping);
        } while (!new String(ping.response, "UTF-8").contains(text));
        AppConfig.tracker.onResponse(ping);
    }

    @Test
    public void bb_anAnimatedSlotShowsItsFirstFrameInTheList() throws Exception {
        // p1 serves the text and the animated (GIF) slot in turn.
        feed("p1", "ad-spin.gif");
        Phone.waitFor("the animated slot", () -> slot(0) != null && slot(0).animation != null);
        ItemButton ad = slot(0);
        assertSame(ad.animation.frames.getFrame(0), AppConfig.screen.getItemImage(AppConfig.screen.model.currentPage.items.indexOf(ad)));
    }

    /** The p2 text ad's reply gives its type as an attribute: the slot keeps its text and action. */
    @Test
    public void bc_aSlotTypedByAnAttributeKeepsItsContent() throws Exception {
        feed("p2", "ad=A4");
        Phone.waitFor("the text slot", () -> slot(1) != null && slot(1).kind != 2);
        assertEquals(1, slot(1).kind);
        assertEquals("Read the Evening Post every day", slot(1).text);
        assertTrue(slot(1).targets[0].endsWith("act=list&npKey=NP2&ctKey=CITY"));
    }

    @Test
    public void c_replyForAnOldPaperOrCategoryIsDropped() throws Exception {
        // An ad reply tagged with another paper's key: no slot of it is kept.
        HttpRequest ping = new HttpRequest(2, Tracker.endpoint, "POST", "zone=p1:p2", 1, null, false);
        ping.tag = "NP2";
        ping.response = HttpClient.getInstance().execute(ping);
        ItemButton before = slot(0);
        AppConfig.tracker.onResponse(ping);
        assertSame(before, slot(0));
        // A page list for a row whose URL is another category's: the row keeps its page.
        PageCommand page = AppConfig.screen.model.currentPage;
        HttpRequest other = new HttpRequest(2, phone.server.base() + "act=list&npKey=NP1&ctKey=SPORT", "GET", null, 1, null, false);
        other.response = HttpClient.getInstance().execute(other);
        other.complete = true;
        other.tag = String.valueOf(AppConfig.screen.selectedIndex);
        AppConfig.screen.model.onResponse(other);
        Phone.onEventThread(() -> { });
        assertSame(page, AppConfig.screen.model.currentPage);
    }

    /** True while a thread is in the categories screen's ticker fetch. */
    private static boolean fetchingTicker() {
        for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : frames) {
                if (frame.getMethodName().equals("fetchTicker")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void ca_aTickerReplyForAnOldPaperEndsItsFetch() throws Exception {
        // Home, then the first paper again: its ticker fetch starts (the server holds the reply),
        // and a paper without categories (dialog 59) opens before it arrives.
        Phone.press('1');
        Phone.waitFor("the paper list", () -> Phone.screen() == AppConfig.paperList);
        NetworkProvider empty = new NetworkProvider();
        empty.key = "NP9";
        synchronized (phone.server) {
            Phone.press(KeyCodes.keyFire);
            Phone.waitFor("the ticker fetch", () -> fetchingTicker());
            Phone.onEventThread(() -> AppConfig.openPaper(empty));
        }
        // The reply is for the old paper: dropped, not asked for again while the ticker is empty.
        Phone.waitFor("the fetch to end", () -> !fetchingTicker());
        Phone.waitFor("dialog 59", () -> Phone.screen() instanceof MessageAlert);
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("the paper list", () -> Phone.screen() == AppConfig.paperList);
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("the headlines", () -> Phone.screen() == AppConfig.screen && AppConfig.screen.model.currentPage != null
                && ((ChoiceList) AppConfig.screen.getSelectedChoice()).items.size() == AppConfig.screen.model.currentPage.items.size());
    }

    @Test
    public void d_readerShowsANewSlotAsItsBubble() throws Exception {
        ChoiceList row = (ChoiceList) AppConfig.screen.getSelectedChoice();
        for (int i = 0; i < 10 && row.selected != 0; i++) {
            Phone.press(KeyCodes.keyUp);
        }
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("reader", () -> Phone.screen() instanceof PageReaderScreen);
        PageReaderScreen reader = (PageReaderScreen) Phone.screen();
        assertSame(reader, AppConfig.tracker.listener);
        assertNull("ticker stopped while hidden", field(field(AppConfig.screen, CategoriesScreen.class, "ticker"), Ticker.class, "thread"));
        // The list's p1 slot expires after 10 pings; the next one slides in 1.5 s after its reply.
        Phone.waitFor("bubble", 30000, () -> {
            Phone.press('9');
            return PageReaderScreen.getActiveItem(reader) != null;
        });
        ItemButton bubble = PageReaderScreen.getActiveItem(reader);
        assertEquals(0, bubble.slot);
        assertTrue(bubble.bubbleHeight > 0);
        assertEquals(BaseCanvas.screenHeight - UiLayout.bannerBar.height - bubble.bubbleHeight, UiLayout.footerPanel.height);
    }

    @Test
    public void e_pingsOnlyAfterAKeyInTheLastTwoMinutes() throws Exception {
        // Slots dropped, so the reader's p1 is due: no ping while the last key is older than 2 min.
        AppConfig.tracker.clearEntries();
        DisplayHost.lastKeyTime = System.currentTimeMillis() - 121000;
        Thread.sleep(1200);
        int pings = phone.recorded("adping").size();
        Thread.sleep(2500);
        assertEquals(pings, phone.recorded("adping").size());
        Phone.press('9');
        Phone.waitFor("a ping after the key", () -> phone.recorded("adping").size() > pings);
        assertTrue(phone.recorded("adping").get(pings).contains("zone=p1&"));
    }

    @Test
    public void f_emptyOrUnparsableAdReplyStopsThePingLoop() throws Exception {
        HttpRequest ping = new HttpRequest(2, Tracker.endpoint, "POST", "zone=", 1, null, false);
        ping.tag = AppConfig.npKey;
        ping.response = HttpClient.getInstance().execute(ping);
        AppConfig.tracker.onResponse(ping);
        assertTrue("empty reply", AppConfig.tracker.stopped);
        Tracker.setEnabled(true);
        assertTrue(!AppConfig.tracker.stopped);
        ping.response = "not xml".getBytes("UTF-8");
        AppConfig.tracker.onResponse(ping);
        assertTrue("unparsable reply", AppConfig.tracker.stopped);
    }

    /** A ping loop stopped by a failed ping and restarted before it wakes leaves one loop running. */
    @Test
    public void fa_aLoopRestartedWhileTheStoppedOneSleepsRunsAlone() throws Exception {
        Tracker.setEnabled(true);
        AppConfig.tracker.onError(new Exception(), new HttpRequest(2, Tracker.endpoint, "POST", "", 1, null, false));
        Tracker.setEnabled(true);
        Thread.sleep(2500);
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("unnamed.Tracker") && frame.getMethodName().equals("run")) loops++;
            }
        }
        assertEquals(1, loops);
    }

    @Test
    public void g_animationRejectsAPng() throws Exception {
        Animation png = new Animation(get(phone.server.base() + "act=img&image=ad-banner.png&npKey=ads&w=200&h=40"));
        assertNotEquals(0, png.error);
    }

    @Test
    public void h_aRestartIntoThePaperShowsItsSlotsWithNoKey() throws Exception {
        phone.restart(SlotsWithNoKey.class);
    }

    public static class SlotsWithNoKey implements Runnable {
        public void run() {
            Phone.waitFor("the stored paper's categories", () -> Phone.screen() == AppConfig.screen && AppConfig.screen.model.currentPage != null);
            Phone.waitFor("a slot merged before any key", () -> slot(0) != null);
        }
    }
}
