/*
 * Models one form control of a page, whose kind character decides how it is measured, painted,
 * serialised into a query and edited. A select list ('s') stores its options in three parallel
 * jagged arrays split into rows of 50. addOption fills these arrays in order, while selectIndex
 * and setSelection act on the row named by currentRow. buildQuery turns the checked state into
 * key=value text. show builds one OptionList per field, reloads it on each call and displays it
 * through AppContext.showScreen. The small state images are cached statically and shared by every
 * instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FieldListener {
    
    public char kind;
    public String key;
    public String value;
    public String suffix;  
    /**
     * paint fits the label once and reuses it. Anything that changes the shown text must set this
     * back to null, as selectIndex and setSelection do.
     */
    public String cachedLabel = null;
    public String url;
    private Image icon;
    public int currentRow = 0;
    public int optionCapacity = 0;
    /**
     * Grows by twice each added label's length.
     */
    public int totalLength = 0;
    /**
     * Option i lives at [i / 50][i % 50] in each of these arrays.
     */
    public String[][] optionLabels = null;
    public String[][] optionValues = null;
    public boolean[][] optionChecked = null;    
    public int optionCount = 0;
    public boolean checked;
    public boolean multiSelect;
    public boolean highlighted;
    public static Font labelFont = null;
    public boolean selectedState;
    public int position;
    public int anchor = -1;
    public int formId = -1;
    public boolean submitOnChange;
    public int customWidth;            
    private int maxWidth;
    public int customHeight;
    private OptionList menu;
    /**
     * Slots 0-3 hold the checked and unchecked images for 'c' and 'r', and slot 4 holds the image
     * for 's'. Each slot is loaded once and kept.
     */
    private static Image[] images = new Image[5];

    public FieldListener(char kind, String key, String value, String url, String iconPath, int position, int maxWidth)
    {
        this.kind = kind; this.key = key; this.value = value; this.url = url;
        checked = false; this.multiSelect = false; this.position = position;
        this.maxWidth = maxWidth;

        if (iconPath != null) icon = Resources.loadImage(iconPath);
        suffix = null;
    }

    public FieldListener(char kind, String key, String value, String url, boolean checked, int position, int maxWidth)
    {
        this(kind, key, value, url, null, position, maxWidth);
        this.checked = checked;
        suffix = null;
      }

    public FieldListener(char kind, String key, String value, String url, int position, int maxWidth, boolean multi, int optionCount)
    {
        this(kind, key, value, url, null, position, maxWidth);
        // optionCapacity holds the option capacity. The parameter hides the field, so the optionCount
        // field stays 0 here and counts options only as addOption fills them.
        multiSelect = multi; optionCapacity = optionCount;
        // Capacity 120 gives rows sized 50, 50 and 20. Capacity 100 gives exactly two full rows,
        // and capacity 0 gives no rows.
        int rows = optionCount / 50, lastRow = optionCount % 50;
        optionLabels = new String[rows + (lastRow > 0 ? 1 : 0)][];
        optionValues = new String[rows + (lastRow > 0 ? 1 : 0)][];
        optionChecked = new boolean[rows + (lastRow > 0 ? 1 : 0)][];
        for (int i = 0; i < rows + (lastRow > 0 ? 1 : 0); i++) {
            optionLabels[i] = new String[i != rows ? 50 : lastRow];
            optionValues[i] = new String[i != rows ? 50 : lastRow];
            optionChecked[i] = new boolean[i != rows ? 50 : lastRow];
        }
        suffix = null;
    }

    private Image getIcon()
    {
        // Resources.noImages suppresses only the 'c' and 'r' images. The 's' image is loaded
        // regardless.
        if (kind == 'c' && !Resources.noImages)
        {
            if (checked)
            {
                if (images[0] == null) images[0] = Resources.loadImage("/cbs.png");
                return images[0];
            }
            else
            {
                if (images[1] == null) images[1] = Resources.loadImage("/cbu.png");
                return images[1];
            }
        }
        else if (kind == 'r' && !Resources.noImages)
        {
            if (checked)
            {
                if (images[2] == null) images[2] = Resources.loadImage("/rbs.png");
                return images[2];
            }
            else
            {
                if (images[3] == null) images[3] = Resources.loadImage("/rbu.png");
                return images[3];
            }
        }
        else if (kind == 's')
        {
            if (images[4] == null) images[4] = Resources.loadImage("/sa.png");
            return images[4];
        }
        return null;
    }

    public final int getItemHeight()
    {
        if (kind == 'h') return 0;
        else if (kind == 'i') return customHeight;
        else if (kind == 'c' || kind == 'r')
        {
            Image img;
            if ((img = getIcon()) != null)
                return (short)(img.getHeight() + 2);
            return BaseScreen.getFontHeight(labelFont, false);
        }
        else
        {
            short height = BaseScreen.getFontHeight(labelFont, false);
            if (kind == 'x' && icon != null)
                height = (short)Math.max(icon.getHeight(), height);
            return (short)(height + 8);
        }
    }

    public final int getItemWidth(boolean listItem)
    {
        if (kind == 'h') return 0;
        else if (kind == 'i') return customWidth;
        else if (kind == 'x' || kind == 'p' || kind == 'a') return maxWidth;
        else if (kind == 'c' || kind == 'r')
        {
            Image img;
            if ((img = getIcon()) != null)
                return img.getWidth() + (listItem ? 1 : 5);
            return BaseScreen.getFontHeight(labelFont, false);
        }
        else
        {
            String toMeasure = value;
            if (kind == 's') toMeasure = "X";
            int width = BaseScreen.textWidth(labelFont, toMeasure, false);
            // A select box is sized as 13 widths of "X" plus a square the height of the item, then
            // 9 pixels of padding. With a 6-pixel "X" and a 20-pixel height, that gives 78+20+9 =
            // 107, capped at maxWidth.
            if (kind == 's') width *= 13;
            if (kind == 's') width += getItemHeight();
            width += 9;
            if (width < maxWidth) return width;
            return maxWidth;
        }
    }
    
    public final void paint(Graphics g, int x, int y)
    {
        if (kind == 'h' || kind == 'i') return;

        // The box is one pixel smaller than the measured size and is inset by one more pixel on
        // every side.
        int width = getItemWidth(false) - 1, height = getItemHeight() - 1;
        x++; y++; width -= 2; height -= 2;
        int textColor = 0x000000; int bgColor = 0xFFFFFF; int borderColor = 0x222222;
        String label = value;
        if (kind == 'b' || kind == 'u' || kind == 'e') bgColor = 0xE6E6E6;
        if (kind == 's') textColor = 0x555555;

        if (kind == 'c') {
            Image img;
            if ((img = getIcon()) != null) { g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP); return; }
            drawBox(g, bgColor, x, y, width, height, icon);
            if (checked) {
                x += 2; y += 2; width -= 4; height -= 4;
                g.setColor(borderColor);
                g.drawLine(x, y, x + width, y + height);
                g.drawLine(x + width, y, x, y + height);
            }
            return;
        }
        else if (kind == 'r') {
            Image img;
            if ((img = getIcon()) != null) { g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP); return; }
            int size = 8;
            // The 8-pixel circle is offset from the top-left by half of the spare width.
            x += (width - size) >> 1; y += (width - size) >> 1;
            g.setColor(bgColor);
            g.fillArc(x, y, size, size, 0, 360);
            g.setColor(textColor);
            g.drawArc(x, y, size, size, 0, 360);
            if (checked) {
                x += 1; y += 1; size -= 2;
                g.setColor(borderColor);
                g.fillArc(x, y, size, size, 0, 360);
            }
            return;
        }

        if ((label == null || label.length() == 0) &&
            url != null && url.equals("search:///") && kind == 'x')
            label = Resources.getString(103);
        // The value is masked with one '*' per character.
        if (kind == 'p') { label = ""; for (int n = 0; n < value.length(); n++) label = label + "*"; }
        if (kind == 'x' || kind == 'p' || kind == 'a' || kind == 's') {
            drawBox(g, bgColor, x, y, width, height, icon);
            if (kind == 's') {
                int size = height; // square
                Resources.drawFrame(g, x + width - size + 1, y, size, size, selectedState);
                // dropdown arrow
                g.setColor(0x000000);
                int ax = x + width - (size >> 1) - 3, ay = y + (size >> 1) - 1;
                int aWidth = 6;
                // The four lines are 6, 4, 2 and 0 pixels long, each one pixel lower and further
                // right, forming a downward triangle.
                for (int n = aWidth; n >= 0; n -= 2) {
                    g.drawLine(ax, ay, ax + n, ay); ax++; ay++;
                }
                width -= size; // leave room for the arrow button
            }
            x += 3; y += 3; width -= 6; height -= 6;
        }
        if (kind == 'b' || kind == 'u' || kind == 'e') { // on top of box..
            Resources.drawFrame(g, x, y, width + 1, height, false);
            x += 3; y += 3; width -= 6; height -= 6;
        }
        g.setColor(borderColor);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip is narrowed to the text area so long labels cannot spill, and the saved clip is
        // restored at the end.
        g.clipRect(x, y, width + 1, height + 1);
        
        // A select box shows the label of its only checked option, or "..." when more than one is
        // checked. When none is checked, it keeps value.
        if (kind == 's' && optionChecked != null && optionLabels != null) {
            int checked = 0;
            for (int n = 0; n < optionCapacity; n++) {
                if (optionChecked[n / 50][n % 50] && optionLabels[n / 50][n % 50] != null) {
                    if (checked != 0) { label = "..."; break; }
                    checked++; label = optionLabels[n / 50][n % 50];
                }
            }
        }
        if (label != null) {
            if (cachedLabel == null)
                cachedLabel = BaseScreen.fitText(labelFont, label, width, false);
            // The text starts 3 pixels after the icon when there is one.
            BaseScreen.drawText(g, labelFont, cachedLabel, 
                icon == null ? x : x + icon.getWidth() + 3, y,
                Graphics.TOP | Graphics.LEFT, bgColor, false);
        }
        g.setClip(cx, cy, cw, ch);
    }

    private static void drawBox(Graphics graphics, int backgroundColor, int x, int y, int width,
                                int height, Image img)
    {          
        graphics.setColor(backgroundColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x5C5C5C);
        if (img != null)
            graphics.drawImage(img, x + 3, y + (height >> 1) + 1, Graphics.LEFT | Graphics.VCENTER);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0xD0D0D0);
        // Light lines along the inner top and left edges give the box a sunken look.
        graphics.drawLine(x + 1, y + 1, (x + width) - 1, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, (y + height) - 1);
    }

    public final void selectIndex(int option)
    {
        // option is a column within currentRow, not an overall index.
        if (kind != 's' || optionChecked == null ||
            option < 0 || option >= optionChecked[currentRow].length) return;
        cachedLabel = null;

        // Every row is cleared first, so at most one option stays checked. If the chosen slot is
        // empty, the list is left with nothing checked.
        for (int n = 0; n < optionChecked.length; n++)
            optionChecked[n] = new boolean[optionChecked[n].length];
        if (optionValues[currentRow][option] == null) return;
        optionChecked[currentRow][option] = true;
    }

    public final String getSelectedValue()
    {
        // Returns the value of the first checked option in row order, or null when none is
        // checked.
        for (int n = 0; n < optionCapacity; n++)
            if (optionChecked[n / 50][n % 50])
                return optionValues[n / 50][n % 50];

        return null;
    }
    
    public final void setSelection(boolean[] selection)
    {
        // selection must not be longer than the number of options added or than the current row.
        // Only currentRow is replaced, and other rows keep their flags.
        if (kind != 's' || optionChecked == null ||
            selection.length > optionCount || // catches illegal sel data
            selection.length > optionChecked[currentRow].length) return;

        for (int n = 0; n < selection.length; n++)
            if (selection[n] && optionValues[currentRow][n] == null) selection[n] = false;
        // The caller's flags are copied into a cleared row, which keeps its length even when fewer
        // options were added than its capacity. Entries for empty slots are forced to false first.
        optionChecked[currentRow] = new boolean[optionChecked[currentRow].length];
        System.arraycopy(selection, 0, optionChecked[currentRow], 0, selection.length);
        cachedLabel = null;
    }
    
    public final String buildQuery()
    {
        if (kind == 's') {
            String query = "";
            boolean emptyList = true;
            // Each checked option adds its own encoded key=value, joined by '&'. With options v1
            // and v3 checked, the result is k=v1&k=v3 in encoded form. With none checked, the
            // result is an empty string.
            for (int n = 0; n < optionCapacity; n++) {
                String selValue = optionValues[n / 50][n % 50];
                if (optionChecked[n / 50][n % 50]) {
                    if (!emptyList) query += '&';
                    emptyList = false;
                    query += Resources.encodeUrl(key, false, true) +
                             '=' + Resources.encodeUrl(selValue, true, true);
                }
            }
            return query;
        }

        // Kind 'o' and missing keys or values contribute nothing. suffix is appended unencoded.
        if (key == null || value == null || kind == 'o') return "";
        return Resources.encodeUrl(key, false, true)
            + '=' + Resources.encodeUrl(value, true, true) +
                  (suffix == null ? "" : suffix );
    }

    public final void addOption(String optionLabel, String optionValue, boolean selected)
    {
        if (optionLabel == null || optionValue == null) return;
        if (kind != 's' || optionLabels == null ||
            optionValues == null || optionChecked == null ||
            optionCount >= optionCapacity) return;

        // Options fill the arrays in insertion order, so the 51st option (optionCount 50) goes to
        // row 1, column 0. Options beyond the capacity are dropped.
        int row = optionCount / 50, col = optionCount % 50;
        optionLabels[row][col] = optionLabel;
        optionValues[row][col] = optionValue;
        optionChecked[row][col] = selected;
        // For a single-select list, currentRow follows the row of the last option added as
        // selected.
        if (!multiSelect && selected) currentRow = row;
        totalLength += optionLabel.length() << 1;
        optionCount++;
    }

    /**
     * The menu is built once per field and reused. A multi-select list is MULTIPLE, and other
     * lists IMPLICIT or EXCLUSIVE depending on the platform. The next command is offered only when
     * the options span more than one row of 50.
     */
    public final void show(BaseScreen canvas, int action)
    {
        // Full-screen mode is left before the list appears when Resources.exitFullScreenOnInput is
        // set.
        if (Resources.exitFullScreenOnInput) canvas.setFullScreenMode(false);

        if (menu == null) {
            if (kind == 's' && multiSelect)
                menu = new OptionList(Resources.getString(49), List.MULTIPLE, this);
            else if (AppContext.platformMode != 1 &&
                     AppContext.platformMode != 3)
                menu = new OptionList(Resources.getString(49), List.IMPLICIT, this);
            else
                menu = new OptionList(Resources.getString(49), List.EXCLUSIVE, this);

            menu.addCommand(BaseScreen.selectCommand);
            menu.addCommand(BaseScreen.backCommand);
            if (optionCapacity > 50)
                menu.addCommand(BaseScreen.nextCommand);
            BaseScreen.showMenu(menu);
            // The canvas receives the list's select, back and next commands.
            menu.setCommandListener(canvas);
        }

        // The soft-key flag is set only when soft-key mode is on and the action is FIRE.
        canvas.softKeyPressed = Resources.softKeyMode && action == Canvas.FIRE;
        // Items are reloaded on every call, so a reused menu reflects the current option state.
        menu.reloadItems();
        AppContext.showScreen(menu);
    }
}
