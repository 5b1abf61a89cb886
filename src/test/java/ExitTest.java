/*
 * Starts the MIDlet, saves its settings with Browser.updateState and checks the record store is
 * listed, then destroyApp must set AppContext.exiting and clear mainCanvas.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Browser.updateState saves the settings, and destroyApp ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitSavesAndEnds() throws Exception {
        BaseScreen canvas = Emulator.start();
        Browser.updateState();
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(""));
        canvas.midlet.destroyApp(true);
        assertTrue(AppContext.exiting);
        assertNull(AppContext.mainCanvas);
    }
}
