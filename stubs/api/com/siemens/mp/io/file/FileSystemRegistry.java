// Stand-in for the Siemens file API's FileSystemRegistry, which no registry serves; only
// listRoots, which FileHandle calls. The roots are the folders that the file protocol lists at
// "file:///" (on the host: c/ and e/, see stubs/host); none when it is not the Siemens API.
package com.siemens.mp.io.file;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public class FileSystemRegistry {

    private FileSystemRegistry() {
    }

    /** Root names such as "c/". */
    public static Enumeration listRoots() {
        try {
            FileConnection top = (FileConnection) Connector.open("file:///");
            try {
                return top.list("*", false);
            } finally {
                top.close();
            }
        } catch (Exception e) {
            return new Vector().elements();
        }
    }
}
