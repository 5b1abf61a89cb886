// Stand-in for Motorola's older com.motorola.io FileConnection, which no registry serves; only the
// members MotorolaFileStore calls. Unlike JSR-75: list() gives a String[] of absolute paths without
// the scheme ("/c/dir/", "/c/a.txt"), rename takes a full "file:///..." URL, create, delete, mkdir
// and rename report a boolean and throw nothing. On the host, Connector.open("file://...") returns
// one of these when -Dbrowser.fileApi=motorola (see stubs/host).
package com.motorola.io;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {

    long availableSize();

    long totalSize();

    boolean canWrite();

    boolean exists();

    boolean isDirectory();

    boolean isHidden();

    long lastModified();

    long fileSize() throws IOException;

    long directorySize(boolean includeSubDirs);

    /** Absolute paths of the entries of this folder; folder paths end in '/'. */
    String[] list();

    boolean create();

    boolean mkdir();

    boolean delete();

    /** newUrl is the full new URL, "file:///c/dir/new.txt". */
    boolean rename(String newUrl);

    void setHidden(boolean hidden);

    void setWriteable(boolean writable);
}
