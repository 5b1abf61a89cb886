/*
 * Drives the emulated MIDlet and checks Resources.bookmarkStack, whose entries are five-element
 * arrays of address, name, icon bytes, type and folder. Export (options entry 11) and import
 * (entry 12) run through the screens and are checked by the files written or the list rebuilt.
 * Link copying runs through paged List screens. The add, move, remove and sort methods are called
 * directly. Static state carries from test to test, so tests reset it with fresh or set it by
 * hand.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Bookmarks are kept, exported to a file, imported from one, and copied from a page. */
public class BookmarkTest {
    /**
     * Icon bytes that the export must write unchanged into an image file.
     */
    private static final byte[] ICON = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

    private static Object[] entry(String url, String name, byte[] icon, int type, String folder) {
        // The type is boxed as a Byte, so the round-trip test can compare imported entries with
        // these arrays element by element.
        return new Object[] { url, name, icon, new Byte((byte) type), folder };
    }

    /** Three bookmarks, the second with an icon and in a folder. */
    private static Vector three() {
        // Each call builds new arrays in a new Vector, so a test can still compare against it
        // after the stack has changed.
        Vector v = new Vector();
        v.addElement(entry("http://site.test/index.html", "Home", null, 0, "/"));
        v.addElement(entry("http://site.test/page2.html?a=1&b=2", "Second page", ICON, 0, "/news/"));
        v.addElement(entry("http://site.test/form.html", "Form", null, 0, "/"));
        return v;
    }

    /** The MIDlet as just started: no file manager, file store or exporter made, no folder picked. */
    private static void fresh() throws Exception {
        Emulator.start();
        // With these cleared, the next export or import creates them as it would on a first run.
        AppContext.fileBrowser = null;
        AppContext.fileStore = null;
        AppContext.bookmarkExporter = null;
        AppContext.downloadTask = null;
        AppContext.storageFolder = "";
    }

    /** Exports the bookmarks (options entry 11) and waits for the listing of the folder to show the file. */
    private static void export() throws Exception {
        // icons are written only when the exporter is asked to (no setting of the program asks)
        AppContext.initBookmarkExporter();
        AppContext.bookmarkExporter.exportImages = true;
        Emulator.option(11);
        // The check passes only when no work is busy and the page shown is the folder listing that
        // names the file, so the file is read after the export has finished.
        Emulator.waitFor(() -> {
            Page listing = Emulator.canvas.activeView.currentPage;
            return !AppContext.busy && listing != null && listing.getUrl().equals("file:///" + AppContext.storageFolder)
                    && new String(listing.content, "UTF-8").contains("bookmark.htm");
        }, 5000);
    }

    private static void waitForIdle() throws Exception {
        Emulator.waitFor(() -> Emulator.canvas.display.getCurrent() == Emulator.canvas && !AppContext.busy, 5000);
        Thread.sleep(100);
    }

    @Test
    public void exportAsTheFirstActionWritesEveryEntryAndTheIconIntoTheDownloadFolder() throws Exception {
        fresh();
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        // Removes a file left by an earlier run, so the read below sees only this export.
        new File(dir, "bookmark.htm").delete();
        Resources.bookmarkStack = three();
        export();
        String html = new String(Files.readAllBytes(new File(dir, "bookmark.htm").toPath()), "UTF-8");
        for (Object o : three()) {
            assertTrue(html.contains((String) ((Object[]) o)[0]));
            assertTrue(html.contains((String) ((Object[]) o)[1]));
        }
        // Only the second entry has an icon, and here it lands in 2.png, while the first entry,
        // with no icon, gets no 1.png.
        assertArrayEquals(ICON, Files.readAllBytes(new File(dir, "2.png").toPath()));
        assertFalse(new File(dir, "1.png").exists());
        waitForIdle();
    }

    @Test
    public void importAsTheFirstActionReplacesTheBookmarksAndRefusesOtherFiles() throws Exception {
        File dir = Emulator.folder("c/bm2");
        // Three files are written: a valid export with one entry, an empty text file, and a file
        // cut off inside a tag. The first must import and the other two must be refused.
        FileOutputStream out = new FileOutputStream(new File(dir, "bookmark.htm"));
        out.write(("<DL><p>\n<DT><img src=\"\" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"http://a.test/\" a>Site A</A>"
                + "<PARAM NAME=\"fav\" VALUE=\"0:/\">\n</DL>").getBytes("UTF-8"));
        out.close();
        new FileOutputStream(new File(dir, "notes.txt")).close();
        Files.write(new File(dir, "cut.htm").toPath(), "<DL><p>\n<A".getBytes("UTF-8")); // cut off in a tag
        fresh();
        Emulator.option(12);
        Emulator.settle();
        Emulator.fire("c/");
        Emulator.fire("bm2/");
        Emulator.fire("bookmark.htm");
        Emulator.waitFor(() -> Resources.bookmarkStack.size() == 1, 5000);
        assertEquals("http://a.test/", ((Object[]) Resources.bookmarkStack.elementAt(0))[0]);
        assertEquals("Site A", ((Object[]) Resources.bookmarkStack.elementAt(0))[1]);
        waitForIdle();
        // The list from the good import; every later failure must leave this same object in place.
        Vector kept = Resources.bookmarkStack;
        Emulator.fire("notes.txt");
        Emulator.waitFor(() -> Emulator.canvas.message != null, 5000);
        waitForIdle();
        Emulator.canvas.message = null;
        Emulator.fire("cut.htm");
        Emulator.waitFor(() -> Emulator.canvas.message != null, 5000);
        waitForIdle();
        // With the file gone, the exporter's task 28 is started directly and must also end with a
        // message.
        new File(dir, "bookmark.htm").delete();
        Emulator.canvas.message = null;
        AppContext.bookmarkExporter.startTask(28);
        Emulator.waitFor(() -> Emulator.canvas.message != null, 5000);
        assertSame(kept, Resources.bookmarkStack);
        waitForIdle();
    }

