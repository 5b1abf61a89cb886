import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main canvas: it holds the views (one per tab), paints the active one with a status line,
 * turns keys and pointer events into the view's key handling, and runs the commands of the
 * canvas and of the input screens it shows.
 */
public class BaseScreen extends Canvas implements Runnable, CommandListener {

    // ---- settings kept in the record stores
    public static int fontSizeIndex;
    public static int rotation;
    public static boolean autoFit, showScrollBar = true, invertColors, useFullScreen, keepBacklight, displayDirty;
    public static boolean rotationChanged;
    public static boolean pageCacheEnabled, cacheBackPages, cacheOption;
    public static boolean storageReady = true;
    /** Command code run by each digit key, and by '#' then a digit. */
    public static int[] commandCounts = { 4, 1, 0, 35, 0, 0, 0, 2, 0, 29 };
    public static int[] menuNames = { 10, 13, 14, 15, 12, 16, 17, 18, 19, 42 };
    public static final int[] defaultColors = {
        0x000000, 0xffffff, 0x0000cc, 0x808080, 0xc0c0c0, 0xe0e0e0, 0x404040, 0x3366cc, 0x003399, 0xff9900,
        0xccddff, 0xffddaa, 0x000000, 0x0000ff, 0x6699ff, 0xccddff, 0x808080, 0xffffff, 0x404040, 0xc0c0c0,
        0x909090, 0xe0e0e0, 0xd0d0d0, 0xc0c0c0, 0xb0b0b0, 0x808080, 0x808080, 0x00aa00, 0x0000cc, 0xeeeeee,
        0x000000, 0xf0f0f0, 0x404040, 0x000000 };
    public static int[] colorValues = copy(defaultColors);
    public static boolean captureEnabled;
    public static boolean musicEnabled = true;
    public static boolean probing;
    public static int displayState;
    public static boolean finished;

    public static Font defaultFont = Font.getDefaultFont();
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static Command okCommand = new Command(Resources.getString(0), Command.OK, 1);
    public static Command backCommand = new Command(Resources.getString(149), Command.BACK, 2);
    public static Command selectCommand = new Command(Resources.getString(154), Command.OK, 1);
    public static Command nextCommand = new Command(Resources.getString(295), Command.SCREEN, 3);
    public static Command pasteCommand = new Command(Resources.getString(56), Command.SCREEN, 4);
    public static Command clearCommand = new Command(Resources.getString(57), Command.SCREEN, 5);
    public static Command insertWwwCommand = new Command("www.", Command.SCREEN, 6);
    public static Command insertComCommand = new Command(".com", Command.SCREEN, 7);
    public static Command insertDotCommand = new Command(".", Command.SCREEN, 8);
    public static Command insertSlashCommand = new Command("/", Command.SCREEN, 9);
    private static Browser midletInstance;

    // ---- the canvas
    public Display display;
    public Browser midlet;
    public Timer timer = new Timer();
    public Resources mainView;
    public Resources activeView;
    public Resources[] tabs;
    public int tabIndex;
    public boolean tabMode;
    private Vector[] pageCaches;
    public Prefs prefs;
    public Object pageCache;
    public Object lineCache;
    public Page lastPage;
    public Page openedDocument;
    public boolean returnToPage;
    public int heightOffset;
    public int viewTop;
    public long lastRefresh = System.currentTimeMillis();
    public boolean memoryFreed;
    public boolean conf;
    public boolean inputLocked;
    public boolean toolbarShown, toolbarDirty;
    public boolean keyMappingDirty;
    public boolean submitDirect;
    public FieldListener searchField;
    public FieldListener gotoField;
    public String pendingTarget;
    public int pendingLinkIndex = -1;
    public String pendingUrl;
    public String composeTo, composeSubject, composeBody;
    public Config inputTimerTask;
    public Timer inputTimer;
    public MediaScreen music;
    public Object gameListener, menuListener;
    public String message;
    private boolean loading;

    // ---- keys
    public boolean commandKeyPressed, leftSoftPressed, rightSoftPressed, softKeyPressed;
    public boolean keyHeld, awaitingRepeatDelay, repeatSuppressed;
    public long lastRepeatTime, lastKeyEventTime, keyPressTime;
    public int heldKeyCode;
    public Config repeatTask;
    private boolean sharpPressed;

