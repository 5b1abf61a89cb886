// Stand-in for Motorola's older com.motorola.io FileSystemRegistry, which no registry serves; only
// listRoots, which MotorolaFileStore calls and hands on as is, so the roots have the form the
// other back ends give ("c/"). They are the folders that the file protocol lists at "file:///"
// (on the host: c/ and e/, see stubs/host); none when it is not this API.
package com.motorola.io;

import javax.microedition.io.Connector;

public class FileSystemRegistry {

    private FileSystemRegistry() {
    }

    /** Root names such as "c/". */
    public static String[] listRoots() {
        try {
            FileConnection top = (FileConnection) Connector.open("file:///");
            try {
                String[] roots = top.list();
                for (int i = 0; i < roots.length; i++) {
                    roots[i] = roots[i].substring(1);
                }
                return roots;
            } finally {
                top.close();
            }
        } catch (Exception e) {
            return new String[0];
        }
    }
}
