/*
 * Gives one file or folder path a set of file-system operations (size, existence, listing,
 * reading, writing, copying, deleting) over the Siemens FileConnection API. Nearly every operation
 * goes through openConnection, which closes whatever the shared connection field holds and opens a
 * new one for the current path. The caller sets the path with setPath first, and each operation
 * then reads or changes what is stored there. Failures are caught and turned into sentinel results
 * such as -1, false, null or an empty array, not exceptions. The separate direct connection is
 * used only after open succeeds and until closeOpened.
 */
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * {@link FileBackend} implementation backed by the Siemens
 * {@code com.siemens.mp.io.file.FileConnection} API.
 *
 * Most instance methods open a fresh {@link FileConnection} to the
 * current path and close it again before returning. The
 * {@code *Opened} family instead works on a separate connection that
 * stays open across calls.
 */
public final class FileHandle implements FileBackend {

    /**
     * The connection to {@link #path} used by the current operation, or
     * {@code null} when none is open.
     */
    private FileConnection connection;

    /** Path opened by the per-operation connections. */
    private String path;

    /** Whether {@link #listFiles()} includes hidden files. */
    private boolean includeHidden = false;

    /**
     * Connection opened by {@link #open(String)} and kept open
     * across the {@code *Opened} calls until {@link #closeOpened()}.
     */
    private FileConnection directConnection;

    /** URL most recently opened by {@code deleteRecursive}. */
    public static String currentUrl;

    public FileHandle() {
        path = "";
    }

