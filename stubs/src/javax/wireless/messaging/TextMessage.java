/*
 * Stands in for JSR-120 (WMA) javax.wireless.messaging.TextMessage (not served for MicroEmulator
 * 2.0.4). Only the members the MIDlet and the SMS stand-in call.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}
