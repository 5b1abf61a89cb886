/*
 * Builds and handles the option screens: refresh and display settings forms, a text view of the
 * current page, digit-key shortcut lists, an address box, a color list and an image thumbnail
 * list. Each show method creates a fresh LCDUI screen, adds the shared commands, registers a
 * listener and displays it through AppContext.showScreen. commandAction dispatches on both the
 * command and the displayable it came from: save writes the edited values to Config,
 * DisplaySettings or Resources and persists them, cancel reloads stored values, and list
 * selections open sub-screens. The shortcut and color editors carry their selection between calls
 * in shortIndex, sharpMode and colorIndex, so a row has to be chosen before a key mapping is
 * stored or setColor writes a color.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts as both command listener and item listener for every screen it builds except the text view,
 * which reports to the main canvas instead.
 */
public final class OptionsScreen implements CommandListener, ItemStateListener {

    /**
     * Screen that save, cancel and home return to; it is read here but never assigned.
     */
    public Displayable mainScreen;
    private Command backCmd = new Command(Resources.getString(149), Command.BACK, 0);
    private Command closeCmd = new Command(Resources.getString(151), Command.BACK, 0);
    private Command homeCmd = new Command(Resources.getString(153), Command.BACK, 0);
    private Command saveCmd = new Command(Resources.getString(154), Command.OK, 1);
    private Command cancelCmd = new Command(Resources.getString(155), Command.BACK, 0);
    private Command upCmd = new Command(Resources.getString(277), Command.ITEM, 1);
    private Command downCmd = new Command(Resources.getString(278), Command.ITEM, 1);
    private Command resetCmd = new Command(Resources.getString(363), Command.ITEM, 1);
    private Form settingsForm;
    private Gauge refreshGauge;
    private ChoiceGroup refreshGroup;
    private Form dispForm;
    private Gauge lightTimeGauge;
    private Gauge brightnessGauge;
    private ChoiceGroup lightGroup;
    private List shortList;
    /**
     * Digit of the key being remapped, set when a shortcut row is selected; -1 means no row has
     * been chosen yet, and storing is skipped.
     */
    private int shortIndex = -1;
    /**
     * True when the selected shortcut row began with '#', choosing the sharp mapping table instead
     * of the plain one.
     */
    private boolean sharpMode = false;
    public List thumbList;
    public TextBox addrBox;
    public List colorList;
    /**
     * Refers to the same array as BaseScreen.colorValues once showColors runs, so setColor edits
     * the shared palette in place.
     */
    private int colors[];
    /**
     * Row of the color being edited; -1 until a row is selected, and showColors preselects it when
     * set.
     */
    private int colorIndex = -1;
    public InputBox textView;

    private static void goBack() {
        AppContext.showScreen(AppContext.mainCanvas);
    }

    public OptionsScreen() {
    }

    public final void showSettings() {
        settingsForm = new Form(Resources.getString(167));
        // The gauge runs 0 to 180 and its label shows the current seconds between two fixed
        // strings.
        refreshGauge = new Gauge(Resources.getString(168) + Config.refreshSeconds + Resources.getString(173), true, 180, Config.refreshSeconds);
        settingsForm.append(refreshGauge);
        refreshGroup = new ChoiceGroup(Resources.getString(169), ChoiceGroup.MULTIPLE);
        refreshGroup.append(Resources.getString(170), null);
        // The single checkbox at index 0 mirrors the enabled flag, and the save branch reads it
        // back from the same index.
        refreshGroup.setSelectedIndex(0, Config.refreshEnabled);
        settingsForm.append(refreshGroup);
        settingsForm.addCommand(saveCmd);
        settingsForm.addCommand(cancelCmd);
        // Item listener keeps the gauge labels and minimum values current while the user drags
        // them.
        settingsForm.setItemStateListener(this);
        settingsForm.setCommandListener(this);
        AppContext.showScreen(settingsForm);
    }

