/*
 * Emulates a file system on MIDP record stores. The index store named by INDEX_STORE holds one
 * record listing (store name, key) pairs, and each file or folder lives in its own record store,
 * named by a millisecond counter. A key is the full path without its leading "/RMS:/", so
 * "/RMS:/docs/a.txt" maps to "docs/a.txt". Most path operations load the static entries cache if
 * needed and resolve their key with findStoreName, which also records entryIndex for a following
 * update. They then open, rewrite or delete the matching store and close it. Index changes go
 * through saveEntry or saveEntries, which rewrite the whole index record and then drop the cache
 * so the next call reloads it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Simulated file connection backed by RMS records.
 */
public final class RmsFileConnection
        implements FileBackend {

    /**
     * The single root name; full paths start with "/" plus this, which is why rootPrefixLength
     * adds one.
     */
    private static final String ROOT_PATH = "RMS:/";
    private static final String INDEX_STORE = "FatRms";
    /**
     * Marker byte that starts the index record and the single record of a folder store;
     * readEntries rejects an index record without it.
     */
    private static final byte TYPE_INDEX = 'F';
    /**
     * Marker byte that starts a file record; readAllBytes returns null when a store's record
     * starts with anything else, as a folder store's does.
     */
    private static final byte TYPE_FILE = 'P';
    /**
     * Six characters: the five of ROOT_PATH plus the leading '/', so substring(rootPrefixLength)
     * turns "/RMS:/docs/a.txt" into the key "docs/a.txt".
     */
    private final int rootPrefixLength = ROOT_PATH.length() + 1;
    private boolean includeHidden;

    /**
     * Cache shared by all instances, each element an Object[2] of store name then key; null means
     * not loaded, and a successful persistEntries sets it back to null.
     */
    private static Vector entries = null;
    /**
     * Full path including the "/RMS:/" prefix; it starts empty, so open or setPath must run before
     * any method that strips the prefix, because substring on the empty string throws.
     */
    private String path;
    /**
     * Parent part of path with the prefix removed; listFiles, rename and getDirectorySize build
     * child keys from it.
     */
    private String basePath;

    /** {@inheritDoc} */
    public void setIncludeHidden(boolean includeHidden) {
        includeHidden = includeHidden;
    }

    /** {@inheritDoc} */
    public boolean isIncludeHidden() {
        return includeHidden;
    }

    /** {@inheritDoc} */
    public boolean open(final String path) throws IOException {
        // Only records the path; nothing is checked or opened, so true comes back even for a path
        // that does not exist.
        setPath(path);
        return true;
    }

    /** {@inheritDoc} */
    public boolean existsOpened() throws IOException {
        return exists();
    }

    /** {@inheritDoc} */
    public void deleteOpened() throws IOException {
        delete();
    }

    /** {@inheritDoc} */
    public void createOpened() throws IOException {
        // Writes an empty payload, which creates the file if its key is not indexed and empties it
        // otherwise.
        truncate();
    }

    /** {@inheritDoc} */
    public void closeOpened() throws IOException {
        // Every operation closes its record store itself; nothing to close here.
    }

    /** {@inheritDoc} */
    public long getOpenedFileSize() throws IOException {
        return getFileSize();
    }

    /** {@inheritDoc} */
    public long getOpenedAvailableSize() {
        return getAvailableSize();
    }

    /** {@inheritDoc} */
    public OutputStream openOutputStream(final long offset) throws IOException {
        return null;
    }

    /**
     * Resets the cached index entries so subsequent operations reload from RMS.
     */
    public static void resetCache() {
        // Clears and drops the shared cache, so every instance reloads the index on its next
        // lookup.
        if (entries != null) {
            entries.removeAllElements();
            entries = null;
        }
    }

    /**
     * Constructs an RMS-backed file connection.
     */
    public RmsFileConnection() {
        includeHidden = false;
        // The index is read only when no cache is loaded; later instances share the cached vector.
        if (entries == null) {
            loadEntries();
        }
        path = "";
        basePath = "";
    }

    /**
     * Sets the logical path represented by this connection.
     *
     * @param value new path
     */
    public void setPath(final String value) {
        path = value;
        // basePath is recomputed on every path change from the ByteCollector parent of the new
        // path, minus the root prefix, so it always follows path.
        basePath = ByteCollector.parentPath(path).substring(rootPrefixLength);
    }

    /**
     * Returns the stored path.
     *
     * @return current path
     */
    public String getPath() {
        return path;
    }

    public long getAvailableSize() {
        long size = -1;
        RecordStore store = null;

        try {
            // Opened without create, so before the index store exists the result stays -1.
            store = RecordStore.openRecordStore(INDEX_STORE, false);
            size = store.getSizeAvailable();

        } catch (final RecordStoreException e) {

        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (final Exception e) {
                }
            }
        }

        return size;
    }

    /** {@inheritDoc} */
    public boolean truncate() {

        // A zero-length payload still stores the five-byte header of marker and length.
        final byte[] dummy = new byte[] {
        };

        return writeBytes(dummy);
    }

    /** A new file is an empty one; an existing file or a folder path gives false. */
    public boolean createFile() {
        // The folder test runs first, and truncate only runs when neither test stops it.
        return !isDirectory() && !exists() && truncate();
    }

    /**
     * Delete this object and, in the case of a folder, all files and
     * sub-folders.
     */
    public boolean delete() {

        if (entries == null) {
            loadEntries();
        }

        // Example: path "/RMS:/docs/" gives the key "docs/", which deleteDirectory then uses as a
        // prefix.
        final String key = path.substring(rootPrefixLength);
        boolean result = false;

        try {
            if (isDirectory()) {
                result = deleteDirectory(key);
            } else {
                result = deleteStore(key);
            }
        } catch (final Throwable t) {
            result = false;
        }

        return result;
    }

    private boolean deleteStore(final String key) {

        boolean result = false;
        // findStoreName also sets entryIndex, which the removal below uses to drop the matching
        // entry.
        final String storeName = findStoreName(key);

        if (!storeName.equals("-")) {

            try {
                RecordStore.deleteRecordStore(storeName);

                if (entryIndex != -1) {
                    if (entryIndex < entries.size()) {
                        entries.removeElementAt(entryIndex);
                        // A successful save drops the cache. A later lookup reloads it.
                        saveEntries();
                    }
                }

                // True once the store is deleted, whether or not an index entry was removed.
                result = true;

            } catch (final Throwable t) {
                result = false;
            }
        }

        return result;

    }

    /**
     * Deletes every store whose key starts with key, the folder's own entry included, and removes
     * their entries; the result is the outcome of the last matched deletion.
     */
    private boolean deleteDirectory(final String key) {

        boolean result = false;
        int i = 0;
        // The body runs before the size test, so an empty index throws at the first elementAt,
        // which delete turns into false.
        do {
            // Keys are read fresh on each pass because removals shift later entries down.
            final String key2 = (String) (((Object[]) entries.elementAt(i))[1]);
            final String storeName;
            if (key2.startsWith(key) && !((storeName = findStoreName(key2))
                    .equals("-"))) {
                try {
                    RecordStore.deleteRecordStore(storeName);

                    if (entryIndex != -1) {
                        if (entryIndex < entries.size()) {
                            entries.removeElementAt(entryIndex);
                            entries.trimToSize();

                            // Steps back so the increment below revisits the slot the next entry
                            // has moved into.
                            --i;
                        }
                    }

                    result = true;

                } catch (final Throwable t) {
                    result = false;
                }
            }

            i += 1;
        } while (i < entries.size());
        // One save covers all removals and, when it succeeds, drops the cache.
        saveEntries();

        return result;
    }

    /**
     * Returns the total number of bytes of the files listed in this folder.
     * The current path is moved to each listed entry while doing so.
     *
     * @param includeSubdirs unused
     * @return total size in bytes, or {@code -1} if this is not an existing
     *         folder or the listing fails
     */
    public long getDirectorySize(final boolean includeSubdirs) {
        long total = 0;
        if (!exists() || !isDirectory()) {
            return -1;
        }
        try {
            final String[] fileNames = listFiles();

            // Children are addressed as "/RMS:/" plus basePath plus name, the form setPath
            // expects.
            final String currentPath = "/" + ROOT_PATH + basePath;
            int i = fileNames.length - 1;

            while (i >= 0) {
                final String fileName = fileNames[i];
                // Each child is visited through setPath, so the connection ends on the last
                // visited name, the first in the list, rather than on the folder.
                setPath(currentPath + fileName);

                // Names ending in '/' are sub-folders and add nothing, so files nested deeper are
                // not summed.
                if (fileName.charAt(fileName.length() - 1) != '/') {
                    total += getFileSize();
                }
                --i;
            }
        } catch (final Exception e) {
            total = -1;
        }

        return total;
    }

    /** {@inheritDoc} */
    public boolean exists() {

        if (entries == null) {
            loadEntries();
        }

        final String key = path.substring(rootPrefixLength);
        boolean result = false;
        // An indexed key is not enough: the store itself must open without create, so an entry
        // whose store is gone reports false.
        final String storeName = findStoreName(key);
        if (storeName.equals("-")) {
            result = false;
        } else {
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore(storeName, false);

                result = store != null;

            } catch (final RecordStoreException e) {
                result = false;
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (final Exception e) {
                    }
                }
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    public long getFileSize() {

        if (entries == null) {
            loadEntries();
        }

        final String key = path.substring(rootPrefixLength);

        // Example: a 10-byte payload is stored as a 15-byte record, so the size is 15 - 5 = 10;
        // folder paths give -1 even though their store exists.
        long size = -1;
        final String storeName = findStoreName(key);
        if (storeName.equals("-")) {

            size = -1;
        } else {
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore(storeName, false);

                // The file record is the marker byte and the int length, then the payload.
                size = isDirectory() ? -1 : store.getRecordSize(1) - 5;

            } catch (final RecordStoreException e) {

            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (final Exception e) {
                    }
                }
            }
        }

        return size;
    }

    private boolean isDirectory() {
        // Any path that FileBrowser.isFilePath rejects is treated as a folder.
        if (!FileBrowser.isFilePath(path)) {
            return true;
        }

        return false;
    }

    /** {@inheritDoc} */
    public boolean isHidden() {
        return false;
    }

    /** {@inheritDoc} */
    public boolean canWrite() {
        return true;
    }

    /** {@inheritDoc} */
    public long getLastModified() {

        if (entries == null) {
            loadEntries();
        }

        final String key = path.substring(rootPrefixLength);

        long time = -1;
        final String storeName = findStoreName(key);
        if (storeName.equals("-")) {

            time = -1;
        } else {
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore(storeName, false);

                // The store's own modification time as RMS reports it.
                time = store.getLastModified();

            } catch (final RecordStoreException e) {

            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (final Exception e) {
                    }
                }
            }
        }

        return time;
    }

    /** {@inheritDoc} */
    public String[] listFiles() {

        if (entries == null) {
            loadEntries();
        }

        final int number = entries.size();
        // Sized for the worst case of one name per entry, then trimmed to count below.
        final String[] tempList = new String[number];

        int count = 0;
        for (int i = 0; i < number; i++) {
            final String key = (String) (((Object[]) entries.elementAt(i))[1]);

            String item;
            // Example: with basePath "docs/", a key "docs/sub/x.txt" that passes the parent test
            // gives "sub/" and "docs/a.txt" gives "a.txt"; containsName keeps a folder shared by
            // several keys from being listed twice, and empty remainders are skipped.
            if (ByteCollector.parentPath(key).startsWith(basePath)
                    && ((item = firstSegment(key.substring(basePath.length())))
                            .length() > 0)
                    && !containsName(tempList, count, item)) {
                tempList[count++] = item;
            }
        }

        final String[] result = new String[count];
        System.arraycopy(tempList, 0, result, 0, count);

        return result;
    }

    /**
     * Linear search of the first size slots only, so unfilled tail slots are ignored; a null list
     * or item gives false.
     */
    private static boolean containsName(final String[] list, final int size,
            final String searchItem) {

        boolean found = false;

        if (list == null || searchItem == null || list.length < 1) {
            found = false;
        } else {
            int i = size - 1;
            while (i >= 0) {
                if (list[i] != null && searchItem.equals(list[i])) {
                    found = true;
                    break;
                }

                --i;
            }
        }

        return found;
    }

    /**
     * Returns the single root of the RMS file store.
     *
     * @return list of roots
     */
    public String[] listRoots() {
        return new String[] {
            ROOT_PATH
        };
    }

    /** {@inheritDoc} */
    public boolean mkdir() {

        if (entries == null) {
            loadEntries();
        }

        // The key comes from the ByteCollector parent of path, and an already indexed key counts
        // as success without touching RMS.
        final String key = ByteCollector.parentPath(path).substring(rootPrefixLength);

        boolean result = false;
        final String storeName = findStoreName(key);
        if (storeName.equals("-")) {
            RecordStore store = null;

            // A new store name is the current time in milliseconds (see newStoreName).
            final String newStoreName = newStoreName();
            final Object[] entry = new Object[2];
            entry[0] = newStoreName;
            entry[1] = key;

            try {
                // A folder store holds a single record made of the TYPE_INDEX byte alone, which
                // readAllBytes rejects as not a file.
                store = RecordStore.openRecordStore(newStoreName, true);

                if (store == null) {
                    result = false;
                } else {
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    final DataOutputStream output = new DataOutputStream(stream);
                    output.writeByte(TYPE_INDEX);

                    final byte[] data = stream.toByteArray();

                    store.addRecord(data, 0, data.length);

                    result = true;
                }

            } catch (final Throwable t) {
                result = false;
            } finally {
                // The entry is indexed only after the store and its record were written, so a
                // failed creation leaves the index unchanged.
                if (result) {
                    saveEntry(entry, -1);
                }

                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (final Exception e) {
                    }
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    /** {@inheritDoc} */
    public long getTotalSize() {
        return -1;
    }

    /** {@inheritDoc} */
    public byte[] readAllBytes() {

        if (entries == null) {
            loadEntries();
        }

        final String key = path.substring(rootPrefixLength);
        byte[] result = null;
        final String storeName = findStoreName(key);
        if (storeName.equals("-")) {
            result = null;
        } else {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(storeName, false);

                store.getSizeAvailable();

                final RecordEnumeration enumeration = store
                        .enumerateRecords(null, null, false);

                // Only the first enumerated record is read; writeBytes keeps one record per file
                // store.
                if (enumeration.hasNextElement()) {
                    final byte[] data = enumeration.nextRecord();
                    final ByteArrayInputStream stream = new ByteArrayInputStream(
                            data);

                    final DataInputStream input = new DataInputStream(stream);

                    // A folder store starts with TYPE_INDEX, so reading a folder returns null
                    // here; the finally block still closes the store.
                    if (input.readUnsignedByte() != TYPE_FILE) {
                        return null;
                    }

                    // The stored length sizes the buffer and readFully fills it; a record shorter
                    // than that length throws and yields null.
                    result = new byte[input.readInt()];

                    input.readFully(result);

                }
            } catch (final Throwable t) {
                result = null;
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (final Exception e) {
                    }
                }
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    public boolean writeBytes(final byte[] bytes) {

        // A null array throws here, before any store is touched.
        return writeBytes(bytes, 0, bytes.length);
    }

    /** {@inheritDoc} */
    public boolean writeBytes(final byte[] bytes, final int offset,
            final int length) {

        if (entries == null) {
            loadEntries();
        }

        boolean result = false;

        RecordStore store = null;

        Object[] entry = null;
        boolean existing = false;

        final String key = path.substring(rootPrefixLength);

        // An unknown key gets a fresh store name and an entry to add; a known key keeps its store
        // name.
        String storeName = findStoreName(key);
        if (storeName.equals("-")) {

            storeName = newStoreName();

            entry = new Object[2];
            entry[0] = storeName;
            entry[1] = key;

            existing = false;
        } else {
            existing = true;
        }

        try {
            if (existing) {
                // An existing file is replaced by deleting its whole store and recreating it under
                // the same name, so the new store holds only the one record and getFileSize can
                // read record 1.
                RecordStore.deleteRecordStore(storeName);
            }
        } catch (final Throwable e) {
        }

        try {
            store = RecordStore.openRecordStore(storeName, true);

            if (store == null) {
                result = false;
            } else {
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                final DataOutputStream output = new DataOutputStream(stream);
                output.writeByte(TYPE_FILE);
                // Record layout is marker byte, int length, then length bytes from offset; writing
                // 3 bytes yields an 8-byte record.
                output.writeInt(length);
                output.write(bytes, offset, length);
                output.flush();

                final byte[] data = stream.toByteArray();

                store.addRecord(data, 0, data.length);

                result = true;
            }

        } catch (final Throwable t) {
            result = false;
        } finally {
            // Only a new file needs an index entry; an overwrite keeps the old entry, whose store
            // name is unchanged.
            if (result && !existing) {
                saveEntry(entry, -1);
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (final Exception e) {
                }
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    public void setHidden(final boolean flag) {
        // Not used by the RMS file store
    }

    /** {@inheritDoc} */
    public void setWritable(final boolean flag) {
        // Not used by the RMS file store
    }

    /**
     * Size of record 1 of the index store, opened with create; -1 when that record is missing or
     * the store cannot be opened.
     */
    public long getStoreRecordSize() {

        long size = -1;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(INDEX_STORE, true);

            size = store.getRecordSize(1);

        } catch (final Throwable t) {

        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (final Exception e) {
                }
            }
        }

        return size;
    }

    /**
     * The low three bytes of the little-endian int in the file's last four bytes, as in the other
     * backends, or -1 when the file cannot be read or is shorter than four bytes.
     */
    public long readTrailer() {
        final byte[] data = readAllBytes();
        if (data == null || data.length < 4) {
            return -1;
        }
        // Example: last four bytes 10 20 30 40 in hex give 0x302010; the fourth byte is ignored.
        final int n = data.length - 4;
        return (data[n] & 0xFF) + ((data[n + 1] & 0xFF) << 8) + ((data[n + 2] & 0xFF) << 16);
    }

    /** {@inheritDoc} */
    public boolean rename(final String name) {

        if (entries == null) {
            loadEntries();
        }

        // A folder renames every key under it; a file changes only its own key.
        if (isDirectory()) {
            return renameDirectory(name);
        }

        final String storeName = findStoreName(path.substring(rootPrefixLength));

        boolean result = false;

        if (!storeName.equals("-")) {
            final Object[] entry = new Object[2];
            // The new key keeps the file's folder: basePath "docs/" and name "b.txt" give
            // "docs/b.txt"; the store and its data stay as they are.
            final String key = basePath + name;
            entry[0] = storeName;
            entry[1] = key;
            // entryIndex comes from the findStoreName call above, so the old entry is replaced
            // rather than kept beside the new one.
            saveEntry(entry, entryIndex);

            result = true;

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Builds a new index with every key under basePath re-prefixed, sorts it, swaps it in for the
     * cache and saves it.
     */
    private boolean renameDirectory(final String name) {

        if (entries == null) {
            loadEntries();
        }

        Vector copyVector = new Vector(0);

        // Example: basePath "docs/old/" and name "new/" give newParent "docs/new/", so
        // "docs/old/a.txt" becomes "docs/new/a.txt"; name is appended as given, so it needs a
        // trailing '/' to keep children separated.
        final String newParent = parentPath(basePath) + name;

        final int oldParentLength = basePath.length();

        int i = entries.size() - 1;

        while (i >= 0) {

            String key = (String) (((Object[]) entries.elementAt(i))[1]);
            // The lookup uses the old key, since entries still hold old keys until the swap below.
            final String storeName = findStoreName(key);

            if (key.startsWith(basePath)) {
                key = newParent + key.substring(oldParentLength);
            }

            final Object[] entry = new Object[2];
            entry[0] = storeName;
            entry[1] = key;

            // Entries outside the folder are copied unchanged, so the copy is the complete index.
            copyVector.addElement(entry);

            --i;
        }

        AppContext.sortByName(copyVector, 0, copyVector.size());

        entries = copyVector;

        saveEntries();

        return true;
    }

    public boolean copy(final String name, final String newName) {
        return false;
    }

    /**
     * Re-keys one entry from oldName to newName, both full paths with the root prefix; the store
     * and its data stay in place, and keys under a folder are not changed.
     */
    public boolean move(final String oldName, final String newName) {

        final String oldKey = oldName.substring(rootPrefixLength);
        final String newKey = newName.substring(rootPrefixLength);

        if (entries == null) {
            loadEntries();
        }

        boolean result = false;

        final String storeName = findStoreName(oldKey);

        if (!storeName.equals("-")) {
            final Object[] entry = new Object[2];
            entry[0] = storeName;
            entry[1] = newKey;

            // entryIndex from the lookup of oldKey selects the entry to replace.
            saveEntry(entry, entryIndex);

            result = true;
        } else {

            result = false;
        }

        return result;
    }

    /**
     * Replaces the entry at idx, or appends when idx is -1, then sorts with AppContext.sortByName
     * and rewrites the index; entries must already be loaded, as it is not reloaded here.
     */
    private static void saveEntry(final Object[] entry, final int idx) {

        // remove the entry being replaced
        if (idx != -1) {
            entries.removeElementAt(idx);
        }

        // add new entry
        entries.addElement(entry);
        // After a successful save the cache is null (see persistEntries). Callers that keep
        // working must reload the entries before they touch them again.
        AppContext.sortByName(entries, 0, entries.size());

        saveEntries();
    }

    public InputStream openInputStream() {
        InputStream input = null;
        try {
            // The whole file is read into memory first; a null from readAllBytes makes the stream
            // constructor throw, which comes back as a null stream.
            input = new ByteArrayInputStream(readAllBytes());
        } catch (final Exception e) {
            input = null;
        }
        return input;
    }

    public InputStream openLimitedInputStream() {
        return null;
    }

    private static void loadEntries() {
        // The cache becomes whatever readEntries returns, which may be an empty vector or null.
        entries = readEntries();
    }

    private static void saveEntries() {

        // With no cache loaded nothing is written, so a dropped cache never overwrites the stored
        // index with an empty one.
        if (entries != null) {
            persistEntries();
        }
    }

    /**
     * Rewrites the index store; once that succeeded the cached entries are
     * dropped and reloaded on next use.
     */
    private static void persistEntries() {

        RecordStore store = null;

        try {
            // Opened with create, so the first save also makes the index store.
            store = RecordStore.openRecordStore(INDEX_STORE, true);

            if (store == null) {
            } else {
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                final DataOutputStream output = new DataOutputStream(stream);

                output.writeByte(TYPE_INDEX);
                final int size = entries.size();
                output.writeInt(size);

                for (int i = 0; i < size; i++) {
                    final Object[] val = (Object[]) entries.elementAt(i);
                    // Null fields are written as empty strings; a string too long for writeUTF
                    // throws, and the catch below keeps the cache for the next save.
                    output.writeUTF(val[0] != null ? (String) val[0] : "");
                    output.writeUTF(val[1] != null ? (String) val[1] : "");
                }

                final byte[] data = stream.toByteArray();
                // The store holds exactly one record, the one that readEntries takes from the
                // enumeration. It is replaced in place, so a failed write (a full store) leaves
                // the old index as it was.
                final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                // After a successful write the cache is dropped, so the next call to loadEntries
                // reads the index back from RMS. After a failed one it is kept, and the next save
                // writes it again.
                entries = null;
            }

        } catch (final Throwable t) {

        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (final Exception e) {
                }
            }

        }
    }

    /**
     * Parses the index record: TYPE_INDEX byte, int count, then that many pairs of UTF strings,
     * store name first.
     */
    private static Vector readEntries() {

        RecordStore store = null;

        final Vector result = new Vector();

        try {
            // Without create, a missing index store throws and an empty vector is returned, as for
            // a store with no record.
            store = RecordStore.openRecordStore(INDEX_STORE, false);

            store.getSizeAvailable();

            final RecordEnumeration enumeration = store.enumerateRecords(null,
                    null, false);

            if (enumeration.hasNextElement()) {
                final byte[] data = enumeration.nextRecord();
                final ByteArrayInputStream stream = new ByteArrayInputStream(
                        data);

                final DataInputStream input = new DataInputStream(stream);

                if (input.readUnsignedByte() == TYPE_INDEX) {

                    final int size = input.readInt();

                    // A record that ends early throws inside the loop, and the entries read before
                    // that point are kept.
                    for (int i = 0; i < size; i++) {
                        final Object[] val = new Object[2];
                        val[0] = input.readUTF();
                        val[1] = input.readUTF();
                        result.addElement(val);
                    }
                } else {
                    // A record with another marker yields null rather than an empty index.
                    return null;
                }

            }
        } catch (final Throwable t) {

        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (final Exception e) {
                }
            }
        }

        return result;

    }

    /**
     * Position in entries of the last findStoreName match, or -1; deleteStore, deleteDirectory,
     * rename and move read it right after their lookup, so no other lookup may run in between.
     */
    private int entryIndex = -1;

    /**
     * Last store name handed out, shared by all instances.
     */
    private static long lastStoreName;

    /** The current time in milliseconds, moved past the last name given so no two stores share one. */
    private static String newStoreName() {
        // Example: with lastStoreName 1000 and a clock of 1000 the name is "1001"; with a clock of
        // 2000 it is "2000".
        lastStoreName = Math.max(lastStoreName + 1, System.currentTimeMillis());
        return String.valueOf(lastStoreName);
    }

    /**
     * Returns the record store name mapped to the key, or "-" if there is
     * none, and remembers the index of the matching entry.
     */
    private String findStoreName(final String key) {

        if (entries == null) {
            loadEntries();
        }

        entryIndex = -1;

        if (entries != null) {

            // Scans from the end, so if a key appears twice the later entry wins.
            int i = entries.size() - 1;

            while (i >= 0) {
                final Object[] val = (Object[]) entries.elementAt(i);

                if (val[1].equals(key)) {
                    entryIndex = i;
                    return (String) val[0];
                }

                --i;
            }
        }

        // Every caller tests for this "-" value to tell an unindexed key.
        return "-";
    }

    private static String parentPath(final String path) {

        if (path == null || path.length() < 1) {

            return "";
        } else {
            // The search for '/' starts at the second-last character, so a trailing slash is
            // skipped: "docs/sub/" gives "docs/", and "a.txt" gives "" since no slash is found.
            return path.substring(0,
                    path.lastIndexOf('/', path.length() - 2) + 1);
        }
    }

    private static String firstSegment(final String path) {

        int sep = -1;

        // The slash is kept so folders stay marked: "sub/x.txt" gives "sub/", and "a.txt" is
        // returned as is.
        if ((sep = path.indexOf('/')) == -1) {

            return path;
        } else {

            return path.substring(0, sep + 1);
        }
    }
}
