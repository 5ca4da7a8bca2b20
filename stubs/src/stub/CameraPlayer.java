/*
 * Stands in for a phone camera (a JSR-135 "capture://" player with its VideoControl), which
 * MicroEmulator 2.0.4 lacks. javax.microedition.media.Manager (stubs/) returns it for any
 * "capture://" locator. Its snapshot is a PNG picture it draws: a small landscape.
 * System property stub.camera=denied makes opening it throw SecurityException (permission
 * refused); stub.camera=failing makes getSnapshot throw MediaException.
 */
package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraPlayer implements Player, VideoControl {
    public static final int SNAPSHOT_WIDTH = 160;
    public static final int SNAPSHOT_HEIGHT = 120;

    private final String locator;
    private int state = UNREALIZED;

    private CameraPlayer(String locator) {
        this.locator = locator;
    }

    public static Player open(String locator) throws MediaException {
        if ("denied".equals(System.getProperty("stub.camera"))) {
            throw new SecurityException("camera access refused");
        }
        return new CameraPlayer(locator);
    }

    /** Draws the picture the camera "sees" and returns it as PNG bytes. */
    public static byte[] drawPicture() throws IOException {
        BufferedImage img = new BufferedImage(SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int row = 0; row < 80; row++) {
            g.setColor(new Color(90 + row, 150 + row, 255));
            g.drawLine(0, row, SNAPSHOT_WIDTH, row);
        }
        g.setColor(new Color(255, 220, 40));
        g.fillOval(115, 12, 28, 28);
        g.setColor(new Color(60, 160, 60));
        g.fillRect(0, 80, SNAPSHOT_WIDTH, 40);
        g.setColor(new Color(200, 60, 50));
        g.fillPolygon(new int[] {30, 55, 80}, new int[] {62, 40, 62}, 3);
        g.setColor(new Color(240, 230, 200));
        g.fillRect(35, 62, 40, 30);
        g.setColor(new Color(110, 70, 40));
        g.fillRect(50, 74, 10, 18);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // --- VideoControl (no live preview is drawn: the viewfinder area stays as the screen paints it) ---

    public Object initDisplayMode(int mode, Object arg) {
        // Any other mode gets its own argument back in this stub, whereas JSR-135 returns a GUI
        // object for USE_GUI_PRIMITIVE.
        return mode == USE_DIRECT_VIDEO ? null : arg;
    }

    /**
     * These display calls do nothing in this stub, whereas JSR-135 moves, sizes or shows the
     * video.
     */
    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) throws MediaException {
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
    }

    public void setVisible(boolean visible) {
    }

    /**
     * This stub ignores imageType and always returns PNG, whereas JSR-135 rejects an unsupported
     * type with MediaException.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
        if ("failing".equals(System.getProperty("stub.camera"))) {
            throw new MediaException("snapshot failed");
        }
        try {
            return drawPicture();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    // --- Player ---

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
            return this;
        }
        return null;
    }

    public void realize() throws MediaException {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /**
     * Even a closed player becomes STARTED in this stub, whereas JSR-135 throws
     * IllegalStateException on a closed player.
     */
    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) throws MediaException {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return locator.startsWith("capture://video") ? "video/x-raw" : "image/x-raw";
    }

    public void setLoopCount(int count) {
    }

    /**
     * This stub drops listeners, so no player events are ever sent, unlike JSR-135.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}
