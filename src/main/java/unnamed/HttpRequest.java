package unnamed;

/**
 * One HTTP request and, once HttpClient has run it, its result. The constructor's priority and
 * userPost are not used.
 */
public final class HttpRequest {

    // type 0 = image, 2 = XML page or POST, 3 = beacon
    public int requestType;
    public String url;
    public String method;
    public String postBody;
    public Callback listener;

    public String tag;
    public boolean retry;
    public boolean cacheable = true;
    public String contentType;

    public byte[] response;
    public boolean complete;
    // the HTTP response code divided by 100; 0 when no reply came
    public int statusClass;
    public long expiry;
    public boolean cancelled;
    // the open connection while HttpClient runs the request
    public Object connection;

    public HttpRequest(int type, String url, String method, String body, int priority, Callback listener, boolean userPost) {
        this.requestType = type;
        this.url = url;
        this.method = method;
        this.postBody = body;
        this.listener = listener;
    }
}
