import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.cldc.sms.SmsNetwork;

/** The composed message goes out as an SMS through JSR-120, with an alert. */
public class SmsTest {

    /** Sends the composed message to the number typed into sendComposed's box; returns the alert. */
    static Alert send(final BaseScreen canvas, String number) throws Exception {
        canvas.sendComposed();
        final TextBox box = canvas.smsBox;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.shown() == box;
            }
        }, 5000);
        box.setString(number);
        // OK is sent straight to commandAction, as the box's command would be.
        canvas.commandAction(BaseScreen.okCommand, box);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.display.getCurrent() instanceof Alert;
            }
        }, 5000);
        return (Alert) canvas.display.getCurrent();
    }

    @Test
    public void sendsComposedMessage() throws Exception {
        BaseScreen canvas = Emulator.start();
        SmsNetwork.sent.clear();
        canvas.composeBody = "See you at 8";
        assertEquals(Resources.getString(123), send(canvas, "+49 171 2345 678").getString());
        // The spaces are dropped: "+49 171 2345 678" goes out as +491712345678.
        assertEquals("[+491712345678: See you at 8]", SmsNetwork.sent.toString());

        // The alert must give way to the canvas before the next send starts.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.display.getCurrent() == canvas;
            }
        }, 5000);
        // failNext makes the next send fail: the alert shows string 83 and nothing is added to
        // sent.
        SmsNetwork.failNext = true;
        assertEquals(Resources.getString(83), send(canvas, "+49 171 2345 678").getString());
        assertEquals(1, SmsNetwork.sent.size());
    }

    /** The number keeps its digits and one '+' in front, even after spaces; nothing else. */
    @Test
    public void numberDigits() throws Exception {
        BaseScreen canvas = Emulator.start();
        SmsNetwork.sent.clear();
        new SmsSender(canvas, " +49 (171) 234-5678", "a", false).run();
        // A '+' after the first digit is dropped, as are '#' and spaces: "0049+171 #12" gives
        // 004917112.
        new SmsSender(canvas, "0049+171 #12", "b", false).run();
        assertEquals("[+491712345678: a, 004917112: b]", SmsNetwork.sent.toString());
    }
}
