/*
 * Stands in for JSR-120 (WMA) javax.wireless.messaging.MessageConnection (not served for
 * MicroEmulator 2.0.4). Only the members the MIDlet calls. Connector.open("sms://number")
 * reaches org.microemu.cldc.sms.Connection, the SMS stand-in.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
