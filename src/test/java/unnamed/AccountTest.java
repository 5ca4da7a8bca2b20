package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * My Account re-sends the config request; while the client is not registered (the stub's
 * config says registration status N until a register form is sent) it runs the registration
 * form, afterwards it shows the config's result. Update hands the config's appUpgradeUrl
 * (optional="Y" for the JAD's version 1.0) to the platform.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    private static Phone phone;
    private static final List<String> platformRequests = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        // Headless MicroEmulator reports a platform request as an info message.
        Message.addListener((level, title, text, t) -> {
            if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                platformRequests.add(text.substring(text.indexOf(": ") + 2));
            }
        });
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("Top Stories", () -> Phone.screen() == AppConfig.screen && AppConfig.screen.model.currentPage != null);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    static BaseCanvas account() throws Exception {
        BaseCanvas before = Phone.screen();
        Phone.choose("My Account");
        Phone.waitFor("account reply", () -> !AppConfig.resultPending && Phone.screen() != before);
        return Phone.screen();
    }

    @Test
    public void aWhileUnregisteredTheAccountRunsTheRegistrationForm() throws Exception {
        assertFalse(AppConfig.isRegistered);
        // The re-sent request carries the client id the start-up reply handed out.
        assertTrue(AppConfig.configUrl, AppConfig.configUrl.indexOf("&clientId=STUB0001&") > 0);
        // Without a page's registration popup (ScriptTest runs that one) the config's link is fetched.
        AppConfig.registrationPopup = null;
        FormScreen form = (FormScreen) account();
        assertEquals("Register", form.title);
        SearchTest.type(form, 0, "Asha");
        phone.press(KeyCodes.keyLeftSoft);
        Phone.waitFor("registration sent", () -> phone.recorded("formSubmit").size() == 1);
        assertTrue(phone.recorded("formSubmit").get(0).endsWith("POST /nh?act=formSubmit&form=register\tname=Asha&city= "));
        Phone.waitFor("wait notice", () -> Phone.screen() instanceof MessageAlert);
        assertEquals("Registering...", ((MessageAlert) Phone.screen()).text);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("list again", () -> Phone.screen() == AppConfig.screen);
    }

    @Test
    public void bOnceRegisteredTheAccountShowsTheConfigResult() throws Exception {
        MessageAlert alert = (MessageAlert) account();
        assertTrue(AppConfig.isRegistered);
        assertEquals("Success", alert.text);
        assertEquals(1, alert.type);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("list again", () -> Phone.screen() == AppConfig.screen);
    }

    @Test
    public void cUpdateHandsTheUpgradeUrlToThePlatformAndStays() throws Exception {
        Phone.choose("More", "Update");
        Phone.waitFor("platform request", () -> platformRequests.size() == 1);
        assertEquals(phone.server.base() + "act=upgrade&ver=1.1", platformRequests.get(0));
        // optional="Y": the app goes on.
        assertTrue(Phone.running());
        assertEquals(AppConfig.screen, Phone.screen());
    }
}
