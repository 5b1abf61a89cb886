public final class PageData {
	public final ByteCollector buffer;
	public int flags;
	public int width;
	public int height;
	public FieldListener[] styles;
	public Object[] entry;
	public String title;
	public String url;
	public int depth;
	public Resources charset;

	/**
	 * The buffer is opened here, so it can be written at once.
	 */
	public PageData() {
		this.buffer = new ByteCollector();
		this.buffer.open();
	}
}
