/*
 * Drives the MIDlet's download feature end to end through the Emulator helper, on the JSR-75
 * folder DIR. Each test names a target, either by picking a link or by setting
 * canvas.pendingTarget, and runs an options entry. It then checks the file on disk, the request
 * lines PageServer recorded, the static DownloadTask.history and the strings the canvas paints.
 * The MIDlet, the folder and the history persist across tests in the JVM, so each test deletes or
 * rewrites its target file first. press and texts reach the lcdui internals through reflection and
 * a recording Graphics subclass.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Downloads from the stand-in's /files/ into the JSR-75 folder c/ (platform 3). */
public class DownloadTest {
    /**
     * The emulated file system's folder c, the same path Emulator.folder builds; a finished
     * download is recorded in history under "c/" plus its name.
     */
    static final File DIR = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
    BaseScreen canvas;
    /**
     * Base URL of the server's files/ folder, ending in a slash so file names append directly.
     */
    String files;

    /**
     * Emulator.start starts the MIDlet only on its first call in the JVM, so these properties take
     * effect once and later calls just return the running canvas.
     */
    @Before
    public void start() throws Exception {
        // no keep-alive: closing a connection closes its socket, as on a phone (the host JVM would drain it)
        canvas = Emulator.start("Browser-Platform=3", "http.keepAlive=false");
        files = Emulator.server.url() + "files/";
        AppContext.wrapLines = false; // the setting that ends a download with the completion alert
    }

    /**
     * Positions in the canvas's options list, which Emulator.option selects by index, so they must
     * follow the list's order.
     */
    static final int DOWNLOAD = 9, INFO = 16, RESUME = 17;

    /** Runs options entry DOWNLOAD, INFO or RESUME on url as the link picked last; returns the alert it ends in. */
    Alert download(String url, int entry) throws Exception {
        // The options entries act on pendingTarget, the link picked last, so setting it directly
        // skips navigating to a link.
        canvas.pendingTarget = url;
        Emulator.option(entry);
        // Returns only once an Alert is current and BaseScreen.isBusy is false; after 10 seconds
        // waitFor throws an AssertionError instead.
        Emulator.waitFor(() -> canvas.display.getCurrent() instanceof Alert && !BaseScreen.isBusy(), 10000);
        return (Alert) canvas.display.getCurrent();
    }

    static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /** Runs the command of this type and priority of the screen through its listener, as its soft key does. */
    static void press(Displayable d, int type, int priority) throws Exception {
        // getCommands is reached by reflection with setAccessible, and its Vector is copied so
        // adding the select command below leaves the screen's own list unchanged.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector<Object> commands = new Vector<Object>((Vector<?>) m.invoke(d));
        if (d instanceof List) { // its select command (the FIRE key)
            java.lang.reflect.Field f = List.class.getDeclaredField("selCommand");
            f.setAccessible(true);
            commands.add(f.get(d));
        }
        // The first command matching both type and priority runs; a screen with two such commands
        // always gets its earlier one.
        for (Object o : commands) {
            Command c = (Command) o;
            if (c.getCommandType() == type && c.getPriority() == priority) {
                // The listener is also read by reflection and called with the command and the
                // screen, so the screen's own handling runs on this thread.
                m = Displayable.class.getDeclaredMethod("getCommandListener");
                m.setAccessible(true);
                ((CommandListener) m.invoke(d)).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + type + "/" + priority);
    }

    /** The strings the canvas paints. */
    static ArrayList<String> texts() {
        // Paints the canvas into an offscreen image through a graphics object whose drawString
        // records each string instead of drawing it, so the list holds the strings in paint order;
        // all other drawing still reaches the image.
        final ArrayList<String> out = new ArrayList<String>();
        J2SEMutableImage img = new J2SEMutableImage(Emulator.canvas.getWidth(), Emulator.canvas.getHeight());
        java.awt.Graphics2D g = (java.awt.Graphics2D) img.getImage().getGraphics();
        g.setClip(0, 0, img.getWidth(), img.getHeight());
        Emulator.canvas.paint(new J2SEDisplayGraphics(g, img) {
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
            }
        });
        return out;
    }

