/*
 * Combines three roles in one type. Static helpers localize strings, convert URLs and UTF-8, and
 * save or restore settings, bookmarks and lists in record stores. A page view, built with a host
 * screen, paints a Page's byte-coded lines, tracks the scroll offset, the selected link and a
 * back/forward list, and turns keys and pointer events into scrolling or navigation. A bitmap
 * font, built from a boolean, draws glyphs from a grey-level sheet through colour-blended caches.
 * A load runs loadPage, then tryLoadPage, then Page callbacks into onPageEvent and
 * finishNavigation, which record history; painting runs paint, paintScrollBar, paintLinks and
 * paintRow. Each saveStore writer emits a tagged record that the matching reader takes back field
 * by field in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Browser view: page rendering, navigation history, bookmarks, bitmap font drawing and persisted settings.
 */
public final class Resources {
    public static int screenState = 0;
    public static int menuState = 0;
    public static int loadState = 0;
    /**
     * Set whenever bookmarkStack changes through removeBookmark, moveBookmark, or setBookmark and
     * addBookmark called with save. writeBookmarks clears it once every entry is written, and
     * goBack saves the bookmarks when it is set while leaving the page of label 18.
     */
    public static boolean bookmarksDirty;
    public static boolean useProxy = false;
    public static boolean allowCookies = false;
    public static boolean debugFlag = false;
    public static boolean silentMode = false;
    public static String faqUrl = "http://203.0.113.18:80/products/mobile/mini/faq/index.dml";
    /**
     * Bytes 160 to 374 of a bundled resource, read once when the class loads. descramble takes
     * fixed 30-byte slices of it for the address in ensureDefaultBookmarks and for the protected
     * load in tryLoadPage. A failed read leaves it null.
     */
    public static final byte[] decodedText = readResource("", 160, 215);
    /**
     * Each of these byte arrays holds one resource's bytes after getCachedImageBytes or
     * getCachedSizedBytes first reads it, so later calls return the same array instead of reading
     * the resource again.
     */
    private static byte[] cachedHelpFallback;
    private static byte[] cachedWarningFallback;
    private static byte[] cachedFolderImage;
    private static byte[] cachedArrowFallback;
    private static byte[] cachedToolbarIcon;
    private static byte[] cachedLoadingBackground;
    public static byte[] cachedNextIcon;
    public static byte[] cachedBrandIcon;
    private static byte[] cachedSelectorIcon;
    private static byte[] cachedCloseIcon;
    private static byte[] cachedPrevIcon;
    public int frameIndex;
    /**
     * Maps display rows to indices in bookmarkStack, stored as Integer elements. getBookmarkByRow
     * and rowToBookmarkIndex read it, shifting the row down by one unless Page.rowIsEntryIndex()
     * is true.
     */
    public static Vector bookmarkRows;
    /**
     * Bookmarks stored with a NUL before their label. loadBookmarkRecords strips the marker and
     * puts them here, and writeBookmarks writes them after the visible entries, adding the marker
     * back.
     */
    public static Vector hiddenBookmarks = null;
    public static boolean lowMemory;
    public static boolean deferred = false;
    public static boolean hideStatus;
    public static long lastSyncTime = 0L;
    public static int repeatDelay = 400;
    /**
     * Key-hold time in milliseconds above which handleKey scrolls UP and DOWN by fastScrollStep
     * instead of moving link by link, unless the page wraps navigation.
     */
    public static int scrollThreshold = 1000;
    public static boolean showToolbar = true;
    public static boolean smartFit = true;
    private static boolean storeFlag = false;
    /**
     * handleKey starts the per-second character-count timer for text input only while this is not
     * 1.
     */
    public static int playerMode = -1;
    public static String pendingTitle = null;
    public static int cacheDepth = 8;
    public static boolean landscape;
    public static int retryCount = 0;
    public static boolean confirmOpen = true;
    public static boolean allowDownloads = true;
    public static boolean allowNewWindow = false;
    public static boolean offlineMode = false;
    public static boolean compactMode = false;
    public static boolean nightMode = false;
    public static boolean fitToWidth = false;
    public static boolean useDrawString;
    public static boolean showStatusBar = false;
    public static boolean autoReload = false;
    public static boolean soundOn = true;
    public static boolean vibrateOn = false;
    public static boolean trafficShown = false;
    public static boolean cookiesCleared = false;
    public static boolean directSubmit = false;
    public static boolean fineScroll = false;
    public static boolean skipSplash = false;
    public static boolean exitFullScreenOnInput = false;
    public static boolean disableInputTimer = false;
    public static boolean keyLock = false;
    public static int pendingKey = -2;
    public static boolean mediaPaused = false;
    public static boolean textWrap = false;
    public static boolean zoomed = false;
    public static boolean pageLoaded = false;
    public static boolean historyLoaded = false;
    public static boolean settingsLoaded;
    public static boolean bookmarksLoaded = false;
    public static boolean autoLogin = false;
    public static boolean smoothScroll = true;
    public static boolean dialogOpen = false;
    public static boolean menuOpen = false;
    public static boolean disableBitmapFont = false;
    public static Resources instance = null;
    public static Resources lastInstance = null;
    public static String username;
    public static String password;
    public static String serverName;
    /**
     * Filled by initLocale with the resource's locale codes in file order; localeNames holds each
     * locale's display name at the same index.
     */
    public static String[] localeCodes;
    public static String[] localeNames;
    /**
     * While it is empty, initLocale fills it from the platform property microedition.locale.
     * Afterwards it holds the full code chosen from the locale resource, and writeSettings stores
     * it.
     */
    public static String localeCode = "";
    public static boolean repaintRegionFlag = false;
    public static long cacheTimestamp = 0L;
    /**
     * Strings of the chosen locale indexed by string id. Stays null until initLocale reads the
     * resource, which getString triggers lazily on first use.
     */
    private static String[] localizedStrings = null;
    public static boolean jumpToLine = false;
    public static boolean infoToggle = true;
    /**
     * When set, tryLoadPage pushes the outgoing page into the host's cache and may show a page the
     * host already holds instead of loading it again.
     */
    private static boolean keepPagesInMemory = true;
    public static boolean clipboardUsed = false;
    /**
     * paintRow draws text with BaseScreen's bitmap font when this is set and the page does not use
     * compact fonts. reloadStores turns it off whenever disableBitmapFont is set.
     */
    public static boolean useBitmapFont = false;
    /**
     * handleFieldAction replaces it when the "source" field of a settings page changes, and it is
     * persisted with the other settings.
     */
    public static String searchEngine = "google";
    public static boolean extraSetting = true;
    /**
     * Whole hours that currentTime adds to the device clock; stored by writeSettings.
     */
    public static int timeZoneHours = 0;
    public static boolean persistFlag = true;
    public static boolean noPopups = false;
    public static boolean updateChecked = false;
    public static String proxyUrl = "http://203.0.113.10:80/";
    public static int logLevel = -1;
    public static boolean hideCookies = false;
    public static boolean sessionRestored = false;
    public static String pendingUrl = null;
    /**
     * Built once by ensureDefaultBookmarks as two Object[5] rows holding an address string, a
     * display name and icon bytes.
     */
    public static Object[][] defaultBookmarks = null;
    /**
     * Visible bookmarks, each an Object[5]: label, url, icon bytes or null, type as a Byte, and
     * folder path. Stays null until initBookmarks runs, which most bookmark helpers check for
     * before touching it.
     */
    public static Vector bookmarkStack = null;
    /**
     * Entries handed to storeSavedPages, or rebuilt by readSavedPages as Object[5] rows of title,
     * url, icon bytes and location.
     */
    private static Vector savedPages;
    /**
     * Strings handed over by storeEmailUrls and rebuilt by readEmailUrls for the "eurls" store.
     */
    private static Vector emailUrls;
    /**
     * Vertical shift added to the text position when paintRow draws with platform fonts through
     * drawString or drawChars.
     */
    public static int textBaselineOffset;
    public static int textLeftOffset;
    public static int textRightOffset;
    public static int lineSpacing;
    public static boolean touchUi;
    public static boolean pointerDown;
    public static boolean keyRepeat = false;
    public static boolean allowPhoneLinks;
    /**
     * Fixed table of 131 strings cut from a NUL-separated constant. xorLabels rewrites every entry
     * in place, and getLabel and indexOfLabel read it, so page identities compared against labels
     * depend on whether saveNumber has run.
     */
    private static final String[] labels = splitByNul("", 131);
    public static boolean singleThread = false;
    public static boolean isNokia, useSiemensGraphics, noImages, softKeyMode;
    public static int rootListMode = 0;
    public static short thumbnailIndex = -1;
    /**
     * Traffic counters that dumpState prints as session/total.
     */
    public static int totalBytes, sessionBytes;
    public static boolean directMode, stopRequested;
    /**
     * Three address fragments stored at the end of the "modsset" record; null values are written
     * as empty strings and come back as empty strings.
     */
    public static String addrPart1, addrPart2, addrPart3;
    /**
     * Set by paintRow to the id of the image it last outlined as part of the selected link.
     */
    public static short highlightedImageId = -1;
    /**
     * When true, the next restoreScroll reselects the link whose ordinal is restoreLink. goBack
     * and goForward set it, and restoreScroll always clears it.
     */
    public boolean restoreSelection = false;
    public int tabId;
    /**
     * Screen that owns this view; loading, repaints, cache access and screen switching all go
     * through it.
     */
    private BaseScreen host;
    /**
     * Set to the current time when a page reports state 1 to onPageEvent.
     */
    public long loadStartTime;
    /**
     * Page on screen. pendingPage is a page still loading and becomes current when it reports
     * state 5.
     */
    public Page currentPage;
    /**
     * Scroll steps derived in setHeight: an eighth of the view height for held keys, a quarter per
     * link step, and a page step of one text line less than the view.
     */
    private int fastScrollStep;
    private int linkScrollStep;
    private int pageScrollStep;
    /**
     * Content offset of the selected link's type byte. -1 means none is chosen yet, so paintLinks
     * picks the first visible link. -2 means a scroll or tap moved focus off every link, which
     * also lets pointerDragged scroll the page.
     */
    public int selectedLink;
    /**
     * Selection before the latest setSelectedLink, so repaintRegion can redraw both the old and
     * the new link.
     */
    public int previousLink;
    /**
     * Most-recently-used list of remembered pages, oldest first, holding at most 32 entries.
     * rememberPage moves a revisited page to the end, and deleteVisitedPage counts positions from
     * the newest.
     */
    private static Vector visitedPages;
    public Vector childViews;
    /**
     * Back/forward list of byte records, at most 30, laid out as pushHistory writes them.
     * historyPos is the entry of the page on screen; targetHistoryPos is the entry a back or
     * forward move is heading to.
     */
    public Vector historyEntries;
    public int historyPos;
    public int targetHistoryPos;
    /**
     * Set by goBack when leaving a page of type 2. finishNavigation then does not add the URL to
     * history, and it clears the flag.
     */
    public boolean offline;
    /**
     * Scroll offset that paint applies to a page reached through history or a reload when navMode
     * is 3.
     */
    public int startOffset;
    /**
     * Ordinal of the link to reselect after a page is shown. -1 deselects, and -2 marks that the
     * user has already scrolled or moved the selection.
     */
    public int restoreLink;
    /**
     * Vertical offset of the content: 0 at the top and negative as the page moves up. It is
     * clamped to viewHeight - contentHeight; for example, a 300-pixel view over 1000 pixels of
     * content ranges from -700 to 0.
     */
    public int scrollOffset;
    /**
     * True while paintRow walks bytes inside the selected link's range (see updateFocus); several
     * codes also clear it when a field or link ends.
     */
    private boolean inSelection;
    /**
     * Asks clearBackground to fill the whole view with white on the next paint; clearBackground
     * resets it on every call.
     */
    public boolean needsRepaint;
    /**
     * Offset of the link code paintRow is currently inside, used as the hit-region target. An 'E'
     * code resets it to -1, which addHitRegion ignores.
     */
    private int currentLinkIndex;
    /**
     * Touch targets rebuilt on every paintLinks call. They are filled only when the host reports
     * pointer events and are searched in paint order by hitRegionIndex.
     */
    private Vector hitRegions;
    /**
     * Thumb height and top from the last paintScrollBar, which pointerPressed uses to tell a thumb
     * drag from a tap above or below it.
     */
    private int scrollBarHeight;
    private int scrollBarTop;
    /**
     * Time of the last refresh during a drag. Content drags refresh at most every 25 ms and thumb
     * drags at most every 100 ms.
     */
    private long lastDragTime;
    /**
     * Whether the last paint drew a scroll bar; row backgrounds, list boxes and rules then stop
     * scrollBarWidth short of the right edge.
     */
    private boolean scrollBarShown;
    public Page pendingPage;
    public Page probePage;
    /**
     * While true, the next paint applies a requested jump, either to targetLine or to startOffset.
     * Every manual scroll clears it, so user movement wins over a late jump.
     */
    public boolean pendingScroll;
    /**
     * One-based line that paint scrolls to when navMode is 2, or 1 with jumpToLine set; paint
     * ignores values of 1 or less.
     */
    public int targetLine;
    /**
     * How paint positions a newly shown page: 1 or 2 jump to targetLine, and 3 restores
     * startOffset. loadPage sets it to 0 for most internal pages, so neither applies.
     */
    public int navMode;
    /**
     * View width minus the scroll bar, used by paintRow to centre large images and boxes.
     */
    public int textWidth;
    public int leftPadding;
    public int rightPadding;
    public int viewWidth;
    public int viewHeight = 0;
    public int viewX;
    public int viewY;
    /**
     * Colour under the text being drawn. The bitmap font blends glyph edges toward it, so
     * paintRowBackground and the selection fill update it before text is drawn.
     */
    private int backgroundColor;
    /**
     * Passed to Page's link navigation; it starts at 29 and becomes 0 when a type-4 link is
     * followed. paintLinks draws its selection passes only while it is non-zero.
     */
    private int linkPixelGap;
    /**
     * Image-type form field waiting for the image that follows it, so the field's size and link
     * are registered as that image's hit region.
     */
    private FieldListener pendingField;
    /**
     * Ordinal of the selected link in the page's link arrays, recomputed by setSelectedLink; -1
     * when nothing is selected.
     */
    public int selectedIdx;
    /**
     * Set by an image field in the outline pass so that the next image drawn receives the focus
     * outline instead of the field.
     */
    private boolean outlineNextImage;
    /**
     * True from a press on the scroll bar thumb until the next press. While set, pointerDragged
     * scrolls in proportion to the content, and pointerReleased does not activate a link.
     */
    private boolean draggingScroll;
    /**
     * Decode buffer for 'T' text runs, created by the first view and shared by all of them;
     * decodeUtf8 stops at its 512 characters.
     */
    private static char[] charBuffer;
    private int dragStartY;
    public Object[] renderArgs;
    /**
     * While true, paintLinks draws nothing and the previous frame stays. paint keeps it set only
     * when the scroll offset and selection still equal those saved when content last overflowed
     * the view.
     */
    public boolean viewDirty;
    private int savedOffset;
    private int savedLinkIndex;
    public boolean navigatingHistory = false;
    /**
     * Current colour table, shared with BaseScreen.colorValues. Indices 7 and 8 draw list-row
     * boxes, 10 to 12 selection colours, 16 to 24 the scroll bar and 25 placeholder boxes.
     */
    public static int[] colorPalette = null;
    /**
     * Static, so the last view constructed sets it for every view. It is 6 pixels, or on touch
     * screens a 26th of the host width but never below 6.
     */
    public static int scrollBarWidth;
    /**
     * Set by setHeight. The next paint clears it together with viewDirty, so a resized view is not
     * skipped for being unchanged unless hideStatus forces the skip.
     */
    public boolean sizeChanged;
    /**
     * Bitmap-font state, set only by the boolean constructor: fontHeight is the glyph height in
     * pixels, and charSpacing the gap added after every glyph.
     */
    private byte fontHeight;
    private byte charSpacing;
    /**
     * Pixel width of the glyph sheet image; every glyph row in glyphBits is this wide.
     */
    private int sheetWidth;
    /**
     * Width of each glyph, indexed by toIndex. This array is the same static array read from the
     * font file, not a copy.
     */
    private byte[] charWidths;
    /**
     * Number of row Image slots each colour cache gets; 12 when the font file does not give one.
     */
    private byte cacheImageCount;
    /**
     * Left column of each glyph within its sheet row, stored as a byte.
     */
    private byte[] charXs;
    /**
     * Sheet row of each glyph; each row is fontHeight pixels tall.
     */
    private byte[] charRows;
    /**
     * Grey level 0 to 7 for every pixel of the sheet, read row by row.
     */
    private byte[] glyphBits;
    /**
     * Number of colour caches. A new foreground and background pair takes over the next slot in
     * turn.
     */
    private int fontCacheSize;
    private ItemArrays[] fontCache;
    private int fontCacheIndex;
    /**
     * Cache for the colour pair in use, chosen by selectFontCache before any glyph is drawn.
     */
    private ItemArrays activeFontCache;
    /**
     * Glyph width tables read by the two font constructors; toIndex checks whether the normal one
     * has more than 224 entries before mapping extra letters.
     */
    private static byte[] normalFontData = null;
    private static byte[] boldFontData = null;
    /**
     * Scratch pixel buffer shared by all fonts for building row images; selectFontCache enlarges
     * it when a sheet row needs more pixels.
     */
    private static int[] rowPixels = null;

    public Resources() {    }

    /**
     * Creates a page view at the given size and position inside the host. Selection, history
     * position and target line start at -1, and childViews is created only when noViews is false.
     */
    public Resources(BaseScreen host, int width, int height, int x, int y, int left, int right, boolean noViews, int id) {
        loadStartTime = 0L;
        selectedLink = -1;
        previousLink = -1;
        historyPos = -1;
        targetHistoryPos = -1;
        offline = false;
        currentLinkIndex = -1;
        hitRegions = new Vector(0);
        pendingScroll = true;
        targetLine = -1;
        navMode = 0;
        linkPixelGap = 29;
        renderArgs = null;
        navigatingHistory = false;
        this.host = host;
        viewWidth = width;
        // For example, a 240-pixel-wide touch screen gives 240/26 = 9, while a 120-pixel one still
        // gets 6.
        scrollBarWidth = touchUi ? Math.max(6, host.getWidth() / 26) : 6;
        // setHeight must run after scrollBarWidth is known but before textWidth is set; it also
        // derives the three scroll steps.
        setHeight(height);
        viewX = x;
        viewY = y;
        leftPadding = left;
        rightPadding = right;
        // Text width depends on scrollBarWidth, so this line has to follow its assignment.
        textWidth = viewWidth - scrollBarWidth;
        if(charBuffer == null) charBuffer = new char[512];
        if(!noViews) childViews = new Vector(0);
        tabId = id;
    }

