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

/**
 * Runs one download or one file-info lookup on its own worker thread, asks the user through forms,
 * and feeds the progress screen. Prompt answers reach the worker only through proceedChosen and
 * awaitingChoice.
 */
public final class DownloadTask implements CommandListener, Runnable {

    public static int bufferSizeKb = 5;
    public static boolean useContentName = true;
    private boolean awaitingChoice;
    public String url = "";
    public String currentUrl = "";
    public String startUrl;
    private boolean acceptRanges;
    private int responseCode;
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
    public boolean downloadMode;
    private Thread worker = null;
    private boolean proceedChosen = false;
    public String fileName = "";
    private boolean stopped;
    private HttpConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean cleanedUp = false;
    private String storageLabel = "---";
    private long progressMax;
    private static int barHeight;
    private static int lineHeight;
    private int barWidth;
    private int barPadding;
    private boolean showsDetails;
    private String percentText;
    private String sizeText;
    private long startTime = 0L;
    private String speedText;
    private String timeText;
    private String nameText;
    private String modeText;
    private long progressCurrent;
    public static boolean pendingSave;
    private Config progressTask;
    private Timer progressTimer;

    public DownloadTask() {
        downloadMode = true;
        App.offlineMode = false;
        currentUrl = "";
        backCommand = new Command(Settings.getString(149), 4, 1);
        selectCommand = new Command(Settings.getString(149), 1, 1);
        closeCommand = new Command(Settings.getString(155), 2, 1);
        deleteCommand = new Command(Settings.getString(182), 1, 2);
        detailsCommand = new Command(Settings.getString(183), 1, 3);
        initStorage();
        // history is static, so it is created once and shared by every task instance.
        if (history == null) {
            history = new Vector();
            Settings.resetHistory();
        }
    }

    private void initStorage() {
        if ((App.platformMode == 1) || (App.platformMode == 5)) {
            storageLabel = "Mot";
            App.pageTitle = App.pageTitle.length() == 0 ? "a/" : App.pageTitle;
        } else if (App.platformMode == 2) {
            storageLabel = "Sie";
            App.pageTitle = App.pageTitle.length() == 0 ? "0:/" : App.pageTitle;
        } else if (App.platformMode == 3) {
            storageLabel = "SUN";
            if (App.lastStatus == 1) {
                App.pageTitle = App.pageTitle.length() == 0 ? "c/" : App.pageTitle;
            } else if (App.lastStatus == 2) {
                App.pageTitle = App.pageTitle.length() == 0 ? "0:/" : App.pageTitle;
            } else {
                App.pageTitle = App.pageTitle.length() == 0 ? "c:/" : App.pageTitle;
            }
        } else if (App.platformMode == 4) {
            storageLabel = "RMS";
            App.pageTitle = App.pageTitle.length() == 0 ? "RMS:/" : App.pageTitle;
        }
    }

    public final void setFileName(String prefix) {
        if (prefix != null) {
            // A null prefix leaves fileName unchanged and only refreshes the view.
            fileName = prefix + (useContentName ? StringUtil.stripQuery(StringUtil.baseName(url)) : StringUtil.baseName(fileName));
        }
        App.mainCanvas.updateView(130);
    }

    // -10/-10 asks whether an existing file may be overwritten
    private void showResumePrompt(long freeSpace, long fileSize, boolean canResume) {
        Form form = new Form(Settings.getString(215));
        String info;
        continueCommand = new Command(Settings.getString(152), 4, 0);
        form.setCommandListener(this);
        // Sentinel call made when the target file already exists. The user chooses between
        // overwriting and stopping.
        if (freeSpace == -10L && fileSize == -10L) {
            form.setTitle(Settings.getString(273));
            info = Settings.getString(272);
            form.addCommand(continueCommand);
            stopCommand = new Command(Settings.getString(153), 3, 1);
        } else if (freeSpace >= fileSize) {
            awaitingChoice = false;
            return;
        } else if ((App.platformMode == 4) || canResume) {
            if (App.platformMode == 4) {
                info = Settings.getString(427) + '\n' + Settings.getString(211) + freeSpace + '\n' + Settings.getString(212) + fileSize;
                form.addCommand(continueCommand);
                stopCommand = new Command(Settings.getString(153), 3, 1);
            } else {
                info = Settings.getString(213) + '\n' + Settings.getString(211) + freeSpace + '\n' + Settings.getString(212) + fileSize + '\n' + Settings.getString(214);
                form.addCommand(continueCommand);
                stopCommand = new Command(Settings.getString(153), 3, 1);
            }
        } else {
            // No room and no resume: only a back-style command is offered. It is still
            // stopCommand, so choosing it cancels the download.
            info = Settings.getString(210) + '\n' + Settings.getString(211) + freeSpace + '\n' + Settings.getString(212) + fileSize;
            stopCommand = new Command(Settings.getString(149), 4, 0);
        }
        form.addCommand(stopCommand);
        form.append(info);
        App.showScreen(form);
        if (MainCanvas.useDisplayTimer) {
            Backlight.keepLit();
        }
    }

