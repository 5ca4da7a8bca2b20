package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The share entry's prompt (stay; quit clears the session and ends the MIDlet) and the exit
 * by key 0, which stores the settings that the next start reads. In name order: each restart
 * brings fresh app classes, so later steps run in the restarted app (Phone.restart).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    /** A restarted app may open the stored paper itself. */
    static void openFirstPaper() {
        Phone.waitFor("paper list", () -> Phone.screen() == AppConfig.paperList || Phone.screen() == AppConfig.screen);
        if (Phone.screen() == AppConfig.paperList) {
            Phone.press(KeyCodes.keyFire);
        }
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
    }

    /** Opens the share prompt: More, then the share entry. */
    static MessageAlert askShare() {
        Phone.choose(AppConfig.strings[58], AppConfig.strings[49]);
        Phone.waitFor("the prompt", () -> Phone.screen() instanceof MessageAlert);
        MessageAlert alert = (MessageAlert) Phone.screen();
        assertEquals(AppConfig.strings[61], alert.text);
        return alert;
    }

    @Test
    public void aShareAsksAndStayGoesBack() {
        openFirstPaper();
        askShare();
        // Stay (back) is on the right soft key.
        Phone.press(KeyCodes.keyRightSoft);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
        assertEquals("STUB0001", AppConfig.clientId);
    }

    @Test
    public void bKeyZeroExitStoresWhatTheNextStartReads() throws Exception {
        Phone.press('0');
        Phone.waitFor("the MIDlet to end", () -> !Phone.running());
        phone.restart(OpensThePaperOpenAtExit.class);
    }

    public static class OpensThePaperOpenAtExit implements Runnable {
        public void run() {
            Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
            assertEquals("NP1", AppConfig.currentPaper.key);
        }
    }

    @Test
    public void cShareQuitClearsTheSessionAndEnds() throws Exception {
        phone.restart(QuitFromShare.class);
        phone.restart(StartsOnThePaperList.class);
    }

    public static class QuitFromShare implements Runnable {
        public void run() {
            openFirstPaper();
            askShare();
            // Quit (OK) is the left soft key's only command.
            Phone.press(KeyCodes.keyLeftSoft);
            Phone.waitFor("the second prompt", () -> Phone.screen() instanceof MessageAlert && AppConfig.strings[62].equals(((MessageAlert) Phone.screen()).text));
            MessageAlert alert = (MessageAlert) Phone.screen();
            assertNull(AppConfig.clientId);
            try {
                assertNull(RecordStore.listRecordStores());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Modal: a screen shown meanwhile stays beneath it.
            AppConfig.showScreen(AppConfig.paperList);
            assertSame(alert, Phone.screen());
            Phone.press(KeyCodes.keyRightSoft);
            Phone.waitFor("the MIDlet to end", () -> !Phone.running());
        }
    }

    /** Nothing was stored after the session was cleared: no paper opens by itself. */
    public static class StartsOnThePaperList implements Runnable {
        public void run() {
            Phone.waitFor("paper list", () -> Phone.screen() == AppConfig.paperList);
            assertNull(AppConfig.currentPaper);
        }
    }
}
