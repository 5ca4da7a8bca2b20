package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A photo in a form (camera stand-in and gallery) and multi-tap text entry on the
 * survey form that the Business category of the first paper carries. In name order: the name
 * typed first and the photo taken last go out together when the form is sent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoAndTextEntryTest {
    private static Phone phone;
    private static FormScreen form;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("categories", () -> Phone.screen() == AppConfig.screen);
        // Top Stories, Sports, Business: the Business page carries the survey form popup.
        phone.press(KeyCodes.keyRight, KeyCodes.keyRight);
        Phone.waitFor("survey form", () -> Phone.screen() instanceof FormScreen);
        form = (FormScreen) Phone.screen();
        // The form is rebuilt once its remote image (the first image item) has arrived.
        Phone.waitFor("survey image", () -> {
            for (int i = 0; i < form.items.size(); i++) {
                Object o = form.items.elementAt(i);
                if (o instanceof ImageTextItem) {
                    return ((ImageTextItem) o).image != DisplayHost.images.get("loadimg");
                }
            }
            return false;
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    /**
     * Moves the form's selection up or down onto the item (as the user does) and presses fire.
     * The item is looked up on every step: the form rebuilds its items when its remote image
     * arrives.
     */
    private static void open(Supplier<Component> item) {
        select(item);
        phone.press(KeyCodes.keyFire);
    }

    private static void select(Supplier<Component> item) {
        for (int i = 0; i < 3 * form.items.size() && form.selected != form.items.indexOf(item.get()); i++) {
            phone.press(form.selected < form.items.indexOf(item.get()) ? KeyCodes.keyDown : KeyCodes.keyUp);
        }
        assertEquals("selection reached the item", form.items.indexOf(item.get()), form.selected);
    }

    private static Component multiTapField() {
        for (int i = 0; i < form.items.size(); i++) {
            Object o = form.items.elementAt(i);
            if (o instanceof InputItem && ((Integer) field(o, "mode")).intValue() == 1) {
                return (Component) o;
            }
        }
        return null;
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void a_multiTapTypesIntoTheField() throws Exception {
        assertTrue("the form has a multi-tap (unicode editor) text field", multiTapField() != null);
        open(() -> multiTapField());
        Phone.waitFor("editor", () -> Phone.screen() instanceof TextEditor);
        TextEditor editor = (TextEditor) Phone.screen();
        // h = 44, e = 33, l = 555, pause, l = 555, o = 666
        phone.press('4', '4', '3', '3', '5', '5', '5');
        Phone.waitFor("pending l committed", () -> editor.buffer.lastKey == -1);
        phone.press('5', '5', '5', '6', '6', '6');
        assertEquals("hello", editor.getText());
        // Clear (first in the Options menu) removes the pending o; '#' makes the next letter
        // upper case.
        phone.press(KeyCodes.keyLeftSoft, KeyCodes.keyFire);
        assertEquals("hell", editor.getText());
        phone.press('#', '6', '6', '6');
        assertEquals("hellO", editor.getText());
        // Done is in the Options menu of the left soft key, after Clear.
        phone.press(KeyCodes.keyLeftSoft, KeyCodes.keyDown, KeyCodes.keyFire);
        Phone.waitFor("form again", () -> Phone.screen() == form);
        assertEquals("hellO", ((InputItem) multiTapField()).getText());
    }

    /** Opens the multi-tap field's editor as a phone of this kind builds it. */
    private static TextEditor editorOnPhoneOfKind(int kind) {
        int platform = KeyCodes.platform;
        KeyCodes.platform = kind;
        try {
            open(() -> multiTapField());
            Phone.waitFor("editor", () -> Phone.screen() instanceof TextEditor);
        } finally {
            KeyCodes.platform = platform;
        }
        return (TextEditor) Phone.screen();
    }

    /** The key pressed, held (two repeats) and released. */
    private static void hold(char key) {
        Phone.onEventThread(() -> {
            DisplayHost.getInstance().keyPressed(key);
            DisplayHost.getInstance().keyRepeated(key);
            DisplayHost.getInstance().keyRepeated(key);
            DisplayHost.getInstance().keyReleased(key);
        });
    }

    @Test
    public void ab_kind1PhonePicksTheGridsLastSymbolAndTypesHashInNumbers() {
        // A phone of kind 1: '1' opens the symbol grid, holding '*' switches to numbers, '#'
        // cycles the symbols.
        TextEditor editor = editorOnPhoneOfKind(1);
        phone.press('1');
        assertTrue("the grid is open", editor.buffer.gridOpen);
        // Down, then right, as far as they go: the last symbol (a line break), in the short last row.
        for (int i = 0; i < 40; i++) {
            phone.press(KeyCodes.keyDown);
        }
        for (int i = 0; i < 40; i++) {
            phone.press(KeyCodes.keyRight);
        }
        phone.press(KeyCodes.keyFire);
        hold('*');
        assertEquals("123", editor.buffer.getModeLabel());
        phone.press('#', '7');
        assertEquals("hellO\n#7", editor.getText());
        // Back leaves the field's text as it was.
        phone.press(KeyCodes.keyRightSoft);
        Phone.waitFor("form again", () -> Phone.screen() == form);
        assertEquals("hellO", ((InputItem) multiTapField()).getText());
    }

    @Test
    public void ac_kind0PhoneTypesTheGridsSymbolInNumbers() {
        // A phone of kind 0: holding '#' switches to numbers, '*' opens the symbol grid.
        TextEditor editor = editorOnPhoneOfKind(0);
        hold('#');
        assertEquals("123", editor.buffer.getModeLabel());
        // A symbol past the grid's first ('1'): the one under its cursor is typed.
        phone.press('*', KeyCodes.keyRight);
        int cell = (Integer) field(editor.buffer, "gridCol") + (Integer) field(editor.buffer, "gridRow") * (Integer) field(editor.buffer, "columns");
        char symbol = ((String[]) field(editor.buffer, "keyTable"))[1].charAt(cell);
        phone.press(KeyCodes.keyFire);
        assertEquals("hellO" + symbol, editor.getText());
        phone.press(KeyCodes.keyRightSoft);
        Phone.waitFor("form again", () -> Phone.screen() == form);
    }

    @Test
    public void c_failedCaptureEndsInTheAlertWithRetry() {
        System.setProperty("stub.camera", "failing");
        try {
            open(() -> (Component) field(form, "captureItem"));
            Phone.waitFor("camera", () -> Phone.screen() instanceof MediaCaptureScreen);
            MediaCaptureScreen camera = (MediaCaptureScreen) Phone.screen();
            // The first failure switches the locator once; the second gives up.
            phone.press(KeyCodes.keyFire);
            Phone.waitFor("other locator", () -> "capture://video".equals(MediaCaptureScreen.curLocator) && !camera.mbBusy);
            phone.press(KeyCodes.keyFire);
            Phone.waitFor("alert", () -> Phone.screen() instanceof MessageAlert);
        } finally {
            System.clearProperty("stub.camera");
        }
        MessageAlert alert = (MessageAlert) Phone.screen();
        assertEquals("Unable to capture image.!!!", alert.text);
        assertEquals(AppConfig.strings[7], ((TreeNode) alert.commands.elementAt(0)).name);
        phone.press(KeyCodes.keyFire);
        Phone.waitFor("form again", () -> Phone.screen() == form);
    }

    @Test
    public void d_cameraPictureIsPostedWithTheForm() throws Exception {
        open(() -> (Component) field(form, "captureItem"));
        Phone.waitFor("camera", () -> Phone.screen() instanceof MediaCaptureScreen);
        phone.press(KeyCodes.keyFire);
        String snapshot = ImageDataDecoder.encode(stub.CameraPlayer.drawPicture());
        Phone.waitFor("picture taken", () -> Phone.screen() == form && snapshot.equals(field(form, "photoText")));
        // Sending needs a choice in each group and a highlighted entry of the list.
        String photo = (String) field(form, "photoText");
        for (int i = 0; i < form.items.size(); i++) {
            if (form.items.elementAt(i) instanceof ChoiceItem2 && ((ChoiceItem2) form.items.elementAt(i)).getSelected() < 0) {
                ((ChoiceItem2) form.items.elementAt(i)).select(0);
            }
        }
        select(() -> {
            for (int i = 0; i < form.items.size(); i++) {
                Object o = form.items.elementAt(i);
                if (o instanceof WrappedTextItem && "Morning headlines".equals(((WrappedTextItem) o).text)) {
                    return (Component) o;
                }
            }
            return null;
        });
        for (int i = 0; i < form.commands.size(); i++) {
            TreeNode c = (TreeNode) form.commands.elementAt(i);
            if (c.name.equals("Send")) {
                form.fireCommand(c);
                break;
            }
        }
        Phone.waitFor("posted", () -> phone.recorded("formSubmit").size() > 0);
        String posted = phone.recorded("formSubmit").get(0);
        assertTrue(posted, posted.contains("photo=" + photo));
        assertTrue(posted, posted.contains("name=hellO"));
        // A form carrying a photo goes out as multipart.
        assertEquals("multipart/form-data", phone.server.contentTypes.get("formSubmit"));
    }

    @Test
    public void b_galleryPicksAPhotoFromThePhotosFolder() throws Exception {
        // A picture unlike the camera's, so the form's photo tells which one arrived.
        BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        img.setRGB(1, 1, 0xFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        byte[] photo = out.toByteArray();
        Files.write(new File(phone.photos, "street.png").toPath(), photo);
        Files.write(new File(phone.photos, "notes.txt").toPath(), "not a picture".getBytes());
        open(() -> (Component) field(form, "galleryItem"));
        Phone.waitFor("picker", () -> Phone.nativeScreen() instanceof List);
        List list = (List) Phone.nativeScreen();
        assertEquals("only the image is offered", 1, list.size());
        assertEquals("street.png", list.getString(0));
        // Back cancels without an error.
        Phone.command("Back");
        Phone.waitFor("form again", () -> Phone.screen() == form && Phone.nativeScreen() == null);
        open(() -> (Component) field(form, "galleryItem"));
        Phone.waitFor("picker", () -> Phone.nativeScreen() instanceof List);
        List picker = (List) Phone.nativeScreen();
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(picker)).commandAction(List.SELECT_COMMAND, picker);
        Phone.waitFor("photo loaded", () -> Phone.screen() == form && !SelectionState.active
                && ImageDataDecoder.encode(photo).equals(field(form, "photoText")));
        // Shown scaled to half the screen's width: the 8x6 picture's red pixel (1, 1) covers 15..29.
        javax.microedition.lcdui.Image shown = ((ImageTextItem) field(form, "capturedImage")).image;
        int[] px = new int[2];
        shown.getRGB(px, 0, 1, 20, 20, 1, 1);
        shown.getRGB(px, 1, 1, 5, 5, 1, 1);
        assertEquals(120, shown.getWidth());
        assertEquals(0xFF0000, px[0] & 0xFFFFFF);
        assertEquals(0, px[1] & 0xFFFFFF);
        // The canvas was set three times in a row (form, notice, form): it is still shown once
        // the hide events that those switches queued have run.
        Phone.onEventThread(() -> { });
        Phone.onEventThread(() -> { });
        assertTrue(DisplayHost.foreground && !form.hidden);
    }
}
