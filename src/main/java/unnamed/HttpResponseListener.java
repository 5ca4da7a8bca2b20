package unnamed;

/**
 * Outcome of an SMS or HTTP send started by SmsHttpTask.
 */
public interface HttpResponseListener {

    public void confirmSend(boolean ok);
}
