import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Downloads on the RMS platform (4), where the free space is the free heap. */
public class RmsDownloadTest {

    @Test
    public void notEnoughSpacePromptsAndDecliningLeavesNoFile() throws Exception {
        final BaseScreen canvas = Emulator.start("Browser-Platform=4");
        // zero-2000000000.bin is served as 2,000,000,000 zero bytes. That is more than the heap,
        // which is the free space on this platform, so the size prompt must appear.
        AppContext.startDownload(Emulator.server.url() + "files/zero-2000000000.bin", false);
        Emulator.waitFor(() -> canvas.display.getCurrent() instanceof Form, 10000);
        String text = ((StringItem) ((Form) canvas.display.getCurrent()).get(0)).getText();
        assertTrue(text, text.endsWith("?2000000000")); // the free space, then the size
        // Declining must leave no partial file behind in the RMS store.
        DownloadTest.press(canvas.display.getCurrent(), Command.CANCEL, 1);
        // The check waits until the worker is idle, so a write the worker makes late is still
        // caught.
        Emulator.waitFor(() -> !BaseScreen.isBusy(), 5000);
        AppContext.fileStore.setPath("/RMS:/zero-2000000000.bin");
        assertFalse(AppContext.fileStore.exists());
        Emulator.waitFor(() -> canvas.display.getCurrent() == canvas, 5000); // the Stop command shows it after the worker ends
    }
}
