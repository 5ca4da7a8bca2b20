package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The page's registration popup runs as a script (ScriptRunner, then TaskQueue) and the
 * Handler Menu entry opens only a queued popup not shown yet, on the second paper's City page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.press(KeyCodes.keyDown, KeyCodes.keyFire);
        Phone.waitFor("City", () -> Phone.screen() == AppConfig.screen && AppConfig.screen.model.currentPage != null);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void bTheRegistrationPopupRunsAsAForm() throws Exception {
        Phone.choose("My Account");
        Phone.waitFor("registration form", () -> Phone.screen() instanceof FormScreen);
        assertEquals("Register", ((FormScreen) Phone.screen()).title);
        assertTrue(TaskQueue.tasks.contains(AppConfig.registrationPopup));
    }

    @Test
    public void cTheHandlerMenuOpensOnlyAPopupNotShownYet() throws Exception {
        // Register: the form closes and leaves the queue.
        phone.press(KeyCodes.keyLeftSoft);
        Phone.waitFor("registered", () -> phone.recorded("formSubmit").size() == 1 && !TaskQueue.tasks.contains(AppConfig.registrationPopup));
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("list again", () -> Phone.screen() == AppConfig.screen);
        // A popup already shown is dropped on the way, and nothing opens.
        DataBlock popup = AppConfig.registrationPopup;
        TaskQueue.enqueue(popup);
        Phone.choose("Handler Menu");
        Thread.sleep(300);
        assertEquals(AppConfig.screen, Phone.screen());
        assertFalse(TaskQueue.tasks.contains(popup));
        // A popup queued and not shown yet (as a new page brings it) opens.
        popup.shown = false;
        TaskQueue.enqueue(popup);
        Phone.choose("Handler Menu");
        Phone.waitFor("the popup again", () -> Phone.screen() instanceof FormScreen && "Register".equals(((FormScreen) Phone.screen()).title));
    }
}
