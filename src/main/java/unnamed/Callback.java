package unnamed;

/**
 * Completion of one HttpRequest sent with a listener.
 */
public interface Callback {

    public void onResponse(HttpRequest request);

    public void onError(Exception e, HttpRequest request);
}
