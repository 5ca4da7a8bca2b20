/*
 * Stands in for a phone's SMS sending, which MicroEmulator 2.0.4 lacks: MicroEmulator's Connector
 * opens "sms://..." with this class. send() records each message: it POSTs
 * "to=<number>&text=<text>" (URL-encoded) to the stub news server's /sms recorder, whose URL the
 * system property stub.sms.url gives (run.sh and the tests set it), and appends "number<TAB>text"
 * to the file named by stub.sms.log (default target/sms.log). Without stub.sms.url, or when the
 * POST fails, the send fails.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        Text m = new Text();
        m.setAddress(address);
        return m;
    }

    public void send(Message msg) throws IOException {
        String to = msg.getAddress();
        if (to.startsWith("sms://")) {
            to = to.substring(6);
        }
        String text = ((TextMessage) msg).getPayloadText();
        if (text == null) {
            text = "";
        }
        String body = "to=" + URLEncoder.encode(to, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8");
        String url = System.getProperty("stub.sms.url");
        if (url == null) {
            throw new IOException("no SMS service: stub.sms.url is not set");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        int code = c.getResponseCode();
        c.disconnect();
        if (code != 200) {
            throw new IOException("SMS recorder answered " + code);
        }
        Writer log = new OutputStreamWriter(new FileOutputStream(System.getProperty("stub.sms.log", "target/sms.log"), true), "UTF-8");
        log.write(to + "\t" + text.replace('\n', ' ') + "\n");
        log.close();
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
