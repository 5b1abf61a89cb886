// Stand-in for the phone network behind JSR-120 text messages on the host (MicroEmulator has no
// sms: protocol): it keeps each message sent through org.microemu.cldc.sms.Connection in a list
// for a test or a try to read, and can be told to refuse the next one.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SmsNetwork {

    /** One message as the network took it. */
    public static final class Sms {
        public final String number;
        public final String text;

        Sms(String number, String text) {
            this.number = number;
            this.text = text;
        }

        public String toString() {
            return number + ": " + text;
        }
    }

    /** Messages sent so far, oldest first. */
    public static final List<Sms> sent = Collections.synchronizedList(new ArrayList<Sms>());

    /** When set, the next send fails with an IOException (and the switch goes back to false). */
    public static volatile boolean failNext;

    private SmsNetwork() {
    }

    static void deliver(String number, String text) throws IOException {
        if (failNext) {
            failNext = false;
            throw new IOException("SMS refused (SmsNetwork.failNext)");
        }
        if (!number.matches("\\+?[0-9]+")) {
            throw new IOException("not a phone number: '" + number + "'");
        }
        sent.add(new Sms(number, text));
        System.out.println("[SmsNetwork] SMS to " + number + ": " + text);
    }
}
