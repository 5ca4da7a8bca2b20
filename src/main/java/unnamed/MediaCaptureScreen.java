/*
 * Camera preview screen: startPlayer() opens a media Player on curLocator and puts its video on
 * this canvas; fire, action or Capture starts a CaptureThread, and Back closes the player and
 * reports no image to form. mbBusy is set when a capture starts and makes key and command handling
 * return at once while it stays set. On a SecurityException form gets an error message; any other
 * failure switches once to the other capture locator and retries, then reports failure. form must
 * be set before any of these reports.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class MediaCaptureScreen extends BaseCanvas implements KeyCommandListener {
    public Player m_MediaPlayer;
    public VideoControl m_VideoControl;
    public TreeNode captureButton = new TreeNode("Capture", null, null, Command.OK, 0);
    public TreeNode backButton = new TreeNode("Back", null, null, Command.BACK, 0);
    public FormScreen form;
    /**
     * Both statics carry over to every later instance; bFallback is never cleared in this class,
     * so after one fallback later failures report straight away.
     */
    public static String curLocator = "capture://image";
    public static boolean bFallback = false;
    public boolean mbBusy = false;

    public MediaCaptureScreen() {
        super(null);
        super.addNode(captureButton);
        super.addNode(backButton);
        super.owner = this;
        DisplayHost.getInstance().show(this);
    }

    public final void paint() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight - UiLayout.bottomBar.height);
    }

    public final void handleKey(int keyCode) {
        if (this.mbBusy) {
            return;
        }
        // Keys count only while this screen is the current one.
        if (DisplayHost.currentScreen instanceof MediaCaptureScreen
                && (keyCode == KeyCodes.keyFire || keyCode == KeyCodes.keyAction)) {
            launchCaptureThread();
        }
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void onKeyRepeated(int keyCode) {
    }

    public final void onCommand(TreeNode command) {
        if (this.mbBusy) {
            return;
        }
        if (DisplayHost.currentScreen instanceof MediaCaptureScreen) {
            if (command == this.captureButton) {
                launchCaptureThread();
                return;
            }
            if (command == this.backButton) {
                stopPlayer();
                // Back passes false with no image, unlike the failure paths, which pass true.
                this.form.onImageCaptured(null, false, null);
            }
        }
    }

    public final synchronized void startPlayer() {
        try {
            this.m_MediaPlayer = Manager.createPlayer(curLocator);
            this.m_MediaPlayer.realize();
            this.m_VideoControl =
                (VideoControl)((Controllable)this.m_MediaPlayer).getControl("VideoControl");
            if (this.m_VideoControl != null) {
                // USE_DIRECT_VIDEO draws the preview straight onto this canvas.
                this.m_VideoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, DisplayHost.getInstance());
                try {
                    this.m_VideoControl.setDisplayLocation(2, 2);
                    this.m_VideoControl.setDisplaySize(screenWidth - 4, screenHeight - UiLayout.bottomBar.height - 4);
                } catch (MediaException me) {
                    this.m_VideoControl.setDisplayFullScreen(true);
                }
                this.m_VideoControl.setVisible(true);
            }
            this.m_MediaPlayer.start();
        } catch (SecurityException securityException) {
            stopPlayer();
            this.form.onImageCaptured(null, true,
                "Application access set to \"not allowed\". Kindly change the application settings to enable it.");
        } catch (Exception exception) {
            // Any other exception closes the player and tries the other locator, once.
            retryWithFallback();
        }
    }

    private synchronized void launchCaptureThread() {
        // Set before the thread starts, so a second press during capture is ignored.
        this.mbBusy = true;
        CaptureThread captureThread = new CaptureThread(this);
        captureThread.start();
    }

    /**
     * Errors from close() are ignored; after a successful close a second call does nothing because
     * the player is null.
     */
    public final void stopPlayer() {
        this.m_VideoControl = null;
        try {
            if (this.m_MediaPlayer != null) {
                this.m_MediaPlayer.close();
                this.m_MediaPlayer = null;
            }
        } catch (Exception exception) {
        }
    }

    public final void retryWithFallback() {
        stopPlayer();

        // switch once between the image and video capture locators before giving up
        if (!bFallback) {
            bFallback = true;
            // Cleared before the retry so input works again if the new player starts.
            this.mbBusy = false;
            curLocator =
                curLocator.equals("capture://video") ? "capture://image" : "capture://video";
            startPlayer();
        } else {
            this.mbBusy = false;
            this.form.onImageCaptured(null, true, null);
        }
    }
}
