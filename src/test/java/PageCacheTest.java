/*
 * Tests the browser's page cache: start turns the cache on, points it at c/cache/ and empties that
 * folder on the first emulator start only. cached reads the cache entries under their lock, and
 * loadCached and gone wait until an entry appears or disappears. The tests cover reading a page
 * from storage while the server is stopped, with scroll and selection restored; going back from
 * memory without a request; removing a visited entry; the size limit dropping the oldest page; a
 * reopened page counting as new again; and pages without an address, stored by title and read back
 * through short reads.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Pages kept in the tab's memory and in the page cache on the phone's storage (JSR-75). */
public class PageCacheTest {

    /**
     * Host folder that backs the emulated path c/cache/.
     */
    private static final File FOLDER = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/cache");

    /** The MIDlet with the page cache on, in the folder c/cache/ (emptied at the first start). */
    private static BaseScreen start() throws Exception {
        // The folder is emptied only when no emulator is running yet, that is, on the first start
        // in this run; later tests keep its files.
        if (Emulator.canvas == null && FOLDER.isDirectory())
            for (File f : FOLDER.listFiles()) f.delete();
        BaseScreen canvas = Emulator.start();
        BaseScreen.pageCacheEnabled = true;
        BaseScreen.cacheBackPages = true;
        // Set on every start, because a test may point it elsewhere for a while.
        Prefs.basePath = "c/cache/";
        return canvas;
    }

    private static boolean cached(String page) {
        Prefs prefs = Emulator.canvas.prefs;
        // With no prefs, the empty array makes the result false.
        Object[] entries = new Object[0];
        if (prefs != null)
            synchronized (prefs.entries) {
                // The entries are copied while the lock is held and scanned afterwards; each entry
                // is an Object[] with the URL at index 1.
                prefs.entries.copyInto(entries = new Object[prefs.entries.size()]);
            }
        for (int i = 0; i < entries.length; i++)
            if (Emulator.url(page).equals(((Object[]) entries[i])[1])) return true;
        return false;
    }

