/*
 * Runs one set of file-operation tests against each storage back-end that AppContext.initFileStore
 * picks for a platform mode and a browser.fileApi value, one parameter row per back-end. Before
 * each test the back-end is built, its class is checked, and it gets an empty folder of its own.
 * The FileBackend keeps a current path, and nearly every call acts on the path last given to
 * setPath, so each step sets the path before it queries or changes anything. Platform 4, the
 * record store, behaves differently in several places: it has no copy, no limited stream and no
 * total size, and its paths start with "/RMS:/".
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The file operations on each platform's back-end, as AppContext.initFileStore makes it
 * (1 com.motorola.io, 2 Siemens, 3 JSR-75, 4 RMS, 5 com.motorola.io.file).
 */
@RunWith(Parameterized.class)
public class FileStoreTest {

    /**
     * The name pattern puts the platform number into each test's name, so a failure shows which
     * back-end broke.
     */
    @Parameters(name = "platform {0}")
    public static List<Object[]> platforms() {
        // Each row holds the platform mode, the value set for browser.fileApi (empty for rows 3
        // and 4), and the class that initFileStore must produce.
        return Arrays.asList(new Object[][] { { 1, "motorola", MotorolaFileStore.class }, { 2, "siemens", FileHandle.class },
                { 3, "", JsrFileStore.class }, { 4, "", RmsFileConnection.class }, { 5, "motorola-file", MidpFileStore.class } });
    }

    private final int platform;
    private final String api;
    private final Class<?> backend;
    /**
     * Set again before each test from AppContext.fileStore, so no back-end carries over from one
     * row to the next.
     */
    private FileBackend fs;
    /** The test's own folder, "/c/t1/" or "/RMS:/t4/". */
    private String dir;

    public FileStoreTest(int platform, String api, Class<?> backend) {
        this.platform = platform;
        this.api = api;
        this.backend = backend;
    }

    @BeforeClass
    public static void install() {
        // Storage is installed once for the class, before any back-end is built.
        Emulator.installStorage();
    }

    @Before
    public void pick() {
        System.setProperty("browser.fileApi", api);
        AppContext.platformMode = platform;
        // The static field is cleared before initFileStore runs, and the assertSame below checks
        // that the back-end left there is this row's class.
        AppContext.fileStore = null;
        AppContext.initFileStore();
        fs = AppContext.fileStore;
        assertSame(backend, fs.getClass());
        // Platform 4 gives "/RMS:/t4/" and platform 2 gives "/c/t2/", so each row works in its own
        // folder.
        dir = (platform == 4 ? "/RMS:/t" : "/c/t") + platform + "/";
        fs.setPath(dir);
        // Deleting the folder removes anything left by an earlier test before it is made again;
        // the empty listing checked at the end of the create test depends on this.
        fs.delete();
        fs.setPath(dir);
        assertTrue(fs.mkdir());
    }

    /**
     * The path is left on the file afterwards, so the caller can go on to query it, rename it or
     * delete it without calling setPath again.
     */
    private boolean write(String name, String text) {
        fs.setPath(dir + name);
        return fs.writeBytes(text.getBytes());
    }

    private String read(String name) {
        fs.setPath(dir + name);
        byte[] data = fs.readAllBytes();
        // A null from readAllBytes is passed on as null rather than turned into an empty string.
        return data == null ? null : new String(data);
    }

    @Test
    public void listsRootsAndFolderWithHiddenOnlyWhenAsked() {
        List<String> roots = Arrays.asList(fs.listRoots());
        // Roots are listed without a leading slash, as "c/" or "RMS:/".
        assertTrue(roots.toString(), roots.contains(platform == 4 ? "RMS:/" : "c/"));
        assertTrue(write("a.txt", "a") && write(".h", "h"));
        // The trailing slash marks a folder, and listFiles reports the folder back in the same
        // form, as "sub/".
        fs.setPath(dir + "sub/");
        assertTrue(fs.mkdir());
        fs.setPath(dir);
        List<String> names = Arrays.asList(fs.listFiles());
        assertTrue(names.toString(), names.contains("a.txt") && names.contains("sub/"));
        // RMS has no hidden files; com.motorola.io's list() has no switch for them and lists all
        assertEquals(platform == 4 || platform == 1, names.contains(".h"));
        fs.setIncludeHidden(true);
        assertTrue(Arrays.asList(fs.listFiles()).contains(".h"));
    }

    @Test
    public void createsWritesReadsRenamesAndDeletesFilesAndFolders() {
        fs.setPath(dir + "a.txt");
        assertTrue(fs.createFile());
        assertTrue(fs.exists());
        assertEquals(0, fs.getFileSize());
        assertTrue(write("a.txt", "hello"));
        assertEquals("hello", read("a.txt"));
        // rename takes a bare name and keeps the file in the same folder, which is why the path is
        // then rebuilt from dir.
        assertTrue(fs.rename("b.txt"));
        fs.setPath(dir + "a.txt");
        assertFalse(fs.exists());
        assertEquals("hello", read("b.txt"));
        // The read of "b.txt" left the path there, so this call deletes b.txt.
        assertTrue(fs.delete());
        assertFalse(fs.exists());

        fs.setPath(dir + "d/");
        assertTrue(fs.mkdir());
        fs.setPath(dir + "d/e/");
        assertTrue(fs.mkdir());
        assertTrue(write("d/e/f.txt", "f") && write("d/g.txt", "g"));
        fs.setPath(dir + "d/");
        // Deleting "d/" must also remove the nested folder "e/" and both files; the next check
        // looks at the deepest file.
        assertTrue(fs.delete());
        assertFalse(fs.exists());
        fs.setPath(dir + "d/e/f.txt");
        assertFalse(fs.exists());
        fs.setPath(dir);
        assertEquals(0, fs.listFiles().length);
    }

