/*
 * A reusable, mutable holder for one parse step: the input stream, the current tag type, byte and
 * char buffers with their counts, and typed value slots. reset clears most fields so the same
 * instance can serve the next item. Fields are public and read and written directly by the parsing
 * code.
 */
import java.io.DataInputStream;

public final class ParseState {

	public DataInputStream input;
	/**
	 * Starts as '-', the same value that reset restores.
	 */
	public char tagType = '-';
	public char altSeparator;
	public byte[] byteBuffer;
	public int byteCount;
	/**
	 * Allocated once with 512 chars and kept across resets; charCount gives how much of it is in
	 * use.
	 */
	public char[] charBuffer = new char[512];
	public int charCount;
	public short shortValueA;
	public short shortValueB;
	public String stringValueA;
	public String stringValueB;
	public int intValueA;
	public int intValueB;
	public int intValueC;
	public String stringValueC;
	public int intValueD;
	public String stringValueD;
	public String stringValueE;
	public String stringValueF;
	public boolean flagA;
	public boolean submitOnChange;
	public short shortValueC;
	public boolean flagC;

	/**
	 * tagType and altSeparator become '-' (45); altSeparator starts as '\0' until the first reset.
	 * charBuffer, byteCount, charCount, stringValueB and submitOnChange keep their values.
	 */
	public final void reset() {
		// The input stream is dropped here, so a new stream must be assigned before the next read.
		this.input = null;
		this.tagType = 45;
		this.shortValueA = 0;
		this.stringValueA = null;
		this.byteBuffer = null;
		this.intValueB = 0;
		this.intValueC = 0;
		this.stringValueC = null;
		this.intValueD = 0;
		this.stringValueD = null;
		this.stringValueE = null;
		this.stringValueF = null;
		this.shortValueC = 0;
		this.flagC = false;
		this.flagA = false;
		this.intValueA = 0;
		this.shortValueB = 0;
		this.altSeparator = 45;
	}
}