    // ---- commands of the canvas and the text view
    public Command homeCommand = new Command(Resources.getString(153), Command.BACK, 1);
    public Command helpCommand = new Command(Resources.getString(58), Command.HELP, 2);
    public Command closeCommand = new Command(Resources.getString(151), Command.BACK, 1);
    public Command textCommand = new Command(Resources.getString(59), Command.SCREEN, 3);
    public Command gotoMenuCmd = new Command(Resources.getString(60), Command.SCREEN, 4);
    public Command startCmd = new Command(Resources.getString(61), Command.SCREEN, 5);
    public Command middleCmd = new Command(Resources.getString(62), Command.SCREEN, 6);
    public Command endCmd = new Command(Resources.getString(63), Command.SCREEN, 7);
    public Command optionsCmd = new Command(Resources.getString(64), Command.SCREEN, 8);
    public Command zoomCmd = new Command(Resources.getString(65), Command.SCREEN, 9);
    public Command scaleCmd = new Command(Resources.getString(66), Command.SCREEN, 10);
    public Command thumbsCmd = new Command(Resources.getString(67), Command.SCREEN, 11);
    /** String ids of the labels of the commands a key can be given (command code = row). */
    public int[] optionNames = new int[30];

    /** For MediaScreen, which draws itself and needs none of the canvas's state. */
    public BaseScreen() {
    }

    public BaseScreen(Browser midlet) {
        AppContext.mainCanvas = this;
        this.midlet = midlet;
        display = midlet.display;
        for (int i = 0; i < optionNames.length; i++) optionNames[i] = 300 + i;
        detectPlatform();
        Resources.reloadStores();
        Resources.reloadFlags();
        Resources.reloadSetsAndTime();
        Resources.reloadColors();
        Resources.initBookmarks();
        if (Resources.colorPalette == null) Resources.colorPalette = colorValues;
        String server = setting("Browser-Server");
        if (server != null && server.length() > 0) Resources.proxyUrl = "http://" + server + '/';
        FieldListener.labelFont = defaultFont;
        heightOffset = defaultFont.getHeight() + 2;
        mainView = activeView = newView(0);
        tabs = new Resources[] { mainView };
        pageCaches = new Vector[] { new Vector() };
        addCommand(new Command(Resources.getString(48), Command.SCREEN, 1));
        addCommand(backCommand);
        setCommandListener(this);
    }

    /** A MIDlet attribute (from the JAD), or else a system property of the same name. */
    public final String setting(String name) {
        String value = midlet != null ? midlet.getAppProperty(name) : null;
        return value != null ? value : Resources.readSystemProperty(name);
    }

    /**
     * Picks the file API (AppContext.platformMode) from the setting Browser-Platform, or else
     * from the APIs the phone has: 3 JSR-75, 2 Siemens, 5 Motorola file, 1 Motorola, 4 RMS.
     */
    private void detectPlatform() {
        String mode = setting("Browser-Platform");
        try {
            AppContext.platformMode = Integer.parseInt(mode);
        } catch (Exception e) {
            String[] apis = { "javax.microedition.io.file.FileConnection", "com.siemens.mp.io.file.FileConnection", "com.motorola.io.file.FileConnection", "com.motorola.io.FileConnection" };
            int[] modes = { 3, 2, 5, 1 };
            AppContext.platformMode = 4;
            for (int i = 0; i < apis.length; i++) {
                try {
                    Class.forName(apis[i]);
                    AppContext.platformMode = modes[i];
                    break;
                } catch (Throwable t) { }
            }
        }
        if (AppContext.platformMode == 2) AppContext.lastStatus = 2;
        else if (AppContext.lastStatus == 0) AppContext.lastStatus = 1;
        Resources.isNokia = "nokia".equals(setting("Browser-Light"));
        Resources.useSiemensGraphics = "siemens-graphics".equals(setting("Browser-Light"));
    }

    private Resources newView(int id) {
        return new Resources(this, getWidth(), getHeight() - heightOffset, 0, 0, 2, 2, false, id);
    }

