/*
 * File access behind one interface, in two groups. The path-based methods act on the path given to
 * setPath. The *Opened methods act on a connection made by open(url), which must succeed first,
 * and they use it until closeOpened.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileBackend {

	void setPath(String path);
	String getPath();
	long getAvailableSize();
	boolean canWrite();
	boolean createFile();
	boolean delete();
	long getDirectorySize(boolean includeSubdirectories);
	boolean exists();
	long getFileSize();
	boolean isHidden();
	long getLastModified();
	String[] listFiles();
	String[] listRoots();
	boolean mkdir();
	/**
	 * In MidpFileStore this returns a 24-bit value stored near the end of the file, which
	 * openLimitedInputStream uses as its read limit.
	 */
	long readTrailer();
	byte[] readAllBytes();
	boolean writeBytes(byte[] data);
	boolean writeBytes(byte[] data, int offset, int length);
	void setHidden(boolean hidden);
	void setWritable(boolean writable);
	long getTotalSize();
	boolean rename(String newName);
	boolean copy(String source, String target);
	boolean move(String source, String target);
	InputStream openInputStream();
	InputStream openLimitedInputStream();
	void setIncludeHidden(boolean flag);
	boolean isIncludeHidden();
	boolean open(String url) throws IOException;
	boolean existsOpened() throws IOException;
	void deleteOpened() throws IOException;
	void createOpened() throws Exception;
	long getOpenedFileSize() throws IOException;
	long getOpenedAvailableSize();
	OutputStream openOutputStream(long position) throws IOException;
	void closeOpened() throws IOException;
}
