// Stand-in for the vendor file systems of Siemens (com.siemens.mp.io.file) and Motorola
// (com.motorola.io.file, com.motorola.io) phones on the host, where MicroEmulator only has JSR-75.
// It sets up JSR-75 as "--impl org.microemu.cldc.file.FileSystem" does and puts itself in front of
// the file: protocol: with -Dbrowser.fileApi=siemens|motorola-file|motorola, Connector.open("file://...")
// gives that vendor's FileConnection over the same folder (VendorFileConnection); without it, the
// JSR-75 connection as before. The property is read at each open.
//
// Register: in a test, VendorFileSystem.install(); in a run, "--impl vendorfile.VendorFileSystem"
// in place of "--impl org.microemu.cldc.file.FileSystem".
package vendorfile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.cldc.file.FileSystemFileConnection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public final class VendorFileSystem implements ImplementationInitialization {

    /** System property naming the vendor file API: siemens, motorola-file or motorola. */
    public static final String PROPERTY = "browser.fileApi";

    private final FileSystem jsr75 = new FileSystem();

    /** Registers the file: protocol (JSR-75 plus the vendor APIs) in this JVM. */
    public static void install() {
        new VendorFileSystem().registerImplementation(new HashMap<String, String>());
    }

    public void registerImplementation(Map parameters) {
        jsr75.registerImplementation(parameters);
        final ConnectorDelegate jsrFiles = ImplFactory.getCGFImplementation("file:");
        // The folder JSR-75 uses: fsRoot if given, else ~/.microemulator/filesystem (with c/ and e/).
        final File root = FileSystemFileConnection.getRoot((String) parameters.get("fsRoot"));
        // Taken out first: registerGCF would otherwise unload JSR-75 (and its FileSystemRegistry).
        ImplFactory.unregistedGCF("file", jsrFiles);
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String url, int mode, boolean timeouts) throws IOException {
                String api = System.getProperty(PROPERTY);
                if (api == null || api.length() == 0) {
                    return jsrFiles.open(url, mode, timeouts);
                }
                return VendorFileConnection.open(api, root, url);
            }
        });
    }

    public void notifyMIDletStart() {
        jsr75.notifyMIDletStart();
    }

    public void notifyMIDletDestroyed() {
        jsr75.notifyMIDletDestroyed();
    }
}
