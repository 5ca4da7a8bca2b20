package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP access for the whole app: synchronous execute/send, and a FIFO queue run by one worker
 * thread for enqueue. A URL that does not start with "http" is taken relative to
 * AppConfig.baseUrl. Successful cacheable GETs are kept in cache under (type, url).
 */
public final class HttpClient implements Runnable {

    private static HttpClient instance;
    // flipped by the '*' key (DisplayHost.dispatchKey)
    public static boolean toggle;

    public final ResourceCache cache = new ResourceCache();
    private final Vector queue = new Vector(4, 4);
    // the queued request the worker is running
    private HttpRequest current;

    private HttpClient() {
    }

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
            new Thread(instance).start();
        }
        return instance;
    }

    /**
     * Runs the request on the caller's thread and returns the reply body. A reply other than
     * 2xx throws.
     */
    public final byte[] execute(HttpRequest req) throws Exception {
        perform(req);
        if (!req.complete) {
            throw new IOException("HTTP status " + req.statusClass + "xx: " + req.url);
        }
        return req.response;
    }

    /**
     * Runs the request on the caller's thread. With a listener, the reply goes to onResponse
     * (complete tells whether it was a 2xx) and a failure to onError; without one, a failure is
     * thrown. A cancelled request gets no callback.
     */
    public final void send(HttpRequest req) throws Exception {
        try {
            perform(req);
        } catch (Exception e) {
            if (req.cancelled) return;
            if (req.listener == null) throw e;
            req.listener.onError(e, req);
            return;
        }
        if (req.cancelled) return;
        if (req.listener != null) req.listener.onResponse(req);
    }

    public final void enqueue(HttpRequest req) {
        synchronized (queue) {
            queue.addElement(req);
            queue.notify();
        }
    }

    public final void run() {
        while (true) {
            HttpRequest req;
            synchronized (queue) {
                while (queue.size() == 0) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                req = (HttpRequest) queue.elementAt(0);
                queue.removeElementAt(0);
                current = req;
            }
            try {
                send(req);
            } catch (Exception e) {
                // a request without listener has no one to tell
                e.printStackTrace();
            }
            synchronized (queue) {
                current = null;
            }
        }
    }

    /**
     * Drops the request the worker is running: its connection is closed and no callback follows.
     */
    public static void cancelAll() {
        if (instance == null) return;
        HttpRequest req;
        synchronized (instance.queue) {
            req = instance.current;
        }
        if (req != null) {
            req.cancelled = true;
            close(req);
        }
    }

    public static void clearQueue() {
        if (instance == null) return;
        synchronized (instance.queue) {
            instance.queue.removeAllElements();
        }
    }

    public static void reset() {
        clearQueue();
        cancelAll();
    }

    private void perform(HttpRequest req) throws IOException {
        req.cancelled = false;
        String url = req.url;
        if (!url.startsWith("http")) url = AppConfig.baseUrl + url;
        for (int attempt = 0; ; attempt++) {
            try {
                fetch(req, url);
                break;
            } catch (IOException e) {
                // retry asks for one more attempt
                if (req.cancelled || !req.retry || attempt > 0) throw e;
            }
        }
        if (req.complete && req.cacheable && !"POST".equals(req.method)) {
            cache.put(req.requestType, new CacheEntry(req.url, req.response, req.expiry));
        }
    }

    private static void fetch(HttpRequest req, String url) throws IOException {
        req.complete = false;
        req.statusClass = 0;
        req.response = null;
        HttpConnection c = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            c = (HttpConnection) Connector.open(url);
            req.connection = c;
            boolean post = "POST".equals(req.method);
            c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
            if (req.contentType != null) c.setRequestProperty("Content-Type", req.contentType);
            if (post) {
                byte[] body = req.postBody != null ? req.postBody.getBytes("UTF-8") : new byte[0];
                c.setRequestProperty("Content-Length", String.valueOf(body.length));
                out = c.openOutputStream();
                out.write(body);
                out.flush();
            }
            int code = c.getResponseCode();
            req.statusClass = code / 100;
            req.expiry = c.getExpiration();
            if (req.statusClass == 2) {
                in = c.openInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[2048];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    bytes.write(chunk, 0, n);
                }
                req.response = bytes.toByteArray();
                req.complete = true;
            }
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException e) { }
            }
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
            close(req);
        }
    }

    private static void close(HttpRequest req) {
        HttpConnection c = (HttpConnection) req.connection;
        req.connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