    public static void setMidlet(Browser midlet) {
        midletInstance = midlet;
    }

    public static int[] copy(int[] a) {
        int[] b = new int[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** Shows the canvas (startApp hands it to the display thread); nothing else is loaded. */
    public void run() {
        if (display == null && midletInstance != null) display = midletInstance.display;
        AppContext.showScreen(this);
    }

    // ---- painting

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        if (activeView != null) {
            activeView.needsRepaint = true;
            activeView.viewDirty = false;
            activeView.paint(g);
        }
        if (displayState == 2 && AppContext.sessionManager != null) {
            try {
                AppContext.sessionManager.paintProgress(g, h - heightOffset);
            } catch (Throwable t) { }
        }
        g.setClip(0, 0, w, h);
        int top = h - heightOffset;
        g.setColor(colorValues[29]);
        g.fillRect(0, top, w, heightOffset);
        g.setColor(colorValues[30]);
        g.setFont(defaultFont);
        g.drawString(statusLine(), 2, top + 1, Graphics.TOP | Graphics.LEFT);
    }

    /** The status line: a message, else the loading state, else the page title. */
    public final String statusLine() {
        Page failed = activeView == null ? null : activeView.pendingPage;
        if (message != null) return message + (failed != null && failed.state == 9 && failed.statusText.length() > 0 ? " " + failed.statusText : "");
        if (loading) return Resources.getString(70) + ' ' + Resources.formatSize(Resources.sessionBytes);
        Page page = activeView == null ? null : activeView.currentPage;
        return page == null ? "" : (tabs.length > 1 ? (tabIndex + 1) + ": " : "") + page.getLabel();
    }

    public final void refreshView() {
        if (activeView != null) activeView.needsRepaint = true;
        repaint();
    }

    public final void updateCurrentView() {
        refreshView();
    }

    public final void repaintArea(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }

    public final void redraw() {
        refreshView();
    }

    public final void tick() {
        repaint();
    }

    public final void update() {
        repaint();
    }

    public final int screenWidth() {
        return getWidth();
    }

    public final int screenHeight() {
        return getHeight();
    }

    public final int getViewWidth() {
        return activeView != null ? activeView.viewWidth : getWidth();
    }

    public final void onShown() {
        setFullScreenMode(useFullScreen);
        refreshView();
    }

    public final void showLoading() {
        loading = true;
        message = null;
        repaint();
    }

    public final void stopLoading() {
        loading = false;
        repaint();
    }

    public final void showProgress(boolean show) {
        displayState = show ? 2 : 0;
        repaint();
    }

    public final void setWaiting(boolean waiting) {
        if (waiting) showLoading();
        else stopLoading();
    }

    public static boolean isBusy() {
        return AppContext.busy;
    }

    public final void setBusy(boolean busy) {
        AppContext.busy = busy;
        repaint();
    }

    /** Shows a message in the status line until the next key. */
    public final void showMessage(String text) {
        message = text;
        repaint();
    }

    /** An alert that closes itself after ms milliseconds and returns to the canvas. */
    public final void showAlert(String title, String text, String button, int ms) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(ms);
        if (display != null) display.setCurrent(alert, this);
    }

    public static void show(Screen screen) {
        AppContext.showScreen(screen);
    }

    public static void showMenu(OptionList menu) {
        menu.setCommandListener(AppContext.mainCanvas);
        AppContext.showScreen(menu);
    }

    // ---- navigation

    /** Loads url (relative to base) into the active view, with post data if any. */
    public final void navigate(String url, String base, String post) {
        if (url == null) return;
        activeView.loadPage(Page.resolve(base, Page.normalizeUrl(url)), false, true, base, post);
    }

    /** Opens the internal page n of the active view; its address is a hidden label. */
    public final void openScreen(int n) {
        String url = Resources.getLabel(n);
        if (url == null || url.length() == 0) {
            showMessage(Resources.getString(69) + " (" + n + ')');
            return;
        }
        activeView.loadPage(url, false, true, null, null);
    }

