/*
 * Checks the browser canvas's key handling in the emulator: before each test the canvas is reset
 * and shown, then the test presses keys, with '#' before shortcut keys, or picks entries of the
 * options list, and waits until the expected screen type is current. Covered are the digit and
 * soft-key command tables, keys pressed while the app is busy, tabs, rotation, freeing memory, and
 * every entry of the options list, including bookmark export and import, a download and sending an
 * SMS.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.SmsNetwork;

/** The canvas's keys and commands: shortcuts, tabs, rotation, free memory, the options list. */
public class KeysTest {

    /** Waits until the display shows a screen of the type, and returns it. */
    private static Displayable shown(final Class<?> type) throws Exception {
        // The options list itself is excluded, so waiting for a List after picking an option does
        // not return at once while the options list is still shown.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                Displayable d = Emulator.shown();
                return type.isInstance(d) && d != options;
            }
        }, 5000);
        return Emulator.canvas.display.getCurrent();
    }

    /** The options list shown last. */
    private static List options;

    /** '#' then the key. */
    private static void sharp(int keyCode) throws Exception {
        Emulator.key(Canvas.KEY_POUND);
        Emulator.key(keyCode);
    }

    @Before
    public void showTheCanvas() throws Exception {
        Emulator.start().resetState();
        toCanvas();
    }

    private static BaseScreen toCanvas() throws Exception {
        // Makes the canvas current again and waits until it is actually shown, since earlier steps
        // may have left another screen up.
        Emulator.canvas.display.setCurrent(Emulator.canvas);
        return (BaseScreen) shown(BaseScreen.class);
    }

    /** Picks entry i of the canvas's options list. */
    private static void option(int i) throws Exception {
        options = Emulator.option(i);
    }

    @Test
    public void softAndDigitKeysRunTheCommandOfTheirTable() throws Exception {
        BaseScreen c = Emulator.start();
        Emulator.load("index.html");
        Emulator.load("page2.html");
        // Back then settle leaves a forward step, which the 3 key then follows.
        c.activeView.goBack();
        Emulator.settle();
        Emulator.key(Canvas.KEY_NUM3);
        assertEquals("3 goes forward", Emulator.url("page2.html"), c.activeView.currentPage.getUrl());
        sharp(Canvas.KEY_NUM9);
        assertTrue("#9 shows the toolbar", c.toolbarShown);
        // With the toolbar shown the view loses a second heightOffset band, so a 320-pixel canvas
        // with a 20-pixel offset leaves 280.
        assertEquals(c.getHeight() - 2 * c.heightOffset, c.activeView.viewHeight);
        // #9 again hides the toolbar before the next key is tested.
        sharp(Canvas.KEY_NUM9);
        Emulator.key(Canvas.KEY_NUM7);
        assertTrue("7 reloads through hidden page 18", c.statusLine().endsWith("(18)"));
        // Maps the 7 key to command 1 for one press and restores 2 at once, so the table change
        // stays within this check.
        BaseScreen.digitCommands[7] = 1;
        Emulator.key(Canvas.KEY_NUM7);
        BaseScreen.digitCommands[7] = 2;
        shown(TextBox.class);
        toCanvas();
        // Key code -6 must lead to a text box and -7 to a list.
        Emulator.key(-6);
        shown(TextBox.class);
        toCanvas();
        Emulator.key(-7);
        shown(List.class);
        boolean info = Resources.infoToggle;
        Emulator.key(Canvas.KEY_NUM9);
        assertEquals("9 toggles the info", !info, Resources.infoToggle);
    }

    @Test
    public void aCommandKeyPressedWhileBusyDoesNotTurnTheNextKeyIntoACommand() throws Exception {
        BaseScreen c = Emulator.start();
        Emulator.load("long.html");
        // The busy flag is held only for the 1 key; the DOWN that follows must scroll and must not
        // open the address box.
        AppContext.busy = true;
        Emulator.key(Canvas.KEY_NUM1);
        AppContext.busy = false;
        Emulator.key(c.getKeyCode(Canvas.DOWN));
        // Gives any screen change that DOWN might start time to happen before the check.
        Thread.sleep(200);
        assertFalse("no address bar", Emulator.shown() instanceof javax.microedition.lcdui.TextBox);
    }

    @Test
    public void aSecondTabHoldsItsOwnPageAndSharpLeftRightSwitch() throws Exception {
        BaseScreen c = Emulator.start();
        Emulator.load("index.html");
        // Option 0 opens the address box for a new tab.
        option(0);
        TextBox box = (TextBox) shown(TextBox.class);
        c.message = null;
        // DOWN is held for 1500 ms on the new tab, which has no page yet, and must leave no
        // message.
        c.repeatKey(c.getKeyCode(Canvas.DOWN), 1500);
        assertNull("DOWN held on the new tab, which has no page yet", c.message);
        box.setString(Emulator.url("page2.html"));
        c.commandAction(BaseScreen.okCommand, box);
        Emulator.settle();
        assertEquals(2, c.tabs.length);
        assertEquals(Emulator.url("page2.html"), c.activeView.currentPage.getUrl());
        int[] second = Emulator.paint();
        sharp(c.getKeyCode(Canvas.LEFT));
        assertEquals(0, c.tabIndex);
        assertEquals(Emulator.url("index.html"), c.activeView.currentPage.getUrl());
        // Only the area above the status band is compared, and the black pixel counts of the two
        // tabs must differ.
        assertTrue("the painted page follows", Emulator.count(Emulator.paint(), 0x000000, 0, 0, c.getWidth(), c.getHeight() - c.heightOffset)
                != Emulator.count(second, 0x000000, 0, 0, c.getWidth(), c.getHeight() - c.heightOffset));
        sharp(c.getKeyCode(Canvas.RIGHT));
        assertEquals(1, c.tabIndex);
        // Switching back paints exactly the frame painted before.
        assertArrayEquals(second, Emulator.paint());
    }

    @Test
    public void rotateTurnsTheViewAndLaysThePageOutForTheNewWidth() throws Exception {
        final BaseScreen c = Emulator.start();
        c.setFullScreenMode(true);
        // Full screen mode may take effect later, so the test waits until the canvas is taller
        // than it is wide.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return c.getHeight() > c.getWidth();
            }
        }, 5000);
        Page page = Emulator.load("long.html");
        int lines = page.lineCount;
        sharp(Canvas.KEY_NUM3);
        // Each #3 turns by 90 degrees, so after one press the view's width is the canvas height;
        // three more presses give 360, back to 0.
        assertEquals(90, BaseScreen.rotation);
        assertEquals(c.getHeight(), c.activeView.viewWidth);
        assertTrue("wider, so fewer lines", page.lineCount < lines);
        int[] px = Emulator.paint();
        // More than half of the strip on the left, heightOffset wide and as tall as the canvas,
        // must have the status line's colour.
        assertTrue("the status line is on the left", Emulator.count(px, BaseScreen.colorValues[29], 0, 0, c.heightOffset, c.getHeight()) > c.heightOffset * c.getHeight() / 2);
        for (int i = 0; i < 3; i++) sharp(Canvas.KEY_NUM3);
        assertEquals(0, BaseScreen.rotation);
        assertEquals(lines, page.lineCount);
        c.setFullScreenMode(false);
    }

    @Test
    public void freeMemoryDropsTheCachesAndKeepsThePage() throws Exception {
        BaseScreen c = Emulator.start();
        Page first = Emulator.load("index.html");
        Page shown = Emulator.load("page2.html");
        // Putting the first page into the back cache gives #0 something to drop.
        c.pushPage(first.getUrl(), first);
        sharp(Canvas.KEY_NUM0);
        assertEquals(0, c.cacheFor(c.activeView).size());
        assertSame(shown, c.activeView.currentPage);
        // The current page is still painted: more than 50 black pixels in the top half.
        assertTrue(Emulator.count(Emulator.paint(), 0x000000, 0, 0, c.getWidth(), c.getHeight() / 2) > 50);
    }

    @Test
    public void eachEntryOfTheOptionsListOpensItsScreenOrStartsItsTask() throws Exception {
        BaseScreen c = Emulator.start();
        Emulator.load("index.html");
        // screens[i] is the type that entry i must show; entry 0 is skipped here because it opens
        // a tab.
        Class<?>[] screens = { null, Form.class, Form.class, List.class, List.class, TextBox.class, TextBox.class, List.class };
        for (int i = 1; i < screens.length; i++) {
            option(i);
            shown(screens[i]);
        }
        option(8);
        assertEquals("the file manager", 4, AppContext.fileBrowser.mode);
        Resources.bookmarkStack = new java.util.Vector();
        // A single bookmark is put in place, so the export below has something to write.
        Resources.bookmarkStack.addElement(new Object[] { Emulator.url("page2.html"), "Second", null, new Byte((byte) 0), "/" });
        // the file manager shows the roots: the export goes to the folder downloads use
        final java.io.File exported = new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem/c/bookmark.htm");
        // An old export is deleted first, so a nonzero length proves that this run wrote the file.
        exported.delete();
        option(11);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return exported.length() > 0;
            }
        }, 5000);
        shown(BaseScreen.class);
        option(12);
        assertEquals("the file manager, for an import", 3, AppContext.fileBrowser.mode);
        option(13);
        shown(List.class);
        // The download may wait on a question about the free space (a matter of the file back-end).
        c.pendingTarget = "http://127.0.0.1:" + Emulator.server.port() + "/files/sample.txt";
        // Waits up to 10 seconds until the URL is in the download history and either a Form asks a
        // question or the download has ended.
        option(9);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return DownloadTask.history != null && DownloadTask.history.contains(Emulator.canvas.pendingTarget)
                        && (Emulator.canvas.display.getCurrent() instanceof Form || !AppContext.downloading);
            }
        }, 10000);
        option(10);
        shown(List.class);
        // Recipient and text are set in advance, so OK on the SMS box sends them as they stand.
        c.composeTo = "5551234";
        c.composeBody = "hello";
        option(14);
        c.commandAction(BaseScreen.okCommand, c.smsBox);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !SmsNetwork.sent.isEmpty();
            }
        }, 10000);
        // The emulator's SMS network records what was sent, as recipient and text.
        assertEquals("5551234: hello", SmsNetwork.sent.get(0).toString());
    }
}