    /**
     * Builds a bitmap font. The file header gives the height, spacing, cache size, one width per
     * glyph and an optional row-image count; then the sheet image is loaded, reduced to grey
     * levels, and each glyph's column and row on it is computed.
     */
    public Resources(boolean bold) {
        int glyphCount = 224;
        if(!bold) {
            DataInputStream in = new DataInputStream(openResource(""));
            try {
                fontHeight = in.readByte();
                // A first byte above 32 is taken as the glyph count, and the real height follows;
                // otherwise 224 glyphs are assumed.
                if((fontHeight & 0xff) > 32) {
                    glyphCount = fontHeight & 0xff;
                    fontHeight = in.readByte();
                }
                normalFontData = new byte[glyphCount];
                charSpacing = in.readByte();
                fontCacheSize = in.readByte();
                for(int i = 0; i < glyphCount; i++)
                    normalFontData[i] = in.readByte();
                // The trailing row-image count is optional; a stream that ends here gives 12.
                try {
                    cacheImageCount = in.readByte();
                } catch(IOException e) {
                    cacheImageCount = 12;
                }
            } catch(IOException e) {
                // Returns on a read error before any sheet, cache or glyph position is set up.
                return;
            } finally {
                try { in.close(); } catch(IOException e) { }
            }
        }
        if(bold) {
            DataInputStream in = new DataInputStream(openResource(""));
            try {
                fontHeight = in.readByte();
                if((fontHeight & 0xff) > 32) {
                    glyphCount = fontHeight & 0xff;
                    fontHeight = in.readByte();
                }
                boldFontData = new byte[glyphCount];
                charSpacing = in.readByte();
                fontCacheSize = in.readByte();
                for(int i = 0; i < glyphCount; i++)
                    boldFontData[i] = in.readByte();
                try {
                    cacheImageCount = in.readByte();
                } catch(IOException e) {
                    cacheImageCount = 12;
                }
            } catch(IOException e) {
                return;
            } finally {
                try { in.close(); } catch(IOException e) { }
            }
        }
        String imagePath;
        byte[] widths;
        if(bold) {
            imagePath = "";
            widths = boldFontData;
        } else {
            imagePath = "";
            widths = normalFontData;
        }
        // charWidths aliases the static width table, so the adjustment below also changes that
        // table.
        charWidths = widths;
        Image image;
        // Without the sheet image the font keeps its widths but has no glyph cache or positions.
        if((image = loadImage(imagePath)) == null) return;
        sheetWidth = image.getWidth();
        int height = image.getHeight();
        fontCache = new ItemArrays[fontCacheSize];
        for(int i = 0; i < fontCacheSize; i++)
            fontCache[i] = new ItemArrays();
        fontCacheIndex = 0;
        int[] pixels = new int[sheetWidth * height];
        image.getRGB(pixels, 0, sheetWidth, 0, 0, sheetWidth, height);
        glyphBits = new byte[sheetWidth * height];
        int length = pixels.length;
        // 3-bit grey level per pixel of the glyph sheet
        for(int i = 0; i < length; i++)
            glyphBits[i] = (byte)(7 - ((pixels[i] & 0xff) >> 5));
        charXs = new byte[glyphCount];
        charRows = new byte[glyphCount];
        byte col = 0;
        byte row = 0;
        // Glyphs are placed left to right and wrap to a new row when the next one would reach the
        // sheet width. With a sheet 100 wide and glyphs 6 wide, glyphs 0 to 15 start at 0 to 90,
        // and glyph 16 starts row 1 at column 0.
        for(int i = 0; i < glyphCount; i++) {
            if(col + charWidths[i] >= sheetWidth) {
                col = 0;
                row++;
            }
            charXs[i] = col;
            charRows[i] = row;
            col += charWidths[i];
        }
        // Glyph 0 is the space (toIndex maps ' ' to 0). Subtracting charSpacing here means a space
        // advances by exactly its stored width, because drawChar adds the spacing back.
        charWidths[0] -= charSpacing;
    }

    /**
     * Stores a changed user name and persists it at once through setViewHeight; an equal value
     * writes nothing.
     */
    public static void setUsername(String s) {
        if(username == null || !username.equals(s)) {
            username = s;
            setViewHeight();
        }
    }

    /**
     * A null argument replaces the password only when none is set; otherwise it behaves like
     * setUsername.
     */
    public static void setPassword(String s) {
        if(password == null || s != null && !password.equals(s)) {
            password = s;
            setViewHeight();
        }
    }

    public static void setServerName(String s) {
        if(serverName == null || s != null && !serverName.equals(s)) {
            serverName = s;
            setViewHeight();
        }
    }

