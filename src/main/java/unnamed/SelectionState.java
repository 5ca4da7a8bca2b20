package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Gallery picker and image saver over the JSR-75 photos folder (fileconn.dir.photos). open()
 * lists the folder's images in a native List; the picked file's bytes go to
 * owner.onFileLoaded. save() writes an image there through ImageSaveTask. File access runs on
 * its own thread, as a permission prompt may block it.
 */
public final class SelectionState implements CommandListener, Runnable {
    /** A gallery pick is in progress. Any form command clears it. */
    public static boolean active = false;
    /** File names the picker lists, in list order. */
    public static Vector selections = new Vector(1, 1);
    /** Key of the entry to reselect after a reload. Nothing sets it. */
    public static String pendingKey;
    /** Set when a save failed with an IOException; Save Image is then no longer offered. */
    public static boolean saveFailed = false;

    public FormScreen owner;
    private String title;
    private Image icon;
    private String folder;
    private String picked;
    private List list;
    private final Command backCommand = new Command("Back", Command.BACK, 1);

    public final void open() {
        this.folder = System.getProperty("fileconn.dir.photos");
        if (!this.folder.endsWith("/")) {
            this.folder = new StringBuffer().append(this.folder).append("/").toString();
        }
        this.picked = null;
        active = true;
        selections.removeAllElements();
        new Thread(this).start();
    }

    public final void save(byte[] data, String name) {
        new ImageSaveTask(this, data, name).start();
    }

    /**
     * Without a pick it lists the folder and shows the list; with one it reads that file and
     * reports it. A failure ends the pick with an error, a security refusal with its message.
     */
    public final void run() {
        FileConnection connection = null;
        byte[] data = null;
        String msg = null;
        boolean failed = false;
        try {
            if (this.picked == null) {
                connection = (FileConnection)Connector.open(this.folder, Connector.READ);
                this.list = new List(this.folder, List.IMPLICIT);
                Enumeration names = connection.list();
                while (names.hasMoreElements()) {
                    String name = (String)names.nextElement();
                    if (isImage(name)) {
                        selections.addElement(name);
                        this.list.append(name, null);
                    }
                }
                this.list.addCommand(this.backCommand);
                this.list.setCommandListener(this);
                DisplayHost.setDisplayable(this.list);
            } else {
                connection = (FileConnection)Connector.open(
                    new StringBuffer().append(this.folder).append(this.picked).toString(), Connector.READ);
                data = new byte[(int)connection.fileSize()];
                InputStream in = connection.openInputStream();
                int done = 0;
                int n;
                while (done < data.length && (n = in.read(data, done, data.length - done)) > 0) {
                    done += n;
                }
                in.close();
            }
        } catch (SecurityException e) {
            failed = true;
            msg = "Application access set to \"not allowed\". Kindly change the application settings to enable it.";
        } catch (Exception e) {
            failed = true;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        if (failed) {
            data = null;
        }
        if (failed || this.picked != null) {
            active = false;
            this.owner.onFileLoaded(data, failed, msg);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            // a cancel, not an error
            active = false;
            this.owner.onFileLoaded(null, false, null);
        } else if (command == List.SELECT_COMMAND && this.list.getSelectedIndex() >= 0 && this.picked == null) {
            this.picked = (String)selections.elementAt(this.list.getSelectedIndex());
            new Thread(this).start();
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
            || lower.endsWith(".gif") || lower.endsWith(".bmp");
    }

    public static String getAlertTitle(SelectionState state) {
        return state.title;
    }

    public static Image getAlertIcon(SelectionState state) {
        return state.icon;
    }
}
