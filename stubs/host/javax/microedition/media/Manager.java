/*
 * Stand-in for MMAPI's Manager on the host; it comes before MicroEmulator's own on the classpath
 * (target/test-classes first, in the tests and in the window run). MicroEmulator 2.0.4's Manager
 * returns null for a locator; its WAV player needs a sound device (this host has none: making the
 * player throws IllegalArgumentException), has no VolumeControl and reports state 0 (CLOSED) while
 * it plays, so no MIDlet player can run on it. This one makes a silent player that keeps MMAPI's
 * states and has a VolumeControl: a WAV "plays" for the time its header gives, then sends
 * END_OF_MEDIA. Locators are refused (MediaException), so players are made from streams.
 * The player made last is kept in Manager.last for tests.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";
    /** The player made last. */
    public static StandInPlayer last;

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] { "audio/x-wav" };
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        throw new MediaException("locators are not supported here: " + locator);
    }

    public static Player createPlayer(InputStream in, String type) throws IOException, MediaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) data.write(buf, 0, n);
        byte[] b = data.toByteArray();
        if (!"audio/x-wav".equals(type) || b.length < 44 || b[0] != 'R' || b[8] != 'W') throw new MediaException("not a WAV file: " + type);
        long byteRate = (b[28] & 0xff) | (b[29] & 0xff) << 8 | (b[30] & 0xff) << 16 | (long) (b[31] & 0xff) << 24;
        return last = new StandInPlayer(type, byteRate > 0 ? (b.length - 44) * 1000L / byteRate : 0);
    }

    /**
     * Plays nothing; MMAPI plays the tone.
     */
    public static void playTone(int note, int duration, int volume) throws MediaException {
    }

    /** A silent player with MMAPI's states and a VolumeControl. */
    public static final class StandInPlayer implements Player, VolumeControl {
        private final String type;
        private final long durationMs;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED;
        private int level = 100;
        private boolean muted;
        private long playedMs, startedAt;
        private int run;

        StandInPlayer(String type, long durationMs) {
            this.type = type;
            this.durationMs = durationMs;
        }

        public synchronized void realize() {
            if (state == CLOSED) throw new IllegalStateException();
            if (state == UNREALIZED) state = REALIZED;
        }

        public synchronized void prefetch() {
            realize();
            if (state == REALIZED) state = PREFETCHED;
        }

        public synchronized void start() {
            prefetch();
            if (state == STARTED) return;
            state = STARTED;
            startedAt = System.currentTimeMillis();
            final int mine = ++run;
            final long left = Math.max(0, durationMs - playedMs);
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(left);
                    } catch (InterruptedException e) { }
                    synchronized (StandInPlayer.this) {
                        if (state != STARTED || run != mine) return;
                        state = PREFETCHED;
                        playedMs = 0;
                    }
                    send(PlayerListener.END_OF_MEDIA, null);
                }
            }.start();
            // Events carry null here; MMAPI gives the media time as a Long for STARTED, STOPPED
            // and END_OF_MEDIA.
            send(PlayerListener.STARTED, null);
        }

        public synchronized void stop() {
            if (state != STARTED) return;
            state = PREFETCHED;
            playedMs += System.currentTimeMillis() - startedAt;
            send(PlayerListener.STOPPED, null);
        }

        public synchronized void deallocate() {
            if (state == PREFETCHED) state = REALIZED;
        }

        public synchronized void close() {
            state = CLOSED;
            send(PlayerListener.CLOSED, null);
        }

        /**
         * Ignores the time and returns 0; MMAPI seeks and returns the time actually set.
         */
        public long setMediaTime(long now) {
            return 0;
        }

        public synchronized long getMediaTime() {
            return (playedMs + (state == STARTED ? System.currentTimeMillis() - startedAt : 0)) * 1000;
        }

        public synchronized int getState() {
            return state;
        }

        public long getDuration() {
            return durationMs * 1000;
        }

        public String getContentType() {
            return type;
        }

        /**
         * Ignored, so a player always plays once; in MMAPI the count sets how often it plays.
         */
        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener l) {
            if (l != null) listeners.addElement(l);
        }

        public void removePlayerListener(PlayerListener l) {
            listeners.removeElement(l);
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public Control getControl(String name) {
            return "VolumeControl".equals(name) || "javax.microedition.media.control.VolumeControl".equals(name) ? this : null;
        }

        public void setMute(boolean mute) {
            muted = mute;
            send(PlayerListener.VOLUME_CHANGED, this);
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int value) {
            level = Math.max(0, Math.min(100, value));
            send(PlayerListener.VOLUME_CHANGED, this);
            return level;
        }

        public int getLevel() {
            return level;
        }

        private void send(String event, Object data) {
            for (int i = 0; i < listeners.size(); i++)
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
