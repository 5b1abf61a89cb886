import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One page of a view. It asks the page server for its URL, keeps the server's answer and turns it
 * into the tag stream, line tables and link tables that the view paints and walks, and reports each
 * step to the view through state and view.onPageEvent.
 */
public final class Page implements Runnable {
    public static boolean expired;
    public static boolean forceReload;
    /** Title of the text view. */
    public static String textViewTitle;
    /** The text of a text file opened in the file manager. */
    public static char[] rawText;
    private static final int[] PALETTE = { 0xffffff, 0x000000, 0x0000cc, 0x808080, 0xcc0000, 0x008000, 0xe8e8e8, 0xffffcc };

    public BaseScreen screen;
    public Resources view;
    private String url;
    private String referrer;
    private String postData;
    public String pageAddress;
    public String referrerUrl;
    public String title;
    public String statusText = "";
    public String contentType;
    public String contentEncoding;
    public int state;
    public boolean cancelled;
    public boolean storeInHistory;
    public boolean protectedLoad;
    public boolean reloadRequired;
    public boolean forceWrite;
    public boolean isLocalFile;
    public boolean isSettingsPage;
    public boolean noReturn;
    public boolean listMode;
    public boolean dragSelects;
    public boolean keepBackground;
    public boolean compactFonts;
    public boolean wrapNavigation;
    public int pageType;
    public int anchorLine;
    public int paintStart;
    public int popupOffset;
    public int selectionTextColor = 0xffffff;
    public Object[] historyRecord;
    public Object[] recordData;
    public Object cacheKey;
    public int cacheIndex = -1;
    public Page pendingSave;
    public Vector log = new Vector();
    /** The page server's answer, kept so the page can be laid out again or cached. */
    public ByteCollector source;

    public byte[] content;
    public int lineCount;
    public int[] lineStarts;
    public int[] lineOffsets;
    public int[] lineHeights;
    public int[] lineIndents;
    public int contentWidth;
    public int contentHeight;
    public int[] linkStarts;
    public int[] linkEnds;
    public int[] linkFirstLines;
    public int[] linkLastLines;
    public FieldListener[] fields;
    public FontSpec[] fonts;
    public Image[] images;
    public int imageCount;
    /** The encoded bytes of each image of images (byte[]), for the image viewer. */
    public Vector imageData;

    private HttpConnection connection;
    private InputStream input;

    public Page(BaseScreen screen, Resources view, String url, String referrer, String postData) {
        this.screen = screen;
        this.view = view;
        this.url = url;
        this.pageAddress = url;
        this.referrer = referrer;
        this.referrerUrl = referrer;
        this.postData = postData;
        // Both records start out holding only the address.
        historyRecord = new Object[] { url, null, null, null, url };
        recordData = new Object[] { url, url };
    }

    public static boolean isInternal(String url) {
        if (url == null) return false;
        // True only for an exact match with one of labels 0 to 130.
        for (int i = 0; i < 131; i++)
            if (url.equals(Resources.getLabel(i))) return true;
        return false;
    }

    public static boolean isBlankUrl(String url) {
        return url == null || url.trim().length() == 0 || url.equals("http://");
    }

    /** A URL without a scheme gets "http://" in front. */
    public static String normalizeUrl(String url) {
        if (url == null) return null;
        url = url.trim();
        if (url.length() == 0 || url.charAt(0) == '#' || url.indexOf("://") > 0 || url.startsWith("javascript:") || url.startsWith("mailto:") || url.startsWith("tel:"))
            return url;
        return "http://" + url;
    }

    /** The URL as a cache key: scheme and host lower case, without a fragment. */
    public static String normalize(String url) {
        if (url == null) return null;
        int hash = url.indexOf('#');
        if (hash >= 0) url = url.substring(0, hash);
        int host = url.indexOf("://");
        int path = host < 0 ? -1 : url.indexOf('/', host + 3);
        if (path < 0) path = url.length();
        return AppContext.toLowerCase(url.substring(0, path)) + url.substring(path);
    }