    public final void showDisplaySettings() {
        dispForm = new Form(stripPrefix(Resources.getString(171)));
        // The unit string depends on the language: 173 when AppContext.language is 1, otherwise
        // 174; the gauge range is 0 to 60.
        lightTimeGauge = new Gauge(Resources.getString(172) +  ' ' + DisplaySettings.timeoutMinutes + Resources.getString(AppContext.language == 1 ? 173 : 174), true, 60, DisplaySettings.timeoutMinutes);
        dispForm.append(lightTimeGauge);
        // The brightness gauge exists only on Nokia builds, so brightnessGauge stays null
        // otherwise and the save branch checks the same flag before reading it.
        if (Resources.isNokia) {
            brightnessGauge = new Gauge(Resources.getString(366) +  ' ' + DisplaySettings.brightness + '%', true, 100, DisplaySettings.brightness);
            dispForm.append(brightnessGauge);
        }
        lightGroup = new ChoiceGroup(Resources.getString(169), ChoiceGroup.MULTIPLE);
        lightGroup.append(Resources.getString(170), null);
        lightGroup.setSelectedIndex(0, DisplaySettings.enabled);
        dispForm.append(lightGroup);
        dispForm.addCommand(saveCmd);
        dispForm.addCommand(cancelCmd);
        dispForm.setItemStateListener(this);
        dispForm.setCommandListener(this);
        AppContext.showScreen(dispForm);
    }

    public final void itemStateChanged(Item item) {
        if (item.equals(refreshGauge)) {
            // Values of 10 or less are raised to 10, so 10 is the smallest interval that can be
            // saved.
            if (refreshGauge.getValue() <= 10) {
                refreshGauge.setValue(10);
            }
            refreshGauge.setLabel(Resources.getString(168) + refreshGauge.getValue() + Resources.getString(173));
        } else if (item.equals(lightTimeGauge)) {
            // The time-out gauge cannot go below 1.
            if (lightTimeGauge.getValue() <= 1) {
                lightTimeGauge.setValue(1);
            }
            lightTimeGauge.setLabel(Resources.getString(172) +  ' ' + lightTimeGauge.getValue() + Resources.getString(AppContext.language == 1 ? 173 : 174));
        }
        // Checked separately with identity; when brightnessGauge is null this never matches a real
        // item.
        if (item == brightnessGauge) {
            brightnessGauge.setLabel(Resources.getString(366) + ' ' + brightnessGauge.getValue() + '%');
        }
    }

