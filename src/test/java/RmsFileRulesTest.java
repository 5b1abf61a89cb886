import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Issue 4: the rules of the RMS file store's index (keys, folders ending in '/'). */
public class RmsFileRulesTest {

    @Test
    public void folderKeysListDeleteAndReloadFromTheIndex() {
        Emulator.installStorage();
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
        assertEquals(Arrays.asList("r/", "rx.txt"), Arrays.asList(fs.listFiles()));
        fs.setPath("/RMS:/r/");
        assertEquals(Arrays.asList("s/", "y.txt"), Arrays.asList(fs.listFiles()));
        assertEquals(1, fs.getDirectorySize(false));

        fs.setPath("/RMS:/r/");
        assertTrue(fs.delete());
        RmsFileConnection.resetCache(); // as after a restart: the index is read back from its store
        fs.setPath("/RMS:/");
        assertEquals(Arrays.asList("rx.txt"), Arrays.asList(fs.listFiles()));
        fs.setPath("/RMS:/r/s/x.txt");
        assertFalse(fs.exists());
        fs.setPath("/RMS:/rx.txt");
        assertEquals("rx", new String(fs.readAllBytes()));
    }
}