    /** Loads a page and waits until the page cache has it. */
    private static Page loadCached(final String page) throws Exception {
        Page p = Emulator.load(page);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return cached(page);
            }
        }, 5000);
        return p;
    }

    /** Waits until the page cache no longer has the page. */
    private static void gone(final String page) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !cached(page);
            }
        }, 5000);
    }

    private static void press(int gameAction) throws Exception {
        Emulator.key(Emulator.canvas.getKeyCode(gameAction));
        Emulator.paint();
    }

    @Test
    public void cachedPageOpensWhenTheServerIsStopped() throws Exception {
        BaseScreen canvas = start();
        Resources view = canvas.activeView;
        // Each test uses its own query string, so its entries stay apart from those of other tests
        // in the folder that is kept.
        Page page = loadCached("long.html?stop");
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        // Presses DOWN at most 10 times until a link is selected.
        for (int i = 0; i < 10 && view.selectedIdx < 0; i++) press(Canvas.DOWN);
        int scroll = view.scrollOffset, link = view.selectedIdx;
        // The page must be scrolled, with a negative offset, and have a selected link, so that
        // both can be checked after it is restored.
        assertTrue(scroll < 0 && link >= 0);
        Emulator.load("page2.html?stop");
        // The copies in memory are dropped, so going back must read the page from storage.
        canvas.clearCaches();
        int port = Emulator.server.port(), requests = PageServer.requestCount.get();
        // The server is started again in finally on the same port, so later tests can still reach
        // it.
        Emulator.server.stop();
        try {
            canvas.commandAction(BaseScreen.backCommand, canvas);
            Emulator.settle();
            Emulator.paint();
        } finally {
            Emulator.server = PageServer.start(port);
        }
        assertEquals(requests, PageServer.requestCount.get());
        // A new Page object with the same line count, scroll and selection, and with no request
        // counted, shows that it came from storage.
        assertNotSame(page, view.currentPage);
        assertEquals(Emulator.url("long.html?stop"), view.currentPage.getUrl());
        assertEquals(page.lineCount, view.currentPage.lineCount);
        assertEquals(scroll, view.scrollOffset);
        assertEquals(link, view.selectedIdx);
    }

    @Test
    public void backToAPageInMemoryMakesNoRequest() throws Exception {
        BaseScreen canvas = start();
        Page page = Emulator.load("page2.html?memory");
        Emulator.load("index.html?memory");
        int requests = PageServer.requestCount.get();
        canvas.activeView.goBack();
        Emulator.settle();
        // The very same object comes back from memory.
        assertSame(page, canvas.activeView.currentPage);
        assertEquals(requests, PageServer.requestCount.get());
    }

    @Test
    public void removingAVisitedEntryRemovesItsCachedCopy() throws Exception {
        BaseScreen canvas = start();
        loadCached("page2.html?visited");
        loadCached("index.html?visited");
        // The removed entry is page2's, as the asserts show; the next load must then make exactly
        // one request.
        Resources.deleteVisitedPage(1);
        assertFalse(cached("page2.html?visited"));
        assertTrue(cached("index.html?visited"));
        int requests = PageServer.requestCount.get();
        Emulator.load("page2.html?visited");
        assertEquals(requests + 1, PageServer.requestCount.get());
    }

    private static long folderSize() {
        long n = 0;
        for (File f : FOLDER.listFiles()) n += f.length();
        return n;
    }

    @Test
    public void cacheStaysWithinItsLimitDroppingTheOldestFirst() throws Exception {
        start();
        // A 10 KB limit; finally restores 100 for the tests that follow.
        Prefs.maxSizeKb = 10;
        try {
            loadCached("long.html?a");
            loadCached("long.html?b");
            loadCached("long.html?c");
            // Three long pages do not fit in 10 KB, so the oldest, a, is dropped, and the folder
            // stays within 10 × 1024 bytes.
            gone("long.html?a");
            assertTrue(cached("long.html?b") && cached("long.html?c"));
            assertTrue(folderSize() <= 10 * 1024);
        } finally {
            Prefs.maxSizeKb = 100;
        }
    }

    @Test
    public void aPageOpenedFromTheCacheAgainIsNotTheOldest() throws Exception {
        BaseScreen canvas = start();
        Prefs.maxSizeKb = 10;
        try {
            loadCached("long.html?x");
            loadCached("long.html?y");
            canvas.clearCaches();
            // The pause gives the reopened x a later time than y, so z pushes out y instead of x.
            Thread.sleep(20);
            Emulator.load("long.html?x");
            loadCached("long.html?z");
            gone("long.html?y");
            assertTrue(cached("long.html?x"));
        } finally {
            Prefs.maxSizeKb = 100;
        }
    }

    @Test
    public void pagesWithoutAnAddressKeepTheirOwnCopyReadBackWhole() throws Exception {
        BaseScreen canvas = start();
        // A folder of its own keeps these entries away from c/cache/.
        Prefs.basePath = "c/nourl/";
        try {
            Prefs prefs = new Prefs();
            for (String t : new String[] { "A", "B" }) {
                // Both pages have an empty address and differ only by title, which is how openPage
                // finds them later.
                Page p = new Page(canvas, canvas.activeView, "", null, null);
                p.title = t;
                p.forceWrite = true;
                p.source = new ByteCollector();
                p.source.open();
                p.source.writeBytes(("page " + t).getBytes());
                assertTrue(prefs.cachePage(p));
            }
            // a phone's file stream may hand out fewer bytes per read than asked for
            Field f = Prefs.class.getDeclaredField("storage");
            f.setAccessible(true);
            final Object real = f.get(prefs);
            f.set(prefs, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { FileBackend.class }, (o, m, a) -> {
                Object r = m.invoke(real, a);
                return !(r instanceof InputStream) ? r : new FilterInputStream((InputStream) r) {
                    public int read(byte[] b, int off, int len) throws java.io.IOException {
                        return super.read(b, off, Math.min(len, 2));
                    }
                };
            }));
            // An empty address and a null address must both find the page by its title.
            assertEquals("page A", new String(prefs.openPage("", "A", false).buffer.toByteArray()));
            assertEquals("page B", new String(prefs.openPage(null, "B", false).buffer.toByteArray()));
        } finally {
            Prefs.basePath = "c/cache/";
        }
    }
}
