/*
 * Tests how the RMS-backed FileBackend keeps its index of keys, where a folder is a key prefix
 * ending in '/'. One test builds folders and files, checks the listings, deletes a folder and
 * reloads the index with resetCache to show the delete was stored. The other test swaps in a
 * record store manager whose free space the test sets. It shows that a write that fits its record
 * but not the index leaves the stored index as it was.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The rules of the RMS file store's index (keys, folders ending in '/'). */
public class RmsFileRulesTest {

    @Test
    public void folderKeysListDeleteAndReloadFromTheIndex() {
        Emulator.installStorage();
        // Mode 4 is the RMS platform. fileStore is cleared so that initFileStore builds the store
        // under this mode rather than keeping one from an earlier test.
        AppContext.platformMode = 4;
        AppContext.fileStore = null;
        AppContext.initFileStore();
        FileBackend fs = AppContext.fileStore;
        fs.setPath("/RMS:/r/");
        assertTrue(fs.mkdir());
        fs.setPath("/RMS:/r/s/x.txt"); // no folder entry for s/: it lists from the key
        assertTrue(fs.writeBytes("x".getBytes()));
        fs.setPath("/RMS:/r/y.txt");
        assertTrue(fs.writeBytes("y".getBytes()));
        fs.setPath("/RMS:/rx.txt"); // shares the prefix "r" but not the folder "r/"
        assertTrue(fs.writeBytes("rx".getBytes()));

        fs.setPath("/RMS:/");
        // The root lists "r/" once, though two keys lie under it. "rx.txt" stays a file of its
        // own.
        assertEquals(Arrays.asList("r/", "rx.txt"), Arrays.asList(fs.listFiles()));
        fs.setPath("/RMS:/r/");
        assertEquals(Arrays.asList("s/", "y.txt"), Arrays.asList(fs.listFiles()));
        // Only y.txt's single byte counts: s/x.txt is in a subfolder, and false leaves subfolders
        // out.
        assertEquals(1, fs.getDirectorySize(false));

        fs.setPath("/RMS:/r/");
        // Deleting "r/" must also remove s/x.txt, which exists only as a key under that prefix.
        assertTrue(fs.delete());
        RmsFileConnection.resetCache(); // as after a restart: the index is read back from its store
        fs.setPath("/RMS:/");
        assertEquals(Arrays.asList("rx.txt"), Arrays.asList(fs.listFiles()));
        fs.setPath("/RMS:/r/s/x.txt");
        assertFalse(fs.exists());
        fs.setPath("/RMS:/rx.txt");
        assertEquals("rx", new String(fs.readAllBytes()));
    }

    @Test
    public void aFullStoreKeepsTheIndexItHad() {
        // A one-element array, so the anonymous manager reads whatever free space the test sets
        // later.
        final int[] free = { Integer.MAX_VALUE };
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return free[0];
            }
        };
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // The proxy forwards every MicroEmulator call to the real emulator, except
        // getRecordStoreManager, which gets the store above.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MicroEmulator.class },
                (p, m, a) -> m.getName().equals("getRecordStoreManager") ? stores : m.invoke(emulator, a)));
        try {
            RmsFileConnection.resetCache();
            FileBackend fs = new RmsFileConnection();
            fs.setPath("/RMS:/a.txt");
            assertTrue(fs.writeBytes("a".getBytes()));
            free[0] = 20; // room for the record of a small file, not for the index
            fs.setPath("/RMS:/b.txt");
            fs.writeBytes("b".getBytes());
            fs.setPath("/RMS:/");
            // Before a restart, the in-memory cache still lists b.txt.
            assertEquals(Arrays.asList("a.txt", "b.txt"), Arrays.asList(fs.listFiles()));
            RmsFileConnection.resetCache(); // a restart
            // The index record could not be written, so the stored index still has only a.txt.
            assertEquals(Arrays.asList("a.txt"), Arrays.asList(fs.listFiles()));
        } finally {
            // Restores the real emulator and empties the cache, so later tests don't see the
            // squeezed store.
            MIDletBridge.setMicroEmulator(emulator);
            RmsFileConnection.resetCache();
        }
    }
}
