// Stand-in for Motorola's com.motorola.io.file FileSystemRegistry, which no registry serves; only
// listRoots, which MidpFileStore calls. Roots come as "/c/": MidpFileStore drops the first
// character of each. They are the folders that the file protocol lists at "file:///" (on the
// host: c/ and e/, see stubs/host); none when it is not this API.
package com.motorola.io.file;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public class FileSystemRegistry {

    private FileSystemRegistry() {
    }

    /** Root paths such as "/c/". */
    public static Enumeration listRoots() {
        Vector roots = new Vector();
        try {
            FileConnection top = (FileConnection) Connector.open("file:///");
            try {
                for (Enumeration e = top.list("*", false); e.hasMoreElements();) {
                    roots.addElement("/" + e.nextElement());
                }
            } finally {
                top.close();
            }
        } catch (Exception e) {
            roots.removeAllElements();
        }
        return roots.elements();
    }
}