    /** A text box for an address; OK loads it into the active view (or fills gotoField). */
    public final void openAddressBar() {
        Page page = activeView.currentPage;
        String value = gotoField != null ? gotoField.value : page != null && page.getUrl() != null ? page.getUrl() : "http://";
        TextBox box = new TextBox(Resources.getString(48), value, 1024, TextField.URL);
        box.addCommand(okCommand);
        box.addCommand(backCommand);
        box.addCommand(insertWwwCommand);
        box.addCommand(insertComCommand);
        box.setCommandListener(this);
        AppContext.showScreen(box);
    }

    public final void attachCommands(PhoneField text) {
        text.addCommand(okCommand);
        text.addCommand(backCommand);
    }

    public void commandAction(Command c, Displayable d) {
        if (d == this) {
            if (c == backCommand) activeView.goBack();
            else openAddressBar();
            return;
        }
        if (d instanceof PhoneField) {
            PhoneField text = (PhoneField) d;
            if (c == okCommand || c == selectCommand) {
                text.listener.value = text.getString();
                activeView.handleFieldAction(text.listener);
                if (submitDirect && text.listener.url != null) activeView.handleKey(8, 0);
            } else if (c == pasteCommand) {
                text.paste(true);
                return;
            } else if (c == clearCommand) {
                text.setString("");
                return;
            } else if (insertText(text, c)) {
                return;
            }
            stopInputTimer();
            AppContext.showScreen(this);
            return;
        }
        if (d instanceof TextBox) {
            TextBox box = (TextBox) d;
            if (insertText(box, c)) return;
            AppContext.showScreen(this);
            if (c == okCommand) {
                if (gotoField != null) {
                    gotoField.value = box.getString();
                    gotoField = null;
                } else {
                    navigate(box.getString(), null, null);
                }
            }
            gotoField = null;
            return;
        }
        if (d instanceof OptionList) {
            OptionList list = (OptionList) d;
            FieldListener field = list.dataSource;
            if (c == nextCommand) {
                field.currentRow = (field.currentRow + 1) % field.optionLabels.length;
                list.reloadItems();
                return;
            }
            if (c == selectCommand || c == List_SELECT) {
                if (field.multiSelect) {
                    boolean[] flags = new boolean[list.size()];
                    list.getSelectedFlags(flags);
                    field.setSelection(flags);
                } else if (list.getSelectedIndex() >= field.optionLabels[field.currentRow].length) {
                    field.currentRow = (field.currentRow + 1) % field.optionLabels.length;
                    list.reloadItems();
                    return;
                } else {
                    field.selectIndex(list.getSelectedIndex());
                }
                field.cachedLabel = null;
                activeView.handleFieldAction(field);
            }
            AppContext.showScreen(this);
        }
    }

    private static final Command List_SELECT = javax.microedition.lcdui.List.SELECT_COMMAND;

    private boolean insertText(TextBox box, Command c) {
        String s = c == insertWwwCommand ? "www." : c == insertComCommand ? ".com" : c == insertDotCommand ? "." : c == insertSlashCommand ? "/" : null;
        if (s == null) return false;
        if (box instanceof InputBox) ((InputBox) box).insertText(s, true);
        else box.insert(s, box.getCaretPosition());
        return true;
    }

    private void stopInputTimer() {
        if (inputTimer != null) inputTimer.cancel();
        inputTimer = null;
        inputTimerTask = null;
    }

    // ---- keys

