import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Test helper: runs the MIDlet in MicroEmulator (headless, in this JVM, on the system class loader
 * so the test sees the MIDlet's statics) against the page server stand-in on 127.0.0.1.
 * Each test class runs in its own JVM (surefire reuseForks=false).
 */
public final class Emulator {
    public static PageServer server;
    public static BaseScreen canvas;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the page server and the MIDlet; each "name=value" is set as a system property first. */
    public static BaseScreen start(String... properties) throws Exception {
        // Starts only once per JVM; later calls ignore their properties and return the same
        // canvas.
        if (canvas != null) return canvas;
        // Splits at the first '=', so a value may itself contain '='; an argument without '='
        // throws StringIndexOutOfBoundsException.
        for (String p : properties) System.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        // Port 0 takes any free port.
        server = PageServer.start(0);
        // Set only after the server is up, since its port is not known before.
        System.setProperty("Browser-Server", "127.0.0.1:" + server.port());
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--impl", "vendorfile.VendorFileSystem", "Browser" });
        waitFor(new Condition() {
            public boolean holds() {
                return AppContext.mainCanvas != null && AppContext.mainCanvas.isShown();
            }
        }, 10000);
        return canvas = AppContext.mainCanvas;
    }

    /**
     * Checks at least once, then polls every 20 ms; an exception thrown by the condition ends the
     * wait at once.
     */
    public static void waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The address of a page of the stand-in's site. */
    public static String url(String page) {
        return "http://site.test/" + page;
    }

    /** Waits until the active view has no page loading; returns its current page. */
    public static Page settle() throws Exception {
        // Gives a load that was just started time to appear as pendingPage; otherwise a null
        // pendingPage would pass the check immediately.
        Thread.sleep(50);
        waitFor(new Condition() {
            public boolean holds() {
                Page p = canvas.activeView.pendingPage;
                return p == null || p.state == 8 || p.state == 9 || p.cancelled;
            }
        }, 10000);
        return canvas.activeView.currentPage;
    }

    /** Loads a page of the site into the active view and waits for it. */
    public static Page load(String page) throws Exception {
        canvas.activeView.loadPage(url(page), false, true, null, null);
        return settle();
    }

    /** A key press and release on the canvas. */
    public static void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // Settles after every key, since a key can start a page load.
        settle();
    }

    /** Paints the canvas into an image and returns its pixels (width canvas.getWidth()). */
    public static int[] paint() {
        return paint(canvas);
    }

    /** Paints the screen (the canvas or a MediaScreen) into an image; its pixels, width screen.getWidth(). */
    public static int[] paint(BaseScreen screen) {
        int w = screen.getWidth(), h = screen.getHeight();
        Image img = Image.createImage(w, h);
        screen.paint(img.getGraphics());
        // Row-major: the pixel at x, y is px[y * w + x].
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    /** The number of pixels of the colour in the rectangle. */
    public static int count(int[] px, int rgb, int x, int y, int w, int h) {
        // Rows are taken as the canvas's width, so px must come from a screen of that width.
        int n = 0, width = canvas.getWidth();
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if ((px[j * width + i] & 0xffffff) == rgb) n++;
        return n;
    }

    /**
     * The file: protocol (JSR-75 and the vendor APIs, -Dbrowser.fileApi) and record stores in
     * memory, for storage tests that do not start the MIDlet.
     */
    public static void installStorage() {
        vendorfile.VendorFileSystem.install();
        final org.microemu.RecordStoreManager stores = new org.microemu.util.MemoryRecordStoreManager();
        // Only getRecordStoreManager does real work; other methods return 1 for int, false for
        // boolean and null otherwise. A method returning any other primitive would throw
        // NullPointerException on unboxing.
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                Emulator.class.getClassLoader(), new Class<?>[] { org.microemu.MicroEmulator.class },
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
    }

    /** The screen shown, once the display has run the events queued so far. */
    public static javax.microedition.lcdui.Displayable shown() throws Exception {
        // callSerially runs after every event queued before it, so the latch marks that those
        // events have run.
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        canvas.display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // Waits at most 5 s and returns the current screen even on a timeout.
        done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        return canvas.display.getCurrent();
    }

    /** The n-th command of the type on the screen shown (in the screen's order). */
    public static javax.microedition.lcdui.Command command(int type, int n) throws Exception {
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (java.util.Vector<?>) m.invoke(shown())) {
            javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) o;
            // n counts only commands of this type; with the post-decrement, 0 selects the first.
            if (c.getCommandType() == type && n-- == 0) return c;
        }
        throw new AssertionError("no such command on " + shown());
    }

    /** Presses a command (a soft key) on the screen shown: the screen's listener runs it. */
    public static void press(javax.microedition.lcdui.Command c) throws Exception {
        javax.microedition.lcdui.Displayable d = shown();
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((javax.microedition.lcdui.CommandListener) m.invoke(d)).commandAction(c, d);
    }

    /** Picks entry i of the canvas's options list (its options command, then FIRE on the entry); returns the list. */
    public static javax.microedition.lcdui.List option(int i) throws Exception {
        // The canvas is made current first, so its options command works even while an alert is
        // shown.
        canvas.display.setCurrent(canvas);
        waitFor(() -> shown() == canvas, 5000);
        canvas.commandAction(canvas.optionsCmd, canvas);
        waitFor(() -> shown() instanceof javax.microedition.lcdui.List, 5000);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) shown();
        list.setSelectedIndex(i, true);
        // The select command goes to the canvas's listener, with the list as its source.
        canvas.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        shown(); // the entry runs on the display's queue
        return list;
    }

    /** A folder of the emulated file system (e.g. "c/x"), made empty. */
    public static File folder(String path) {
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + path);
        File[] old = dir.listFiles();
        // File.delete does not remove non-empty folders, so nested content stays.
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        dir.mkdirs();
        return dir;
    }

    /** Selects the link of the current page whose address ends with end, and presses FIRE. */
    public static void fire(String end) throws Exception {
        Page page = canvas.activeView.currentPage;
        for (int i = 0; i < page.linkStarts.length; i++) {
            String url = page.linkUrl(page.linkStarts[i]);
            // The first link in page order whose URL ends with end; this also matches relative
            // names such as "pics/".
            if (url != null && url.endsWith(end)) {
                canvas.activeView.setSelectedLink(page.linkStarts[i]);
                key(canvas.getKeyCode(Canvas.FIRE));
                return;
            }
        }
        throw new AssertionError("no link " + end);
    }
}
