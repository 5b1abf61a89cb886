import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The file manager: lists the folders and files of the current storage as a page of the active
 * view, and opens what the user picks. The current folder is AppContext.storageFolder ("c/", "RMS:/",
 * "c/music/"; "" lists the storage roots), the folder the exporter and downloads use too. A listing
 * is the page "file:///" + folder; its links are the addresses of its entries, a folder's ending
 * in '/'. Mode (AppContext.openFileBrowser): 3 a file opened is imported as bookmarks, 4 and 16 browse.
 */
public final class FileBrowser {
    public int mode;
    /** The name (in the current folder) of the file opened last: the file a bookmark import reads. */
    public String selectedName;
    /** The bytes of the file being opened, until the viewer has them. */
    public byte[] content;
    private String filePath;

    /** Lists the current folder in the active view. */
    public void refresh() {
        AppContext.mainCanvas.activeView.loadPage("file:///" + AppContext.storageFolder, true, false, null, null);
    }

    /** Writes the listing of the folder of url (file:///folder/) into the page, as the page server would answer it. */
    public void list(Page page, String url) throws IOException {
        String folder = AppContext.storageFolder = url.substring(8);
        String[] names;
        if (folder.length() == 0) {
            names = AppContext.fileStore.listRoots();
        } else {
            AppContext.fileStore.setPath('/' + folder);
            names = AppContext.fileStore.listFiles();
        }
        Vector entries = new Vector();
        // A null array or a null name adds nothing, so a folder that cannot be read lists only its
        // ".." entry.
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i] != null) entries.addElement(new Object[] { null, names[i] });
        // Sorted before ".." is put in, so ".." always stays first.
        AppContext.sortByName(entries, 0, entries.size());
        if (folder.length() > 0)
            entries.insertElementAt(new Object[] { ByteCollector.parentPath(folder.substring(0, folder.length() - 1)), ".." }, 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header: a leading 1, fourteen zero shorts and the page address, as the page server's
        // answer begins.
        out.writeByte(1);
        for (int i = 0; i < 14; i++) out.writeShort(0);
        out.writeUTF(url);
        // The 'N' tag gives the page its title: the folder with a leading '/'.
        out.writeByte('N');
        out.writeUTF('/' + folder);
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            String name = (String) entry[1];
            // Each entry is one link (L to E) with its name as text, then a line break (B), so
            // there is one entry per line.
            out.writeByte('L');
            out.writeUTF("file:///" + (entry[0] != null ? entry[0] : folder + name));
            out.writeByte('T');
            out.writeUTF(name);
            out.writeByte('E');
            out.writeByte('B');
        }
        out.writeByte('Q');
        // A local listing is kept out of the page cache (see Page.show).
        page.isLocalFile = true;
        page.source = new ByteCollector();
        page.source.open();
        page.source.writeBytes(bytes.toByteArray());
    }

    /** Enters the folder of a listing link, or opens its file: image viewer, audio player or text view. */
    public void open(String url) {
        String path = url.substring(8);
        // An empty path lists the roots. A path ending in '/' is a folder.
        if (path.length() == 0 || !isFilePath(path)) {
            AppContext.storageFolder = path;
            refresh();
            return;
        }
        selectedName = ByteCollector.baseName(path);
        // The leading '/' gives the same form that list passes to setPath.
        filePath = '/' + path;
        // In mode 3 every file goes to the bookmark import, whatever its type.
        if (mode == 3) {
            AppContext.initBookmarkExporter();
            AppContext.bookmarkExporter.startTask(28);
        } else if (hasType(path, " .png .jpg .jpeg .gif ")) {
            AppContext.fileStore.setPath(filePath);
            content = AppContext.fileStore.readAllBytes();
            AppContext.showScreen(new MediaScreen(content, null, false));
        } else if (hasType(path, " .wav .wave .mid .midi .mp3 .amr ")) {
            AppContext.mainCanvas.music = new MediaScreen(false, "file://" + filePath);
        } else {
            readFileText();
            AppContext.initOptionsScreen();
            AppContext.optionsScreen.reloadText(false, true);
        }
    }

    /**
     * True when the text from the last '.' on, in any case, is one of the space-separated types.
     * The spaces keep ".mp" from matching ".mp3". "c/A.JPG" is looked up as " .jpg ". A path with
     * no dot gives false.
     */
    private static boolean hasType(String path, String types) {
        path = AppContext.toLowerCase(path);
        int dot = path.lastIndexOf('.');
        return dot >= 0 && types.indexOf(' ' + path.substring(dot) + ' ') >= 0;
    }

    /** Reads the file opened last into Page.rawText (UTF-8) for the text view. */
    public void readFileText() {
        AppContext.fileStore.setPath(filePath);
        byte[] data = AppContext.fileStore.readAllBytes();
        // A file that cannot be read shows as empty text.
        if (data == null) data = new byte[0];
        // UTF-8 gives at most one char per byte, so the byte count is enough. The text is then cut
        // to the decoded count.
        char[] chars = new char[data.length];
        Page.rawText = new char[Resources.decodeUtf8(data, 0, data.length, chars, 0)];
        System.arraycopy(chars, 0, Page.rawText, 0, Page.rawText.length);
    }

    /** The exporter's task ended well: the listing shows the folder again. */
    public void onSuccess() {
        refresh();
    }

    /** The exporter's task failed or was refused. */
    public void onFailure() {
        AppContext.mainCanvas.showMessage(Resources.getString(188));
    }

    /** True for a file path, false for a folder path (one that ends in '/'). */
    public static boolean isFilePath(String path) {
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
