package unnamed;

/**
 * Sends a form's request: a GET when body is null, else a POST of body.
 */
public interface RequestSender {

    public void send(String url, String body);
}
