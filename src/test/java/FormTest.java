/*
 * Drives the page's form fields through the running emulator: before each test form.html is loaded
 * fresh and recorded requests are cleared, then the test moves the selection with arrow keys,
 * fires fields, and checks field state, painted pixels and the requests the page server receives.
 * The helpers build on one another: focus brings a field under the selection, shown waits for a
 * screen type, editor opens the text editor the way FIRE would, and choose applies a list choice
 * and checks the query and the painted label. Other tests check query encoding on hand-built
 * fields, and paging through long text and long option lists.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Page forms (form.html: 0 name, 2 news, 3/4 size, 5 colour, 6 fruit, 7 number, 9 sort, 10 send). */
public class FormTest {
    /**
     * Key codes handed to Emulator.key for up, down and fire; DARK is the RGB value counted in
     * painted pixels to find the marks of checkboxes and radios.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, DARK = 0x222222;
    BaseScreen canvas;
    Page page;

    @Before
    public void loadForm() throws Exception {
        canvas = Emulator.start();
        canvas.clearCaches(); // a fresh form from the server, not the edited one of the tab's memory cache
        page = Emulator.load("form.html");
        // Requests made while the page loaded are dropped, so lastRequest can only return what the
        // test itself submitted.
        PageServer.clearRequests();
    }

    /** Moves the selection with the arrow keys to the field. */
    void focus(FieldListener f) throws Exception {
        // Presses at most 40 keys, each time comparing the selected link with the link index where
        // the field starts and pressing DOWN while it lies below or UP while it lies above.
        for (int i = 0; i < 40; i++) {
            int sel = canvas.activeView.selectedLink, at = page.linkStarts[f.position];
            if (sel == at) return;
            Emulator.key(sel < at ? DOWN : UP);
        }
        fail("field not reached");
    }

