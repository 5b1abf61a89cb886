/*
 * Drives the emulated browser canvas against the local page server. Keys are sent by game action
 * and each is followed by a paint. Results are read from the active view, the painted pixels, the
 * status line, and the server's request and probe counters. The tests cover the address bar, link
 * selection by key and pointer, history, failures, the server check, traffic counters, held keys
 * and periodic reload.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Browsing pages of the page server stand-in in the main canvas. */
public class BrowseTest {

    private static void press(int gameAction) throws Exception {
        // Each key is followed by a paint, because the tests read the view state and pixels after
        // it.
        Emulator.key(Emulator.canvas.getKeyCode(gameAction));
        Emulator.paint();
    }

    /** Presses DOWN until the link numbered link is selected. */
    private static void selectLink(int link) throws Exception {
        // After at most 30 presses, the assert fails if the link was never reached.
        for (int i = 0; i < 30 && Emulator.canvas.activeView.selectedIdx != link; i++) press(Canvas.DOWN);
        assertEquals(link, Emulator.canvas.activeView.selectedIdx);
    }

    @Test
    public void addressBarOpensTheTypedPage() throws Exception {
        BaseScreen canvas = Emulator.start();
        // Binds digit key 1 to command 1, which here opens the address TextBox.
        BaseScreen.digitCommands[1] = 1;
        Emulator.key(Canvas.KEY_NUM1);
        TextBox box = (TextBox) canvas.display.getCurrent();
        box.setString("site.test/index.html?typed");
        canvas.commandAction(BaseScreen.okCommand, box);
        Page page = Emulator.settle();
        assertEquals("http://site.test/index.html?typed", PageServer.lastRequest()[0]);
        assertEquals("Home", page.title);
        int[] px = Emulator.paint();
        int w = canvas.getWidth(), h = canvas.activeView.viewHeight;
        // More than 200 black pixels inside the view count as drawn text. The image check takes
        // the colour of the first image's pixel at (8, 8) and wants it on more than 50 screen
        // pixels.
        assertTrue("text", Emulator.count(px, 0x000000, 0, 0, w, h) > 200);
        int[] logo = new int[1];
        page.imageAt((short) 0).getRGB(logo, 0, 1, 8, 8, 1, 1);
        assertTrue("image", Emulator.count(px, logo[0] & 0xffffff, 0, 0, w, h) > 50);
        // Two RIGHT presses and a DOWN leave a link selected, which is painted in colour 10 of the
        // colour table.
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        press(Canvas.DOWN);
        px = Emulator.paint();
        assertTrue("selected link", Emulator.count(px, BaseScreen.colorValues[10], 0, 0, w, h) > 50);
    }

    @Test
    public void keysAndPointerMoveBetweenAndFollowLinks() throws Exception {
        BaseScreen canvas = Emulator.start();
        Resources view = canvas.activeView;
        Emulator.load("long.html");
        selectLink(1);
        press(Canvas.UP);
        assertEquals(0, view.selectedIdx);
        // RIGHT moves the page up by more than half the view height, and LEFT restores the scroll
        // exactly.
        int top = view.scrollOffset;
        press(Canvas.RIGHT);
        assertTrue(view.scrollOffset < top - view.viewHeight / 2);
        press(Canvas.LEFT);
        assertEquals(top, view.scrollOffset);
        selectLink(0);
        press(Canvas.FIRE);
        assertEquals(Emulator.url("page2.html"), view.currentPage.getUrl());
        Page page = view.currentPage;
        int line = page.linkFirstLines[0];
        // A screen y within the first link's first line: the view top plus the scroll offset plus
        // that line's offset, less half the line's height.
        int y = view.viewY + view.scrollOffset + page.lineOffsets[line] - page.lineHeights[line] / 2;
        canvas.pointerPressed(view.leftPadding + 20, y);
        canvas.pointerReleased(view.leftPadding + 20, y);
        Emulator.settle();
        assertEquals(Emulator.url("index.html"), view.currentPage.getUrl());
    }

