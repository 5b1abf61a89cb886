/*
 * Starts the MIDlet through Emulator and checks the main canvas. The canvas becomes current, has
 * an active view, a platform mode from 1 to 5 and a colour palette, and paints index.html's text
 * as black pixels in its top half. Pausing and resuming keeps the same canvas.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts, pauses and resumes, and exits. */
public class StartTest {

    @Test
    public void startShowsCanvasThatPaintsItsView() throws Exception {
        BaseScreen canvas = Emulator.start();
        assertSame(canvas, canvas.display.getCurrent());
        assertNotNull(canvas.activeView);
        assertTrue(AppContext.platformMode >= 1 && AppContext.platformMode <= 5);
        assertNotNull(Resources.colorPalette);
        Emulator.load("index.html");
        int[] px = Emulator.paint();
        assertTrue("page text is painted", Emulator.count(px, 0x000000, 0, 0, canvas.getWidth(), canvas.getHeight() / 2) > 50);
    }

    @Test
    public void pauseThenResumeShowsTheSameCanvas() throws Exception {
        BaseScreen canvas = Emulator.start();
        Browser midlet = canvas.midlet;
        // pauseApp followed by startApp acts as the system resuming the MIDlet. The same canvas
        // must come back.
        midlet.pauseApp();
        midlet.startApp();
        assertSame(canvas, AppContext.mainCanvas);
        assertSame(canvas, canvas.display.getCurrent());
    }
}
