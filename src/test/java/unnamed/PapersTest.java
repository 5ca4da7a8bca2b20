package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Common;

/** The paper list, a paper's categories, home, and the choice kept in RMS across restarts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PapersTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    /** Titles of the categories screen's tabs. */
    static String tabs() {
        StringBuilder b = new StringBuilder();
        for (Object c : AppConfig.screen.choices) {
            b.append(((ChoiceList) c).title).append(',');
        }
        return b.toString();
    }

    @Test
    public void a_pickedPaperShowsItsCategoriesAndOpensAgainAfterARestart() throws Exception {
        assertSame(AppConfig.paperList, Phone.screen());
        Phone.press(KeyCodes.keyDown, KeyCodes.keyFire);
        Phone.waitFor("the categories of the second paper", () -> Phone.screen() == AppConfig.screen);
        assertEquals("NP2", AppConfig.currentPaper.key);
        assertEquals("City,World,Photos,Entertainment,", tabs());
        // Key 1 is home: the paper list.
        Phone.press('1');
        Phone.waitFor("the paper list", () -> Phone.screen() == AppConfig.paperList);
        Phone.press(KeyCodes.keyUp, KeyCodes.keyFire);
        Phone.waitFor("the categories of the first paper", () -> Phone.screen() == AppConfig.screen && AppConfig.currentPaper.key.equals("NP1"));
        // Technology is optional (hidden until the filter shows it).
        assertEquals("Top Stories,Sports,Business,", tabs());
        // The menu is built again for each paper, not added to.
        int more = 0;
        for (Object c : AppConfig.screen.commands) {
            more += AppConfig.strings[58].equals(((TreeNode) c).name) ? 1 : 0;
        }
        assertEquals(1, more);
        phone.restart(ReopensNP1.class);
    }

    public static class ReopensNP1 implements Runnable {
        public void run() {
            Phone.waitFor("the stored paper", () -> Phone.screen() == AppConfig.screen && AppConfig.currentPaper != null);
            assertEquals("NP1", AppConfig.currentPaper.key);
            assertTrue(AppConfig.currentPaper.saved);
            assertEquals("Top Stories,Sports,Business,", tabs());
            // The advanced-mode toggle is stored at once (saveFlag 6).
            AppConfig.screen.onCommand(AppConfig.screen._toggleItem);
            assertTrue(AppConfig.advancedMode);
        }
    }

    @Test
    public void b_aNewFKeyWipesTheStoredState() throws Exception {
        phone.restart(KeepsState.class);
        jad().putValue("fKey", "other");
        try {
            phone.restart(Wiped.class);
        } finally {
            jad().putValue("fKey", "news");
        }
    }

    public static class KeepsState implements Runnable {
        public void run() {
            Phone.waitFor("the stored paper", () -> Phone.screen() == AppConfig.screen);
            assertTrue(AppConfig.advancedMode);
        }
    }

    public static class Wiped implements Runnable {
        public void run() {
            assertSame(AppConfig.paperList, Phone.screen());
            assertNull(AppConfig.currentPaper);
            assertFalse(AppConfig.advancedMode);
            assertEquals("other", AppConfig.fKey);
        }
    }

    private static Attributes jad() throws Exception {
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        return ((java.util.jar.Manifest) jad.get(f.get(null))).getMainAttributes();
    }

    @Test
    public void c_aPaperWithoutCategoriesOrItemsShowsDialog59AndGoesHome() throws Exception {
        phone.restart(EmptyPaper.class);
    }

    public static class EmptyPaper implements Runnable {
        public void run() {
            NetworkProvider empty = new NetworkProvider();
            empty.key = "NP9";
            empty.title = "Empty";
            AppConfig.openPaper(empty);
            Phone.waitFor("dialog 59", () -> Phone.screen() instanceof MessageAlert);
            assertEquals(AppConfig.strings[59], ((MessageAlert) Phone.screen()).text);
            Phone.press(KeyCodes.keyFire);
            Phone.waitFor("the paper list", () -> Phone.screen() == AppConfig.paperList);
        }
    }
}