    /** Shows text of the current document in screen textView
     * @param fullMode - true to load from the document start instead of the offset */
    public final void reloadText(boolean fullMode, boolean openFileMode) {
        if (AppContext.mainCanvas.activeView != null && AppContext.mainCanvas.activeView.currentPage != null) {
        // Requests a garbage collection before the large text buffer and the parsed text are
        // allocated.
        System.gc();
        Page.textViewTitle = AppContext.mainCanvas.activeView.currentPage.readText();
        final int maxSize = AppContext.textMaxSize;
        // A new box is built on every call, so a retry after a failure starts from an empty box
        // with the reduced capacity.
        textView = new InputBox(Page.textViewTitle, "", maxSize, AppContext.textPageSize, TextField.ANY);
        if (!openFileMode) {
            final Vector v;
            // Full mode parses from offset 0 with no length limit; otherwise parsing starts at the
            // page's paint offset, clamped to 0, and is limited to maxSize characters.
            v = AppContext.parseWml(fullMode ? 0 : Math.max(AppContext.mainCanvas.activeView.currentPage.paintStart, 0), AppContext.mainCanvas.activeView.currentPage.content, true, fullMode ? Integer.MAX_VALUE : maxSize, null, false);
            if (v == null || v.size() < 0) {
                // A null parse result leaves the current screen unchanged and adds no commands.
                return;
            }
            final StringBuffer sb = new StringBuffer(0);
            for (int ii = 0, jj = v.size(); ii < jj; ++ii) {
                sb.append((String) v.elementAt(ii));
            }
            // The whole text is used only in full mode, and then only when AppContext.fullMode is
            // set or the text already fits in maxSize.
            if (fullMode && (AppContext.fullMode || sb.length() <= maxSize)) {
                try {
                    textView.setString(sb.toString());
                } catch (Throwable e) {
                    // retry with half of the box capacity
                    AppContext.textMaxSize = InputBox.lastMaxSize >> 1;
                    AppContext.textPageSize = AppContext.textMaxSize;
                    Resources.saveSet();
                    reloadText(fullMode, openFileMode);
                    return;
                }
                
            }
            else {
                // Text longer than the box is cut to maxSize, so only the first part of the page
                // appears.
                if (sb.length() > maxSize) sb.setLength(maxSize);
                try {
                    textView.setString(sb.toString());
                } catch (Throwable e) {
                    // retry with half of the box capacity
                    AppContext.textMaxSize = InputBox.lastMaxSize >> 1;
                    AppContext.textPageSize = AppContext.textMaxSize;
                    Resources.saveSet();
                    reloadText(fullMode, openFileMode);
                    return;
                }
            }
        }
        else if (Page.rawText != null) {
            textView.setString(new String(Page.rawText));
        }
        if (AppContext.hasMenu) {
            // With a menu present, home and help are offered when a phone number is set; otherwise
            // only close is added.
            if (PhoneField.currentNumber().length() != 0) {
                textView.addCommand(AppContext.mainCanvas.homeCommand);
                textView.addCommand(AppContext.mainCanvas.helpCommand);
            } else {
                textView.addCommand(AppContext.mainCanvas.closeCommand);
            }
        }
        textView.addCommand(AppContext.mainCanvas.textCommand);
        if (openFileMode) {
            textView.addCommand(AppContext.mainCanvas.gotoMenuCmd);
        }
        if (fullMode) {
            // Start, middle and end commands appear only when both the full-mode argument and the
            // global full-mode flag are true.
            if (AppContext.fullMode) {                
                textView.addCommand(AppContext.mainCanvas.startCmd);
                textView.addCommand(AppContext.mainCanvas.middleCmd);
                textView.addCommand(AppContext.mainCanvas.endCmd);
            }
        }
        textView.addCommand(AppContext.mainCanvas.optionsCmd);
        textView.addCommand(AppContext.mainCanvas.zoomCmd);
        if (AppContext.hasZoom) textView.addCommand(AppContext.mainCanvas.scaleCmd);
        if (AppContext.hasThumbs) textView.addCommand(AppContext.mainCanvas.thumbsCmd);
        // The main canvas, not this object, receives the text view's commands.
        textView.setCommandListener(AppContext.mainCanvas);
        AppContext.showScreen(textView);
        }
    }

    /** show key mappings for sharp and non-sharp modes */
    public final void showShortcuts() {
        shortList = new List(Resources.getString(32), List.IMPLICIT);
        String str = "";
        // Key codes 48 to 57 are the characters '0' to '9'; the row text is built by casting the
        // code back to a char.
        for (int i = 48; i < 58; ++i) {
            // Digits 2, 4, 5, 6 and 8 are left out of the plain list, so only 0, 1, 3, 7 and 9
            // appear without the sharp prefix.
            if ("24568".indexOf(i) == -1) {
                str = AppContext.mainCanvas.optionLabel(AppContext.mainCanvas.getKeyAction(i, false));
                if (str != null) {
                    // Rows look like "3: label"; commandAction later reads the digit back from
                    // this exact format.
                    shortList.append(((char) i) + ": " + str, null);
                }
            }
        }
        for (int i = 48; i < 58; ++i) {
            str = AppContext.mainCanvas.optionLabel(AppContext.mainCanvas.getKeyAction(i, true));
            // Unlike the plain list, sharp rows with an empty label are also skipped.
            if (str != null && str.length() != 0) {
                shortList.append("#" + ((char) i) + ": " + str, null);
            }
        }
        shortList.addCommand(saveCmd);
        shortList.addCommand(cancelCmd);
        shortList.setCommandListener(this);
        AppContext.showScreen(shortList);
    }