    @Test
    public void downloadLinkLandsInFolderWithProgressCompletionAndHistory() throws Exception {
        // Deleted first, so the byte comparison below can only pass on a file this download wrote.
        File f = new File(DIR, "sample.bin");
        f.delete();
        Emulator.load("index.html");
        while (canvas.activeView.currentPage.linkType(canvas.activeView.selectedLink) != 6) Emulator.key(canvas.getKeyCode(Canvas.DOWN));
        Emulator.key(canvas.getKeyCode(Canvas.DOWN));
        Emulator.key(canvas.getKeyCode(Canvas.FIRE));
        // FIRE on a download link starts nothing itself; it only records the link in pendingTarget
        // for the options entries.
        assertEquals(files + "sample.bin", canvas.pendingTarget);
        assertFalse(download(canvas.pendingTarget, DOWNLOAD).getString().contains("errcode"));
        // The written file must match the server's source file byte for byte.
        assertArrayEquals(bytes(new File("stubs/pages/files/sample.bin")), bytes(f));
        ArrayList<String> shown = texts();
        // The progress view after completion shows the file name, the percentage and the literal
        // "100?/100?" string.
        assertTrue(shown.toString(), shown.contains("sample.bin") && shown.contains("100%") && shown.contains("100?/100?"));
        assertTrue(shown.toString(), shown.toString().matches(".*, \\?\\d+\\?, .*")); // speed: bytes per second
        // History holds pairs, the URL then the stored name "c/sample.bin"; the pair of this
        // download sits at the front.
        assertEquals(Arrays.asList(files + "sample.bin", "c/sample.bin"), DownloadTask.history.subList(0, 2));
    }

    @Test
    public void partialFileIsResumedWithRangeAndThePlainDownloadOverwritesAfterThePrompt() throws Exception {
        File f = new File(DIR, "sample.txt");
        byte[] full = bytes(new File("stubs/pages/files/sample.txt"));
        // A 1000-byte prefix of the 5398-byte file makes RESUME ask only for the rest.
        Files.write(f.toPath(), Arrays.copyOf(full, 1000));
        download(files + "sample.txt", RESUME);
        // The last recorded request line must carry the Range from byte 1000 to the end.
        assertEquals("GET /files/sample.txt range=bytes=1000-", PageServer.fileRequests.get(PageServer.fileRequests.size() - 1));
        assertArrayEquals(full, bytes(f));
        // a server answering the Range with the whole file (200): written from the start
        Files.write(f.toPath(), Arrays.copyOf(full, 1000));
        download(files + "sample.txt?full=1", RESUME);
        assertArrayEquals(full, bytes(f));

        // the plain download after it asks, then overwrites from the start
        Files.write(f.toPath(), "old".getBytes());
        canvas.pendingTarget = files + "sample.txt";
        Emulator.option(DOWNLOAD);
        Emulator.waitFor(() -> canvas.display.getCurrent() instanceof Form, 5000);
        // The OK command of priority 0 on the prompt chooses overwrite; the request then asks from
        // byte 0 and the 3-byte "old" content is replaced.
        press(canvas.display.getCurrent(), Command.OK, 0); // overwrite
        Emulator.waitFor(() -> canvas.display.getCurrent() instanceof Alert && !BaseScreen.isBusy(), 10000);
        assertEquals("GET /files/sample.txt range=bytes=0-", PageServer.fileRequests.get(PageServer.fileRequests.size() - 1));
        assertArrayEquals(full, bytes(f));
    }

    @Test
    public void missingFileAndUnreachableHostEndInTheErrorAlertWithNoFileLeft() throws Exception {
        // Port 0 gets a free port; closing the socket leaves a known port where nothing listens,
        // so the connection fails.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.bin";
        closed.close();
        for (String url : new String[] { files + "missing.bin", unreachable }) {
            // The file the download would create, named by the URL's last path segment, is deleted
            // first so exists() afterwards shows the failed task left nothing behind.
            File f = new File(DIR, url.substring(url.lastIndexOf('/') + 1));
            f.delete();
            Alert alert = download(url, DOWNLOAD);
            assertTrue(url + ": " + alert.getString(), alert.getString().contains("errcode="));
            assertFalse(url, f.exists());
        }
    }

    @Test
    public void fileInfoShowsTheFinalUrlNameDatesSizeAndRanges() throws Exception {
        canvas.pendingTarget = null; // a fresh start: no link picked and no download yet, so the entry does nothing
        // Replaced with a fresh task, so fileName starts empty and the INFO entry with no target
        // has nothing to fill it from.
        AppContext.downloadTask = null;
        AppContext.initDownloadTask();
        Emulator.option(INFO);
        assertEquals("", AppContext.downloadTask.fileName);
        // The redirect/ address leads to files/sample.txt?cd=1; the task keeps that final URL and
        // the stored name c/sample.txt.
        String info = download(Emulator.server.url() + "redirect/sample.txt?cd=1", INFO).getString();
        assertEquals(files + "sample.txt?cd=1", AppContext.downloadTask.url);
        assertEquals("c/sample.txt", AppContext.downloadTask.fileName);
        String today = BaseScreen.formatDate(System.currentTimeMillis(), false);
        // The info text lists the URL, the bare name and today's date, formatted as
        // BaseScreen.formatDate does, separated by blank lines.
        assertTrue(info, info.startsWith("?" + files + "sample.txt?cd=1 \n\nsample.txt \n\n?" + today));
        assertTrue(info, info.contains("?5398 \n\n?")); // Content-Length, then range support
    }

