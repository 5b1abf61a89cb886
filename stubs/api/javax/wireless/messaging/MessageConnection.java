// Stand-in for the JSR-120 (Wireless Messaging API) MessageConnection, which no registry serves
// with MIDP 2.0 here; only what SmsSender calls. Connector.open("sms://<number>") gives one; on
// the host that is org.microemu.cldc.sms.Connection in stubs/host.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR-120's TEXT_MESSAGE ("text") constant is not declared here.
 */
public interface MessageConnection extends Connection {

    /** A new message addressed to this connection's number; type "text" gives a TextMessage. */
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
