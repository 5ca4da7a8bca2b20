package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Subscriptions (the Sports page of the first paper carries subscription SUB1 with its form), whose
 * form popup runs as a script (ScriptRunner hands it to TaskQueue, which shows it as a form, also
 * when it was shown before).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubscriptionTest {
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

    static boolean offered(String label) {
        for (int i = 0; i < AppConfig.screen.commands.size(); i++) {
            if (label.equals(((TreeNode) AppConfig.screen.commands.elementAt(i)).name)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the subscription's form from the menu's view entry (labelled with the record's id). */
    static FormScreen openForm() throws Exception {
        Phone.choose("SUB1");
        Phone.waitFor("subscription form", () -> Phone.screen() instanceof FormScreen);
        return (FormScreen) Phone.screen();
    }

    @Test
    public void aTheSportsPageOffersTheViewAndCopyEntries() throws Exception {
        // Top Stories has no subscription: no view or copy entry.
        assertFalse(offered("Show Link"));
        phone.press(KeyCodes.keyRight);
        Phone.waitFor("Sports page", () -> AppConfig.screen.model.currentPage != null && "SUB1".equals(AppConfig.screen.model.currentPage.subscriptionId));
        Phone.waitFor("view and copy entries", () -> offered("SUB1") && offered("Show Link"));
        ItemRecord record = SubscriptionRegistry.lookup("SUB1");
        assertEquals("Get cricket score alerts", record.note);
        assertEquals("N", record.value);
        // The copy entry shows the record's label in a dialog whose OK returns to the list.
        Phone.choose("Show Link");
        Phone.waitFor("dialog", () -> Phone.screen() instanceof MessageAlert);
        assertEquals("SUB1", ((MessageAlert) Phone.screen()).text);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("list again", () -> Phone.screen() == AppConfig.screen);
        // Any other URL gives an empty record: no form, no label.
        assertEquals(null, SubscriptionRegistry.lookup("act=list&npKey=NP1&ctKey=TOP").popup);
        assertEquals(null, SubscriptionRegistry.lookupLabel(null));
    }

    @Test
    public void bTheViewEntrySubscribesThroughItsForm() throws Exception {
        FormScreen form = openForm();
        assertEquals("Cricket alerts", form.title);
        assertTrue(TaskQueue.tasks.contains(SubscriptionRegistry.lookup("SUB1").popup));
        SearchTest.type(form, 0, "9876543210");
        // The form's one command, Subscribe, is on the left soft key.
        phone.press(KeyCodes.keyLeftSoft);
        Phone.waitFor("subscription sent", () -> phone.recorded("subscribe").size() == 1);
        List<String> sent = phone.recorded("subscribe");
        assertTrue(sent.get(0), sent.get(0).endsWith("POST /nh?act=subscribe&id=SUB1\tplan=daily&msisdn=9876543210"));
        // The reply succeeded: the popup leaves the queue and the wait notice stays (no failure alert).
        Phone.waitFor("popup done", () -> !TaskQueue.tasks.contains(SubscriptionRegistry.lookup("SUB1").popup));
        assertEquals("Subscribing...", ((MessageAlert) Phone.screen()).text);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("list again", () -> Phone.screen() == AppConfig.screen);
    }

    @Test
    public void cAFormShownAndSentBeforeRunsAgain() throws Exception {
        DataBlock popup = SubscriptionRegistry.lookup("SUB1").popup;
        FormScreen form = openForm();
        assertTrue(TaskQueue.tasks.contains(popup));
        assertEquals("Cricket alerts", form.title);
        phone.press(KeyCodes.keyLeftSoft);
        Phone.waitFor("sent again", () -> phone.recorded("subscribe").size() == 2);
        phone.press(KeyCodes.keyFire);
        // Refresh (key 5): the page's new record says subscribed.
        Phone.waitFor("list again", () -> Phone.screen() == AppConfig.screen);
        phone.press('5');
        Phone.waitFor("record renewed", () -> "Y".equals(SubscriptionRegistry.lookup("SUB1").value));
    }
}
