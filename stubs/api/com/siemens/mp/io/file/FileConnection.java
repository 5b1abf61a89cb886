// Stand-in for the Siemens file API's FileConnection, which no registry serves; only the members
// FileHandle calls, with the same shapes as in JSR-75. On the host, Connector.open("file://...")
// returns one of these when -Dbrowser.fileApi=siemens (see stubs/host).
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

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

    long directorySize(boolean includeSubDirs) throws IOException;

    /** Names in this folder; folder names end in '/'. */
    Enumeration list(String filter, boolean includeHidden) throws IOException;

    void create() throws IOException;

    void mkdir() throws IOException;

    void delete() throws IOException;

    /** newName is a bare name in the same folder. */
    void rename(String newName) throws IOException;

    void setHidden(boolean hidden) throws IOException;

    void setWritable(boolean writable) throws IOException;

    OutputStream openOutputStream(long byteOffset) throws IOException;
}
