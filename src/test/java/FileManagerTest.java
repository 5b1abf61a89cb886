/*
 * Builds files in folders emptied by Emulator.folder, opens the file manager on them and fires
 * links as a user would. Folders open as local pages whose links are checked by URL. Images and
 * audio open in a MediaScreen, checked through the pixels Emulator.paint returns and through the
 * player Manager created last. Text files open in an InputBox.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

/** The file manager lists the storage and opens images, audio and text files. */
public class FileManagerTest {

    /** Opens the file manager on folder (c/...) with AppContext.openFileManager, as its command does. */
    private static Page openFolder(String folder) throws Exception {
        Emulator.start();
        AppContext.storageFolder = folder;
        AppContext.openFileManager();
        return Emulator.settle();
    }

    private static String[] links(Page page) {
        String[] urls = new String[page.linkStarts.length];
        // The URL of each link in page order.
        for (int i = 0; i < urls.length; i++) urls[i] = page.linkUrl(page.linkStarts[i]);
        return urls;
    }

    private static int pixel(MediaScreen screen, int x, int y) {
        // Repaints the whole screen on each call and masks off alpha, so colours compare as
        // 0xRRGGBB.
        return Emulator.paint(screen)[y * screen.getWidth() + x] & 0xffffff;
    }

    /** The top of the volume bar the player paints (its column at x 15 starts with the bar colour). */
    private static int volumeTop(MediaScreen screen) {
        int[] px = Emulator.paint(screen);
        // Scans column 15 from the top for the first pixel of bar colour colorValues[27]; -1 when
        // none is found.
        for (int y = 0; y < screen.getHeight(); y++) if ((px[y * screen.getWidth() + 15] & 0xffffff) == BaseScreen.colorValues[27]) return y;
        return -1;
    }

    private static MediaScreen shownMedia() throws Exception {
        // The media screen appears after the link runs, so the test waits up to 5 seconds for it.
        Emulator.waitFor(() -> Emulator.canvas.display.getCurrent() instanceof MediaScreen, 5000);
        return (MediaScreen) Emulator.canvas.display.getCurrent();
    }

    @Test
    public void browseFromTheRootsIntoFoldersAndBack() throws Exception {
        File dir = Emulator.folder("c/fm1");
        new File(dir, "pics").mkdir();
        new FileOutputStream(new File(dir, "a.txt")).close();
        Page roots = openFolder("");
        assertTrue(roots.isLocalFile);
        assertTrue(Arrays.asList(links(roots)).contains("file:///c/"));
        Emulator.fire("file:///c/");
        Emulator.fire("file:///c/fm1/");
        Page fm1 = Emulator.canvas.activeView.currentPage;
        // The listing has the parent folder first, then the subfolder, then the file.
        assertArrayEquals(new String[] { "file:///c/", "file:///c/fm1/pics/", "file:///c/fm1/a.txt" }, links(fm1));
        assertTrue("the selected entry is painted", Emulator.count(Emulator.paint(), Resources.colorPalette[10], 0, 0, Emulator.canvas.getWidth(), 40) > 20);
        Emulator.fire("pics/");
        assertEquals("c/fm1/pics/", AppContext.storageFolder);
        // Back returns to the parent listing, and storageFolder follows it.
        Emulator.canvas.commandAction(BaseScreen.backCommand, Emulator.canvas);
        assertEquals("file:///c/fm1/", Emulator.settle().getUrl());
        assertEquals("c/fm1/", AppContext.storageFolder);
    }

