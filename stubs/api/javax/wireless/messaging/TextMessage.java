// Stand-in for the JSR-120 (Wireless Messaging API) TextMessage, which no registry serves with
// MIDP 2.0 here; only the payload members SmsSender uses.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