    /** The address of url seen from base. */
    public static String resolve(String base, String url) {
        // Absolute, javascript: and file: addresses come back unchanged, as does a null on either
        // side.
        if (url == null || base == null || url.indexOf("://") > 0 || url.startsWith("javascript:") || url.startsWith("file:")) return url;
        int hostEnd = base.indexOf('/', base.indexOf("://") + 3);
        if (url.startsWith("/")) return (hostEnd < 0 ? base : base.substring(0, hostEnd)) + url;
        if (url.startsWith("?")) return (base.indexOf('?') < 0 ? base : base.substring(0, base.indexOf('?'))) + url;
        int slash = base.lastIndexOf('/');
        return (hostEnd < 0 || slash < hostEnd ? base + '/' : base.substring(0, slash + 1)) + url;
    }

    /** The colour of a colour index sent by the page server. */
    public static int colorAt(short index) {
        // Indices 0 to 7 pick from the palette. Any other value is taken as its low 24 bits, so 8
        // gives 0x000008 and -1 gives white.
        return index >= 0 && index < PALETTE.length ? PALETTE[index] : index & 0xffffff;
    }

    /** True when the bookmark list shows no header row, so a row is an entry index. */
    public static boolean rowIsEntryIndex() {
        return false;
    }

    /** Saves the page cache index. */
    public static void flushAll() {
        if (AppContext.mainCanvas != null && AppContext.mainCanvas.prefs != null)
            AppContext.mainCanvas.prefs.flush();
    }

    public final String getUrl() {
        return url;
    }

    public final String getUrl(boolean forHistory) {
        return url;
    }

    public final String getPostData() {
        return postData;
    }

    public final String getLabel() {
        return title != null ? title : url;
    }

    public final String readText() {
        return getLabel();
    }

