// Stand-in for the FileConnection objects of the Siemens (com.siemens.mp.io.file) and Motorola
// (com.motorola.io.file, com.motorola.io) file APIs on the host: a java.lang.reflect.Proxy of the
// vendor interface whose calls do the file work with java.io.File in the folder JSR-75 uses, so
// all APIs see the same files. Where an API method declares no IOException, a failure gives
// false, -1 or an empty list instead.
package vendorfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.microedition.io.Connection;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

final class VendorFileConnection implements InvocationHandler {

    private final File root;
    /** Below root, such as "c/dir/" or "c/a.txt"; "" is the top, whose entries are the roots. */
    private String path;

    private VendorFileConnection(File root, String url) throws IOException {
        this.root = root;
        this.path = pathOf(url);
    }

    static Connection open(String api, File root, String url) throws IOException {
        String type;
        if ("siemens".equals(api)) {
            type = "com.siemens.mp.io.file.FileConnection";
        } else if ("motorola-file".equals(api)) {
            type = "com.motorola.io.file.FileConnection";
        } else if ("motorola".equals(api)) {
            type = "com.motorola.io.FileConnection";
        } else {
            throw new IOException("unknown -D" + VendorFileSystem.PROPERTY + "=" + api);
        }
        // MicroEmulator may load the MIDlet's vendor classes in its own class loader.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        ClassLoader loader = midlet != null ? midlet.getClass().getClassLoader() : VendorFileConnection.class.getClassLoader();
        Class<?> vendorType;
        try {
            vendorType = Class.forName(type, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IOException(type + " is not on the classpath", e);
        }
        return (Connection) Proxy.newProxyInstance(vendorType.getClassLoader(), new Class<?>[] {vendorType},
                new VendorFileConnection(root, url));
    }

    /** "file:///c/a.txt" or "file://localhost/c/a.txt" gives "c/a.txt". */
    private static String pathOf(String url) throws IOException {
        String rest = url.substring("file://".length());
        String path = rest.substring(rest.indexOf('/') + 1);
        if (("/" + path + "/").contains("/../")) {
            throw new IOException("no '..' in file URLs: " + url);
        }
        return path;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        File file = new File(root, path);
        try {
            switch (method.getName()) {
            case "exists":
                return file.exists();
            case "isDirectory":
                return file.isDirectory();
            case "isHidden":
                return file.isHidden();
            case "canWrite":
                return file.canWrite();
            case "lastModified":
                return file.lastModified();
            case "availableSize":
                return root.getUsableSpace();
            case "totalSize":
                return root.getTotalSpace();
            case "fileSize":
                if (!file.isFile()) {
                    throw new IOException("not a file: " + path);
                }
                return file.length();
            case "directorySize":
                if (!file.isDirectory()) {
                    throw new IOException("not a folder: " + path);
                }
                return size(file, (Boolean) args[0]);
            case "list": // list() is com.motorola.io's
                return args == null ? listPaths(file) : listNames(file, (String) args[0], (Boolean) args[1]);
            case "create":
                return done(method, !path.endsWith("/") && file.createNewFile(), "create");
            case "mkdir":
                return done(method, file.mkdir(), "mkdir");
            case "delete":
                return done(method, file.delete(), "delete");
            case "rename":
                return rename(method, file, (String) args[0]);
            case "setHidden":
                return null; // nothing to set on this host: isHidden follows the name (".name")
            case "setWritable":
            case "setWriteable":
                file.setWritable((Boolean) args[0]);
                return null;
            case "openInputStream":
                return new FileInputStream(file);
            case "openDataInputStream":
                return new DataInputStream(new FileInputStream(file));
            case "openOutputStream":
                return output(file, args == null ? 0 : (Long) args[0]);
            case "openDataOutputStream":
                return new DataOutputStream(output(file, 0));
            case "close":
                // Closing does nothing in this stub, so every other method keeps working on the
                // file afterwards. On a JSR-75 FileConnection, calls made after close() throw
                // ConnectionClosedException.
                return null;
            case "toString":
                return "file:///" + path;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                throw new UnsupportedOperationException(method.toString());
            }
        } catch (IOException e) {
            return failed(method, e);
        }
    }

    /** Throws where the API method declares IOException, else gives its failure value. */
    private static Object failed(Method method, IOException e) throws IOException {
        if (Arrays.asList(method.getExceptionTypes()).contains(IOException.class)) {
            throw e;
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == long.class) {
            return -1L;
        }
        return type.isArray() ? new String[0] : null;
    }

    /** Methods that report a boolean give it; the JSR-75-shaped void ones throw on failure. */
    private Object done(Method method, boolean ok, String what) throws IOException {
        if (method.getReturnType() == boolean.class) {
            return ok;
        }
        if (!ok) {
            throw new IOException(what + " failed: " + path);
        }
        return null;
    }

    /** A bare new name (JSR-75 style), or a full "file:///..." URL (com.motorola.io). */
    private Object rename(Method method, File file, String to) throws IOException {
        String target;
        if (to.startsWith("file:")) {
            target = pathOf(to);
        } else {
            // In this stub, a bare name that holds '/' moves the entry into another folder below
            // the root. JSR-75's rename throws IllegalArgumentException for a new name that
            // contains a path.
            String self = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            target = self.substring(0, self.lastIndexOf('/') + 1) + to;
        }
        File dest = new File(root, target);
        boolean ok = !dest.exists() && file.renameTo(dest);
        if (ok) {
            path = dest.isDirectory() && !target.endsWith("/") ? target + "/" : target;
        }
        return done(method, ok, "rename to " + to);
    }

    /** Names, folders ending in '/'; filter may hold '*'. */
    private static Object listNames(File dir, String filter, boolean hidden) throws IOException {
        Pattern pattern = Pattern.compile(Pattern.quote(filter == null ? "*" : filter).replace("*", "\\E.*\\Q"));
        Vector<String> names = new Vector<String>();
        for (File entry : entries(dir)) {
            if ((hidden || !entry.isHidden()) && pattern.matcher(entry.getName()).matches()) {
                names.addElement(entry.getName() + (entry.isDirectory() ? "/" : ""));
            }
        }
        return names.elements();
    }

    /** com.motorola.io: absolute paths without the scheme, "/c/dir/", "/c/dir/a.txt". */
    private Object listPaths(File dir) throws IOException {
        String prefix = "/" + path + (path.length() == 0 || path.endsWith("/") ? "" : "/");
        File[] entries = entries(dir);
        String[] paths = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            paths[i] = prefix + entries[i].getName() + (entries[i].isDirectory() ? "/" : "");
        }
        return paths;
    }

    private static File[] entries(File dir) throws IOException {
        File[] entries = dir.listFiles();
        if (entries == null) {
            throw new IOException("not a folder: " + dir);
        }
        Arrays.sort(entries);
        return entries;
    }

    private static long size(File dir, boolean deep) {
        long total = 0;
        for (File entry : dir.listFiles()) {
            total += entry.isFile() ? entry.length() : deep ? size(entry, true) : 0;
        }
        return total;
    }

    /** As in JSR-75: the file must exist, writing starts at the offset and does not cut the file. */
    private static OutputStream output(File file, long offset) throws IOException {
        if (!file.isFile()) {
            throw new IOException("no such file: " + file);
        }
        final RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.seek(Math.min(offset, out.length()));
        return new OutputStream() {
            public void write(int b) throws IOException {
                out.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                out.close();
            }
        };
    }
}
