/*
 * Edits a text longer than the TextBox can hold by keeping the full text in a buffer and showing
 * one page of pageSize characters at a time, starting at (currentPage - 1) * pageSize. Every page
 * change first writes the visible page back into the buffer, then recomputes the page count, then
 * shows the new page, so edits made on screen survive page switches. Selection offsets are
 * absolute buffer positions, made from the caret plus the page start. The clipboard and the
 * selecting flag are static, so all instances share them.
 */
import javax.microedition.lcdui.TextBox;

public class InputBox extends TextBox {
    /**
     * содержит скопированное значение
     **/
    public static String clipboard = "";
    /**
     * полный текст, разбитый на страницы
     **/
    private StringBuffer text;
    /**
     * максимальная длина поля
     **/
    public int maxSize;
    /**
     * количество символов на странице
     **/
    private int pageSize;
    /**
     * количество страниц
     **/
    public int pageCount = 1;
    /**
     * номер показываемой страницы
     **/
    public int currentPage = 1;
    /**
     * начало выделения
     **/
    private int selectionStart;
    /**
     * конец выделения
     **/
    private int selectionEnd;
    /**
     * Static, so the selecting state is shared by all boxes and can be read through isSelecting
     * without an instance.
     */
    private static boolean selecting;
    /**
     * Holds the capacity the TextBox actually granted to the most recently constructed box.
     */
    public static int lastMaxSize;

    /**
     * Replacement strings, indexed by a character's position in the alphabet string that
     * transliterate searches.
     */
    private static final String[] transliterationTable = Resources.splitByNul(
            "",
            0x21);

    /**
     * pageSize is assigned before setString because showPage slices the buffer by it.
     */
    public InputBox(String title, String initialText, int maxLength, int pageSize, int constraints) {
        super(title, "", maxLength, constraints);
        lastMaxSize = setMaxSize(maxLength);
        this.pageSize = pageSize;
        setString(initialText);
    }

    /**
     * Replaces the whole buffer but keeps currentPage; a page lying beyond the new text shows as
     * empty, because showPage clamps its start to the text length.
     */
    public final void setString(String text) {
        this.text = new StringBuffer(text);
        showPage(); // отображаем текущую страницу
    }

    /**
     * Writes the visible page back first, so the result includes edits not yet saved; getText
     * skips that step.
     */
    public String getString() {
        saveVisiblePage();
        return text.toString();
    }

    public final String getText() {
        return text.toString();
    }

    /**
     * The TextBox may grant less than requested, and the granted size is what gets stored and
     * returned.
     */
    public final int setMaxSize(int maxSize) {
        return this.maxSize = super.setMaxSize(maxSize);
    }

    public final int getMaxSize() {
        return maxSize;
    }

    public static boolean isSelecting() {
        return selecting;
    }

    /**
     * показывает следующую страницу
     */
    public final void nextPage() {
        // Moving forward from the last page adds a new page, so the user can always step onto an
        // empty page to write more. Example: pageSize 100 and 250 characters give 250 / 100 + 1 =
        // 3 pages, and from page 3 this moves to page 4, which shows nothing.
        saveVisiblePage(); // сохраняем текущую страницу
        updatePageCount(); // обновляем кол-во страниц

        if (currentPage == pageCount) {
            pageCount++;
        }
        currentPage++;
        showPage();
    }

    /**
     * показывает предыдущую страницу
     */
    public final void previousPage() {
        // On the first page nothing happens, not even a save of the visible page.
        if (currentPage != 1) {
            saveVisiblePage(); // сохраняем текущую страницу
            updatePageCount(); // обновляем кол-во страниц
            currentPage--;
            showPage();
        }
    }

    /**
     * переходит на указанную страницу
     */
    public final void setPage(int pageNumber) {
        saveVisiblePage(); // сохраняем текущую страницу
        updatePageCount(); // обновляем кол-во страниц

        // The request is clamped to 1..pageCount using the count just recomputed.
        if (pageNumber < 1) {
            pageNumber = 1;
        }
        if (pageNumber > pageCount) {
            pageNumber = pageCount;
        }
        currentPage = pageNumber;
        showPage();
    }

