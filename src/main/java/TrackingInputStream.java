/*
 * Wraps an input stream and counts the bytes read. When both counting flags are set, it also adds
 * them to the shared session and total counters in Resources, and when capture or debug mode is on
 * it copies them into a ByteCollector. Single-byte reads go through a 512-byte internal buffer
 * refilled by fillBuffer. Bulk reads drain that buffer first, then read the source straight into
 * the caller's array, counting the same way.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Обёртка над потоком, считающая прочитанный трафик.
 * При закрытии собранные байты передаются владельцу потока.
 */
public final class TrackingInputStream extends InputStream {

    /**
     * буфер
     **/
    private byte[] buffer;
    /**
     * поток для чтения
     **/
    private InputStream source;
    /**
     * количество байт
     **/
    public int bytesRead;
    /**
     * объект, которому принадлежит поток
     **/
    private Page owner;
    /**
     * учитывать трафик и собирать прочитанные байты
     **/
    private boolean countsTraffic;
    /**
     * для логгера трафика
     **/
    private ByteCollector byteCollector;
    /**
     * добавлять прочитанное в общие счётчики трафика
     **/
    private boolean countsData;
    /**
     * количество байт в буфере для чтения
     */
    private int bufferedCount = 0;
    /**
     * позиция в буфере для чтения
     **/
    private int bufferPosition;

    public TrackingInputStream(Page owner, InputStream inputStream, boolean countsTraffic, boolean countsData) throws IOException {
        try {
            // If the first allocation runs out of memory, one collection and one retry follow; a
            // second failure propagates.
            buffer = new byte[512];
        } catch (OutOfMemoryError e) {
            System.gc();
            buffer = new byte[512];
        }

        source = inputStream;
        bytesRead = 0;
        this.owner = owner;
        this.countsTraffic = countsTraffic;
        this.countsData = countsData;

        // The collector exists only if capture or debug mode was on at construction; later checks
        // also require it to be non-null.
        if ((BaseScreen.captureEnabled || AppContext.debugMode)
                && this.countsTraffic) {
            byteCollector = new ByteCollector();
            byteCollector.open();
        }
    }

    /**
     * Читает данные в буфер
     */
    private void fillBuffer() throws IOException {
        // bufferPosition is reset before the read. bytesRead and the counters grow only for
        // positive counts, so an end-of-stream -1 is never subtracted.
        bufferPosition = 0;
        bufferedCount = source.read(buffer, 0, buffer.length);

        if (bufferedCount > 0) {
            bytesRead += bufferedCount;
            if (countsTraffic && countsData) {
                Resources.sessionBytes += bufferedCount;
                Resources.totalBytes += bufferedCount;
            }
            if ((BaseScreen.captureEnabled || AppContext.debugMode)
                    && countsTraffic && byteCollector != null) {
                for (int i = 0; i < bufferedCount; i++) {
                    byteCollector.writeByte(buffer[i]);
                }
            }
        }
    }

    public final int read() throws IOException {
        // The buffer is refilled only when empty, and -1 is returned once the source reports end
        // of stream.
        if (bufferedCount < 1) {
            fillBuffer();
            if (bufferedCount < 0) {
                return -1;
            }
        }

        bufferedCount--;
        // Masking turns the signed byte into 0..255, so a data byte never reads as -1.
        return buffer[bufferPosition++] & 0xff;
    }

    public final int read(byte[] buf, int offset, int len) throws IOException {
        int done = 0; // прочитано байтов
        // Buffered bytes are handed out first, so nothing that read() fetched ahead is skipped.
        if (bufferedCount > 0) {
            int count = Math.min(bufferedCount, len);
            System.arraycopy(buffer, bufferPosition, buf, offset, count);
            bufferedCount -= count;
            bufferPosition += count;
            done = count;
            offset += count;
            len -= count;
        }

        // Keeps reading until len is filled or the source ends. Example: with 10 bytes buffered
        // and len 50, those 10 are copied, then 40 are requested from the source; if it ends after
        // 15, the call returns 25. -1 comes back only when no byte was delivered, and len 0
        // returns 0.
        while (len > 0) {
            int count = source.read(buf, offset, len);
            if (count < 0) {
                return done == 0 ? -1 : done;
            } else {
                bytesRead += count;
                if (countsTraffic && countsData) {
                    Resources.sessionBytes += count;
                    Resources.totalBytes += count;
                }
                if ((BaseScreen.captureEnabled || AppContext.debugMode)
                        && countsTraffic && byteCollector != null) {
                    for (int i = offset; i < offset + count; i++) {
                        byteCollector.writeByte(buf[i]);
                    }
                }

                done += count;
                offset += count;
                len -= count;
            }
        }
        return done;
    }

    public final boolean markSupported() {
        return false;
    }

    /**
     * The log entry is added only when the flags still hold at close; the source is closed in
     * every case.
     */
    public final void close() throws IOException {
        if ((BaseScreen.captureEnabled || AppContext.debugMode)
                && countsTraffic && owner != null && byteCollector != null) {
            owner.log.addElement(byteCollector.toByteArray());
            byteCollector.close();
        }
        source.close();
    }
}