    @Test
    public void copiesMovesAndReportsSizesTimesAndFlags() throws Exception {
        // The two files are 10 and 23 bytes long, so a copy that worked shows up as a change in
        // b.txt's content and size.
        assertTrue(write("a.txt", "0123456789") && write("b.txt", "this is longer than ten"));
        if (platform == 4) {
            assertFalse(fs.copy(dir + "a.txt", dir + "b.txt")); // RMS has no copy
        } else {
            assertTrue(fs.copy(dir + "a.txt", dir + "b.txt"));
            assertEquals("0123456789", read("b.txt"));
            assertTrue(fs.copy(dir + "b.txt", dir + "b.txt")); // onto itself
            assertEquals("0123456789", read("b.txt"));
        }
        // move works on full paths, unlike rename, which takes a bare name.
        assertTrue(fs.move(dir + "a.txt", dir + "c.txt"));
        fs.setPath(dir + "a.txt");
        assertFalse(fs.exists());
        assertEquals("0123456789", read("c.txt"));
        // read left the path on c.txt, so these queries concern the moved file.
        assertEquals(10, fs.getFileSize());
        assertTrue(fs.getLastModified() > 0);
        assertFalse(fs.isHidden());
        assertTrue(fs.canWrite());
        assertTrue(fs.getAvailableSize() > 0);
        assertTrue(platform == 4 ? fs.getTotalSize() == -1 : fs.getTotalSize() >= fs.getAvailableSize());
        fs.setPath(dir);
        // Without a copy, b.txt keeps its 23 bytes and c.txt has 10, giving 33 on the record
        // store; elsewhere the copy made b.txt 10 bytes, giving 10 + 10 = 20.
        assertEquals(platform == 4 ? 33 : 20, fs.getDirectorySize(false));
        if (platform != 4) {
            fs.setPath(dir + "c.txt");
            fs.setWritable(false); // as root canWrite() stays true, so the file's mode is checked
            // The host file that backs the emulated path, under the user's home folder.
            Path host = Paths.get(System.getProperty("user.home"), ".microemulator/filesystem", dir, "c.txt");
            assertFalse(Files.getPosixFilePermissions(host).contains(PosixFilePermission.OWNER_WRITE));
            fs.setWritable(true);
            assertTrue(fs.canWrite());
            fs.setPath(dir + ".h");
            assertTrue(fs.createFile());
            assertTrue(fs.isHidden());
        }
    }

    @Test
    public void downloadsThroughTheOpenedFile() throws Exception {
        String url = platform == 4 ? dir + "dl.bin" : "file://" + dir + "dl.bin";
        assertTrue(fs.open(url));
        // open succeeds on a file that does not exist yet; existsOpened stays false until
        // createOpened makes the file.
        assertFalse(fs.existsOpened());
        fs.createOpened();
        assertTrue(fs.existsOpened());
        assertEquals(0, fs.getOpenedFileSize());
        assertTrue(fs.getOpenedAvailableSize() > 0);
        OutputStream out = fs.openOutputStream(0);
        if (platform == 4) {
            assertNull(out); // RMS: the download keeps the file in memory and writes it whole
            fs.writeBytes("hello".getBytes(), 0, 5);
        } else {
            out.write("hello".getBytes());
            out.close();
        }
        fs.closeOpened();

        assertTrue(fs.open(url));
        assertTrue(fs.existsOpened());
        assertEquals(5, fs.getOpenedFileSize());
        // Only platforms 2 and 3 are checked for resuming: an output stream opened at offset 5,
        // the current size, appends " world" after "hello".
        if (platform == 2 || platform == 3) { // resume at the offset
            out = fs.openOutputStream(5);
            out.write(" world".getBytes());
            out.close();
            fs.closeOpened();
            assertEquals("hello world", read("dl.bin"));
            // The file is reopened so that deleteOpened below has an opened file to act on.
            assertTrue(fs.open(url));
        }
        fs.deleteOpened();
        assertFalse(fs.existsOpened());
        fs.closeOpened();
        fs.setPath(dir + "dl.bin");
        assertFalse(fs.exists());
    }

    @Test
    public void trailerGivesTheLengthTheLimitedStreamDelivers() throws Exception {
        fs.setPath(dir + "t.bin");
        // Eleven bytes: "hello", two filler bytes, then four bytes that read as the int 5 with the
        // low byte first, which readTrailer must return.
        assertTrue(fs.writeBytes(new byte[] { 'h', 'e', 'l', 'l', 'o', '!', '!', 5, 0, 0, 0 }));
        assertEquals(5, fs.readTrailer());
        InputStream in = fs.openLimitedInputStream();
        if (platform == 4) {
            assertNull(in); // RMS has no limited stream
            return;
        }
        byte[] b = new byte[20];
        // Although 20 bytes are asked for, the limited stream gives only the 5 that the trailer
        // names, then reports end of stream, so the "!!" and the trailer never reach the reader.
        assertEquals(5, in.read(b, 0, 20));
        assertEquals(-1, in.read());
        in.close();
        assertEquals("hello", new String(b, 0, 5));
    }
}