    /**
     * пересчитывает и возвращает количество страниц
     */
    private int updatePageCount() {
        // Integer division plus one: exactly 200 characters with pageSize 100 give 3 pages, the
        // last one empty.
        pageCount = text.length() / pageSize + 1;
        return pageCount;
    }

    /**
     * сохраняет текущую страницу
     */
    private void saveVisiblePage() {
        // The start is clamped to the text length, so a page beyond the text appends its content
        // at the end. The visible content replaces the page slice and may be longer or shorter
        // than pageSize, which shifts everything after it.
        int start = Math.min(pageOffset(true), text.length());
        int end = Math.min(start + pageSize, text.length());
        String v = super.getString();
        text.delete(start, end).insert(start, v);
    }

    /**
     * показывает текущую страницу из буфера
     */
    private void showPage() {
        int start = Math.min(pageOffset(true), text.length());
        int end = Math.min(start + pageSize, text.length());
        super.setString(text.toString().substring(start, end));
    }

    /**
     * Rebalances the pages after edits changed the visible page's length, so that page again shows
     * exactly its own pageSize slice.
     */
    public final void commitPage() {
        saveVisiblePage();
        updatePageCount();
        showPage();
    }

    public final void beginSelection() {
        clearSelection();
        // Absolute offset: on page 2 with pageSize 100 and the caret at 7, this is 107.
        selectionStart = getCaretPosition() + Math.min(pageOffset(true), text.length());
        selecting = true;
    }

    private void updateSelectionEnd() {
        selectionEnd = getCaretPosition() + Math.min(pageOffset(true), text.length());
        selecting = false;
    }

    public final void clearSelection() {
        selectionStart = selectionEnd = 0;
        selecting = false;
    }

    public final void copySelection() {
        // The end is read from the caret before the page is saved. Min and max let the selection
        // run either way: start 120 and end 105 copy characters 105 to 119.
        updateSelectionEnd();
        saveVisiblePage();
        clipboard = text.toString()
                .substring(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
        clearSelection();
    }

    public final void paste(boolean caret) {
        insertText(clipboard, caret);
    }

    public final void insertText(String value, boolean caret) {
        // The shown page starts at its offset, or at the end of a shorter text (saveVisiblePage)
        int pos = Math.min(pageOffset(true), text.length()) + (caret ? getCaretPosition() : super.getString().length());
        saveVisiblePage();
        // When caret is false, pos is the end of the visible page: page 2, pageSize 100 and 40
        // visible characters give 140.
        text.insert(pos, value);
        updatePageCount();
        showPage();
        clearSelection();
    }

    public static void clearClipboard() {
        clipboard = "";
    }

    public static String getClipboard() {
        return clipboard;
    }

    /**
     * возвращает текущий сдвиг от начала, в символах
     */
    private int pageOffset(boolean caret) {
        // Every call shown passes true, which gives just the page start; false would add the
        // visible page's length.
        return (currentPage - 1) * pageSize + (caret ? 0 : super.getString().length());
    }

    public final void transliterate() {
        saveVisiblePage();
        if (text == null || text.length() == 0) {
            return;
        }
        int i = 0;
        for (; i < text.length(); i++) {
            // A character counts as upper case when AppContext.lowerChar changes it, and its whole
            // replacement is then upper-cased.
            char ch = text.charAt(i), lcCh = AppContext.lowerChar(ch);
            boolean lcase = lcCh != ch;
            int directAlphaIdx = "абвгдезиклмнопрстуфцыьёжйхчшщъэюя".indexOf(lcCh);

            if (directAlphaIdx != -1) {
                text.deleteCharAt(i);
                String tl = transliterationTable[directAlphaIdx];
                text.insert(i, lcase ? tl.toUpperCase() : tl);
                // продолжаем сразу после вставленной замены
                i += tl.length() - 1;
            }
        }
        // The page count is not recomputed here, so the current page keeps its index over the
        // lengthened text.
        showPage();
    }
}
