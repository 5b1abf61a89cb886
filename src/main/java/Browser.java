/*
 * Runs the application's lifecycle around one shared static screen. The first startApp loads
 * locale and images, builds the screen and starts it, either by calling run directly or through
 * callSerially. Later startApp calls reattach the new Display to that screen and show it again.
 * Pausing and releasing resources save pending configuration, and destroyApp clears the static
 * references so the next start rebuilds everything.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Browser extends MIDlet {
    public Display display;
    private boolean paused;
    private static BaseScreen canvas;
    private static boolean initPending = true;

    public final void startApp() {
        display = Display.getDisplay(this);

        // The screen is static and outlives each startApp call, so resuming only needs to reattach
        // the fresh Display.
        if (Browser.canvas != null) {
            canvas.display = display;
            releaseResources(false);

            if (paused) {
                paused = false;
            }

            canvas.repaint();
            display.setCurrent(Browser.canvas);
            return;
        }

        // Reached only before the screen exists, so a resume after a pause just clears the flag
        // and builds nothing.
        if (paused) {
            paused = false;
            return;
        }

        // Only destroyApp sets this flag back to true, so initialisation runs once per lifecycle.
        if (!initPending) return;

        initPending = false;
        BaseScreen.setMidlet(this);
        Resources.initLocale();
        Resources.loadImages();

        canvas = new BaseScreen(this);
        Browser.canvas.repaint();
        releaseResources(false);

        if (Resources.singleThread) {
            new Thread(canvas).run();
        } else {
            display.callSerially(canvas);
        }
    }

    /**
     * Steps run in a fixed order: set the view height, stop any music, save bookmarks, write debug
     * dumps, save then reload stores, and finally flush pages.
     */
    public static void updateState() {
        Resources.setViewHeight();

        // If sound + music are enabled, and canvas music is currently playing, stop it
        if (AppContext.soundEnabled && BaseScreen.musicEnabled) {
            if (canvas.music != null && canvas.music.playing) {
                canvas.music.stopPlayback();
            }
        }

        if (Resources.bookmarksDirty) {
            Resources.saveBookmarksIfAny();
        }

        if (AppContext.debugMode) {
            Resources.dumpState();
            Resources.dumpLog();
        }

        if (AppContext.pendingSave) {
            Resources.saveStores();
        }
        if (AppContext.pendingLoad) {
            Resources.reloadStores();
        }

        Page.flushAll();
    }

    public final void destroyApp(boolean unconditional) {
        // Set a global shutdown flag
        AppContext.exiting = true;
        // Lets a later startApp build a new screen.
        initPending = true;
        canvas.gameListener = null;
        canvas.menuListener = null;

        // Clear singleton references
        AppContext.mainCanvas = null;
        canvas = null;

        display.setCurrent(null);

        System.gc();
    }

    public final void pauseApp() {
        // Checked by the next startApp()
        paused = true;
        savePendingConfig();
    }

    /**
     * The force flag is not read here.
     */
    public final void releaseResources(boolean force) {
        savePendingConfig();
    }

    // Saves the configuration once if a save was requested
    private static void savePendingConfig() {
        if (Config.saveOnPause) {
            // The flag is cleared before saving, so repeated pause or release calls save only once
            // per request.
            Config.saveOnPause = false;
            Config.save(false);
        }
    }
}