    /** The screen shown once it is of the type. */
    Displayable shown(final Class<?> type) throws Exception {
        // Polls for up to 5000 ms, because screens change on the display asynchronously.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return type.isInstance(canvas.display.getCurrent());
            }
        }, 5000);
        return canvas.display.getCurrent();
    }

    /**
     * The editor that FIRE on a text field opens (Resources.handleKey, linkType 2), shown. FIRE
     * itself stops before it at the hidden label getLabel(9), so the test opens it.
     */
    PhoneField editor(FieldListener f) throws Exception {
        // Built from the field's current value and the global maximum and page sizes, with the
        // canvas's commands and listener attached, so commandAction on it acts as it would on a
        // device.
        PhoneField text = new PhoneField("T", f.value, AppContext.textMaxSize, AppContext.textPageSize, 0, f);
        canvas.attachCommands(text);
        text.setCommandListener(canvas);
        AppContext.showScreen(text);
        assertSame(text, shown(PhoneField.class));
        return text;
    }

    /** Select on the option list: the field sends the query and paints the label. */
    void choose(List list, FieldListener f, String query, String label) {
        canvas.commandAction(BaseScreen.selectCommand, list);
        assertEquals(query, f.buildQuery());
        Emulator.paint();
        // The label is checked only after a paint, since the painted label is what is cached.
        assertEquals(label, f.cachedLabel);
    }

    static void caret(TextBox box, int pos) throws Exception {
        // setCaretPosition is a declared method of the TextBox class in use, called through
        // reflection with access checks turned off.
        Method m = TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
        m.setAccessible(true);
        m.invoke(box, pos);
    }

    @Test
    public void fireTogglesCheckBoxAndRadioAndThePaintFollows() throws Exception {
        FieldListener news = page.fields[2], small = page.fields[3], large = page.fields[4];
        focus(news);
        int[] before = Emulator.paint();
        Emulator.key(FIRE);
        int[] after = Emulator.paint();
        // The box starts checked, so FIRE clears it, and the frame afterwards must have fewer DARK
        // pixels than the one before.
        assertFalse(news.checked);
        assertTrue("the cross is gone", Emulator.count(after, DARK, 0, 0, canvas.getWidth(), canvas.getHeight()) < Emulator.count(before, DARK, 0, 0, canvas.getWidth(), canvas.getHeight()));

        focus(small);
        before = Emulator.paint();
        Emulator.key(FIRE);
        after = Emulator.paint();
        assertTrue(small.checked);
        assertFalse(large.checked);
        int filledMaxX = -1, clearedMinX = Integer.MAX_VALUE;
        // Pixels are stored row by row, so i % width gives the x position; for example, with a
        // width of 240, index 500 is x 20.
        for (int i = 0; i < after.length; i++) {
            // The mask drops the alpha byte before comparing with the RGB value.
            boolean was = (before[i] & 0xffffff) == DARK, is = (after[i] & 0xffffff) == DARK;
            if (!was && is) filledMaxX = Math.max(filledMaxX, i % canvas.getWidth());
            if (was && !is) clearedMinX = Math.min(clearedMinX, i % canvas.getWidth());
        }
        // Every pixel that turned dark must lie left of every pixel that cleared, and both kinds
        // must exist.
        assertTrue("Small (left) is filled, Large (right) cleared", filledMaxX >= 0 && filledMaxX < clearedMinX && clearedMinX < Integer.MAX_VALUE);
    }

    @Test
    public void selectStoresTheChoiceAndShowsItsLabel() throws Exception {
        FieldListener colour = page.fields[5], fruit = page.fields[6];
        focus(colour);
        Emulator.key(FIRE);
        List list = (List) shown(List.class);
        assertEquals(3, list.size());
        // Index 2 is the third of the three options, which the query gives as blue.
        list.setSelectedIndex(2, true);
        choose(list, colour, "colour=blue", "Blue");
        shown(BaseScreen.class);

        focus(fruit);
        Emulator.key(FIRE);
        list = (List) shown(List.class);
        // One flag for each of the four options; the second and fourth are chosen, both appear in
        // the query, and the label becomes "...".
        list.setSelectedFlags(new boolean[] { false, true, false, true });
        choose(list, fruit, "fruit=pear&fruit=cherry", "...");
    }

    @Test
    public void textEditorWritesOnOkKeepsOnBackAndCountsCharacters() throws Exception {
        FieldListener name = page.fields[0];
        PhoneField text = editor(name);
        canvas.commandAction(BaseScreen.clearCommand, text);
        assertEquals("", text.getString());
        canvas.commandAction(BaseScreen.insertWwwCommand, text);
        InputBox.clipboard = "site";
        canvas.commandAction(BaseScreen.pasteCommand, text);
        canvas.commandAction(BaseScreen.insertComCommand, text);
        canvas.commandAction(BaseScreen.insertSlashCommand, text);
        canvas.commandAction(BaseScreen.insertDotCommand, text);
        assertEquals("www.site.com/.", text.getString());
        // The counter task is given the box and its base title, and with 14 it sets the title to
        // the base, the count and the box's maximum.
        Config counter = new Config(canvas, 14);
        counter.textBox = text;
        counter.title = "T";
        counter.run();
        assertEquals("T 14/" + text.maxSize, text.getTitle());
        // OK writes the text back into the field; Back, below, closes the editor and leaves the
        // earlier value in place.
        canvas.commandAction(BaseScreen.okCommand, text);
        shown(BaseScreen.class);
        assertEquals("www.site.com/.", name.value);
        Emulator.paint();
        assertEquals("www.site.com/.", name.cachedLabel);

        text = editor(name);
        text.setString("Bob");
        canvas.commandAction(BaseScreen.backCommand, text);
        shown(BaseScreen.class);
        assertEquals("www.site.com/.", name.value);
    }

    @Test
    public void submitSendsOnlyItsFormAndShowsTheAnswer() throws Exception {
        // Checks the Small radio, then fires the Send button; in the request r[0] is the echo
        // target, r[1] the form page and r[2] the query.
        focus(page.fields[3]);
        Emulator.key(FIRE);
        focus(page.fields[10]);
        Emulator.key(FIRE);
        String[] r = PageServer.lastRequest();
        assertEquals(Emulator.url("echo.html"), r[0]);
        assertEquals(Emulator.url("form.html"), r[1]);
        // Only this form's fields appear, the empty one as "secret=" and the token among them,
        // with Small now chosen and Send as the pressed button.
        assertEquals("name=Ann&secret=&news=yes&size=small&colour=green&fruit=apple&fruit=plum&token=abc123&sort=name&send=Send", r[2]);
        assertEquals(Emulator.url("echo.html"), canvas.activeView.currentPage.getUrl());

        page = Emulator.load("form.html");
        PageServer.clearRequests();
        // Choosing in the sort list submits its form by itself, back to form.html, with no button
        // pressed.
        focus(page.fields[9]);
        Emulator.key(FIRE);
        List list = (List) shown(List.class);
        list.setSelectedIndex(1, true);
        canvas.commandAction(BaseScreen.selectCommand, list);
        Emulator.settle();
        r = PageServer.lastRequest();
        assertEquals(Emulator.url("form.html"), r[0]);
        assertTrue(r[2], r[2].endsWith("&token=abc123&sort=date"));
    }

    @Test
    public void editorPagesThroughALongTextAndCopiesAcrossPages() throws Exception {
        // The editor reads the page size when it is built, so the size is set just for that and
        // restored in finally for the other tests.
        int pageSize = AppContext.textPageSize;
        AppContext.textPageSize = 10;
        FieldListener name = page.fields[0];
        // With pages of 10, the 25 characters split into "0123456789", "abcdefghij" and "KLMNO".
        name.value = "0123456789abcdefghijKLMNO";
        PhoneField text;
        try {
            text = editor(name);
        } finally {
            AppContext.textPageSize = pageSize;
        }
        assertEquals(10, text.size());
        // The mark is set at caret 7 on page 1, the character '7', and two Next commands reach
        // page 3.
        caret(text, 7);
        canvas.commandAction(BaseScreen.markCommand, text);
        canvas.commandAction(BaseScreen.nextCommand, text);
        canvas.commandAction(BaseScreen.nextCommand, text);
        assertEquals(3, text.currentPage);
        assertEquals("page 3 shows KLMNO", 5, text.size());
        canvas.commandAction(BaseScreen.previousCommand, text);
        // On page 2, caret 2 lies at overall position 12, so the copy covers positions 7 to 11,
        // "789ab", across the page break.
        caret(text, 2);
        canvas.commandAction(BaseScreen.copyCommand, text);
        assertEquals("789ab", InputBox.clipboard);
        canvas.commandAction(BaseScreen.nextCommand, text);
        // Caret 5 is the end of page 3's five characters, so the paste appends the clipboard to
        // the text.
        caret(text, 5);
        canvas.commandAction(BaseScreen.pasteCommand, text);
        canvas.commandAction(BaseScreen.okCommand, text);
        assertEquals("0123456789abcdefghijKLMNO789ab", name.value);
        // a new page past the end of the text: typed text and a paste follow the text's end
        text.delete(5, 5);
        canvas.commandAction(BaseScreen.nextCommand, text);
        text.insert("xy", 0);
        caret(text, 2);
        canvas.commandAction(BaseScreen.pasteCommand, text);
        // Expected: the 25 original characters, then the typed "xy", then the clipboard.
        assertEquals("0123456789abcdefghijKLMNOxy789ab", text.getString());
    }

    @Test
    public void queryHasOnlyTheFilledFieldsOfTheFormEncoded() {
        // Encoding seen in the expected query: space becomes %20, &, = and / are escaped,
        // non-ASCII characters become their UTF-8 bytes, + becomes %2b, and the hex is lower case.
        FieldListener text = new FieldListener('x', "q w", "a b&c=d/\u00e9\u20ac+", "u", null, 0, 100);
        FieldListener off = new FieldListener('c', "off", "1", "u", false, 1, 100);
        FieldListener on = new FieldListener('c', "on", "1", "u", true, 2, 100);
        FieldListener none = new FieldListener('s', "none", null, "u", 3, 100, false, 2);
        none.addOption("A", "a", false);
        FieldListener go = new FieldListener('u', "go", "Go", "u", null, 4, 100);
        FieldListener otherButton = new FieldListener('u', "stop", "Stop", "u", null, 5, 100);
        FieldListener otherForm = new FieldListener('x', "z", "z", "u", null, 6, 100);
        otherForm.formId = 1;
        FieldListener[] fields = { text, off, on, none, go, otherButton, otherForm };
        // The unchecked box, the select with nothing chosen, the button not pressed and the field
        // of form 1 are all left out; the pressed button go is kept.
        assertEquals("q%20w=a%20b%26c%3dd%2f%c3%a9%e2%82%ac%2b&on=1&go=Go", Resources.buildQueryString(fields, go));
        none.setSelection(new boolean[] { true }); // one option of a capacity of two
        assertEquals("none=a", none.buildQuery());
    }

    @Test
    public void optionsComeInRowsOf50() throws Exception {
        FieldListener number = page.fields[7];
        focus(number);
        Emulator.key(FIRE);
        List list = (List) shown(List.class);
        // 51 rows: the first 50 options and one row for more.
        assertEquals("50 options and the more row", 51, list.size());
        assertEquals("Number 50", list.getString(49));
        canvas.commandAction(BaseScreen.nextCommand, list);
        // The next page holds the 10 options 51 to 60 plus the more row, 11 rows in all.
        assertEquals(11, list.size());
        assertEquals("Number 51", list.getString(0));
        // Index 10 is the more row on the last page, and selecting it returns to the first
        // options.
        list.setSelectedIndex(10, true);
        canvas.commandAction(BaseScreen.selectCommand, list);
        assertEquals("the more row on the last row wraps to the first", "Number 1", list.getString(0));
        canvas.commandAction(BaseScreen.nextCommand, list);
        list.setSelectedIndex(5, true);
        // Next shows 51 and on again, so index 5 is option 56.
        choose(list, number, "number=56", "Number 56");
    }

    @Test
    public void radioClearsOnlyItsGroupAndStaysOnWhenFiredAgain() throws Exception {
        page = Emulator.load("radios.html");
        // a1 and a2 form group a, and b1 is in group b.
        FieldListener a1 = page.fields[0], a2 = page.fields[1], b1 = page.fields[2];
        focus(a1);
        Emulator.key(FIRE);
        // FIRE twice on a1 must leave it checked; a radio is not cleared by firing it again.
        Emulator.key(FIRE);
        assertTrue(a1.checked);
        assertFalse(a2.checked);
        assertTrue(b1.checked);
        // fields[4] is the Go button, and the query shows one value per group.
        focus(page.fields[4]);
        Emulator.key(FIRE);
        assertEquals("a=a1&b=b1&go=Go", PageServer.lastRequest()[2]);
    }
}
