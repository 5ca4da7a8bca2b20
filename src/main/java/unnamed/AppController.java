package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Made on every startApp: the first call builds the app, a later one (a resume) shows the
 * current screen again. The first instance is also AppConfig.controller, the loading indicator
 * that screens start in an area while they wait for data.
 */
public final class AppController {
    public boolean loading;
    private ListBounds area;
    private Timer timer;
    private int frame;

    public AppController(Lifecycle midlet) {
        boolean resumed = AppConfig.initialized;
        if (AppConfig.controller == null) {
            AppConfig.controller = this;
        }
        midlet.init();
        if (resumed && DisplayHost.currentScreen != null && !DisplayHost.foreground) {
            DisplayHost.getInstance().show(DisplayHost.currentScreen);
        }
    }

    /**
     * Shows the two gauge frames in turn, centred in area, until cancelPending.
     */
    public final synchronized void showState(ListBounds area) {
        this.area = area;
        if (loading) {
            return;
        }
        loading = true;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                paintState();
            }
        }, 0, 300);
    }

    public final synchronized void cancelPending() {
        if (!loading) {
            return;
        }
        loading = false;
        timer.cancel();
        if (DisplayHost.currentScreen != null) {
            DisplayHost.currentScreen.refresh();
        }
    }

    private void paintState() {
        synchronized (this) {
            Image image = (frame++ & 1) == 0 ? BaseCanvas.alertGauge1 : BaseCanvas.alertGauge2;
            if (!loading || image == null || !DisplayHost.foreground) {
                return;
            }
            Graphics g = DisplayHost.getInstance().canvasGraphics();
            g.drawImage(image, area.left + area.width / 2, area.top + area.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Outside the lock: the event thread may be in showState.
        DisplayHost.flush();
    }
}
