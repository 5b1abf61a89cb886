/*
 * Checks which URLs the MIDlet hands to the platform, read back through MicroEmulator's message
 * listener into the static requested list. Both tests share one running MIDlet and that list, and
 * run in name order, so the .jad test that ends the MIDlet comes last. An ordinary external link
 * leaves the MIDlet running, while a .jad link saves the state and exits.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Links handed to the platform. MicroEmulator's platformRequest reports the URL
 * as an info message ("MIDlet requests that the device handle the following URL: ...").
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExternalLinkTest {

    /**
     * Every platform request in arrival order, holding the text after ": " of each message.
     */
    static final List<String> requested = new Vector<String>();

    static BaseScreen start() throws Exception {
        // The listener is added only before the first start, so a later test does not record each
        // URL twice.
        if (Emulator.canvas == null) {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    requested.add(text.substring(text.indexOf(": ") + 2));
                }
            });
        }
        return Emulator.start();
    }

    static void waitForRequests(final int n) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return requested.size() >= n;
            }
        }, 5000);
    }

    @Test
    public void a_externalLinkGoesToPlatform() throws Exception {
        BaseScreen canvas = start();
        Emulator.load("index.html");
        Emulator.fire("tel:+491712345678"); // a phone link: kept as the link picked last
        Emulator.option(18);
        waitForRequests(1);
        AppContext.homeUrl = "site.test/index.html";
        AppContext.openExternalUrl();
        waitForRequests(2);
        assertEquals("[tel:+491712345678, http://site.test/index.html]", requested.toString());
        // Handing a link to the platform keeps the same canvas running.
        assertSame(canvas, AppContext.mainCanvas);
    }

    /** A .jad (or .jar) URL makes the MIDlet save its state and exit. */
    @Test
    public void b_jadUrlSavesAndExits() throws Exception {
        start();
        requested.clear();
        try {
            // Deleted so the listing at the end proves the exit wrote the store; a missing store
            // is ignored.
            RecordStore.deleteRecordStore("");
        } catch (RecordStoreNotFoundException e) {
        }
        Emulator.load("index.html");
        Emulator.fire("app.jad");
        Emulator.option(18);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // mainCanvas becomes null once the MIDlet has exited.
                return AppContext.mainCanvas == null;
            }
        }, 5000);
        waitForRequests(1);
        assertEquals("[" + Emulator.server.url() + "files/app.jad]", requested.toString());
        assertTrue(AppContext.exiting);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(""));
    }
}
