/*
 * Drives OptionsScreen's settings and tool screens through the emulator. Each test opens a screen,
 * edits its items by index (gauges, choice groups, list rows, text boxes), presses OK or Back, and
 * then checks the statics in Config, DisplaySettings, BaseScreen and Resources. Many tests reload
 * those statics from the record stores (modsset, modscol) to prove that values were saved and not
 * just held in memory. start runs before each test with the Nokia light and index.html loaded.
 * Tests that change shared statics (digitCommands, textPageSize) set them back at the end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** The settings and tool screens of OptionsScreen (run with the Nokia light). */
public class SettingsTest {
    /**
     * The main screen. Tests compare it with Emulator.shown() to see that a settings screen has
     * closed.
     */
    BaseScreen canvas;

    @Before
    public void start() throws Exception {
        canvas = Emulator.start("Browser-Light=nokia");
        AppContext.initOptionsScreen();
        Emulator.load("index.html");
    }

    private static Command ok() throws Exception {
        return Emulator.command(Command.OK, 0);
    }

    private static Command cancel() throws Exception {
        // The Back-type command, used to leave a screen without saving.
        return Emulator.command(Command.BACK, 0);
    }

    /**
     * Index of the first row of the shown List that starts with prefix, or -1. Shortcut rows read
     * like "1: " plus the command's label.
     */
    private static int row(String prefix) throws Exception {
        List list = (List) Emulator.shown();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).startsWith(prefix)) return i;
        return -1;
    }

    private void choose(int row) throws Exception {
        ((List) Emulator.shown()).setSelectedIndex(row, true);
        // Selecting the row and then pressing SELECT_COMMAND acts like pressing fire on that row.
        Emulator.press(List.SELECT_COMMAND);
    }

    @Test
    public void refreshSettingsStartAndStopReloadAndAreKept() throws Exception {
        AppContext.optionsScreen.showSettings();
        Form form = (Form) Emulator.shown();
        ((Gauge) form.get(0)).setValue(10);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        // Taken before OK, so that waitFor can see the reload that switching the refresh on
        // starts.
        final int before = PageServer.requestCount.get();
        Emulator.press(ok());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return PageServer.requestCount.get() > before;
            }
        }, 5000);
        Emulator.settle();
        assertSame(canvas, Emulator.shown());

        AppContext.optionsScreen.showSettings();
        ((ChoiceGroup) ((Form) Emulator.shown()).get(1)).setSelectedIndex(0, false);
        int count = PageServer.requestCount.get();
        Emulator.press(ok());
        // Gives a reload time to happen; with the switch off, none may.
        Thread.sleep(300);
        assertEquals("no reload once off", count, PageServer.requestCount.get());

        AppContext.optionsScreen.showSettings();
        ((Gauge) ((Form) Emulator.shown()).get(0)).setValue(50);
        // Back discards the gauge's 50, so the refresh time is still the saved 10.
        Emulator.press(cancel());
        assertEquals(10, Config.refreshSeconds);
        // 95 is set only in memory. Reading modsset again must bring back 10.
        Config.refreshSeconds = 95;
        Resources.reloadSetsAndTime();
        assertEquals("read again from modsset", 10, Config.refreshSeconds);
    }

    @Test
    public void backlightSettingsDriveTheLightAndItsOffTimer() throws Exception {
        AppContext.optionsScreen.showDisplaySettings();
        Form form = (Form) Emulator.shown();
        ((Gauge) form.get(0)).setValue(5);
        ((Gauge) form.get(1)).setValue(40);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        Emulator.press(ok());
        assertEquals(5, DisplaySettings.timeoutMinutes);
        assertEquals(40, DeviceControl.lastLevel);
        // Running Config with 11 acts as the backlight off-timer firing, as the assert's message
        // says.
        new Config(canvas, 11).run();
        assertEquals("the off-timer switches it off", 0, DeviceControl.lastLevel);

        // The light is lit first, so that turning the setting off has something to switch off.
        DisplaySettings.setLit(true);
        AppContext.optionsScreen.showDisplaySettings();
        ((ChoiceGroup) ((Form) Emulator.shown()).get(2)).setSelectedIndex(0, false);
        Emulator.press(ok());
        assertEquals("off when disabled", 0, DeviceControl.lastLevel);
    }

    @Test
    public void shortcutChosenAndSavedRunsOnItsKey() throws Exception {
        // A known start: key 1 runs command 1, whose label the first row must show.
        BaseScreen.digitCommands[1] = 1;
        AppContext.optionsScreen.showShortcuts();
        List list = (List) Emulator.shown();
        assertEquals("1: " + canvas.optionLabel(1), list.getString(row("1:")));
        choose(row("1:"));
        List options = (List) Emulator.shown();
        // The chooser opens with the row of the key's current command selected.
        assertEquals(1, canvas.rowOption(options.getSelectedIndex()));
        // optionRow maps a command number to its row in the chooser, and rowOption maps a row back
        // to its command.
        options.setSelectedIndex(canvas.optionRow(10), true);
        // The second Back-type command closes the chooser and keeps its choice. The OK after it
        // saves the shortcut list.
        Emulator.press(Emulator.command(Command.BACK, 1));
        Emulator.press(ok());
        assertEquals(10, BaseScreen.digitCommands[1]);
        canvas.memoryFreed = false;
        // Key 1 now runs command 10, which frees memory.
        Emulator.key(Canvas.KEY_NUM1);
        assertTrue("key 1 frees memory now", canvas.memoryFreed);
        // Puts the shortcut back for the tests that follow.
        BaseScreen.digitCommands[1] = 1;
    }

    @Test
    public void chooserListsOnlyLabelledCommandsAndStoresTheCommandOfTheRow() throws Exception {
        BaseScreen.digitCommands[3] = 35;
        AppContext.optionsScreen.showShortcuts();
        choose(row("3:"));
        List options = (List) Emulator.shown();
        assertEquals(35, canvas.rowOption(options.getSelectedIndex()));
        // The chooser lists only commands that have a label, so row numbers are not command
        // numbers. Here the last row holds command 42.
        options.setSelectedIndex(options.size() - 1, true);
        Emulator.press(Emulator.command(Command.BACK, 1));
        assertEquals(42, BaseScreen.digitCommands[3]);
        Emulator.press(cancel());
    }

    @Test
    public void colourEditedSavedPaintedResetAndCancelled() throws Exception {
        AppContext.optionsScreen.showColors();
        // Row 29 is the colour the status line is painted in, as the pixel check below shows.
        choose(29);
        MediaScreen editor = (MediaScreen) Emulator.shown();
        // From 0xeeeeee, UP adds 0x10 to red, giving 0xfeeeee (the other colour test shows UP
        // adding 0x100000). After the two RIGHT presses, DOWN takes 0x10 from green, so the result
        // is 0xfedeee.
        editor.keyPressed(editor.getKeyCode(Canvas.UP));
        editor.keyPressed(editor.getKeyCode(Canvas.RIGHT));
        editor.keyPressed(editor.getKeyCode(Canvas.RIGHT));
        editor.keyPressed(editor.getKeyCode(Canvas.DOWN));
        // The first OK closes the editor and returns to the colour list. The second OK saves the
        // list and returns to the canvas.
        Emulator.press(ok());
        assertTrue(Emulator.shown() instanceof List);
        Emulator.press(ok());
        assertSame(canvas, Emulator.shown());
        int[] px = Emulator.paint();
        // Counts pixels of the new colour in the bottom four pixel rows of the canvas.
        assertTrue("status line in the new colour", Emulator.count(px, 0xfedeee, 0, canvas.getHeight() - 4, canvas.getWidth(), 4) > 100);
        // Zeroing the colour in memory and reloading proves the value came from modscol.
        BaseScreen.colorValues[29] = 0;
        Resources.reloadColors();
        assertEquals("kept in modscol", 0xfedeee, BaseScreen.colorValues[29]);
        // Reloading keeps colorValues and colorPalette as the same array.
        assertSame(BaseScreen.colorValues, Resources.colorPalette);

        AppContext.optionsScreen.showColors();
        // The third ITEM command resets the whole palette to its defaults.
        Emulator.press(Emulator.command(Command.ITEM, 2));
        assertEquals("reset", 0xeeeeee, BaseScreen.colorValues[29]);
        // Back after a reset goes back to the saved palette, so 0xfedeee returns.
        Emulator.press(cancel());
        assertEquals("cancel", 0xfedeee, BaseScreen.colorValues[29]);
        AppContext.optionsScreen.showColors();
        Emulator.press(Emulator.command(Command.ITEM, 2));
        Emulator.press(ok());
        assertEquals(0xeeeeee, BaseScreen.colorValues[29]);
    }

    @Test
    public void colourCancelledWithNoSavedPaletteGoesBackToTheDefaults() throws Exception {
        // With modscol deleted, there is no saved palette to fall back on.
        Resources.deleteStore("modscol");
        AppContext.optionsScreen.showColors();
        choose(3);
        MediaScreen editor = (MediaScreen) Emulator.shown();
        editor.keyPressed(editor.getKeyCode(Canvas.UP));
        // Key code -6, the left soft key, confirms the edit in the editor, as the assert's message
        // says.
        editor.keyPressed(-6);
        assertEquals("edited, soft key OK", BaseScreen.defaultColors[3] + 0x100000, BaseScreen.colorValues[3]);
        Emulator.press(cancel());
        // Cancelling with no saved palette gives the built-in default, not the edited value.
        assertEquals(BaseScreen.defaultColors[3], BaseScreen.colorValues[3]);
        assertSame(BaseScreen.colorValues, Resources.colorPalette);
    }

    /** Types the address into the address box and saves it; returns what the box shows when opened again. */
    private static String enterAddress(String address) throws Exception {
        AppContext.optionsScreen.showAddressBox();
        ((TextBox) Emulator.shown()).setString(address);
        Emulator.press(ok());
        AppContext.optionsScreen.showAddressBox();
        String shown = ((TextBox) Emulator.shown()).getString();
        Emulator.press(cancel());
        return shown;
    }

    @Test
    public void addressIsStoredShownAgainAndCleared() throws Exception {
        enterAddress("10.0.1.5");
        assertEquals("1.5", Resources.addrPart3);
        // The parts are cleared in memory, so the address box below can only show what was read
        // again from modsset.
        Resources.addrPart1 = Resources.addrPart2 = Resources.addrPart3 = null;
        Resources.reloadSetsAndTime();
        AppContext.optionsScreen.showAddressBox();
        assertEquals("read again from modsset", "10.0.1.5", ((TextBox) Emulator.shown()).getString());
        // An empty address is accepted and clears the stored one.
        assertEquals("", enterAddress(""));
    }

    @Test
    public void addressWithOneDotChangesNothing() throws Exception {
        enterAddress("a.b.c");
        // "x.y" has only one dot, so the box still shows "a.b.c".
        assertEquals("a.b.c", enterAddress("x.y"));
    }

    @Test
    public void textViewShowsThePageTextWithStartMiddleEnd() throws Exception {
        AppContext.optionsScreen.reloadText(false, false);
        InputBox box = (InputBox) Emulator.shown();
        String text = box.getString();
        assertTrue(text, text.startsWith("Welcome"));
        // The text box must hold the page text only, with no '\0' padding after it.
        assertEquals("no padding", -1, text.indexOf('\0'));

        Emulator.load("long.html");
        // A 200-character page makes long.html span more than four pages. The finally block
        // restores 1024 for the other tests.
        AppContext.textPageSize = 200;
        try {
            AppContext.optionsScreen.reloadText(false, false);
            Emulator.press(canvas.textCommand);
            box = (InputBox) Emulator.shown();
            Emulator.press(canvas.endCmd);
            assertTrue(box.pageCount > 4);
            assertEquals(box.pageCount, box.currentPage);
            Emulator.press(canvas.middleCmd);
            // Middle is (pageCount + 1) / 2: with 7 pages it is page 4, with 6 pages page 3.
            assertEquals((box.pageCount + 1) / 2, box.currentPage);
            Emulator.press(canvas.startCmd);
            assertEquals(1, box.currentPage);
            Emulator.press(canvas.closeCommand);
            assertSame(canvas, Emulator.shown());
        } finally {
            AppContext.textPageSize = 1024;
        }
    }

    @Test
    public void thumbnailChosenOpensTheImage() throws Exception {
        AppContext.optionsScreen.showThumbnails();
        List list = (List) Emulator.shown();
        // index.html has one image, so the list has the single row "1".
        assertEquals(1, list.size());
        assertEquals("1", list.getString(0));
        choose(0);
        Canvas viewer = (Canvas) Emulator.shown();
        assertTrue(viewer instanceof MediaScreen);
        Image img = Image.createImage(viewer.getWidth(), viewer.getHeight());
        ((MediaScreen) viewer).paint(img.getGraphics());
        assertSame("the image loaded, so the viewer stays", viewer, Emulator.shown());
    }
}
