import java.io.IOException;
import java.io.InputStream;

/**
 * Delivers at most limit bytes of the wrapped stream, then end of stream. A negative limit means
 * no limit. Closing this stream closes the wrapped one.
 */
public class LimitedInputStream extends InputStream {

    private final InputStream in;

    /** Bytes still allowed, or a negative value for no limit. */
    private int remaining;

    public LimitedInputStream(InputStream in, int limit) {
        this.in = in;
        this.remaining = limit;
    }

    public int read() throws IOException {
        // Once the limit is spent, the wrapped stream is not read at all.
        if (remaining == 0) {
            return -1;
        }
        int b = in.read();
        // A negative limit is never counted down, so it stays unlimited.
        if (b != -1 && remaining > 0) {
            remaining--;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining == 0 && len > 0) {
            return -1;
        }
        // Clamps the request: with 3 bytes left, a read of 512 asks for only 3.
        if (remaining > 0 && len > remaining) {
            len = remaining;
        }
        int n = in.read(b, off, len);
        if (n > 0 && remaining > 0) {
            remaining -= n;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
