// Stand-in for Motorola's com.motorola.io.file FileConnection, which no registry serves; only the
// members MidpFileStore calls. As JSR-75, but delete() returns boolean and setWriteable is spelt
// with an "e". On the host, Connector.open("file://...") returns one of these when
// -Dbrowser.fileApi=motorola-file (see stubs/host).
package com.motorola.io.file;

import java.io.IOException;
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

    boolean delete() throws IOException;

    /** newName is a bare name in the same folder. */
    void rename(String newName) throws IOException;

    void setHidden(boolean hidden) throws IOException;

    void setWriteable(boolean writable) throws IOException;
}