    public final int translateKey(int keyCode) {
        if (keyCode == -6 || keyCode == -7) return keyCode;
        if (keyCode == KEY_STAR) return 42;
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    public final int translateGameKey(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The row of the command a digit key ('0'..'9') runs. */
    public final int getKeyAction(int keyChar, boolean sharp) {
        int d = keyChar - '0';
        if (d < 0 || d > 9) return -1;
        return sharp ? menuNames[d] : commandCounts[d];
    }

    public final String optionLabel(int action) {
        return action < 0 || action >= optionNames.length ? null : Resources.getString(optionNames[action]);
    }

    protected void keyPressed(int keyCode) {
        message = null;
        lastKeyEventTime = keyPressTime = System.currentTimeMillis();
        heldKeyCode = keyCode;
        if (activeView == null) return;
        if (keyCode == KEY_POUND) {
            sharpPressed = true;
            return;
        }
        int action;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && (sharpPressed || translateKey(keyCode) == 0 || keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9)) {
            action = getKeyAction(keyCode, sharpPressed);
            commandKeyPressed = true;
        } else {
            action = translateKey(keyCode);
            if (action == -6 || action == -7) {
                leftSoftPressed = action == -6;
                rightSoftPressed = action == -7;
                action = 1;
            }
        }
        sharpPressed = false;
        keyHeld = true;
        activeView.handleKey(action, 0);
        commandKeyPressed = leftSoftPressed = rightSoftPressed = false;
        if (repeatTask == null) {
            awaitingRepeatDelay = true;
            repeatTask = new Config(this, 2);
            timer.schedule(repeatTask, 100, 100);
        }
    }

    protected void keyReleased(int keyCode) {
        keyHeld = false;
        lastKeyEventTime = System.currentTimeMillis();
    }

    /** A key held for heldMs: the view repeats its game action. */
    public final void repeatKey(int keyCode, int heldMs) {
        int action = translateGameKey(keyCode);
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) activeView.handleKey(action, heldMs);
    }

    protected void pointerPressed(int x, int y) {
        message = null;
        if (activeView != null) activeView.pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        if (activeView != null) activeView.pointerReleased(x, y);
    }

    protected void pointerDragged(int x, int y) {
        if (activeView != null) activeView.pointerDragged(x, y);
    }

    public final void onStarKey() {
        openAddressBar();
    }

    public final void resetState() {
        commandKeyPressed = leftSoftPressed = rightSoftPressed = false;
        AppContext.busy = false;
        stopLoading();
    }

    public final void reset() {
        resetState();
    }

    public final void restart() {
        activeView.reloadCurrentPage();
    }

    // ---- tabs and the page cache of each tab

    public final void selectTab(int i) {
        if (i < 0 || i >= tabs.length) return;
        tabIndex = i;
        activeView = tabs[i];
        refreshView();
    }

    public final void nextTab() {
        selectTab((tabIndex + 1) % tabs.length);
    }

    public final void previousTab() {
        selectTab((tabIndex + tabs.length - 1) % tabs.length);
    }

    /** The pages kept in memory for a view, or null. */
    public final Vector cacheFor(Resources view) {
        for (int i = 0; i < tabs.length; i++)
            if (tabs[i] == view) return pageCaches[i];
        return null;
    }

    public final void pushPage(Object key, Page page) {
        Vector cache = cacheFor(page.view);
        if (cache == null || cache.contains(page)) return;
        if (cache.size() >= Resources.cacheDepth) cache.removeElementAt(0);
        cache.addElement(page);
        for (int i = 0; i < cache.size(); i++) ((Page) cache.elementAt(i)).cacheIndex = i;
    }

    /** A page of view's memory cache with this url (or key), or null. */
    public final Page openPage(Resources view, String url, String key, boolean take) {
        Vector cache = cacheFor(view);
        if (cache == null || url == null) return null;
        for (int i = cache.size() - 1; i >= 0; i--) {
            Page page = (Page) cache.elementAt(i);
            if (url.equals(page.getUrl()) || key != null && key.equals(page.getLabel())) {
                page.cacheIndex = i;
                return page;
            }
        }
        return null;
    }

    public final void unloadPage(Page page) {
        if (page == lastPage) lastPage = null;
        if (page == openedDocument) openedDocument = null;
    }

    public final void clearCaches() {
        for (int i = 0; i < pageCaches.length; i++) pageCaches[i].removeAllElements();
        pageCache = null;
        lineCache = null;
        System.gc();
    }

    /** Frees memory by level: 0 the page caches, 1 also the other tabs' pages, 2 and up says so. */
    public final void handleMemory(int level, Resources view) {
        clearCaches();
        if (level >= 1)
            for (int i = 0; i < tabs.length; i++)
                if (tabs[i] != view && tabs[i].currentPage != null) tabs[i].currentPage.discard();
        if (level >= 2) showMessage(Resources.getString(71));
        System.gc();
    }

    public final void applyRotation() {
        refreshView();
    }

    // ---- colours

