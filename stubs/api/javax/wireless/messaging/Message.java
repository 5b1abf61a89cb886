// Stand-in for the JSR-120 (Wireless Messaging API) Message, which no registry serves with MIDP
// 2.0 here; only the address members. The host's sms: protocol lives in stubs/host.
package javax.wireless.messaging;

public interface Message {

    /** "sms://" followed by the phone number. */
    String getAddress();

    void setAddress(String address);
}
