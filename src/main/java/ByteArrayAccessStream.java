/*
 * Exposes the backing array of a ByteArrayOutputStream without the copy that toByteArray makes;
 * only the first size() bytes hold written data.
 */
import java.io.ByteArrayOutputStream;

public final class ByteArrayAccessStream extends ByteArrayOutputStream {

	public ByteArrayAccessStream() {
	}

	public ByteArrayAccessStream(int capacity) {
		super(capacity);
	}

	public final byte[] getBuffer() {
		return buf;
	}
}
