/*
 * Keeps one shared instance that polls an endpoint about once a second for the p1 and p2 slot
 * items. setEnabled starts the refresher thread, whose run loop calls sendPing; the ping is an
 * HttpClient POST with this object as the callback. onResponse decodes each item's image, stores
 * it in entries keyed by slot, then passes the enabled slots to the listener through collectReady
 * and requests their beacons. stopped, refresher and the static enabled flag are shared between
 * the loop thread and callers; any failed ping or empty reply sets stopped.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Tracker implements Callback, Runnable {

    private Hashtable entries = new Hashtable();
    public ResponseListener listener;
    public StringBuffer pendingKeys = new StringBuffer();
    /**
     * Starts true so that the first setEnabled(true) launches a thread.
     */
    public boolean stopped = true;
    private static Tracker instance;
    public static String endpoint;
    public static String appId;
    /**
     * Fixed when the class loads, so every ping from this run sends the same session id.
     */
    public static long sessionId = System.currentTimeMillis();
    public static boolean enabled = true;
    public static int p1Index;
    public static int p2Index;
    private int[] slotEnabled;
    // the ping loop's thread; an older loop that wakes to find another started ends
    private Thread refresher;

    private Tracker() {
    }

    /**
     * On reset, the old instance is marked stopped and loses its listener, with both slots off.
     * Its loop reads its own stopped flag and ends on its next wake.
     */
    public static Tracker getInstance(boolean reset) {
        if (instance == null || reset) {
            if (instance != null) {
                instance.stopped = true;
                int[] zeros = {0, 0};
                instance.setListener(null, zeros);
            }
            instance = new Tracker();
        }

        return instance;
    }

    /**
     * slots is indexed by item.slot, and a value of 1 enables that slot; index 0 is p1 and index 1
     * is p2. It must be set before sendPing or collectReady index it.
     */
    public final void setListener(ResponseListener listener, int[] slots) {
        this.listener = listener;
        this.slotEnabled = slots;
    }

    /**
     * The reader's viewport: the footer panel, which the ad bubble shrinks while it is shown.
     */
    public final ListBounds viewport() {
        return UiLayout.footerPanel;
    }

    /**
     * While disabled, all entries are dropped. Only entries in enabled slots are returned; their
     * beacons are fetched once the listener has seen them. The final setEnabled restarts the ping
     * thread if it had stopped.
     */
    public final PageCommand collectReady() {
        PageCommand response = new PageCommand();

        if (!enabled) {
            entries.clear();
        }
        Enumeration e = entries.elements();
        while (e.hasMoreElements()) {
            ItemButton item = (ItemButton) e.nextElement();
            if (slotEnabled[item.slot] == 1) {
                response.items.addElement(item);
            }
        }
        setEnabled(enabled);
        return response;
    }

    /**
     * Keys build up comma-terminated; addKey("a") then addKey("b") gives "a,b,".
     */
    public final void addKey(String key) {
        this.pendingKeys.append(key);
        this.pendingKeys.append(",");
    }

    /**
     * Uses instance directly, so getInstance must have been called first. A thread starts only
     * when stopped is set; a loop stopped while it sleeps then ends on waking, so one loop runs.
     */
    public static void setEnabled(boolean value) {
        if (value) {
            enabled = true;
        } else {
            enabled = false;
            // The running loop sees stopped after its current sleep and exits.
            instance.stopped = true;
        }

        if (enabled && instance.stopped) {
            instance.stopped = false;
            instance.refresher = new Thread(instance);
            instance.refresher.start();
        }
    }

    public final void clearEntries() {
        entries.clear();
    }

    public final void run() {
        // The identity check ends a loop whose thread has been replaced by a newer refresher.
        while (!stopped && refresher == Thread.currentThread()) {
            sendPing();
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        // Only the current refresher marks stopped, so an older loop ending does not stop a newer
        // one.
        if (refresher == Thread.currentThread()) stopped = true;
    }

    private void sendPing() {
        if (listener != null) {
            // Pings are sent only within 120000 ms (two minutes) of the last key press; the loop
            // keeps running but stays silent otherwise.
            if ((System.currentTimeMillis() - DisplayHost.lastKeyTime) <= 120000L) {
                try {
                    String slots = "";
                    if (entries.size() > 0) {
                        Enumeration e = entries.elements();
                        while (e.hasMoreElements()) {
                            ItemButton item = (ItemButton) e.nextElement();
                            if (slotEnabled[item.slot] == 1) {
                                // Each ping counts down the ttl of enabled-slot entries, so ttl
                                // measures pings, roughly seconds given the one-second sleep.
                                item.ttl--;
                            }
                        }
                    }

                    // isReady is true when the slot has no entry or its ttl has reached 0 or
                    // below, so an empty slot is asked for on the first ping.
                    if (slotEnabled[0] == 1 && isReady((ItemButton) entries.get("p1"))) {
                        slots = slots + "p1:";
                    }
                    if (slotEnabled[1] == 1 && isReady((ItemButton) entries.get("p2"))) {
                        slots = slots + "p2:";
                    }

                    if (slots.length() > 0) {
                        // For example, "p1:p2:" becomes "p1:p2", and "p2:" becomes "p2".
                        if (slots.charAt(slots.length() - 1) == ':') {
                            slots = slots.substring(0, slots.length() - 1);
                        }

                        ContentItem category = new ContentItem();
                        category.name = AppConfig.currentName;
                        // Finds the element of currentPaper.items equal to a probe holding
                        // currentName. If none matches, elementAt(-1) throws and the catch below
                        // skips this ping.
                        category = (ContentItem) AppConfig.currentPaper.items.elementAt(AppConfig.currentPaper.items.indexOf(category));
                        String categoryName = category.name;
                        String npKey = AppConfig.npKey;
                        String context = "context=cat=" + npKey + ":" + categoryName + ";npKey=" + npKey + ";clientId=" + AppConfig.clientId + ";appver=" + AppConfig.appVersion + ";client=j2me;";
                        String params = "app-id=" + appId + "&context=" + context;
                        String sid = "&sessionid=" + sessionId;
                        String resolution = "&resolution=" + BaseCanvas.screenWidth + "x" + BaseCanvas.screenHeight;
                        String zone = "&zone=";
                        String imgFmt = "&imgFmt=" + AppConfig.imageFormat;

                        // The body carries app-id, context, sessionid, resolution, the slot list
                        // as zone, and imgFmt, in that order.
                        params = params + sid + resolution + zone + slots + imgFmt;
                        // Type 2 marks a ping for onError. The npKey tag lets onResponse drop
                        // replies for a paper that is no longer current.
                        HttpRequest request = new HttpRequest(2, endpoint, "POST", params, 1, this, false);
                        request.tag = AppConfig.npKey;
                        request.retry = true;
                        HttpClient.getInstance().send(request);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private static boolean isReady(ItemButton item) {
        if (item != null && item.ttl > 0) {
            return false;
        }
        return true;
    }

    private static void requestResource(ItemButton item) {
        //State 1 marks the resource as already requested.
        if (item.state != 1) {
            item.state = 1;
            // Type 3 GET of the beacon, with no callback and no caching; send failures are
            // ignored, and state stays 1, so it is not retried here.
            HttpRequest request = new HttpRequest(3, item.beacon, "GET", null, 1, null, false);
            request.cacheable = false;
            request.retry = true;
            try {
                HttpClient.getInstance().send(request);
            } catch (Exception e) {
            }
        }
    }

    public final void onError(Exception e, HttpRequest request) {
        // Only a failed ping stops the loop; a later setEnabled(true) or collectReady then starts
        // a new thread.
        switch (request.requestType) {
            case 2:
                stopped = true;
                break;
        }

    }

    public final void onResponse(HttpRequest request) {
        PageCommand response = ResponseParser.parsePageList(request.response);
        // The reply is parsed first, then dropped if its tag no longer matches the current npKey.
        if (!request.tag.equals(AppConfig.npKey)) {
            return;
        }
        if (response != null && response.items.size() > 0) {
            for (int i = 0; i < response.items.size(); i++) {
                if (response.items.elementAt(i) instanceof ItemButton) {
                    ItemButton item = (ItemButton) response.items.elementAt(i);

                    //Decode the image data of type 2 items.
                    if (((item.text != null && !item.text.trim().equals("")) || (item.data != null && item.data.length > 0) || item.kind == 4) && item.kind == 2) {
                        Animation anim = new Animation(item.data);
                        // When the animation decoder reports error 0, one frame gives a still
                        // image; several keep the animation, with frame 0 as the default image.
                        // Otherwise the platform decoder is tried, and a failure leaves image
                        // null.
                        if (anim.error == 0) {
                            if (anim.frames.count == 1) {
                                item.image = anim.frames.getFrame(0);
                            } else {
                                item.animation = anim;
                                item.defaultImage = anim.frames.getFrame(0);
                            }

                        } else {
                            try {
                                item.image = Image.createImage(item.data, 0, item.data.length);
                            } catch (Exception e) {
                            }
                        }
                    }

                    // An item with no animation, image or text is turned into kind 4.
                    if (item.animation == null && item.image == null && item.text == null) {
                        item.kind = 4;
                    }

                    // Raw bytes are released after decoding, and a new item replaces any earlier
                    // entry for the same slot key.
                    item.data = null;
                    entries.put(ItemButton.keyFor(item.slot), item);
                }
            }

            if (listener != null) {
                // Collecting, delivering and beacon requests happen under one lock on a string
                // literal, so the listener sees each batch before its items are marked.
                synchronized ("Northwind") {
                    PageCommand ready = collectReady();
                    // The listener sees new slots with state 0 (the reader picks its bubble by it);
                    // requestResource then marks them.
                    listener.onData(ready);
                    for (int i = 0; i < ready.items.size(); i++) {
                        requestResource((ItemButton) ready.items.elementAt(i));
                    }
                }
            }
        } else {
            // An empty or unparsable reply stops the loop until it is enabled again.
            stopped = true;
        }
    }
}
