import java.util.Enumeration;
import java.util.Vector;

/**
 * The file manager: lists the folders and files of the current storage as a page of the active
 * view, and opens what the user picks.
 */
public final class FileBrowser {
    public int mode;
    public String selectedName;
    /** The bytes of the file being opened, until the viewer has them. */
    public byte[] content;

    public void refresh() {
    }

    public void open(String url) {
    }

    public void readFileText() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    /** True for a file path, false for a folder path (one that ends in '/'). */
    public static boolean isSafeName(String path) {
        return path != null && !ByteCollector.endsWith(path, '/');
    }

    /** The names in order, each with the prefix in front. */
    public static String[] prefixAll(Enumeration names, String prefix) {
        Vector v = new Vector();
        while (names.hasMoreElements())
            v.addElement(prefix + names.nextElement());
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }
}