    private void startWorker(String name) {
        fileName = name;
        worker = new Thread(this);
        // 5 is Thread.NORM_PRIORITY.
        worker.setPriority(5);
        worker.start();
    }

    public final void run() {
        try {
            App.mainCanvas.setBusy(false);
            // downloadMode false means a file-info lookup. It is set back to true so the next run
            // downloads.
            if (downloadMode) {
                if (App.sessionOpen) {
                    App.mainCanvas.currentPage.goBack();
                }
                System.gc();
                App.offlineMode = true;
                MainCanvas.displayState = 2;
                resetState();
                download();
            } else {
                App.mainCanvas.setWaiting(true);
                downloadMode = true;
                showFileInfo();
            }
        } catch (SecurityException e) {
            App.showAlert(Settings.getString(187), Settings.getString(226), App.mainCanvas);
        } catch (Exception e) {
            App.showAlert(Settings.getString(187), Settings.getString(227) + " " + e.getMessage(), App.mainCanvas);
        } finally {
            App.mainCanvas.setBusy(false);
        }
    }

    private void download() throws Exception {
        startTime = 0L;
        if (!App.sessionOpen || progressAlways) {
            updateProgress(true, false, 0L, 0L, 0L, 0L, true);
        }
        // last step reached, reported with a failure
        int step = 1;
        try {
            if ((connection = connect()) == null) {
                if (!stopped) {
                    throw new IOException(Settings.getString(219));
                }
                return;
            }
            step = 2;
            // RMS paths get a leading "/", the other platforms a file URL.
            if (!App.fileStore.openPath((App.platformMode == 4 ? "/" : "file:///") + fileName)) {
                throw new Exception(Settings.getString(220));
            }
            step = 3;
            boolean exists = App.fileStore.canAccess();
            step = 4;
            // Outside resume mode, an existing file must be deleted before writing. Declining ends
            // the task here.
            if (!App.downloadMode && exists) {
                awaitingChoice = true;
                showResumePrompt(-10L, -10L, false);
                // wait until the user has answered the prompt
                do {
                    Thread.yield();
                } while (awaitingChoice);
                if (!proceedChosen) {
                    onFinished();
                    return;
                }
                try {
                    App.fileStore.delete();
                    exists = false;
                } catch (Exception e) {
                    throw new Exception(Settings.getString(221) + e.toString());
                }
            }
            step = 5;
            if (!exists) {
                try {
                    App.fileStore.truncateFile();
                } catch (Exception e) {
                    throw new Exception(Settings.getString(222) + e.toString());
                }
            }
            step = 6;
            System.gc();
            // In RMS mode the whole file is buffered in memory, so the limit is also the free heap
            // minus 15000 bytes. A 1024-byte reserve is always kept on the store.
            long freeSpace = App.platformMode == 4 ? Math.min(Runtime.getRuntime().freeMemory() - 15000L, App.fileStore.getFreeSpace() - 1024L) : App.fileStore.getFreeSpace() - 1024L;
            step = 7;
            long offset = 0L;
            // Ranged requests and resuming only happen on platform modes 2 and 3. Elsewhere offset
            // stays 0.
            if ((App.platformMode == 2) || (App.platformMode == 3)) {
                String ranges;
                if (App.downloadMode) {
                    offset = App.fileStore.getFileSize();
                }
                step = 8;
                // The Range header must be set before any response header is read, which is why
                // connect() hands back an unsent connection. A 4096-byte partial file gives
                // "bytes=4096-".
                connection.setRequestProperty("Range", "bytes=" + offset + '-');
                if ((ranges = connection.getHeaderField("Accept-Ranges")) != null && !ranges.toUpperCase().equals("NONE")) {
                    acceptRanges = true;
                } else {
                    acceptRanges = false;
                    // Resuming without server range support would corrupt the file, so it fails
                    // instead.
                    if (App.downloadMode && !acceptRanges) {
                        throw new IOException(Settings.getString(186));
                    }
                }
            }
            step = 9;
            // The stream starts at offset, so resumed bytes are appended after the existing part.
            outputStream = App.fileStore.openOutputStream(offset);
            step = 10;
            // This is -1 when the server gives no length. When resuming, it is the remaining
            // length only.
            long length = connection.getLength();
            step = 11;
            awaitingChoice = true;
            showResumePrompt(freeSpace, length, App.platformMode != 4 && acceptRanges);
            do {
                Thread.yield();
            } while (awaitingChoice);
            if (!proceedChosen) {
                onFinished();
                return;
            }
            if (App.downloadMode) {
                // Turns the remaining length into the full size. Example: 4096 bytes on disk plus
                // 6144 reported gives 10240.
                length += offset;
            }
            // The transfer is skipped when the file is already complete. It is also skipped when
            // resuming against an unknown length.
            if (offset == 0L || (length >= 0L && offset < length)) {
                long started = System.currentTimeMillis();
                startTime = started;
                long received = offset;
                if (!App.sessionOpen || progressAlways) {
                    updateProgress(false, true, 0L, length, received, 0L, true);
                }
                inputStream = connection.openInputStream();
                step = 12;
                responseCode = connection.getResponseCode();
                if ((responseCode == 200) || (responseCode == 206)) {
                    step = 13;
                    byte[] buffer;
                    try {
                        // An unknown length in RMS mode sizes the buffer to what memory allows.
                        if ((App.platformMode == 4) && (length == -1L)) {
                            length = freeSpace - 15000L;
                        }
                        // In RMS mode the buffer holds the whole file. Otherwise it is
                        // bufferSizeKb KiB, so 5 gives 5120 bytes.
                        buffer = new byte[(int) (App.platformMode == 4 ? length : bufferSizeKb << 10)];
                    } catch (Exception e) {
                        throw new Exception(e.toString());
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        if (App.platformMode == 4) {
                            throw new Exception(e.toString());
                        }
                        buffer = new byte[1024];
                    }
                    step = 14;
                    startProgressTimer();
                    int read;
                    if (App.platformMode == 4) {
                        // the whole file is kept in memory and stored at once
                        while ((read = inputStream.read(buffer, (int) received, (int) (length - received))) != -1 && received < length) {
                            received += (long) read;
                            // Traffic counters add 40 bytes per read on top of the payload, the
                            // same as in the streaming loop.
                            App.pendingState += read + 40;
                            Settings.totalBytes += (long) (read + 40);
                            if (!App.sessionOpen || progressAlways) {
                                updateProgress(false, false, started, length, received, offset, false);
                            }
                            if (stopped) {
                                break;
                            }
                        }
                        // Only the bytes actually received are stored, which may be fewer than the
                        // buffer size.
                        App.fileStore.writeBytes(buffer, 0, (int) received);
                    } else {
                        while (!stopped && (read = inputStream.read(buffer)) != -1) {
                            received += (long) read;
                            App.pendingState += read + 40;
                            Settings.totalBytes += (long) (read + 40);
                            outputStream.write(buffer, 0, read);
                            if (!App.sessionOpen || progressAlways) {
                                updateProgress(false, false, started, length, received, offset, false);
                            }
                        }
                        outputStream.flush();
                    }
                } else {
                    throw new Exception("HTTP " + responseCode + ": " + connection.getResponseMessage());
                }
                step = 15;
                App.loadCount += 160;
                App.pendingState += 400;
                Settings.totalBytes += 560L;
            }
            // With wrapLines off, the task ends with an alert. cleanedUp decides whether
            // finishIfStopped in finally still switches the display.
            if (!stopped && !App.wrapLines) {
                App.showAlert(Settings.getString(207), Settings.getString(224), App.mainCanvas);
                stopped = true;
                cleanedUp = App.sessionOpen && !progressAlways;
                return;
            }
            if (!stopped && !App.sessionOpen && App.wrapLines) {
                cleanedUp = true;
                resetDisplay();
                App.mainCanvas.repaint();
                return;
            }
        } catch (Exception e) {
            // A stop by the user or an EOFException ends the task quietly. Any other failure is
            // rethrown with the last step number.
            if (!stopped && !(e instanceof EOFException)) {
                resetDisplay();
                throw new Exception(" " + e + " errcode=" + step);
            }
            return;
        } finally {
            // Cleanup order: stopped is set before finishIfStopped so the display switches, and
            // streams close before the timer stops.
            MainCanvas.finished = true;
            if (MainCanvas.useDisplayTimer) {
                Backlight.refresh();
            }
            fileName = null;
            stopped = true;
            finishIfStopped();
            closeStreams();
            stopProgressTimer();
        }
    }

