/*
 * Holds the application's global state as static fields and builds each helper object the first
 * time a command needs it: the options screen, download task, file browser, file store and
 * bookmark exporter. Each of these is created at most once, and System.gc() runs before most first
 * constructions. Commands go through these shared objects, and screens are switched through
 * mainCanvas.display, so mainCanvas must be set before showScreen, showAlert or confirmExit run.
 * parseWml walks a tagged byte stream of page data into text chunks or label/value pairs. The
 * remaining helpers lower-case text and sort name lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class AppContext {


    public static int fileBrowserMode;
    public static int bytesReceived = 0;
    public static int bytesSent = 0;
    public static int deviceType;
    public static int platformMode;
    public static boolean busy;
    public static boolean running = true;
    public static Vector historyList = new Vector(0);
    public static Vector pageList = new Vector(0);
    public static String storageFolder = "";
    public static String pageLink = "";
    public static String searchText = "";
    public static String homeUrl = "";
    public static String lastUrl = "";
    public static boolean debugMode = false;
    public static boolean wrapLines = true;
    public static boolean downloading = false;
    public static boolean sessionOpen = false;
    public static boolean historyChanged = false;
    public static int maxRecentPages = 30;
    public static boolean autoLoad = true;
    public static boolean exiting = false;
    /**
     * These helpers are created on first use by the init and open methods below and then kept for
     * the rest of the run.
     */
    public static BaseScreen mainCanvas; public static OptionsScreen optionsScreen; public static DownloadTask downloadTask; public static FileBrowser fileBrowser;
    public static FileBackend fileStore; public static BookmarkExporter bookmarkExporter; public static String statusText = "";
    public static boolean verbose; public static String []serverAddresses = { "203.0.113.10:80" };
    public static String userAgent = ""; public static long startTime;
    public static boolean hasError = false, showImages = true, showInsertCommands = true;
    public static boolean initialCaps = true, soundEnabled = true, showCharCount = true;
    public static int textMaxSize = 1024; public static int textPageSize = 1024;
    public static Vector cookies; 
    public static boolean paused;
    public static boolean showPasteCommand = true;
    public static boolean showClearCommand = false;
    public static boolean closing = false;
    public static int errorCount;
    public static boolean showLinks;
    public static boolean keepAlive;
    public static boolean checkRegistration = true;
    public static boolean resumeDownload;
    public static boolean fullMode = true, hasMenu = true, hasZoom = true, hasThumbs = true;
    public static int language;
    public static boolean openFlag;
    public static boolean mediaFullscreen;
    public static boolean pendingSave, pendingLoad;

    public static void initOptionsScreen()
    {
        if (optionsScreen == null)
        {
            System.gc();
            optionsScreen = new OptionsScreen();
        }
    }

    public static void initDownloadTask()
    {
        if (downloadTask == null)
        {
            System.gc();
            downloadTask = new DownloadTask();
        }
    }

    /**
     * The canvas's download command: downloads url (host.pendingTarget or the task's currentUrl)
     * into the storage folder, or with info only shows the file's information.
     */
    public static void startDownload(String url, boolean info)
    {
        initDownloadTask();
        downloadTask.url = url;
        // downloadMode is the inverse of info, so info=true only shows the file's details.
        downloadTask.downloadMode = !info;
        // The target path is storageFolder followed by the URL's name as ByteCollector.baseName
        // and stripQuery produce it, so storageFolder needs its own trailing separator.
        downloadTask.startDownload(storageFolder + ByteCollector.stripQuery(ByteCollector.baseName(url)));
    }

    /** The canvas's command that lists the download history. */
    public static void showDownloads()
    {
        initDownloadTask();
        downloadTask.showHistory();
    }

    /**
     * Steps of the tool screens: 10 and 11 move the chosen row of the colour list down and up
     * (round), 12 opens the chosen image (Resources.thumbnailIndex) of mainCanvas.openedDocument
     * in the image viewer once openFlag is set. 7 and 8, Up and Down of the address box, change
     * nothing: a MIDP TextBox has no caret to move.
     */
    public static void navigate(int step)
    {
        if ((step == 10 || step == 11) && optionsScreen != null && optionsScreen.colorList != null)
        {
            javax.microedition.lcdui.List list = optionsScreen.colorList;
            int n = list.size();
            if (n > 0)
                list.setSelectedIndex((list.getSelectedIndex() + (step == 10 ? 1 : n - 1)) % n, true);
        }
        else if (step == 12 && openFlag)
        {
            // The flag is cleared before the range check, so a request with no page or an
            // out-of-range index is used up without opening anything.
            openFlag = false;
            Page page = mainCanvas.openedDocument;
            int i = Resources.thumbnailIndex;
            if (page != null && page.imageData != null && i >= 0 && i < page.imageData.size())
                showScreen(new MediaScreen((byte[]) page.imageData.elementAt(i), null, mediaFullscreen));
        }
    }

    public static void openFileBrowser(int mode)
    {
        if (fileBrowser == null)
        {
            System.gc();
            fileBrowser = new FileBrowser();
        }

        // The file store is made before refresh runs. initFileStore throws an Error for an unknown
        // platformMode, and catch (Exception) blocks do not stop an Error.
        initFileStore();        
        // The browser mode and fileBrowserMode are kept equal.
        fileBrowser.mode = fileBrowserMode = mode;
        fileBrowser.refresh();
    }

    public static void initFileStore()
    {
        if (fileStore == null)
        {
            // platformMode picks one of five store implementations. The store is never replaced
            // afterwards, even if platformMode changes later.
            switch(platformMode)
            {
            case 1:
                fileStore = new MotorolaFileStore();
                break;

            case 2:
                fileStore = new FileHandle();
                break;

            case 3:
                fileStore = new JsrFileStore();
                break;

            case 4:
                fileStore = new RmsFileConnection();
                break;

            case 5:
                fileStore = new MidpFileStore();
                break;

            default: break;
            }
        }
        if (fileStore == null) throw new Error(" FileSystem failure");
    }

    public static void initBookmarkExporter()
    {
        if (bookmarkExporter == null)
        {
            System.gc();
            // The exporter is created once, with the file browser; when no openFileBrowser has made it
            // yet (links copied before the file manager was opened), it is made here.
            if (fileBrowser == null) fileBrowser = new FileBrowser();
            // The exporter keeps the FileBrowser instance that exists at this moment, which is the
            // same one openFileBrowser reuses.
            bookmarkExporter = new BookmarkExporter(fileBrowser);
        }
    }

    public static void startBookmarkImport()
    {
        // Nothing happens when Resources.bookmarkStack is null. Otherwise the browser is opened in
        // mode 3 before the exporter is made, so both share that browser.
        if (Resources.bookmarkStack != null)
        {
            openFileBrowser(3);
            initBookmarkExporter();
        }
    }

    public static void showPageLinks()
    {
        initBookmarkExporter();
        bookmarkExporter.loadEntries();
    }

    public static void openFileManager()
    {
        // Mode 4 is the plain file manager, while mode 3 is used for bookmark import.
        openFileBrowser(4);
        initBookmarkExporter();
    }

    public static void showScreen(Displayable screen)
    {
        // A null screen means a return to the main canvas.
        if (screen == null)
            screen = mainCanvas;

        // When the screen is already current, it is repainted instead of being set again.
        if (mainCanvas.display.getCurrent() != screen)
            mainCanvas.display.setCurrent(screen);
        else
            mainCanvas.repaint();

        // Any Canvas, not only mainCanvas, triggers mainCanvas.onShown. Canvases refresh the
        // backlight settings, and other screens only keep the light on.
        if ((screen instanceof Canvas))
        {
            mainCanvas.onShown();
            if (BaseScreen.keepBacklight)
                DisplaySettings.refresh();
        }
        else if (BaseScreen.keepBacklight)
            DisplaySettings.keepLit();
    }

    public static void showAlert(String title, String message, Displayable returnTo)
    {
        // A null message shows nothing and leaves the current screen in place.
        if (message == null)
            return;

        Alert dialog = new Alert(title, message, null, AlertType.INFO);
        // The alert stays until dismissed and returnTo is shown afterwards.
        dialog.setTimeout(Alert.FOREVER);
        // returnTo must be non-null and must not itself be an Alert, as Display.setCurrent(Alert,
        // Displayable) requires.
        mainCanvas.display.setCurrent(dialog, returnTo);
        if (BaseScreen.keepBacklight)
            DisplaySettings.keepLit();
    }

    public static String getHomeUrl(boolean addHttp)
    {
        try
        {
            String url;
            if ((url = homeUrl) == null || url.length() == 0 || Page.isBlankUrl(url))
                return "http://";

            if (addHttp)
                return Page.normalizeUrl(url);
            return url;
        }
        catch (Exception ignore) { return null; }
    }

    public static void openExternalUrl()
    {
        try
        {
            String url;
            if ((url = getHomeUrl(true)) == null || url.equals("http://"))
                return;

            mainCanvas.midlet.platformRequest(url);
        }
        catch (SecurityException e) { mainCanvas.showMessage(Resources.getString(43)); }
        catch (Exception ignore) { }
    }

    public static void fetchHomeUrl()
    {
        try
        {
            // When idle, this only stores the URL in the task and starts no transfer. During a
            // download, it switches the running task to display mode 0 and forces its progress
            // display on.
            if (!downloading)
            {
                initDownloadTask();
                String url;
                if ((url = getHomeUrl(true)) == null) return;
                downloadTask.currentUrl = url;
            }
            else
            {
                DownloadTask.progressAlways = true;
                downloadTask.setDisplayMode(0);
            }
        }
        catch (Exception ignore) { }
    }

    public static void confirmExit(boolean about)
    {
        System.gc();
        // exiting is set before the confirmation page loads, so handlers of that page see the exit
        // state. Label 53 is loaded for the about case and label 55 otherwise.
        exiting = true;
        mainCanvas.activeView.loadPage(Resources.getLabel(about ? 53 : 55),
                                      false, false, null, null);
        showScreen(mainCanvas);
    }

    public static void readFileText()
    {
        // fileBrowser must already exist, made by openFileBrowser or initBookmarkExporter.
        fileBrowser.readFileText();
    }
    
    /*
     * Walks the encoded page data from the given offset and collects either
     * plain text chunks or label/value pairs.
     */
    public static Vector parseWml(int offset, byte []wmlData, boolean textOnly,
                                         int maxChunkSize, String searchString, boolean strict)
    {
        // Each byte read is a tag character. Most tags only skip a fixed number of operand bytes,
        // and unknown bytes are skipped one at a time. Any Throwable, including reading past the
        // end of wmlData, ends the walk and returns what was gathered so far.
        Vector chunks = new Vector(1);
        try {
        int chunkSize = 0;
        int index = offset;
        int count = wmlData.length;
        // Decoded text goes into this 512-char buffer, so a longer text ends the walk through the
        // Throwable catch.
        char name[] = new char[512];
        String pair[] = new String[]{ "", "" };
        char c;
        boolean needSpace = false;
        String link = "";
        do
        {
            switch(c = (char) wmlData[index++])
            {
            case 'h':
                index += 2;
                break;

            case 'c': case 'i': case 's': case 'x':
            case 'p': case 'r': case 'u':
                index += 2;
                break;

            case 'J':
                index += 4;
                break;

            case 'z':
                index += 2;
                break;

            case 'y':
                index += 2;
                break;

            // Layout after 'T': one skipped byte, a 2-byte length L, then L bytes of UTF-8.
            case 'T':
                index++;
                short nameLength = Resources.readShortAt(wmlData, index);
                index += 2;
                int actualLength = Resources.decodeUtf8(wmlData, index, nameLength, name, 0);                
                index += nameLength;
                String text = new String(name, 0, actualLength);
                if (textOnly)
                {
                    // searchString is used as given, so a non-strict search only matches if it is
                    // already lower case.
                    if (searchString != null) // check if we contain word and stop processing...
                    {
                        text = strict ? text : toLowerCase(text);
                        if (text.indexOf(searchString) != -1)
                        {
                            chunks = new Vector();
                            // The hit is the offset one past the 'T' byte. For 'T' at 100, the
                            // text starts at 104 and "101" is returned as the only element.
                            chunks.addElement(String.valueOf(index - nameLength - 3));
                            return chunks;
                        }
                        break;
                    }

                    // In text mode, each text gets a trailing space, and chunkSize counts only the
                    // text characters toward maxChunkSize.
                    chunks.addElement(text + ' ');
                    chunkSize += text.length();
                    break;
                }
                // Outside text mode, text is ignored until a 'W', 'L' or 'm' tag has set a label.
                if (pair[0].length() == 0) break;
                // The first text becomes the value, and its trimmed form is remembered in link. A
                // second text is appended after it, and the finished pair is emitted. After that,
                // needSpace stays true and pair[0] is empty, so further texts are skipped until
                // the next label tag.
                if (needSpace)
                    text = link + ' ' + text;
                else link = text.trim();
                pair[1] = text;
                if (!needSpace)
                    needSpace = true;
                else
                {
                    chunks.addElement(pair);
                    // A non-zero offset asks for a single entry, so the walk stops at the first
                    // completed pair.
                    if (offset != 0) return chunks;
                    pair = new String[]{ "", "" };
                }
                break;

            case 'I': case 'K':
                index += 3;
                index += 4;
                if (c != 'I') break;
                // Besides its 7 fixed bytes, 'I' carries two length-prefixed strings, which are
                // skipped unread.
                int altLength = Resources.readShortAt(wmlData, index);
                index += 2;
                index += altLength;
                int srcLength = Resources.readShortAt(wmlData, index);
                index += 2;
                index += srcLength;
                break;

            case 'P': case 'W': case 'L': case 'm':
                // A new label tag first flushes a pending pair, even one whose value is still
                // empty.
                if (!textOnly && pair[0].length() > 0)
                {
                    chunks.addElement(pair);
                    if (offset != 0) return chunks;
                    pair = new String[]{ "", "" };
                }
                if (needSpace && offset != 0) return chunks;
                needSpace = false;
                short length = Resources.readShortAt(wmlData, index);
                actualLength = Resources.decodeUtf8(wmlData, index + 2, length, name, 0);
                // 'P' is read and skipped like the others but never sets a label.
                if (!textOnly && c != 'P')
                    pair[0] = new String(name, 0, actualLength);
                // The field is a 2-byte length followed by that many bytes, so the index moves by
                // length+2.
                index += Resources.readShortAt(wmlData, index) + 2;
                break;

            case 'R': case 'O':
                index += 2;
                break;

            case 'D':
                if (showLinks && textOnly)
                {
                    chunks.addElement("\n");
                    chunkSize++;
                }
                index += 2;
                break;

            case 'B':
                if (textOnly)
                {
                    chunks.addElement("\n");
                    chunkSize++;
                }
                // 'B' emits the pending pair only when both label and value are non-empty.
                // Otherwise the pair stays pending.
                if (!textOnly && pair[0].length() > 0 &&
                    pair[1].length() > 0)
                {
                    chunks.addElement(pair);
                    pair = new String[]{ "", "" };
                }
                if (needSpace)
                    if (offset != 0)
                        return chunks;
                needSpace = false;
                break;

            // 'Q' ends the walk at once, even before maxChunkSize is reached.
            case 'Q':
                if (!textOnly && pair[0].length() > 0 &&
                    pair[1].length() > 0)
                {
                    chunks.addElement(pair);
                }
                return chunks;

            case 'Y':
                index++;
                break;

            case 'F':
                // 'F' skips its 2-byte length, that many bytes and one more byte.
                index += Resources.readShortAt(wmlData, index) + 2 + 1;
                break;

            default:
                break;
            }
        } while (index < count && chunkSize < maxChunkSize);
        } catch (Throwable e) { System.gc(); }
        return chunks;
    }

    public static String toLowerCase(String s)
    {
        int length = s.length();
        for (int n = 0; n < length; n++)
        {
            char ch = s.charAt(n);
            // The same String is returned when no character changes. A copy is made only from the
            // first character that does change. For "abC", the copy keeps "ab" and lowers the
            // rest, giving "abc".
            if (ch == lowerChar(ch))
                continue;

            char[] lower = new char[s.length()];
            System.arraycopy(s.toCharArray(), 0, lower, 0, n);
            length = lower.length;
            for ( ; n < length; n++)
                lower[n] = lowerChar(s.charAt(n));

            return new String(lower, 0, s.length());
        }
        return s;
    }

    public static char lowerChar(char ch)
    {
        // The mapped ranges are A-Z, U+00C0-U+00D6, U+00D8-U+00DE and U+0400-U+042F. U+00D7 sits
        // in the gap and is left unchanged.
        if (ch >= 'A' && ch <= 'Z' || ch >= '\u00C0' && ch <= '\u00D6' ||
            ch >= '\u00D8' && ch <= '\u00DE' || ch >= '\u0400' && ch <= '\u042F') {
            if (ch <= 'Z' || ch >= '\u0410' && ch <= '\u042F')
                return (char) (ch + 0x20);
            // U+0400-U+040F map 0x50 higher, so U+0401 becomes U+0451. The other mapped ranges map
            // 0x20 higher, so U+0410 becomes U+0430.
            if (ch >= '\u0400' && ch < '\u0410')
                return (char) (ch + 0x50);
            return (char) (ch + 0x20);
        }
        return ch;
    }

    /*
     * Bubble-sorts a vector of string pairs by their second element,
     * entries ending with '/' first.
     */
    public static void sortByName(Vector v, int from, int to)
    {
        // Elements must be Object[] with a String at index 1, and the range is from inclusive to
        // to exclusive. A swap happens only on a result of exactly 1, so equal names keep their
        // order. Each pass shortens the scanned range by one, as the largest item has moved to its
        // end.
        for (int m = from; m < to; m++)
            for (int n = from; n < to - (m - from) - 1; n++)
                if (compareNames(
                    toLowerCase((String) ((Object[]) v.elementAt(n))[1]),
                    toLowerCase((String) ((Object[]) v.elementAt(n + 1))[1])) == 1)
                {
                    Object s = v.elementAt(n);
                    v.setElementAt(v.elementAt(n + 1), n);
                    v.setElementAt(s, n + 1);
                }
    }

    private static int compareNames(String s1, String s2)
    {
        // A null name compares equal to anything, so it is never moved.
        if (s1 == null || s2 == null)
            return 0;
        else if (!ByteCollector.endsWith(s1, '/') && ByteCollector.endsWith(s2, '/'))
            return 1;
        else if (ByteCollector.endsWith(s1, '/') && !ByteCollector.endsWith(s2, '/'))
            return -1;

        char char1[] = s1.toCharArray();
        char char2[] = s2.toCharArray();
        int len1 = char1.length;
        int len2 = char2.length;
        int limit = Math.min(len1, len2);
        for (int i = 0; i < limit; i++)
        {
            char c1 = char1[i];
            char c2 = char2[i];
            // U+0451 is compared as U+0435, so it sorts together with that letter instead of after
            // the whole alphabet. Names arrive already lower-cased, so U+0401 is covered too.
            if (c1 == '\u0451')
                c1 = '\u0435';
            if (c2 == '\u0451')
                c2 = '\u0435';
            if (c1 > c2)
                return 1;
            if (c1 < c2)
                return -1;
        }
        // When one name is a prefix of the other, the shorter one sorts first.
        if (len1 > len2)
            return 1;
        if (len1 < len2)
            return -1;
        else
            return 0;
    }

    public static boolean clampTextSize()
    {
        boolean clamped = false;
        // The box is built and discarded. Only the static InputBox.lastMaxSize it leaves behind is
        // read afterwards.
        new InputBox("", "", textMaxSize, textPageSize, TextField.ANY);
        if (textMaxSize > InputBox.lastMaxSize)
        {
            textMaxSize = InputBox.lastMaxSize;
            clamped = true;
        }
        // The page size never exceeds the maximum. If textMaxSize is 1024 and lastMaxSize is 500,
        // both sizes become 500 and true is returned.
        if (textPageSize > textMaxSize)
        {
            textPageSize = textMaxSize;
            clamped = true;
        }
        return clamped;
    }
}