    /**
     * Returns null instead of throwing when the platform refuses to give the property.
     */
    public static String readSystemProperty(String s) {
        try {
            return System.getProperty(s);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Converts in one of two directions depending on the flags. With space set, it escapes '%',
     * control characters and the space, and with hash also set it escapes reserved URL characters.
     * With space unset, an existing %XX escape, together with the UTF-8 continuation escapes after
     * it, is decoded to one character. Characters above 0x7f are always written as percent-escaped
     * UTF-8.
     */
    public static String encodeUrl(String s, boolean hash, boolean space) {
        if(s == null) return s;
        StringBuffer res = new StringBuffer(0);
        int len = s.length();
        for(int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if(c >= 1 && c <= 0x7f) {
                if(c == '%' && space) {
                    res.append('%');
                    res.append('2');
                    res.append('5');
                } else
                if(c == '%') {
                    // For example, "%C3%A9" with space unset gives x = 0xC3; the next escape adds
                    // 0x29, producing 0xE9, and i skips the five remaining characters.
                    int x = Integer.parseInt(s.substring(i + 1, i + 3), 16);
                    // Escapes below 0x20 stay encoded: only the '%' is copied here, and its digits
                    // follow as ordinary characters.
                    if(x < 32) {
                        res.append(c);
                    } else
                    if(x <= 0x7f) {
                        res.append((char)x);
                        i += 2;
                    } else
                    if(x <= 0xdf) {
                        res.append((char)(((x & 0x1f) << 6) | Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3f));
                        i += 5;
                    } else
                    if(x <= 0xef) {
                        res.append((char)(((x & 0xf) << 12) | ((Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3f) << 6) | Integer.parseInt(s.substring(i + 7, i + 9), 16) & 0x3f));
                        i += 8;
                    }
                } else
                if(space && hash && (c == '$' || c == '&' || c == '+' || c == ',' || c == '/' || c == ':' || c == ';' || c == '=' || c == '?' || c == '@' || c == '#' || c == '~')) {
                    res.append('%');
                    res.append(Integer.toHexString(c));
                } else
                if(space && c <= ' ') {
                    res.append('%');
                    if(c < 16) res.append('0');
                    res.append(Integer.toHexString(c));
                } else {
                    res.append(c);
                }
            } else
            if(c > 0x7ff) {
                int c1 = 0xe0 | ((c >> 12) & 0xf);
                int c2 = 0x80 | ((c >> 6) & 0x3f);
                int c3 = 0x80 | ((c >> 0) & 0x3f);
                res.append('%');
                res.append(Integer.toHexString(c1));
                res.append('%');
                res.append(Integer.toHexString(c2));
                res.append('%');
                res.append(Integer.toHexString(c3));
            } else {
                int c1 = 0xc0 | ((c >> 6) & 0x1f);
                int c2 = 0x80 | ((c >> 0) & 0x3f);
                res.append('%');
                res.append(Integer.toHexString(c1));
                res.append('%');
                res.append(Integer.toHexString(c2));
            }
        }

        return res.toString();
    }

    /**
     * Reads a big-endian signed 16-bit value: {0x01, 0x02} gives 258, and {0xff, 0xff} gives -1.
     */
    public static short readShortAt(byte buffer[], int idx) {
        return (short)((buffer[idx] & 0xff) << 8 | buffer[idx + 1] & 0xff);
    }

    /**
     * Inverse of readShortAt, writing the high byte first.
     */
    public static void writeShortAt(short val, byte buffer[], int idx) {
        buffer[idx] = (byte)(val >>> 8 & 0xff);
        buffer[idx + 1] = (byte)(val & 0xff);
    }

    /**
     * Decodes up to src_len bytes of one- to three-byte UTF-8 into chars from dest_idx and returns
     * the number of characters written. It stops early, keeping what it has, at a truncated or
     * malformed sequence, at a four-byte lead, or when chars is full.
     */
    public static int decodeUtf8(byte bytes[], int src_idx, int src_len, char chars[], int dest_idx) {
        int i = src_idx;
        int l = src_len + src_idx;
        int ptr = dest_idx;
        while(i < l) {
            int b = bytes[i] & 0xff;
            switch(b >> 4) {
            case 0: case 1: case 2: case 3: case 4:
            case 5: case 6: case 7: // 0xxxxxxx
                i++;
                chars[ptr++] = (char)b;
                break;

            case 12: case 13: { // 110xxxxx 10xxxxxx
                i += 2;
                // A sequence whose continuation lies beyond the range ends decoding instead of
                // reading past it.
                if(i > l) return ptr - dest_idx;
                byte j = bytes[i - 1];
                if((j & 0xc0) != 128) return ptr - dest_idx;
                chars[ptr++] = (char)((b & 0x1f) << 6 | j & 0x3f);
                break;
            }

            case 14: { // 1110xxxx 10xxxxxx 10xxxxxx
                i += 3;
                if(i > l) return ptr - dest_idx;
                byte j = bytes[i - 2];
                byte k = bytes[i - 1];
                if((j & 0xc0) != 128 || (k & 0xc0) != 128) return ptr - dest_idx;
                chars[ptr++] = (char)((b & 0xf) << 12 | (j & 0x3f) << 6 | k & 0x3f);
                break;
            }

            default:
                return ptr - dest_idx;
            }
            // Stops once the destination is full; readUtf8At relies on this to size its output by
            // the stored character count.
            if(ptr >= chars.length) break;
        }
        return ptr - dest_idx;
    }

    /**
     * Encodes chars as UTF-8, with NUL taking two bytes, and returns the byte count. With
     * size_only it only counts, so dest may be null; "aé€" counts 1 + 2 + 3 = 6.
     */
    public static int encodeUtf8(char src[], int src_idx, int src_len, byte dest[], int dest_idx, boolean size_only) {
        int ptr = dest_idx;
        for(int i = src_idx; i < src_idx + src_len; i++) {
            char c = src[i];
            if(c >= 1 && c <= 0x7f) {
                if(size_only) ptr++;
                else dest[ptr++] = (byte)c;
            } else
            if(c > 0x7ff) {
                if(size_only) ptr += 3;
                else {
                    dest[ptr++] = (byte)(0xe0 | ((c >> 12) & 0xf));
                    dest[ptr++] = (byte)(0x80 | ((c >> 6) & 0x3f));
                    dest[ptr++] = (byte)(0x80 | ((c >> 0) & 0x3f));
                }
            } else {
                if(size_only) ptr += 2;
                else {
                    dest[ptr++] = (byte)(0xc0 | ((c >> 6) & 0x1f));
                    dest[ptr++] = (byte)(0x80 | ((c >> 0) & 0x3f));
                }
            }
        }

        return ptr - dest_idx;
    }

    /**
     * Swaps the two halves of each byte in the slice, optionally inverts every bit, and builds a
     * String with the platform's default charset. 0x12 becomes 0x21, or 0xDE with invert.
     */
    public static String descramble(byte buf[], int pos, int len, boolean invert) {
        byte res[] = new byte[len];
        for(int i = pos; i < pos + len; i++) {
            byte b = buf[i];
            b = (byte)(b << 4 & 0xf0 | b >> 4 & 0xf);
            res[i - pos] = invert ? (byte)~b : b;
        }

        return new String(res);
    }

    /**
     * Reads a length-prefixed string: the short at idx gives the character count and the UTF-8
     * bytes follow. Decoding stops when that many characters are filled, so trailing bytes are
     * ignored; any exception yields null.
     */
    private static String readUtf8At(byte src[], int idx) {
        try {
            char dst[] = new char[readShortAt(src, idx)];
            decodeUtf8(src, idx + 2, src.length - (idx + 2), dst, 0);
            return new String(dst);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Chooses the locale and loads its strings. The resource holds a version 3 tag, a locale count
     * and codes, a string count, and then for each locale its name followed by all its strings.
     */
    public static void initLocale() {
        if(localeCode.length() == 0) {
            localeCode = readSystemProperty("microedition.locale");
            if(localeCode != null) {
                String res = null;
                // The first matching prefix replaces the platform code with the code the resource
                // uses; a code with no match stays as read.
                if(localeCode.startsWith("")) res = "";
                else
                if(localeCode.startsWith("")) res = "";
                else
                if(localeCode.startsWith("")) res = "";
                else
                if(localeCode.startsWith("")) res = "";
                else
                if(localeCode.startsWith("")) res = "";
                else
                if(localeCode.startsWith("")) res = "";
                else
                if(localeCode.startsWith("")) res = "";
                else
                if(localeCode.startsWith("")) res = "";
                if(res != null) localeCode = res;
            }
        }
        // A missing locale becomes "-", so the prefix match below never meets null.
        if(localeCode == null || localeCode.length() == 0) localeCode = "-";
        InputStream file = openResource("");
        if(file == null) return;
        DataInputStream in;
        try {
            in = new DataInputStream(file);
            // Any other version closes the stream and leaves localizedStrings as it was, so
            // getString keeps answering "?" if no table was ever loaded.
            if(3 != in.readShort()) {
                in.close();
                return;
            }
        }
        catch(IOException e) {
            try { file.close(); } catch(IOException e2) { }
            return;
        }

        try {
            byte nloc = in.readByte();
            short locIndex = -1;
            localeCodes = new String[nloc];
            localeNames = new String[nloc];
            for(short j = 0; j < nloc; j++) {
                String l = in.readUTF();
                // A resource entry matches when it starts with the chosen code; "en" matches
                // "en-US". localeCode then becomes the full entry, so later entries match only if
                // they start with it.
                if(localeCode != null && l.startsWith(localeCode)) {
                    localeCode = l;
                    locIndex = j;
                }
                localeCodes[j] = l;
            }
            // With no match the first locale in the file is used.
            if(locIndex == -1) {
                locIndex = 0;
                localeCode = localeCodes[0];
            }
            // The stored count is one more than the number of strings per locale.
            short nstr = (short)(in.readShort() - 1);
            localizedStrings = new String[nstr];
            // Every locale's block must be read in turn to reach later ones, but only the chosen
            // locale's strings are kept.
            for(int i = 0; i < nloc; i++) {
                localeNames[i] = in.readUTF();
                for(int j = 0; j < nstr; j++) {
                    String loc = in.readUTF();
                    if(i == locIndex) localizedStrings[j] = loc;
                }
            }
        }
        catch(IOException e) { }
        finally {
            try { in.close(); } catch(IOException e) { }
        }
    }

    /**
     * Returns "?" for an id outside the table, a missing entry or a table that could not be
     * loaded; the first call triggers initLocale.
     */
    public static String getString(int stringId) {
        if(localizedStrings == null) initLocale();
        if(localizedStrings != null && stringId >= 0 && stringId < localizedStrings.length && localizedStrings[stringId] != null)
            return localizedStrings[stringId];
        return "?";
    }

    /**
     * A localized string that is itself "?" is also replaced by def.
     */
    public static String getStringOrDefault(int stringId, String def) {
        String s = getString(stringId);
        return s.equals("?") ? def : s;
    }

    /**
     * Each NUL closes one element; text after the last NUL is not stored, and unused slots stay
     * null. "a\0b\0c" with size 3 gives {"a", "b", null}, and more elements than size throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] splitByNul(String s, int size) {
        String res[] = new String[size];
        StringBuffer buffer = new StringBuffer(0);
        int j = 0;
        int len = s.length();
        for(int i = 0; i < len; i++)
            if(s.charAt(i) == 0) {
                res[j++] = buffer.toString();
                buffer.delete(0, buffer.length());
            } else {
                buffer.append(s.charAt(i));
            }

        return res;
    }

    /**
     * Uses the decimal digits of i as an XOR key over every entry of labels, replacing the table
     * in place.
     */
    public static void saveNumber(int i) {
        xorLabels((String.valueOf(i)).getBytes());
    }

    public static String getLabel(int id) {
        if(id < labels.length) return labels[id];
        return "";
    }

    private static void xorLabels(byte key[]) {
        for(int i = labels.length; --i >= 0; ) {
            labels[i] = xorDecode(key, labels[i].getBytes());
        }
    }

    /**
     * XORs buf with key cycling from the end backward: the last byte uses key[0], the one before
     * it key[1], and so on, prepending each result. Three bytes b0 b1 b2 with a two-byte key give
     * b0^k0, b1^k1, b2^k0.
     */
    private static String xorDecode(byte key[], byte buf[]) {
        int l = buf.length;
        int ll = key.length;
        StringBuffer res = new StringBuffer(l);
        int p = l - 1;
        do {
            // The loop only ends here, once every byte has been consumed.
            if(p < 0) break;
            for(int i = 0; i < ll && p >= 0; i++) {
                res.insert(0, (char)((char)buf[p] ^ key[i]));
                p--;
            }

        } while(true);
        return res.toString();
    }

    /**
     * Searches from the end, so the highest index wins when entries repeat; returns -1 when s is
     * absent.
     */
    public static int indexOfLabel(String s) {
        for(int i = labels.length; --i >= 0; )
            if(labels[i].equals(s)) return i;

        return -1;
    }

    /**
     * Sets Page.expired once more than 345600000 ms (four days) have passed since
     * AppContext.startTime, or when the clock reads at or before that start; nothing here clears
     * it again.
     */
    public static void updateExpiry() {
        if(!Page.expired) {
            long diff = System.currentTimeMillis() - AppContext.startTime;
            Page.expired = diff > 345600000L || diff <= 0L;
        }
    }

    /**
     * Splices s into the localized string at a marker, dropping the marker's two characters; a
     * string without the marker comes back unchanged.
     */
    public static String getFormatted(int i, String s) {
        String lab = getString(i);
        int j;
        if((j = lab.indexOf("")) < 0) return lab;
        else
            return lab.substring(0, j) + s + lab.substring(j + 2);
    }

    /**
     * Rewrites one record store through saveStore; the credential setters call it whenever a value
     * changes.
     */
    public static void setViewHeight() {
        saveStore("", true);
    }

    public static void saveStores() {
        saveStore("", true);
    }

    public static void saveCore() {
        saveStore("", true);
    }

    public static void saveExtras() {
        saveStore("", true);
    }

    public static void saveSet() {
        saveStore("modsset", true);
    }

    public static void saveHome() {
        saveStore("", true);
    }

    /**
     * Null or empty vectors are ignored, so this call never replaces the stored list with an empty
     * one.
     */
    public static void storeSavedPages(Vector saved) {
        if(saved == null || saved.isEmpty()) return;
        savedPages = saved;
        saveStore("", true);
    }

    public static void saveFake() {
        saveStore("fake", true);
    }

    /**
     * Writes AppContext.cookies into the "modspatt" store in the same count-then-strings layout as
     * the email list.
     */
    public static void savePattern() {
        if(AppContext.cookies != null) saveStore("modspatt", true);
    }

    /**
     * Skipped while bookmarks were never loaded, so an unloaded list cannot overwrite stored
     * records.
     */
    public static void saveBookmarksIfAny() {
        if(bookmarkStack != null) saveStore("", true);
    }

    /** The address parts are kept in "modsset" with the other settings. */
    public static void saveAddress() {
        saveSet();
    }

    public static void saveColors() {
        saveStore("modscol", true);
    }

    /**
     * Like storeSavedPages, ignores null or empty input and keeps the vector for the "eurls"
     * writer.
     */
    public static void storeEmailUrls(Vector urls) {
        if(urls == null || urls.isEmpty()) return;
        emailUrls = urls;
        saveStore("eurls", true);
    }

    /**
     * Replaces a store wholesale. It deletes the store when create is set, reopens it with
     * creation allowed, and hands it to the writer chosen by name, which adds fresh records. Every
     * error is swallowed, and the store is closed whenever it was opened.
     */
    private static void saveStore(String name, boolean create) {
        RecordStore store = null;
        try {
            // Deleting first leaves the store empty, so each reader can take the first record it
            // enumerates as the current one.
            if(create) RecordStore.deleteRecordStore(name);
        }
        catch(RecordStoreNotFoundException e) { }
        catch(RecordStoreException e) { }
        try {
            if((store = RecordStore.openRecordStore(name, true)) != null) {
                if(name.equals("")) writeSettings(store);
                else
                if(name.equals("")) writeDisplay(store);
                else
                if(name.equals("")) writeBookmarks(store, false);
                else
                if(name.equals("")) writeSavedPages(store, savedPages);
                else
                if(name.equals("eurls")) writeEmailUrls(store, emailUrls);
                else
                if(name.equals("fake")) writeFakeRecord(store);
                else
                if(name.equals("")) writeFlags(store);
                else
                if(name.equals("modsset")) writeOptions(store);
                else
                if(name.equals("")) writeHistoryList(store);
                else
                if(name.equals("modscol")) writeColors(store);
                else
                if(name.equals("modspatt")) writeEmailUrls(store, AppContext.cookies);
                else
                if(name.equals("")) writeStorageFolder(store);
            }
        }
        catch(Throwable t) { }
        if(store != null) try {
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    /** Called when no storage back-end exists: the page cache, which needs one, is turned off. */
    public static void disablePageCache() {
        BaseScreen.pageCacheEnabled = false;
    }

    /**
     * Prints platform mode, storage folder and the session/total traffic counters to standard
     * output.
     */
    public static void dumpState() {
        System.out.println("platform " + AppContext.platformMode + ", storage " + AppContext.storageFolder + ", traffic " + sessionBytes + '/' + totalBytes);
    }

    /**
     * Prints each byte[] entry of the active view's page log as text; a missing canvas, view or
     * page prints nothing.
     */
    public static void dumpLog() {
        Vector log = AppContext.mainCanvas != null && AppContext.mainCanvas.activeView != null && AppContext.mainCanvas.activeView.currentPage != null ? AppContext.mainCanvas.activeView.currentPage.log : null;
        for(int i = 0; log != null && i < log.size(); i++)
            System.out.println(new String((byte[])log.elementAt(i)));
    }

    /**
     * Reads three images into their caches ahead of first use.
     */
    public static void loadImages() {
        getCachedImageBytes("/df.png");
        getCachedImageBytes("/up.png");
        getCachedImageBytes("/floppy.png");
    }

    /**
     * Errors, including a store that does not exist, are ignored.
     */
    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch(RecordStoreException e) { }
    }

    /**
     * Serialises one record starting with tag 8. readSettings reads the fields back in exactly
     * this order, so a change here needs the same change there. Null strings are written as empty
     * ones because writeUTF rejects null.
     */
    private static void writeSettings(RecordStore store) throws Exception, RecordStoreException {
        if(store == null) return;
        ByteArrayAccessStream baos = new ByteArrayAccessStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(8);
        out.writeBoolean(jumpToLine);
        out.writeBoolean(infoToggle);
        out.writeBoolean(keepPagesInMemory);
        // Stored inverted; readSettings inverts it back.
        out.writeBoolean(!noPopups);
        out.writeBoolean(useBitmapFont);
        out.writeUTF(localeCode != null ? localeCode : "");
        out.writeBoolean(extraSetting);
        out.writeInt(timeZoneHours);
        out.writeBoolean(hideCookies);
        out.writeUTF(username != null ? username : "");
        out.writeLong(lastSyncTime);
        out.writeUTF(searchEngine != null ? searchEngine : "");
        out.writeUTF(proxyUrl);
        out.writeInt(logLevel);
        out.writeUTF(password != null ? password : "");
        out.writeBoolean(smoothScroll);
        out.writeLong(cacheTimestamp);
        out.writeBoolean(persistFlag);
        out.writeUTF(serverName != null ? serverName : "");
        out.writeBoolean(useProxy);
        out.writeBoolean(allowCookies);
        out.writeInt(cacheDepth);
        store.addRecord(baos.getBuffer(), 0, baos.size());
    }

    /**
     * Tag 8 record for display options, mirrored by readDisplay; BaseScreen.displayDirty is
     * cleared only after the record is added.
     */
    private static void writeDisplay(RecordStore store) throws Exception, RecordStoreException {
        if(store == null) return;
        ByteArrayAccessStream baos = new ByteArrayAccessStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(8);
        out.writeInt(BaseScreen.fontSizeIndex);
        out.writeBoolean(BaseScreen.autoFit);
        out.writeBoolean(BaseScreen.showScrollBar);
        out.writeBoolean(BaseScreen.invertColors);
        out.writeInt(BaseScreen.rotation);
        out.writeBoolean(BaseScreen.useFullScreen);
        out.writeBoolean(BaseScreen.keepBacklight);
        store.addRecord(baos.getBuffer(), 0, baos.size());
        BaseScreen.displayDirty = false;
    }

    /**
     * Tag 82 record mixing this class's flags with AppContext, BaseScreen and Prefs values;
     * readFlags reads the same sequence.
     */
    private static void writeFlags(RecordStore store) throws Exception, RecordStoreException {
        if(store == null) return;
        ByteArrayAccessStream baos = new ByteArrayAccessStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(82);
        out.writeBoolean(showToolbar);
        out.writeBoolean(storeFlag);
        out.writeBoolean(smartFit);
        out.writeInt(AppContext.maxRecentPages);
        out.writeBoolean(AppContext.running);
        out.writeBoolean(AppContext.closing);
        out.writeBoolean(debugFlag);
        out.writeBoolean(silentMode);
        out.writeBoolean(BaseScreen.pageCacheEnabled);
        out.writeBoolean(BaseScreen.cacheBackPages);
        out.writeBoolean(BaseScreen.cacheOption);
        out.writeUTF(Prefs.basePath);
        out.writeInt(Prefs.maxSizeKb);
        out.writeBoolean(Prefs.useEncoding);
        out.writeBoolean(allowPhoneLinks);
        store.addRecord(baos.getBuffer(), 0, baos.size());
    }

    /**
     * Tag 34 record holding only AppContext.storageFolder.
     */
    private static void writeStorageFolder(RecordStore store) throws Exception, RecordStoreException {
        if(store == null) return;
        ByteArrayAccessStream baos = new ByteArrayAccessStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(34);
        out.writeUTF(AppContext.storageFolder);
        store.addRecord(baos.getBuffer(), 0, baos.size());
    }

    /**
     * Tag 99 record, mirrored by readOptions: two ints, a flag, ten digit commands and ten
     * sharp-digit commands, then strings, flags and sizes ending with the three address parts.
     */
    private static void writeOptions(RecordStore store) throws RecordStoreException, Exception {
        if(store == null) return;
        ByteArrayAccessStream baos = new ByteArrayAccessStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(99);
        out.writeInt(Config.refreshSeconds);
        out.writeInt(DisplaySettings.timeoutMinutes);
        out.writeBoolean(DisplaySettings.enabled);
        for(int i = 0; i < 10; i++)
            out.writeInt(BaseScreen.digitCommands[i]);

        for(int i = 0; i < 10; i++)
            out.writeInt(BaseScreen.sharpDigitCommands[i]);

        // A missing status text is stored as faqUrl, and readOptions also maps an empty one back
        // to faqUrl.
        out.writeUTF(AppContext.statusText == null ? faqUrl : AppContext.statusText);
        out.writeBoolean(AppContext.verbose);
        out.writeUTF(AppContext.userAgent == null ? "" : AppContext.userAgent);
        out.writeLong(AppContext.startTime);
        out.writeBoolean(AppContext.showImages);
        out.writeBoolean(AppContext.showInsertCommands);
        out.writeBoolean(AppContext.initialCaps);
        out.writeInt(DisplaySettings.brightness);
        out.writeBoolean(AppContext.showCharCount);
        out.writeInt(AppContext.textMaxSize);
        out.writeBoolean(AppContext.showPasteCommand);
        out.writeInt(AppContext.textPageSize);
        out.writeByte(DownloadTask.bufferSizeKb);
        out.writeBoolean(AppContext.soundEnabled);
        out.writeBoolean(hideStatus);
        out.writeBoolean(AppContext.showLinks);
        out.writeBoolean(autoLogin);
        out.writeBoolean(AppContext.showClearCommand);
        out.writeBoolean(AppContext.keepAlive);
        out.writeUTF(addrPart1 == null ? "" : addrPart1);
        out.writeUTF(addrPart2 == null ? "" : addrPart2);
        out.writeUTF(addrPart3 == null ? "" : addrPart3);
        store.addRecord(baos.getBuffer(), 0, baos.size());
    }

    /**
     * Tag 97 record: the palette length and then every value. Nothing is written when no palette
     * exists, so the store stays empty after saveStore deleted it.
     */
    private static void writeColors(RecordStore store) throws Exception, RecordStoreException {
        if(store == null || BaseScreen.colorValues == null) return;
        ByteArrayAccessStream baos = new ByteArrayAccessStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(97);
        int i = BaseScreen.colorValues.length;
        out.writeInt(i);
        for(int j = 0; j < i; j++)
            out.writeInt(BaseScreen.colorValues[j]);

        store.addRecord(baos.getBuffer(), 0, baos.size());
    }

    /**
     * Tag 98 record: the number of history strings, then each string.
     */
    private static void writeHistoryList(RecordStore store) throws RecordStoreException, Exception {
        if(store == null || DownloadTask.history == null) return;
        ByteArrayAccessStream baos = new ByteArrayAccessStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(98);
        int i = DownloadTask.history.size();
        out.writeInt(i);
        for(int j = 0; j < i; j++)
            out.writeUTF((String)DownloadTask.history.elementAt(j));

        store.addRecord(baos.getBuffer(), 0, baos.size());
    }

    /**
     * Single record holding the string "fake"; no reader for it appears here.
     */
    private static void writeFakeRecord(RecordStore store) throws Exception, RecordStoreException {
        if(store == null) return;
        ByteArrayAccessStream baos = new ByteArrayAccessStream();
        new DataOutputStream(baos).writeUTF("fake");
        store.addRecord(baos.getBuffer(), 0, baos.size());
    }

    /**
     * Writes one record per bookmark, visible ones first and hidden ones after them with a
     * NUL-prefixed label. Each record holds a position byte, label, url (the label when url is
     * null), icon length and bytes, type byte and folder path.
     */
    private static void writeBookmarks(RecordStore store, boolean hiddenOnly) throws Exception, RecordStoreException {
        if(store == null || !hiddenOnly && bookmarkStack == null || hiddenOnly && hiddenBookmarks == null) return;
        int i = (hiddenBookmarks != null ? hiddenBookmarks.size() : 0) + bookmarkStack.size();
        for(int j = 0; j < i; j++) {
            ByteArrayAccessStream baos = new ByteArrayAccessStream();
            DataOutputStream out = new DataOutputStream(baos);
            String lab;
            Object itm[];
            if(j >= bookmarkStack.size()) {
                // hidden entries are marked by a leading NUL in the label
                itm = (Object[])hiddenBookmarks.elementAt(j - bookmarkStack.size());
                lab = '\0' + (String)itm[0];
            } else {
                itm = (Object[])bookmarkStack.elementAt(j);
                lab = (String)itm[0];
            }
            String url = (String)itm[1];
            byte gif[] = (byte[])itm[2];
            byte type = ((Byte)itm[3]).byteValue();
            String loc = (String)itm[4];
            // The position lets loadBookmarkRecords put entries back in order however the store
            // enumerates them; write stores only the low eight bits of j.
            out.write(j);
            out.writeUTF(lab);
            out.writeUTF(url == null ? lab : url);
            if(gif == null) {
                out.writeShort(0);
            } else {
                out.writeShort(gif.length);
                out.write(gif);
            }
            out.writeByte(type);
            out.writeUTF(loc);
            store.addRecord(baos.getBuffer(), 0, baos.size());
        }

        bookmarksDirty = false;
    }

    /**
     * Tag 0 record: the entry count, then per entry title, url, icon length as an int with its
     * bytes, and location, with null strings written empty.
     */
    private static void writeSavedPages(RecordStore store, Vector saved) throws Exception, RecordStoreException {
        if(store == null || saved == null) return;
        ByteArrayAccessStream baos = new ByteArrayAccessStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(0);
        int i = saved.size();
        out.writeInt(i);
        for(int j = 0; j < i; j++) {
            Object item[] = (Object[])saved.elementAt(j);
            byte gif[] = (byte[])item[2];
            out.writeUTF(item[0] != null ? (String)item[0] : "");
            out.writeUTF(item[1] != null ? (String)item[1] : "");
            out.writeInt(gif != null ? gif.length : 0);
            if(gif != null && gif.length > 0) out.write(gif);
            out.writeUTF(item[3] != null ? (String)item[3] : "");
        }

        store.addRecord(baos.getBuffer(), 0, baos.size());
    }

    /**
     * No tag byte: a count followed by the strings. The same layout serves the email list and
     * AppContext.cookies.
     */
    private static void writeEmailUrls(RecordStore store, Vector strings) throws Exception, RecordStoreException {
        if(store == null || strings == null) return;
        ByteArrayAccessStream baos = new ByteArrayAccessStream();
        DataOutputStream out = new DataOutputStream(baos);
        int i = strings.size();
        out.writeInt(i);
        for(int j = 0; j < i; j++)
            out.writeUTF((String)strings.elementAt(j));

        store.addRecord(baos.getBuffer(), 0, baos.size());
    }

    public static void reloadStores() {
        loadStore("");
        loadStore("");
        // The disable switch wins over any stored preference for the bitmap font.
        if(disableBitmapFont) useBitmapFont = false;
    }

    public static void resetHistory() {
        loadStore("");
    }

    public static void reloadSettings() {
        loadStore("");
    }

    public static void reloadFlags() {
        loadStore("");
    }

    /**
     * Reads only the first record and returns unchanged if its tag is not 8. Fields are assigned
     * as they are read, so a record that ends early leaves the earlier fields updated; the
     * exception reaches loadStore, which ignores it.
     */
    private static void readSettings(RecordStore store) throws RecordStoreException, InvalidRecordIDException, IOException {
        if(store == null) return;
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        if(e.hasNextElement()) {
            byte data[] = e.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            if(in.readUnsignedByte() != 8) return;
            jumpToLine = in.readBoolean();
            infoToggle = in.readBoolean();
            keepPagesInMemory = in.readBoolean();
            noPopups = !in.readBoolean();
            useBitmapFont = in.readBoolean();
            localeCode = in.readUTF();
            extraSetting = in.readBoolean();
            timeZoneHours = in.readInt();
            hideCookies = in.readBoolean();
            username = in.readUTF();
            lastSyncTime = in.readLong();
            String str;
            if((str = in.readUTF()) != null) searchEngine = str;
            proxyUrl = in.readUTF();
            if(proxyUrl == null || proxyUrl.length() == 0)
                proxyUrl = "http://" + AppContext.serverAddresses[0] + '/';
            logLevel = in.readInt();
            password = in.readUTF();
            smoothScroll = in.readBoolean();
            cacheTimestamp = in.readLong();
            persistFlag = in.readBoolean();
            serverName = in.readUTF();
            useProxy = in.readBoolean();
            allowCookies = in.readBoolean();
            cacheDepth = in.readInt();
        }
    }

    /**
     * Mirror of writeDisplay; a tag other than 8 leaves every display field unchanged.
     */
    private static void readDisplay(RecordStore store) throws RecordStoreException, InvalidRecordIDException, IOException {
        if(store == null) return;
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        if(e.hasNextElement()) {
            byte data[] = e.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            if(in.readUnsignedByte() != 8) return;
            BaseScreen.fontSizeIndex = in.readInt();
            BaseScreen.autoFit = in.readBoolean();
            BaseScreen.showScrollBar = in.readBoolean();
            BaseScreen.invertColors = in.readBoolean();
            BaseScreen.rotation = in.readInt();
            BaseScreen.useFullScreen = in.readBoolean();
            BaseScreen.keepBacklight = in.readBoolean();
        }
    }

    /**
     * Mirror of writeFlags; the tag must be 82.
     */
    private static void readFlags(RecordStore store) throws IOException, RecordStoreException {
        if(store == null) return;
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        if(e.hasNextElement()) {
            byte data[] = e.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            if(in.readUnsignedByte() != 82) return;
            showToolbar = in.readBoolean();
            storeFlag = in.readBoolean();
            smartFit = in.readBoolean();
            AppContext.maxRecentPages = in.readInt();
            AppContext.running = in.readBoolean();
            AppContext.closing = in.readBoolean();
            debugFlag = in.readBoolean();
            silentMode = in.readBoolean();
            BaseScreen.pageCacheEnabled = in.readBoolean();
            BaseScreen.cacheBackPages = in.readBoolean();
            BaseScreen.cacheOption = in.readBoolean();
            Prefs.basePath = in.readUTF();
            Prefs.maxSizeKb = in.readInt();
            Prefs.useEncoding = in.readBoolean();
            allowPhoneLinks = in.readBoolean();
        }
    }

    /**
     * Mirror of writeStorageFolder; the tag must be 34.
     */
    private static void readStorageFolder(RecordStore store) throws IOException, RecordStoreException {
        if(store == null) return;
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        if(e.hasNextElement()) {
            byte data[] = e.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            if(in.readUnsignedByte() != 34) return;
            AppContext.storageFolder = in.readUTF();
        }
    }

    /**
     * Opens an existing store and hands it to the reader chosen by name. Every error is swallowed,
     * and the store is closed if it was opened.
     */
    private static void loadStore(String name) {
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore(name, false)).getSizeAvailable();
            if(name.equals("")) readSettings(store);
            else
            if(name.equals("")) readDisplay(store);
            else
            if(name.equals("")) readSavedPages(store);
            else
            if(name.equals("eurls")) readEmailUrls(store, true);
            else
            if(name.equals("")) readFlags(store);
            else
            if(name.equals("modsset")) readOptions(store);
            else
            if(name.equals("")) readHistoryList(store);
            else
            if(name.equals("modscol")) readColors(store);
            else
            if(name.equals("modspatt")) readEmailUrls(store, false);
            else
            if(name.equals("")) readStorageFolder(store);
        }
        catch(Throwable t) { }
        if(store != null) try {
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    /**
     * Copies stored values into the existing BaseScreen.colorValues array and points colorPalette
     * at it. A stored count larger than that array throws after the earlier values have already
     * been copied.
     */
    private static void readColors(RecordStore store) throws RecordStoreException, IOException, InvalidRecordIDException {
        if(store == null || BaseScreen.colorValues == null) return;
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        if(e.hasNextElement()) {
            byte data[] = e.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            if(in.readUnsignedByte() != 97) return;
            int len = in.readInt();
            for(int i = 0; i < len; i++)
                BaseScreen.colorValues[i] = in.readInt();

            colorPalette = BaseScreen.colorValues;
        }
    }

    /**
     * Appends to DownloadTask.history instead of replacing it; the tag must be 98.
     */
    private static void readHistoryList(RecordStore store) throws RecordStoreException, IOException, InvalidRecordIDException {
        if(store == null || DownloadTask.history == null) return;
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        if(e.hasNextElement()) {
            byte data[] = e.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            if(in.readUnsignedByte() != 98) return;
            int len = in.readInt();
            for(int i = 0; i < len; i++)
                DownloadTask.history.addElement(in.readUTF());

        }
    }

    public static void reloadOptions() {
        loadStore("");
    }

    /**
     * The "modsset" record carries AppContext.startTime, so expiry is checked again against the
     * loaded value.
     */
    public static void reloadSetsAndTime() {
        loadStore("modsset");
        updateExpiry();
    }

    /**
     * Mirror of writeOptions; the tag must be 99.
     */
    private static void readOptions(RecordStore store) throws IOException, RecordStoreException {
        if(store == null) return;
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        if(e.hasNextElement()) {
            byte data[] = e.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            if(in.readUnsignedByte() != 99) return;
            Config.refreshSeconds = in.readInt();
            DisplaySettings.timeoutMinutes = in.readInt();
            DisplaySettings.enabled = in.readBoolean();
            for(int i = 0; i < 10; i++)
                BaseScreen.digitCommands[i] = in.readInt();

            for(int i = 0; i < 10; i++)
                BaseScreen.sharpDigitCommands[i] = in.readInt();

            AppContext.statusText = in.readUTF();
            if(AppContext.statusText.length() == 0)
                AppContext.statusText = faqUrl;
            AppContext.verbose = in.readBoolean();
            AppContext.userAgent = in.readUTF();
            AppContext.startTime = in.readLong();
            AppContext.showImages = in.readBoolean();
            AppContext.showInsertCommands = in.readBoolean();
            AppContext.initialCaps = in.readBoolean();
            DisplaySettings.brightness = in.readInt();
            AppContext.showCharCount = in.readBoolean();
            AppContext.textMaxSize = in.readInt();
            AppContext.showPasteCommand = in.readBoolean();
            AppContext.textPageSize = in.readInt();
            DownloadTask.bufferSizeKb = in.readByte();
            AppContext.soundEnabled = in.readBoolean();
            hideStatus = in.readBoolean();
            AppContext.showLinks = in.readBoolean();
            autoLogin = in.readBoolean();
            AppContext.showClearCommand = in.readBoolean();
            AppContext.keepAlive = in.readBoolean();
            addrPart1 = in.readUTF();
            addrPart2 = in.readUTF();
            addrPart3 = in.readUTF();
        }
    }

    /**
     * Reads every bookmark record. Visible entries go to their saved position through setBookmark,
     * which grows the vector as needed, and NUL-labelled entries lose the marker and join
     * hiddenBookmarks. Returns false when the store cannot be opened or any record fails to read.
     */
    private static boolean loadBookmarkRecords() {
        RecordStore store = null;
        boolean res = false;
        try {
            if((store = RecordStore.openRecordStore("", false)) == null) return false;
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while(e.hasNextElement()) {
                byte data[] = e.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bais);
                int j = in.read();
                Object itm[];
                if((itm = readBookmarkEntry(in)) != null) {
                    String lab;
                    if((lab = (String)itm[0]).charAt(0) != '\0') {
                        setBookmark(itm, j, false);
                        continue;
                    }
                    itm[0] = lab.substring(1);
                    // Each hidden entry goes before those read earlier.
                    hiddenBookmarks.insertElementAt(itm, 0);
                }
            }
            res = true;
        }
        catch(Exception ex) {
            res = false;
        }
        catch(Error error) {
            res = false;
        }
        if(store != null) try {
            store.closeRecordStore();
        }
        catch(Exception e) { }
        return res;
    }

    public static void reloadColors() {
        // The defaults stand when no palette was saved.
        colorPalette = BaseScreen.colorValues = BaseScreen.copy(BaseScreen.defaultColors);
        loadStore("modscol");
    }

    /**
     * Starts from an empty vector, because readEmailUrls appends stored strings to
     * AppContext.cookies.
     */
    public static void resetPatterns() {
        AppContext.cookies = new Vector(0);
        loadStore("modspatt");
    }

    /**
     * Returns the vector readSavedPages builds. When the store cannot be opened, the reader never
     * runs and the previous vector, possibly null, is returned.
     */
    public static Vector loadSavedPages() {
        loadStore("");
        return savedPages;
    }

    /**
     * Resets savedPages before reading. Each entry is an Object[5] of title, url, icon bytes (only
     * when non-empty) and location (only when non-empty), with the last slot null.
     */
    private static void readSavedPages(RecordStore store) throws RecordStoreException, InvalidRecordIDException, IOException {
        savedPages = new Vector(0);
        if(store == null) return;
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        if(e.hasNextElement()) {
            byte data[] = e.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            if(in.readUnsignedByte() != 0) return;
            int i = in.readInt();
            for(int j = 0; j < i; j++) {
                Object itm[] = new Object[5];
                itm[0] = in.readUTF();
                itm[1] = in.readUTF();
                int len = in.readInt();
                byte gif[] = new byte[len];
                in.readFully(gif);
                if(len > 0) itm[2] = gif;
                String loc;
                if((loc = in.readUTF()) != null && loc.length() > 0) itm[3] = loc;
                savedPages.addElement(itm);
            }

        }
    }

    /**
     * As loadSavedPages, the previous vector survives when the "eurls" store cannot be opened.
     */
    public static Vector loadEmailUrls() {
        loadStore("eurls");
        return emailUrls;
    }

    /**
     * Appends either to a fresh emailUrls vector or to AppContext.cookies, which resetPatterns
     * replaces beforehand.
     */
    private static void readEmailUrls(RecordStore store, boolean intoEmailUrls) throws RecordStoreException, InvalidRecordIDException, IOException {
        if(intoEmailUrls) emailUrls = new Vector();
        if(store == null) return;
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        if(e.hasNextElement()) {
            byte data[] = e.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            int i = in.readInt();
            for(int j = 0; j < i; j++)
                (intoEmailUrls ? emailUrls : AppContext.cookies).addElement(in.readUTF());

        }
    }

    /**
     * True for odd type codes other than 7; types 1, 3 and 5 qualify, while 0, 2, 4, 6 and 7 do
     * not.
     */
    public static boolean isSystemEntry(Object itm[]) {
        return itm != null && (entryType(itm) & 1) != 0 && entryType(itm) != 7;
    }

    /**
     * Starts both bookmark vectors empty and fills them from storage.
     */
    public static void initBookmarks() {
        bookmarkStack = new Vector(0);
        hiddenBookmarks = new Vector(0);
        if(!loadBookmarkRecords()) ensureDefaultBookmarks(true);
        // With no hidden entry loaded, AppContext.startTime is reset to 0 and Page.expired is
        // forced on.
        if(hiddenBookmarks.isEmpty()) {
            AppContext.startTime = 0L;
            Page.expired = true;
        }
    }

    /**
     * Type byte of an entry, read from index 3; 0 when the entry or its type is missing.
     */
    public static byte entryType(Object itm[]) {
        if(itm != null && itm[3] != null) return ((Byte)itm[3]).byteValue();
        return 0;
    }

    /**
     * elementAt throws for an index outside the vector.
     */
    public static Object[] getBookmarkAt(int i) {
        if(bookmarkStack != null) return (Object[])bookmarkStack.elementAt(i);
        return null;
    }

    /**
     * When rows include a leading non-entry row, Page.rowIsEntryIndex() is false and row 0 gives
     * null; row 3 then reads bookmarkRows element 2.
     */
    public static Object[] getBookmarkByRow(int row) {
        if(bookmarkRows != null && bookmarkStack != null && row >= 0) {
            int index;
            if((index = Page.rowIsEntryIndex() ? row : row - 1) == -1) return null;
            return (Object[])bookmarkStack.elementAt(((Integer)bookmarkRows.elementAt(index)).intValue());
        }
        return null;
    }

    /**
     * Returns -1 for row -1, a row that maps outside bookmarkRows, or bookmarks not loaded.
     */
    public static int rowToBookmarkIndex(int row) {
        int i;
        if(bookmarkRows != null && row != -1 && (i = Page.rowIsEntryIndex() ? row : row - 1) >= 0 && i < bookmarkRows.size())
            return ((Integer)bookmarkRows.elementAt(i)).intValue();
        return -1;
    }

    /**
     * Leaves a folder (type 4) untouched while any entry lies inside it; other entries and empty
     * folders are removed and mark the list dirty.
     */
    public static void removeBookmark(int row) {
        Object itm[];
        if((itm = getBookmarkByRow(row)) == null) return;
        if(!(entryType(itm) == 4 && !isEmptyFolder(itm))) {
            bookmarkStack.removeElementAt(rowToBookmarkIndex(row));
            bookmarksDirty = true;
        }
    }

    /**
     * A folder's own path is its parent path itm[4] followed by its name itm[1]. With "/" and "a"
     * it is "/a", and any entry whose path starts with "/a" counts as content.
     */
    private static boolean isEmptyFolder(Object itm[]) {
        if(itm == null) return false;
        String folderPath = (String)itm[4] + itm[1];
        int l = bookmarkStack.size();
        for(int i = 0; i < l; i++)
            if(((String)((Object[])bookmarkStack.elementAt(i))[4]).startsWith(folderPath)) return false;

        return true;
    }

    /**
     * With save, position is a display row converted by rowToBookmarkIndex; without it, position
     * is a direct index. The vector grows with null slots as needed, so size 2 and position 4
     * leave slots 2 and 3 null.
     */
    public static void setBookmark(Object itm[], int position, boolean save) {
        if(save) position = rowToBookmarkIndex(position);
        if(bookmarkStack == null || position == -1) return;
        if(position + 1 > bookmarkStack.size()) bookmarkStack.setSize(position + 1);
        bookmarkStack.setElementAt(itm, position);
        if(save) bookmarksDirty = true;
    }

    public static void addBookmark(Object itm[], boolean save) {
        if(itm == null) return;
        bookmarkStack.addElement(itm);
        if(save) bookmarksDirty = true;
    }

    /**
     * Removes the entry at position unless it is -1, then inserts at target. Because of the
     * removal, target counts in the shortened list, and -1 or a target past its end appends.
     */
    public static void moveBookmark(Object itm[], int position, int target) {
        if(bookmarkStack == null || itm == null) return;
        if(position != -1) bookmarkStack.removeElementAt(position);
        if(target != -1 && target < bookmarkStack.size())
            bookmarkStack.insertElementAt(itm, target);
        else
            bookmarkStack.addElement(itm);
        bookmarksDirty = true;
    }

    /**
     * Reads label, url, icon, type and folder path in writeBookmarks' order after the position
     * byte; an empty icon becomes null.
     */
    private static Object[] readBookmarkEntry(DataInputStream in) throws IOException {
        Object res[] = new Object[5];
        res[0] = in.readUTF();
        res[1] = in.readUTF();
        byte buf[] = new byte[in.readShort()];
        in.readFully(buf);
        res[2] = buf.length > 0 ? buf : null;
        res[3] = new Byte(in.readByte());
        try {
            res[4] = in.readUTF();
        }
        catch(Exception e) {
            // A record ending before the path gets "/".
            res[4] = "/";
        }
        return res;
    }

    public static byte[] readResourceBytes(String s) {
        return readResource(s, 0, 0);
    }

    /**
     * Reads len bytes after skipping offset, or with len 0 as many bytes as available() reports.
     * Any failure, including a missing resource, yields null.
     */
    public static byte[] readResource(String s, int offset, int len) {
        byte data[];
        try {
            DataInputStream in = new DataInputStream(openResource(s));
            data = new byte[len > 0 ? len : in.available()];
            if(offset > 0) in.skip(offset);
            in.readFully(data);
            in.close();
        }
        catch(Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * Returns one cached array per known path, reading it once; an empty or null cache is read
     * again. Unknown paths are read on every call.
     */
    public static byte[] getCachedImageBytes(String path) {
        if(path.equals("/df.png")) {
            if(cachedWarningFallback != null && cachedWarningFallback.length > 0) return cachedWarningFallback;
            else
                return cachedWarningFallback = readResourceBytes(path);
        }
        if(path.equals("")) {
            if(cachedArrowFallback != null && cachedArrowFallback.length > 0) return cachedArrowFallback;
            else
                return cachedArrowFallback = readResourceBytes(path);
        }
        if(path.equals("/up.png")) {
            if(cachedToolbarIcon != null && cachedToolbarIcon.length > 0) return cachedToolbarIcon;
            else
                return cachedToolbarIcon = readResourceBytes(path);
        }
        if(path.equals("/floppy.png")) {
            if(cachedLoadingBackground != null && cachedLoadingBackground.length > 0) return cachedLoadingBackground;
            else
                return cachedLoadingBackground = readResourceBytes(path);
        }
        if(path.equals("")) {
            if(cachedBrandIcon != null && cachedBrandIcon.length > 0) return cachedBrandIcon;
            else
                return cachedBrandIcon = readResourceBytes(path);
        }
        if(path.equals("")) {
            if(cachedSelectorIcon != null && cachedSelectorIcon.length > 0) return cachedSelectorIcon;
            else
                return cachedSelectorIcon = readResourceBytes(path);
        }
        if(path.equals("")) {
            if(cachedCloseIcon != null && cachedCloseIcon.length > 0) return cachedCloseIcon;
            else
                return cachedCloseIcon = readResourceBytes(path);
        }
        if(path.equals("")) {
            if(cachedPrevIcon != null && cachedPrevIcon.length > 0) return cachedPrevIcon;
            else
                return cachedPrevIcon = readResourceBytes(path);
        }
        return readResourceBytes(path);
    }

    /**
     * A cached array is reused only when its length equals len, so a different expected size
     * forces a fresh read; unknown names give null.
     */
    public static byte[] getCachedSizedBytes(int len, String s) {
        if(s.equals("")) {
            if(cachedHelpFallback != null && cachedHelpFallback.length == len) return cachedHelpFallback;
            else
                return cachedHelpFallback = readResourceBytes(s);
        }
        if(s.equals("")) {
            if(cachedFolderImage != null && cachedFolderImage.length == len) return cachedFolderImage;
            else
                return cachedFolderImage = readResourceBytes(s);
        }
        return null;
    }

    /**
     * With recover set it does nothing. Otherwise it builds defaultBookmarks once: each row holds
     * an address string, a display name and icon bytes expected at a fixed length.
     */
    public static void ensureDefaultBookmarks(boolean recover) {
        if(recover) return;
        if(defaultBookmarks == null) {
            defaultBookmarks = new Object[2][5];
            // May load bookmarks here. If that still leaves no vector, defaultBookmarks is already
            // non-null, so later calls do not retry.
            if(bookmarkStack == null)
                initBookmarks();
            if(bookmarkStack == null) return;
            defaultBookmarks[0] = new Object[5];
            defaultBookmarks[0][0] = "http://mini.example/";
            defaultBookmarks[0][1] = "Mini Browser";
            defaultBookmarks[0][2] = getCachedSizedBytes(245, "");
            defaultBookmarks[1] = new Object[5];
            defaultBookmarks[1][0] = descramble(decodedText, 72, 30, true);
            defaultBookmarks[1][1] = "OM modifikasi";
            defaultBookmarks[1][2] = getCachedSizedBytes(333, "");
        }
    }

    /**
     * Tries the path as given, then under "/res"; null when both fail.
     */
    public static Image loadImage(String path) {
        Image rc = null;
        try {
            rc = Image.createImage(path);
        }
        catch(Throwable t) { }
        if(rc != null) return rc;
        try {
            rc = Image.createImage("/res" + path);
        }
        catch(Throwable t) { }
        return rc;
    }

    /**
     * Same lookup order as loadImage; returns null when neither resource exists.
     */
    public static InputStream openResource(String s) {
        Class runtimeClass = Runtime.getRuntime().getClass();
        InputStream in = runtimeClass.getResourceAsStream(s);
        if(in == null) in = runtimeClass.getResourceAsStream("/res" + s);
        return in;
    }

    /**
     * Shows whole units and one fraction digit: the remainder in the lower unit divided by 100.
     * 1536 bytes gives "1,5" plus string 159, because 512/100 = 5; units change at every 1024.
     */
    public static String formatSize(long l) {
        if(l < 1024L) return l + getString(158);
        long kb = l >> 10;
        if(kb < 1024L) return kb + formatFraction(l) + getString(159);
        long mb = kb >> 10;
        if(mb < 1024L) return mb + formatFraction(kb) + getString(477);
        else
            return (mb >> 10) + formatFraction(mb) + getString(478);
    }

    private static String formatFraction(long l) {
        return "," + (l % 1024L) / 100L;
    }

    /**
     * Rectangles that only touch at an edge still count as overlapping.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1;
    }

    /**
     * Fills the inside white, or light grey when solid is false, outlines it in dark grey, and
     * adds a white top-left edge and a light grey bottom-right edge.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean solid) {
        g.setColor(solid ? 0xffffff : 0xe6e6e6);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
        g.setColor(0x5c5c5c);
        g.drawRect(x, y, w - 1, h);
        g.setColor(0xffffff);
        g.drawLine(x + 1, y + 1, (x + w) - 2, y + 1);
        g.drawLine(x + 1, y + 2, x + 1, (y + h) - 1);
        g.setColor(0xcecece);
        g.drawLine(x + 2, (y + h) - 1, (x + w) - 2, (y + h) - 1);
        g.drawLine((x + w) - 2, y + 2, (x + w) - 2, (y + h) - 1);
    }

    /**
     * Draws a focus ring two pixels outside the rectangle using palette entries 13 to 15, with
     * single-pixel dots at the corners.
     */
    private static void drawOutline(Graphics g, int x, int y, int w, int h) {
        g.setColor(BaseScreen.colorValues[13]);
        g.drawLine(x - 2, y - 2, x - 2, y - 2);
        g.drawLine(x - 2, y + h + 1, x - 2, y + h + 1);
        g.drawLine(x + w + 1, y - 2, x + w + 1, y - 2);
        g.drawLine(x + w + 1, y + h + 1, x + w + 1, y + h + 1);
        g.drawLine(x - 1, y + h, x + w, y + h);
        g.drawLine(x + w, y + h, x + w, y - 1);
        g.setColor(BaseScreen.colorValues[14]);
        g.drawLine(x - 2, y + h, x - 2, y - 1);
        g.drawLine(x - 1, y - 2, x + w, y - 2);
        g.setColor(BaseScreen.colorValues[15]);
        g.drawLine(x - 1, y + h + 1, x + w, y + h + 1);
        g.drawLine(x + w + 1, y + h, x + w + 1, y - 1);
        g.drawLine(x - 1, y + h - 1, x - 1, y - 1);
        g.drawLine(x, y - 1, x + w - 1, y - 1);
    }

    /**
     * Delegates to BaseScreen.calc over the whole buffer with fixed arguments.
     */
    public static int checksum(byte buf[]) {
        return BaseScreen.calc(-1, -656310592, buf.length, buf, false);
    }

    /**
     * Adds timeZoneHours to the clock before filling a Calendar in the default zone; 3 hours adds
     * 10800000 ms.
     */
    public static Calendar currentTime() {
        Date date = new Date();
        date.setTime(date.getTime() + timeZoneHours * 60 * 60 * 1000);
        Calendar res = Calendar.getInstance(TimeZone.getDefault());
        res.setTime(date);
        return res;
    }

    /**
     * Recomputes the steps only when the height changes. A 320-pixel view gives 40 and 80, and
     * with a 16-pixel font a page step of 300.
     */
    public final void setHeight(int height) {
        if(height != viewHeight) {
            viewHeight = height;
            fastScrollStep = viewHeight >> 3;
            linkScrollStep = viewHeight >> 2;
            pageScrollStep = viewHeight - BaseScreen.getFontHeight(BaseScreen.defaultFont, false) - 4;
            sizeChanged = true;
        }
    }

    /**
     * Stops the loading page and the current page unless they have reached state 8, the state in
     * which onPageEvent lays a page out. The loading page is dropped, and the host stops its
     * loading indicator.
     */
    public final void stopNavigation() {
        if(pendingPage != null && pendingPage.state != 8) {
            pendingPage.stop();
            pendingPage = null;
        }
        if(currentPage != null && currentPage.state != 8) currentPage.stop();
        if(host != null) host.stopLoading();
    }

    /**
     * Reloads keeping the forward entries and restores the present scroll and selection through
     * navMode 3.
     */
    public final void reloadCurrentPage() {
        if(currentPage != null) {
            pendingScroll = true;
            navMode = 3;
            startOffset = scrollOffset;
            restoreLink = selectedIdx;
            loadPage(currentPage.getUrl(), true, false, currentPage.pageAddress, currentPage.getPostData());
        }
    }

    /**
     * Saves the present scroll and selection into the current history entry, then tries the load
     * up to four times, asking the host to free memory at levels 0 to 3 after each failure. When
     * every try fails it throws OutOfMemoryError; with no host it gives up after the first try.
     */
    public final void loadPage(String url, boolean keepForward, boolean storeInHistory, String referrer, String postData) {
        // Internal pages other than label 48's get navMode 0, so no saved jump or scroll is
        // applied to them.
        if(url != null && Page.isInternal(url) && !url.equals(getLabel(48))) navMode = 0;
        updateHistoryEntry();
        boolean ok = false;
        for(int i = 0; i <= 3 && !(ok = tryLoadPage(url, keepForward, storeInHistory, referrer, postData)) && host != null; i++)
            host.handleMemory(i, this);

        if(!ok) throw new OutOfMemoryError();
        if(host != null && host.activeView != null && this == host.activeView)
            host.updateCurrentView();
    }

    /**
     * Returns false only when an exception or OutOfMemoryError escaped. A page the host already
     * holds is shown at once when pages are kept in memory, keepForward is false and nothing is
     * posted; otherwise a new Page is loaded and reports back through onPageEvent.
     */
    private boolean tryLoadPage(String url, boolean keepForward, boolean storeInHistory, String referrer, String postData) {
        boolean ok = false;
        try {
            stopNavigation();
            // The outgoing page is cached before the next one replaces it.
            if(keepPagesInMemory && currentPage != null && currentPage.cacheKey != null)
                host.pushPage(currentPage.cacheKey, currentPage);
            Page doc = host.openPage(this, url, url, true);
            if(keepPagesInMemory && !keepForward && postData == null && doc != null) {
                String lastUrl;
                if((lastUrl = currentPage.getUrl(true)) == null) lastUrl = "";
                doc.setTitle(url);
                currentPage = doc;
                pendingScroll = true;
                // Looks for the new URL in history to restore its scroll and link. Every entry
                // checked before a match resets them, so without a match the page opens at the top
                // with nothing selected.
                if(currentPage != null && historyEntries != null && !lastUrl.equals(url) && !navigatingHistory) {
                    for(int i = 0; i < historyEntries.size(); i++) {
                        if(pageAt(i).equals(currentPage.getUrl(true))) {
                            startOffset = historyField(1, i);
                            scrollOffset = startOffset;
                            restoreLink = historyField(0, i);
                            break;
                        }
                        startOffset = 0;
                        restoreLink = -1;
                    }
                }
                finishNavigation();
                needsRepaint = true;
                restoreScroll();
            } else {
                // A protected load happens when the trial has expired, through Page.expired or
                // more than four days between host.lastRefresh and startTime. The target must also
                // be external, registration checking on, and both credentials present.
                boolean protect = (Page.expired || host.lastRefresh - AppContext.startTime > 345600000L) && !Page.isInternal(url) && AppContext.checkRegistration && username != null && username.length() != 0 && password != null && password.length() != 0;
                // A protected load opens a fixed address taken from decodedText instead of url and
                // drops the referrer and post data.
                pendingPage = new Page(host, this, protect ? descramble(decodedText, 11, 30, true) : url, protect ? null : referrer, protect ? null : postData);
                // Without the page cache, the outgoing page's pending save is released before an
                // external page replaces it.
                if(!BaseScreen.pageCacheEnabled && !protect && currentPage != null && currentPage.pendingSave != null && !Page.isInternal(url))
                    currentPage.pendingSave.release();
                pendingPage.storeInHistory = !protect && storeInHistory;
                if(protect) pendingPage.state = 2;
                pendingPage.protectedLoad = protect;
                pendingPage.protectedLoad = protect;
                if(protect) AppContext.checkRegistration = true;
                // Leaving an external page for an internal one keeps it in host.lastPage.
                if(currentPage != null && currentPage.getUrl() != null && Page.isInternal(url) && !Page.isInternal(currentPage.getUrl()))
                    host.lastPage = currentPage;
                pendingPage.load(keepForward);
            }
            ok = true;
        }
        catch(OutOfMemoryError e) { }
        catch(Exception e) { }
        return ok;
    }

    public final void markDirty() {
        needsRepaint = true;
        host.refreshView();
    }

    /**
     * Remembers a completed page that asks for history and needs no reload, adds its URL to the
     * back list unless the view is offline, and then clears offline and navigatingHistory.
     */
    public final void finishNavigation() {
        if(currentPage != null && currentPage.storeInHistory && !currentPage.reloadRequired && currentPage.isComplete())
            rememberPage(currentPage);
        if(currentPage != null && !offline)
            addToHistory(currentPage.getUrl(true));
        offline = false;
        navigatingHistory = false;
    }

    /**
     * Pages of type 2 never enter history. If a back or forward move aimed at another entry, only
     * historyPos moves there; historyPos 5 with target 4 becomes 4. The same URL as the current
     * entry just refreshes that entry, and a new URL is pushed unless the view is navigating
     * history.
     */
    private void addToHistory(String url) {
        if(url == null) return;
        if(currentPage != null && currentPage.pageType == 2) return;
        if(historyEntries == null) historyEntries = new Vector(30);
        if(targetHistoryPos != -1 && (targetHistoryPos < historyPos || targetHistoryPos > historyPos)) {
            historyPos = targetHistoryPos;
            return;
        }
        if(targetHistoryPos == historyPos) {
            String lastUrl;
            if((lastUrl = pageAt(historyPos)) != null && url.equals(lastUrl)) {
                updateHistoryEntry();
                return;
            }
            if(!navigatingHistory) pushHistory(url);
        }
    }

    // History entry layout: selected link (short), scroll offset (short), url length (short), UTF-8 url
    private void pushHistory(String url) {
        if(historyEntries == null) historyEntries = new Vector(30);
        historyPos++;
        if(historyPos >= 30 && !historyEntries.isEmpty()) {
            historyEntries.removeElementAt(0);
            historyPos--;
        }
        char chars[] = url.toCharArray();
        // The size is 6 header bytes plus the UTF-8 length; the destination offset is ignored
        // while only counting. An 8-character ASCII URL needs 14 bytes.
        byte data[] = new byte[4 + encodeUtf8(chars, 0, url.length(), null, 6, true) + 2];
        writeShortAt((short)selectedIdx, data, 0);
        writeShortAt((short)scrollOffset, data, 2);
        encodeUtf8(chars, 0, url.length(), data, 6, false);
        // The stored length counts characters, matching readUtf8At, which uses it as the size of
        // its character array.
        writeShortAt((short)url.length(), data, 4);
        if(historyPos > -1 && historyPos < historyEntries.size()) historyEntries.setElementAt(data, historyPos);
        else
            historyEntries.addElement(data);
        for(int i = historyEntries.size() - 1; i > historyPos; i--)
            historyEntries.removeElementAt(i);

        targetHistoryPos = historyPos;
    }

    /**
     * Rewrites the current entry with the present selection and scroll, so a later back or forward
     * move returns to them.
     */
    private void updateHistoryEntry() {
        if(currentPage != null && currentPage.pageType != 2 && !offline && historyEntries != null && historyPos > -1 && historyPos < historyEntries.size()) {
            String url;
            if((url = currentPage.getUrl(true)) == null) return;
            char chars[] = url.toCharArray();
            byte data[];
            if((data = new byte[4 + encodeUtf8(chars, 0, url.length(), null, 6, true) + 2]).length >= 4) {
                writeShortAt((short)selectedIdx, data, 0);
                writeShortAt((short)scrollOffset, data, 2);
                encodeUtf8(chars, 0, url.length(), data, 6, false);
                writeShortAt((short)url.length(), data, 4);
                historyEntries.setElementAt(data, historyPos);
            }
        }
    }

    /**
     * Keeps a most-recently-used list of pages. A new URL's historyRecord is appended; a known one
     * moves its existing entry to the end. Once the list holds more than 31 entries, the oldest is
     * dropped first.
     */
    private static void rememberPage(Page page) {
        if(page != null && page.historyRecord != null && page.getUrl() != null) {
            if(getVisitedPages() == null)
                setVisitedPages(new Vector(31));
            if(getVisitedPages().size() > 31) {
                Object oldest[] = (Object[])getVisitedPages().firstElement();
                getVisitedPages().removeElement(oldest);
            }
            int pos;
            if((pos = findVisitedPage(page.getUrl(false))) == -1) {
                getVisitedPages().addElement(page.historyRecord);
                return;
            }
            Object entry[] = (Object[])getVisitedPages().elementAt(pos);
            getVisitedPages().removeElementAt(pos);
            getVisitedPages().addElement(entry);
        }
    }

    private static int findVisitedPage(String url) {
        if(getVisitedPages() == null || url == null || url.length() == 0) return -1;
        for(int i = 0; i < getVisitedPages().size(); i++) {
            Object itm[] = (Object[])getVisitedPages().elementAt(i);
            String cached = (String)itm[0];
            String key = (String)itm[3];
            String known = (String)itm[4];
            if(cached != null && key != null) {
                if(!ByteCollector.endsWith(cached, '/') && (key.length() <= 0 || key.charAt(0) != '/'))
                    cached = cached + '/';
                cached = cached + key;
            }
            if(url.equals(cached) || url.equals(known)) return i;
        }

        return -1;
    }

    /**
     * The first entry has nothing before it, so going back needs a position above 0.
     */
    public final boolean canGoBack() {
        return historyEntries != null && !historyEntries.isEmpty() && historyPos > 0;
    }

    public final boolean canGoForward() {
        if(historyEntries == null) return false;
        return !historyEntries.isEmpty() && historyPos + 1 < historyEntries.size();
    }

    /**
     * Picks the target from the page on screen. A page named label 9 plus '-' goes to label 18's
     * page. Label 18's page saves dirty bookmarks, then opens label 83 once after a deferred
     * change or else reloads the current entry. A type 2 page reloads the current entry offline,
     * and any other page steps one entry back.
     */
    public final void goBack() {
        AppContext.mainCanvas.showProgress(false);
        String url = null;
        targetHistoryPos = historyPos;
        if(currentPage != null && currentPage.getUrl() != null) {
            if(currentPage.getUrl().startsWith(getLabel(9) + '-')) url = getLabel(18);
            else
            if(currentPage.getUrl().equals(getLabel(18))) {
                if(bookmarksDirty) saveBookmarksIfAny();
                if(deferred) {
                    deferred = false;
                    url = getLabel(83);
                } else {
                    url = pageAt(historyPos);
                }
            } else
            if(currentPage != null && currentPage.pageType == 2) {
                offline = true;
                url = pageAt(historyPos);
            } else
            if(historyEntries != null && !historyEntries.isEmpty()) {
                targetHistoryPos--;
                url = pageAt(targetHistoryPos);
            }
        }
        navigatingHistory = true;
        if(url != null) {
            pendingScroll = true;
            navMode = 3;
            startOffset = historyField(1, targetHistoryPos);
            restoreLink = historyField(0, targetHistoryPos);
            restoreSelection = true;
        } else {
            // With no target found, the page of label 48 opens and no saved scroll is applied.
            url = getLabel(48);
        }
        loadPage(url, false, false, null, null);
    }

    /**
     * Steps one entry forward, restoring that entry's scroll and selected link once the page is
     * shown.
     */
    public final void goForward() {
        if(!canGoForward()) return;
        if(historyEntries != null) {
            targetHistoryPos = historyPos;
            targetHistoryPos++;
            pendingScroll = true;
            navMode = 3;
            startOffset = historyField(1, targetHistoryPos);
            restoreLink = historyField(0, targetHistoryPos);
            navigatingHistory = true;
            String url = pageAt(targetHistoryPos);
            restoreSelection = true;
            loadPage(url, false, false, null, null);
        }
    }

    /**
     * URL stored in entry i, or null for an index outside the list or an unreadable record.
     */
    public final String pageAt(int i) {
        if(historyEntries != null && i > -1 && i < historyEntries.size()) {
            byte data[];
            if((data = (byte[])historyEntries.elementAt(i)) == null) return null;
            try {
                return readUtf8At(data, 4);
            }
            catch(Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Field 0 gives the stored link ordinal and field 1 the scroll offset; any other field, or a
     * missing entry, gives -1.
     */
    public final int historyField(int field, int i) {
        try {
            byte data[] = (byte[])historyEntries.elementAt(i);
            if(field == 0) return readShortAt(data, 0);
            if(field != 1) return -1;
            return readShortAt(data, 2);
        }
        catch(Exception e) {
            return -1;
        }
    }

    /**
     * Page callback, synchronized on the view. State 1 starts the loading indicator, 5 makes the
     * pending page current at the top, 8 finishes layout and sizes certain internal pages as
     * popups, 9 reports an error, and 10 stops loading and repaints. Other states return at once.
     */
    public final synchronized void onPageEvent(Page page) {
        if(page == null) return;
        switch(page.state) {
        case 1:
            loadStartTime = System.currentTimeMillis();
            host.stopLoading();
            host.showLoading();
            return;

        case 2:
            return;

        case 3:
            return;

        case 5:
            currentPage = pendingPage;
            finishNavigation();
            selectedLink = -1;
            scrollOffset = 0;
            return;

        case 6:
            return;

        case 8: {
            host.stopLoading();
            // A page shorter than the view needs its background cleared so old content does not
            // show below it.
            if(page.contentHeight <= viewHeight) needsRepaint = true;
            String url;
            if((url = page.getUrl()) != null) {
                // Pages of these four labels sit at the screen's bottom, fitted to their content.
                // A 500-pixel page on a 320-pixel screen with no offset gets height 316 and y 2.
                if(url.equals(getLabel(39)) || url.equals(getLabel(19)) || url.equals(getLabel(84)) || url.equals(getLabel(106))) {
                    viewHeight = Math.min(page.contentHeight, host.screenHeight() - 4 - host.heightOffset);
                    viewY = host.screenHeight() - viewHeight - 2 - host.heightOffset;
                    viewWidth = page.contentWidth + leftPadding + rightPadding;
                    if(page.contentHeight > viewHeight) viewWidth += scrollBarWidth;
                    viewWidth = Math.min(viewWidth, host.screenWidth() - 2);
                    viewX = 0;
                    needsRepaint = false;
                    page.fitToView();
                } else
                if(url.equals(getLabel(103)) || url.equals(getLabel(107)) || url.equals(getLabel(57)) || url.equals(getLabel(51)) || url.equals(getLabel(17)) || url.equals(getLabel(85)) || url.equals(getLabel(86))) {
                    viewHeight = Math.min(page.contentHeight, host.screenHeight() - 4 - host.heightOffset);
                    viewY = Math.min(host.mainView.viewY + host.mainView.viewHeight - 14 - viewHeight, host.screenHeight() - viewHeight - 2 - host.heightOffset);
                    viewY = Math.max(viewY, 2);
                    viewWidth = page.contentWidth + leftPadding + rightPadding;
                    if(page.contentHeight > viewHeight) viewWidth += scrollBarWidth;
                    viewWidth = Math.min(viewWidth, host.screenWidth() - 4);
                    viewX = Math.min(viewX, host.screenWidth() - viewWidth - 10);
                    viewX = Math.max(viewX, 2);
                    needsRepaint = true;
                } else
                if(url.equals(getLabel(56)) || url.equals(getLabel(104)) || url.equals(getLabel(59))) {
                    viewHeight = Math.min(page.contentHeight, host.screenHeight() - 4 - host.heightOffset);
                    if(!host.conf)
                        viewY = Math.min(host.mainView.viewY + host.mainView.viewHeight - 21 - viewHeight, host.screenHeight() - viewHeight - 2 - host.heightOffset);
                    else
                        viewY = host.screenHeight() - viewHeight - 2 - host.heightOffset;
                    viewY = Math.max(viewY, 2);
                    viewWidth = page.contentWidth + leftPadding + rightPadding;
                    if(page.contentHeight > viewHeight) viewWidth += scrollBarWidth;
                    viewWidth = Math.min(viewWidth, host.screenWidth() - (!host.conf ? 4 : scrollBarWidth));
                    viewX = Math.min(viewX, host.screenWidth() - viewWidth);
                    viewX = Math.max(viewX, 2);
                    needsRepaint = true;
                } else
                if(url.equals(getLabel(4))) {
                    viewWidth = Math.max(64, page.contentWidth + leftPadding + rightPadding);
                    viewHeight = page.contentHeight;
                    viewX = host.screenWidth() - viewWidth >> 1;
                    viewY = host.screenHeight() - viewHeight >> 1;
                    needsRepaint = true;
                }
            }
            host.repaint();
            return;
        }

        case 9:
            if(host != null) {
                host.showMessage(getString(69));
                return;
            }
            break;

        case 10:
            if(host != null) host.stopLoading();
            markDirty();
            if(host != null) host.repaint();
            break;

        default:
            return;
        }
    }

    /**
     * Applies the remembered link after a page is shown: it reselects linkStarts[restoreLink] when
     * restoreSelection is set and navMode is not 1, and deselects when restoreLink is -1. A page
     * flagged reloadRequired is then loaded again with keepForward set, which bypasses the
     * cached-page path.
     */
    public final void restoreScroll() {
        if(host != null) host.stopLoading();
        if(restoreSelection && currentPage != null && currentPage.linkStarts != null && restoreLink > -1 && restoreLink < currentPage.linkStarts.length && navMode != 1)
            setSelectedLink(currentPage.linkStarts[restoreLink]);
        restoreSelection = false;
        if(restoreLink == -1) setSelectedLink(-1);
        restoreLink = -1;
        viewDirty = false;
        markDirty();
        if(host != null) host.repaint();
        if(currentPage != null && currentPage.reloadRequired)
            loadPage(currentPage.getUrl(), true, currentPage.storeInHistory, currentPage.referrerUrl, currentPage.getPostData());
    }

    /**
     * True while the pending page is in one of the states 1, 2, 3, 5 or 6 and has not been
     * cancelled.
     */
    public final boolean isLoadingDocument() {
        return pendingPage != null && !pendingPage.cancelled && (pendingPage.state == 1 || pendingPage.state == 2 || pendingPage.state == 3 || pendingPage.state == 5 || pendingPage.state == 6);
    }

    /**
     * Does nothing when the content fits the view; otherwise it selects the first visible link
     * after moving.
     */
    public final void scrollToTop() {
        pendingScroll = false;
        if(host != null && currentPage != null && currentPage.contentHeight > viewHeight) {
            scrollOffset = 0;
            setSelectedLink(firstVisibleLink());
            host.refreshView();
        }
    }

    public final void scrollToBottom() {
        pendingScroll = false;
        if(currentPage != null && host != null && currentPage.contentHeight > viewHeight) {
            // For a 300-pixel view over 1000 pixels of content this gives -700.
            scrollOffset = viewHeight - currentPage.contentHeight;
            setSelectedLink(firstVisibleLink());
            host.refreshView();
        }
    }

    /**
     * line is one-based. The offset is not clamped here; paintLinks clamps it on the next paint.
     */
    public final void scrollToLink(int line) {
        pendingScroll = false;
        if(currentPage != null && host != null && currentPage.contentHeight > viewHeight && currentPage.lineOffsets != null && line > 0 && line <= currentPage.lineCount) {
            scrollOffset = -currentPage.lineOffsets[line - 1];
            setSelectedLink(firstVisibleLink());
            host.refreshView();
        }
    }

    /**
     * dir 0 moves toward the top and 1 toward the bottom; the result is clamped and reports
     * whether the offset changed. With view 300, content 1000 and offset -650, moving down 80
     * stops at -700, and moving up 80 from -30 stops at 0.
     */
    private boolean scrollByAmount(int dir, int delta, boolean refresh) {
        int pos = scrollOffset;
        pendingScroll = false;
        restoreLink = -2;
        if(currentPage != null) {
            int max;
            if((max = currentPage.contentHeight) < viewHeight) return false;
            if(dir == 0) {
                if(scrollOffset == 0) return false;
                scrollOffset = scrollOffset + delta <= 0 ? scrollOffset + delta : 0;
            } else {
                if(scrollOffset == viewHeight - max) return false;
                scrollOffset = Math.abs(scrollOffset) + viewHeight + delta < max ? scrollOffset - delta : viewHeight - max;
            }
        }
        inSelection = false;
        // A selected link that left the view is dropped (-2), so the next key press picks from
        // what is visible.
        if(!isLinkVisible(selectedLink)) setSelectedLink(-2);
        if(refresh) host.refreshView();
        return pos != scrollOffset;
    }

    /**
     * A link counts as visible when part of its pixel span lies in the window: its top plus its
     * height must pass the scroll position, and its top must be above the view's bottom.
     */
    private boolean isLinkVisible(int index) {
        if(currentPage == null || currentPage.content == null || currentPage.lineHeights == null || currentPage.lineOffsets == null || currentPage.lineStarts == null) return false;
        if(index < 0 || index > currentPage.content.length) return false;
        int line = currentPage.lineOfLink(index);
        // Link codes 'L', 'W', 'm', and 'P' when phone links are allowed: when the link header
        // ends just before the next line's start, its visible part begins on that next line.
        if(currentPage.content[index] == 76 || currentPage.content[index] == 87 || currentPage.content[index] == 80 && allowPhoneLinks || currentPage.content[index] == 109) {
            int next = index + readShortAt(currentPage.content, index + 1) + 2;
            if(line < currentPage.lineCount && next == currentPage.lineStarts[line + 1] - 1)
                line++;
        }
        if(line == -1) return false;
        int y = linkPixelsBefore(index);
        int top = currentPage.lineOffsets[line] - currentPage.lineHeights[line];
        int offset = Math.abs(scrollOffset);
        return top + y > offset && top < offset + viewHeight;
    }

    public final void setSelectedLink(int index) {
        previousLink = selectedLink;
        selectedLink = index;
        if(currentPage != null)
            selectedIdx = currentPage.linkIndexOf(selectedLink);
    }

    /**
     * Takes the line at the scroll position, moves to the next line if that one is cut off at the
     * top, and returns the first link from there; -1 when none remains.
     */
    private int firstVisibleLink() {
        if(currentPage != null && currentPage.lineStarts != null) {
            int start;
            if((start = currentPage.lineAtOffset(scrollOffset)) < currentPage.lineStarts.length && start >= 0) {
                if(currentPage.lineOffsets[start] - currentPage.lineHeights[start] < -scrollOffset) {
                    start++;
                    if(start >= currentPage.lineStarts.length) return -1;
                }
                return currentPage.nextLink(currentPage.lineStarts[start] - 1, linkPixelGap, currentPage.wrapNavigation, true);
            }
            return -1;
        }
        return -1;
    }

    /**
     * Starts from the end of the line at the view's bottom, or the last line, and steps back past
     * links whose last line ends below the view.
     */
    private int lastVisibleLink() {
        if(currentPage != null && currentPage.lineStarts != null) {
            int line;
            if((line = currentPage.lineAtOffset(Math.abs(scrollOffset) + viewHeight)) < 0) line = currentPage.lineCount - 1;
            int lineEnd = line >= 0 && line <= currentPage.lineCount ? currentPage.lineStarts[line + 1] : currentPage.lineStarts[currentPage.lineCount];
            int link = currentPage.previousLink(lineEnd, linkPixelGap, currentPage.wrapNavigation);
            int mark = currentPage.linkIndexOf(link);
            int max = viewHeight + Math.abs(scrollOffset);
            for(; link >= 0 && mark >= 0 && currentPage.lineOffsets[currentPage.linkLastLines[mark]] > max; mark = currentPage.linkIndexOf(link))
                link = currentPage.previousLink(link - 1, linkPixelGap, false);

            if(mark >= 0) return link;
            return -1;
        }
        return -1;
    }

    /**
     * With total set, the whole view refreshes. Otherwise only the rows spanned by the old and new
     * selected links are repainted, with 3 extra pixels above and below unless the page is a list,
     * and without the scroll bar.
     */
    private void repaintRegion(boolean total) {
        if(currentPage == null || currentPage.lineHeights == null || currentPage.lineOffsets == null) return;
        if(total) {
            host.refreshView();
            return;
        }
        synchronized(this) {
            int line1 = currentPage.linkIndexOf(selectedLink);
            int line2 = currentPage.linkIndexOf(previousLink);
            int minLine = Math.min(currentPage.firstLineOfLink(line1), currentPage.firstLineOfLink(line2));
            int maxLine = Math.max(currentPage.lastLineOfLink(line1), currentPage.lastLineOfLink(line2));
            if(minLine >= 0 && maxLine >= 0) {
                byte margin = (byte)(currentPage.listMode ? 0 : 3);
                int top = currentPage.lineOffsets[minLine] - currentPage.lineHeights[minLine] - margin;
                int bottom = currentPage.lineOffsets[maxLine] + margin;
                int bar = scrollBarShown ? scrollBarWidth : 0;
                host.repaintArea(viewX, viewY + top + scrollOffset, viewWidth - bar, bottom - top);
            } else {
                host.refreshView();
            }
        }
    }

    /**
     * Scrolls as little as needed so the selected link fits, then clamps and reports whether the
     * offset changed. With view 300 and offset -100, a link whose top is at 50 brings the offset
     * to -50.
     */
    private boolean keepLinkVisible() {
        if(currentPage == null || currentPage.lineHeights == null || currentPage.lineOffsets == null) return false;
        int line;
        if((line = currentPage.lineOfLink(selectedLink)) < 0 || line > currentPage.lineHeights.length) return false;
        int y = linkPixelsBefore(selectedLink);
        if(line == -1) return false;
        int top = currentPage.lineOffsets[line] - currentPage.lineHeights[line];
        int bottom = top + y;
        int offset = Math.abs(scrollOffset);
        int pos = scrollOffset;
        if(top < offset && line != -1) scrollOffset = -top;
        else
        if(bottom > offset + viewHeight && line != -1) scrollOffset = -(bottom - viewHeight);
        if(currentPage.contentHeight > viewHeight) {
            if(scrollOffset > 0) scrollOffset = 0;
            else
            if(scrollOffset < viewHeight - currentPage.contentHeight) scrollOffset = viewHeight - currentPage.contentHeight;
        }
        return pos != scrollOffset;
    }

    /**
     * Returns the pixel height of the item at index: for a non-link item its line's height, for a
     * link the span from its first line's top to its last line's bottom. A first line ending at 40
     * with height 20 and a last line ending at 80 give 60; -1 when unknown.
     */
    private int linkPixelsBefore(int index) {
        if(index < 0 || index >= currentPage.content.length) return -1;
        if(currentPage.content[index] != 76 && currentPage.content[index] != 87 && currentPage.content[index] != 109) {
            int line;
            if((line = currentPage.lineOfLink(index)) >= 0 && line <= currentPage.lineCount)
                return currentPage.lineHeights[line];
            return -1;
        }
        int link;
        if((link = currentPage.linkIndexOf(index)) >= 0 && link < currentPage.linkStarts.length)
            return currentPage.lineOffsets[currentPage.linkLastLines[link]] - currentPage.lineOffsets[currentPage.linkFirstLines[link]] + currentPage.lineHeights[currentPage.linkFirstLines[link]];
        return -1;
    }

    /**
     * Draws the bar only when content is taller than the view, recording thumb size and position
     * for pointer handling; otherwise it marks the bar hidden.
     */
    private void paintScrollBar(Graphics g) {
        if(currentPage != null && currentPage.contentHeight > viewHeight && currentPage.contentHeight > 0) {
            scrollBarShown = true;
            int oldColor = g.getColor();
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int trackHeight = viewHeight;
            int barX = Math.max(oldClipX, viewWidth + viewX - scrollBarWidth);
            int barY = Math.max(oldClipY, viewY);
            int maxLength = trackHeight - 2;
            // Thumb length follows the view-to-content ratio in 1/1024 fixed point, plus 3, and on
            // touch screens at least an eighth of the view. View 300 over content 1000 gives 307 *
            // 298 >> 10 = 89, plus 3 = 92.
            int thumbHeight = Math.max(((trackHeight << 10) / currentPage.contentHeight * maxLength >> 10) + 3, touchUi ? viewHeight >> 3 : 0);
            // The top is scaled over the free track; with offset -350 in that example it is 512 *
            // 208 >> 10 = 104. At the bottom the thumb sits at the end of the track.
            int thumbTop = Math.abs(scrollOffset) + viewHeight < currentPage.contentHeight ? Math.min((Math.abs(scrollOffset) << 10) / (currentPage.contentHeight - trackHeight) * (trackHeight - thumbHeight) >> 10, maxLength - thumbHeight + 1) : maxLength - thumbHeight + 1;
            g.setColor(colorPalette[16]);
            g.drawLine(barX, barY, barX, barY + trackHeight - 1);
            g.drawLine(barX + scrollBarWidth - 1, barY, barX + scrollBarWidth - 1, barY + trackHeight - 1);
            // Four vertical lines in palette entries 21 to 24 shade the track, and the last colour
            // fills the rest of it.
            int colors[] = {
                0, 0, 0, 0
            };
            colors[0] = colorPalette[21];
            colors[1] = colorPalette[22];
            colors[2] = colorPalette[23];
            colors[3] = colorPalette[24];
            for(int i = 0; i < 4; i++) {
                g.setColor(colors[i]);
                g.drawLine(barX + 1 + i, barY, barX + 1 + i, barY + trackHeight - 1);
            }

            g.fillRect(barX + 1 + 4, barY, scrollBarWidth - 6, trackHeight);
            int sX = barX + 1;
            int sY = thumbTop + viewY;
            int eX = sX + scrollBarWidth - 3;
            int eY = thumbTop + viewY + Math.max(thumbHeight, 4);
            g.setColor(colorPalette[16]);
            g.drawLine(sX - 1, sY, eX + 1, sY);
            g.drawLine(sX - 1, eY, eX + 1, eY);
            g.setColor(colorPalette[17]);
            g.drawLine(sX, sY + 1, sX, eY - 1);
            g.drawLine(sX, sY + 1, eX, sY + 1);
            g.setColor(colorPalette[18]);
            g.drawLine(sX + 1, eY - 1, eX, eY - 1);
            g.drawLine(eX, eY - 1, eX, sY + 2);
            g.setColor(colorPalette[19]);
            g.fillRect(sX + 1, sY + 2, eX - sX - 1, eY - sY - 3);
            g.setColor(colorPalette[20]);
            g.drawLine(eX - 1, sY + 3, eX - 1, eY - 2);
            g.setColor(oldColor);
            scrollBarHeight = thumbHeight;
            scrollBarTop = thumbTop;
            return;
        }
        scrollBarShown = false;
    }

    /**
     * Paints every line touching the clip, then, unless the page is a list or linkPixelGap is 0,
     * paints the selected link's lines twice more: an outline pass, then the highlighted text on
     * top. Draws nothing while viewDirty is set.
     */
    private void paintLinks(Graphics g) {
        if(currentPage == null || currentPage.content == null || currentPage.lineHeights == null || currentPage.lineOffsets == null || g == null || currentPage.lineCount <= 0 || viewDirty)
            return;
        int left = g.getClipX();
        int top = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        if(currentPage.contentHeight > viewHeight) {
            // A clip overlapping the scroll bar is narrowed so rows do not draw over it.
            if(rectsOverlap(left, top, width, height, viewWidth - scrollBarWidth, 0, scrollBarWidth, viewHeight))
                width = viewX + viewWidth - left - scrollBarWidth;
            if(scrollOffset > 0) scrollOffset = 0;
            else
            if(scrollOffset < viewHeight - currentPage.contentHeight) scrollOffset = viewHeight - currentPage.contentHeight;
        }
        // Finds the lines at the clip's top and bottom in content coordinates; no line at the top
        // means nothing to paint.
        int startLine = currentPage.lineAtOffset(scrollOffset - (top - viewY));
        int endLine = currentPage.lineAtOffset(scrollOffset - (top - viewY) - height);
        if(startLine == -1) return;
        if(endLine == -1) endLine = currentPage.lineCount - 1;
        int yOffset = scrollOffset;
        if(startLine > 0) yOffset += currentPage.lineOffsets[startLine - 1];
        hitRegions.removeAllElements();
        // With nothing chosen, the first visible link becomes selected before rows are painted, so
        // the focus is drawn in this same pass.
        if(selectedLink == -1) setSelectedLink(firstVisibleLink());
        currentPage.paintStart = currentPage.lineStarts[startLine];
        g.setClip(left, top, width, height);
        int y1 = yOffset + viewY;
        for(int line = startLine; line <= endLine; line++) {
            paintRow(g, line, viewX, y1, false, false);
            y1 += currentPage.lineHeights[line];
        }

        // Space below the last line is filled white.
        if(y1 < height + top) {
            g.setColor(0xffffff);
            g.fillRect(0, y1, viewWidth, height + top - y1);
        }
        // When content reached past the view height, the offset and selection are saved so paint
        // can skip an unchanged repaint.
        if(y1 > viewHeight) {
            viewDirty = true;
            savedOffset = scrollOffset;
            savedLinkIndex = selectedLink;
        }
        if(linkPixelGap != 0 && !currentPage.listMode && selectedIdx != -1) {
            int firstLine = Math.max(startLine, currentPage.linkFirstLines[selectedIdx]);
            int lastLine = Math.min(endLine, currentPage.linkLastLines[selectedIdx]);
            int y2 = scrollOffset + viewY;
            if(firstLine > 0) y2 += currentPage.lineOffsets[firstLine - 1];
            int y3 = y2;
            for(int line = firstLine; line <= lastLine; line++) {
                paintRow(g, line, viewX, y3, true, true);
                y3 += currentPage.lineHeights[line];
            }

            int y4 = y2;
            for(int line = firstLine; line <= lastLine; line++) {
                paintRow(g, line, viewX, y4, true, false);
                y4 += currentPage.lineHeights[line];
            }
        }
    }

    /**
     * Interprets one line's byte codes from its start up to the next line's start, moving x across
     * the row. The normal pass draws backgrounds, images, fields and unselected text; highlight
     * passes draw only outlines or selected text.
     */
    private void paintRow(Graphics g, int line, int left, int top, boolean highlightPass, boolean outlinePass) {
        if(currentPage == null || currentPage.content == null || currentPage.lineStarts == null) return;
        FontSpec font = null;
        int pos = currentPage.lineStarts[line];
        if(!highlightPass && !currentPage.listMode)
            paintRowBackground(0xffffff, g, left, top, line);
        int x = left + (leftPadding + currentPage.lineIndents[line]);
        do {
            char type = (char)currentPage.content[pos];
            pos++;
            // Focus is re-evaluated after each code byte, so inSelection follows the selected
            // link's byte range exactly.
            updateFocus(pos);
            switch(type) {
            case 'D':
                if(!highlightPass && !currentPage.listMode)
                    paintRowBackground(Page.colorAt(readShortAt(currentPage.content, pos)), g, viewX, top, line);
                pos += 2;
                break;

            case 'E':
                inSelection = false;
                currentLinkIndex = -1;
                break;

            case 'F':
                // Skips a length-prefixed block plus one more byte.
                pos += readShortAt(currentPage.content, pos) + 2 + 1;
                break;

            case 'I':
            case 'K': {
                pos += 2;
                pos += 2;
                short imageId = readShortAt(currentPage.content, pos);
                pos += 2;
                byte align = currentPage.content[pos];
                pos++;
                if(type == 'I') {
                    short len1 = readShortAt(currentPage.content, pos);
                    pos += 2;
                    int next = pos + len1;
                    short len2 = readShortAt(currentPage.content, next);
                    next += 2;
                    pos = next + len2;
                }
                Image image;
                if((image = currentPage.imageAt(imageId)) != null) {
                    // Align bits: 1 centres in textWidth and 2 drops the left padding. Bit 4 draws
                    // only outside the selection, bit 8 only inside it, and 0x10 to 0x80 pin the
                    // image to an edge; a 100-pixel image in a 234-pixel text width is centred at
                    // 67.
                    if((align & 1) != 0) x = textWidth - image.getWidth() >> 1;
                    else
                    if((align & 2) != 0) x = x - leftPadding;
                    if((align & 4) == 0 ? (align & 8) == 0 || inSelection : !inSelection) {
                        if((align & 0x10) != 0) x = viewWidth - image.getWidth();
                        else
                        if((align & 0x20) != 0) x = leftPadding;
                        else
                        if((align & 0x40) != 0) x = viewX + viewWidth - image.getWidth();
                        else
                        if((align & 0x80) != 0) x = viewX + 2;
                        // Images are centred vertically in the line.
                        int imageY = top + (currentPage.lineHeights[line] - image.getHeight() >> 1);
                        if(highlightPass && !currentPage.listMode) {
                            if(inSelection && outlinePass || outlinePass && outlineNextImage) {
                                highlightedImageId = imageId;
                                drawOutline(g, x, imageY, image.getWidth(), image.getHeight());
                                outlineNextImage = false;
                            }
                        } else
                        if(image != null) {
                            g.drawImage(image, x, imageY, Graphics.TOP | Graphics.LEFT);
                        }
                        if(pendingField != null) {
                            inSelection = false;
                            addHitRegion(x, imageY, pendingField.getItemWidth(false), pendingField.getItemHeight(), currentPage.linkStarts[pendingField.position]);
                            pendingField = null;
                        } else
                        if(!currentPage.listMode) {
                            addHitRegion(x, imageY, image.getWidth(), image.getHeight(), currentLinkIndex);
                        }
                        x += image.getWidth();
                    }
                }
                break;
            }

            case 'J': {
                short width = readShortAt(currentPage.content, pos);
                pos += 2;
                short height = readShortAt(currentPage.content, pos);
                pos += 2;
                // Boxes larger than 38 pixels either way are centred horizontally.
                if(width > 38 || height > 38) x = textWidth - width >> 1;
                g.setColor(colorPalette[25]);
                g.drawRect(x, top, width - 1, height - 1);
                if(highlightPass && !currentPage.listMode && (inSelection && outlinePass || outlinePass && outlineNextImage)) {
                    drawOutline(g, x, top, width, height);
                    outlineNextImage = false;
                }
                if(pendingField != null) {
                    inSelection = false;
                    addHitRegion(x, top, pendingField.getItemWidth(false), pendingField.getItemHeight(), currentPage.linkStarts[pendingField.position]);
                    pendingField = null;
                } else
                if(!currentPage.listMode) {
                    addHitRegion(x, top, width, height, currentLinkIndex);
                }
                x += width;
                break;
            }

            case 'L':
            case 'P':
            case 'W':
            case 'm':
                // Phone links count as links only when allowed. In list mode the whole row is the
                // hit region, and a selected row gets a box in palette entries 7 and 8.
                if(type != 'P' || type == 'P' && allowPhoneLinks) {
                    currentLinkIndex = pos - 1;
                    if(currentPage.listMode) {
                        addHitRegion(x - leftPadding, top, viewWidth, currentPage.lineHeights[line], currentLinkIndex);
                        if(inSelection) {
                            int boxX = x - leftPadding;
                            int boxWidth = viewWidth;
                            if(scrollBarShown) boxWidth -= scrollBarWidth;
                            BaseScreen.drawBox(g, boxX, top, boxWidth, currentPage.lineHeights[line], colorPalette[7], colorPalette[8]);
                        }
                    }
                }
                // Skips the link's length-prefixed payload.
                pos += readShortAt(currentPage.content, pos) + 2;
                break;

            case 'O':
                pos += 2;
                break;

            case 'R': {
                int color = Page.colorAt(readShortAt(currentPage.content, pos));
                pos += 2;
                g.setColor(color);
                g.drawLine(viewX + 2, top + 1, (scrollBarShown ? viewWidth - scrollBarWidth : viewWidth) + viewX - 3, top + 1);
                break;
            }

            case 'T': {
                int width = currentPage.content[pos] & 0xff;
                pos++;
                short size = readShortAt(currentPage.content, pos);
                pos += 2;
                int length = decodeUtf8(currentPage.content, pos, size, charBuffer, 0);
                pos += size;
                if(font != null && font.font != null) {
                    g.setFont(font.font);
                    g.setColor(font.color);
                    short fontH = BaseScreen.getFontHeight(font.font, currentPage.compactFonts);
                    // A stored width of 255 means the run is measured now.
                    if(width >= 255)
                        width = BaseScreen.measureChars(font.font, charBuffer, 0, length, currentPage.compactFonts);
                    int textY = top + (currentPage.lineHeights[line] - fontH >> 1);
                    // The normal pass draws unselected text and the highlight text pass draws
                    // selected text; list pages draw everything in the normal pass.
                    if(highlightPass == inSelection && !outlinePass || currentPage.listMode) {
                        int oldBackground = backgroundColor;
                        if(inSelection) {
                            if(!currentPage.listMode) {
                                // Links of type 6 get palette entry 11 behind them, other links
                                // entry 10, and the text uses entry 12.
                                if(currentPage.linkType(selectedLink) == 6) {
                                    backgroundColor = colorPalette[11];
                                    g.setColor(colorPalette[11]);
                                    g.fillRect(x - 1, textY, width + 2, fontH);
                                } else {
                                    backgroundColor = colorPalette[10];
                                    g.setColor(colorPalette[10]);
                                    g.fillRect(x - 1, textY, width + 2, fontH);
                                }
                                g.setColor(colorPalette[12]);
                            } else {
                                g.setColor(currentPage.selectionTextColor);
                            }
                        }
                        if(useBitmapFont && !currentPage.compactFonts)
                            BaseScreen.getBitmapFont(font.font).drawChars(g, charBuffer, 0, length, x, textY, backgroundColor);
                        else
                        if(useDrawString)
                            g.drawString(new String(charBuffer, 0, length), x, textY + textBaselineOffset, Graphics.TOP | Graphics.LEFT);
                        else
                            g.drawChars(charBuffer, 0, length, x, textY + textBaselineOffset, Graphics.TOP | Graphics.LEFT);
                        if(inSelection) backgroundColor = oldBackground;
                        if(!currentPage.listMode)
                            addHitRegion(x, textY, width, fontH, currentLinkIndex);
                    }
                    x += width;
                }
                break;
            }

            case 'Y':
                // 'Y' selects a font by a one-byte index and 'y' by a two-byte index.
                font = currentPage.fonts[currentPage.content[pos] & 0xff];
                pos++;
                break;

            case 'c':
            case 'i':
            case 'p':
            case 'r':
            case 's':
            case 'u':
            case 'x': {
                short fieldIndex = readShortAt(currentPage.content, pos);
                pos += 2;
                FieldListener field = currentPage.fields[fieldIndex];
                // Each form field records whether it has focus so its own paint can show it.
                field.selectedState = inSelection;
                if(highlightPass) {
                    if(inSelection && outlinePass) {
                        // Image fields leave their outline to the image that follows them.
                        if(type == 'i') outlineNextImage = true;
                        else
                            drawOutline(g, x + 2, top + 2, field.getItemWidth(true) - 4, field.getItemHeight() - 4);
                    }
                } else {
                    field.paint(g, x, top);
                    if(type != 'i')
                        addHitRegion(x, top, field.getItemWidth(false), field.getItemHeight(), currentPage.linkStarts[field.position]);
                }
                // an image field is registered together with the image that follows it
                if(type == 'i') {
                    pendingField = field;
                    break;
                }
                x += field.getItemWidth(false);
                inSelection = false;
                break;
            }

            case 'h':
                pos += 2;
                break;

            case 'y':
                font = currentPage.fonts[readShortAt(currentPage.content, pos)];
                pos += 2;
                break;

            case 'z':
                // Advances x by a stored gap.
                x += readShortAt(currentPage.content, pos);
                pos += 2;
                break;

            default:
                break;
            }
        } while(currentPage != null && currentPage.lineStarts != null && pos < currentPage.lineStarts[line + 1]);
    }

    /**
     * Fills the row in the given colour, stopping short of the scroll bar and the clip's bottom,
     * and remembers the colour for bitmap-font blending.
     */
    private void paintRowBackground(int rgb, Graphics g, int left, int top, int line) {
        int w = viewWidth;
        if(scrollBarShown) w -= scrollBarWidth;
        int h = Math.min(currentPage.lineHeights[line], g.getClipY() + g.getClipHeight() - top);
        backgroundColor = rgb;
        g.setColor(rgb);
        g.fillRect(left, top, w, h);
    }

    /**
     * Targets are kept only for screens with pointer events, and -1 links are ignored.
     */
    private void addHitRegion(int x, int y, int w, int h, int linkIdx) {
        if(linkIdx != -1 && host.hasPointerEvents())
            hitRegions.addElement(new HitRegion(x, y, w, h, linkIdx));
    }

    /**
     * The range check includes both the link's start and end offsets.
     */
    private void updateFocus(int pos) {
        inSelection = selectedIdx >= 0 && selectedIdx < currentPage.linkStarts.length && pos >= currentPage.linkStarts[selectedIdx] && pos <= currentPage.linkEnds[selectedIdx];
    }

    /**
     * Clips to the overlap of the view and the current clip and stops when it is empty. It then
     * clears the background if needed, applies any pending jump, draws the scroll bar first
     * because rows need scrollBarShown, decides whether painting may be skipped, and paints the
     * lines.
     */
    public final void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int right = clipX + clipWidth;
        int bottom = clipY + clipHeight;
        int left = Math.max(clipX, viewX);
        int top = Math.max(viewY, clipY);
        int newRight = Math.min(right, viewWidth + viewX);
        int newBottom = Math.min(bottom, viewHeight + viewY);
        if(left < newRight && top < newBottom) {
            g.setClip(left, top, newRight - left, newBottom - top);
            try {
                clearBackground(g);
                if(pendingScroll && targetLine > 1 && currentPage != null && currentPage.contentHeight > viewHeight && (navMode == 1 && jumpToLine || navMode == 2)) {
                    if(currentPage.lineOffsets[targetLine - 1] > currentPage.contentHeight - viewHeight)
                        scrollOffset = viewHeight - currentPage.contentHeight;
                    else
                        scrollOffset = -currentPage.lineOffsets[targetLine - 1];
                    pendingScroll = false;
                    targetLine = -1;
                    selectedLink = -1;
                    restoreLink = -2;
                } else
                if(pendingScroll && navMode == 3 && currentPage != null && currentPage.linkStarts != null) {
                    scrollOffset = startOffset;
                    pendingScroll = false;
                }
                paintScrollBar(g);
                // Drag-select pages and the pages of labels 4 and 130 are never skipped.
                if(currentPage != null && (currentPage.dragSelects || currentPage.getPageId() != null && (currentPage.getPageId().equals(getLabel(4)) || currentPage.getPageId().equals(getLabel(130)))))
                    viewDirty = false;
                else
                    viewDirty = viewDirty && savedOffset == scrollOffset && savedLinkIndex == selectedLink;
                if(sizeChanged) {
                    sizeChanged = false;
                    viewDirty = false;
                }
                if(hideStatus) viewDirty = true;
                paintLinks(g);
            }
            catch(Throwable t) {
                // OutOfMemoryError is thrown again as a new error; every other failure just ends
                // this paint, and the finally block restores the clip.
                if(t instanceof OutOfMemoryError) throw new OutOfMemoryError();
                return;
            }
            finally {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Fills the view white once after needsRepaint is set, unless the page keeps its background,
     * and always clears needsRepaint.
     */
    private void clearBackground(Graphics g) {
        if(currentPage != null && g != null && needsRepaint && !currentPage.keepBackground || currentPage == null && g != null && needsRepaint) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(viewX, viewY, viewWidth, viewHeight);
            int oldColor = g.getColor();
            g.setColor(0xffffff);
            g.fillRect(viewX, viewY, viewWidth, viewHeight);
            g.setColor(oldColor);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            viewDirty = false;
        }
        needsRepaint = false;
    }

    /**
     * Splits one scroll into steps with a repaint after each. The fine steps, 1/6, 1/3, 1/6, 1/6,
     * 1/12 and 1/12, move 300 pixels as 50+100+50+50+25+25; the normal steps are 1/4, 1/3, 1/3 and
     * 1/12.
     */
    private void animateScroll(int direction, int distance) {
        if(fineScroll) {
            scrollByAmount(direction, distance / 6, true);
            host.serviceRepaints();
            scrollByAmount(direction, distance / 3, true);
            host.serviceRepaints();
            scrollByAmount(direction, distance / 6, true);
            host.serviceRepaints();
            scrollByAmount(direction, distance / 6, true);
            host.serviceRepaints();
            scrollByAmount(direction, distance / 12, true);
            host.serviceRepaints();
            scrollByAmount(direction, distance / 12, true);
        } else {
            scrollByAmount(direction, distance >> 2, true);
            host.serviceRepaints();
            scrollByAmount(direction, distance / 3, true);
            host.serviceRepaints();
            scrollByAmount(direction, distance / 3, true);
            host.serviceRepaints();
            scrollByAmount(direction, distance / 12, true);
        }
        host.serviceRepaints();
    }

    /**
     * Handles one input. After a command or soft key, action is a command number: most open host
     * screens or toggle settings and return, 125 and 126 switch tabs or become LEFT and RIGHT, and
     * other numbers pass through as game actions. repeatTime is how long the key has been held.
     */
    public final void handleKey(int action, int repeatTime) {
        boolean repeated = repeatTime > 0;
        try {
            boolean fastScroll = repeatTime > scrollThreshold && (currentPage == null || !currentPage.wrapNavigation);
            boolean searchRequested = false;
            if(host.commandKeyPressed || host.leftSoftPressed || host.rightSoftPressed) {
                // Commands are ignored while BaseScreen is busy.
                if(BaseScreen.isBusy()) return;
                host.commandKeyPressed = false;
                host.leftSoftPressed = false;
                host.rightSoftPressed = false;
                boolean passThrough = false;
                switch(action) {
                case 0:
                    if(currentPage != null && !host.activeView.currentPage.isLocked())
                        host.openScreen(43);
                    break;

                case 1:
                    host.openAddressBar();
                    break;

                case 2:
                    Page.forceReload = true;
                    host.openScreen(18);
                    break;

                // Cycles the position: at the bottom it goes to the top, past the anchor line it
                // goes to the bottom, otherwise to the anchor, and with no anchor to the bottom.
                case 3: {
                    int abs = Math.abs(scrollOffset);
                    if(currentPage != null && currentPage.lineOffsets != null) {
                        int anchor = currentPage.anchorLine;
                        if(abs == currentPage.contentHeight - viewHeight) {
                            scrollToTop();
                            break;
                        }
                        if(anchor > 0 && abs >= currentPage.lineOffsets[anchor - 1]) {
                            scrollToBottom();
                            break;
                        }
                        if(anchor > 0 && abs >= 0) {
                            scrollToLink(anchor);
                            break;
                        }
                        if(anchor <= 0 && abs >= 0)
                            scrollToBottom();
                    }
                    break;
                }

                case 4:
                    host.openScreen(48);
                    break;

                case 5:
                    host.openScreen(36);
                    break;

                case 6:
                    if(currentPage != null && !host.activeView.currentPage.isLocked())
                        host.openScreen(40);
                    break;

                case 7:
                    if(currentPage != null && !host.activeView.currentPage.isLocked())
                        host.openScreen(9);
                    break;

                case 8:
                    if(!host.inputLocked) {
                        host.conf = true;
                        host.openScreen(59);
                    }
                    break;

                case 9:
                    host.searchField = new FieldListener('x', "", "", "search:///", null, 0, 0);
                    searchRequested = true;
                    break;

                case 10:
                    host.clearCaches();
                    System.gc();
                    host.memoryFreed = true;
                    host.repaint();
                    return;

                case 11:
                    if(currentPage != null && !currentPage.getUrl().equals(getLabel(60)) && !currentPage.getUrl().equals(getLabel(130))) {
                        // For a local file, the home address is prefixed with the file URL of the
                        // storage folder.
                        AppContext.homeUrl = currentPage.isLocalFile ? "file:///" + AppContext.storageFolder + AppContext.homeUrl : AppContext.homeUrl;
                        host.openScreen(60);
                    }
                    return;

                case 12:
                    host.openScreen(61);
                    return;

                case 13:
                    if(this != host.activeView) return;
                    // returnToPage is true when a current page exists, is unlocked and allows
                    // returning, and only then is it kept as lastPage.
                    if(host.returnToPage = currentPage != null && !currentPage.isLocked() && !currentPage.noReturn)
                        host.lastPage = currentPage;
                    loadPage(getLabel(23), false, false, null, null);
                    return;

                case 14:
                    host.openScreen(72);
                    return;

                case 15: {
                    int angle = BaseScreen.rotation;
                    angle += 90;
                    // Rotation steps through 0, 90, 180 and 270 degrees and wraps back to 0.
                    int next = angle == 360 ? 0 : angle;
                    BaseScreen.rotationChanged = true;
                    BaseScreen.rotation = next;
                    host.applyRotation();
                    return;
                }

                case 16:
                    host.openScreen(65);
                    return;

                case 17:
                    host.openScreen(66);
                    return;

                case 18:
                    host.openScreen(67);
                    return;

                case 19:
                    host.openScreen(68);
                    return;

                case 20:
                    host.openScreen(62);
                    return;

                case 21:
                    host.openScreen(63);
                    return;

                case 22:
                    host.openScreen(69);
                    return;

                case 24:
                    host.openScreen(105);
                    return;

                case 25:
                    host.openScreen(109);
                    return;

                case 26:
                    if(showToolbar) host.openScreen(113);
                    return;

                case 27:
                    if(AppContext.showImages && this == host.activeView)
                        host.openScreen(123);
                    return;

                case 28:
                    if(this == host.activeView)
                        host.openScreen(125);
                    return;

                case 29:
                    // infoToggle is flipped first, then string 474 is shown when it is now on and
                    // 475 when it is off.
                    host.showAlert("info", getString(123 + ((infoToggle = !infoToggle) ? 351 : 352)), getString(14), 1000);
                    return;

                case 35:
                    goForward();
                    break;

                case 42:
                    if(showToolbar) {
                        host.toolbarDirty = host.toolbarShown = !host.toolbarShown;
                        host.repaint();
                    }
                    break;

                case 125:
                    if(this == host.activeView && host.tabMode) {
                        host.previousTab();
                        return;
                    }
                    if(this == host.activeView && host.tabs.length > 1) {
                        host.selectTab(host.tabIndex - 1);
                        return;
                    }
                    action = Canvas.LEFT;
                    passThrough = true;
                    break;

                case 126:
                    if(this == host.activeView && host.tabMode) {
                        host.nextTab();
                        return;
                    }
                    if(this == host.activeView && host.tabs.length > 1) {
                        host.selectTab(host.tabIndex + 1);
                        return;
                    }
                    action = Canvas.RIGHT;
                    // fall through
                default:
                    passThrough = true;
                    break;
                }
                // Commands end here unless they pass through as a game action or request a search.
                if(!passThrough && !searchRequested) return;
            }
            if(searchRequested) action = Canvas.FIRE;
            switch(action) {
            case Canvas.UP:
                // Fast scrolling is pointless at the top, so the link-by-link step is used
                // instead.
                if(scrollOffset == 0) fastScroll = false;
                if(fastScroll) {
                    scrollByAmount(0, fastScrollStep, true);
                    return;
                }
                scrollByPage(0, linkScrollStep);
                return;

            case Canvas.LEFT:
                // A single press animates when smooth scrolling is on, and held keys jump
                // directly.
                if(!repeated && smoothScroll) {
                    animateScroll(0, pageScrollStep);
                    return;
                }
                scrollByAmount(0, pageScrollStep, true);
                return;

            case Canvas.RIGHT:
                if(!repeated && smoothScroll) {
                    animateScroll(1, pageScrollStep);
                    return;
                }
                scrollByAmount(1, pageScrollStep, true);
                return;

            case Canvas.DOWN:
                if(currentPage != null && currentPage.contentHeight <= Math.abs(scrollOffset) + viewHeight)
                    fastScroll = false;
                if(fastScroll) {
                    scrollByAmount(1, fastScrollStep, true);
                    return;
                }
                scrollByPage(1, linkScrollStep);
                return;

            case Canvas.FIRE: {
                // FIRE while busy stops the running download instead.
                if(BaseScreen.isBusy()) {
                    if(AppContext.downloadTask != null) AppContext.downloadTask.stop();
                    return;
                }
                if(currentPage == null) return;
                // Link types handled below: 0 follows a URL, 1 submits a form, 2 edits text, 3
                // shows a field's options, 4 loads a target, 5 and 6 go through label 41's page,
                // and 7 composes a message.
                int linkType = searchRequested ? 2 : currentPage.linkType(selectedLink);
                if(!searchRequested && selectedLink < 0) return;
                stopNavigation();
                if(linkType == 0) {
                    String url = currentPage.linkUrl(selectedLink);
                    String extra = null;
                    if(url == null) return;
                    if(currentPage.isLocalFile) {
                        AppContext.fileBrowser.open(url);
                        return;
                    }
                    if(Page.normalizeUrl(url).equals(getLabel(124))) {
                        AppContext.openFileBrowser(16);
                        host.lastPage = currentPage;
                        host.pendingLinkIndex = selectedLink;
                        return;
                    }
                    if(Page.normalizeUrl(url).startsWith("javascript:"))
                        extra = buildQueryString(currentPage.fields, null);
                    if(host != null)
                        host.submitDirect = directSubmit && action == Canvas.FIRE && url.equals(getLabel(44));
                    // A fragment link saves the present entry, scrolls to the anchor and pushes a
                    // new entry for the same URL, so back returns to the old position.
                    if(url.length() > 0 && url.charAt(0) == '#') {
                        updateHistoryEntry();
                        scrollToLink(currentPage.findAnchor(url.substring(1)));
                        pushHistory(currentPage.getUrl());
                        return;
                    }
                    host.navigate(url, currentPage.pageAddress, extra);
                    return;
                }
                if(linkType == 5) {
                    String url;
                    if((url = currentPage.linkUrl(selectedLink)) != null && confirmOpen) {
                        host.pendingTarget = url;
                        loadPage(getLabel(41), false, false, null, null);
                        return;
                    }
                    break;
                }
                if(linkType == 6) {
                    String url;
                    if((url = currentPage.linkUrl(selectedLink)) == null) return;
                    if(allowDownloads) {
                        host.pendingTarget = url;
                        loadPage(getLabel(41), false, false, null, null);
                        return;
                    }
                    host.showMessage(getString(73));
                    return;
                }
                if(linkType == 7) {
                    String data;
                    if((data = currentPage.linkUrl(selectedLink)) == null) return;
                    if(allowNewWindow) {
                        // NUL separated: recipient, subject, body
                        host.composeTo = data.substring(0, data.indexOf(0));
                        String rest = data.substring(host.composeTo.length() + 1);
                        host.composeSubject = rest.substring(0, rest.indexOf(0));
                        host.composeBody = rest.substring(host.composeSubject.length() + 1);
                        loadPage(getLabel(46), false, false, null, null);
                        return;
                    }
                    host.showMessage(getString(105));
                    return;
                }
                if(linkType == 1) {
                    FieldListener fld = fieldAt(selectedLink);
                    String target = null;
                    if(fld != null) target = fld.url;
                    String query = buildQueryString(currentPage.fields, fld);
                    loadPage(target == null ? currentPage.pageAddress : target, false, true, currentPage.pageAddress, query);
                    return;
                }
                if(linkType == 4) {
                    String target;
                    // linkPixelGap becomes 0, which also turns off paintLinks' selection passes
                    // for the new page.
                    if((target = currentPage.linkTarget(selectedLink)).length() > 0) {
                        linkPixelGap = 0;
                        loadPage(target, false, true, null, null);
                        return;
                    }
                    break;
                }
                if(linkType == 2) {
                    FieldListener fld = searchRequested ? host.searchField : fieldAt(selectedLink);
                    if(exitFullScreenOnInput) host.setFullScreenMode(false);
                    int maxSize = AppContext.textMaxSize;
                    String pageUrl = currentPage.getUrl();
                    String name = fld.key;
                    // Insert commands are offered only outside label 9 pages and not for the
                    // search field.
                    boolean urlCommands = !pageUrl.startsWith(getLabel(9)) && (fld.url == null || !fld.url.equals("search:///"));
                    if(pageUrl.equals(getLabel(45)) && name.equals("msg")) maxSize = 160;
                    int constraints = AppContext.initialCaps ? TextField.INITIAL_CAPS_SENTENCE : 0;
                    if(!AppContext.soundEnabled) constraints |= TextField.NON_PREDICTIVE;
                    // Fields on the pages of labels 122, 114, 60 and 130 get URL or numeric input;
                    // others may get phone, goto-address or password input.
                    if(!pageUrl.equals(getLabel(122)) && !pageUrl.equals(getLabel(114)) && !pageUrl.equals(getLabel(60)) && !pageUrl.equals(getLabel(130))) {
                        if(pageUrl.equals(getLabel(42)) && name.equals("") || pageUrl.equals(getLabel(45)) && name.equals("phone")) {
                            constraints = TextField.PHONENUMBER;
                            urlCommands = false;
                        } else {
                            if(fld != null && fld.url != null && fld.url.equals("goto:///")) {
                                host.submitDirect = directSubmit && action == Canvas.FIRE;
                                host.gotoField = fld;
                                host.openAddressBar();
                                return;
                            }
                            if(fld.kind == 'p') {
                                constraints = TextField.PASSWORD;
                                urlCommands = false;
                            }
                        }
                    } else {
                        constraints = !name.equals("") && !name.equals("") && !name.equals("") ? TextField.URL : TextField.NUMERIC;
                        urlCommands = false;
                    }
                    String value = fld.value;
                    String title = getString(fld.url != null && fld.url.equals("search:///") ? 55 : 48);
                    PhoneField text;
                    // A value or size the platform rejects falls back to an empty field holding up
                    // to 400 characters.
                    try {
                        text = new PhoneField(title, value, maxSize, AppContext.textPageSize, constraints, fld);
                    } catch(IllegalArgumentException e) {
                        text = new PhoneField(title, "", 400, 400, constraints, fld);
                    }
                    if(AppContext.showImages) {
                        host.attachCommands(text);
                    } else {
                        text.addCommand(BaseScreen.okCommand);
                        text.addCommand(BaseScreen.backCommand);
                    }
                    if(AppContext.showPasteCommand) text.addCommand(BaseScreen.pasteCommand);
                    if(AppContext.showClearCommand) text.addCommand(BaseScreen.clearCommand);
                    if(urlCommands && AppContext.showInsertCommands) {
                        text.addCommand(BaseScreen.insertWwwCommand);
                        text.addCommand(BaseScreen.insertComCommand);
                        text.addCommand(BaseScreen.insertDotCommand);
                        text.addCommand(BaseScreen.insertSlashCommand);
                    }
                    BaseScreen.show(text);
                    host.submitDirect = directSubmit && action == Canvas.FIRE;
                    text.setCommandListener(host);
                    // Starts a timer that refreshes the input title every second.
                    if(playerMode != 1 && !disableInputTimer && AppContext.showCharCount) {
                        host.inputTimerTask = new Config(host, 14);
                        host.inputTimerTask.textBox = text;
                        host.inputTimerTask.title = text.getTitle();
                        host.inputTimer = new Timer();
                        host.inputTimer.scheduleAtFixedRate(host.inputTimerTask, 0L, 1000L);
                    }
                    AppContext.showScreen(text);
                    return;
                }
                if(linkType == 3) {
                    FieldListener fld = fieldAt(selectedLink);
                    // The popup offset grows by 6 per option.
                    if(currentPage != null) currentPage.setPopupOffset(fld.optionCount * 6);
                    fld.show(host, action);
                    return;
                }
                // Codes 'r' and 'c' are radio buttons and checkboxes. Checking a radio clears
                // every other radio with the same key, and a radio already checked stays as it is.
                if(currentPage.content != null && (currentPage.content[selectedLink] == 114 || currentPage.content[selectedLink] == 99)) {
                    FieldListener fld;
                    if((fld = fieldAt(selectedLink)) == null) return;
                    if(fld.kind == 'c') {
                        fld.checked = !fld.checked;
                        viewDirty = false;
                        host.refreshView();
                    } else
                    if(fld.kind == 'r' && !fld.checked) {
                        fld.checked = true;
                        if(currentPage != null && currentPage.fields != null) {
                            int l = currentPage.fields.length;
                            for(int i = 0; i < l; i++) {
                                FieldListener other;
                                if((other = currentPage.fields[i]) instanceof FieldListener && other != fld) {
                                    if(other.kind == 'r' && other.key.equals(fld.key))
                                        other.checked = false;
                                }
                            }
                        }
                        viewDirty = false;
                        host.refreshView();
                    }
                    handleFieldAction(fld);
                    return;
                }
                break;
            }

            case Canvas.KEY_STAR:
                host.onStarKey();
                break;

            default:
                return;
            }
        }
        catch(Throwable e) {
            // Out of memory is handed to the host at level 2; other errors are shown with string
            // 72 and the host state is reset.
            if(e instanceof OutOfMemoryError) {
                if(host != null)
                    host.handleMemory(2, this);
            } else {
                host.showMessage(getString(72) + e.toString());
                host.resetState();
            }
        }
    }

    /**
     * Settings-page changes to the "source" field become the search engine and are saved at once;
     * fields with submitOnChange post their form immediately.
     */
    public final void handleFieldAction(FieldListener field) {
        if(field == null) return;
        String value;
        if(currentPage != null && currentPage.isSettingsPage && field.key.equals("source") && (value = field.getSelectedValue()) != null) {
            searchEngine = value;
            setViewHeight();
        }
        if(field.submitOnChange && currentPage != null) {
            String query = buildQueryString(currentPage.fields, field);
            host.navigate(currentPage.pageAddress, currentPage.pageAddress, query);
        }
    }

    /**
     * Moves the selection one link in the given direction, scrolling by amount when that link is
     * out of view. On wrapping pages at the end, it scrolls back until the wrapped-to link shows.
     * Any change of offset repaints the whole view; otherwise only the two links are redrawn.
     */
    private void scrollByPage(int direction, int amount) {
        if(currentPage == null) return;
        pendingScroll = false;
        if(!isLinkVisible(selectedLink)) selectedLink = -1;
        int next = findScrollLink(direction);
        boolean scrolled = false;
        if(!isLinkVisible(next)) {
            scrolled = scrollByAmount(direction, amount, false);
            if(next != -1 && currentPage.wrapNavigation && (direction == 0 && scrollOffset == 0 || direction == 1 && scrollOffset == viewHeight - currentPage.contentHeight)) {
                int back = direction != 0 ? 0 : 1;
                while(!isLinkVisible(next))
                    scrollByAmount(back, amount, false);
            }
        }
        boolean moved = false;
        if(isLinkVisible(next)) {
            setSelectedLink(next);
            moved = keepLinkVisible();
        }
        repaintRegion(scrolled || moved);
    }

    /**
     * Going down starts from the first visible link or the one after the selection, and going up
     * from the last visible link or the one before it.
     */
    private int findScrollLink(int direction) {
        if(currentPage == null) return -1;
        pendingScroll = false;
        restoreLink = -2;
        if(direction == 1)
            return selectedLink == -1 ? firstVisibleLink() : currentPage.nextLink(selectedLink, linkPixelGap, currentPage.wrapNavigation, false);
        return selectedLink == -1 ? lastVisibleLink() : currentPage.previousLink(selectedLink, linkPixelGap, currentPage.wrapNavigation);
    }

    /**
     * The field index is the short stored right after the link's type byte.
     */
    public final FieldListener fieldAt(int i) {
        return currentPage.fields[readShortAt(currentPage.content, i + 1)];
    }

    public final boolean isInScrollBar(int x) {
        return x > viewX + viewWidth - (scrollBarShown ? scrollBarWidth : 0);
    }

    /**
     * A press on the bar grabs the thumb, or pages up or down when above or below it. Elsewhere it
     * selects the link under the finger, or -2 when there is none.
     */
    public final void pointerPressed(int x, int y) {
        draggingScroll = false;
        dragStartY = y;
        int region = hitRegionIndex(x, y);
        if(x > viewX + viewWidth - (scrollBarShown ? scrollBarWidth : 0) && host != null) {
            int barY = host.viewTop + scrollBarTop;
            if(y > barY && y < barY + scrollBarHeight) {
                draggingScroll = true;
                return;
            }
            if(y < barY) {
                scrollByAmount(0, pageScrollStep, true);
                return;
            }
            if(y > barY + scrollBarHeight)
                scrollByAmount(1, pageScrollStep, true);
            return;
        }
        if(region != -1) setSelectedLink(((HitRegion)hitRegions.elementAt(region)).link);
        else
            setSelectedLink(-2);
        if(!repaintRegionFlag) host.repaint();
    }

    /**
     * Activates a link only when the release lands on the same link that is selected, and never
     * after a thumb drag.
     */
    public final void pointerReleased(int x, int y) {
        int region;
        int link;
        if(!draggingScroll && (region = hitRegionIndex(x, y)) != -1 && (link = ((HitRegion)hitRegions.elementAt(region)).link) == selectedLink) {
            setSelectedLink(link);
            handleKey(Canvas.FIRE, 0);
        }
    }

    public final void pointerDragged(int x, int y) {
        if(draggingScroll) {
            int delta;
            if((delta = y - dragStartY) == 0) return;
            // Thumb drags scale finger movement by content over view; 10 pixels with 1000 over 300
            // scroll 33.
            int amount = Math.abs(delta * currentPage.contentHeight / viewHeight);
            if(y > dragStartY) scrollByAmount(1, amount, false);
            else
                scrollByAmount(0, amount, false);
            dragStartY = y;
            if(System.currentTimeMillis() - lastDragTime > 100L) {
                host.refreshView();
                lastDragTime = System.currentTimeMillis();
            }
            return;
        }
        // With no link selected, dragging moves the content opposite to the finger.
        if(selectedLink == -2 && currentPage != null && !currentPage.dragSelects) {
            int delta;
            if((delta = Math.abs(y - dragStartY)) == 0) return;
            if(y < dragStartY) scrollByAmount(1, delta, false);
            else
                scrollByAmount(0, delta, false);
            dragStartY = y;
            if(System.currentTimeMillis() - lastDragTime > 25L) {
                host.refreshView();
                lastDragTime = System.currentTimeMillis();
            }
            return;
        }
        // On drag-select pages, moving onto another link selects it as a press would.
        if(currentPage != null && currentPage.dragSelects) {
            int region = hitRegionIndex(x, y);
            int link = -2;
            if(region != -1) link = ((HitRegion)hitRegions.elementAt(region)).link;
            if(link != selectedLink)
                pointerPressed(x, y);
        }
    }

    /**
     * Returns the first region, in paint order, containing the point; edges count as inside.
     */
    private int hitRegionIndex(int x, int y) {
        int size = hitRegions.size();
        for(int i = 0; i < size; i++) {
            HitRegion region = (HitRegion)hitRegions.elementAt(i);
            if(y >= region.y && y <= region.y + region.height && x >= region.x && x <= region.x + region.width)
                return i;
        }

        return -1;
    }

    public final boolean containsPoint(int x, int y) {
        return x >= viewX && x <= viewX + viewWidth && y >= viewY && y <= viewY + viewHeight;
    }

    /**
     * i counts from the newest, so 0 deletes the last entry. The page's saved copy is removed when
     * back pages are cached on storage, and matching pages are unloaded from every tab's cache.
     */
    public static void deleteVisitedPage(int i) {
        if(getVisitedPages() == null || getVisitedPages().isEmpty() || i == -1) return;
        int index = getVisitedPages().size() - i - 1;
        Object itm[];
        if((itm = (Object[])getVisitedPages().elementAt(index)) == null) return;
        if(BaseScreen.pageCacheEnabled && BaseScreen.cacheBackPages) {
            if(AppContext.mainCanvas.prefs == null) AppContext.mainCanvas.prefs = new Prefs();
            AppContext.mainCanvas.prefs.removePage((String)itm[0], (String)itm[3], true);
        }
        for(int j = 0; j < AppContext.mainCanvas.tabs.length; j++) {
            Page doc;
            if(AppContext.mainCanvas.cacheFor(AppContext.mainCanvas.tabs[j]) != null && (doc = AppContext.mainCanvas.openPage(AppContext.mainCanvas.tabs[j], (String)itm[0], (String)itm[3], false)) != null) {
                AppContext.mainCanvas.unloadPage(doc);
                doc.discard();
                AppContext.mainCanvas.cacheFor(AppContext.mainCanvas.tabs[j]).removeElementAt(doc.cacheIndex);
            }
        }
        getVisitedPages().removeElementAt(index);
    }

    // Maps a character to its position in the bitmap font glyph table
    private static char toIndex(char c) {
        if(c >= ' ' && c <= '~') return (char)(c - 32);
        if(c >= '\u0410' && c <= '\u044f') return (char)(c - 848 - 32);
        switch(c) {
        case '\u0086': return 'g';
        case '\u0087': return 'h';
        case '\u00a0': return '\u0080';
        case '\u00a4': return '\u0084';
        case '\u00a6': return '\u0086';
        case '\u00a7': return '\u0087';
        case '\u00a9': return '\u0089';
        case '\u00ab': return '\u008b';
        case '\u00ac': return '\u008c';
        case '\u00ad': return '\u008d';
        case '\u00ae': return '\u008e';
        case '\u00b0': return '\u0090';
        case '\u00b1': return '\u0091';
        case '\u00b5': return '\u0095';
        case '\u00b6': return '\u0096';
        case '\u00b7':
        case '\u2192': return '\u0097';
        case '\u00bb': return '\u009b';
        case '\u00c4':
            if(normalFontData.length > 224) return '\u00e0';
            return '?';
        case '\u00d6':
            if(normalFontData.length > 224) return '\u00e1';
            return '?';
        case '\u00dc':
            if(normalFontData.length > 224) return '\u00e2';
            return '?';
        case '\u00df':
            if(normalFontData.length > 224) return '\u00e3';
            return '?';
        case '\u00e4':
            if(normalFontData.length > 224) return '\u00e4';
            return '?';
        case '\u00f6':
            if(normalFontData.length > 224) return '\u00e5';
            return '?';
        case '\u00fc':
            if(normalFontData.length > 224) return '\u00e6';
            return '?';
        case '\u0401': return '\u0088';
        case '\u0402': return '`';
        case '\u0403': return 'a';
        case '\u0404': return '\u008a';
        case '\u0405': return '\u009d';
        case '\u0406': return '\u0092';
        case '\u0407': return '\u008f';
        case '\u0408': return '\u0083';
        case '\u0409': return 'j';
        case '\u040a': return 'l';
        case '\u040b': return 'n';
        case '\u040c': return 'm';
        case '\u040e': return '\u0081';
        case '\u040f': return 'o';
        case '\u0451': return '\u0098';
        case '\u0452': return 'p';
        case '\u0453': return 'c';
        case '\u0454': return '\u009a';
        case '\u0455': return '\u009e';
        case '\u0456': return '\u0093';
        case '\u0457': return '\u009f';
        case '\u0458': return '\u009c';
        case '\u0459': return 'z';
        case '\u045a': return '|';
        case '\u045b': return '~';
        case '\u045c': return '}';
        case '\u045e': return '\u0082';
        case '\u045f': return '\u007f';
        case '\u0490': return '\u0085';
        case '\u0491': return '\u0094';
        case '\u08a4': return '\r';
        case '\u2013': return 'w';
        case '\u2014': return 'x';
        case '\u2018': return 'r';
        case '\u2019': return 's';
        case '\u201a': return 'c';
        case '\u201c': return 't';
        case '\u201d': return 'u';
        case '\u201e': return 'e';
        case '\u2020': return 'g';
        case '\u2021': return 'h';
        case '\u2022': return 'u';
        case '\u2026': return 'f';
        case '\u2030': return 'i';
        case '\u2039': return 'l';
        case '\u203a': return '{';
        case '\u20ac': return 'h';
        case '\u2116': return '\u0099';
        case '\u2122': return 'x';
        default: return '?';
        }
    }

    /**
     * Sums width plus spacing for each character, stopping at the end of the text even if len
     * reaches further.
     */
    private int measureRange(String text, int from, int len) {
        int size = 0;
        int end;
        if((end = from + len) > text.length()) end = text.length();
        for(int i = from; i < end; i++)
            size += charWidths[toIndex(text.charAt(i))] + charSpacing;

        return size;
    }

    public final int measureText(String s) {
        return measureRange(s, 0, s.length());
    }

    /**
     * Same sum as measureRange over a character array, with no bounds clamp.
     */
    public final int measureChars(char chars[], int offset, int length) {
        int width = 0;
        int l = offset + length;
        for(int i = offset; i < l; i++)
            width += charWidths[toIndex(chars[i])] + charSpacing;

        return width;
    }

    /**
     * Index 0, the space, draws nothing but still advances. Glyphs come from a cached row image,
     * or, when the cache has no image slots, from the row's pixel array.
     */
    private int drawChar(Graphics g, char c, int left, int top) {
        char index;
        if((index = toIndex(c)) != '\0') {
            if(activeFontCache.rowImages != null) g.drawRegion(cachedRowImage(charRows[index]), charXs[index], 0, charWidths[index], fontHeight, 0, left, top, 0);
            else
                g.drawRGB(cachedRowColors(charRows[index]), charXs[index], sheetWidth, left, top, charWidths[index], fontHeight, false);
        }
        return charWidths[index] + charSpacing;
    }

    /**
     * Picks the colour cache for the current colour and background once, then draws each glyph in
     * turn.
     */
    private void drawChars(Graphics g, char chars[], int offset, int length, int left, int top, int background) {
        int l = offset + length;
        selectFontCache(g.getColor(), background);
        for(int i = offset; i < l; i++)
            left += drawChar(g, chars[i], left, top);
    }

    /**
     * Draws with no overflow limit.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor, int background) {
        drawWrapped(g, s, x, y, anchor, background, Integer.MAX_VALUE, background);
    }

    /**
     * Anchors shift the start for HCENTER, RIGHT and BOTTOM. The glyph crossing limit is drawn
     * again with overflowBackground, clipped to start at limit; the limit is then lifted so the
     * remaining glyphs draw under the narrowed clip, which is restored at the end.
     */
    public final void drawWrapped(Graphics g, String s, int x, int y, int anchor, int background, int limit, int overflowBackground) {
        int length;
        if((length = s.length()) == 0) return;
        if((anchor & Graphics.HCENTER) != 0) x -= measureText(s) >> 1;
        else
        if((anchor & Graphics.RIGHT) != 0) x -= measureText(s);
        if((anchor & Graphics.BOTTOM) != 0) y -= fontHeight;
        int clipLeft = g.getClipX();
        int clipTop = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        selectFontCache(g.getColor(), background);
        for(int i = 0; i < length; i++) {
            int advance = drawChar(g, s.charAt(i), x, y);
            if(x + advance > limit) {
                // redraw the glyph crossing the limit with the overflow colours
                selectFontCache(g.getColor(), overflowBackground);
                int newClipX = Math.max(limit, clipLeft);
                g.setClip(newClipX, clipTop, clipWidth + clipLeft - newClipX, clipHeight);
                limit = Integer.MAX_VALUE;
                i--;
            } else {
                x += advance;
            }
        }

        g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
    }

    public final short getFontHeight() {
        return fontHeight;
    }

    /**
     * Eight-step ramp from c2 at index 0 to c1 at index 7, each channel (c2*(8-i) + c1*i) >> 3.
     * Black on white at level 4 gives 0x7f7f7f.
     */
    private static int[] blendColors(int c1, int c2) {
        int colorList[] = new int[8];
        int r1 = c1 >> 16 & 0xff;
        int g1 = c1 >> 8 & 0xff;
        int b1 = c1 & 0xff;
        int r2 = c2 >> 16 & 0xff;
        int g2 = c2 >> 8 & 0xff;
        int b2 = c2 & 0xff;
        colorList[0] = c2;
        for(int i = 1; i < 7; i++)
            colorList[i] = r2 * (8 - i) + r1 * i >> 3 << 16 | g2 * (8 - i) + g1 * i >> 3 << 8 | b2 * (8 - i) + b1 * i >> 3;

        colorList[7] = c1;
        return colorList;
    }

    /**
     * Expands one glyph row to colours once per cache, starting at row * fontHeight * sheetWidth
     * in glyphBits.
     */
    private int[] cachedRowColors(byte row) {
        if(!activeFontCache.rowReady[row]) {
            activeFontCache.rowReady[row] = true;
            int count = fontHeight * sheetWidth;
            int start = row * count;
            if(activeFontCache.rowColors[row] == null) activeFontCache.rowColors[row] = new int[sheetWidth * fontHeight];
            int colors[] = (int[])activeFontCache.rowColors[row];
            int ids[] = activeFontCache.shades;
            for(int i = 0; i < count; i++)
                colors[i] = ids[glyphBits[i + start]];

        }
        return (int[])activeFontCache.rowColors[row];
    }

    /**
     * Builds an opaque Image for one glyph row once per cache using the shared rowPixels buffer.
     */
    private Image cachedRowImage(byte row) {
        if(activeFontCache.rowImages[row] == null) {
            int count = fontHeight * sheetWidth;
            int start = row * count;
            for(int i = 0; i < count; i++)
                rowPixels[i] = activeFontCache.shades[glyphBits[i + start]];

            activeFontCache.rowImages[row] = Image.createRGBImage(rowPixels, sheetWidth, fontHeight, false);
        }
        return activeFontCache.rowImages[row];
    }

    /**
     * Reuses a cache already holding this colour pair. Otherwise it takes the next slot in turn,
     * drops its row images and recomputes its shades, so drawing with more pairs than slots
     * rebuilds rows.
     */
    private void selectFontCache(int foreground, int background) {
        if(activeFontCache != null && activeFontCache.foreground == foreground && activeFontCache.background == background) return;
        for(int i = 0; i < fontCacheSize; i++) {
            if(foreground == fontCache[i].foreground && background == fontCache[i].background) {
                activeFontCache = fontCache[i];
                return;
            }
        }

        fontCacheIndex = (fontCacheIndex + 1) % fontCacheSize;
        activeFontCache = fontCache[fontCacheIndex];
        activeFontCache.rowImages = new Image[cacheImageCount];
        if(rowPixels == null || rowPixels.length < sheetWidth * fontHeight)
            rowPixels = new int[sheetWidth * fontHeight];
        activeFontCache.foreground = foreground;
        activeFontCache.background = background;
        activeFontCache.shades = blendColors(foreground, background);
    }

    public static Vector getVisitedPages() {
        return visitedPages;
    }

    public static void setVisitedPages(Vector stack) {
        visitedPages = stack;
    }

    /**
     * Joins the parts of the fields with '&'. With fld given, only fields of its form count; kinds
     * 'b', 'u', 'e' and 'i' count only when they are fld itself, unchecked checkboxes and radios
     * are left out, and empty parts are skipped.
     */
    public static String buildQueryString(FieldListener flds[], FieldListener fld) {
        String query = "";
        boolean first = true;
        for(int i = 0; i < flds.length; i++) {
            FieldListener candidate;
            if((candidate = flds[i]) != null && (fld == null || candidate.formId == fld.formId)
                    && (candidate.kind != 'b' && candidate.kind != 'u' && candidate.kind != 'e' && candidate.kind != 'i' || candidate == fld)
                    && (candidate.kind != 'c' || candidate.checked) && (candidate.kind != 'r' || candidate.checked)) {
                String part = candidate.buildQuery();
                if(part.length() == 0) continue;
                if(!first) query = query + "&";
                first = false;
                query = query + part;
            }
        }

        return query;
    }

}
