/*
 * Holds an in-memory byte buffer that open() must create before any write and close() drops, after
 * which size() gives -1 and toByteArray() gives null. Static helpers rewrite names and split
 * slash-separated paths and URLs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ByteCollector {
	public String name;
	private ByteArrayOutputStream out;

	public ByteCollector() {
		this.name = "";
	}

	public final void open() {
		this.out = new ByteArrayOutputStream();
	}

	/**
	 * Closes the buffer, discards it and clears name only if one is open. The garbage collection
	 * request is made either way.
	 */
	public final void close() {
		if (this.out != null) {
			try {
				this.out.close();
			} catch (IOException e) {
			}
			this.out = null;
			this.name = "";
		}
		System.gc();
	}

	public final int size() {
		if (this.out != null) {
			return this.out.size();
		}
		return -1;
	}

	public final byte[] toByteArray() {
		if (this.out != null) {
			return this.out.toByteArray();
		}
		return null;
	}

	public final void writeBytes(byte[] data) throws IOException {
		// The reset comes first, so each call replaces the whole content, while writeByte appends
		// to it.
		this.out.reset();
		this.out.write(data);
	}

	public final void writeByte(byte b) {
		this.out.write(b);
	}

	public static InputStream toInputStream(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	/**
	 * Drops every character equal to one of the first 62 characters of the literal below. Each run
	 * of spaces becomes one underscore, and there is none at the start, so "  a  b" becomes "a_b".
	 * A null name gives an empty string.
	 */
	public static String sanitizeName(String name) {
		if (name == null) {
			return "";
		}
		int len = name.length();
		StringBuffer result = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char c = name.charAt(i);
			boolean keep = true;
			for (int j = 0; j < 62; j++) {
				if (c == "!\"#$%&'*+,-./:;<=>?@[\\]^`{|}~\u007f\u0402\u201a\u201e\u2020\u2021\u20ac\u2030\u2039\u2018\u2019\u201c\u2022?\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u00a4\u00a6\u00a7\u00a9\u00ab\u00ac\u00ae\u00b0\u00b1\u2116\u00bb"
						.charAt(j)) {
					keep = false;
					break;
				}
			}
			if (keep) {
				if (c == ' ') {
					if (result.length() > 0
							&& result.charAt(result.length() - 1) != '_') {
						result.append('_');
					}
				} else {
					result.append(c);
				}
			}
		}
		return new String(result);
	}

	/**
	 * Both helpers split at the last '/', so for "a/b/c" baseName gives "c" and parentPath gives
	 * "a/b/". With no slash, they give the whole string and an empty one.
	 */
	public static String baseName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String parentPath(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	public static boolean endsWith(String s, char c) {
		return (s.length() > 0) && (s.charAt(s.length() - 1) == c);
	}

	public static boolean startsWith(String s, char c) {
		return (s.length() > 0) && (s.charAt(0) == c);
	}

	public static String stripQuery(String url) {
		int pos = url.indexOf('?');
		return (pos != -1) ? url.substring(0, pos) : url;
	}
}
