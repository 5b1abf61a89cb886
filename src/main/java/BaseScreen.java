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
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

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
    public static int[] digitCommands = { 4, 1, 0, 35, 0, 0, 0, 2, 0, 29 };
    public static int[] sharpDigitCommands = { 10, 13, 14, 15, 12, 16, 17, 18, 19, 42 };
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
    /** The paged editor (InputBox): nextCommand shows the next page, these the rest. */
    public static Command previousCommand = new Command(Resources.getString(296), Command.SCREEN, 3);
    public static Command markCommand = new Command(Resources.getString(52), Command.SCREEN, 4);
    public static Command copyCommand = new Command(Resources.getString(53), Command.SCREEN, 4);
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
    /** The text box asking for the number of sendComposed, while it is shown. */
    public TextBox smsBox;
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
    /**
     * String id of the label of each command code a key can be given (the index), -1 for the codes
     * Resources.handleKey has no command for. The ids are stand-ins: the labels are hidden strings.
     */
    public int[] optionNames = new int[43];

    /** For MediaScreen, which draws itself and needs none of the canvas's state. */
    public BaseScreen() {
    }

    public BaseScreen(Browser midlet) {
        AppContext.mainCanvas = this;
        this.midlet = midlet;
        display = midlet.display;
        // Codes 23 and 30 to 41 (except 35) get no label; every other code i uses string 300 + i,
        // so code 5 is labelled by string 305 and code 42 by string 342.
        for (int i = 0; i < optionNames.length; i++) optionNames[i] = i == 23 || i > 29 && i != 35 && i != 42 ? -1 : 300 + i;
        detectPlatform();
        Resources.reloadStores();
        Resources.reloadFlags();
        Resources.reloadSetsAndTime();
        Resources.reloadColors();
        Resources.initBookmarks();
        // Only when reloadColors left no palette; then Resources shares this very array, so edits
        // to colorValues show at once.
        if (Resources.colorPalette == null) Resources.colorPalette = colorValues;
        String server = setting("Browser-Server");
        if (server != null && server.length() > 0) Resources.proxyUrl = "http://" + server + '/';
        FieldListener.labelFont = defaultFont;
        // One line of the default font with a pixel above and below; the status line draws its
        // text at top + 1.
        heightOffset = defaultFont.getHeight() + 2;
        mainView = activeView = newView(0);
        tabs = new Resources[] { mainView };
        pageCaches = new Vector[] { new Vector() };
        // This command reaches the last branch of commandAction, which opens the address bar.
        addCommand(new Command(Resources.getString(48), Command.SCREEN, 1));
        addCommand(optionsCmd);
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
            // A missing or non-numeric setting throws here and sends us to probing the APIs.
            AppContext.platformMode = Integer.parseInt(mode);
        } catch (Exception e) {
            String[] apis = { "javax.microedition.io.file.FileConnection", "com.siemens.mp.io.file.FileConnection", "com.motorola.io.file.FileConnection", "com.motorola.io.FileConnection" };
            int[] modes = { 3, 2, 5, 1 };
            AppContext.platformMode = 4;
            for (int i = 0; i < apis.length; i++) {
                try {
                    // The first class found wins, so JSR-75 is preferred over the vendor APIs;
                    // Throwable is caught because a missing class may fail with an Error as well
                    // as an exception.
                    Class.forName(apis[i]);
                    AppContext.platformMode = modes[i];
                    break;
                } catch (Throwable t) { }
            }
        }
        // A deviceType set before this call is kept unless the Siemens API was chosen.
        if (AppContext.platformMode == 2) AppContext.deviceType = 2;
        else if (AppContext.deviceType == 0) AppContext.deviceType = 1;
        Resources.isNokia = "nokia".equals(setting("Browser-Light"));
        Resources.useSiemensGraphics = "siemens-graphics".equals(setting("Browser-Light"));
    }

    private Resources newView(int id) {
        return new Resources(this, screenWidth(), viewHeight(), 0, 0, 2, 2, false, id);
    }

    /** The height of a tab's view: the upright screen less the status line and the toolbar. */
    private int viewHeight() {
        // With the toolbar shown two lines are taken: the toolbar sits just above the status line.
        return screenHeight() - heightOffset * (toolbarShown ? 2 : 1);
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
        // The canvas made by the no-argument constructor has no display of its own, so it borrows
        // the MIDlet's.
        if (display == null && midletInstance != null) display = midletInstance.display;
        AppContext.showScreen(this);
    }

    // ---- painting

    protected void paint(Graphics g) {
        // paintRotated calls paint again with rotatedGraphics; comparing against it stops the
        // recursion.
        if (rotation != 0 && g != rotatedGraphics) {
            paintRotated(g);
            return;
        }
        int w = screenWidth(), h = screenHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        if (activeView != null) {
            // the background is cleared above, so the view paints its rows again
            activeView.viewDirty = false;
            activeView.paint(g);
        }
        if (displayState == 2 && AppContext.downloadTask != null) {
            try {
                AppContext.downloadTask.paintProgress(g, h - heightOffset);
            } catch (Throwable t) { }
        }
        // The view may have narrowed the clip; the toolbar and status line need the full width and
        // height.
        g.setClip(0, 0, w, h);
        int top = h - heightOffset;
        if (toolbarShown) paintToolbar(g, w, top - heightOffset);
        g.setColor(colorValues[29]);
        g.fillRect(0, top, w, heightOffset);
        g.setColor(colorValues[30]);
        g.setFont(defaultFont);
        g.drawString(statusLine(), 2, top + 1, Graphics.TOP | Graphics.LEFT);
    }

    /** The canvas drawn upright into an image, then turned by rotation degrees onto the screen. */
    private void paintRotated(Graphics g) {
        int w = screenWidth(), h = screenHeight();
        // The image is made again only when the turned size changes, e.g. after a rotation from 0
        // to 90 swaps width and height.
        if (rotatedImage == null || rotatedImage.getWidth() != w || rotatedImage.getHeight() != h) {
            rotatedImage = Image.createImage(w, h);
            rotatedGraphics = rotatedImage.getGraphics();
        }
        rotatedGraphics.setClip(0, 0, w, h);
        paint(rotatedGraphics);
        g.setClip(0, 0, getWidth(), getHeight());
        // Any rotation other than 90 or 180 is drawn as 270.
        g.drawRegion(rotatedImage, 0, 0, w, h, rotation == 90 ? Sprite.TRANS_ROT90 : rotation == 180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private Image rotatedImage;
    private Graphics rotatedGraphics;

    /** The toolbar (command 42 shows and hides it): one cell per tab, the active tab marked. */
    private void paintToolbar(Graphics g, int w, int top) {
        // Integer division: at w = 176 with 3 tabs each cell is 58 pixels and the 2 left over stay
        // white.
        int cell = w / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            Page page = tabs[i].currentPage;
            drawBox(g, i * cell, top, cell, heightOffset, colorValues[i == tabIndex ? 10 : 5], colorValues[3]);
            g.setColor(colorValues[0]);
            g.setFont(defaultFont);
            g.drawString(fitText(defaultFont, (i + 1) + (page == null ? "" : ": " + page.getLabel()), cell - 4, false), i * cell + 2, top + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The status line: a message, else the loading state, else the page title. */
    public final String statusLine() {
        // After memory was freed the free heap is shown until a key other than '#' is pressed.
        if (memoryFreed) return Resources.formatSize(Runtime.getRuntime().freeMemory());
        Page failed = activeView == null ? null : activeView.pendingPage;
        // A pending page in state 9 adds its status text after the message.
        if (message != null) return message + (failed != null && failed.state == 9 && failed.statusText.length() > 0 ? " " + failed.statusText : "");
        if (loading) return Resources.getString(70) + ' ' + Resources.formatSize(Resources.sessionBytes);
        Page page = activeView == null ? null : activeView.currentPage;
        // The tab number shows only with more than one tab, counting from 1.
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
        // Coordinates of the turned view do not match the screen's, so the whole canvas is
        // repainted.
        if (rotation != 0) repaint();
        else repaint(x, y, w, h);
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

    /** The width of the screen as the turned view sees it. */
    public final int screenWidth() {
        // At 90 or 270 degrees the sides swap: a 240 x 320 screen is seen as 320 wide.
        return rotation % 180 == 0 ? getWidth() : getHeight();
    }

    public final int screenHeight() {
        return rotation % 180 == 0 ? getHeight() : getWidth();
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

    /**
     * Sends the composed message (composeBody, from a compose link) as an SMS: a text box asks for
     * the number, filled with composeTo; OK sends, and SmsSender's alert tells the outcome.
     */
    public final void sendComposed() {
        // composeTo must fit the 40-character limit, or the TextBox constructor throws; null gives
        // an empty box.
        smsBox = new TextBox("SMS", composeTo, 40, TextField.ANY);
        smsBox.addCommand(okCommand);
        smsBox.addCommand(backCommand);
        smsBox.setCommandListener(this);
        AppContext.showScreen(smsBox);
    }

    /**
     * Hands url to the platform (Config action 7, on the timer); a .jad/.jar url, or a platform
     * that needs it, makes the MIDlet save its state and exit.
     */
    public final void openExternal(String url) {
        pendingUrl = url;
        // Delay 0 runs the action on the timer's thread, not on the thread that delivered the
        // command.
        timer.schedule(new Config(this, 7), 0);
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
        text.addCommand(nextCommand);
        text.addCommand(previousCommand);
        text.addCommand(markCommand);
        text.addCommand(copyCommand);
    }

    /** The editor's own commands on an InputBox: pages, mark and copy a selection, paste. */
    private boolean editText(InputBox box, Command c) {
        if (c == nextCommand) box.nextPage();
        else if (c == previousCommand) box.previousPage();
        else if (c == markCommand) box.beginSelection();
        else if (c == copyCommand) {
            if (InputBox.isSelecting()) box.copySelection();
        } else if (c == pasteCommand) box.paste(true);
        else return false;
        return true;
    }

    public void commandAction(Command c, Displayable d) {
        // Only back and options are named; any other canvas command opens the address bar.
        if (d == this) {
            if (c == backCommand) activeView.goBack();
            else if (c == optionsCmd) showOptions();
            else openAddressBar();
            return;
        }
        // The InputBox, PhoneField and smsBox branches must stay before the plain TextBox branch,
        // since those screens are text boxes too and would otherwise be taken for the address box.
        if (d instanceof InputBox && editText((InputBox) d, c)) return;
        if (AppContext.optionsScreen != null && d == AppContext.optionsScreen.textView) {
            textViewCommand(c, AppContext.optionsScreen.textView);
            return;
        }
        if (d instanceof PhoneField) {
            PhoneField text = (PhoneField) d;
            if (c == okCommand || c == selectCommand) {
                text.listener.value = text.getString();
                // Clearing the cached label makes the field's label be built again from the new
                // value.
                text.listener.cachedLabel = null;
                activeView.handleFieldAction(text.listener);
                // The field with a url is submitted at once, as if the fire key had been pressed.
                if (submitDirect && text.listener.url != null) activeView.handleKey(FIRE, 0);
            } else if (c == clearCommand) {
                text.setString("");
                // Clear keeps the box on screen.
                return;
            } else if (insertText(text, c)) {
                return;
            }
            // The input timer is stopped before the canvas is shown again, on every command that
            // leaves the box.
            stopInputTimer();
            AppContext.showScreen(this);
            return;
        }
        if (d == smsBox) {
            smsBox = null;
            // on OK the sender's alert leads back to the canvas; switching here first could hide it
            if (c == okCommand) new SmsSender(this, ((TextBox) d).getString(), composeBody == null ? "" : composeBody, false).start();
            else AppContext.showScreen(this);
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
            // Cleared on back as well, so the next address bar starts from the page's address.
            gotoField = null;
            return;
        }
        if (d == optionsList) {
            AppContext.showScreen(this);
            // the entry runs after that switch (the display queues it), which would otherwise hide
            // an alert that its task shows at once
            final int entry = optionsList.getSelectedIndex();
            if (c == List.SELECT_COMMAND) display.callSerially(new Runnable() {
                public void run() {
                    runOption(entry);
                }
            });
            return;
        }
        if (d instanceof OptionList) {
            OptionList list = (OptionList) d;
            FieldListener field = list.dataSource;
            if (c == nextCommand) {
                // Wraps to the first row after the last: with 3 rows, row 2 goes to row 0.
                field.currentRow = (field.currentRow + 1) % field.optionLabels.length;
                list.reloadItems();
                return;
            }
            if (c == selectCommand || c == List.SELECT_COMMAND) {
                if (field.multiSelect) {
                    // Sized from the list, not from the field's labels.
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
                activeView.handleFieldAction(field);
            }
            // Reached by any other command as well, which returns to the canvas without a change.
            AppContext.showScreen(this);
        }
    }

    /**
     * The commands of the page's text view (OptionsScreen.reloadText): start, middle and end show
     * that page of the paged box, Text shows the whole text, the thumbnails command the page's
     * images, go-to-menu the file manager; the others go back to the canvas.
     */
    private void textViewCommand(Command c, InputBox box) {
        if (c == startCmd || c == middleCmd || c == endCmd) {
            box.commitPage();
            // Start is page 1, end the last page, middle (pageCount + 1) / 2: 5 pages give 3, 4
            // give 2; commitPage always runs before the page changes.
            box.setPage(c == startCmd ? 1 : c == endCmd ? box.pageCount : (box.pageCount + 1) / 2);
        } else if (c == textCommand) {
            AppContext.optionsScreen.reloadText(true, false);
        } else if (c == thumbsCmd) {
            AppContext.optionsScreen.showThumbnails();
        } else if (c == gotoMenuCmd) {
            AppContext.openFileBrowser(AppContext.fileBrowserMode);
        } else {
            AppContext.showScreen(this);
        }
    }

    private boolean insertText(TextBox box, Command c) {
        // The inserted text matches the labels of the four insert commands.
        String s = c == insertWwwCommand ? "www." : c == insertComCommand ? ".com" : c == insertDotCommand ? "." : c == insertSlashCommand ? "/" : null;
        if (s == null) return false;
        if (box instanceof InputBox) ((InputBox) box).insertText(s, true);
        else box.insert(s, box.getCaretPosition());
        return true;
    }

    private void stopInputTimer() {
        // Cancelling ends the whole Timer; both fields are nulled so a new timer and task are made
        // next time.
        if (inputTimer != null) inputTimer.cancel();
        inputTimer = null;
        inputTimerTask = null;
    }

    // ---- the options list: what no key or page starts

    /** String ids of the labels of the options list's entries, in the order of runOption. */
    private static final int[] optionEntries = { 74, 167, 171, 32, 319, 274, 59, 67, 75, 76, 217, 253, 260, 259, 77, 78, 216, 79, 80 };
    private List optionsList;

    /** The options list (the canvas's options command, or the right soft key in full screen). */
    public final void showOptions() {
        optionsList = new List(Resources.getString(64), List.IMPLICIT);
        for (int i = 0; i < optionEntries.length; i++) optionsList.append(Resources.getString(optionEntries[i]), null);
        optionsList.addCommand(backCommand);
        optionsList.setCommandListener(this);
        AppContext.showScreen(optionsList);
    }

    /**
     * Starts entry i of the options list: 0 a new tab, 1-7 the settings and tool screens, 8 the file
     * manager, 9 a download of the link picked last, 10 the download history, 11-13 bookmark export,
     * import and copy of the page's links, 14 sending the composed SMS, 15 the server check, 16 the
     * file info and 17 the resumed download of the link picked last, 18 that link handed to the phone.
     */
    private void runOption(int i) {
        AppContext.initOptionsScreen();
        OptionsScreen screen = AppContext.optionsScreen;
        switch (i) {
        case 0: newTab(); break;
        case 1: screen.showSettings(); break;
        case 2: screen.showDisplaySettings(); break;
        case 3: screen.showShortcuts(); break;
        case 4: screen.showColors(); break;
        case 5: screen.showAddressBox(); break;
        case 6: screen.reloadText(true, false); break;
        case 7: screen.showThumbnails(); break;
        case 8: AppContext.openFileManager(); break;
        case 9:
        case 16:
        case 17: {
            // The link picked last wins over the current download's address.
            String url = pendingTarget != null ? pendingTarget : AppContext.downloadTask != null ? AppContext.downloadTask.currentUrl : null;
            // a partial file is resumed with a Range request in this download only
            AppContext.resumeDownload = i == 17;
            // A blank address or a busy state does nothing and shows nothing; only entry 16 passes
            // true.
            if (!Page.isBlankUrl(url) && !isBusy()) AppContext.startDownload(url, i == 16);
            break;
        }
        case 10: AppContext.showDownloads(); break;
        case 11:
            // into the folder the file manager shows, or else the folder downloads use
            AppContext.initFileStore();
            AppContext.initDownloadTask();
            AppContext.downloadTask.initStorage();
            AppContext.initBookmarkExporter();
            AppContext.bookmarkExporter.startTask(27);
            break;
        case 12: AppContext.startBookmarkImport(); break;
        case 13: AppContext.showPageLinks(); break;
        case 14: sendComposed(); break;
        case 15: timer.schedule(new Config(this, 9), 0); break;
        case 18: if (pendingTarget != null) openExternal(pendingTarget); break;
        }
    }

    // ---- keys

    public final int translateKey(int keyCode) {
        // The soft keys (-6, -7) and '*' pass through as raw codes; keyPressed tests for -6 and -7
        // after uprightAction, which leaves values outside the ring unchanged.
        if (keyCode == -6 || keyCode == -7) return keyCode;
        if (keyCode == KEY_STAR) return KEY_STAR;
        try {
            // getGameAction throws for a code that is not a key; that counts as no game action.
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
        // keyChar is compared with '0', which is the value of KEY_NUM0; '5' gives index 5, '#' or
        // '*' give -1.
        int d = keyChar - '0';
        if (d < 0 || d > 9) return -1;
        return sharp ? sharpDigitCommands[d] : digitCommands[d];
    }

    public final String optionLabel(int action) {
        return action < 0 || action >= optionNames.length || optionNames[action] < 0 ? null : Resources.getString(optionNames[action]);
    }

    private boolean hasOption(int action) {
        String s = optionLabel(action);
        return s != null && s.length() != 0;
    }

    /** The row of a command code in the shortcut chooser, which lists the labelled codes; -1 if none. */
    public final int optionRow(int action) {
        if (!hasOption(action)) return -1;
        int row = 0;
        // Rows count only the labelled codes below action: if every label is non-empty, code 24 is
        // row 23, because code 23 has none.
        for (int i = 0; i < action; i++) if (hasOption(i)) row++;
        return row;
    }

    /** The command code listed in a row of the shortcut chooser, -1 if none. */
    public final int rowOption(int row) {
        // row drops only on labelled codes, so this undoes optionRow: row 23 gives back code 24.
        for (int i = 0; i < optionNames.length; i++) if (hasOption(i) && row-- == 0) return i;
        return -1;
    }

    protected void keyPressed(int keyCode) {
        message = null;
        // Press time, last event and last repeat all start from this press.
        lastKeyEventTime = keyPressTime = lastRepeatTime = System.currentTimeMillis();
        // the repeat (Config action 2) waits Resources.repeatDelay from this press
        awaitingRepeatDelay = true;
        heldKeyCode = keyCode;
        if (activeView == null) return;
        // '#' only arms sharpPressed for the next key; it neither reaches the view nor clears
        // memoryFreed.
        if (keyCode == KEY_POUND) {
            sharpPressed = true;
            return;
        }
        memoryFreed = false;
        int action;
        // A digit runs its command after '#', when the phone gives it no game action, or when it
        // is 0, 1, 3, 7 or 9; so 2, 4, 5, 6 and 8 act as game actions where the phone maps them.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && (sharpPressed || translateKey(keyCode) == 0 || keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9)) {
            action = getKeyAction(keyCode, sharpPressed);
            commandKeyPressed = true;
        } else {
            action = uprightAction(translateKey(keyCode));
            if (action == -7) {
                // Soft keys reach the canvas only in full screen, where its commands are hidden:
                // the left one runs command 1 (the address bar), the right one the options list.
                sharpPressed = false;
                showOptions();
                return;
            }
            if (action == -6) {
                leftSoftPressed = true;
                action = 1;
            } else if (sharpPressed && (action == LEFT || action == RIGHT)) {
                // '#' then left or right: the previous or the next tab.
                commandKeyPressed = true;
                action = action == LEFT ? 125 : 126;
            }
        }
        // '#' changes only the key pressed right after it.
        sharpPressed = false;
        keyHeld = true;
        activeView.handleKey(action, 0);
        // These flags are set only while the view handles the key.
        commandKeyPressed = leftSoftPressed = rightSoftPressed = false;
        // A key may show or hide the toolbar; only the heights of the views change then, so no
        // relayout is asked for.
        if (toolbarShown != toolbarLaidOut) {
            toolbarLaidOut = toolbarShown;
            layoutViews(false);
        }
        // The repeat task is made once and stays scheduled every 100 ms; releasing a key does not
        // cancel it.
        if (repeatTask == null) {
            awaitingRepeatDelay = true;
            repeatTask = new Config(this, 2);
            timer.schedule(repeatTask, 100, 100);
        }
    }

    protected void keyReleased(int keyCode) {
        // Only keyHeld is cleared; the repeat task reads it.
        keyHeld = false;
        lastKeyEventTime = System.currentTimeMillis();
    }

    /** The game action for the turned view: turned by 90 degrees, the right key points up. */
    private int uprightAction(int action) {
        int[] ring = { UP, RIGHT, DOWN, LEFT };
        // At 90 degrees RIGHT (index 1) becomes ring[(1 + 4 - 1) % 4] = UP; at 270 it becomes
        // DOWN; at 0 nothing changes.
        for (int i = 0; i < ring.length; i++)
            if (ring[i] == action) return ring[(i + 4 - rotation / 90) % 4];
        return action;
    }

    private boolean toolbarLaidOut;

    /** A key held for heldMs: the view repeats its game action. */
    public final void repeatKey(int keyCode, int heldMs) {
        int action = uprightAction(translateGameKey(keyCode));
        // Only the four directions repeat; fire and command codes do not.
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) activeView.handleKey(action, heldMs);
    }

    protected void pointerPressed(int x, int y) {
        message = null;
        if (activeView != null) activeView.pointerPressed(uprightX(x, y), uprightY(x, y));
    }

    protected void pointerReleased(int x, int y) {
        if (activeView != null) activeView.pointerReleased(uprightX(x, y), uprightY(x, y));
    }

    protected void pointerDragged(int x, int y) {
        if (activeView != null) activeView.pointerDragged(uprightX(x, y), uprightY(x, y));
    }

    /** A point of the screen in the turned view's coordinates. */
    private int uprightX(int x, int y) {
        // At 90 degrees, on a 240-pixel-wide screen, a touch at (0, 10) becomes (10, 239) in the
        // view.
        return rotation == 90 ? y : rotation == 180 ? getWidth() - 1 - x : rotation == 270 ? getHeight() - 1 - y : x;
    }

    private int uprightY(int x, int y) {
        return rotation == 90 ? getWidth() - 1 - x : rotation == 180 ? getHeight() - 1 - y : rotation == 270 ? x : y;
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
        // An index outside the tabs is ignored.
        if (i < 0 || i >= tabs.length) return;
        tabIndex = i;
        activeView = tabs[i];
        refreshView();
    }

    /** Opens a tab with its own view and page cache, shows it and asks for its address. */
    public final void newTab() {
        // tabs and pageCaches grow together: cacheFor relies on index i of one matching index i of
        // the other.
        Resources[] views = new Resources[tabs.length + 1];
        Vector[] caches = new Vector[views.length];
        System.arraycopy(tabs, 0, views, 0, tabs.length);
        System.arraycopy(pageCaches, 0, caches, 0, tabs.length);
        views[tabs.length] = newView(tabs.length);
        caches[tabs.length] = new Vector();
        tabs = views;
        pageCaches = caches;
        // The new tab is selected first, so the address box starts from its page rather than the
        // old tab's.
        selectTab(tabs.length - 1);
        openAddressBar();
    }

    public final void nextTab() {
        // Wraps from the last tab to the first; previousTab adds tabs.length so the index never
        // goes negative.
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
        // A page already held, or one whose view is not a tab, is not added.
        if (cache == null || cache.contains(page)) return;
        // The oldest page goes when the cache is full.
        if (cache.size() >= Resources.cacheDepth) cache.removeElementAt(0);
        cache.addElement(page);
        // Indices are renumbered because removing the first element shifts the rest.
        for (int i = 0; i < cache.size(); i++) ((Page) cache.elementAt(i)).cacheIndex = i;
    }

    /** A page of view's memory cache with this url (or key), or null. */
    public final Page openPage(Resources view, String url, String key, boolean take) {
        Vector cache = cacheFor(view);
        if (cache == null || url == null) return null;
        // Searched newest first, so the most recent match wins; a match is by address, or by key
        // against the label.
        for (int i = cache.size() - 1; i >= 0; i--) {
            Page page = (Page) cache.elementAt(i);
            if (url.equals(page.getUrl()) || key != null && key.equals(page.getLabel())) {
                page.cacheIndex = i;
                return page;
            }
        }
        // Only with take is the storage cache asked on a miss.
        return take ? openCachedPage(view, url, key) : null;
    }

    /** The page cache on the phone's storage, made at first use; null while it is off. */
    private Prefs diskCache() {
        if (!pageCacheEnabled) return null;
        if (prefs == null) prefs = new Prefs();
        return prefs;
    }

    /** A page of the page cache on the phone's storage, built from its stored answer, or null. */
    private Page openCachedPage(Resources view, String url, String key) {
        try {
            // Internal pages never come from storage; calling diskCache makes prefs non-null when
            // the cache is on.
            PageData data = Page.isInternal(url) || diskCache() == null ? null : prefs.openPage(url, key, true);
            Page page = data == null ? null : new Page(this, view, url, null, null);
            // A stored answer that fails to restore, or any error, counts as a miss.
            return page != null && page.restore(data.buffer) ? page : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Writes a page that has loaded into the page cache on the phone's storage, when it is on. */
    public final void keepPage(Page page) {
        try {
            // Only pages with a cache key, no post data and an external address are written; any
            // error is ignored.
            if (page.cacheKey != null && page.getPostData() == null && !Page.isInternal(page.getUrl()) && diskCache() != null) prefs.cachePage(page);
        } catch (Throwable t) { }
    }

    public final void unloadPage(Page page) {
        if (page == lastPage) lastPage = null;
        if (page == openedDocument) openedDocument = null;
    }

    public final void clearCaches() {
        for (int i = 0; i < pageCaches.length; i++) pageCaches[i].removeAllElements();
        pageCache = null;
        lineCache = null;
        // Collection runs after the references are dropped.
        System.gc();
    }

    /** Frees memory by level: 0 the page caches, 1 also the other tabs' pages, 2 and up says so. */
    public final void handleMemory(int level, Resources view) {
        clearCaches();
        // The view passed in keeps its page; the other tabs lose theirs.
        if (level >= 1)
            for (int i = 0; i < tabs.length; i++)
                if (tabs[i] != view && tabs[i].currentPage != null) tabs[i].currentPage.discard();
        if (level >= 2) showMessage(Resources.getString(71));
        System.gc();
    }

    /** Turns the views to BaseScreen.rotation: each tab's pages are laid out for the new width. */
    public final void applyRotation() {
        layoutViews(true);
        refreshView();
    }

    /** Full screen turned on or off: the views follow the new size. */
    protected void sizeChanged(int w, int h) {
        // tabs is null for the canvas made by the no-argument constructor.
        if (tabs != null) applyRotation();
    }

    /** Sizes every tab's view to the turned screen; relayout also lays its pages out for the width. */
    private void layoutViews(boolean relayout) {
        for (int i = 0; i < tabs.length; i++) {
            Resources view = tabs[i];
            view.setHeight(viewHeight());
            if (!relayout) continue;
            view.viewWidth = screenWidth();
            view.textWidth = view.viewWidth - Resources.scrollBarWidth;
            // j = -1 stands for the view's current page; the cached pages follow.
            for (int j = -1; j < pageCaches[i].size(); j++) {
                Page page = j < 0 ? view.currentPage : (Page) pageCaches[i].elementAt(j);
                if (page != null) page.fitToView();
            }
            // Keeps the offset from scrolling past the end: a view 200 high with content 500 high
            // allows no less than -300, and content shorter than the view allows no less than 0.
            if (view.currentPage != null) view.scrollOffset = Math.max(view.scrollOffset, Math.min(0, view.viewHeight - view.currentPage.contentHeight));
        }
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
        // A copy, so later edits leave defaultColors as the reset source.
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
        // Characters are dropped from the end until text plus "..." fits; if nothing fits, "..."
        // alone is returned even when wider.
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
        // The product is taken in long to keep it from overflowing; value is capped at max, and
        // max <= 0 leaves the bar empty: w = 102, max = 200, value = 50 fills 100 * 50 / 200 = 25
        // pixels.
        int fill = max <= 0 ? 0 : (int) ((long) (w - 2) * Math.min(value, max) / max);
        g.setColor(colorValues[27]);
        g.fillRect(x + 1, y + 1, fill, h - 2);
    }

    public static Resources getBitmapFont(Font font) {
        return new Resources((font.getStyle() & Font.STYLE_BOLD) != 0);
    }

    /** A running checksum of len bytes of buf. */
    public static int calc(int sum, int key, int len, byte[] buf, boolean flag) {
        // Bits go low first: shift right and xor key when the low bit was set; it stops at the end
        // of buf, and a null buf returns just ~sum.
        for (int i = 0; i < len && buf != null && i < buf.length; i++) {
            sum ^= buf[i] & 0xff;
            for (int k = 0; k < 8; k++) sum = (sum & 1) != 0 ? sum >>> 1 ^ key : sum >>> 1;
        }
        // The result is complemented, so chaining a second call needs ~result as its sum.
        return ~sum;
    }

    /** The image scaled to height h (and the matching width), nearest pixel. */
    public static Image scaleImage(Image image, int w, int h) {
        int iw = image.getWidth(), ih = image.getHeight();
        if (h <= 0) h = ih;
        // The width keeps the aspect ratio and is at least 1: 100 x 50 scaled to height 25 gives
        // width 50.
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
        // Hours do not wrap at 24: 90061000 ms gives 25:01:01.
        return s / 3600 + ":" + two(s / 60 % 60) + ':' + two(s % 60);
    }

    /** A date as dd.mm.yyyy, with the time when withTime. */
    public static String formatDate(long time, boolean withTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        // Calendar months count from 0, hence the + 1.
        String s = two(c.get(Calendar.DAY_OF_MONTH)) + '.' + two(c.get(Calendar.MONTH) + 1) + '.' + c.get(Calendar.YEAR);
        return withTime ? s + ' ' + two(c.get(Calendar.HOUR_OF_DAY)) + ':' + two(c.get(Calendar.MINUTE)) : s;
    }

    private static String two(long n) {
        // Only single digits get a leading zero.
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