    /**
     * Only stores the string; it is first used when the next operation opens a connection.
     */
    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }

    /**
     * With no connection open, the close throws a NullPointerException that is swallowed, so the
     * field simply stays null.
     */
    private void closeConnection() {
        try {
            this.connection.close();
            this.connection = null;
        } catch (Throwable t) {
        }
    }

    private void openConnection() {
        closeConnection();
        try {
            this.connection = (FileConnection) Connector.open(new StringBuffer().append("file://").append(this.path).toString());
        } catch (Throwable t) {
            this.connection = null;
        }
    }

    /**
     * Returns -1 when no connection could be opened.
     */
    public final long getAvailableSize() {
        long available = -1;
        openConnection();
        if (this.connection != null) {
            available = this.connection.availableSize();
            closeConnection();
        }
        return available;
    }

    public final boolean canWrite() {
        boolean canWrite = false;
        openConnection();
        if (this.connection != null) {
            canWrite = this.connection.canWrite();
            closeConnection();
        }
        return canWrite;
    }

    /**
     * A null connection or a failing create both end in the catch and give false. In the failing
     * case the connection stays in the field until the next openConnection closes it.
     */
    public final boolean createFile() {
        openConnection();
        try {
            this.connection.create();
            closeConnection();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public final boolean delete() {
        try {
            // Folder paths (not FileBrowser.isFilePath) take the recursive route; all other paths
            // are deleted with a single delete on the shared connection, which is closed after it.
            if (isDirectory()) {
                return deleteRecursive(this.path);
            }
            // Reached only for paths that FileBrowser.isFilePath accepts. A failed open leaves the
            // field null, and the delete then throws into the catch below, giving false.
            openConnection();
            this.connection.delete();
            closeConnection();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Walks the tree depth-first and removes entries before their folder. The listing includes
     * hidden entries, so a folder holding hidden files can still be emptied. The first subfolder
     * that fails stops the walk and returns false, and the deletions already made stay done.
     * currentUrl is set before every open, so after a failure it names the entry being handled.
     */
    private static boolean deleteRecursive(String path) {
        FileConnection connection = null;
        try {
            String[] list;
            currentUrl = new StringBuffer().append("file://").append(path).toString();
            connection = (FileConnection) Connector.open(currentUrl);
            // The listing connection is closed before the loop, because each child is opened
            // through a connection of its own.
            list = FileBrowser.prefixAll(connection.list("*", true), path);
            connection.close();
            for (int i = 0; i < list.length; i++) {
                currentUrl = new StringBuffer().append("file://").append(list[i]).toString();
                connection = (FileConnection) Connector.open(currentUrl);
                if (connection.isDirectory()) {
                    connection.close();
                    // The child's connection is closed before recursing, so only one connection
                    // per level is open during the descent.
                    if (!deleteRecursive(list[i])) {
                        return false;
                    }
                } else {
                    connection.delete();
                    connection.close();
                }
            }
            // The folder is reopened only after all its entries have been processed, so the delete
            // below runs on a folder whose listed entries are already gone.
            currentUrl = new StringBuffer().append("file://").append(path).toString();
            connection = (FileConnection) Connector.open(currentUrl);
            // An IOException from deleting the directory itself is a failure.
            try {
                connection.delete();
                connection.close();
                return true;
            } catch (IOException e) {
                connection.close();
                return false;
            }
        } catch (Exception e) {
            // The entry being worked on may still be open.
            try {
                connection.close();
            } catch (Exception e2) {
            }
            return false;
        }
    }

    /**
     * includeSubdirs is passed straight to directorySize. A failed open or query gives -1.
     */
    public final long getDirectorySize(boolean includeSubdirs) {
        long size = -1;
        openConnection();
        try {
            size = this.connection.directorySize(includeSubdirs);
            closeConnection();
        } catch (Throwable t) {
        }
        return size;
    }

    /**
     * Any failure, including a failed open, reports false, so "does not exist" and "could not
     * check" look the same to callers.
     */
    public final boolean exists() {
        boolean exists = false;
        openConnection();
        try {
            exists = this.connection.exists();
            closeConnection();
        } catch (Throwable t) {
        }
        return exists;
    }

    public final long getFileSize() {
        long fileSize = -1;
        openConnection();
        try {
            fileSize = this.connection.fileSize();
            closeConnection();
        } catch (Throwable t) {
        }
        return fileSize;
    }

    private boolean isDirectory() {
        // A path that is not FileBrowser.isFilePath is a folder path.
        if (!FileBrowser.isFilePath(this.path)) {
            return true;
        }
        return false;
    }

    public final boolean isHidden() {
        boolean isHidden = false;
        openConnection();
        if (this.connection != null) {
            isHidden = this.connection.isHidden();
            closeConnection();
        }
        return isHidden;
    }

    public final long getLastModified() {
        long lastModified = -1;
        openConnection();
        if (this.connection != null) {
            lastModified = this.connection.lastModified();
            closeConnection();
        }
        return lastModified;
    }

    /**
     * Uses the includeHidden flag, unlike deleteRecursive, which always lists hidden entries.
     * Returns an empty array on any failure.
     */
    public final String[] listFiles() {
        String[] files;
        openConnection();
        try {
            files = FileBrowser.prefixAll(this.connection.list("*", this.includeHidden), "");
            closeConnection();
        } catch (Throwable t) {
            files = new String[0];
        }
        return files;
    }

    /**
     * Copies the registry's enumeration into an array in the order the enumeration yields the
     * roots.
     */
    public final String[] listRoots() {
        Vector roots = new Vector();
        Enumeration enumeration = FileSystemRegistry.listRoots();
        while (enumeration.hasMoreElements()) {
            roots.addElement(enumeration.nextElement());
        }
        String[] rootNames = new String[roots.size()];
        roots.copyInto(rootNames);
        return rootNames;
    }

    /**
     * success is set as soon as mkdir returns, so the swallowed close afterwards cannot turn it
     * back to false.
     */
    public final boolean mkdir() {
        boolean success = false;
        openConnection();
        try {
            this.connection.mkdir();
            success = true;
            closeConnection();
        } catch (Throwable t) {
        }
        return success;
    }

    /**
     * Reads the low three bytes of the little-endian value stored in the
     * last four bytes of the file, or returns -1 on failure.
     */
    public final long readTrailer() {
        long value = 0;
        try {
            openConnection();
            long fileSize = this.connection.fileSize();
            InputStream inputStream = this.connection.openInputStream();
            // Skips to the last four bytes, as many skip calls as that takes; a file shorter than
            // four bytes gives a negative count, which skips nothing.
            new DataInputStream(inputStream).skipBytes((int) (fileSize - 4));
            // Java evaluates the three reads left to right, so the first byte is the lowest. For
            // example, trailing bytes 10 02 00 07 (hex) give 16 + 2*256 + 0 = 528, and the fourth
            // byte is never read.
            value = inputStream.read() + (inputStream.read() << 8) + (inputStream.read() << 16);
            inputStream.close();
            closeConnection();
        } catch (Throwable t) {
            value = -1;
        }
        return value;
    }

    /**
     * The buffer is sized from fileSize cast to int. readFully fills it completely or throws, and
     * any failure leaves the result null.
     */
    public final byte[] readAllBytes() {
        byte[] data = null;
        try {
            openConnection();
            long fileSize = this.connection.fileSize();
            InputStream inputStream = this.connection.openInputStream();
            byte[] buffer = new byte[((int) fileSize)];
            new DataInputStream(inputStream).readFully(buffer);
            data = buffer;
            inputStream.close();
            closeConnection();
        } catch (Throwable t) {
        }
        return data;
    }

    /**
     * Writes the whole array. A null array throws at data.length, before the try in the overload.
     */
    public final boolean writeBytes(byte[] data) {
        return writeBytes(data, 0, data.length);
    }

    /**
     * An existing file is deleted and created again, so the result holds exactly the given bytes
     * and none of the older content. When the output stream was never opened, the close in the
     * catch throws and is swallowed. success becomes true only after the stream has been flushed
     * and closed.
     */
    public final boolean writeBytes(byte[] data, int offset, int length) {
        boolean success = false;
        OutputStream outputStream = null;
        try {
            openConnection();
            if (this.connection.exists()) {
                this.connection.delete();
            }
            this.connection.create();
            outputStream = this.connection.openOutputStream();
            outputStream.write(data, offset, length);
            outputStream.flush();
            outputStream.close();
            closeConnection();
            success = true;
        } catch (Throwable t) {
            try {
                outputStream.close();
            } catch (Throwable t2) {
            }
        }
        return success;
    }

    public final boolean rename(String newName) {
        boolean success = false;
        openConnection();
        try {
            // newName goes to FileConnection.rename unchanged. Any failure leaves success false.
            this.connection.rename(newName);
            success = true;
            closeConnection();
        } catch (Throwable t) {
        }
        return success;
    }

    /**
     * Failures, including a failed open, are ignored without any signal to the caller.
     */
    public final void setHidden(boolean hidden) {
        openConnection();
        try {
            this.connection.setHidden(hidden);
            closeConnection();
        } catch (Throwable t) {
        }
    }

    public final void setWritable(boolean writable) {
        openConnection();
        try {
            this.connection.setWritable(writable);
            closeConnection();
        } catch (Throwable t) {
        }
    }

    public final long getTotalSize() {
        long totalSize = -1;
        openConnection();
        if (this.connection != null) {
            totalSize = this.connection.totalSize();
            closeConnection();
        }
        return totalSize;
    }

    /**
     * The labeled block sets the outcome. Finishing the copy loop breaks out of it to the final
     * close-and-true step. An Exception inside the loop falls through to a close-and-false step.
     * Any other failure goes to the outer catch, which closes only the non-null resources.
     */
    public final boolean copy(String src, String dest) {
        FileConnection sourceConnection = null;
        FileConnection destConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        copied: {
            try {
                sourceConnection = (FileConnection) Connector.open(new StringBuffer().append("file://").append(src).toString());
                destConnection = (FileConnection) Connector.open(new StringBuffer().append("file://").append(dest).toString());
                // The source is opened before an existing target is replaced.
                inputStream = sourceConnection.openInputStream();
                if (destConnection.exists()) {
                    destConnection.delete();
                }
                destConnection.create();
                outputStream = destConnection.openOutputStream();
                byte[] buffer;
                try {
                    // 1024 bytes is tried first. On OutOfMemoryError a garbage collection is
                    // requested and 512 bytes is used instead.
                    buffer = new byte[1024];
                } catch (OutOfMemoryError e) {
                    // Retry with a smaller buffer when memory is short
                    System.gc();
                    buffer = new byte[512];
                }
                int length = buffer.length;
                try {
                    int read;
                    // Only the count actually read is written. For example, a 1500-byte file is
                    // copied as 1024 + 476 bytes with the larger buffer.
                    while ((read = inputStream.read(buffer, 0, length)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    break copied;
                } catch (Exception e) {
                }
            } catch (Throwable t) {
                // Cleanup skips what was never opened. The result is false either way.
                try {
                    if (inputStream != null) inputStream.close();
                    if (outputStream != null) outputStream.close();
                    if (sourceConnection != null) sourceConnection.close();
                    if (destConnection != null) destConnection.close();
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
            // Reached only when the read/write loop threw an Exception. By then both streams and
            // connections are open, so all four are closed directly.
            try {
                inputStream.close();
                outputStream.close();
                sourceConnection.close();
                destConnection.close();
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        try {
            inputStream.close();
            outputStream.close();
            sourceConnection.close();
            destConnection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean move(String src, String dest) {
        // The source is deleted only after a successful copy. If that delete fails, false is
        // returned while the copy at dest remains.
        if (!copy(src, dest)) {
            return false;
        }
        try {
            FileConnection fileConnection = (FileConnection) Connector.open(new StringBuffer().append("file://").append(src).toString());
            fileConnection.delete();
            fileConnection.close();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The connection behind the stream stays in the shared field, and the next operation's
     * openConnection closes it.
     */
    public final InputStream openInputStream() {
        try {
            openConnection();
            return this.connection.openInputStream();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Wraps the file's stream together with the value from {@link #readTrailer()}. */
    public final InputStream openLimitedInputStream() {
        try {
            // readTrailer opens and closes its own connection first, and a new one is then opened
            // for the stream. A failed trailer read gives a limit of -1.
            int limit = (int) readTrailer();
            openConnection();
            return new LimitedInputStream(this.connection.openInputStream(), limit);
        } catch (Throwable t) {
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
     * A failed open throws IOException to the caller instead of giving false. The connection is
     * kept in the field until closeOpened.
     */
    public final boolean open(String urlString) throws IOException {
        this.directConnection = (FileConnection) Connector.open(urlString);
        if (this.directConnection != null) {
            return true;
        }
        return false;
    }

    /**
     * All *Opened methods require a successful open first and throw NullPointerException
     * otherwise.
     */
    public final boolean existsOpened() throws IOException {
        return this.directConnection.exists();
    }

    public final void deleteOpened() throws IOException {
        this.directConnection.delete();
    }

    public final void createOpened() throws IOException {
        this.directConnection.create();
    }

    public final long getOpenedFileSize() throws IOException {
        return this.directConnection.fileSize();
    }

    /**
     * Unlike the other *Opened calls, this one declares no IOException.
     */
    public final long getOpenedAvailableSize() {
        return this.directConnection.availableSize();
    }

    /**
     * The offset is passed straight to FileConnection.openOutputStream, so writing starts at that
     * byte position in the file.
     */
    public final OutputStream openOutputStream(long offset) throws IOException {
        return this.directConnection.openOutputStream(offset);
    }

    /**
     * The field still holds the closed connection afterwards. Calling open again is the only way
     * to replace it.
     */
    public final void closeOpened() throws IOException {
        this.directConnection.close();
    }
}
