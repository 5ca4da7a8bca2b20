/*
 * Stands in for JSR-120 (WMA) javax.wireless.messaging.Message: no WMA package is served for
 * MicroEmulator 2.0.4. Only what the SMS stand-in (org.microemu.cldc.sms.Connection) needs.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