    /**
     * Each close sits in its own try, so one failure still lets the rest close. The output is
     * flushed before the file store is closed.
     */
    private void closeStreams() {
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception e) {
            App.showAlert(Settings.getString(187), Settings.getString(225) + e.toString(), App.mainCanvas);
        }
        try {
            App.fileStore.close();
        } catch (Exception e) {
            App.showAlert(Settings.getString(187), Settings.getString(228) + e.toString() + Settings.getString(229), App.mainCanvas);
        }
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception e) {
            App.showAlert(Settings.getString(187), Settings.getString(230) + e.toString(), App.mainCanvas);
        }
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            App.showAlert(Settings.getString(187), Settings.getString(231) + e.toString(), App.mainCanvas);
        }
        App.offlineMode = false;
        System.gc();
    }

    // follows up to five redirects and reopens the final url for reading
    private HttpConnection connect() {
        String cookie = null;
        String referer = startUrl;
        String disposition = null;
        HttpConnection conn = null;
        int attempts = 0;
        currentUrl = url;
        try {
            // Each pass makes one request. A 301, 302 or 307 follows Location, and at most five
            // requests are made.
            do {
                referer = resolveUrl(referer, attempts);
                // Mode 3 is Connector.READ_WRITE. The last argument asks for timeout exceptions
                // unless directMode is on.
                conn = (HttpConnection) Connector.open(currentUrl, 3, !Settings.directMode);
                if (conn == null || Settings.stopRequested) {
                    break;
                }
                setRequestHeaders(conn, cookie, referer, -1);
                ++attempts;
                if (stopped) {
                    conn.close();
                    conn = null;
                    break;
                }
                // Reading headers sends the request, so no property can be set on this connection
                // afterwards.
                cookie = readResponseHeaders(conn);
                if (responseCode != 307 && responseCode != 302 && responseCode != 301) {
                    disposition = conn.getHeaderField("Content-Disposition");
                    conn.close();
                    // The response is already consumed, so the final url is opened again unsent.
                    // This lets download() still add a Range header.
                    conn = (HttpConnection) Connector.open(currentUrl, 3, !Settings.directMode);
                    App.loadCount += currentUrl.length() + 220;
                    Settings.totalBytes += currentUrl.length() + 220;
                    conn.setRequestProperty("User-Agent", Settings.userAgent);
                    App.loadCount += 14 + Settings.userAgent.length();
                    Settings.totalBytes += 14 + Settings.userAgent.length();
                    break;
                }
                url = conn.getHeaderField("Location");
                url = Settings.normalizeUrl(url, false, true);
                if (url != null) {
                    App.pendingState += url.length();
                    Settings.totalBytes += url.length();
                }
                conn.close();
            } while (url != null && attempts < 5);
        } catch (Exception e) {
            // Any failure yields null, which download() reports unless the user stopped.
            conn = null;
        }
        String name;
        if (conn != null) {
            // A name from Content-Disposition wins over the url's base name without its query.
            // Both are used only when useContentName is set.
            if ((name = parseFileName(disposition)).length() != 0 && useContentName) {
                fileName = App.pageTitle + name;
            } else if (useContentName) {
                fileName = App.pageTitle + StringUtil.stripQuery(StringUtil.baseName(currentUrl));
            }
            saveToHistory();
        }
        return conn;
    }

    /**
     * Takes everything after "filename=" and strips the quotes only when both ends have one.
     * Example: filename="x/a.zip" gives a.zip.
     */
    private static String parseFileName(String disposition) {
        String name = "";
        if (disposition != null) {
            int index;
            if ((index = disposition.indexOf("filename=")) != -1) {
                name = disposition.substring(index + 9);
            }
            if (StringUtil.startsWith(name, '"') && StringUtil.endsWith(name, '"')) {
                name = name.substring(1, name.length() - 1);
            }
        }
        return lastPathSegment(name);
    }

    // keeps only the part after the last path separator
    private static String lastPathSegment(String name) {
        // Dropping the path on either separator keeps the name inside the target folder. Example:
        // "..\\a.bin" gives "a.bin".
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (index != -1) {
            name = name.substring(index + 1);
        }
        // "." and ".." become empty, so callers fall back to the url-based name.
        if (name.equals(".") || name.equals("..")) {
            return "";
        }
        return name;
    }

    private void setRequestHeaders(HttpConnection conn, String cookie, String referer, int range) throws IOException {
        conn.setRequestProperty("Connection", "close");
        App.loadCount += currentUrl.length() + 220;
        Settings.totalBytes += currentUrl.length() + 220;
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
            App.loadCount += 10 + cookie.length();
            Settings.totalBytes += 10 + cookie.length();
        }
        if (referer != null) {
            conn.setRequestProperty("Referer", referer);
            App.loadCount += 11 + referer.length();
            Settings.totalBytes += 11 + referer.length();
        }
        // An empty user agent, or the literal text "null", is replaced with a fixed default.
        if (Settings.userAgent == null || Settings.userAgent.length() == 0 || Settings.userAgent.equals("null")) {
            Settings.userAgent = "Opera/8.50 (Win32; U)";
        }
        conn.setRequestProperty("User-Agent", Settings.userAgent);
        App.loadCount += 14 + Settings.userAgent.length();
        Settings.totalBytes += 14 + Settings.userAgent.length();
        // showFileInfo passes 0 to ask for the whole body. connect passes -1 so download() can set
        // its own Range.
        if (range != -1) {
            conn.setRequestProperty("Range", "bytes=0-");
        }
    }

    // returns the referer for the next request and makes a relative redirect absolute
    private String resolveUrl(String referer, int attempt) {
        if (referer == null || referer.length() == 0) {
            referer = currentUrl;
        }
        // From the second request on, the previous url becomes the referer. A Location without an
        // http prefix is treated as relative to the previous url's parent path.
        if (attempt > 0) {
            referer = currentUrl;
            if (!url.startsWith("http://") && !url.startsWith(Settings.normalizeUrl("http://", true, true))) {
                url = StringUtil.parentPath(currentUrl) + url;
            }
            currentUrl = url;
        }
        return referer;
    }

    private String readResponseHeaders(HttpConnection conn) throws IOException {
        String ranges = conn.getHeaderField("Accept-Ranges");
        // Any Accept-Ranges value other than "none", in any case, counts as range support.
        acceptRanges = ranges != null && !ranges.toUpperCase().equals("NONE");
        String cookie;
        if ((cookie = conn.getHeaderField("Set-Cookie")) != null) {
            App.pendingState += 14 + cookie.length();
            Settings.totalBytes += 14 + cookie.length();
        }
        responseCode = conn.getResponseCode();
        App.pendingState += 150;
        Settings.totalBytes += 150L;
        return cookie;
    }

    private void showFileInfo() {
        HttpConnection conn = null;
        String cookie = null;
        String referer = startUrl;
        String disposition = null;
        StringBuffer info = new StringBuffer();
        currentUrl = url;
        int attempts = 0;
        try {
            // Unlike connect(), this loop allows up to 11 requests and reads headers from a single
            // connection.
            do {
                referer = resolveUrl(referer, attempts);
                conn = (HttpConnection) Connector.open(currentUrl, 3, !Settings.directMode);
                if (conn == null) {
                    throw new Exception();
                }
                setRequestHeaders(conn, cookie, referer, 0);
                ++attempts;
                cookie = readResponseHeaders(conn);
                if (responseCode == 307 || responseCode == 302 || responseCode == 301) {
                    url = conn.getHeaderField("Location");
                    url = Settings.normalizeUrl(url, false, true);
                    if (url != null) {
                        App.pendingState += url.length();
                        Settings.totalBytes += url.length();
                    }
                    conn.close();
                    continue;
                }
                disposition = conn.getHeaderField("Content-Disposition");
                break;
            } while (url != null && attempts <= 10);
            String name = parseFileName(disposition);
            info.append(Settings.getString(264)).append(currentUrl).append(" \n\n").append(name).append(" \n\n").append(Settings.getString(265)).append(MainCanvas.formatDate(conn.getDate(), true)).append(" \n\n").append(Settings.getString(266)).append(MainCanvas.formatDate(conn.getLastModified(), true)).append(" \n\n").append(Settings.getString(267)).append(conn.getResponseMessage()).append(" \n\n").append(Settings.getString(268)).append(conn.getResponseCode()).append(" \n\n").append(Settings.getString(269)).append((int) conn.getLength()).append(" \n\n").append(Settings.getString(acceptRanges ? 185 : 186));
            // The final url after redirects is kept for a later download.
            url = currentUrl;
            if (useContentName) {
                fileName = App.pageTitle + (name.length() != 0 ? name : StringUtil.stripQuery(StringUtil.baseName(url)));
                App.mainCanvas.updateView(130);
            }
            App.showAlert(Settings.getString(216), info.toString(), App.mainCanvas);
        } catch (Exception e) {
            App.showAlert(Settings.getString(187), Settings.getString(188) + " " + e, App.mainCanvas);
            return;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
            App.mainCanvas.setBusy(false);
        }
    }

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
            // When full, the oldest pair is dropped by removing the last element twice, name then
            // url. 60 entries therefore become 58 before two are added.
            if (size == 60) {
                history.removeElementAt(history.size() - 1);
                history.removeElementAt(history.size() - 1);
            }
            // The url goes in first and the name next to it, so the newest pair sits at 0 and 1.
            history.insertElementAt(url, 0);
            history.insertElementAt(fileName, 1);
            App.connected = true;
        }
    }

    public final void startDownload(String name) {
        App.initFileStore();
        if (App.fileStore != null) {
            startWorker(name);
        }
    }

    public final String getStoragePath() {
        return storageLabel + App.pageTitle;
    }

    public final void showHistory() {
        if (history != null && !history.isEmpty()) {
            List list = new List(Settings.getString(217), 3);
            list.setSelectCommand(selectCommand);
            list.addCommand(deleteCommand);
            list.addCommand(detailsCommand);
            list.addCommand(closeCommand);
            list.setCommandListener(this);
            int size = history.size();
            for (int index = 0; index < size; index += 2) {
                list.append((String) history.elementAt(index), null);
            }
            App.showScreen(list);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == selectCommand) {
            if (displayable instanceof List) {
                int selectedIndex = ((List) displayable).getSelectedIndex();
                // List row n maps to history pair n, at elements 2n and 2n+1.
                currentUrl = (String) history.elementAt(selectedIndex * 2);
                fileName = (String) history.elementAt(selectedIndex * 2 + 1);
                App.mainCanvas.updateView(130);
            }
        } else if (command == detailsCommand) {
            if (displayable instanceof List) {
                int selectedIndex = ((List) displayable).getSelectedIndex();
                String entryUrl = (String) history.elementAt(selectedIndex * 2);
                String entryName = (String) history.elementAt(selectedIndex * 2 + 1);
                App.mainCanvas.showMessage(Settings.getString(189) + entryUrl + Settings.getString(218) + entryName);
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
                // The same index is removed twice because removing the url shifts its name down
                // into that slot.
                history.removeElementAt(selectedIndex * 2);
                history.removeElementAt(selectedIndex * 2);
                App.connected = true;
            } catch (ArrayIndexOutOfBoundsException e) {
                App.mainCanvas.updateView(130);
            }
            if (!history.isEmpty()) {
                showHistory();
            } else {
                App.mainCanvas.updateView(130);
            }
        } else if ((command == closeCommand) || (command == backCommand)) {
            App.showScreen(App.mainCanvas);
        } else if (command == continueCommand) {
            // The answer is stored before awaitingChoice is cleared, so the waiting worker reads
            // the right choice.
            proceedChosen = true;
            awaitingChoice = false;
            App.showScreen(App.mainCanvas);
            if (downloadMode && App.sessionOpen) {
                App.mainCanvas.currentPage.goBack();
            }
            App.mainCanvas.repaint();
        } else if (command == stopCommand) {
            proceedChosen = false;
            awaitingChoice = false;
            App.showScreen(App.mainCanvas);
            App.mainCanvas.updateView(130);
        }
    }

    /**
     * Used when the user declines a prompt. It marks the task stopped, closes everything and
     * lowers the worker's priority without interrupting it.
     */
    public final void onFinished() {
        MainCanvas.displayState = 0;
        requestStop();
        closeStreams();
        terminateWorker();
        App.sessionOpen = false;
        resetDisplay();
    }

    public final void stop() {
        requestStop();
        App.sessionOpen = false;
    }

    public static void resetDisplay() {
        progressAlways = false;
        MainCanvas.displayState = 0;
        if (App.wrapLines) {
            App.mainCanvas.currentPage.goBack();
        } else {
            App.mainCanvas.updateView(130);
        }
    }

    public static void forceDisplay() {
        App.sessionOpen = true;
        resetDisplay();
    }

    private void finishIfStopped() {
        if (stopped && !cleanedUp) {
            setDisplayMode(1);
        }
    }

    private void resetState() {
        cleanedUp = false;
        stopped = false;
        proceedChosen = true;
        acceptRanges = false;
    }

    private void terminateWorker() {
        // The thread is not stopped here. It lowers its priority and the reference is dropped.
        cleanedUp = true;
        worker.setPriority(1);
        worker = null;
    }

    private void requestStop() {
        stopped = true;
    }

    public final String getCurrentName() {
        if (App.mainCanvas.currentPage.currentPage != null) {
            String name;
            return UiUtil.isBlank(name = UiUtil.trimValue(App.mainCanvas.currentPage.currentPage.getUrl())) ? startUrl : name;
        } else {
            return "";
        }
    }

    private void startProgressTimer() {
        // Starts a task every 250 ms, with no initial delay, for the progress display.
        progressTask = new Config(App.mainCanvas, 13);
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
        // Repaints only the progress area: five text lines plus the bar and 11 pixels of spacing.
        App.mainCanvas.repaint(App.mainCanvas.currentPage.viewX, App.mainCanvas.currentPage.viewY, App.mainCanvas.getViewWidth(), 5 * lineHeight + 11 + barHeight);
    }

    private void updateProgress(boolean connecting, boolean starting, long started, long total, long received, long offset, boolean repaint) {
        if (connecting) {
            setProgressInfo(true, "", Settings.getString(200), "", "", 0, 0, repaint);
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
                    size = Settings.getString(201) + '?';
                    firstLine = "";
                    secondLine = "";
                    maxKb = 0;
                } else {
                    // Sizes are shown in KiB. 1048576 bytes gives 1024.
                    long totalKb = total >> 10;
                    percent = "";
                    size = Settings.getString(201) + totalKb + Settings.getString(159);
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
                    // Bytes per second over this session only. The resumed offset is left out so
                    // earlier bytes do not inflate the speed.
                    speed = (int) (1000L * (received - offset) / elapsed);
                }
                if (totalKb > 0L) {
                    // Remaining KiB are turned back into bytes, divided by speed into seconds,
                    // then multiplied into milliseconds. Example: 768 KiB left at 4096 B/s gives
                    // 192000 ms.
                    long remaining = Math.abs(1000L * (speed != 0L ? (totalKb - receivedKb << 10) / speed : totalKb - receivedKb << 10));
                    // Example: 256 of 1024 KiB gives "25%".
                    percent = receivedKb * 100L / totalKb + "%";
                    size = receivedKb + Settings.getString(159) + '/' + totalKb + Settings.getString(159);
                    firstLine = Settings.getString(202) + MainCanvas.formatDuration(Math.abs(remaining));
                    secondLine = Settings.getString(203) + speed + Settings.getString(204);
                    maxKb = (int) totalKb;
                    doneKb = (int) receivedKb;
                } else {
                    percent = "";
                    size = receivedKb + Settings.getString(159);
                    firstLine = Settings.getString(203) + speed + Settings.getString(204);
                    secondLine = "";
                    maxKb = (int) totalKb;
                    doneKb = 0;
                }
            }
            setProgressInfo(false, percent, size, firstLine, secondLine, maxKb, doneKb, repaint);
        }
    }

    private void setProgressInfo(boolean connecting, String percent, String size, String speed, String time, int max, int current, boolean repaint) {
        if (connecting) {
            setDisplayMode(0);
        }
        nameText = StringUtil.baseName(fileName);
        modeText = Settings.getString(acceptRanges ? 152 : 153);
        showsDetails = connecting;
        sizeText = size;
        percentText = percent;
        speedText = speed;
        timeText = time;
        // The bar maximum is never below 1, even when the size is unknown.
        progressMax = max > 0 ? max : 1;
        setProgressValue(current, repaint);
    }

    private void setProgressValue(long current, boolean repaint) {
        progressCurrent = current;
        if (repaint) {
            App.mainCanvas.repaint();
        }
    }

    public final void setDisplayMode(int mode) {
        UiUtil.displayMode = mode;
        App.mainCanvas.updateView(79);
        computeLayout();
        App.mainCanvas.repaint();
    }

    private void computeLayout() {
        MainCanvas.displayState = 2;
        int width = App.mainCanvas.getViewWidth();
        barHeight = MainCanvas.smallFont.getHeight() + 2;
        barPadding = 3;
        // The bar is inset by barPadding on both sides, so it is 6 pixels narrower than the view.
        barWidth = width - (barPadding << 1);
        lineHeight = MainCanvas.mediumFont.getHeight();
    }

    public final void paintProgress(Graphics g, int height) throws Throwable {
        if (App.mainCanvas.currentPage == null) {
            return;
        }
        Font mediumFont = MainCanvas.mediumFont;
        Font smallFont = MainCanvas.smallFont;
        int left = App.mainCanvas.currentPage.viewX;
        int top = App.mainCanvas.currentPage.viewY;
        int right = App.mainCanvas.currentPage.viewWidth + App.mainCanvas.currentPage.viewX;
        // White background, then black text.
        g.setColor(16777215);
        g.fillRect(left, top, App.mainCanvas.getViewWidth(), height);
        g.setColor(0);
        int centerX = left + (right >> 1);
        g.setFont(mediumFont);
        // Anchor 17 is HCENTER|TOP and 20 is LEFT|TOP.
        g.drawString(nameText, centerX, top, 17);
        int y = top + (lineHeight + 1);
        g.drawString(sizeText, left + 3, y, 20);
        y += lineHeight + 1;
        drawProgressBar(g, left + barPadding, y, barWidth, barHeight);
        ++y;
        g.setFont(smallFont);
        g.drawString(percentText, centerX, y, 17);
        g.setFont(mediumFont);
        // Elapsed time appears only once the transfer has started and set startTime.
        if (startTime != 0L) {
            y += barHeight + 2;
            g.drawString(Settings.getString(385) + MainCanvas.formatDuration(System.currentTimeMillis() - startTime), left + 3, y, 20);
        }
        if (speedText.length() != 0) {
            y += lineHeight + 2;
            g.drawString(speedText, left + 3, y, 20);
        }
        y += lineHeight + 2;
        g.drawString(timeText, left + 3, y, 20);
        if (!showsDetails) {
            y += lineHeight + 2;
            g.drawString(Settings.getString(209), left + 3, y, 20);
            y += lineHeight + 2;
            g.drawString(modeText, left + 3, y, 20);
        }
    }

    private void drawProgressBar(Graphics g, int x, int y, int width, int height) {
        MainCanvas.drawBar(g, x, y, width, height, (int) progressMax, (int) progressCurrent, false);
        g.setColor(MainCanvas.paletteColors[28]);
    }
}
