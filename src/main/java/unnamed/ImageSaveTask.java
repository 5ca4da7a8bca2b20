package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Background thread that saves an image byte array to the platform's
 * photos directory.
 *
 * <p>Obtains the photos folder URL from {@code System.getProperty
 * ("fileconn.dir.photos")}, creates the target file using
 * {@code javax.microedition.io.file.FileConnection}, and writes
 * the image data. If the file already exists, reports that the
 * image is already saved.</p>
 *
 * <p>Result messages are displayed via an {@link MessageAlert}
 * dialog pushed to the display host.</p>
 */
public final class ImageSaveTask extends Thread {

    private final byte[] imageData;
    private final String fileName;
    private final SelectionState owner;

    public ImageSaveTask(SelectionState owner,byte[] imageData, String fileName) {
        this.owner = owner;
        this.imageData = imageData;
        this.fileName = fileName;
    }

    public final void run() {
        FileConnection connection = null;
        OutputStream out = null;
        String msg = null;
        try {
            if (imageData != null) {
                String fcVersion = System.getProperty("microedition.io.file.FileConnection.version");
                // Each run builds its own path from the property, so saves running at the same
                // time do not append their file names to one another's.
                String path = System.getProperty("fileconn.dir.photos");
                // A null version property means the FileConnection API is absent.
                if (fcVersion != null && path != null) {
                    // Adds a separator only when one is missing. Example: "photos" and "a.jpg"
                    // become "photos/a.jpg".
                    if (path.endsWith("/")) {
                        path = new StringBuffer().append(path).append(fileName).toString();
                    } else {
                        path = new StringBuffer().append(path).append("/").append(fileName).toString();
                    }
                    // exists() and create() need READ_WRITE here.
                    connection = (FileConnection)Connector.open(path, Connector.READ_WRITE);
                    // An existing file is never overwritten. Only the message changes.
                    if (!connection.exists()) {
                        connection.create();
                        out = connection.openOutputStream();
                        out.write(imageData);
                        out.flush();
                        out.close();
                        msg = new StringBuffer().append(fileName).append(" image saved to : ").append(path).append(" succesfully.").toString();
                    } else {
                        msg = "Image already saved.";
                    }
                } else {
                    msg = "Your phone does not support save image feature.";
                }
            } else {
                msg = new StringBuffer().append("Unable to save ").append(fileName).append(" image").toString();
            }
        } catch (SecurityException e) {
            msg = "Application access set to \"not allowed\". Kindly change the application settings to enable it.";
        } catch (IOException e) {
            // Only an IOException sets saveFailed. Other failures leave it unchanged.
            SelectionState.saveFailed = true;
            msg = "Unable to save image";
        } catch (Exception e) {
            msg = "Unable to save image";
        } finally {
            // out and connection are still null when no file was opened. The resulting
            // exceptions are swallowed here.
            try {
                out.close();
            } catch (Exception e) {
                ;
            }
            try {
                connection.close();
            } catch (Exception e) {
                ;
            }
        }

        // Every path above sets msg, so an alert is shown for every outcome.
        MessageAlert alert = new MessageAlert(null, msg, 1);
        alert.setTitle(SelectionState.getAlertTitle(owner));
        alert.showSaveButton = true;
        alert.icon = SelectionState.getAlertIcon(owner);
        DisplayHost.getInstance().show(alert);
    }
}
