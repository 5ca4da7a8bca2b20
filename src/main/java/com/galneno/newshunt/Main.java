/*
 * Starts the MIDlet. init fills the shared static AppConfig from the application descriptor, binds
 * the display, loads the English string table and shows a splash screen run on its own thread.
 * AppConfig.initialized limits init's body to one run. startApp builds a new AppController on each
 * call, and destroyApp steps ResourceLoader through three states before ending the MIDlet.
 */
package com.galneno.newshunt;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.AppConfig;
import unnamed.DisplayHost;
import unnamed.Lifecycle;
import unnamed.ResourceLoader;
import unnamed.SplashScreen;

public class Main extends MIDlet implements Lifecycle {
    public static AppController application;

    public void init() {
        if (AppConfig.initialized) {
            return;
        }
        ResourceLoader.setState(7);
        String version = getAppProperty("MIDlet-Version");
        String fKey = getAppProperty("fKey");
        if (AppConfig.forceReload) {
            String testClientId = getAppProperty("clientId");
            if (testClientId != null) {
                AppConfig.clientId = testClientId;
            }
        }
        // A missing, empty or blank fKey falls back to "hunt"; for example "  " trims to "" and
        // becomes "hunt".
        if (fKey == null || fKey.equals("") || fKey.trim().equals("")) {
            fKey = "hunt";
        }
        // The reset runs before the new version and fKey are stored below, so a changed descriptor
        // clears the old settings and later starts compare against the new values.
        if (AppConfig.forceReload || !version.equals(AppConfig.appVersion) || !fKey.equals(AppConfig.fKey)) {
            AppConfig.reset();
        }
        ResourceLoader.setState(2);
        AppConfig.fKey = fKey;
        AppConfig.appVersion = version;
        AppConfig.brand = getAppProperty("Brand");

        AppConfig.baseUrl = getAppProperty("baseUrl");
        // A descriptor baseUrl also replaces defaultBaseUrl; without one, the stored default is
        // used.
        if (AppConfig.baseUrl == null) {
            AppConfig.baseUrl = AppConfig.defaultBaseUrl;
        } else {
            AppConfig.defaultBaseUrl = AppConfig.baseUrl;
        }
        AppConfig.displayHost = DisplayHost.getInstance();
        DisplayHost.display = Display.getDisplay(this);
        String language = "English";
        AppConfig.strings = AppConfig.displayHost.loadText("/images/resourceStrings_" + language + ".txt", 0);

        new AppConfig(this);
        SplashScreen splash = new SplashScreen();
        DisplayHost.getInstance().show(splash);
        new Thread(splash).start();
        AppConfig.initialized = true;
    }

    public void onClose() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        ResourceLoader.setState(3);
        ResourceLoader.setState(12);
        ResourceLoader.setState(10);
        notifyDestroyed();
    }

    public void startApp() {
        application = new AppController(this);
    }
}
