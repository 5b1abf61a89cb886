/*
 * Keeps a disk cache of pages. An index file lists each cached page's file name, URL, title and
 * last-use time, and each page body lives in its own file under basePath. The constructor picks a
 * storage backend, makes sure the folder and index exist, then loads the index into entries.
 * cachePage writes a page, indexes it and evicts the least recently used pages while the folder
 * exceeds maxSizeKb. openPage finds an entry by URL or title and reads its file back. A bounded
 * in-memory list keeps each page's records, fields and view positions, which are not written to
 * disk.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Prefs {
	private FileBackend storage;

	/**
	 * Cache limit in kilobytes, compared with storageUsage() after each cachePage.
	 */
	public static int maxSizeKb = 100;
	/**
	 * Concatenated directly between the leading '/' and every file name, so a non-empty value
	 * needs its own trailing '/'. For example, "c/" gives "/c/dcache4.url".
	 */
	public static String basePath = "";
	/**
	 * When set, findEntry compares URLs and titles only after Page.normalize.
	 */
	public static boolean useEncoding = false;

	/**
	 * Index records as Object[4]: file name, URL, title and a Long last-use time, kept in load and
	 * insertion order.
	 */
	public final Vector entries;

	/**
	 * Each record is Object[4]: file name, page recordData, page fields, and int[]{selectedLink,
	 * previousLink, scrollOffset, selectedIdx}, ordered oldest first.
	 */
	private final Vector recentPages;
	/**
	 * Set when findEntry refreshes a last-use time; only a successful saveIndex clears it.
	 */
	public boolean dirty;

	public Prefs() {
		// Order matters here: storage must exist before the index file is checked, and entries
		// must be created before loadIndex fills it.
		initStorage();
		ensureIndexFile();
		this.entries = new Vector(0);
		this.recentPages = new Vector(0);
		loadIndex();
	}

	private void initStorage() {
		if (this.storage == null) {
			// Modes 1 to 5 each pick a backend. Any other mode leaves storage null, which marks
			// storage unavailable, turns off the page cache and throws an Error out of the
			// constructor.
			switch (AppContext.platformMode) {
			case 1:
				this.storage = new MotorolaFileStore();
				break;
			case 2:
				this.storage = new FileHandle();
				break;
			case 3:
				this.storage = new JsrFileStore();
				break;
			case 4:
				this.storage = new RmsFileConnection();
				break;
			case 5:
				this.storage = new MidpFileStore();
				break;
			default:
				break;
			}
		}
		if (this.storage == null) {
			BaseScreen.storageReady = false;
			Resources.disablePageCache();
			throw new Error("FileSystem failure");
		}
	}

	private synchronized void ensureIndexFile() {
		// the cache folder the user named is made at first use
		storage.setPath('/' + basePath);
		if (basePath.length() > 0 && !storage.exists()) storage.mkdir();
		storage.setPath('/' + basePath + "dcache4.url");
		if (!storage.exists()) {
			storage.createFile();
		}
	}

	private synchronized void loadIndex() {
		try {
			storage.setPath('/' + basePath + "dcache4.url");
			byte[] data = storage.readAllBytes();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// The index layout is an int count, then for each entry three UTF strings and a long.
			// Any exception or OutOfMemoryError is swallowed and keeps the entries read so far, so
			// a file too short for the count yields no entries.
			int count = dis.readInt();
			for (int i = 0; i < count; i++) {
				Object[] item = new Object[4];
				item[0] = dis.readUTF();
				item[1] = dis.readUTF();
				item[2] = dis.readUTF();
				item[3] = new Long(dis.readLong());
				this.entries.addElement(item);
			}
			dis.close();
			bais.close();
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
	}

	private synchronized boolean saveIndex() {
		try {
			storage.setPath('/' + basePath + "dcache4.url");
			ByteArrayAccessStream baos = new ByteArrayAccessStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int count = this.entries.size();
			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				Object[] item = (Object[]) this.entries.elementAt(i);
				// Null strings are stored as empty ones, so after a reload they come back as ""
				// rather than null.
				dos.writeUTF((item[0] == null) ? "" : ((String) item[0]));
				dos.writeUTF((item[1] == null) ? "" : ((String) item[1]));
				dos.writeUTF((item[2] == null) ? "" : ((String) item[2]));
				dos.writeLong(((Long) item[3]).longValue());
			}
			// The whole index is rewritten in one write. dirty is cleared and true returned only
			// when nothing threw.
			storage.writeBytes(baos.getBuffer(), 0, baos.size());
			dos.close();
			baos.close();
			this.dirty = false;
			return true;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		return false;
	}

	public final void flush() {
		saveIndex();
	}

	/**
	 * Updates this page's recent record in place or appends a new one; neither the index nor any
	 * file is touched, and any exception gives false.
	 */
	public final boolean storePage(Page page) {
		try {
			String url = page.getUrl(false);
			String title = page.getLabel();
			String fileName = findKeyFor(url, title);
			Object[] record = new Object[4];
			record[0] = fileName;
			record[1] = page.recordData;
			record[2] = page.fields;
			record[3] = new int[] {
					page.view.selectedLink,
					page.view.previousLink,
					page.view.scrollOffset, page.view.selectedIdx };
			int existingIdx = -1;
			for (int i = 0; i < this.recentPages.size(); i++) {
				Object[] temp = (Object[]) this.recentPages
						.elementAt(i);
				if (temp[0].equals(fileName)) {
					existingIdx = i;
					this.recentPages.setElementAt(record, existingIdx);
					break;
				}
			}
			// Trims from the front so that, after an append, the list holds at most
			// AppContext.maxRecentPages records; an update in place appends nothing.
			while (existingIdx == -1 && this.recentPages.size() >= AppContext.maxRecentPages) {
				this.recentPages.removeElement(this.recentPages
						.firstElement());
			}
			if (existingIdx == -1) {
				this.recentPages.addElement(record);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final boolean cachePage(Page page) {
		boolean success = false;
		try {
			String url = page.getUrl(false);
			String title = page.getLabel();
			String fileName = findKeyFor(url, title);
			// A page already indexed keeps its file name and entry, and writePage rewrites the
			// file only if the page forces it or the file is missing. A new page gets the next
			// free name and is indexed only after its file was written.
			if (fileName != null) {
				success = writePage(page, fileName);
			} else {
				fileName = nextFreeName();
				if (writePage(page, fileName)) {
					success = addEntry(fileName, url, title);
				}
			}
			// storageUsage is in kilobytes, as maxSizeKb is. The loop
			// stops once nothing more can be evicted.
			while (storageUsage() > maxSizeKb) {
				if (!evictOldest()) {
					break;
				}
			}
			return success;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns null when no entry matches or the file cannot be read; a match also refreshes the
	 * entry's last-use time.
	 */
	public final PageData openPage(String url, String title,
			boolean switchView) {
		Object[] entry = findEntry(url, title);
		try {
			return readPage(entry);
		} catch (Exception e) {
			return null;
		}
	}

	public final PageData openPageAt(int idx) {
		// Out-of-range indexes give null instead of throwing.
		if (idx < 0 || this.entries == null || idx >= this.entries.size()) {
			return null;
		}
		Object[] entry = (Object[]) this.entries.elementAt(idx);
		return openPage((String) entry[1], (String) entry[2], true);
	}

	public final boolean removePage(String url, String title,
			boolean removeIndex) {
		boolean changed = false;
		Object[] entry = findEntry(url, title);
		if (entry != null) {
			// The file is deleted only once the entry has left the list, and changed then reflects
			// whether the index was saved. Matching recent records are dropped whether or not
			// removeIndex is set.
			if (removeIndex) {
				if (this.entries.removeElement(entry)
						&& deleteFile((String) entry[0])) {
					changed = saveIndex();
				}
			}
			for (int i = 0; i < this.recentPages.size(); i++) {
				Object[] rec = (Object[]) this.recentPages
						.elementAt(i);
				if (rec[0].equals(entry[0])) {
					this.recentPages.removeElementAt(i);
					changed = true;
				}
			}
		}
		return changed;
	}

	private boolean addEntry(String fileName, String url, String title) {
		Object[] entry = new Object[4];
		entry[0] = fileName;
		entry[1] = url;
		entry[2] = title;
		// New entries start with the current time, which evictOldest later compares.
		entry[3] = new Long(System.currentTimeMillis());
		this.entries.addElement(entry);
		return saveIndex();
	}

	// Finds the first cache file name of the form oprXXXX.omc not yet in the index.
	private String nextFreeName() {
		StringBuffer temp = new StringBuffer();
		boolean exists = false;
		// idx counts candidates. The search stops at the first name not in the index, or after
		// 65535 tries, 0000 to fffe.
		int idx = 0;
		StringBuffer sb = new StringBuffer();
		do {
			sb.setLength(0);
			sb.append("000").append(
					Integer.toHexString(idx).toLowerCase());
			// Keeps the last four hex digits of the zero-padded index: idx 26 gives "0001a",
			// trimmed to "001a", so the name is opr001a.omc.
			sb = sb.delete(0, sb.length() - 4);
			temp.setLength(0);
			temp.append("opr").append(sb).append(".omc");
			exists = findEntryByKey(temp.toString()) != null;
			idx++;
		} while (exists && idx < 65535);
		return temp.toString();
	}

	private synchronized boolean writePage(Page page, String fileName)
			throws IOException {
		storage.setPath('/' + basePath + fileName);
		if (page.forceWrite || !storage.exists()) {
			ByteArrayAccessStream buf = new ByteArrayAccessStream();
			DataOutputStream dos = new DataOutputStream(buf);
			// A missing or empty source name falls back to recordData[1], which must then be a
			// String.
			if (page.source.name == null
					|| page.source.name.length() == 0) {
				page.source.name = (String) page.recordData[1];
			}
			char[] chars = page.source.name.toCharArray();
			// The file layout is a short byte count and the UTF-8 name, then content type and
			// encoding as UTF strings with "null" standing for null, then an int length and the
			// body bytes. The first encodeUtf8 call's result sizes the array that the second call
			// fills.
			int encodedLen = Resources.encodeUtf8(chars, 0,
					chars.length, null, 0, true);
			byte[] encoded = new byte[encodedLen];
			Resources.encodeUtf8(chars, 0, chars.length, encoded, 0,
					false);
			dos.writeShort(encodedLen);
			dos.write(encoded);
			dos
					.writeUTF((page.contentType == null) ? "null"
							: page.contentType);
			dos
					.writeUTF((page.contentEncoding == null) ? "null"
							: page.contentEncoding);
			dos.writeInt(page.source.size());
			dos.write(page.source.toByteArray(), 0, page.source.size());
			storage.writeBytes(buf.getBuffer(), 0, buf.size());
			dos.close();
			buf.close();
		}
		Object[] recordInfo = new Object[4];
		recordInfo[0] = fileName;
		recordInfo[1] = page.recordData;
		recordInfo[2] = page.fields;
		recordInfo[3] = new int[] { page.view.selectedLink,
				page.view.previousLink, page.view.scrollOffset,
				page.view.selectedIdx };
		// Whether or not the file was rewritten, the page's record moves to the newest end of
		// recentPages. An old record for the same file is removed, the oldest are dropped until
		// there is room, and the new one is appended.
		for (int i = 0; i < this.recentPages.size(); i++) {
			Object[] rec = (Object[]) this.recentPages.elementAt(i);
			if (rec[0].equals(fileName)) {
				this.recentPages.removeElementAt(i);
				break;
			}
		}
		while (this.recentPages.size() >= AppContext.maxRecentPages) {
			this.recentPages.removeElement(this.recentPages
					.firstElement());
		}
		this.recentPages.addElement(recordInfo);
		return true;
	}

	/**
	 * The view record maps [3][0] to selectedLink, [3][2] to scrollOffset and [3][3] to
	 * selectedIdx. Without a record, a five-slot entry is built from the index URL, the name and
	 * the title.
	 */
	private synchronized PageData readPage(Object[] recordInfo)
			throws Exception {
		if (recordInfo == null) {
			return null;
		}
		String fileName = (String) recordInfo[0];
		storage.setPath('/' + basePath + fileName);
		DataInputStream dis = new DataInputStream(storage
				.openInputStream());
		PageData result = new PageData();
		try {
			// Fields are read in the order writePage wrote them. The char array is sized to the
			// byte count, which is enough when each byte yields at most one char.
			short nameLen = dis.readShort();
			byte[] nameBytes = new byte[nameLen];
			dis.readFully(nameBytes);
			char[] decoded = new char[nameLen];
			int decodedLen = Resources.decodeUtf8(nameBytes, 0,
					nameBytes.length, decoded, 0);
			result.buffer.name = new String(decoded, 0, decodedLen);
			result.contentType = dis.readUTF();
			// A stored "null" turns back into null, so a type that is literally that text also
			// becomes null.
			if (result.contentType.equals("null")) {
				result.contentType = null;
			}
			result.contentEncoding = dis.readUTF();
			if (result.contentEncoding.equals("null")) {
				result.contentEncoding = null;
			}
			int size = dis.readInt();
			byte[] raw = new byte[size];
			dis.readFully(raw);
			result.buffer.writeBytes(raw);
		} finally {
			// The stream is closed even when a read fails; the failure still reaches openPage,
			// which then returns null.
			dis.close();
		}
		int foundIdx = -1;
		for (int i = 0; i < this.recentPages.size(); i++) {
			Object[] data = (Object[]) this.recentPages.elementAt(i);
			if (data[0].equals(fileName)) {
				foundIdx = i;
				result.recordData = (Object[]) data[1];
				result.fields = (FieldListener[]) data[2];
				result.selectedLink = ((int[]) data[3])[0];
				result.scrollOffset = ((int[]) data[3])[2];
				result.selectedIdx = ((int[]) data[3])[3];
				break;
			}
		}
		if (foundIdx == -1) {
			result.recordData = new Object[5];
			result.recordData[0] = recordInfo[1];
			result.recordData[1] = result.buffer.name;
			result.recordData[4] = recordInfo[2];
		}
		return result;
	}

	private Object[] findEntryByKey(String fileName) {
		if (this.entries == null || this.entries.isEmpty()) {
			return null;
		}
		int count = this.entries.size();
		for (int i = 0; i < count; i++) {
			Object[] entry = (Object[]) this.entries.elementAt(i);
			String key = (String) entry[0];
			// Entries with a null file name are skipped.
			if (key != null && key.equals(fileName)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * A match of a non-empty URL returns at once. A title match counts only for the first entry
	 * stored with an empty URL. A hit refreshes its last-use time and sets dirty without saving.
	 */
	private Object[] findEntry(String url, String title) {
		if (url == null) {
			url = "";
		}
		if (title == null) {
			title = "";
		}
		// With useEncoding, both the query and the stored values pass through Page.normalize
		// before comparing.
		if (useEncoding) {
			url = Page.normalize(url);
			title = Page.normalize(title);
		}
		// found keeps the first title match while the scan goes on, in case a URL match appears
		// later and replaces it.
		Object[] found = null;
		int count = this.entries.size();
		for (int i = 0; i < count; i++) {
			Object[] entry = (Object[]) this.entries.elementAt(i);
			String recUrl = (String) entry[1];
			String recTitle = (String) entry[2];
			if (useEncoding) {
				recUrl = Page.normalize(recUrl);
				recTitle = Page.normalize(recTitle);
			}
			if (url.length() > 0 && recUrl.equals(url)) {
				entry[3] = new Long(System.currentTimeMillis());
				this.entries.setElementAt(entry, i);
				this.dirty = true;
				return entry;
			}
			if (recTitle.equals(title) && found == null
					&& recUrl.length() == 0) {
				entry[3] = new Long(System.currentTimeMillis());
				this.entries.setElementAt(entry, i);
				this.dirty = true;
				found = entry;
			}
		}
		return found;
	}

	private String findKeyFor(String url, String title) {
		Object[] e = findEntry(url, title);
		if (e != null) {
			return (String) e[0];
		}
		return null;
	}

	// Size of the cache directory in kilobytes.
	private long storageUsage() {
		// Shifting by 10 bits gives whole kilobytes rounded down, so 150000 bytes give 146.
		storage.setPath('/' + basePath);
		long total = storage.getDirectorySize(true);
		return total >> 10;
	}

	private synchronized boolean evictOldest() {
		int count = this.entries.size();
		// Starting from the current time means only entries stamped strictly earlier can be
		// chosen; of those, the smallest time wins.
		long oldest = System.currentTimeMillis();
		Object[] target = null;
		for (int i = 0; i < count; i++) {
			Object[] entry = (Object[]) this.entries.elementAt(i);
			if (entry == null) {
				continue;
			}
			long ts = ((Long) entry[3]).longValue();
			if (oldest > ts) {
				oldest = ts;
				target = entry;
			}
		}
		// Removal goes through removePage with the entry's URL and title, which deletes the file
		// and saves the index. A false result ends cachePage's eviction loop.
		if (target != null
				&& removePage((String) target[1],
						(String) target[2], true)) {
			return true;
		}
		return false;
	}

	private synchronized boolean deleteFile(String fileName) {
		storage.setPath('/' + basePath + fileName);
		return storage.delete();
	}

	public final synchronized void clearAll() {
		// Deletes the whole cache folder and makes it again; entries and recentPages in memory are
		// not touched here.
		storage.setPath('/' + basePath);
		storage.delete();
		storage.setPath('/' + basePath);
		storage.mkdir();
	}
}
