package unnamed;

/**
 * Takes the camera snapshot off the event thread and hands it to the form. The camera is released
 * and mbBusy cleared before the form is told, so the screen takes keys again.
 */
public final class CaptureThread extends Thread {
    private final MediaCaptureScreen screen;

    public CaptureThread(MediaCaptureScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        byte[] raw;
        try {
            // null asks for the platform's default image encoding
            raw = this.screen.m_VideoControl.getSnapshot(null);
        } catch (SecurityException securityException) {
            this.screen.stopPlayer();
            this.screen.mbBusy = false;
            this.screen.form.onImageCaptured(null, true,
                "Application access set to \"not allowed\". Kindly change the application settings to enable it.");
            return;
        } catch (Exception exception) {
            // Like a failed start: one switch of locator, then the form's error alert.
            this.screen.retryWithFallback();
            return;
        }
        this.screen.stopPlayer();
        this.screen.mbBusy = false;
        this.screen.form.onImageCaptured(raw, false, null);
    }
}