    /** shows list of options for setting to a specified key */
    private void showOptions(int digit, boolean sharp) {
        String str;
        optionsList = new List(Resources.getString(148), List.EXCLUSIVE);
        for (int i = 0; i < AppContext.mainCanvas.optionNames.length; ++i) {
            str = AppContext.mainCanvas.optionLabel(i);
            // Options with empty labels get no row, so a row's position can differ from the option
            // index i once an earlier label is skipped.
            if (str != null && str.length() != 0) {
                optionsList.append(str, null);
            }
        }
        optionsList.addCommand(closeCmd);
        optionsList.addCommand(backCmd);
        // The key code is the digit plus 48, the same form showShortcuts passes to getKeyAction;
        // the row of the returned action is preselected.
        final int index = AppContext.mainCanvas.optionRow(AppContext.mainCanvas.getKeyAction(digit + 48, sharp));
        if (index >= 0) optionsList.setSelectedIndex(index, true);
        optionsList.setCommandListener(this);
        AppContext.showScreen(optionsList);
    }
    /**
     * The options list for one key; commandAction compares against it to tell its back and close
     * commands from other lists.
     */
    private List optionsList;

    public final void showAddressBox() {
        // The stored three parts are joined with dots as the initial text only when all three are
        // non-null and not all empty; otherwise the box starts blank; the box holds up to 256
        // characters.
        addrBox = new TextBox(Resources.getString(274), (Resources.addrPart1 != null && Resources.addrPart2 != null && Resources.addrPart3 != null && (Resources.addrPart1 + Resources.addrPart2 + Resources.addrPart3).length() > 0 ? Resources.addrPart1 + '.' + Resources.addrPart2 + '.' + Resources.addrPart3 : ""), 256, TextField.ANY);
        addrBox.addCommand(saveCmd);
        addrBox.addCommand(cancelCmd);
        addrBox.addCommand(upCmd);
        addrBox.addCommand(downCmd);
        addrBox.setCommandListener(this);
        AppContext.showScreen(addrBox);
    }

    /** updates the address parts and saves the new address */
    private static void parseAddress(final String address) {
        int index, p;
        // An empty entry clears all three parts and is saved, which is how the address is removed.
        if (address.length() == 0) {
            Resources.addrPart1 = "";
            Resources.addrPart2 = "";
            Resources.addrPart3 = "";
        } else {
            // At least two dots are needed; with fewer the method returns without changing or
            // saving anything.
            if ((p = address.indexOf('.', index = 0)) == -1 || address.indexOf('.', p + 1) == -1) {
                return;
            }
            Resources.addrPart1 = address.substring(index, p++);
            if ((index = address.indexOf('.', p)) == -1) {
                return;
            }
            Resources.addrPart2 = address.substring(p, index++);
            // The third part keeps everything after the second dot, so "a.b.c.d" gives "a", "b"
            // and "c.d".
            Resources.addrPart3 = address.substring(index);
        }
        Resources.saveAddress();
    }

