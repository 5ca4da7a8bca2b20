/*
 * Starts one emulated phone against the stub server for the whole class and times that start. The
 * tests then check that strings, icons and the server's configuration reached the app, and that
 * the splash handed over to the paper list. The phone is stopped once, after all the tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up against the stub server (stubs/data) up to the paper list. */
public class StartupTest {
    private static Phone phone;
    private static long started, ended;

    @BeforeClass
    public static void start() throws Exception {
        // The two timestamps bracket only Phone.start(), so their difference is the start-up time
        // the splash check reads.
        started = System.currentTimeMillis();
        phone = Phone.start();
        ended = System.currentTimeMillis();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void stringsAndIconsLoad() {
        assertEquals("Loading...", AppConfig.strings[72]);
        assertEquals("Could not send feedback. Please try again.", AppConfig.strings[119]);
        assertNotNull(BaseCanvas.radioIcon);
        assertNotNull(BaseCanvas.listHighlight);
        assertNotNull(DisplayHost.images.get("loadimg"));
        assertNotNull(DisplayHost.images.get("default"));
    }

    @Test
    public void configReachesTheApp() {
        // clientId as server.properties hands it to a client that sends none.
        assertEquals("STUB0001", AppConfig.clientId);
        assertEquals("act=feedback", AppConfig.feedbackLink);
        // The ad endpoint carries the port the server is running on, so the expected value is
        // built from phone.server.port().
        assertEquals("http://127.0.0.1:" + phone.server.port() + "/ads?", Tracker.endpoint);
        assertEquals(3, AppConfig.papers.size());
        NetworkProvider first = (NetworkProvider) AppConfig.papers.elementAt(0);
        assertEquals("NP1", first.key);
        assertEquals(4, first.items.size());
    }

    @Test
    public void splashHandsOverToThePaperList() {
        assertTrue("splash shown for at least three seconds", ended - started >= 3000);
        // The paper list must be on screen and must hold the same vector of papers that the
        // configuration filled.
        assertSame(AppConfig.paperList, Phone.screen());
        assertSame(AppConfig.papers, AppConfig.paperList.papers);
    }
}
