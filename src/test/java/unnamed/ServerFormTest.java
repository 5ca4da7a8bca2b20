package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The survey form that the first paper's Business page carries, shown with every item
 * type, filled in by keys and sent; the form rules on the way; the second paper's poll (the
 * server refuses the vote) and notice (an alert item); a story's form of commands only; the third
 * paper's error item.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerFormTest {
    private static Phone phone;
    private static FormScreen form;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
        phone.press(KeyCodes.keyRight, KeyCodes.keyRight);
        Phone.waitFor("survey form", () -> Phone.screen() instanceof FormScreen);
        form = (FormScreen) Phone.screen();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    private static Component find(Predicate<Component> p) {
        for (int i = 0; i < form.items.size(); i++) {
            Component c = (Component) form.items.elementAt(i);
            if (p.test(c)) {
                return c;
            }
        }
        return null;
    }

    private static void select(Component item) {
        for (int i = 0; i < 3 * form.items.size() && form.selected != form.items.indexOf(item); i++) {
            phone.press(form.selected < form.items.indexOf(item) ? KeyCodes.keyDown : KeyCodes.keyUp);
        }
        assertEquals("selection reached the item", form.items.indexOf(item), form.selected);
    }

    private static Component text(String label) {
        return find(c -> c instanceof WrappedTextItem && label.equals(((WrappedTextItem) c).text));
    }

    /** The form's rule alert: its text; fire returns to the form. */
    private static String refused() {
        Phone.waitFor("alert", () -> Phone.screen() instanceof MessageAlert);
        String t = ((MessageAlert) Phone.screen()).text;
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("form again", () -> Phone.screen() == form);
        return t;
    }

    private static void openForm(int... keys) {
        FormScreen old = form;
        phone.press(keys);
        Phone.waitFor("form", () -> Phone.screen() instanceof FormScreen && Phone.screen() != old);
        form = (FormScreen) Phone.screen();
    }

    @Test
    public void a_surveyShowsEveryItemTypeAndIsSentByKeys() throws Exception {
        assertTrue("caption", text("Tell us what you like to read.") != null);
        assertTrue("message", text("All fields help us choose the stories we print.") != null);
        assertTrue("list", text("Morning headlines") != null && text("Evening headlines") != null);
        Phone.waitFor("remote image", () -> find(c -> c instanceof ImageTextItem
                && ((ImageTextItem) c).image != DisplayHost.images.get("loadimg")) != null);
        assertEquals("Send, Send by SMS, Cancel once each after the rebuild", 3, form.commands.size());
        InputItem dropDown = (InputItem) find(c -> c instanceof InputItem && ((InputItem) c).useChoiceList);
        ChoiceItem2 often = (ChoiceItem2) find(c -> c instanceof ChoiceItem2);
        ChoiceItem2 topics = (ChoiceItem2) form.items.elementAt(form.items.indexOf(often) + 2);
        InputItem name = (InputItem) form.items.elementAt(form.items.indexOf(topics) + 2);
        assertEquals("Top Stories", dropDown.getText());
        assertEquals(Choice.EXCLUSIVE, often.mode);
        assertEquals(Choice.MULTIPLE, topics.mode);
        assertEquals(3, topics.getCount());

        // Nothing chosen in "How often do you read?".
        Phone.choose("Send");
        assertEquals(AppConfig.strings[80], refused());

        // The drop-down's popup list: Sports; the first of the radio buttons; two topics.
        select(dropDown);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("popup list", () -> Phone.screen() instanceof ChoiceList);
        phone.press(KeyCodes.keyDown, KeyCodes.keyFire);
        Phone.waitFor("form again", () -> Phone.screen() == form);
        assertEquals("Sports", dropDown.getText());
        // Opened again, moved and left with Cancel, it keeps Sports (the post below says sport).
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("popup list", () -> Phone.screen() instanceof ChoiceList);
        phone.press(KeyCodes.keyDown, KeyCodes.keyRightSoft);
        Phone.waitFor("form again", () -> Phone.screen() == form);
        select(often);
        phone.press(KeyCodes.keyFire);
        select(topics);
        phone.press(KeyCodes.keyFire, KeyCodes.keyDown, KeyCodes.keyFire);

        // The required name is empty.
        Phone.choose("Send");
        assertEquals("Please fill up the empty fields !!!", refused());

        select(name);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("editor", () -> Phone.screen() instanceof TextEditor);
        phone.press('2', '2', '6', '6', '6', '2', '2');
        Phone.choose("Done");
        Phone.waitFor("form again", () -> Phone.screen() == form);
        assertEquals("bob", name.getText());

        select(text("Morning headlines"));
        Phone.choose("Send");
        Phone.waitFor("posted", () -> phone.recorded("formSubmit").size() == 1);
        String posted = phone.recorded("formSubmit").get(0);
        assertTrue(posted, posted.contains("form=survey"));
        // The Edition drop-down, after the city's input with its button, posts its own default.
        assertTrue(posted, posted.endsWith("\tsection=sport&often=daily&topics=pol,cri&name=bob&edition=city&alerts=morning"));
        // The server's Success closes the form; the wait alert's Hide returns to the categories.
        Phone.waitFor("form closed", () -> TaskQueue.tasks.isEmpty());
        assertEquals("Sending...", ((MessageAlert) Phone.screen()).text);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
    }

    @Test
    public void ab_surveyBySmsEndsWithTheCommandsConfirmation() throws Exception {
        openForm('5');
        ChoiceItem2 often = (ChoiceItem2) find(c -> c instanceof ChoiceItem2);
        select(often);
        phone.press(KeyCodes.keyFire);
        select((Component) form.items.elementAt(form.items.indexOf(often) + 2));
        phone.press(KeyCodes.keyFire);
        select((Component) form.items.elementAt(form.items.indexOf(often) + 4));
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("editor", () -> Phone.screen() instanceof TextEditor);
        phone.press('2', '2', '6', '6', '6', '2', '2');
        Phone.choose("Done");
        Phone.waitFor("form again", () -> Phone.screen() == form);
        select(text("Morning headlines"));
        Phone.choose("Send by SMS");
        Phone.waitFor("the SMS's confirmation", () -> Phone.screen() instanceof MessageAlert && "Thank you!".equals(((MessageAlert) Phone.screen()).text));
        assertTrue(phone.recorded("sms").get(0).endsWith("\tto=5555&text=SURVEY+section%3Dtop%26often%3Ddaily%26topics%3Dpol%26name%3Dbob%26edition%3Dcity%26alerts%3Dmorning"));
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
    }

    @Test
    public void b_buttonSendsItsTextOnItsOwn() throws Exception {
        // Refresh brings the Business page, and its survey, again.
        openForm('5');
        // A camera photo, placed above the city's input, moves it and its Check button.
        select(find(c -> c instanceof EditableCell && "Photo of your street".equals(((EditableCell) c).getText())));
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("camera", () -> Phone.screen() instanceof MediaCaptureScreen);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("photo", () -> Phone.screen() == form && form.items.stream().filter(c -> c instanceof ImageTextItem).count() == 2);
        Component check = find(c -> c instanceof EditableCell && "Check".equals(((EditableCell) c).getText()));
        InputItem city = (InputItem) form.items.elementAt(form.items.indexOf(check) - 2);
        select(city);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("text box", () -> Phone.nativeScreen() instanceof TextBox);
        ((TextBox) Phone.nativeScreen()).setString("Pune");
        Phone.command("Done");
        Phone.waitFor("form again", () -> Phone.screen() == form && Phone.nativeScreen() == null);
        select(check);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("posted", () -> phone.recorded("formSubmit").size() == 2);
        String posted = phone.recorded("formSubmit").get(1);
        // The button's text fills its template once.
        assertTrue(posted, posted.contains("field=city") && posted.endsWith("\tcity=Pune"));
        Phone.waitFor("form closed", () -> TaskQueue.tasks.isEmpty());
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
    }

    @Test
    public void c_refusedVoteAndNoticeAlert() throws Exception {
        // Home, the second paper, its World page with the poll.
        phone.press('1');
        Phone.waitFor("paper list", () -> Phone.screen() != AppConfig.screen && !(Phone.screen() instanceof MessageAlert));
        phone.press(KeyCodes.keyDown, KeyCodes.keyFire);
        Phone.waitFor("second paper", () -> Phone.screen() == AppConfig.screen && "NP2".equals(AppConfig.currentPaper.key));
        openForm(KeyCodes.keyRight);
        DataBlock poll = (DataBlock) TaskQueue.tasks.lastElement();
        phone.press(KeyCodes.keyLeftSoft); // the one command: Vote
        assertEquals(AppConfig.strings[80], refused());
        select(find(c -> c instanceof ChoiceItem2));
        phone.press(KeyCodes.keyFire);
        phone.press(KeyCodes.keyLeftSoft); // the one command: Vote
        // The server answers Failure: the failure alert, over the categories.
        Phone.waitFor("refused", () -> Phone.screen() instanceof MessageAlert && AppConfig.strings[83].equals(((MessageAlert) Phone.screen()).text));
        assertTrue(phone.recorded("formSubmit").get(2), phone.recorded("formSubmit").get(2).endsWith("form=poll\tvote=yes"));
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
        assertTrue("the refused poll stays queued", TaskQueue.tasks.contains(poll));
        // The Entertainment page's notice (after Photos) is an alert item: it shows as its alert, with OK.
        phone.press(KeyCodes.keyRight, KeyCodes.keyRight);
        Phone.waitFor("notice", () -> Phone.screen() instanceof MessageAlert);
        MessageAlert notice = (MessageAlert) Phone.screen();
        assertEquals("Festival passes are on sale at the town hall until Friday.", notice.text);
        assertEquals("OK", ((TreeNode) notice.commands.elementAt(0)).name);
    }

    /** The City page's third story carries a form of commands only: the page shows, that story a headline. */
    @Test
    public void d_aStoryFormWithOnlyCommandsLeavesItsPageShown() throws Exception {
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
        phone.press(KeyCodes.keyRight);
        PageEntry[] zoo = new PageEntry[1];
        Phone.waitFor("the City page", () -> {
            PageCommand page = AppConfig.screen.model.currentPage;
            for (int i = 0; page != null && i < page.items.size(); i++) {
                Object o = page.items.elementAt(i);
                if (o instanceof PageEntry && "Zoo welcomes two tiger cubs".equals(((PageEntry) o).title)) zoo[0] = (PageEntry) o;
            }
            return zoo[0] != null;
        });
        assertEquals(3, zoo[0].index);
        assertTrue(!zoo[0].navigation);
    }

    /** The third paper's Sports page carries a form of one error item: its alert, then the page. */
    @Test
    public void e_errorItemShowsItsAlert() throws Exception {
        // Home, the third paper, its Sports page.
        phone.press('1');
        Phone.waitFor("paper list", () -> Phone.screen() != AppConfig.screen && !(Phone.screen() instanceof MessageAlert));
        phone.press(KeyCodes.keyDown, KeyCodes.keyDown, KeyCodes.keyFire);
        Phone.waitFor("third paper", () -> Phone.screen() == AppConfig.screen && "NP3".equals(AppConfig.currentPaper.key));
        phone.press(KeyCodes.keyRight);
        Phone.waitFor("error", () -> Phone.screen() instanceof MessageAlert && ((MessageAlert) Phone.screen()).type == 2);
        assertEquals("Live scores are not available in this edition yet.", ((MessageAlert) Phone.screen()).text);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("the page again", () -> Phone.screen() == AppConfig.screen);
    }
}