    public final String getPageId() {
        return url;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getStatusText() {
        return statusText;
    }

    public final boolean isBusy() {
        // States 1 to 7 are loading. A cancelled page is never busy.
        return state > 0 && state < 8 && !cancelled;
    }

    /** The whole answer has arrived: from state 5 on (the view takes the page at 5). */
    public final boolean isComplete() {
        return state == 5 || state == 8 || state == 10;
    }

    public final boolean isLocked() {
        return isBusy();
    }

    public final void setState(int state) {
        this.state = state;
        // a failed page ends the loading state too (the view only shows the failure message)
        if (state == 9 && screen != null) screen.stopLoading();
        // The view's probe page changes state without telling the view.
        if (view != null && view.probePage != this) view.onPageEvent(this);
    }

    public final void setPopupOffset(int offset) {
        popupOffset = offset;
    }

    /** Loads the page on its own thread; the view hears of each step. */
    public final void load(boolean reload) {
        reloadRequired = false;
        // forceReload applies to one load only and is cleared here.
        forceWrite = reload || forceReload;
        forceReload = false;
        if (url == null) {
            // an internal page whose address is hidden: nothing is asked for, the view keeps its
            // page and its history, and the status line says that the page cannot be opened
            view.targetHistoryPos = view.historyPos;
            view.navigatingHistory = false;
            setState(9);
            return;
        }
        // The request runs in run() on a new thread, so load returns at once.
        new Thread(this).start();
    }

    public final void run() {
        try {
            setState(1);
            // A folder of the phone's storage: the file manager lists it (FileBrowser.list).
            if (url != null && url.startsWith("file:///") && AppContext.fileBrowser != null) {
                AppContext.fileBrowser.list(this, url);
                show();
                return;
            }
            request(url, forceWrite, true, Resources.proxyUrl);
            if (cancelled) return;
            setState(3);
            source = new ByteCollector();
            source.open();
            byte[] buf = new byte[512];
            int n;
            // cancelled is checked after each read, so a stop ends the loop at the next 512-byte
            // chunk at the latest.
            while ((n = input.read(buf, 0, buf.length)) != -1 && !cancelled)
                for (int i = 0; i < n; i++) source.writeByte(buf[i]);
            close();
            if (cancelled) return;
            show();
        } catch (Throwable t) {
            close();
            // A stopped page reports nothing more, not even a failure the stop caused.
            if (cancelled) return;
            // Keeps the status that request set (the server's status or the connection error). The
            // exception text is used only when there is none.
            if (statusText.length() == 0) statusText = t.toString();
            setState(9);
        }
    }

    /** Builds the page from its stored answer and hands it to the view. */
    public final void show() throws IOException {
        layout(source.toByteArray());
        if (cancelled) return;
        // failed comes from a 'k' tag, whose text is already in statusText.
        if (failed) {
            setState(9);
            return;
        }
        // a folder listing is listed again each time, so it is not kept in a cache
        cacheKey = isLocalFile ? null : url;
        setState(5);
        // back, forward and reload (navMode 3, not stored in history) bring back the scroll
        // position at the next paint; a paint while the page loaded may have used it up
        if (view != null && view.navMode == 3 && !storeInHistory) view.pendingScroll = true;
        // State 8 follows state 5 at once, with the pending scroll set between the two events.
        setState(8);
        if (view != null && view.restoreSelection) view.restoreScroll();
        if (screen != null) screen.keepPage(this);
    }

    /** Builds the page from an answer kept in the page cache, as if the server had just sent it. */
    public final boolean restore(ByteCollector answer) {
        // Unlike show, this sets state 8 directly. The view hears nothing, and the screen does not
        // keep the page.
        source = answer;
        fitToView();
        if (content == null || failed) return false;
        cacheKey = url;
        state = 8;
        return true;
    }

    /**
     * Sends the request for a page to the page server and opens its answer. An empty url asks
     * for nothing and only checks that the server answers.
     */
    public final InputStream request(String pageUrl, boolean reload, boolean counts, String server) throws IOException {
        StringBuffer body = new StringBuffer();
        // u carries the page address, r the referrer, p the post data and w the screen width (176
        // with no screen), each URL-encoded.
        if (pageUrl != null && pageUrl.length() > 0) {
            body.append("u=").append(Resources.encodeUrl(pageUrl, true, true));
            if (referrer != null) body.append("&r=").append(Resources.encodeUrl(referrer, true, true));
            if (postData != null) body.append("&p=").append(Resources.encodeUrl(postData, true, true));
            body.append("&w=").append(screen != null ? screen.getWidth() : 176);
        }
        byte[] data = body.toString().getBytes();
        try {
            connection = (HttpConnection) Connector.open(server, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            if (AppContext.userAgent != null && AppContext.userAgent.length() > 0) connection.setRequestProperty("User-Agent", AppContext.userAgent);
            OutputStream out = connection.openOutputStream();
            out.write(data);
            out.close();
            int code = connection.getResponseCode();
            statusText = code + " " + connection.getResponseMessage();
            // Any answer other than 200 fails, with "code message" as the status.
            if (code != HttpConnection.HTTP_OK) throw new IOException(statusText);
        } catch (IOException e) {
            // a server that cannot be reached sends no status: the failure is the status
            if (statusText.length() == 0) statusText = e.toString();
            throw e;
        }
        // A good answer clears the status, so the view shows none.
        statusText = "";
        contentType = connection.getType();
        contentEncoding = connection.getEncoding();
        input = new TrackingInputStream(this, connection.openInputStream(), counts, counts);
        return input;
    }

    public final void close() {
        try {
            if (input != null) input.close();
        } catch (Exception e) { }
        try {
            if (connection != null) connection.close();
        } catch (Exception e) { }
        // The fields are cleared so a second close, from run and from stop, does nothing.
        input = null;
        connection = null;
    }

    public final void stop() {
        cancelled = true;
        close();
    }

    /** Frees the page's tables and images. */
    public final void discard() {
        // Stops first: the loading thread checks cancelled and gives up instead of building new
        // tables.
        stop();
        content = null;
        images = null;
        imageData = null;
        imageCount = 0;
        fields = null;
    }

    public final void release() {
        discard();
    }

    /** Lays the page out again for the view's present width. */
    public final void fitToView() {
        if (source == null) return;
        try {
            // On a read error the previous tag stream stays, and the error is dropped.
            layout(source.toByteArray());
        } catch (IOException e) { }
    }

    public final Image imageAt(short id) {
        return images != null && id >= 0 && id < imageCount ? images[id] : null;
    }

    public final int findAnchor(String name) {
        return -1;
    }

    // ---- line and link tables

    public final int lineOfLink(int offset) {
        if (lineStarts == null || offset < 0) return -1;
        int line = -1;
        // Relies on lineStarts rising: the result is the last line starting at or before offset.
        for (int i = 0; i < lineCount && lineStarts[i] <= offset; i++) line = i;
        return line;
    }

    public final int linkIndexOf(int offset) {
        if (linkStarts == null || offset < 0) return -1;
        // The end is inclusive: linkEnds points at the link's last byte (the 'E' tag, or the last
        // byte of a field's index).
        for (int i = 0; i < linkStarts.length; i++)
            if (offset >= linkStarts[i] && offset <= linkEnds[i]) return i;
        return -1;
    }

    public final int firstLineOfLink(int link) {
        return link < 0 || linkFirstLines == null || link >= linkFirstLines.length ? -1 : linkFirstLines[link];
    }

    public final int lastLineOfLink(int link) {
        return link < 0 || linkLastLines == null || link >= linkLastLines.length ? -1 : linkLastLines[link];
    }

    /** The line shown at content height -scroll, or -1 past either end. */
    public final int lineAtOffset(int scroll) {
        int y = -scroll;
        if (lineOffsets == null || y < 0 || y >= contentHeight) return -1;
        for (int i = 0; i < lineCount; i++)
            if (lineOffsets[i] > y) return i;
        return -1;
    }

    /**
     * Returns the first link start past offset. With wrap it returns the page's first link when
     * none follows; otherwise -1.
     */
    public final int nextLink(int offset, int pixelGap, boolean wrap, boolean fromLineStart) {
        if (linkStarts == null || linkStarts.length == 0) return -1;
        for (int i = 0; i < linkStarts.length; i++)
            if (linkStarts[i] > offset) return linkStarts[i];
        return wrap ? linkStarts[0] : -1;
    }

    /**
     * Returns the last link start before offset. With wrap it returns the page's last link when
     * none precedes; otherwise -1.
     */
    public final int previousLink(int offset, int pixelGap, boolean wrap) {
        if (linkStarts == null || linkStarts.length == 0) return -1;
        for (int i = linkStarts.length - 1; i >= 0; i--)
            if (linkStarts[i] < offset) return linkStarts[i];
        return wrap ? linkStarts[linkStarts.length - 1] : -1;
    }

    /**
     * 0 link, 1 submit button, 2 text field, 3 select, 5 phone link, 6 download link,
     * 7 compose link; -1 for anything else.
     */
    public final int linkType(int offset) {
        if (content == null || offset < 0 || offset >= content.length) return -1;
        switch (content[offset]) {
        case 'L': return 0;
        case 'P': return 5;
        case 'W': return 6;
        case 'm': return 7;
        case 'u': case 'i': case 'b': case 'e': return 1;
        case 'x': case 'p': case 'a': return 2;
        case 's': return 3;
        default: return -1;
        }
    }

    public final String linkUrl(int offset) {
        int type = linkType(offset);
        // Link, phone, download and compose tags carry a length-prefixed string after the tag
        // byte. Form fields carry an index instead, so they give null.
        return type == 0 || type > 4 ? stringAt(offset + 1) : null;
    }

    public final String linkTarget(int offset) {
        return "";
    }

    private String stringAt(int pos) {
        // The 2-byte length counts UTF-8 bytes, so that many chars is always enough.
        short n = Resources.readShortAt(content, pos);
        char[] chars = new char[n];
        return new String(chars, 0, Resources.decodeUtf8(content, pos + 2, n, chars, 0));
    }

    // ---- building the page from the server's answer

    private ByteCollector out;
    private Vector lines;
    private Vector links;
    private Vector fieldList;
    private Vector imageList;
    private int lineStart;
    private int lineWidth;
    private int lineHeight;
    private int width;
    private int font;
    private int formId;
    private String formAction;
    private boolean failed;

    /** Reads the answer (a header, then tags) into the page's tag stream and tables. */
    private void layout(byte[] answer) throws IOException {
        TagReader reader = new TagReader(new ByteArrayInputStream(answer), true);
        reader.readHeader();
        // A non-empty name in the header replaces the address, so relative links and form actions
        // resolve against it.
        if (reader.name != null && reader.name.length() > 0) url = pageAddress = reader.name;
        // The fonts are made once and kept over later layouts: plain, bold, large bold, and small
        // grey text.
        if (fonts == null) fonts = new FontSpec[] { font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0), font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0), font(Font.STYLE_BOLD, Font.SIZE_LARGE, 0), font(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x404040) };
        int left = view != null ? view.leftPadding + view.rightPadding : 0;
        // The text width less the padding and 2, never under 40. A 176 view with 4 + 4 padding
        // gives 166.
        width = Math.max(40, (view != null ? view.textWidth : screen != null ? screen.getWidth() : 176) - left - 2);
        out = new ByteCollector();
        out.open();
        lines = new Vector();
        links = new Vector();
        fieldList = new Vector();
        imageList = new Vector();
        imageData = new Vector();
        lineStart = 0;
        lineWidth = 0;
        lineHeight = 0;
        font = 0;
        formId = -1;
        // Fields before any 'F' tag submit to the page itself, with form id -1.
        formAction = pageAddress;
        FieldListener select = null;
        int[] link = null;
        failed = false;
        // The first line opens with its font tag like every other line.
        newLine();
        try {
            while (reader.hasMore && !cancelled) {
                ParseState tag = reader.readTag();
                // A tag read just as the stream ends is not used.
                if (!reader.hasMore) break;
                char c = tag.tagType;
                switch (c) {
                case 'N':
                    title = tag.stringValueA;
                    break;
                case 'Y':
                case 'y':
                    // An index past the font table falls back to the last font.
                    font = Math.min(tag.shortValueB, fonts.length - 1);
                    out.writeByte((byte) 'Y');
                    out.writeByte((byte) font);
                    break;
                case 'T':
                    text(tag.charBuffer, tag.charCount);
                    break;
                case 'B':
                    out.writeByte((byte) 'B');
                    endLine(fonts[font].font.getHeight());
                    break;
                case 'L':
                case 'P':
                case 'm':
                    // A link record holds the tag offset, the 'E' offset, the line where it starts
                    // and the line where it ends.
                    link = new int[] { out.size(), 0, lines.size(), 0 };
                    // 'L' with flagC is stored as 'W', the download link type.
                    out.writeByte((byte) (tag.flagC && c == 'L' ? 'W' : c));
                    writeString(new String(tag.charBuffer, 0, tag.charCount));
                    break;
                case 'E':
                    // An 'E' with no open link writes nothing. A second link tag before 'E' drops
                    // the first record.
                    if (link != null) {
                        link[1] = out.size();
                        link[3] = lines.size();
                        out.writeByte((byte) 'E');
                        links.addElement(link);
                        link = null;
                    }
                    break;
                case 'I':
                    image(tag, new String(tag.charBuffer, 0, tag.charCount));
                    break;
                case 'F':
                    formId++;
                    formAction = tag.stringValueC.length() > 0 ? resolve(pageAddress, tag.stringValueC) : pageAddress;
                    break;
                case 'o':
                    // Options go to the latest select. Any option before the first select is
                    // dropped.
                    if (select != null) select.addOption(tag.stringValueE, tag.stringValueF, tag.flagA);
                    break;
                case 'a': case 'b': case 'c': case 'e': case 'h': case 'i': case 'p': case 'r': case 's': case 'u': case 'x': {
                    FieldListener f;
                    // Hidden fields take no space and no link. Every other field gets the index of
                    // the link that field() adds for it.
                    int position = c == 'h' ? -1 : links.size();
                    if (c == 'c' || c == 'r') f = new FieldListener(c, tag.stringValueE, tag.stringValueF, formAction, tag.flagA, position, width);
                    else if (c == 's') f = select = new FieldListener(c, tag.stringValueE, null, formAction, position, width, tag.flagA, tag.shortValueC);
                    else f = new FieldListener(c, tag.stringValueE, tag.stringValueF, formAction, null, position, width);
                    f.formId = formId;
                    f.submitOnChange = tag.submitOnChange;
                    field(f, c);
                    break;
                }
                case 'k':
                    statusText = tag.stringValueA;
                    failed = true;
                    break;
                default:
                    break;
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        // 'Q' goes into the last line. endLine then opens one more line, whose 2-byte font tag
        // ends the content; lineStarts[lineCount] points at that tag.
        out.writeByte((byte) 'Q');
        endLine(0);
        content = out.toByteArray();
        lineCount = lines.size();
        // There are two extra starts: the painted line past the last, and content.length as its
        // end.
        lineStarts = new int[lineCount + 2];
        lineOffsets = new int[lineCount + 1];
        lineHeights = new int[lineCount + 1];
        lineIndents = new int[lineCount + 1];
        contentWidth = 0;
        for (int i = 0; i < lineCount; i++) {
            int[] l = (int[]) lines.elementAt(i);
            lineStarts[i] = l[0];
            lineHeights[i] = l[1];
            // A running total, so lineOffsets[i] is the bottom of line i.
            lineOffsets[i] = (i > 0 ? lineOffsets[i - 1] : 0) + l[1];
            contentWidth = Math.max(contentWidth, l[2]);
        }
        // The view paints one line past the last (Resources.paintLinks): it starts at the font tag
        // that follows the end of the content, so it reads no further than the content.
        lineStarts[lineCount] = content.length - 2;
        lineStarts[lineCount + 1] = content.length;
        // The bottom of the last line, or 0 when there are no lines.
        contentHeight = lineCount > 0 ? lineOffsets[lineCount - 1] : 0;
        lineOffsets[lineCount] = contentHeight;
        int n = links.size();
        linkStarts = new int[n];
        linkEnds = new int[n];
        linkFirstLines = new int[n];
        linkLastLines = new int[n];
        for (int i = 0; i < n; i++) {
            int[] l = (int[]) links.elementAt(i);
            linkStarts[i] = l[0];
            linkEnds[i] = l[1];
            // Clamped so a link never names a line past the last.
            linkFirstLines[i] = Math.min(l[2], lineCount - 1);
            linkLastLines[i] = Math.min(l[3], lineCount - 1);
        }
        fields = new FieldListener[fieldList.size()];
        fieldList.copyInto(fields);
        imageCount = imageList.size();
        images = new Image[imageCount];
        imageList.copyInto(images);
        out = null;
        // The build state is dropped; only the tables stay.
        lines = links = fieldList = imageList = null;
    }

    private static FontSpec font(int style, int size, int color) {
        FontSpec f = new FontSpec(Font.FACE_PROPORTIONAL, style, size, 0, 0);
        f.color = color;
        return f;
    }

    private void writeString(String s) {
        char[] chars = s.toCharArray();
        // The first call only sizes the bytes; the second fills them.
        int n = Resources.encodeUtf8(chars, 0, chars.length, null, 0, true);
        byte[] bytes = new byte[n];
        Resources.encodeUtf8(chars, 0, chars.length, bytes, 0, false);
        writeShort(n);
        for (int i = 0; i < n; i++) out.writeByte(bytes[i]);
    }

    private void writeShort(int n) {
        // Big-endian, low 16 bits only.
        out.writeByte((byte) (n >> 8));
        out.writeByte((byte) n);
    }

    /** Starts a line: every line selects its font before its first text. */
    private void newLine() {
        lineStart = out.size();
        lineWidth = 0;
        lineHeight = 0;
        out.writeByte((byte) 'Y');
        out.writeByte((byte) font);
    }

    private void endLine(int minHeight) {
        // The record holds the start offset, the height plus 2 pixels between lines, and the
        // width.
        lines.addElement(new int[] { lineStart, Math.max(lineHeight, minHeight) + 2, lineWidth });
        newLine();
    }

    /** Keeps room for an item of the given size on the line, starting a new line if needed. */
    private void place(int w, int h) {
        // An item wider than the whole line still goes on an empty line, so placing always moves
        // on.
        if (lineWidth > 0 && lineWidth + w > width) endLine(0);
        lineWidth += w;
        lineHeight = Math.max(lineHeight, h);
    }

    /** Writes text, broken into lines at spaces, as 'T' tags of at most one line each. */
    private void text(char[] chars, int count) {
        Font f = fonts[font].font;
        int start = 0;
        while (start < count) {
            int end = start, w = 0;
            while (end < count) {
                int next = end;
                while (next < count && chars[next] != ' ') next++;
                if (next < count) next++;
                int ww = f.charsWidth(chars, start, next - start);
                // Words are added while they fit. The first word is taken even when it alone is
                // too wide.
                if (lineWidth + ww > width && end > start) break;
                end = next;
                w = ww;
            }
            // Text that does not fit after earlier items starts over on a fresh line.
            if (lineWidth > 0 && lineWidth + w > width) {
                endLine(0);
                continue;
            }
            out.writeByte((byte) 'T');
            out.writeByte((byte) 255);
            writeString(new String(chars, start, end - start));
            place(w, f.getHeight());
            start = end;
            // Text is left over only when the line filled, so the line ends here.
            if (start < count) endLine(0);
        }
    }

    private void image(ParseState tag, String alt) throws IOException {
        int w = tag.intValueB, h = tag.intValueC, n = tag.byteCount;
        Image img = null;
        byte[] data = null;
        if (n > 0) {
            data = new byte[n];
            // The image bytes follow the tag in the stream. They are read even when they do not
            // decode, so the next tag starts in the right place.
            new DataInputStream(tag.input).readFully(data);
            img = BaseScreen.decodeImage(data, 0, n);
        }
        // A decoded image's own size replaces the size the tag gave.
        if (img != null) {
            w = img.getWidth();
            h = img.getHeight();
        }
        place(w, h);
        // 'J' is a frame in place of an image that could not be had
        out.writeByte((byte) (img == null ? 'J' : 'I'));
        writeShort(w);
        writeShort(h);
        if (img == null) return;
        // The id indexes images and imageData alike.
        int id = imageList.size();
        imageList.addElement(img);
        imageData.addElement(data);
        writeShort(id);
        out.writeByte((byte) 0);
        writeString(alt);
        writeString("");
    }

    private void field(FieldListener f, char c) {
        int index = fieldList.size();
        fieldList.addElement(f);
        if (c != 'h') {
            place(f.getItemWidth(false), f.getItemHeight());
            // The link spans the tag byte and its 2-byte field index.
            links.addElement(new int[] { out.size(), out.size() + 2, lines.size(), lines.size() });
        }
        out.writeByte((byte) c);
        writeShort(index);
    }
}
