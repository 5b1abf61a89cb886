// Stand-in for a phone's JSR-120 sms: protocol, which MicroEmulator lacks. MicroEmulator's
// ConnectorImpl opens "sms://..." with org.microemu.cldc.<scheme>.Connection, so this class is found
// when it is on the classpath; nothing needs registering. send() hands number and text to
// SmsNetwork.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new SmsConnection(name);
    }

    static final class SmsConnection implements MessageConnection {
        private final String url;
        private boolean closed;

        SmsConnection(String url) {
            this.url = url;
        }

        public Message newMessage(String type) {
            // Only "text" gives a message in this stub. A phone's JSR-120 MessageConnection also
            // makes a BinaryMessage for "binary", which this one refuses with
            // IllegalArgumentException.
            if (!"text".equals(type)) {
                throw new IllegalArgumentException("only text messages here, not " + type);
            }
            Text message = new Text();
            message.setAddress(url);
            return message;
        }

        public void send(Message message) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            if (!(message instanceof TextMessage)) {
                throw new IllegalArgumentException("not a text message");
            }
            String address = message.getAddress();
            if (address == null || !address.startsWith("sms://")) {
                throw new IllegalArgumentException("no sms:// address: " + address);
            }
            String number = address.substring("sms://".length());
            int port = number.indexOf(':');
            if (port >= 0) {
                number = number.substring(0, port);
            }
            SmsNetwork.deliver(number, ((TextMessage) message).getPayloadText());
        }

        public void close() {
            closed = true;
        }
    }

    static final class Text implements TextMessage {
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

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
