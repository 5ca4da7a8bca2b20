/*
 * Covers the send-to-friend SMS and the feedback form from the categories screen's menu. Outgoing
 * requests land in phone.recorded under a key, and each test counts them before acting so it can
 * find its own record at that index afterwards. Native lcdui screens (TextBox, Form, Alert) are
 * read through Phone.nativeScreen, while the app's own MessageAlert is read through Phone.screen.
 * alertText and shownText tell the two apart. Tests carry no fixed order, so the @Before hook
 * brings each one back to the categories screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Send to friend (the phone-number box, the SMS through the stand-in) and feedback (the
 * form posted to the server) from the menu of the first paper's categories screen.
 */
public class FeedbackTest {
    /**
     * Shared by all tests; started once in start and stopped once in stop.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.press(KeyCodes.keyFire);
        // The wait also requires that no native screen covers the app's screen.
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen && Phone.nativeScreen() == null);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    /** Each test starts on the categories screen. */
    @Before
    public void backToCategories() {
        // An earlier test may leave a native box, form or alert, or another app screen, on top.
        // showScreen restores the categories screen, and the wait confirms nothing native covers
        // it.
        if (Phone.nativeScreen() != null || Phone.screen() != AppConfig.screen) {
            AppConfig.showScreen(AppConfig.screen);
        }
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen && Phone.nativeScreen() == null);
    }

    private static String alertText() {
        // Returns null unless a native Alert is up. The conditions compare with the constant on
        // the left, so null simply means "not yet".
        return Phone.nativeScreen() instanceof Alert ? ((Alert) Phone.nativeScreen()).getString() : null;
    }

    private static String shownText() {
        // Only counts when no native screen is on top, so a MessageAlert hidden beneath a native
        // alert is not mistaken for the outcome.
        return Phone.screen() instanceof MessageAlert && Phone.nativeScreen() == null ? ((MessageAlert) Phone.screen()).text : null;
    }

    @Test
    public void sendToFriendSendsTheFriendSmsToTheNumber() throws Exception {
        Phone.choose(AppConfig.strings[52]);
        Phone.waitFor("number box", () -> Phone.nativeScreen() instanceof TextBox);
        TextBox box = (TextBox) Phone.nativeScreen();
        // The 13-character limit fits "+919876543210" exactly (a plus sign and twelve digits).
        assertEquals(13, box.getMaxSize());
        assertEquals(TextField.PHONENUMBER, box.getConstraints());
        box.setString("+919876543210");
        // The count before sending is the index of the record this send adds.
        int sent = phone.recorded("sms").size();
        Phone.command(AppConfig.strings[53]);
        Phone.waitFor("the outcome", () -> AppConfig.strings[73].equals(shownText()));
        assertEquals(sent + 1, phone.recorded("sms").size());
        // URLEncoder turns the plus sign into %2B and spaces into plus signs, so the record must
        // end with the form-encoded to and text fields.
        assertTrue(phone.recorded("sms").get(sent).endsWith("\tto=" + URLEncoder.encode("+919876543210", "UTF-8")
            + "&text=" + URLEncoder.encode("I read the news on my phone with this reader. Try it too!", "UTF-8")));
        // The alert goes back to the categories screen.
        Phone.press(KeyCodes.keyFire);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
    }

    @Test
    public void anEmptyNumberSendsNothingAndCancelReturns() throws Exception {
        int sent = phone.recorded("sms").size();
        Phone.choose(AppConfig.strings[52]);
        Phone.waitFor("number box", () -> Phone.nativeScreen() instanceof TextBox);
        // Sends with the box left empty.
        Phone.command(AppConfig.strings[53]);
        Phone.waitFor("the error", () -> AppConfig.strings[66].equals(alertText()));
        // OK dismisses the native error and returns to the number box, and strings[1] then leaves
        // it without sending.
        Phone.command("OK");
        Phone.waitFor("the number box again", () -> Phone.nativeScreen() instanceof TextBox);
        Phone.command(AppConfig.strings[1]);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen && Phone.nativeScreen() == null);
        // Gives a late send time to be recorded before asserting that none was.
        Thread.sleep(500);
        assertEquals(sent, phone.recorded("sms").size());
    }

    private static void sendFeedback(String contact, String text) throws Exception {
        Phone.choose(AppConfig.strings[54]);
        Phone.waitFor("feedback form", () -> Phone.nativeScreen() instanceof Form);
        // Item 0 of the form is the contact field and item 1 is the text field.
        Form form = (Form) Phone.nativeScreen();
        ((TextField) form.get(0)).setString(contact);
        ((TextField) form.get(1)).setString(text);
        Phone.command(AppConfig.strings[53]);
    }

    @Test
    public void feedbackIsPostedAndConfirmed() throws Exception {
        int posted = phone.recorded("feedback").size();
        sendFeedback("me@example.org", "Fine paper");
        Phone.waitFor("the confirmation", () -> AppConfig.strings[69].equals(shownText()));
        // The categories screen stays the main screen while the confirmation is shown.
        assertSame(AppConfig.screen, DisplayHost.mainScreen);
        assertEquals(posted + 1, phone.recorded("feedback").size());
        // The text, two spaces, "ContactInfo: " and the contact go inside one feedback element,
        // posted to /nh?act=feedback.
        assertTrue(phone.recorded("feedback").get(posted).endsWith("\tPOST /nh?act=feedback\t<feedback>Fine paper  ContactInfo: me@example.org</feedback>"));
    }

    @Test
    public void emptyFeedbackShowsTheErrorAndPostsNothing() throws Exception {
        int posted = phone.recorded("feedback").size();
        sendFeedback("me@example.org", "");
        Phone.waitFor("the error", () -> AppConfig.strings[68].equals(alertText()));
        Thread.sleep(500);
        assertEquals(posted, phone.recorded("feedback").size());
    }

    @Test
    public void aFailingPostShowsTheErrorAndKeepsTheForm() throws Exception {
        // feedbackLink is a static field shared by all tests. It is restored in finally so later
        // tests post to the usual link even if this one fails.
        String link = AppConfig.feedbackLink;
        // A feedback link the server does not know: it answers 404.
        AppConfig.feedbackLink = "act=gone";
        try {
            sendFeedback("me@example.org", "Lost words");
            Phone.waitFor("the error", () -> AppConfig.strings[119].equals(alertText()));
            // The server records the single request under "gone".
            assertEquals(1, phone.recorded("gone").size());
            // The error replaced the sending alert (strings[118]); it returns to the form.
            Phone.command("OK");
            Phone.waitFor("the form again", () -> Phone.nativeScreen() instanceof Form);
            // The form keeps the typed text after the error, so the feedback can be sent again.
            assertEquals("Lost words", ((TextField) ((Form) Phone.nativeScreen()).get(1)).getString());
        } finally {
            AppConfig.feedbackLink = link;
        }
    }
}
