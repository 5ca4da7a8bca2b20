package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The app's persistent state in one record store: record 1 the settings, record 2 the category
 * flags of each paper, record 3 a downloaded splash image.
 */
public final class ResourceLoader {
    private static final String STORE = "nh";
    private static final int SETTINGS = 1;
    private static final int ENTRIES = 2;
    private static final int SPLASH = 3;

    private static RecordStore store;

    /**
     * Paper key -> keys of its checked (hidden) categories, joined by ','.
     */
    private static Hashtable entries = new Hashtable();

    /**
     * Key of the paper stored with savePaper, or null.
     */
    public static String savedPaper;

    /**
     * 7 reads the stored settings (before Main compares version and fKey); 2 opens the store for
     * this run (after a possible reset); 3 writes the settings; 12 stores the current paper and
     * the category flags; 10 closes the store.
     */
    public static void setState(int code) {
        try {
            switch (code) {
                case 7:
                    open();
                    readSettings();
                    readEntries();
                    close();
                    break;
                case 2:
                    open();
                    break;
                case 3:
                    writeSettings();
                    break;
                case 12:
                    // The paper open at exit is the one the next start opens.
                    if (AppConfig.currentPaper != null) {
                        savedPaper = AppConfig.currentPaper.key;
                    }
                    writeEntries();
                    writeSettings();
                    break;
                case 10:
                    close();
                    break;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * 1: the category selection of the current paper was saved; 6: advancedMode changed. Both
     * write the settings at once, 1 also the category flags.
     */
    public static void saveFlag(int flag) {
        try {
            if (flag == 1) {
                writeEntries();
            }
            writeSettings();
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Remembers paper as the one opened at the next start. With withEntries its category flags
     * are stored too; with now the settings are written at once, else at exit.
     */
    public static void savePaper(NetworkProvider paper, boolean withEntries, boolean now) {
        savedPaper = paper.saved ? paper.key : null;
        if (withEntries) {
            saveEntries(paper.key, paper.items);
        }
        if (now) {
            saveFlag(6);
        }
    }

    /**
     * Keeps the keys of the checked categories of a paper and writes them.
     */
    public static void saveEntries(String npKey, Vector items) {
        StringBuffer keys = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            ContentItem item = (ContentItem) items.elementAt(i);
            if (item.hidden) {
                keys.append(item.key).append(',');
            }
        }
        entries.put(npKey, keys.toString());
        try {
            writeEntries();
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Sets the checked flags of paper's categories from the stored ones. A paper never stored
     * keeps the flags the server gave.
     */
    public static void loadEntries(NetworkProvider paper) {
        String keys = (String) entries.get(paper.key);
        if (keys == null) {
            return;
        }
        for (int i = 0; i < paper.items.size(); i++) {
            ContentItem item = (ContentItem) paper.items.elementAt(i);
            item.hidden = keys.indexOf(item.key + ",") == 0 || keys.indexOf("," + item.key + ",") != -1;
        }
    }

    /**
     * The downloaded splash image, or null when none is stored.
     */
    public static byte[] loadSplashBytes() {
        try {
            open();
            if (store.getNumRecords() >= SPLASH) {
                return store.getRecord(SPLASH);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return null;
    }

    /**
     * Deletes the store and forgets what was read from it (AppConfig.reset).
     */
    public static void clear() {
        try {
            close();
            RecordStore.deleteRecordStore(STORE);
        }
        catch (RecordStoreNotFoundException e) {
            // A store that does not exist yet has nothing to delete.
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        entries = new Hashtable();
        savedPaper = null;
    }

    private static void open() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore(STORE, true);
            // Records 1 and 2 exist from the start, so each has a fixed id; 3 only once a splash is
            // stored.
            while (store.getNumRecords() < SPLASH - 1) {
                store.addRecord(new byte[0], 0, 0);
            }
        }
    }

    private static void close() throws Exception {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    private static void readSettings() throws Exception {
        byte[] data = store.getRecord(SETTINGS);
        if (data == null || data.length == 0) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        AppConfig.appVersion = readString(in);
        AppConfig.fKey = readString(in);
        AppConfig.clientId = readString(in);
        savedPaper = readString(in);
        AppConfig.advancedMode = in.readBoolean();
    }

    private static void writeSettings() throws Exception {
        open();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeString(out, AppConfig.appVersion);
        writeString(out, AppConfig.fKey);
        writeString(out, AppConfig.clientId);
        writeString(out, savedPaper);
        out.writeBoolean(AppConfig.advancedMode);
        byte[] data = bytes.toByteArray();
        store.setRecord(SETTINGS, data, 0, data.length);
    }

    private static void readEntries() throws Exception {
        byte[] data = store.getRecord(ENTRIES);
        if (data == null || data.length == 0) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            entries.put(key, in.readUTF());
        }
    }

    private static void writeEntries() throws Exception {
        open();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());
        Enumeration e = entries.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) entries.get(key));
        }
        byte[] data = bytes.toByteArray();
        store.setRecord(ENTRIES, data, 0, data.length);
    }

    private static String readString(DataInputStream in) throws Exception {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String s) throws Exception {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }
}