    /** Shows the color scheme list with a sample of each color */
    public final void showColors() {
        colorList = new List(stripPrefix(Resources.getString(319)), List.IMPLICIT);
        colors = BaseScreen.colorValues;
        final int len = colors.length;
        final Image images[] = new Image[colors.length];
        // Each list row gets a 16 by 16 swatch filled with its color.
        int width = 16, height = 16;
        Image image;
        Graphics g;
        for (int i = 0; i < len; ++i) {
            image = Image.createImage(width, height);
            g = image.getGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, width, height);
            images[i] = image;
            // Rows are numbered from 1 and take their names from string 320 plus i for the first
            // 37 colors, then 366 plus i; for example i = 37 uses string 403.
            colorList.append(new StringBuffer(2).append(i + 1).append('.').append(Resources.getString((i < 37 ? 320 : 366) + i)).toString(), images[i]);
        }
        colorList.addCommand(saveCmd);
        colorList.addCommand(cancelCmd);
        colorList.addCommand(upCmd);
        colorList.addCommand(downCmd);
        colorList.addCommand(resetCmd);
        colorList.setCommandListener(this);
        if (colorIndex != -1) {
            colorList.setSelectedIndex(colorIndex, true);
        }
        AppContext.showScreen(colorList);
    }

    private final void editColor() {
        if (colorIndex != -1) {
            // Opens the color editor with this screen and the current value of the chosen color;
            // nothing happens before a row has been selected.
            AppContext.showScreen(new MediaScreen(this, AppContext.mediaFullscreen, colors[colorIndex]));
        }
    }

    /** Stores the edited value of the selected color and refreshes the controller colors. */
    public final void setColor(final int rgb) {
        // Before showColors has run there is no palette to edit, so the call is ignored;
        // colorIndex must already be a valid row.
        if (colors == null) return;
        colors[colorIndex] = rgb;
        // The same array is handed to both the base screen and the stored palette, then the canvas
        // colors are rebuilt and its page and line caches are dropped.
        BaseScreen.colorValues = colors;
        Resources.colorPalette = colors;
        AppContext.mainCanvas.resizeColors(AppContext.mainCanvas.defaultColors.length);
        AppContext.mainCanvas.refreshColors();
        AppContext.mainCanvas.pageCache = null;
        AppContext.mainCanvas.lineCache = null;
    }

    /**
     * keep is true after save and false for reset; in both cases caches are dropped and the list
     * is rebuilt with fresh swatches.
     */
    private final void reapplyColors(boolean keep) {
        AppContext.mainCanvas.applyColors(keep);
        AppContext.mainCanvas.pageCache = null;
        AppContext.mainCanvas.lineCache = null;
        showColors();
    }

    /**
     * Drops everything up to and including the first colon, so "Menu:Colors" becomes "Colors";
     * text without a colon is returned unchanged.
     */
    private static String stripPrefix(String s) {
        int index;
        if ((index = s.indexOf(':')) != -1) {
            s = s.substring(index + 1);
        }
        return s;
    }

    private static void openThumbnail() {
        if (AppContext.mainCanvas.activeView != null) {
            // The current page becomes the opened document and the open flag is raised before
            // navigating, so the navigation step sees both.
            AppContext.mainCanvas.openedDocument = AppContext.mainCanvas.activeView.currentPage;
            AppContext.openFlag = true;
            AppContext.navigate(12);
        }
    }

    public final void showThumbnails() {
        if (AppContext.mainCanvas.activeView == null || AppContext.mainCanvas.activeView.currentPage == null) return;
        try {
            final int imageCount = AppContext.mainCanvas.activeView.currentPage.imageCount;
            final Image thumbnails[] = new Image[imageCount];
            final String[] thumbTitles = new String[imageCount];
            int k = 0;
            for (int i = 0; i < imageCount; ++i) {
            try {
                Image image = AppContext.mainCanvas.activeView.currentPage.images[i];
                if (image != null) {
                    // Width is passed as 0; tall images get height 16, wider ones keep their
                    // aspect ratio on a 16-pixel width, so a 200 by 100 image gets height (100 <<
                    // 4) / 200 = 8.
                    image = AppContext.mainCanvas.scaleImage(image, 0, (image.getHeight() > image.getWidth()) ? 16 : (image.getHeight() << 4) / image.getWidth());
                    thumbnails[k] = image;
                    // The title is the 1-based position in the page's image array, not in this
                    // list, so a selection maps back to the right image even when null images are
                    // skipped.
                    thumbTitles[k] = String.valueOf(i + 1);
                    k++;
                }
            } catch (Exception e) {
                // An image that fails to scale is skipped, and the rest are still listed.
                continue;
            }
            }
            // With no usable images no list is shown and the current screen stays.
            if (k > 0) {
                thumbList = new List(Resources.getString(368), List.IMPLICIT);
                for (int i = 0; i < k; i++) {
                    thumbList.append(thumbTitles[i], thumbnails[i]);
                }
                thumbList.addCommand(closeCmd);
                thumbList.setCommandListener(this);
                AppContext.showScreen(thumbList);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // This branch does not return, so after goBack the code below still runs; for the options
        // list it stores the choice and shows the shortcut list again.
        if (c == backCmd) {
            goBack();
        } else if (c == homeCmd) {
            AppContext.showScreen(mainScreen);
        } else if (c == saveCmd) {
            if (d == settingsForm) {
                Config.refreshSeconds = refreshGauge.getValue();
                Config.refreshEnabled = refreshGroup.isSelected(0);
                Config.setRefreshEnabled(Config.refreshEnabled);
                Resources.saveSet();
            } else if (d == dispForm) {
                DisplaySettings.timeoutMinutes = lightTimeGauge.getValue();
                DisplaySettings.enabled = lightGroup.isSelected(0);
                if (Resources.isNokia) {
                    DisplaySettings.brightness = brightnessGauge.getValue();
                }
                DisplaySettings.apply();
                Resources.saveSet();
            } else if (d == addrBox) {
                parseAddress(addrBox.getString());
            } else if (d == shortList) { // save key selections
                Resources.saveSet();
                if (AppContext.mainCanvas != null) {
                    // Saving the key table clears the canvas's unsaved key-mapping flag.
                    AppContext.mainCanvas.keyMappingDirty = false;
                }
            } else if (d == colorList) {
                Resources.saveColors();
                reapplyColors(true);
                if (AppContext.mainCanvas.activeView != null) {
                    AppContext.mainCanvas.activeView.markDirty();
                }
            }
            // Every save path, including an address that was not parsed, returns to the main
            // screen.
            AppContext.showScreen(mainScreen);
        } else if (c == upCmd) {
            // Up and down lead to different navigation targets for the color list than for the
            // address box.
            if (d == colorList) {
                AppContext.navigate(11);
            } else {
                AppContext.navigate(7);
            }
        } else if (c == downCmd) {
            if (d == colorList) {
                AppContext.navigate(10);
            } else {
                AppContext.navigate(8);
            }
        } else if (c == resetCmd) {
            reapplyColors(false);
            return;
        } else if (c == cancelCmd) {
            // Cancel discards edits by reloading the stored settings or colors before returning to
            // the main screen.
            if (d == settingsForm || d == dispForm || d == shortList) {
                Resources.reloadSetsAndTime();
            } else if (d == colorList) {
                Resources.reloadColors();
            }
            AppContext.showScreen(mainScreen);
            return;
        }
        String label = "";
        List list = null;
        if (d instanceof List) {
            list = (List) d;
            int index = list.getSelectedIndex();
            if (index != -1) {
                label = list.getString(index);
            }
            if (c == List.SELECT_COMMAND) {
                if (list == shortList) {
                    shortIndex = index;
                    int p = 0;
                    label = list.getString(index);
                    // Example: row "#3: label" sets sharpMode, skips the '#', and '3' minus 48
                    // gives digit 3; a plain row "7: label" gives 7.
                    sharpMode = (label.length() > 0 && label.charAt(0) == '#');
                    if (sharpMode) {
                        p = 1;
                    }
                    shortIndex = (label.charAt(p) - 48);
                    showOptions(shortIndex, sharpMode);
                    return;
                } else if (list == colorList) {
                    colorIndex = index;
                    editColor();
                    return;
                } else if (list == thumbList) {
                    // The row title is the 1-based image number, so one is subtracted to get the
                    // image index.
                    Resources.thumbnailIndex = (short) (Integer.parseInt(label) - 1);
                    openThumbnail();
                    return;
                }
            } else if (c == backCmd && list == optionsList) {
                // A key is written only when a shortcut row was chosen earlier; the new mapping is
                // not persisted until the shortcut list is saved.
                if (shortIndex >= 0) {
                    if (sharpMode) {
                        // The action listed in the chosen row is stored for that key.
                        BaseScreen.sharpDigitCommands[shortIndex] = AppContext.mainCanvas.rowOption(index);
                    } else {
                        BaseScreen.digitCommands[shortIndex] = AppContext.mainCanvas.rowOption(index);
                    }
                }
                showShortcuts();
                return;
            }
        }
        if (c == closeCmd) {
            // Close drops the thumbnail list; from the options list it returns to the shortcuts
            // without storing the choice, and from other screens it goes back to the main canvas.
            thumbList = null;
            if (list != null && list == optionsList) {
                showShortcuts();
            } else {
                goBack();
            }
            return;
        }
    }
}
