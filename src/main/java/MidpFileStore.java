import com.motorola.io.file.FileConnection;
import com.motorola.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class MidpFileStore implements FileBackend {
    /**
     * Short-lived connection for the current path; openConnection replaces it on every call.
     */
    private FileConnection connection;
    private String path;
    private boolean includeHidden = false;
    /**
     * Connection kept between open and closeOpened; it is independent of the per-call connection.
     */
    private FileConnection openedConnection;
    /**
     * Set before each Connector.open in deleteRecursive, so after a failure it holds the URL that
     * was being handled.
     */
    public static String currentUrl;

    public MidpFileStore() {
        this.path = "";
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return this.path;
    }

    /**
     * A null connection raises an exception inside the try and is ignored, so this can be called
     * before anything was opened.
     */
    private void closeConnection() {
        try {
            this.connection.close();
            this.connection = null;
        } catch (Throwable throwable) {
        }
    }

    /**
     * Any previous connection is closed first. On failure the field is null, so callers that test
     * for null return their default, and the others fail inside their own try.
     */
    private void openConnection() {
        try {
            this.closeConnection();
            this.connection = (FileConnection) Connector.open("file://" + this.path);
        } catch (Throwable throwable) {
            this.connection = null;
        }
    }

    /**
     * Returns -1 when the connection cannot be opened.
     */
    public final long getAvailableSize() {
        long size = -1L;
        this.openConnection();
        if (this.connection != null) {
            size = this.connection.availableSize();
            this.closeConnection();
        }
        return size;
    }

    public final boolean canWrite() {
        boolean result = false;
        this.openConnection();
        try {
            result = this.connection.canWrite();
            this.closeConnection();
        } catch (Throwable throwable) {}
        return result;
    }

    /**
     * Reports true only when create and close both complete without throwing.
     */
    public final boolean createFile() {
        boolean result = false;
        this.openConnection();
        try {
            this.connection.create();
            this.closeConnection();
            result = true;
        } catch (Throwable throwable) {
        }
        return result;
    }

    public final boolean delete() {
        try {
            // Folder paths (isDirectory) are removed recursively.
            if (this.isDirectory()) {
                return MidpFileStore.deleteRecursive(this.path);
            }
            this.openConnection();
            boolean deleted = this.connection.delete();
            this.closeConnection();
            return deleted;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Depth-first delete. Lists every entry including hidden ones, deletes files, recurses into
     * directories, then deletes dirPath itself. Returns false as soon as a subdirectory fails or
     * an exception occurs, or when the final delete fails; a connection still open then is closed.
     */
    private static boolean deleteRecursive(String dirPath) {
        FileConnection opened = null;
        try {
            MidpFileStore.currentUrl = "file://" + dirPath;
            FileConnection dir = opened = (FileConnection) Connector.open(MidpFileStore.currentUrl);
            // Hidden entries are listed too, and each name is prefixed with dirPath to form a full
            // path. The directory connection is closed before any child is opened.
            String[] entries = FileBrowser.prefixAll(dir.list("*", true), dirPath);
            dir.close();
            for (int i = 0; i < entries.length; ++i) {
                MidpFileStore.currentUrl = "file://" + entries[i];
                // opened always tracks the most recent connection, so the catch block can close
                // it.
                FileConnection child = opened = (FileConnection) Connector.open(MidpFileStore.currentUrl);
                if (child.isDirectory()) {
                    child.close();
                    // A subdirectory is handled by a recursive call after its connection is
                    // closed, and the recursion goes as deep as the folders nest.
                    if (!MidpFileStore.deleteRecursive(entries[i])) {
                        return false;
                    }
                    continue;
                }
                // The result of a file delete is not checked; only the final delete of dirPath
                // decides the return value.
                child.delete();
                child.close();
            }
            MidpFileStore.currentUrl = "file://" + dirPath;
            FileConnection root = opened = (FileConnection) Connector.open(MidpFileStore.currentUrl);
            try {
                boolean deleted = root.delete();
                root.close();
                return deleted;
            } catch (IOException ex) {
                root.close();
                return false;
            }
        } catch (Exception ex) {
            try {
                opened.close();
            } catch (Throwable throwable) {
            }
            return false;
        }
    }

    /**
     * Returns -1 when the connection cannot be opened or the size query throws.
     */
    public final long getDirectorySize(boolean includeSubdirectories) {
        long size = -1L;
        this.openConnection();
        try {
            size = this.connection.directorySize(includeSubdirectories);
            this.closeConnection();
        } catch (Throwable throwable) {}
        return size;
    }

    public final boolean exists() {
        boolean result = false;
        this.openConnection();
        if (this.connection != null) {
            result = this.connection.exists();
            this.closeConnection();
        }
        return result;
    }

    public final long getFileSize() {
        long size = -1L;
        this.openConnection();
        try {
            size = this.connection.fileSize();
            this.closeConnection();
        } catch (Throwable throwable) {}
        return size;
    }

    /**
     * True for a folder path, which FileBrowser.isFilePath rejects.
     */
    private boolean isDirectory() {
        if (!FileBrowser.isFilePath(this.path)) {
            return true;
        }
        return false;
    }

    public final boolean isHidden() {
        boolean result = false;
        this.openConnection();
        try {
            result = this.connection.isHidden();
            this.closeConnection();
        } catch (Throwable throwable) {}
        return result;
    }

    public final long getLastModified() {
        long modified = -1L;
        this.openConnection();
        if (this.connection != null) {
            modified = this.connection.lastModified();
            this.closeConnection();
        }
        return modified;
    }

    /**
     * Uses the "*" filter and includes hidden entries only after setIncludeHidden(true). Any failure gives
     * an empty array, never null.
     */
    public final String[] listFiles() {
        String[] files = null;
        this.openConnection();
        try {
            // The connection's list call gets the "*" filter together with the includeHidden flag.
            files = FileBrowser.prefixAll(this.connection.list("*", this.includeHidden), "");
            this.closeConnection();
        } catch (Throwable throwable) {
            files = new String[0];
        }
        return files;
    }

    /**
     * Builds the list from FileSystemRegistry.listRoots and does not use path or the per-call
     * connection.
     */
    public final String[] listRoots() {
        String[] roots = null;
        Vector rootList = new Vector();
        Enumeration enumeration = FileSystemRegistry.listRoots();
        while (enumeration.hasMoreElements()) {
            rootList.addElement(enumeration.nextElement());
        }
        roots = new String[rootList.size()];
        for (int i = 0; i < roots.length; ++i) {
            // The first character of each root name is dropped; a root string "xroot/" becomes
            // "root/".
            roots[i] = ((String) rootList.elementAt(i)).substring(1);
        }
        return roots;
    }

    public final boolean mkdir() {
        boolean result = false;
        this.openConnection();
        try {
            this.connection.mkdir();
            result = true;
            this.closeConnection();
        } catch (Throwable throwable) {
        }
        return result;
    }

    // Reads a little-endian 24-bit value from the start of the file's last four bytes
    public final long readTrailer() {
        long value = 0L;
        try {
            this.openConnection();
            long fileSize = this.connection.fileSize();
            InputStream inputStream = this.connection.openInputStream();
            long skipped;
            // skip may skip fewer bytes than asked, so it repeats until fileSize - 4 bytes are
            // passed or skip returns 0. For a 100-byte file it passes 96 bytes and then reads
            // bytes 96 to 98.
            for (long left = fileSize - 4L; left > 0L && (skipped = inputStream.skip(left)) > 0L; left -= skipped) {
            }
            // Bytes 0x10, 0x27, 0x00 give 16 + 9984 + 0 = 10000. The fourth trailing byte is not
            // read. At end of stream read() returns -1, so a file shorter than three bytes gives a
            // negative sum rather than -1.
            value = inputStream.read() + (inputStream.read() << 8) + (inputStream.read() << 16);
            inputStream.close();
            this.closeConnection();
        } catch (Throwable throwable) {
            value = -1L;
        }
        return value;
    }

    public final boolean rename(String newName) {
        boolean result = false;
        this.openConnection();
        try {
            this.connection.rename(newName);
            result = true;
            this.closeConnection();
        } catch (Throwable throwable) {
        }
        return result;
    }

    /**
     * Null when the stream ends before the file size is reached.
     */
    public final byte[] readAllBytes() {
        byte[] data = null;
        InputStream inputStream = null;
        try {
            long fileSize;
            this.openConnection();
            fileSize = this.connection.fileSize();
            inputStream = this.connection.openInputStream();
            // The whole file is read into one array of fileSize bytes; any failure, including
            // running out of memory, returns null.
            data = new byte[(int) fileSize];
            new DataInputStream(inputStream).readFully(data);
            inputStream.close();
            this.closeConnection();
        } catch (Throwable throwable) {
            data = null;
            try {
                inputStream.close();
            } catch (Throwable closeFailure) {
            }
        }
        return data;
    }

    public final boolean writeBytes(byte[] data) {
        // Writes the whole array through the three-argument form.
        return this.writeBytes(data, 0, data.length);
    }

    public final boolean writeBytes(byte[] data, int offset, int length) {
        boolean result = false;
        OutputStream outputStream = null;
        try {
            this.openConnection();
            // An existing file is deleted and created again, so the new bytes replace it entirely.
            // The result becomes true only after flush and close succeed; a failure after create
            // can leave a partly written file.
            if (this.connection.exists()) {
                this.connection.delete();
            }
            this.connection.create();
            outputStream = this.connection.openOutputStream();
            outputStream.write(data, offset, length);
            outputStream.flush();
            outputStream.close();
            this.closeConnection();
            result = true;
        } catch (Throwable throwable) {
            try {
                outputStream.close();
            } catch (Throwable closeFailure) {
            }
        }
        return result;
    }

    public final void setHidden(boolean hidden) {
        this.openConnection();
        try {
            this.connection.setHidden(hidden);
            this.closeConnection();
        } catch (Throwable throwable) {
        }
    }

    public final void setWritable(boolean writable) {
        this.openConnection();
        try {
            // setWriteable is the connection API's own spelling.
            this.connection.setWriteable(writable);
            this.closeConnection();
        } catch (Throwable throwable) {
        }
    }

    public final long getTotalSize() {
        long size = -1L;
        this.openConnection();
        if (this.connection != null) {
            size = this.connection.totalSize();
            this.closeConnection();
        }
        return size;
    }

    /**
     * Copies by path, replacing an existing target once the source is open. Uses 1024-byte chunks,
     * or 512 if the first allocation runs out of memory.
     */
    public final boolean copy(String source, String target) {
        FileConnection sourceConnection = null;
        FileConnection targetConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream;
        try {
            sourceConnection = (FileConnection) Connector.open("file://" + source);
            // Both connections are opened before the target is checked, and the source stream is
            // opened before anything is deleted, so a source that cannot be read leaves the target
            // untouched.
            targetConnection = (FileConnection) Connector.open("file://" + target);
            inputStream = sourceConnection.openInputStream();
            if (targetConnection.exists()) {
                targetConnection.delete();
            }
            targetConnection.create();
            outputStream = targetConnection.openOutputStream();
        } catch (Throwable throwable) {
            try {
                sourceConnection.close();
                targetConnection.close();
                inputStream.close();
            } catch (Throwable closeFailure) {
            }
            return false;
        }
        byte[] buffer;
        try {
            buffer = new byte[1024];
        } catch (OutOfMemoryError outOfMemoryError) {
            // On OutOfMemoryError the collector is run and half the size is tried once.
            System.gc();
            buffer = new byte[512];
        }
        int length = buffer.length;
        try {
            int read;
            do {
                // The loop stops only when read returns -1, so a zero-length read just repeats the
                // read.
                read = inputStream.read(buffer, 0, length);
                if (read > 0) {
                    outputStream.write(buffer, 0, read);
                }
            } while (read != -1);
        } catch (Throwable throwable) {
            try {
                inputStream.close();
                outputStream.close();
                sourceConnection.close();
                targetConnection.close();
            } catch (Throwable closeFailure) {
            }
            return false;
        }
        try {
            inputStream.close();
            outputStream.close();
            sourceConnection.close();
            targetConnection.close();
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    public final boolean move(String source, String target) {
        // The source is deleted only after a successful copy. If that delete fails, the result is
        // false even though the target has already been written.
        if (this.copy(source, target)) {
            try {
                FileConnection fileConnection = (FileConnection) Connector.open("file://" + source);
                fileConnection.delete();
                fileConnection.close();
                return true;
            } catch (Throwable throwable) {
                return false;
            }
        }
        return false;
    }

    public final InputStream openInputStream() {
        try {
            this.openConnection();
            // The connection stays open because the returned stream reads through it; the next
            // per-call method on this instance closes it.
            return this.connection.openInputStream();
        } catch (Throwable throwable) {
            return null;
        }
    }

    public final InputStream openLimitedInputStream() {
        try {
            // readTrailer opens and closes its own connection first, and a fresh one is then
            // opened for the stream. The trailer value is cast to int and passed as the limit; a
            // trailer of 10000 gives 10000, and a trailer failure passes -1.
            long limit = this.readTrailer();
            this.openConnection();
            return new LimitedInputStream(this.connection.openInputStream(), (int) limit);
        } catch (Throwable throwable) {
            return null;
        }
    }

    public final void setIncludeHidden(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    public final boolean isIncludeHidden() {
        return this.includeHidden;
    }

    /**
     * The connection is kept for the *Opened methods until
     * closeOpened.
     */
    @Override
    public final boolean open(String url) throws IOException {
        // Opens in READ_WRITE mode. Unlike the path-based methods, this and the methods below pass
        // exceptions on to the caller.
        if ((this.openedConnection = (FileConnection) Connector.open(url, Connector.READ_WRITE)) != null) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean existsOpened() throws IOException {
        // This and the other *Opened methods need a prior successful open; before one,
        // openedConnection is null.
        return this.openedConnection.exists();
    }

    @Override
    public final void deleteOpened() throws IOException {
        this.openedConnection.delete();
    }

    @Override
    public final void createOpened() throws IOException {
        this.openedConnection.create();
    }

    @Override
    public final long getOpenedFileSize() throws IOException {
        return this.openedConnection.fileSize();
    }

    @Override
    public final long getOpenedAvailableSize() {
        return this.openedConnection.availableSize();
    }

    @Override
    public final OutputStream openOutputStream(long position) throws IOException {
        return this.openedConnection.openOutputStream();
    }

    @Override
    public final void closeOpened() throws IOException {
        // The field keeps its reference after closing, so open must be called again before further
        // *Opened calls.
        this.openedConnection.close();
    }
}
