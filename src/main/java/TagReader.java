/*
 * Reads a tagged binary stream. The constructor optionally takes a leading version byte,
 * readHeader reads a fixed block whose later fields depend on that version, and each readTag call
 * consumes one tag byte plus its operands. Every call resets, fills and returns the same
 * ParseState, so a caller must use its values before the next call. Callers loop while hasMore,
 * which turns false at end of stream or on a 'Q' tag.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TagReader {
	/**
	 * Stays 0 when the constructor reads no version, so readHeader then skips every optional
	 * field.
	 */
	private int version;
	private DataInputStream input;
	public int tagCount;
	public int dataLength;
	public int tableCount;
	public int maxStack;
	public int entryCount;
	public int flagsWord;
	public int extraCount;
	public byte flags;
	public int indexOffset;
	public int pointCount;
	public int sizeField;
	public int unknownValue;
	public String name;
	private ParseState tag;
	public boolean hasMore;
	private InputStream source;
	private byte[] tagBytes;
	private byte[] stringBuffer;
	private boolean pendingFlag;

	public TagReader(InputStream source, boolean hasVersion)
			throws IOException {
		this.tag = new ParseState();
		this.hasMore = true;
		this.tagBytes = new byte[4];
		// Limit in bytes for one readString payload; a longer string raises an IOException.
		this.stringBuffer = new byte[1536];
		this.pendingFlag = false;
		this.source = source;
		this.input = new DataInputStream(source);
		if (hasVersion) {
			this.version = this.input.readUnsignedByte();
		}
	}

	public final void readHeader() throws IOException {
		this.dataLength = this.input.readInt();
		this.tableCount = this.input.readUnsignedShort();
		// Unnamed header words are read and discarded to keep the stream position.
		this.input.readUnsignedShort();
		this.entryCount = this.input.readUnsignedShort();
		this.flagsWord = this.input.readUnsignedShort();
		this.input.readUnsignedShort();
		this.input.readInt();
		this.indexOffset = this.input.readUnsignedShort();
		this.sizeField = this.input.readUnsignedShort();
		this.maxStack = this.input.readUnsignedShort();
		this.input.readUnsignedShort();
		this.pointCount = this.input.readUnsignedShort();
		if (this.version > 4) {
			this.extraCount = this.input.readUnsignedShort();
		}
		if (this.version > 5) {
			this.flags = this.input.readByte();
		}
		// Versions 12 and below carry no such field and get 65535.
		this.unknownValue = (this.version > 12) ? this.input
				.readUnsignedShort() : 65535;
		if (this.version > 19) {
			this.input.readUnsignedShort();
		}
		this.name = this.input.readUTF();
	}

	private int readString(char[] out) throws Exception {
		int length = this.input.readUnsignedShort();
		if (length > this.stringBuffer.length) {
			throw new IOException();
		}
		this.input.readFully(this.stringBuffer, 0, length);
		// Returns the decoded char count, not the byte count.
		return Resources.decodeUtf8(this.stringBuffer,
				0, length, out, 0);
	}

	public final ParseState readTag() throws Exception {
		char c;
		this.tag.reset();
		try {
			// Only an I/O error on the tag byte itself counts as the end; failures inside operands
			// propagate to the caller.
			this.tag.tagType = c = (char) this.input.readUnsignedByte();
		} catch (IOException e) {
			this.hasMore = false;
			return this.tag;
		}
		this.tag.input = this.input;
		// Any byte not listed here reads no operands, so only tagType is set.
		switch (c) {
		case '+':
			// The nested call resets the state and reads the following tag, then flagC marks it.
			// For '+' followed by 'N', tagType ends as 'N' with flagC true.
			readTag();
			this.tag.flagC = true;
			break;
		case '0':
			this.tag.intValueA = this.input.readUnsignedByte();
			break;
		case '1':
			// The rest of the data is read through a wrapping stream.
			this.tagCount = this.input.readInt();
			// tag.input was set before this switch, so this tag still holds the stream from before
			// the wrap; later tags get the wrapped one.
			this.source = new WrappedInputStream(this.source, 512);
			this.input = new DataInputStream(this.source);
			break;
		case '2':
		case '3':
			this.tagCount = this.input.readInt();
			break;
		case 'D':
		case 'R':
		case 'z':
			this.tag.shortValueA = (short) this.input.readUnsignedShort();
			break;
		case 'N':
			this.tag.stringValueA = this.input.readUTF();
			break;
		case 'M':
			this.tag.stringValueB = this.input.readUTF();
			this.tag.stringValueA = this.input.readUTF();
			break;
		case 'A':
			this.tag.stringValueB = this.input.readUTF();
			break;
		case 'S':
			this.input.readFully(this.tagBytes);
			// byteBuffer shares the reader's four-byte array, so the next 'S' tag overwrites it.
			this.tag.byteBuffer = this.tagBytes;
			break;
		case 'K':
			this.tag.intValueB = this.input.readUnsignedShort();
			this.tag.intValueC = this.input.readUnsignedShort();
			this.tag.shortValueB = (short) this.input.readUnsignedShort();
			break;
		case 'X':
			this.tag.intValueB = this.input.readUnsignedByte();
			this.tag.intValueC = this.input.readUnsignedByte();
			this.tag.byteCount = this.input.readUnsignedShort();
			break;
		case 'O':
			this.tag.altSeparator = (char) this.input.readUnsignedShort();
			this.input.readUnsignedShort();
			this.input.readUnsignedShort();
			break;
		case 'I':
			int width = this.input.readUnsignedShort();
			int height = this.input.readUnsignedShort();
			// The image bytes are not read here. byteCount gives their length, and after the text
			// the stream is positioned at them.
			int imageLength = this.input.readUnsignedShort();
			int textLength = readString(this.tag.charBuffer);
			this.tag.intValueB = width;
			this.tag.intValueC = height;
			this.tag.charCount = textLength;
			this.tag.byteCount = imageLength;
			break;
		case 'L':
		case 'P':
		case 'T':
		case 'W':
		case 'm':
			this.tag.charCount = readString(this.tag.charBuffer);
			break;
		case 'k':
			this.tag.altSeparator = (char) this.input.readUnsignedByte();
			this.tag.stringValueA = this.input.readUTF();
			break;
		case 'J':
			this.tag.intValueB = this.input.readUnsignedShort();
			this.tag.intValueC = this.input.readUnsignedShort();
			break;
		case 't':
			// The bytes this length counts stay unread in the stream.
			this.tag.byteCount = this.input.readInt();
			break;
		case '\\':
			this.input.readUnsignedShort();
			int length = this.input.readUnsignedShort();
			// The first short is discarded. A payload that cannot be skipped in full raises an
			// IOException.
			int skipped = this.input.skipBytes(length);
			if (skipped < length) {
				throw new IOException();
			}
			break;
		case 'a':
		case 'b':
		case 'c':
		case 'e':
		case 'h':
		case 'i':
		case 'o':
		case 'p':
		case 'r':
		case 's':
		case 'u':
		case 'x':
			// submitOnChange carries a preceding 'C' tag, which is cleared here after one use.
			this.tag.submitOnChange = this.pendingFlag;
			switch (c) {
			case 'a':
			case 'b':
			case 'e':
			case 'h':
			case 'i':
			case 'p':
			case 'u':
			case 'x':
				this.tag.stringValueE = this.input.readUTF();
				this.tag.stringValueF = this.input.readUTF();
				break;
			case 'c':
			case 'r':
				this.tag.stringValueE = this.input.readUTF();
				this.tag.stringValueF = this.input.readUTF();
				this.tag.flagA = (this.input.readByte() != 0);
				break;
			case 's':
				this.tag.stringValueE = this.input.readUTF();
				this.tag.flagA = (this.input.readByte() != 0);
				this.tag.shortValueC = this.input.readShort();
				break;
			case 'o':
				this.tag.stringValueE = this.input.readUTF();
				this.tag.stringValueF = this.input.readUTF();
				this.tag.flagA = (this.input.readByte() != 0);
				break;
			}
			this.pendingFlag = false;
			break;
		case 'C':
			this.pendingFlag = true;
			break;
		case 'F':
			this.tag.stringValueC = this.input.readUTF();
			this.tag.intValueD = this.input.readUnsignedByte();
			this.tag.stringValueD = this.input.readUTF();
			// An empty string is stored as null.
			if (this.tag.stringValueD != null
					&& this.tag.stringValueD.length() == 0) {
				this.tag.stringValueD = null;
			}
			break;
		case 'Y':
			this.tag.shortValueB = (short) this.input.readUnsignedByte();
			break;
		case 'y':
			this.tag.shortValueB = (short) this.input.readUnsignedShort();
			break;
		case 'Q':
			this.hasMore = false;
			break;
		}
		return this.tag;
	}
}
