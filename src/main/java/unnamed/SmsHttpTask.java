package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text by SMS to a number on its own thread and reports the outcome to the listener.
 */
public final class SmsHttpTask implements Runnable {

    private final String to;
    private final String text;
    private final HttpResponseListener listener;

    /**
     * The third and fifth arguments (always true and null) are not used.
     */
    public SmsHttpTask(String to, String text, boolean flag, HttpResponseListener listener, Object extra) {
        this.to = to;
        this.text = text;
        this.listener = listener;
    }

    public final void run() {
        boolean ok = false;
        MessageConnection mc = null;
        try {
            mc = (MessageConnection) Connector.open("sms://" + to);
            TextMessage msg = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            mc.send(msg);
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mc != null) {
                try {
                    mc.close();
                } catch (Exception e) {
                }
            }
        }
        listener.confirmSend(ok);
    }
}