    public final void resizeColors(int n) {
        if (colorValues.length == n) return;
        int[] c = copy(defaultColors);
        System.arraycopy(colorValues, 0, c, 0, Math.min(n, colorValues.length));
        colorValues = c;
    }

    public final void refreshColors() {
        Resources.colorPalette = colorValues;
        refreshView();
    }

    /** true keeps the edited palette, false goes back to the default colours. */
    public final void applyColors(boolean keep) {
        if (!keep) colorValues = copy(defaultColors);
        refreshColors();
    }

    // ---- drawing helpers

    public static short getFontHeight(Font font, boolean compact) {
        return (short) (font == null ? defaultFont : font).getHeight();
    }

    public static int measureChars(Font font, char[] chars, int offset, int length, boolean compact) {
        return (font == null ? defaultFont : font).charsWidth(chars, offset, length);
    }

    public static int textWidth(Font font, String s, boolean compact) {
        return (font == null ? defaultFont : font).stringWidth(s);
    }

    /** The text cut with "..." so that it fits width. */
    public static String fitText(Font font, String s, int width, boolean compact) {
        if (s == null) return "";
        if (textWidth(font, s, compact) <= width) return s;
        int n = s.length();
        while (n > 0 && textWidth(font, s.substring(0, n) + "...", compact) > width) n--;
        return s.substring(0, n) + "...";
    }

    public static void drawText(Graphics g, Font font, String s, int x, int y, int anchor, int background, boolean compact) {
        g.setFont(font == null ? defaultFont : font);
        g.drawString(s, x, y, anchor);
    }

    /** A filled box with a border. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A progress bar showing value of max. */
    public static void drawBar(Graphics g, int x, int y, int w, int h, int max, int value, boolean vertical) {
        g.setColor(colorValues[3]);
        g.drawRect(x, y, w - 1, h - 1);
        int fill = max <= 0 ? 0 : (int) ((long) (w - 2) * Math.min(value, max) / max);
        g.setColor(colorValues[27]);
        g.fillRect(x + 1, y + 1, fill, h - 2);
    }

    public static Resources getBitmapFont(Font font) {
        return new Resources((font.getStyle() & Font.STYLE_BOLD) != 0);
    }

    /** A running checksum of len bytes of buf. */
    public static int calc(int sum, int key, int len, byte[] buf, boolean flag) {
        for (int i = 0; i < len && buf != null && i < buf.length; i++) {
            sum ^= buf[i] & 0xff;
            for (int k = 0; k < 8; k++) sum = (sum & 1) != 0 ? sum >>> 1 ^ key : sum >>> 1;
        }
        return ~sum;
    }

    /** The image scaled to height h (and the matching width), nearest pixel. */
    public static Image scaleImage(Image image, int w, int h) {
        int iw = image.getWidth(), ih = image.getHeight();
        if (h <= 0) h = ih;
        if (w <= 0) w = Math.max(1, iw * h / ih);
        int[] src = new int[iw * ih];
        image.getRGB(src, 0, iw, 0, 0, iw, ih);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) dst[y * w + x] = src[(y * ih / h) * iw + x * iw / w];
        return Image.createRGBImage(dst, w, h, true);
    }

    public static Image decodeImage(byte[] data, int offset, int length) {
        try {
            return Image.createImage(data, offset, length);
        } catch (OutOfMemoryError e) {
            System.gc();
            return Image.createImage(data, offset, length);
        } catch (Exception e) {
            return null;
        }
    }

    /** Elapsed time as h:mm:ss. */
    public static String formatTime(long ms) {
        long s = ms / 1000;
        return s / 3600 + ":" + two(s / 60 % 60) + ':' + two(s % 60);
    }

    /** A date as dd.mm.yyyy, with the time when withTime. */
    public static String formatDate(long time, boolean withTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        String s = two(c.get(Calendar.DAY_OF_MONTH)) + '.' + two(c.get(Calendar.MONTH) + 1) + '.' + c.get(Calendar.YEAR);
        return withTime ? s + ' ' + two(c.get(Calendar.HOUR_OF_DAY)) + ':' + two(c.get(Calendar.MINUTE)) : s;
    }

    private static String two(long n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