    @Test
    public void backForwardAndReloadReturnToTheScrollPosition() throws Exception {
        BaseScreen canvas = Emulator.start();
        Resources view = canvas.activeView;
        Emulator.load("long.html");
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        selectLink(1);
        int scroll = view.scrollOffset;
        press(Canvas.FIRE);
        String next = view.currentPage.getUrl();
        // With the caches cleared, Back must fetch the page again. That means exactly one more
        // request, and it must restore both the scroll offset and the selected link.
        canvas.clearCaches();
        int requests = PageServer.requestCount.get();
        canvas.commandAction(BaseScreen.backCommand, canvas);
        Emulator.settle();
        Emulator.paint();
        assertEquals(requests + 1, PageServer.requestCount.get());
        assertEquals(Emulator.url("long.html"), view.currentPage.getUrl());
        assertEquals(scroll, view.scrollOffset);
        assertEquals(1, view.selectedIdx);
        view.goForward();
        Emulator.settle();
        assertEquals(next, view.currentPage.getUrl());
        view.goBack();
        Emulator.settle();
        Emulator.paint();
        Page before = view.currentPage;
        // Reload builds a new Page for the same address and keeps the scroll offset.
        view.reloadCurrentPage();
        Emulator.settle();
        Emulator.paint();
        assertNotSame(before, view.currentPage);
        assertEquals(Emulator.url("long.html"), PageServer.lastRequest()[0]);
        assertEquals(scroll, view.scrollOffset);
    }

    @Test
    public void missingPageShowsTheFailureAndTheViewStaysUsable() throws Exception {
        BaseScreen canvas = Emulator.start();
        Resources view = canvas.activeView;
        Emulator.load("page2.html?missing");
        // The failed load keeps the earlier page shown. The status line holds the failure after
        // some leading text, since the index must be above 0.
        Emulator.load("missing.html");
        assertEquals(Emulator.url("page2.html?missing"), view.currentPage.getUrl());
        assertTrue(canvas.statusLine(), canvas.statusLine().indexOf("Not found: /missing.html") > 0);
        // The view still responds: DOWN changes the status line and FIRE follows the link to
        // index.html.
        press(Canvas.DOWN);
        assertEquals("Second page", canvas.statusLine());
        press(Canvas.FIRE);
        assertEquals(Emulator.url("index.html"), view.currentPage.getUrl());
    }

