/*
 * Stands in for MicroEmulator 2.0.4's javax.microedition.media.Manager (microemu-midp), whose
 * createPlayer(String) returns null for every locator. This copy hands "capture://" locators to
 * the camera stand-in stub.CameraPlayer and keeps playTone (microemu's PCTonePlayer calls it;
 * the app calls nothing else here). It must come before microemu-midp on the class path
 * (target/classes does).
 */
package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    private static final PCTone pcTone = new PCTone();

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return stub.CameraPlayer.open(locator);
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
