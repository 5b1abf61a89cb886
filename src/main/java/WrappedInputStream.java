/*
 * Serves bytes from a source stream through a fixed buffer: single-byte reads refill the buffer
 * once it is used up, while bulk reads hand out what the buffer still holds and otherwise read
 * straight from the source.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the rest of a page stream through a buffer of the given size.
 */
public final class WrappedInputStream extends InputStream {
    private InputStream source;
    private byte[] buffer;
    private int count;
    private int position;

    public WrappedInputStream(InputStream source, int size) {
        this.source = source;
        buffer = new byte[size];
    }

    public final int read() throws IOException {
        if (position >= count) {
            position = 0;
            count = source.read(buffer, 0, buffer.length);
            // At the end of the source, count is reset so the next call asks the source again.
            if (count <= 0) {
                count = 0;
                return -1;
            }
        }
        return buffer[position++] & 0xff;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (position >= count) return source.read(b, off, len);
        int n = Math.min(len, count - position);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        return n;
    }

    public final void close() throws IOException {
        source.close();
    }
}