    /** The server check (options entry 15): the text of the alert it shows. */
    private static String probe(BaseScreen canvas) throws Exception {
        Emulator.option(15);
        Emulator.waitFor(() -> Emulator.shown() instanceof Alert, 5000);
        Alert alert = (Alert) Emulator.shown();
        String text = alert.getString();
        // Returns to the canvas and waits until it is shown, so the next step starts from there.
        canvas.display.setCurrent(canvas);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.shown() == Emulator.canvas;
            }
        }, 5000);
        return text;
    }

    @Test
    public void serverProbeReportsReachableOrNot() throws Exception {
        BaseScreen canvas = Emulator.start();
        String server = Resources.proxyUrl;
        int probes = PageServer.probeCount.get();
        String reachable = probe(canvas);
        assertEquals(probes + 1, PageServer.probeCount.get());
        // Port 1 on the loopback address serves as the unreachable server. Its text must differ
        // from the reachable one and name ConnectException.
        Resources.proxyUrl = "http://127.0.0.1:1/";
        try {
            String unreachable = probe(canvas);
            assertFalse(reachable.equals(unreachable));
            assertTrue("with the status: " + unreachable, unreachable.indexOf("ConnectException") > 0);
        } finally {
            // Restored in any case, so later tests reach the page server again.
            Resources.proxyUrl = server;
        }
    }

    @Test
    public void aPageWhoseAddressIsHiddenKeepsThePageShownAndTheHistory() throws Exception {
        BaseScreen canvas = Emulator.start();
        canvas.newTab();
        Resources view = canvas.activeView;
        Page index = Emulator.load("index.html?hidden");
        // Requests plus probes, counted before the steps that must not contact the server.
        int asked = PageServer.requestCount.get() + PageServer.probeCount.get();
        // Back on a new tab's first page and a download link both put string 69 in the status line
        // and leave the same Page shown. The link's full address is kept as the pending target.
        canvas.commandAction(BaseScreen.backCommand, canvas); // Back on the tab's first page
        Emulator.settle();
        assertEquals(Resources.getString(69), canvas.statusLine());
        Emulator.fire("files/sample.txt"); // the download confirmation page
        assertEquals(Resources.getString(69), canvas.statusLine());
        assertEquals("nothing asked of the server", asked, PageServer.requestCount.get() + PageServer.probeCount.get());
        assertSame(index, view.currentPage);
        assertEquals(Emulator.server.url() + "files/sample.txt", canvas.pendingTarget);
        // Loading another page and pressing Back still returns to the first page, so the history
        // was kept.
        Emulator.load("page2.html?hidden");
        canvas.commandAction(BaseScreen.backCommand, canvas);
        Emulator.settle();
        assertEquals(Emulator.url("index.html?hidden"), view.currentPage.getUrl());
    }

    @Test
    public void trafficCountersGrowByTheBytesRead() throws Exception {
        Emulator.start();
        int session = Resources.sessionBytes, total = Resources.totalBytes;
        Page page = Emulator.load("long.html?traffic");
        // The page is over 1000 bytes, and both counters must grow by exactly its source size.
        assertTrue(page.source.size() > 1000);
        assertEquals(session + page.source.size(), Resources.sessionBytes);
        assertEquals(total + page.source.size(), Resources.totalBytes);
    }

    @Test
    public void historyKeepsThirtyPagesAndDropsForwardOnesOnANewPage() throws Exception {
        BaseScreen canvas = Emulator.start();
        Resources view = canvas.activeView;
        // 32 loads against a limit of 30 drop n=0 and n=1, so the oldest entry is n=2.
        for (int i = 0; i < 32; i++) Emulator.load("page2.html?n=" + i);
        assertEquals(30, view.historyEntries.size());
        assertEquals(Emulator.url("page2.html?n=2"), view.pageAt(0));
        // Back from n=31 shows n=30 and leaves a forward entry. A new page then drops that entry,
        // leaving n=30 just before the current position.
        view.goBack();
        Emulator.settle();
        assertEquals(Emulator.url("page2.html?n=30"), view.currentPage.getUrl());
        assertTrue(view.canGoForward());
        Emulator.load("index.html?new");
        assertFalse(view.canGoForward());
        assertEquals(Emulator.url("page2.html?n=30"), view.pageAt(view.historyPos - 1));
    }

    @Test
    public void linkSelectionStopsAtTheFirstAndLastLink() throws Exception {
        BaseScreen canvas = Emulator.start();
        Resources view = canvas.activeView;
        Emulator.load("page2.html?edge");
        // On this page, UP and DOWN both leave the first link selected and the view unscrolled.
        Emulator.paint();
        assertEquals(0, view.selectedIdx);
        press(Canvas.UP);
        assertEquals(0, view.selectedIdx);
        press(Canvas.DOWN);
        assertEquals(0, view.selectedIdx);
        assertEquals(0, view.scrollOffset);
        Page page = Emulator.load("long.html?edge");
        // Presses RIGHT at most 40 times, until the scroll reaches viewHeight - contentHeight.
        // DOWN at the last link must then keep it selected.
        for (int i = 0; i < 40 && view.scrollOffset > view.viewHeight - page.contentHeight; i++) press(Canvas.RIGHT);
        selectLink(page.linkStarts.length - 1);
        press(Canvas.DOWN);
        assertEquals(page.linkStarts.length - 1, view.selectedIdx);
    }

    /**
     * The timeout fails the test if the wrapping search never returns.
     */
    @Test(timeout = 30000)
    public void wrappingLinkKeysWrapToALinkAndStopWhereNoneIsFound() throws Exception {
        Resources view = Emulator.start().activeView;
        Page page = Emulator.load("long.html?wrap");
        // With wrapping on, UP at the top finds no link and leaves the view in place, while DOWN
        // at the last link wraps to link 0.
        page.wrapNavigation = true;
        press(Canvas.UP);
        assertEquals("no link above the top: the view stays", 0, view.scrollOffset);
        for (int i = 0; i < 40 && view.scrollOffset > view.viewHeight - page.contentHeight; i++) press(Canvas.RIGHT);
        selectLink(page.linkStarts.length - 1);
        press(Canvas.DOWN);
        assertEquals(0, view.selectedIdx);
    }

    @Test
    public void aKeyHeldShorterThanTheRepeatDelayActsOnce() throws Exception {
        BaseScreen canvas = Emulator.start();
        Emulator.load("long.html?held");
        press(Canvas.RIGHT);
        Resources view = canvas.activeView;
        int step = view.scrollOffset;
        // A press released after about half the repeat delay must act exactly once more, so the
        // offset goes from step to 2 * step.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        Thread.sleep(Resources.repeatDelay / 2);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(2 * step, view.scrollOffset);
    }

    @Test
    public void periodicReloadReloadsTheShownPageInPlace() throws Exception {
        Resources view = Emulator.start().activeView;
        Emulator.load("long.html?refresh");
        press(Canvas.RIGHT);
        int scroll = view.scrollOffset;
        final int requests = PageServer.requestCount.get();
        // Enables reload with a 60 second period and waits for any new request. That request must
        // be for the same address and must keep the scroll offset.
        Config.refreshSeconds = 60;
        Config.setRefreshEnabled(true);
        try {
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return PageServer.requestCount.get() > requests;
                }
            }, 5000);
            Emulator.settle();
        } finally {
            // Disabled in any case, so no periodic reload carries into later tests.
            Config.setRefreshEnabled(false);
        }
        Emulator.paint();
        assertEquals(Emulator.url("long.html?refresh"), PageServer.lastRequest()[0]);
        assertEquals(scroll, view.scrollOffset);
    }
}
