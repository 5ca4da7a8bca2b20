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
 * J19: popups run as scripts (the page's queued form popup through TaskQueue, the registration
 * popup through ScriptRunner) and the Handler Menu entry, on the second paper's World page, whose
 * poll form is refused by the stub ("Voting has closed.").
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    private static Phone phone;
    private static DataBlock poll;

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
    public void aThePagesPopupRunsAsAFormAndStaysQueuedWhenRefused() throws Exception {
        phone.press(KeyCodes.keyRight);
        Phone.waitFor("poll form", () -> Phone.screen() instanceof FormScreen);
        FormScreen form = (FormScreen) Phone.screen();
        assertEquals("Poll", form.title);
        poll = (DataBlock) TaskQueue.tasks.lastElement();
        // Yes, then Vote (the one command, on the left soft key).
        SearchTest.select(form, SearchTest.indexOf(form, ChoiceItem2.class, 0));
        phone.press(KeyCodes.keyFire, KeyCodes.keyLeftSoft);
        Phone.waitFor("refused", () -> Phone.screen() instanceof MessageAlert && AppConfig.strings[83].equals(((MessageAlert) Phone.screen()).text));
        assertTrue(phone.recorded("formSubmit").get(0).endsWith("POST /nh?act=formSubmit&form=poll\tvote=yes"));
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("list again", () -> Phone.screen() == AppConfig.screen);
        assertTrue(TaskQueue.tasks.contains(poll));
    }

    @Test
    public void bTheRegistrationPopupRunsAsAFormBehindTheRefusedOne() throws Exception {
        Phone.choose("My Account");
        Phone.waitFor("registration form", () -> Phone.screen() instanceof FormScreen);
        assertEquals("Register", ((FormScreen) Phone.screen()).title);
        assertFalse("the done poll was dropped on the way", TaskQueue.tasks.contains(poll));
        assertTrue(TaskQueue.tasks.contains(AppConfig.registrationPopup));
    }

    @Test
    public void cTheHandlerMenuOpensOnlyAPopupNotShownYet() throws Exception {
        // Register: the form closes and leaves the queue.
        phone.press(KeyCodes.keyLeftSoft);
        Phone.waitFor("registered", () -> phone.recorded("formSubmit").size() == 2 && !TaskQueue.tasks.contains(AppConfig.registrationPopup));
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("list again", () -> Phone.screen() == AppConfig.screen);
        Phone.choose("Handler Menu");
        Thread.sleep(300);
        assertEquals(AppConfig.screen, Phone.screen());
        // A popup queued and not shown yet (the page's poll as a new reply brings it) opens.
        poll.dirty = false;
        TaskQueue.enqueue(poll);
        Phone.choose("Handler Menu");
        Phone.waitFor("poll again", () -> Phone.screen() instanceof FormScreen && "Poll".equals(((FormScreen) Phone.screen()).title));
    }
}
