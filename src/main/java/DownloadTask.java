/*
 * Downloads an HTTP resource into a file store while drawing progress, and can instead fetch only
 * the response headers and show them, or list earlier downloads. A caller sets url and calls
 * startDownload, which starts a worker thread; run then either downloads or, when downloadMode is
 * false, runs showFileInfo. The worker follows redirects in connect, opens the target file, may
 * block on a prompt form until commandAction on the UI side clears awaitingChoice, and then copies
 * the body while updateProgress fills text fields that paintProgress draws. The static history
 * vector holds url and file name pairs shared by every instance.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class DownloadTask implements CommandListener, Runnable {

    /**
     * Copy buffer size in kilobytes for modes other than 4; shifted left by 10, so 5 gives a 5120
     * byte buffer.
     */
    public static int bufferSizeKb = 5;
    /**
     * When true, the saved name comes from the Content-Disposition header or the last URL segment
     * rather than from the name the caller passed.
     */
    public static boolean useContentName = true;
    /**
     * Set by the worker before a prompt and cleared by commandAction, or by showResumePrompt when
     * there is enough space; the worker spins on it with Thread.yield.
     */
    private boolean awaitingChoice;
    public String url = "";
    /**
     * URL of the request in progress; resolveUrl moves it to each redirect target, and a history
     * selection sets it.
     */
    public String currentUrl = "";
    /**
     * Sent as the Referer of the first request, and returned by getCurrentName when the page URL
     * is blank.
     */
    public String startUrl;
    /**
     * True when the last Accept-Ranges header was present and not "none"; it picks the mode text
     * and decides whether the space prompt offers to continue.
     */
    private boolean acceptRanges;
    /**
     * Last status code read; connect and showFileInfo test it for the three redirect codes.
     */
    private int responseCode;
    /**
     * Keeps progress updating even while a session is open; resetDisplay clears it.
     */
    public static boolean progressAlways = false;
    private Command continueCommand;
    private Command stopCommand;
    // url and file name pairs, newest first
    public static Vector history = null;
    private Command backCommand;
    private Command selectCommand;
    private Command closeCommand;
    private Command deleteCommand;
    private Command detailsCommand;
    /**
     * Chooses what run does; run sets it back to true before showing file info, so the next run
     * downloads.
     */
    public boolean downloadMode;
    private Thread worker = null;
    /**
     * Answer to the last prompt. resetState presets it to true, so a prompt skipped because space
     * suffices counts as continue.
     */
    private boolean proceedChosen = false;
    public String fileName = "";
    /**
     * Checked by connect and the copy loops to end early; once set, download's catch ignores
     * further errors instead of reporting them.
     */
    private boolean stopped;
    private HttpConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * When true, finishIfStopped leaves the display mode alone.
     */
    private boolean cleanedUp = false;
    /**
     * Shown before the folder by getStoragePath; stays "---" for a platform mode initStorage does
     * not handle.
     */
    private String storageLabel = "---";
    /**
     * Bar maximum in kilobytes; setProgressInfo never stores less than 1.
     */
    private long progressMax;
    /**
     * Set by computeLayout; static so stopProgressTimer can size its repaint area from them.
     */
    private static int barHeight;
    private static int lineHeight;
    private int barWidth;
    private int barPadding;
    /**
     * True during the connecting phase, when paintProgress leaves out its last two lines.
     */
    private boolean hidesDetails;
    private String percentText;
    private String sizeText;
    /**
     * Zero until the body transfer starts; paintProgress shows elapsed time only while it is
     * nonzero.
     */
    private long startTime = 0L;
    private String firstLineText;
    private String secondLineText;
    private String nameText;
    private String modeText;
    private long progressCurrent;
    public static boolean pendingSave;
    /**
     * Runs on progressTimer every 250 ms during the copy; stopProgressTimer cancels both and nulls
     * them.
     */
    private Config progressTask;
    private Timer progressTimer;

    /**
     * Builds the commands and sets up storage. The history vector is created only on the first
     * construction, and Resources.resetHistory runs only then, so later instances share the same
     * list. backCommand and selectCommand have the same label but different command types.
     */
    public DownloadTask() {
        downloadMode = true;
        AppContext.downloading = false;
        currentUrl = "";
        backCommand = new Command(Resources.getString(149), Command.OK, 1);
        selectCommand = new Command(Resources.getString(149), Command.SCREEN, 1);
        closeCommand = new Command(Resources.getString(155), Command.BACK, 1);
        deleteCommand = new Command(Resources.getString(182), Command.SCREEN, 2);
        detailsCommand = new Command(Resources.getString(183), Command.SCREEN, 3);
        initStorage();
        if (history == null) {
            history = new Vector();
            Resources.resetHistory();
        }
    }

    /**
     * For each handled platform mode, sets a label and a default folder, but the default is used
     * only while storageFolder is still empty, so a folder chosen earlier is kept. Mode 3 picks
     * its default from deviceType.
     */
    public final void initStorage() {
        if ((AppContext.platformMode == 1) || (AppContext.platformMode == 5)) {
            storageLabel = "Mot";
            AppContext.storageFolder = AppContext.storageFolder.length() == 0 ? "a/" : AppContext.storageFolder;
        } else if (AppContext.platformMode == 2) {
            storageLabel = "Sie";
            AppContext.storageFolder = AppContext.storageFolder.length() == 0 ? "0:/" : AppContext.storageFolder;
        } else if (AppContext.platformMode == 3) {
            storageLabel = "SUN";
            if (AppContext.deviceType == 1) {
                AppContext.storageFolder = AppContext.storageFolder.length() == 0 ? "c/" : AppContext.storageFolder;
            } else if (AppContext.deviceType == 2) {
                AppContext.storageFolder = AppContext.storageFolder.length() == 0 ? "0:/" : AppContext.storageFolder;
            } else {
                AppContext.storageFolder = AppContext.storageFolder.length() == 0 ? "c:/" : AppContext.storageFolder;
            }
        } else if (AppContext.platformMode == 4) {
            storageLabel = "RMS";
            AppContext.storageFolder = AppContext.storageFolder.length() == 0 ? "RMS:/" : AppContext.storageFolder;
        }
    }

    /**
     * With a non-null prefix, the name becomes the prefix plus either the URL's base name without
     * query (useContentName on) or the current file's base name; a null prefix leaves fileName
     * unchanged. Screen 130 opens in both cases.
     */
    public final void setFileName(String prefix) {
        if (prefix != null) {
            fileName = prefix + (useContentName ? ByteCollector.stripQuery(ByteCollector.baseName(url)) : ByteCollector.baseName(fileName));
        }
        AppContext.mainCanvas.openScreen(130);
    }

    // -10/-10 asks whether an existing file may be overwritten
    private void showResumePrompt(long freeSpace, long fileSize, boolean canResume) {
        // Four outcomes: both values -10 ask about overwriting with continue and cancel; enough
        // space returns at once without a form; mode 4 or a resumable transfer shows the figures
        // with continue and cancel; otherwise the figures appear with stopCommand alone. An
        // unknown length of -1 is below any free space of 0 or more, so it never prompts:
        // freeSpace 50000 against -1 returns immediately.
        Form form = new Form(Resources.getString(215));
        String info;
        // Created anew on each call; commandAction compares by identity, so only the commands on
        // the form now shown match.
        continueCommand = new Command(Resources.getString(152), Command.OK, 0);
        form.setCommandListener(this);
        if (freeSpace == -10L && fileSize == -10L) {
            form.setTitle(Resources.getString(273));
            info = Resources.getString(272);
            form.addCommand(continueCommand);
            stopCommand = new Command(Resources.getString(153), Command.CANCEL, 1);
        } else if (freeSpace >= fileSize) {
            awaitingChoice = false;
            return;
        } else if ((AppContext.platformMode == 4) || canResume) {
            if (AppContext.platformMode == 4) {
                info = Resources.getString(427) + '\n' + Resources.getString(211) + freeSpace + '\n' + Resources.getString(212) + fileSize;
                form.addCommand(continueCommand);
                stopCommand = new Command(Resources.getString(153), Command.CANCEL, 1);
            } else {
                info = Resources.getString(213) + '\n' + Resources.getString(211) + freeSpace + '\n' + Resources.getString(212) + fileSize + '\n' + Resources.getString(214);
                form.addCommand(continueCommand);
                stopCommand = new Command(Resources.getString(153), Command.CANCEL, 1);
            }
        } else {
            info = Resources.getString(210) + '\n' + Resources.getString(211) + freeSpace + '\n' + Resources.getString(212) + fileSize;
            // This single command is stopCommand, so pressing it sets proceedChosen to false and
            // the worker abandons the download.
            stopCommand = new Command(Resources.getString(149), Command.OK, 0);
        }
        form.addCommand(stopCommand);
        form.append(info);
        AppContext.showScreen(form);
        // Keeps the backlight on while the form waits for an answer.
        if (BaseScreen.keepBacklight) {
            DisplaySettings.keepLit();
        }
    }

    /**
     * Stores the name and starts a normal-priority thread that runs run on this object.
     */
    private void startWorker(String name) {
        fileName = name;
        worker = new Thread(this);
        worker.setPriority(Thread.NORM_PRIORITY);
        worker.start();
    }

    /**
     * Keeps the canvas busy for the whole run and clears it in finally. A SecurityException, such
     * as a refused connection permission, gets its own alert; any other exception shows its
     * message.
     */
    public final void run() {
        try {
            AppContext.mainCanvas.setBusy(true);
            if (downloadMode) {
                if (AppContext.sessionOpen) {
                    AppContext.mainCanvas.activeView.goBack();
                }
                System.gc();
                AppContext.downloading = true;
                BaseScreen.displayState = 2;
                // Clears stop and cleanup flags from the previous run before a new download
                // starts.
                resetState();
                download();
            } else {
                AppContext.mainCanvas.setWaiting(true);
                downloadMode = true;
                showFileInfo();
            }
        } catch (SecurityException e) {
            AppContext.showAlert(Resources.getString(187), Resources.getString(226), AppContext.mainCanvas);
        } catch (Exception e) {
            AppContext.showAlert(Resources.getString(187), Resources.getString(227) + " " + e.getMessage(), AppContext.mainCanvas);
        } finally {
            AppContext.mainCanvas.setBusy(false);
        }
    }

    private void download() throws Exception {
        startTime = 0L;
        // Progress is drawn only when no session is open, unless progressAlways is set.
        if (!AppContext.sessionOpen || progressAlways) {
            updateProgress(true, false, 0L, 0L, 0L, 0L, true);
        }
        // last step reached, reported with a failure
        int step = 1;
        boolean created = false;
        try {
            // connect returns null both on failure and on stop; only a null that was not caused by
            // a stop is an error.
            if ((connection = connect()) == null) {
                if (!stopped) {
                    throw new IOException(Resources.getString(219));
                }
                return;
            }
            step = 2;
            if (!AppContext.fileStore.open((AppContext.platformMode == 4 ? "/" : "file:///") + fileName)) {
                throw new Exception(Resources.getString(220));
            }
            step = 3;
            boolean exists = AppContext.fileStore.existsOpened();
            step = 4;
            // The overwrite prompt appears only when the file exists and this is not a resume; the
            // worker blocks until the user answers.
            if (!AppContext.resumeDownload && exists) {
                awaitingChoice = true;
                showResumePrompt(-10L, -10L, false);
                // wait until the user has answered the prompt
                do {
                    Thread.yield();
                } while (awaitingChoice);
                // A refusal ends through onFinished, which also closes streams and the connection.
                if (!proceedChosen) {
                    onFinished();
                    return;
                }
                try {
                    // The old file is deleted here and recreated at step 5.
                    AppContext.fileStore.deleteOpened();
                    exists = false;
                } catch (Exception e) {
                    throw new Exception(Resources.getString(221) + e.toString());
                }
            }
            step = 5;
            // created records that this run made the file, so discard deletes only such a file and
            // never one being resumed.
            if (!exists) {
                try {
                    AppContext.fileStore.createOpened();
                    created = true;
                } catch (Exception e) {
                    throw new Exception(Resources.getString(222) + e.toString());
                }
            }
            step = 6;
            System.gc();
            // Free space is the storage left minus a 1024 byte reserve; mode 4 also caps it at
            // free heap minus 15000, since the whole body goes into memory. Example: heap 200000
            // and storage 1000000 give min(185000, 998976) = 185000.
            long freeSpace = AppContext.platformMode == 4 ? Math.min(Runtime.getRuntime().freeMemory() - 15000L, AppContext.fileStore.getOpenedAvailableSize() - 1024L) : AppContext.fileStore.getOpenedAvailableSize() - 1024L;
            step = 7;
            long offset = 0L;
            // Range requests are made only in modes 2 and 3; the other modes always write from
            // offset 0.
            if ((AppContext.platformMode == 2) || (AppContext.platformMode == 3)) {
                String ranges;
                if (AppContext.resumeDownload) {
                    // A resume starts after the bytes already in the file.
                    offset = AppContext.fileStore.getOpenedFileSize();
                }
                step = 8;
                // "bytes=N-" asks for everything from byte N on; an offset of 4096 sends
                // "bytes=4096-".
                connection.setRequestProperty("Range", "bytes=" + offset + '-');
                if ((ranges = connection.getHeaderField("Accept-Ranges")) != null && !ranges.toUpperCase().equals("NONE")) {
                    acceptRanges = true;
                } else {
                    acceptRanges = false;
                    // A resume cannot continue when the server does not declare range support.
                    if (AppContext.resumeDownload && !acceptRanges) {
                        throw new IOException(Resources.getString(186));
                    }
                }
                // A 200 answer ignored the Range: its body is the whole file, written from the start.
                if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                    offset = 0L;
                }
            }
            step = 9;
            // Opening at the offset makes a resumed body land after the existing bytes.
            outputStream = AppContext.fileStore.openOutputStream(offset);
            step = 10;
            // This is -1 when the server gives no length. When resuming from a nonzero offset, it
            // is the remaining length only.
            long length = connection.getLength();
            step = 11;
            awaitingChoice = true;
            // Continuing on low space is offered only outside mode 4 and when the server accepts
            // ranges.
            showResumePrompt(freeSpace, length, AppContext.platformMode != 4 && acceptRanges);
            do {
                Thread.yield();
            } while (awaitingChoice);
            if (!proceedChosen) {
                // A file this run created is removed when the user declines.
                discard(created);
                onFinished();
                return;
            }
            if (AppContext.resumeDownload) {
                // Turns the remaining length into the total, so it compares with the offset:
                // offset 4096 plus remaining 6000 gives 10096.
                length += offset;
            }
            // A fresh download always transfers; a resume transfers only when the offset is below
            // a known total, so a complete file skips straight to the end.
            if (offset == 0L || (length >= 0L && offset < length)) {
                long started = System.currentTimeMillis();
                startTime = started;
                long received = offset;
                if (!AppContext.sessionOpen || progressAlways) {
                    updateProgress(false, true, 0L, length, received, 0L, true);
                }
                inputStream = connection.openInputStream();
                step = 12;
                responseCode = connection.getResponseCode();
                // Only 200 and 206 are accepted; any other code is thrown with its message.
                if ((responseCode == HttpConnection.HTTP_OK) || (responseCode == HttpConnection.HTTP_PARTIAL)) {
                    step = 13;
                    byte[] buffer;
                    try {
                        // With an unknown length in mode 4, the buffer takes the free space less
                        // another 15000 bytes.
                        if ((AppContext.platformMode == 4) && (length == -1L)) {
                            length = freeSpace - 15000L;
                        }
                        // In mode 4 the buffer must hold the whole file; the other modes use
                        // bufferSizeKb kilobytes.
                        buffer = new byte[(int) (AppContext.platformMode == 4 ? length : bufferSizeKb << 10)];
                    } catch (Exception e) {
                        throw new Exception(e.toString());
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        if (AppContext.platformMode == 4) {
                            throw new Exception(e.toString());
                        }
                        buffer = new byte[1024];
                    }
                    step = 14;
                    startProgressTimer();
                    int read;
                    if (AppContext.platformMode == 4) {
                        // the whole file is kept in memory and stored at once
                        while ((read = inputStream.read(buffer, (int) received, (int) (length - received))) != -1 && received < length) {
                            received += read;
                            // Each read adds its payload plus a fixed 40 to both traffic counters.
                            AppContext.bytesReceived += read + 40;
                            Resources.totalBytes += read + 40;
                            if (!AppContext.sessionOpen || progressAlways) {
                                updateProgress(false, false, started, length, received, offset, false);
                            }
                            if (stopped) {
                                break;
                            }
                        }
                        AppContext.fileStore.writeBytes(buffer, 0, (int) received);
                    } else {
                        // stopped is checked before each read, so a stop takes effect after the
                        // current chunk is written.
                        while (!stopped && (read = inputStream.read(buffer)) != -1) {
                            received += read;
                            AppContext.bytesReceived += read + 40;
                            Resources.totalBytes += read + 40;
                            outputStream.write(buffer, 0, read);
                            if (!AppContext.sessionOpen || progressAlways) {
                                updateProgress(false, false, started, length, received, offset, false);
                            }
                        }
                        outputStream.flush();
                    }
                } else {
                    throw new Exception("HTTP " + responseCode + ": " + connection.getResponseMessage());
                }
                step = 15;
                // Fixed amounts added once per completed transfer.
                AppContext.bytesSent += 160;
                AppContext.bytesReceived += 400;
                Resources.totalBytes += 560;
            }
            // Without wrapLines the end is reported by an alert. cleanedUp becomes true only when
            // the progress screen was not being updated, so finishIfStopped then leaves the
            // display alone.
            if (!stopped && !AppContext.wrapLines) {
                AppContext.showAlert(Resources.getString(207), Resources.getString(224), AppContext.mainCanvas);
                stopped = true;
                cleanedUp = AppContext.sessionOpen && !progressAlways;
                return;
            }
            // With wrapLines and no session, the display is reset here, and cleanedUp keeps
            // finishIfStopped from switching it again.
            if (!stopped && !AppContext.sessionOpen && AppContext.wrapLines) {
                cleanedUp = true;
                resetDisplay();
                AppContext.mainCanvas.repaint();
                return;
            }
        } catch (Exception e) {
            // Errors after a stop and end-of-stream errors end quietly; others delete a file this
            // run created, reset the display and rethrow with the last step, which run shows in
            // its alert.
            if (!stopped && !(e instanceof EOFException)) {
                discard(created);
                resetDisplay();
                throw new Exception(" " + e + " errcode=" + step);
            }
            return;
        } finally {
            // Runs on every exit: the name is cleared, the task marked stopped, the display
            // switched if needed, then streams and timer are released.
            BaseScreen.finished = true;
            if (BaseScreen.keepBacklight) {
                DisplaySettings.refresh();
            }
            fileName = null;
            stopped = true;
            finishIfStopped();
            closeStreams();
            stopProgressTimer();
        }
    }

    // deletes the file this run created when the download ends without it
    private static void discard(boolean created) {
        try {
            if (created) {
                AppContext.fileStore.deleteOpened();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each resource is closed in its own try, so one failure does not keep the others open, and
     * each failure shows its own alert. The output stream is flushed and closed before the file
     * store, and fields are nulled so a second call, as from onFinished, skips them.
     */
    private void closeStreams() {
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception e) {
            AppContext.showAlert(Resources.getString(187), Resources.getString(225) + e.toString(), AppContext.mainCanvas);
        }
        try {
            AppContext.fileStore.closeOpened();
        } catch (Exception e) {
            AppContext.showAlert(Resources.getString(187), Resources.getString(228) + e.toString() + Resources.getString(229), AppContext.mainCanvas);
        }
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception e) {
            AppContext.showAlert(Resources.getString(187), Resources.getString(230) + e.toString(), AppContext.mainCanvas);
        }
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            AppContext.showAlert(Resources.getString(187), Resources.getString(231) + e.toString(), AppContext.mainCanvas);
        }
        AppContext.downloading = false;
        System.gc();
    }

    // follows up to five redirects and reopens the final url for reading
    private HttpConnection connect() {
        // Each pass resolves the URL, opens it, sends headers and reads the status. On a final
        // status the connection is closed and reopened with only User-Agent: the first has already
        // sent its request, and an HttpConnection accepts request properties only before that, so
        // download could not add its Range header to it.
        String cookie = null;
        String referer = startUrl;
        String disposition = null;
        HttpConnection conn = null;
        int attempts = 0;
        currentUrl = url;
        try {
            do {
                // On the first pass an empty startUrl makes the request URL its own referer.
                referer = resolveUrl(referer, attempts);
                // The last argument asks for timeout exceptions unless directMode is on.
                conn = (HttpConnection) Connector.open(currentUrl, Connector.READ_WRITE, !Resources.directMode);
                if (conn == null || Resources.stopRequested) {
                    break;
                }
                setRequestHeaders(conn, cookie, referer, -1);
                ++attempts;
                if (stopped) {
                    conn.close();
                    conn = null;
                    break;
                }
                cookie = readResponseHeaders(conn);
                if (responseCode != HttpConnection.HTTP_TEMP_REDIRECT && responseCode != HttpConnection.HTTP_MOVED_TEMP && responseCode != HttpConnection.HTTP_MOVED_PERM) {
                    disposition = conn.getHeaderField("Content-Disposition");
                    conn.close();
                    conn = (HttpConnection) Connector.open(currentUrl, Connector.READ_WRITE, !Resources.directMode);
                    AppContext.bytesSent += currentUrl.length() + 220;
                    Resources.totalBytes += currentUrl.length() + 220;
                    conn.setRequestProperty("User-Agent", AppContext.userAgent);
                    AppContext.bytesSent += 14 + AppContext.userAgent.length();
                    Resources.totalBytes += 14 + AppContext.userAgent.length();
                    break;
                }
                // The next target comes from Location; a missing header ends the loop.
                url = conn.getHeaderField("Location");
                url = Resources.encodeUrl(url, false, true);
                if (url != null) {
                    AppContext.bytesReceived += url.length();
                    Resources.totalBytes += url.length();
                }
                conn.close();
                // a redirect ending the loop (no Location, or the fifth) leaves no connection
                conn = null;
            } while (url != null && attempts < 5);
        } catch (Exception e) {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException x) {
            }
            conn = null;
        }
        String name;
        // A name from Content-Disposition wins over the URL's base name; either is placed in
        // storageFolder, only when useContentName is on. Every connection returned is first
        // recorded in history.
        if (conn != null) {
            if ((name = parseFileName(disposition)).length() != 0 && useContentName) {
                fileName = AppContext.storageFolder + name;
            } else if (useContentName) {
                fileName = AppContext.storageFolder + ByteCollector.stripQuery(ByteCollector.baseName(currentUrl));
            }
            saveToHistory();
        }
        return conn;
    }

    /**
     * Takes the text after "filename=", strips surrounding double quotes and keeps the last path
     * segment. Example: filename="a/b.zip" becomes "a/b.zip" and then "b.zip"; a null header or
     * one without filename= gives "".
     */
    private static String parseFileName(String disposition) {
        String name = "";
        if (disposition != null) {
            int index;
            if ((index = disposition.indexOf("filename=")) != -1) {
                name = disposition.substring(index + 9);
            }
            if (ByteCollector.startsWith(name, '"') && ByteCollector.endsWith(name, '"')) {
                name = name.substring(1, name.length() - 1);
            }
        }
        return lastPathSegment(name);
    }

    // keeps only the part after the last path separator
    private static String lastPathSegment(String name) {
        // Both slash kinds count as separators: "x\\y/z.bin" gives "z.bin". "." and ".." give "",
        // so callers fall back to the URL name.
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (index != -1) {
            name = name.substring(index + 1);
        }
        if (name.equals(".") || name.equals("..")) {
            return "";
        }
        return name;
    }

    /**
     * Sends Connection, optional Cookie and Referer, and User-Agent, adding an estimated size for
     * each to the sent counters. An empty or "null" agent is replaced by a default first. Any
     * range other than -1 adds a full-range header: showFileInfo passes 0, connect passes -1.
     */
    private void setRequestHeaders(HttpConnection conn, String cookie, String referer, int range) throws IOException {
        conn.setRequestProperty("Connection", "close");
        AppContext.bytesSent += currentUrl.length() + 220;
        Resources.totalBytes += currentUrl.length() + 220;
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
            AppContext.bytesSent += 10 + cookie.length();
            Resources.totalBytes += 10 + cookie.length();
        }
        if (referer != null) {
            conn.setRequestProperty("Referer", referer);
            AppContext.bytesSent += 11 + referer.length();
            Resources.totalBytes += 11 + referer.length();
        }
        if (AppContext.userAgent == null || AppContext.userAgent.length() == 0 || AppContext.userAgent.equals("null")) {
            AppContext.userAgent = "Opera/8.50 (Win32; U)";
        }
        conn.setRequestProperty("User-Agent", AppContext.userAgent);
        AppContext.bytesSent += 14 + AppContext.userAgent.length();
        Resources.totalBytes += 14 + AppContext.userAgent.length();
        if (range != -1) {
            conn.setRequestProperty("Range", "bytes=0-");
        }
    }

    // returns the referer for the next request and makes a relative redirect absolute
    private String resolveUrl(String referer, int attempt) {
        if (referer == null || referer.length() == 0) {
            referer = currentUrl;
        }
        if (attempt > 0) {
            referer = currentUrl;
            if (!url.startsWith("http://") && !url.startsWith(Resources.encodeUrl("http://", true, true))) {
                url = ByteCollector.parentPath(currentUrl) + url;
            }
            currentUrl = url;
        }
        return referer;
    }

    /**
     * Updates acceptRanges and responseCode and returns Set-Cookie, which the caller sends as
     * Cookie on the next redirect request.
     */
    private String readResponseHeaders(HttpConnection conn) throws IOException {
        String ranges = conn.getHeaderField("Accept-Ranges");
        acceptRanges = ranges != null && !ranges.toUpperCase().equals("NONE");
        String cookie;
        if ((cookie = conn.getHeaderField("Set-Cookie")) != null) {
            AppContext.bytesReceived += 14 + cookie.length();
            Resources.totalBytes += 14 + cookie.length();
        }
        responseCode = conn.getResponseCode();
        AppContext.bytesReceived += 150;
        Resources.totalBytes += 150;
        return cookie;
    }

    /**
     * Follows redirects as connect does, but allows up to 11 requests, sends a full Range header
     * and does not reopen the final connection. It builds a text of URL, name, dates, status,
     * length and range support and shows it in an alert; with useContentName it also sets fileName
     * and opens screen 130 first. finally closes the connection and clears the busy flag.
     */
    private void showFileInfo() {
        HttpConnection conn = null;
        String cookie = null;
        String referer = startUrl;
        String disposition = null;
        StringBuffer info = new StringBuffer();
        currentUrl = url;
        int attempts = 0;
        try {
            do {
                referer = resolveUrl(referer, attempts);
                conn = (HttpConnection) Connector.open(currentUrl, Connector.READ_WRITE, !Resources.directMode);
                if (conn == null) {
                    throw new Exception();
                }
                setRequestHeaders(conn, cookie, referer, 0);
                ++attempts;
                cookie = readResponseHeaders(conn);
                if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
                    url = conn.getHeaderField("Location");
                    url = Resources.encodeUrl(url, false, true);
                    if (url != null) {
                        AppContext.bytesReceived += url.length();
                        Resources.totalBytes += url.length();
                    }
                    conn.close();
                    continue;
                }
                disposition = conn.getHeaderField("Content-Disposition");
                break;
            } while (url != null && attempts <= 10);
            String name = parseFileName(disposition);
            info.append(Resources.getString(264)).append(currentUrl).append(" \n\n").append(name).append(" \n\n").append(Resources.getString(265)).append(BaseScreen.formatDate(conn.getDate(), true)).append(" \n\n").append(Resources.getString(266)).append(BaseScreen.formatDate(conn.getLastModified(), true)).append(" \n\n").append(Resources.getString(267)).append(conn.getResponseMessage()).append(" \n\n").append(Resources.getString(268)).append(conn.getResponseCode()).append(" \n\n").append(Resources.getString(269)).append((int) conn.getLength()).append(" \n\n").append(Resources.getString(acceptRanges ? 185 : 186));
            url = currentUrl;
            if (useContentName) {
                fileName = AppContext.storageFolder + (name.length() != 0 ? name : ByteCollector.stripQuery(ByteCollector.baseName(url)));
                AppContext.mainCanvas.openScreen(130);
            }
            AppContext.showAlert(Resources.getString(216), info.toString(), AppContext.mainCanvas);
        } catch (Exception e) {
            AppContext.showAlert(Resources.getString(187), Resources.getString(188) + " " + e, AppContext.mainCanvas);
            return;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
            AppContext.mainCanvas.setBusy(false);
        }
    }

    /**
     * Entries are url and name pairs, url at even indexes, newest at index 0. A url already
     * present is neither added again nor moved. At 60 elements, that is 30 pairs, the oldest pair
     * (last two elements) is dropped before inserting.
     */
    private void saveToHistory() {
        if (history == null) {
            return;
        }
        boolean found = false;
        int size = history.size();
        for (int index = 0; index < size; index += 2) {
            String entry;
            if ((entry = (String) history.elementAt(index)) != null && entry.equals(url)) {
                found = true;
                break;
            }
        }
        if (!found) {
            if (size == 60) {
                history.removeElementAt(history.size() - 1);
                history.removeElementAt(history.size() - 1);
            }
            history.insertElementAt(url, 0);
            history.insertElementAt(fileName, 1);
            AppContext.historyChanged = true;
        }
    }

    /**
     * No worker starts when initFileStore leaves fileStore null.
     */
    public final void startDownload(String name) {
        AppContext.initFileStore();
        if (AppContext.fileStore != null) {
            startWorker(name);
        }
    }

    /**
     * Label and folder are joined directly: "RMS" and "RMS:/" give "RMSRMS:/".
     */
    public final String getStoragePath() {
        return storageLabel + AppContext.storageFolder;
    }

    /**
     * Lists only the urls, so list index i maps to history elements 2i and 2i+1; nothing is shown
     * when history is empty.
     */
    public final void showHistory() {
        if (history != null && !history.isEmpty()) {
            List list = new List(Resources.getString(217), List.IMPLICIT);
            list.setSelectCommand(selectCommand);
            list.addCommand(deleteCommand);
            list.addCommand(detailsCommand);
            list.addCommand(closeCommand);
            list.setCommandListener(this);
            int size = history.size();
            for (int index = 0; index < size; index += 2) {
                list.append((String) history.elementAt(index), null);
            }
            AppContext.showScreen(list);
        }
    }

    /**
     * Handles the history list commands and the prompt commands. continue and stop release the
     * waiting worker.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == selectCommand) {
            if (displayable instanceof List) {
                int selectedIndex = ((List) displayable).getSelectedIndex();
                // List index 2 reads the url at element 4 and the name at element 5.
                currentUrl = (String) history.elementAt(selectedIndex * 2);
                fileName = (String) history.elementAt(selectedIndex * 2 + 1);
                AppContext.mainCanvas.openScreen(130);
            }
        } else if (command == detailsCommand) {
            if (displayable instanceof List) {
                int selectedIndex = ((List) displayable).getSelectedIndex();
                String entryUrl = (String) history.elementAt(selectedIndex * 2);
                String entryName = (String) history.elementAt(selectedIndex * 2 + 1);
                AppContext.mainCanvas.showMessage(Resources.getString(189) + entryUrl + Resources.getString(218) + entryName);
            }
        } else if (command == deleteCommand) {
            if (!(displayable instanceof List) || ((List) displayable).size() == 0) {
                return;
            }
            int selectedIndex;
            if ((selectedIndex = ((List) displayable).getSelectedIndex()) == -1) {
                return;
            }
            try {
                // Both removals use the same index because removing the url shifts its name down
                // into that slot.
                history.removeElementAt(selectedIndex * 2);
                history.removeElementAt(selectedIndex * 2);
                AppContext.historyChanged = true;
            } catch (ArrayIndexOutOfBoundsException e) {
                AppContext.mainCanvas.openScreen(130);
            }
            if (!history.isEmpty()) {
                showHistory();
            } else {
                AppContext.mainCanvas.openScreen(130);
            }
        } else if ((command == closeCommand) || (command == backCommand)) {
            AppContext.showScreen(AppContext.mainCanvas);
        } else if (command == continueCommand) {
            // proceedChosen is set before awaitingChoice is cleared, because the worker reads it
            // as soon as it sees the wait end.
            proceedChosen = true;
            awaitingChoice = false;
            AppContext.showScreen(AppContext.mainCanvas);
            if (downloadMode && AppContext.sessionOpen) {
                AppContext.mainCanvas.activeView.goBack();
            }
            AppContext.mainCanvas.repaint();
        } else if (command == stopCommand) {
            proceedChosen = false;
            awaitingChoice = false;
            AppContext.showScreen(AppContext.mainCanvas);
            AppContext.mainCanvas.openScreen(130);
        }
    }

    /**
     * Stops, closes, drops the worker and closes the session. It runs on the worker thread when a
     * prompt is declined, so terminateWorker lowers that same thread's priority.
     */
    public final void onFinished() {
        BaseScreen.displayState = 0;
        requestStop();
        closeStreams();
        terminateWorker();
        AppContext.sessionOpen = false;
        resetDisplay();
    }

    /**
     * Only raises the flag; the worker ends at its next check.
     */
    public final void stop() {
        requestStop();
        AppContext.sessionOpen = false;
    }

    /**
     * Clears progressAlways and the display state; with wrapLines it leaves the page through
     * goBack, otherwise it opens screen 130.
     */
    public static void resetDisplay() {
        progressAlways = false;
        BaseScreen.displayState = 0;
        if (AppContext.wrapLines) {
            // Back leaves the program's page the download opened (41, 79); a view that entered none, its label hidden, keeps its page
            Page page = AppContext.mainCanvas.activeView.currentPage;
            if (page != null && Page.isInternal(page.getUrl())) AppContext.mainCanvas.activeView.goBack();
        } else {
            AppContext.mainCanvas.openScreen(130);
        }
    }

    public static void forceDisplay() {
        AppContext.sessionOpen = true;
        resetDisplay();
    }

    /**
     * Switches to display mode 1 only after a stop that no other path has already cleaned up.
     */
    private void finishIfStopped() {
        if (stopped && !cleanedUp) {
            setDisplayMode(1);
        }
    }

    /**
     * proceedChosen starts true, so a prompt that returns without asking lets the download go on.
     */
    private void resetState() {
        cleanedUp = false;
        stopped = false;
        proceedChosen = true;
        acceptRanges = false;
    }

    /**
     * The thread is not interrupted; its priority is lowered and the reference dropped, and
     * cleanedUp stops finishIfStopped from changing the display.
     */
    private void terminateWorker() {
        cleanedUp = true;
        worker.setPriority(Thread.MIN_PRIORITY);
        worker = null;
    }

    private void requestStop() {
        stopped = true;
    }

    /**
     * Uses the trimmed URL of the current page, startUrl when that is blank, and "" when there is
     * no page.
     */
    public final String getCurrentName() {
        if (AppContext.mainCanvas.activeView.currentPage != null) {
            String name;
            return UiUtil.isBlank(name = UiUtil.trimValue(AppContext.mainCanvas.activeView.currentPage.getUrl())) ? startUrl : name;
        } else {
            return "";
        }
    }

    /**
     * Fires at once and then every 250 ms at a fixed rate.
     */
    private void startProgressTimer() {
        progressTask = new Config(AppContext.mainCanvas, 13);
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(progressTask, 0L, 250L);
    }

    private void stopProgressTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        // Repaints only the progress area: five text lines, 11 pixels of gaps and the bar.
        AppContext.mainCanvas.repaint(AppContext.mainCanvas.activeView.viewX, AppContext.mainCanvas.activeView.viewY, AppContext.mainCanvas.getViewWidth(), 5 * lineHeight + 11 + barHeight);
    }

    /**
     * Three phases: connecting shows one status text; starting shows the total size; during
     * transfer speed counts only bytes since offset, so resumed bytes do not inflate it. Example:
     * total 10240, received 5120, offset 0, 2000 ms elapsed give speed 2560 bytes/s, 5 of 10 KB,
     * 50%, and remaining 1000 * 5120 / 2560 = 2000 ms.
     */
    private void updateProgress(boolean connecting, boolean starting, long started, long total, long received, long offset, boolean repaint) {
        if (connecting) {
            setProgressInfo(true, "", Resources.getString(200), "", "", 0, 0, repaint);
        } else {
            long speed = 0L;
            String percent;
            String size;
            String firstLine;
            String secondLine;
            int maxKb;
            int doneKb;
            if (starting) {
                if (total <= 0L) {
                    percent = "";
                    size = Resources.getString(201) + '?';
                    firstLine = "";
                    secondLine = "";
                    maxKb = 0;
                } else {
                    // Sizes are floored to kilobytes, so 1500 bytes show as 1 KB; a total under
                    // 1024 leaves maxKb 0 and the bar maximum falls back to 1.
                    long totalKb = total >> 10;
                    percent = "";
                    size = Resources.getString(201) + totalKb + Resources.getString(159);
                    firstLine = "";
                    secondLine = "";
                    maxKb = (int) totalKb;
                }
                doneKb = 0;
            } else {
                long totalKb = total >> 10;
                long receivedKb = received >> 10;
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - started) != 0L) {
                    speed = (int) (1000L * (received - offset) / elapsed);
                }
                if (totalKb > 0L) {
                    // With no speed yet, the remaining kilobytes in bytes are multiplied by 1000
                    // directly as a time in milliseconds.
                    long remaining = Math.abs(1000L * (speed != 0L ? (totalKb - receivedKb << 10) / speed : totalKb - receivedKb << 10));
                    percent = receivedKb * 100L / totalKb + "%";
                    size = receivedKb + Resources.getString(159) + '/' + totalKb + Resources.getString(159);
                    firstLine = Resources.getString(202) + BaseScreen.formatTime(Math.abs(remaining));
                    secondLine = Resources.getString(203) + speed + Resources.getString(204);
                    maxKb = (int) totalKb;
                    doneKb = (int) receivedKb;
                } else {
                    percent = "";
                    size = receivedKb + Resources.getString(159);
                    firstLine = Resources.getString(203) + speed + Resources.getString(204);
                    secondLine = "";
                    maxKb = (int) totalKb;
                    doneKb = 0;
                }
            }
            setProgressInfo(false, percent, size, firstLine, secondLine, maxKb, doneKb, repaint);
        }
    }

    /**
     * The connecting phase first switches to display mode 0, which also computes the layout. The
     * mode text follows acceptRanges.
     */
    private void setProgressInfo(boolean connecting, String percent, String size, String firstLine, String secondLine, int max, int current, boolean repaint) {
        if (connecting) {
            setDisplayMode(0);
        }
        nameText = ByteCollector.baseName(fileName);
        modeText = Resources.getString(acceptRanges ? 152 : 153);
        hidesDetails = connecting;
        sizeText = size;
        percentText = percent;
        firstLineText = firstLine;
        secondLineText = secondLine;
        progressMax = max > 0 ? max : 1;
        setProgressValue(current, repaint);
    }

    private void setProgressValue(long current, boolean repaint) {
        progressCurrent = current;
        if (repaint) {
            AppContext.mainCanvas.repaint();
        }
    }

    /**
     * Layout is computed after screen 79 opens and before the repaint, so the frame uses current
     * font sizes.
     */
    public final void setDisplayMode(int mode) {
        UiUtil.displayMode = mode;
        AppContext.mainCanvas.openScreen(79);
        computeLayout();
        AppContext.mainCanvas.repaint();
    }

    /**
     * Bar height is the small font height plus 2, with 3 pixels of padding each side; a 176 pixel
     * view gives a 170 pixel bar.
     */
    private void computeLayout() {
        BaseScreen.displayState = 2;
        int width = AppContext.mainCanvas.getViewWidth();
        barHeight = BaseScreen.smallFont.getHeight() + 2;
        barPadding = 3;
        barWidth = width - (barPadding << 1);
        lineHeight = BaseScreen.mediumFont.getHeight();
    }

    /**
     * Clears the view to white and stacks, top to bottom, the name, the size, the bar with the
     * percent inside it, the elapsed time once started, the first line if not empty, the second
     * line, and two detail lines unless hidesDetails is set.
     */
    public final void paintProgress(Graphics g, int height) throws Throwable {
        if (AppContext.mainCanvas.activeView == null) {
            return;
        }
        Font mediumFont = BaseScreen.mediumFont;
        Font smallFont = BaseScreen.smallFont;
        int left = AppContext.mainCanvas.activeView.viewX;
        int top = AppContext.mainCanvas.activeView.viewY;
        int right = AppContext.mainCanvas.activeView.viewWidth + AppContext.mainCanvas.activeView.viewX;
        g.setColor(16777215);
        g.fillRect(left, top, AppContext.mainCanvas.getViewWidth(), height);
        g.setColor(0);
        int centerX = (left + right) >> 1;
        g.setFont(mediumFont);
        g.drawString(nameText, centerX, top, Graphics.HCENTER | Graphics.TOP);
        int y = top + (lineHeight + 1);
        g.drawString(sizeText, left + 3, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight + 1;
        drawProgressBar(g, left + barPadding, y, barWidth, barHeight);
        ++y;
        g.setFont(smallFont);
        g.drawString(percentText, centerX, y, Graphics.HCENTER | Graphics.TOP);
        g.setFont(mediumFont);
        if (startTime != 0L) {
            y += barHeight + 2;
            g.drawString(Resources.getString(385) + BaseScreen.formatTime(System.currentTimeMillis() - startTime), left + 3, y, Graphics.TOP | Graphics.LEFT);
        }
        if (firstLineText.length() != 0) {
            y += lineHeight + 2;
            g.drawString(firstLineText, left + 3, y, Graphics.TOP | Graphics.LEFT);
        }
        y += lineHeight + 2;
        g.drawString(secondLineText, left + 3, y, Graphics.TOP | Graphics.LEFT);
        if (!hidesDetails) {
            y += lineHeight + 2;
            g.drawString(Resources.getString(209), left + 3, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight + 2;
            g.drawString(modeText, left + 3, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The color set after the bar is the one used for the percent text and every later line
     * paintProgress draws.
     */
    private void drawProgressBar(Graphics g, int x, int y, int width, int height) {
        BaseScreen.drawBar(g, x, y, width, height, (int) progressMax, (int) progressCurrent, false);
        g.setColor(BaseScreen.colorValues[28]);
    }
}