    @Test
    public void copyLinksShowsThemTwentyFiveToAScreenAndAddsTheChosen() throws Exception {
        Emulator.start();
        Emulator.load("links.html");
        Resources.bookmarkStack = new Vector();
        AppContext.showPageLinks();
        Emulator.waitFor(() -> Emulator.canvas.display.getCurrent() instanceof List, 5000);
        List list = (List) Emulator.canvas.display.getCurrent();
        // The page's links come 25 to a screen. Here 30 links give a first screen of 25 and, after
        // the SCREEN command, a second screen of 5.
        assertEquals(25, list.size());
        list.setSelectedIndex(0, true);
        Emulator.press(Emulator.command(Command.SCREEN, 0));
        Emulator.waitFor(() -> Emulator.canvas.display.getCurrent() != list, 5000);
        List second = (List) Emulator.canvas.display.getCurrent();
        assertEquals(5, second.size());
        // Row 4 of the second screen is link 25 + 4 + 1 = 30, hence the name "Link 30". OK adds
        // the choices from both screens, in order.
        second.setSelectedIndex(4, true);
        Emulator.press(Emulator.command(Command.OK, 0));
        assertEquals(2, Resources.bookmarkStack.size());
        assertEquals("http://site.test/page2.html?n=1", ((Object[]) Resources.bookmarkStack.elementAt(0))[0]);
        assertEquals("Link 30", ((Object[]) Resources.bookmarkStack.elementAt(1))[1]);
        Emulator.waitFor(() -> Emulator.canvas.display.getCurrent() == Emulator.canvas, 5000);
    }

    @Test
    public void addMoveAndRemoveABookmark() throws Exception {
        Emulator.start();
        Resources.bookmarkStack = new Vector();
        Object[] a = entry("http://a.test/", "A", null, 0, "/"), b = entry("http://b.test/", "B", null, 0, "/");
        Resources.addBookmark(a, true);
        Resources.addBookmark(b, true);
        // Moves b from index 1 to index 0, giving b, a.
        Resources.moveBookmark(b, 1, 0);
        assertEquals(Arrays.asList(b, a), Resources.bookmarkStack);
        // The rows of the bookmarks page (row 0 is its header): filled by that page, whose address is hidden.
        Resources.bookmarkRows = new Vector(Arrays.asList(0, 1));
        // Removing row 1 drops b, the first entry, and marks the bookmarks as changed.
        Resources.removeBookmark(1);
        assertEquals(Arrays.asList((Object) a), Resources.bookmarkStack);
        assertTrue(Resources.bookmarksDirty);
    }

    @Test
    public void sortingARangeLeavesTheEntriesBeforeIt() {
        Vector v = new Vector();
        for (String name : new String[] { "z", "c", "B", "a" }) v.addElement(entry("", name, null, 0, "/"));
        // Sorts indexes 1 to 3 only, so z stays first. c, B, a become a, B, c, so the order
        // ignores case; plain char order would put B before a.
        AppContext.sortByName(v, 1, 4);
        String names = "";
        for (Object o : v) names += ((Object[]) o)[1];
        assertEquals("zaBc", names);
    }

    @Test
    public void exportThenImportGivesBackTheSameEntries() throws Exception {
        Emulator.folder("c/bm5");
        Emulator.start();
        // The export and the file manager both use this folder, so the import below picks the file
        // without walking any folders.
        AppContext.storageFolder = "c/bm5/"; // the folder the file manager shows
        Resources.bookmarkStack = three();
        export();
        waitForIdle();
        Resources.bookmarkStack = new Vector();
        Emulator.option(12);
        Emulator.settle();
        Emulator.fire("bookmark.htm");
        Emulator.waitFor(() -> Resources.bookmarkStack.size() == 3, 5000);
        Vector expected = three();
        // Every field must come back, including the icon bytes and the second entry's folder; the
        // failure message names the expected entry.
        for (int i = 0; i < 3; i++) assertArrayEquals(Arrays.deepToString((Object[]) expected.elementAt(i)),
                (Object[]) expected.elementAt(i), (Object[]) Resources.bookmarkStack.elementAt(i));
        waitForIdle();
    }

    @Test
    public void aFolderIsRemovedOnlyWhenEmpty() throws Exception {
        Emulator.start();
        Object[] folder = entry("", "news", null, 4, "/"), inside = entry("http://n.test/", "N", null, 0, "/news/");
        Resources.bookmarkStack = new Vector(Arrays.asList(folder, inside));
        Resources.bookmarkRows = new Vector(Arrays.asList(0, 1));
        // The first call removes nothing while the folder still holds an entry.
        Resources.removeBookmark(1);
        assertEquals(2, Resources.bookmarkStack.size());
        Resources.removeBookmark(2);
        Resources.bookmarkRows = new Vector(Arrays.asList(0));
        // With the rows set again, the last removal empties the list.
        Resources.removeBookmark(1);
        assertTrue(Resources.bookmarkStack.isEmpty());
    }
}
