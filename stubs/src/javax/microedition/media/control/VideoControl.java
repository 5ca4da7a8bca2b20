/*
 * Stands in for JSR-135's javax.microedition.media.control.VideoControl, which MicroEmulator 2.0.4
 * does not serve (microemu-jsr-135 is not on the registry). Only the members the MIDlet calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    /** Draw the video straight onto the Canvas passed to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
