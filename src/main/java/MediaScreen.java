/*
 * Shows one of three full-screen modes, chosen by the constructor used: an image viewer that pans
 * a picture larger than the screen, an audio player with volume bars and elapsed time, or a
 * six-digit hex colour editor. The picture and playAudio flags set by the constructor steer both
 * paint and keyPressed. In audio mode, run works on its own thread, creating the Player and
 * polling it every 250 ms, while the key thread may stop it. The volatile playing flag lets either
 * side end playback, and paint then returns to the main canvas.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MediaScreen extends BaseScreen implements PlayerListener, CommandListener, Runnable {
    /**
     * Canvas size cached by updateSizes; all layout and pan limits use these values.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * ось X центра изображения
     **/
    private int panX;
    /**
     * ось Y центра изображения
     **/
    private int panY;
    /**
     * шаг смещения изображения по Х
     **/
    private int stepX;
    /**
     * шаг смещения изображения по Y
     **/
    private int stepY;
    /**
     * Null when decoding failed or the viewer was closed; paint then returns to the main canvas.
     */
    private Image image;
    private int imageWidth;
    /**
     * The half sizes serve the pan limits, because panX and panY mark the image centre.
     */
    private int halfImageWidth;
    private int imageHeight;
    private int halfImageHeight;
    /**
     * When true, full-screen mode is set during the first paint instead of in the constructor, and
     * the sizes are measured once more afterwards.
     */
    private boolean mediaFullscreen;
    private boolean initialized = false;
    private boolean picture;
    private boolean playAudio;
    /**
     * savedColor is the colour last accepted; editedColor is the one the keys are changing.
     */
    private int savedColor;
    private final Command commandOk = new Command(Resources.getString(0), Command.OK, 1);
    private final Command commandCancel = new Command(Resources.getString(1), Command.BACK, 1);
    private final Font screenFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * On device type 2, digits get two extra pixels of spacing.
     */
    private final int charWidth = (AppContext.deviceType == 2) ? screenFont.charWidth('0') + 2 : screenFont.charWidth('0');
    private int editedColor;
    /**
     * Index 0..5 of the hex digit being edited, 0 being the most significant.
     */
    private int selectedDigit;
    private OptionsScreen callback;
    private String playbackUrl;
    private String trackName;
    /**
     * The keys keep it in 0..100 in steps of 20, and each 20 lights one volume bar.
     */
    private int volume = 20;
    private boolean muted = false;
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Volatile because the playback thread reads it in its loop while key handling and stopPlayer
     * clear it.
     */
    public volatile boolean playing;
    private long playbackStartTime;

    /**
     * Image viewer mode.
     */
    public MediaScreen(byte[] buffer, InputStream inputStream, boolean fullscreen) {
        System.gc();
        loadImage(buffer, inputStream);
        mediaFullscreen = fullscreen;
        if (!mediaFullscreen) {
            setFullScreenMode(true);
        }

        picture = true;
        playAudio = false;
    }

    private void loadImage(byte[] data, InputStream inputStream) {
        try {
            System.gc();

            // With no data nothing is decoded, and image stays null.
            if (data != null && data.length > 0) {
                image = Image.createImage(data, 0, data.length);
                if (image == null)
                    throw new Exception();
            }
        } catch (Throwable t) {
            // Any failure of the platform decoder, including an OutOfMemoryError, gets a second
            // attempt through decodeImage.
            try {

                image = decodeImage(data, 0, data.length);
                if (image == null)
                    throw new Exception();
            } catch (Throwable t2) {
                if (t2 instanceof OutOfMemoryError) {
                    image = null;
                }
            }
        } finally {
            // Runs whether decoding worked or not: drops the file browser's content reference and
            // closes the stream, ignoring close errors.
            if (AppContext.fileBrowser != null) AppContext.fileBrowser.content = null;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        updateImageSize();
    }

    public final void paint(Graphics g) {
        if (mediaFullscreen) {
            setFullScreenMode(true);
        }
        if (picture) {
            if (!initialized) {
                // Deferred to the first paint, so getWidth and getHeight reflect the canvas as
                // shown.
                updateSizes();
                initialized = true;
            }
            if (image != null) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

                // The anchor centres the image on panX, panY, which start at the screen centre.
                g.drawImage(image, panX, panY, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                AppContext.showScreen(AppContext.mainCanvas);
            }
        } else if (playAudio) {
            if (playing) {

                int boxY, rectX, rectY, barsBottom;
                int rgb, green, blue;
                int lineHeight = BaseScreen.getFontHeight(BaseScreen.defaultFont, false);
                // The box sits a quarter of the way down the screen and is five lines tall.
                boxY = screenHeight / 4;

                BaseScreen.drawBox(g, 3, boxY, screenWidth - 6, lineHeight * 5 + 1, BaseScreen.colorValues[31], BaseScreen.colorValues[32]);
                g.setColor(0);
                g.drawRect(3, boxY, screenWidth - 6, lineHeight * 5);
                g.setColor(BaseScreen.colorValues[33]);
                String substring = BaseScreen.fitText(BaseScreen.defaultFont, trackName, screenWidth - 12, false);
                BaseScreen.drawText(g, BaseScreen.defaultFont, substring,
                        screenWidth / 2, boxY + lineHeight, Graphics.HCENTER | Graphics.TOP,
                        BaseScreen.colorValues[31], false);

                g.setColor(BaseScreen.colorValues[33]);

                // нижняя граница столбиков громкости
                barsBottom = boxY + lineHeight + (lineHeight << 2);

                int i;
                // Five bars; bar i is 4 * i pixels tall and rises from barsBottom, five lines
                // below the box top. A bar is filled when sound is not muted and volume / 20 >= i,
                // so volume 60 fills bars 1 to 3, and every outline is drawn regardless.
                for (i = 1; i <= 5; i++) {
                    if (!muted && volume / 20 >= i) {
                        rgb = BaseScreen.colorValues[27];
                        int red = (rgb >> 16) & 0xFF;
                        green = (rgb >> 8) & 0xFF;
                        blue = rgb & 0xFF;
                        rectX = 11;
                        rectY = barsBottom - (i << 2);
                        // After line j, each channel drops by j, so the total drops run 0, 1, 3, 6
                        // and the bar darkens downward. Once any channel goes negative, all three
                        // become black.
                        for (int j = 0; j < i * 4; j++) {
                            g.setColor(red, green, blue);
                            g.drawLine(rectX, rectY + j, rectX + 8, rectY + j);
                            red -= j;
                            green -= j;
                            blue -= j;
                            if (red < 0 || green < 0 || blue < 0) {
                                red = green = blue = 0;
                            }
                        }
                    }
                    g.setColor(BaseScreen.colorValues[26]);
                    g.drawRect(10, barsBottom - (i << 2), 10, i << 2);
                }
                // The placeholder stays unless the player is STARTED; otherwise the time elapsed
                // since playbackStartTime is shown.
                String timeStr = "--.--.--";
                g.setColor(BaseScreen.colorValues[33]);
                boxY += lineHeight * 2;
                if (player != null
                        && player.getState() == Player.STARTED) {
                    timeStr = BaseScreen.formatTime(System.currentTimeMillis() - playbackStartTime);
                }
                BaseScreen.drawText(g, BaseScreen.defaultFont, timeStr, screenWidth / 2, boxY + lineHeight, Graphics.HCENTER
                        | Graphics.TOP, BaseScreen.colorValues[32], false);
            } else {
                // Playback ended or was stopped, so the screen returns to the main canvas.
                System.gc();
                AppContext.showScreen(AppContext.mainCanvas);
            }
        } else {
            // Colour editor layout: the top band shows savedColor, the band below shows
            // editedColor, and the six hex digits of editedColor sit just above the bottom edge.
            int rgbHeight = screenHeight / 3;
            int digitColor;
            int startingCharPosX = (screenWidth - 6 * charWidth) >> 1;
            int startingCharPosY = (screenHeight - screenFont.getHeight() - 7);

            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(savedColor);
            g.fillRect(2, 2, screenWidth - 4, rgbHeight);
            g.setColor(0x000000);
            g.drawRect(0, 0, screenWidth - 1, rgbHeight + 3);
            String txt = formatHex(savedColor);
            // Drawn in the bitwise complement of the colour so the text stands apart from its
            // background.
            g.setColor(~savedColor);
            int textWidth = screenFont.stringWidth(txt);
            // The left edge of a centred string plus half its width, with HCENTER, puts the text's
            // centre at the screen centre.
            g.drawString(txt, ((screenWidth - textWidth) >> 1) + (textWidth >> 1), (rgbHeight >> 1) - 2, Graphics.TOP
                    | Graphics.HCENTER);
            g.setColor(editedColor);
            g.fillRect(2, rgbHeight + 7, screenWidth - 4, rgbHeight);
            g.setColor(0x000000);
            g.drawRect(0, rgbHeight + 5, screenWidth - 1, rgbHeight + 3);
            txt = formatHex(editedColor);
            for (int i = 0; i < txt.length(); i++) {

                // Digits 0-1 are drawn red, 2-3 green and 4-5 blue, matching the colour's RGB
                // bytes.
                digitColor = i < 2 ? 0xff0000 : i < 4 ? 0x00ff00 : 0x0000ff;

                g.setColor(digitColor);
                g.drawSubstring(txt, i, 1, startingCharPosX + i * charWidth, startingCharPosY + 4, Graphics.TOP
                        | Graphics.LEFT);
                // The selected digit gets a short bar above it and another below it.
                if (i == selectedDigit) {
                    g.setColor(digitColor);
                    g.fillRect(startingCharPosX + i * charWidth, startingCharPosY + 1, charWidth - 3, 2);
                    g.fillRect(startingCharPosX + i * charWidth, startingCharPosY + screenFont.getHeight(), charWidth - 3, 2);
                }
            }
        }
        // Second half of the deferred full-screen setup: after one paint in full-screen mode, the
        // sizes are measured again and a repaint follows. Clearing the flag makes this happen only
        // once.
        if (mediaFullscreen) {
            mediaFullscreen = false;
            updateSizes();
            repaint();
        }
    }

    /**
     * Also recentres the image, so any call discards the current pan.
     */
    private void updateSizes() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Each pan key moves the image by a sixth of the screen.
        stepX = screenWidth / 6;
        stepY = screenHeight / 6;
        panX = screenWidth >> 1;
        panY = screenHeight >> 1;
    }

    /**
     * обновляет размеры изображения
     **/
    private void updateImageSize() {
        if (image != null) {
            imageWidth = image.getWidth();
            halfImageWidth = imageWidth >> 1;
            imageHeight = image.getHeight();
            halfImageHeight = imageHeight >> 1;
        }
    }

    /**
     * смещает изображение по горизонтали
     **/
    private void panHorizontal(int offset) {
        // Example: screen 240 wide, image 480 wide (half 240), panX 120. Steps of 40 reach 240,
        // where the left edge sits at 0; one more step gives 280, which is pulled back to 240. So
        // the image's left edge never moves inside the screen, and negative offsets likewise keep
        // the right edge at or beyond screenWidth.
        panX += offset;
        if (offset > 0) {
            if (panX - halfImageWidth <= 0) return;
            panX = halfImageWidth;
        } else {
            if (panX + halfImageWidth >= screenWidth) return;
            panX = screenWidth - halfImageWidth;
        }
    }

    /**
     * смещает изображение по вертикали
     **/
    private void panVertical(int offset) {
        // Applies the same limits as panHorizontal to the top and bottom edges.
        panY += offset;
        if (offset > 0) {
            if (panY - halfImageHeight <= 0) return;
            panY = halfImageHeight;
        } else {
            if (panY + halfImageHeight >= screenHeight) return;
            panY = screenHeight - halfImageHeight;
        }
    }

    private void handleGameKey(int key) {
        int softkey = AppContext.mainCanvas.translateKey(key);
        // -7/-6 софт-кнопки закрывают просмотр; FIRE-центрирование, KEY_STAR-подгонка под экран
        switch (softkey) {
            case -7:
            case -6:
                image = null;
                AppContext.showScreen(AppContext.mainCanvas);
                break;
            case UP:
                // Panning happens only along an axis where the image exceeds the screen; otherwise
                // the key is ignored without a repaint.
                if (screenHeight < imageHeight) {
                    panVertical(stepY);
                    break;
                }
                return;
            case LEFT:
                if (screenWidth < imageWidth) {
                    panHorizontal(stepX);
                    break;
                }
                return;
            case RIGHT:
                if (screenWidth < imageWidth) {
                    panHorizontal(-stepX);
                    break;
                }
                return;
            case DOWN:
                if (screenHeight < imageHeight) {
                    panVertical(-stepY);
                    break;
                }
                return;
            case FIRE:
                panX = screenWidth >> 1;
                panY = screenHeight >> 1;
                break;
            case KEY_STAR:
                // Resets the pan to the centre before rescaling.
                updateSizes();
                try {
                    // An image taller than wide targets the screen height. Otherwise the target is
                    // the image height scaled by screen width over image width: 400x200 on a
                    // 240-wide screen gives 200 * 240 / 400 = 120.
                    if (this.image.getHeight() > this.image.getWidth()) {
                        this.image = BaseScreen.scaleImage(this.image, 0, getHeight());
                    } else {
                        this.image = BaseScreen.scaleImage(this.image, 0, (this.image.getHeight() * getWidth())
                                / this.image.getWidth());
                    }
                    updateImageSize();
                } catch (Exception e) {
                } catch (Error e) {
                    // A failed scale keeps the previous image; an Error also triggers a
                    // collection.
                    System.gc();
                }
                break;
            default:
                // Any other key closes the viewer.
                this.image = null;
                AppContext.showScreen(AppContext.mainCanvas);
        }
        repaint();
    }


    public final void keyPressed(int key) {
        // Refreshes the display settings on each key press when keeping the backlight on is
        // enabled.
        if (BaseScreen.keepBacklight) {
            DisplaySettings.refresh();
        }
        if (picture) {
            handleGameKey(key);
            return;
        }
        if (playAudio) {
            if (player != null) {
                // without a volume control every key stops the player
                int softkey = volumeControl != null ? AppContext.mainCanvas.translateGameKey(key) : 0;
                if (softkey == UP) {
                    muted = false;
                    volumeControl.setMute(false);
                    // Volume rises by 20 up to 100 and stops there; DOWN likewise stops at 0.
                    // Either key also unmutes.
                    if (volume > 80 || muted) {
                        repaint();
                        return;
                    }
                    volume += 20;
                    volumeControl.setLevel(volume);
                } else if (softkey == DOWN) {
                    muted = false;
                    volumeControl.setMute(false);
                    if (volume < 20 || muted) {
                        repaint();
                        return;
                    }
                    volume -= 20;
                    volumeControl.setLevel(volume);
                } else if (softkey == FIRE) {
                    // FIRE toggles mute without changing the stored level, so unmuting restores
                    // the bars.
                    muted = !muted;
                    volumeControl.setMute(muted);
                } else {
                    try {
                        // Any other key stops the player. With playing cleared, the polling loop
                        // ends and the next paint returns to the main canvas.
                        stopPlayer();
                    } catch (Exception e) {
                    }
                    playing = false;
                    System.gc();
                }
                repaint();
                return;
            }
        } else {
            // Soft keys reach a full-screen canvas as keys: left is OK, right is Cancel.
            int softkey = AppContext.mainCanvas.translateKey(key);
            if (softkey == -6 || softkey == -7) {
                commandAction(softkey == -6 ? commandOk : commandCancel, this);
                return;
            }
            int action = getGameAction(key);
            if (action == LEFT || action == RIGHT) {
                if (!playAudio) {
                    // Adding 6 before the modulo keeps the index non-negative: LEFT from digit 0
                    // gives (0 - 1 + 6) % 6 = 5.
                    selectedDigit = (selectedDigit
                            + (action == LEFT ? -1 : 1) + 6) % 6;
                }
            } else if (action == UP || action == DOWN) {
                if (!playAudio) {
                    // Shifting by four bits per digit selects one nibble, and the sum is masked to
                    // that nibble, so a digit wraps without carrying. With digit 1 and colour
                    // 0x0F1234, UP gives 0x101234, which masks to 0x000000, so the result is
                    // 0x001234.
                    int digitStep = 0x100000 >> (selectedDigit << 2);
                    int digitMask = 0xf00000 >> (selectedDigit << 2);
                    editedColor = (editedColor & ~digitMask) | ((editedColor + (action == UP ? digitStep : -digitStep)) & digitMask);
                }
            }
        }
        repaint();
    }

    public final void keyRepeated(int key) {
    }

    public final void keyReleased(int key) {
    }

    /**
     * Colour editor mode; savedColor and editedColor both start at the given colour.
     */
    public MediaScreen(OptionsScreen optionsScreen, boolean fullscreen, int color) {

        mediaFullscreen = fullscreen;
        if (!mediaFullscreen)
            setFullScreenMode(true);
        addCommand(commandOk);
        addCommand(commandCancel);
        setCommandListener(this);

        savedColor = this.editedColor = color;

        updateSizes();
        picture = false;
        playAudio = false;
        callback = optionsScreen;
    }

    /**
     * OK and Cancel both return to the options' colour list; only OK stores the edited colour and
     * passes it to the callback. Other commands are ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == commandOk) {
            savedColor = editedColor;
            callback.setColor(savedColor);
        } else {
            if (command != commandCancel)
                return;
        }
        callback.showColors();
    }

    /**
     * Pads with five zeros and keeps the last six characters, so 0xFF becomes "0000FF"; a larger
     * value keeps only its low six hex digits.
     */
    private static String formatHex(int value) {
        String txt = "00000" + Integer.toHexString(value).toUpperCase();
        return txt.substring(txt.length() - 6);
    }

    /**
     * Audio player mode; a null URL or one shorter than four characters returns before any setup.
     */
    public MediaScreen(boolean fullscreen, String url) {
        if (url == null || url.length() < 4) {
            return;
        }
        mediaFullscreen = fullscreen;

        if (!mediaFullscreen) {
            setFullScreenMode(true);
        }

        updateSizes();
        playbackUrl = url;
        picture = false;
        playAudio = true;
        player = null;
        // The name is the part after the last '/', or the whole URL when it has no '/'.
        trackName = url.substring(url.lastIndexOf('/') + 1);
        playing = true;
        // The screen is shown and painted before playback starts on the new thread; the elapsed
        // time is reset again when the player actually starts.
        AppContext.showScreen(this);
        playbackStartTime = System.currentTimeMillis();
        repaint();
        new Thread(this).start();
    }


    public final void run() {
        try {
            try {
                // First attempt: let the platform open the URL directly.
                player = Manager.createPlayer(playbackUrl);
                startPlayer();
            } catch (Exception e) {
                // The partly created player is closed. The content type is then taken from the
                // lowercase URL ending, and the first matching branch in order wins.
                if (player != null) player.close();
                String audioType;
                String urlLower = playbackUrl.toLowerCase();
                if (urlLower.endsWith(".wav") || urlLower.endsWith(".wave")) {
                    audioType = "audio/x-wav";
                } else if (urlLower.endsWith("")) {
                    audioType = "audio/mpeg";
                } else if ((urlLower.endsWith(".mid")) || (urlLower.endsWith(".midi")) || urlLower.endsWith("")) {
                    audioType = "audio/midi";
                } else if (urlLower.endsWith("")) {
                    audioType = "audio/amr";
                } else if (urlLower.endsWith("")) {
                    audioType = "audio/mmf";
                } else if (urlLower.endsWith("")) {
                    audioType = "audio/imy";
                } else if (urlLower.endsWith("")) {
                    audioType = "audio/bas";
                } else if (urlLower.endsWith("")) {
                    audioType = "audio/x-m4a";
                } else if (urlLower.endsWith("")) {
                    audioType = "";
                } else {
                    return;
                }
                AppContext.fileStore.setPath(playbackUrl.substring("file://".length()));
                player = Manager.createPlayer(AppContext.fileStore.openInputStream(), audioType);
                startPlayer();
            }
            // Polls every 250 ms while the player is realized or started. In any other state, or
            // once the player was dropped, stopPlayer clears playing and ends the loop. Each pass
            // repaints to update the elapsed time.
            while (playing) {
                // the key thread may stop and drop the player meanwhile
                Player current = player;
                if (current != null
                        && (current.getState() == Player.REALIZED || current
                        .getState() == Player.STARTED)) {
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                    }
                } else {
                    stopPlayer();
                }
                repaint();
            }
        } catch (Exception e) {
            // Any exception or error ends playback, so the next paint leaves the screen.
            playing = false;
        } catch (Error e) {
            playing = false;
        } finally {
            System.gc();
        }
    }

    /**
     * The player is realized and prefetched before its VolumeControl is read, and the stored
     * volume is applied before start. A missing control leaves volumeControl null, and then every
     * key stops playback.
     */
    private void startPlayer() throws MediaException {
        player.addPlayerListener(this);
        player.realize();
        player.prefetch();
        volumeControl = (VolumeControl) player.getControl("VolumeControl");
        if (volumeControl != null) volumeControl.setLevel(volume);
        // The start time is reset right before start so the displayed time counts from actual
        // playback.
        playbackStartTime = System.currentTimeMillis();
        repaint();
        player.start();
        repaint();
    }


    /**
     * Synchronized because both the key thread and the playback thread call it. Nulling the field
     * after closing makes a second call skip the player and only clear playing.
     */
    private synchronized void stopPlayer() throws MediaException {
        if (player != null) {
            player.stop();
            player.close();
            player = null;
        }
        playing = false;
    }

    /** Stops the player if one is playing. */
    public final void stopPlayback() {
        // For callers outside this class; even when stopping fails, playing is cleared so the
        // polling loop ends.
        try {
            if (player != null) stopPlayer();
        } catch (Exception e) {
            playing = false;
        }
    }


    /**
     * Copies level changes into volume so the bars follow the control even when the change came
     * from outside keyPressed.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.VOLUME_CHANGED)) {
            volume = volumeControl.getLevel();
        }
    }
}