    @Test
    public void imageViewerPansCentresFitsAndCloses() throws Exception {
        // A 300×600 picture, red in the top half and blue in the bottom, so the centre pixel's
        // colour shows which part is in view.
        BufferedImage png = new BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = png.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 300, 300);
        g.setColor(Color.BLUE);
        g.fillRect(0, 300, 300, 300);
        ImageIO.write(png, "png", new File(Emulator.folder("c/fm2"), "picture.png"));
        openFolder("c/fm2/");
        Emulator.fire("picture.png");
        MediaScreen viewer = shownMedia();
        int w = viewer.getWidth(), h = viewer.getHeight();
        assertEquals(0xff0000, pixel(viewer, w / 2, h / 2 - 5));
        // DOWN pans the image up, bringing the blue half under the centre.
        viewer.keyPressed(viewer.getKeyCode(Canvas.DOWN));
        assertEquals("panned up", 0x0000ff, pixel(viewer, w / 2, h / 2 - 5));
        // FIRE centres the image, putting the red-blue border at the middle, so 5 pixels above it
        // is red again.
        viewer.keyPressed(viewer.getKeyCode(Canvas.FIRE));
        assertEquals("centred", 0xff0000, pixel(viewer, w / 2, h / 2 - 5));
        // KEY_STAR fits the 600-high image to the screen height, leaving it half as wide, so white
        // margins show at the sides and the blue half reaches the bottom.
        viewer.keyPressed(Canvas.KEY_STAR);
        assertEquals("fitted: the half-wide image leaves white at the side", 0xffffff, pixel(viewer, 2, h / 2));
        assertEquals(0x0000ff, pixel(viewer, w / 2, h - 2));
        viewer.keyPressed(-6);
        Emulator.waitFor(() -> Emulator.canvas.display.getCurrent() == Emulator.canvas, 5000);
    }

    @Test
    public void audioPlayerChangesVolumeMutesAndStops() throws Exception {
        // A 44-byte WAV header followed by 24000 data bytes.
        byte[] wav = new byte[44 + 24000];
        byte[] head = "RIFF....WAVEfmt ".getBytes("ISO-8859-1");
        System.arraycopy(head, 0, wav, 0, head.length);
        int[] fmt = { 16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0 };
        for (int i = 0; i < fmt.length; i++) wav[16 + i] = (byte) fmt[i];
        System.arraycopy("data".getBytes("ISO-8859-1"), 0, wav, 36, 4);
        FileOutputStream out = new FileOutputStream(new File(Emulator.folder("c/fm3"), "tune.wav"));
        out.write(wav);
        out.close();
        openFolder("c/fm3/");
        Emulator.fire("tune.wav");
        MediaScreen player = shownMedia();
        // The canvas keeps the open player in music, which lets later code stop it.
        assertSame(player, Emulator.canvas.music);
        Emulator.waitFor(() -> Manager.last != null && Manager.last.getState() == Player.STARTED, 5000);
        Manager.StandInPlayer sound = Manager.last;
        // Volume starts at 20; UP adds 20 and the bar's top moves 4 pixels higher, and two DOWN
        // presses bring the level from 40 to 0.
        assertEquals(20, sound.getLevel());
        int top = volumeTop(player);
        player.keyPressed(player.getKeyCode(Canvas.UP));
        assertEquals(40, sound.getLevel());
        assertEquals("the volume bar grows", top - 4, volumeTop(player));
        player.keyPressed(player.getKeyCode(Canvas.DOWN));
        player.keyPressed(player.getKeyCode(Canvas.DOWN));
        assertEquals(0, sound.getLevel());
        player.keyPressed(player.getKeyCode(Canvas.FIRE));
        assertTrue(sound.isMuted());
        // KEY_NUM0 stops the music and closes the player.
        player.keyPressed(Canvas.KEY_NUM0);
        assertEquals(Player.CLOSED, sound.getState());
        Emulator.paint(player); // a stopped player shows the canvas again when it is painted
        Emulator.waitFor(() -> Emulator.canvas.display.getCurrent() == Emulator.canvas, 5000);
        Emulator.fire("tune.wav");
        // Opening the file again must create a new player, not restart the closed one.
        Emulator.waitFor(() -> Manager.last != sound && Manager.last.getState() == Player.STARTED, 5000);
        Browser.updateState();
        assertEquals("leaving the MIDlet stops the music", Player.CLOSED, Manager.last.getState());
    }

    @Test
    public void textFileOpensInTheTextView() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(Emulator.folder("c/fm4"), "notes.txt"));
        // UTF-8 text with Cyrillic, which the text view must decode exactly, line break included.
        out.write("First line\nВторая строка".getBytes("UTF-8"));
        out.close();
        openFolder("c/fm4/");
        Emulator.fire("notes.txt");
        Emulator.waitFor(() -> Emulator.canvas.display.getCurrent() instanceof InputBox, 5000);
        assertEquals("First line\nВторая строка", ((InputBox) Emulator.canvas.display.getCurrent()).getString());
    }
}
