/**
 * Carries one page read back from the cache: an already opened byte buffer for its body, plus
 * content type, encoding and view state.
 */
public final class PageData {
	public final ByteCollector buffer;
	public int selectedLink;
	public int selectedIdx;
	public int scrollOffset;
	public FieldListener[] fields;
	public Object[] recordData;
	public String contentType;
	public String contentEncoding;
	public int depth;
	public Resources charset;

	public PageData() {
		this.buffer = new ByteCollector();
		this.buffer.open();
	}
}