    @Test
    public void aDownloadFromTheOptionsListEndsOnThePageTheLinkWasPickedOn() throws Exception {
        AppContext.wrapLines = true; // the default: the task ends without an alert
        // Loading page2 before index gives the view a history entry behind the current page.
        Emulator.load("page2.html");
        Emulator.load("index.html");
        Resources view = canvas.activeView;
        int pos = view.historyPos;
        Emulator.key(canvas.getKeyCode(Canvas.DOWN));
        // Position and scroll are recorded after one DOWN so the end can check the downloads left
        // them untouched.
        int scroll = view.scrollOffset;
        new File(DIR, "sample.txt").delete();
        Emulator.fire("/files/sample.txt");
        Emulator.option(DOWNLOAD);
        // With wrapLines true no alert appears, so the wait is on the file reaching its full 5398
        // bytes and the busy flag clearing.
        Emulator.waitFor(() -> new File(DIR, "sample.txt").length() == 5398 && !BaseScreen.isBusy(), 10000);
        Emulator.fire("/files/app.jad"); // 404
        assertTrue(download(canvas.pendingTarget, DOWNLOAD).getString().contains("errcode="));
        // Neither the finished nor the failed download pushed a page: the view still shows
        // index.html at the same history position and scroll, with nothing forward.
        Page page = Emulator.settle();
        assertEquals(Emulator.url("index.html"), page.getUrl());
        assertEquals(pos, view.historyPos);
        assertEquals(scroll, view.scrollOffset);
        assertFalse(view.canGoForward());
        assertEquals(Emulator.url("page2.html"), view.pageAt(pos - 1));
    }

    @Test
    public void historySelectDetailsAndDelete() throws Exception {
        new File(DIR, "sample.txt").delete();
        download(files + "sample.txt?cd=1", DOWNLOAD);
        AppContext.showDownloads();
        Emulator.waitFor(() -> canvas.display.getCurrent() instanceof List, 5000);
        List list = (List) canvas.display.getCurrent();
        // The list has one row per history pair, so half the history's size; the URL's index
        // divided by 2 gives its row.
        assertEquals(DownloadTask.history.size() / 2, list.size());
        list.setSelectedIndex(DownloadTask.history.indexOf(files + "sample.txt?cd=1") / 2, true);
        // The SCREEN command of priority 1 loads the row's URL and stored name into
        // AppContext.downloadTask.
        press(list, Command.SCREEN, 1); // select
        assertEquals(files + "sample.txt?cd=1", AppContext.downloadTask.currentUrl);
        assertEquals("c/sample.txt", AppContext.downloadTask.fileName);
        // Priority 3 puts the row's URL and stored name into canvas.message.
        press(list, Command.SCREEN, 3); // details
        assertEquals("?" + files + "sample.txt?cd=1?c/sample.txt", canvas.message);
        int size = DownloadTask.history.size();
        // Priority 2 removes the row's pair, two history entries.
        press(list, Command.SCREEN, 2); // delete
        assertEquals(size - 2, DownloadTask.history.size());
        assertFalse(DownloadTask.history.contains(files + "sample.txt?cd=1"));
    }

    @Test
    public void fireStopsARunningDownloadAndClosesFileAndConnection() throws Exception {
        new File(DIR, "sample.bin").delete();
        // Snapshot of the server's count of cut connections, so the later wait counts only cuts
        // from this test.
        int cut = PageServer.filesCut.get();
        canvas.pendingTarget = files + "sample.bin?slow=100";
        Emulator.option(DOWNLOAD);
        // Waits until a painted percentage of 1 to 99 appears, so FIRE below lands while the
        // transfer runs.
        Emulator.waitFor(() -> texts().toString().matches(".*, [1-9]\\d?%, .*"), 5000); // running, under 100%
        assertTrue(BaseScreen.isBusy());
        // FIRE on the canvas stops the running download.
        Emulator.key(canvas.getKeyCode(Canvas.FIRE));
        Emulator.waitFor(() -> !BaseScreen.isBusy(), 5000);
        // cut off: the first answer (only its headers are read) and the stopped download
        Emulator.waitFor(() -> PageServer.filesCut.get() == cut + 2, 5000);
        // The partial file must stay under 102400 bytes.
        assertTrue(new File(DIR, "sample.bin").length() < 102400);
        try {
            // existsOpened must throw ConnectionClosedException, which shows the task closed its
            // file connection when stopped.
            AppContext.fileStore.existsOpened();
            fail("the file connection is still open");
        } catch (javax.microedition.io.file.ConnectionClosedException expected) {
        }
    }
}
