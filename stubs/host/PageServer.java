/*
 * Stand-in for the page server, which cannot be had. A small HTTP server on 127.0.0.1 that
 * turns a few local HTML pages (classpath "/pages/<name>", or a folder given on the command
 * line) into the binary tag stream the client reads with TagReader. The protocol below was
 * designed for this stand-in.
 *
 * Page requests: POST "/" with an application/x-www-form-urlencoded (UTF-8) body:
 *   u = absolute URL of the page asked for, r = referrer (optional),
 *   p = post data, the form's already URL-encoded query string (optional),
 *   w = screen width in pixels (optional, only recorded).
 * An empty body (a probe), a body without u, or GET "/" is answered with an empty page.
 * The path of u (host ignored) names a file under pages/ ("/" -> index.html).
 * Answer: 200, application/octet-stream, big-endian (DataOutputStream):
 *   u8 version = 1;
 *   header: int dataLength (bytes of the tag part after the header), u16 images, u16 0,
 *     u16 links, u16 0, u16 0, int 0, u16 form fields, u16 0, u16 0, u16 0, u16 0,
 *     writeUTF final page URL;
 *   tags, one byte each, then their fields:
 *     'N' writeUTF title             'Y' u8 font: 0 normal, 1 bold, 2 heading, 3 small
 *     'T' str text (<= 512 chars)    'B' line break
 *     'L' str absolute URL ... 'E'   (link; its text/images sit between the two)
 *     'P' str phone number ... 'E'   (a tel: link, handed to the phone)
 *     'I' u16 w, u16 h, u16 n, str alt, then n raw bytes of the image file
 *     'F' writeUTF action, u8 method (0 get, 1 post), writeUTF target: starts a form
 *     'x' text, 'p' password, 'a' textarea, 'h' hidden, 'u' submit, 'i' image input:
 *         writeUTF name, writeUTF value
 *     'c' checkbox, 'r' radio: writeUTF name, writeUTF value, u8 checked
 *     's' select: writeUTF name, u8 multiple, short count, then count times
 *     'o' option: writeUTF label, writeUTF value, u8 selected
 *     'C' the next field submits its form on change
 *     'k' u8 code, writeUTF message (an error; code 4 = not found)
 *     'Q' end of page
 *   where "str" is u16 byte length + UTF-8 bytes (each char as 1-3 bytes, at most 1536).
 * Missing pages and non-http URLs: header (name = the URL) + 'k' 4 "Not found: <path>" + 'Q'.
 * echo.html fills its placeholders with the fields received in p (or in the query of u).
 * In every page "{server}" is replaced by the server's own URL without the trailing slash.
 *
 * Raw files: GET /files/<name> from pages/files/ (or a folder given on the command line),
 * with Range "bytes=K-" (206 / 416) and "?cd=1" for a Content-Disposition header; "?full=1" answers
 * a ranged request with the whole file (200), as a server that ignores Range does;
 * GET /redirect/<name> answers 302 to /files/<name>. "?slow=N" waits N ms after each 8 KiB sent;
 * "zero-<n>.bin" is n zero bytes. Links to /files/ and /redirect/ are sent as download links
 * ('+' before 'L').
 *
 * Command line: PageServer [port (default 8088, 0 = free)] [pagesFolder] [filesFolder]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class PageServer {

	/** Every page request as String[]{u, r, p, w} (r, p, w may be null), oldest first. */
	public static final List<String[]> requests = Collections
			.synchronizedList(new ArrayList<String[]>());
	/** Number of page requests (the same ones as in requests). */
	public static final AtomicInteger requestCount = new AtomicInteger();
	/** Number of probes (empty page requests, GET "/"); they are not in requests. */
	public static final AtomicInteger probeCount = new AtomicInteger();
	/** Every raw file request as "METHOD /path?query range=<Range header or ->". */
	public static final List<String> fileRequests = Collections
			.synchronizedList(new ArrayList<String>());
	/** Number of raw file answers the client broke off (closed the connection) mid-body. */
	public static final AtomicInteger filesCut = new AtomicInteger();

	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private final HttpServer server;
	private final ExecutorService executor;
	private final File pagesDir;
	private final File filesDir;
	private final long startTime = System.currentTimeMillis() / 1000 * 1000;
	private final String url;

	private PageServer(int port, File pagesDir, File filesDir) throws IOException {
		this.pagesDir = pagesDir;
		this.filesDir = filesDir;
		server = HttpServer.create(new InetSocketAddress(
				InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			private final AtomicInteger n = new AtomicInteger();

			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "page-server-" + n.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				dispatch(ex);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Starts a server on 127.0.0.1 (port 0 = a free port); pages come from the classpath. */
	public static PageServer start(int port) throws IOException {
		return start(port, null, null);
	}

	/**
	 * Starts a server; pagesDir / filesDir (may be null) are the fallbacks when a name is not on
	 * the classpath under /pages/ or /pages/files/.
	 */
	public static PageServer start(int port, File pagesDir, File filesDir)
			throws IOException {
		if (filesDir == null && pagesDir != null) {
			filesDir = new File(pagesDir, "files");
		}
		return new PageServer(port, pagesDir, filesDir);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT/" */
	public String url() {
		return url;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The newest page request, or null. */
	public static String[] lastRequest() {
		synchronized (requests) {
			return requests.isEmpty() ? null : requests.get(requests.size() - 1);
		}
	}

	/** A copy of the page requests, safe to iterate. */
	public static List<String[]> requestsSnapshot() {
		synchronized (requests) {
			return new ArrayList<String[]>(requests);
		}
	}

	/** Clears requests, fileRequests and the counters. */
	public static void clearRequests() {
		requests.clear();
		fileRequests.clear();
		requestCount.set(0);
		probeCount.set(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		File pages = args.length > 1 ? new File(args[1]) : null;
		File files = args.length > 2 ? new File(args[2]) : null;
		if (pages == null && new File("stubs/pages").isDirectory()) {
			pages = new File("stubs/pages");
		}
		PageServer s = start(port, pages, files);
		System.out.println(s.url());
		System.out.flush();
	}

	// ------------------------------------------------------------------ HTTP

	private void dispatch(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path == null || path.length() == 0) {
				path = "/";
			}
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring(7));
			} else if (path.startsWith("/redirect/")) {
				redirect(ex, path.substring(10));
			} else if (path.equals("/")) {
				servePage(ex);
			} else {
				log("404 " + ex.getRequestMethod() + " " + ex.getRequestURI());
				ex.getResponseHeaders().set("Content-Type", "text/plain");
				sendBody(ex, 404, ("Not found: " + path).getBytes(UTF8));
			}
		} catch (Throwable t) {
			log("error: " + t);
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Throwable ignored) {
				// headers were already sent
			}
		} finally {
			ex.close();
		}
	}

	private static void sendBody(HttpExchange ex, int code, byte[] body) throws IOException {
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			try {
				out.write(body);
				out.close();
			} catch (IOException e) {
				log("client closed the connection early");
			}
		}
	}

	static void log(String s) {
		System.err.println("[page-server] " + s);
	}

	private void servePage(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String body;
		if ("POST".equals(method)) {
			body = new String(readAll(ex.getRequestBody()), UTF8);
		} else if ("GET".equals(method) || "HEAD".equals(method)) {
			String q = ex.getRequestURI().getRawQuery();
			body = q == null ? "" : q;
		} else {
			sendBody(ex, 405, new byte[0]);
			return;
		}
		Map<String, String> form = parseForm(body);
		String u = form.get("u");
		byte[] answer;
		if (u == null || u.trim().length() == 0) {
			probeCount.incrementAndGet();
			log("probe (" + method + ")");
			answer = emptyPage("");
		} else {
			String r = form.get("r");
			String p = form.get("p");
			String w = form.get("w");
			requests.add(new String[] { u, r, p, w });
			requestCount.incrementAndGet();
			log("page u=" + u + " r=" + r + " p=" + p + " w=" + w);
			answer = buildPage(u.trim(), r, p);
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		sendBody(ex, 200, answer);
	}

	private void redirect(HttpExchange ex, String name) throws IOException {
		fileRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " range="
				+ orDash(ex.getRequestHeaders().getFirst("Range")));
		String q = ex.getRequestURI().getRawQuery();
		String location = url + "files/" + encodePath(name) + (q == null ? "" : "?" + q);
		log("302 " + ex.getRequestURI() + " -> " + location);
		ex.getResponseHeaders().set("Location", location);
		sendBody(ex, 302, new byte[0]);
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		fileRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " range="
				+ orDash(range));
		if (("&" + ex.getRequestURI().getRawQuery() + "&").contains("&full=1&")) {
			range = null;
		}
		String method = ex.getRequestMethod();
		if (!"GET".equals(method) && !"HEAD".equals(method)) {
			sendBody(ex, 405, new byte[0]);
			return;
		}
		FileSource src = safeName(name) ? findFile(name) : null;
		if (src == null) {
			log("404 " + ex.getRequestURI());
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			sendBody(ex, 404, ("Not found: /files/" + name).getBytes(UTF8));
			return;
		}
		long size = src.length;
		long start = 0;
		long end = size - 1;
		boolean partial = false;
		if (range != null) {
			String rg = range.trim().toLowerCase(Locale.US);
			if (rg.startsWith("bytes=") && rg.indexOf(',') < 0) {
				String spec = rg.substring(6).trim();
				int dash = spec.indexOf('-');
				try {
					if (dash == 0) { // suffix: the last N bytes
						long n = Long.parseLong(spec.substring(1).trim());
						start = Math.max(0, size - n);
						partial = true;
					} else if (dash > 0) {
						start = Long.parseLong(spec.substring(0, dash).trim());
						String last = spec.substring(dash + 1).trim();
						if (last.length() > 0) {
							end = Math.min(size - 1, Long.parseLong(last));
						}
						partial = true;
					}
				} catch (NumberFormatException e) {
					partial = false;
					start = 0;
					end = size - 1;
				}
			}
		}
		com.sun.net.httpserver.Headers h = ex.getResponseHeaders();
		h.set("Content-Type", contentType(name));
		h.set("Accept-Ranges", "bytes");
		h.set("Date", httpDate(System.currentTimeMillis()));
		h.set("Last-Modified", httpDate(src.lastModified > 0 ? src.lastModified : startTime));
		String q = ex.getRequestURI().getRawQuery();
		if (q != null && ("&" + q + "&").contains("&cd=1&")) {
			h.set("Content-Disposition", "attachment; filename=\"" + name + "\"");
		}
		if (partial && (start >= size || end < start)) {
			log("416 " + ex.getRequestURI() + " " + range + " (size " + size + ")");
			h.set("Content-Range", "bytes */" + size);
			ex.sendResponseHeaders(416, -1); // sends Content-Length: 0
			return;
		}
		long count = end - start + 1;
		int code = 200;
		if (partial) {
			code = 206;
			h.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		log(code + " " + ex.getRequestURI() + " bytes " + start + "-" + end + "/" + size);
		if ("HEAD".equals(method)) {
			h.set("Content-Length", Long.toString(count));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		if (count == 0) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, count);
		long sent = 0;
		int slow = q != null && q.matches("(.*&)?slow=[0-9]+(&.*)?") ? Integer.parseInt(q.replaceAll("(.*&)?slow=([0-9]+).*", "$2")) : 0;
		InputStream in = src.open(start);
		try {
			OutputStream out = ex.getResponseBody();
			byte[] buf = new byte[8192];
			while (sent < count) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, count - sent));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				sent += n;
				if (slow > 0) {
					out.flush();
					Thread.sleep(slow);
				}
			}
			out.close();
		} catch (InterruptedException e) {
			log("interrupted");
		} catch (IOException e) {
			filesCut.incrementAndGet();
			log("client closed the connection after " + sent + " of " + count + " bytes");
		} finally {
			in.close();
		}
	}

	private static String orDash(String s) {
		return s == null ? "-" : s;
	}

	private static String contentType(String name) {
		String n = name.toLowerCase(Locale.US);
		if (n.endsWith(".txt")) {
			return "text/plain";
		}
		if (n.endsWith(".html") || n.endsWith(".htm")) {
			return "text/html";
		}
		if (n.endsWith(".png")) {
			return "image/png";
		}
		if (n.endsWith(".gif")) {
			return "image/gif";
		}
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return "application/octet-stream";
	}

	private static String httpDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	private static String encodePath(String s) {
		StringBuilder b = new StringBuilder();
		byte[] bytes = s.getBytes(UTF8);
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '-' || c == '_' || c == '~') {
				b.append((char) c);
			} else {
				b.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
			}
		}
		return b.toString();
	}

	// ------------------------------------------------------------ resources

	/** A file to send: its size, its time and a way to read it from an offset. */
	static final class FileSource {
		long length;
		long lastModified;
		File file;
		byte[] bytes;

		InputStream open(long offset) throws IOException {
			if (file != null) {
				final RandomAccessFile raf = new RandomAccessFile(file, "r");
				raf.seek(offset);
				return new InputStream() {
					public int read() throws IOException {
						return raf.read();
					}

					public int read(byte[] b, int off, int len) throws IOException {
						return raf.read(b, off, len);
					}

					public void close() throws IOException {
						raf.close();
					}
				};
			}
			if (bytes == null) { // zero bytes
				final long[] left = { length - offset };
				return new InputStream() {
					public int read() {
						return left[0]-- > 0 ? 0 : -1;
					}
				};
			}
			java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(bytes);
			in.skip(offset);
			return in;
		}
	}

	private static boolean safeName(String rel) {
		if (rel == null || rel.length() == 0 || rel.indexOf('\\') >= 0 || rel.indexOf('\0') >= 0
				|| rel.startsWith("/") || rel.endsWith("/")) {
			return false;
		}
		String[] parts = rel.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0 || parts[i].equals("..") || parts[i].equals(".")) {
				return false;
			}
		}
		return true;
	}

	/** Looks a name up as classpath resource prefix + rel, then in folder. Null if missing. */
	private static FileSource find(String prefix, String rel, File folder) throws IOException {
		if (!safeName(rel)) {
			return null;
		}
		URL res = PageServer.class.getResource(prefix + rel);
		if (res != null) {
			if ("file".equals(res.getProtocol())) {
				File f;
				try {
					f = new File(res.toURI());
				} catch (Exception e) {
					f = null;
				}
				if (f != null) {
					if (f.isFile()) {
						return fromFile(f);
					}
					res = null; // a directory
				}
			}
			if (res != null) {
				java.net.URLConnection c = res.openConnection();
				InputStream in = c.getInputStream();
				FileSource s = new FileSource();
				try {
					s.bytes = readAll(in);
				} finally {
					in.close();
				}
				s.length = s.bytes.length;
				s.lastModified = c.getLastModified();
				return s;
			}
		}
		if (folder != null) {
			File f = new File(folder, rel.replace('/', File.separatorChar));
			if (f.isFile()) {
				return fromFile(f);
			}
		}
		return null;
	}

	private static FileSource fromFile(File f) {
		FileSource s = new FileSource();
		s.file = f;
		s.length = f.length();
		s.lastModified = f.lastModified() / 1000 * 1000;
		return s;
	}

	private FileSource findFile(String name) throws IOException {
		if (name.matches("zero-[0-9]{1,10}\\.bin")) { // zero-<n>.bin: n zero bytes
			FileSource s = new FileSource();
			s.length = Long.parseLong(name.substring(5, name.length() - 4));
			return s;
		}
		return find("/pages/files/", name, filesDir);
	}

	/** Bytes of pages/rel, or null when there is no such file. */
	byte[] loadPageFile(String rel) throws IOException {
		FileSource s = find("/pages/", rel, pagesDir);
		if (s == null) {
			return null;
		}
		if (s.bytes != null) {
			return s.bytes;
		}
		InputStream in = new FileInputStream(s.file);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	// ------------------------------------------------------------ url-encoding

	/** Parses a=b&c=d; the first value of a repeated name wins. */
	static Map<String, String> parseForm(String s) {
		Map<String, String> m = new HashMap<String, String>();
		for (String[] kv : parseFormList(s)) {
			if (!m.containsKey(kv[0])) {
				m.put(kv[0], kv[1]);
			}
		}
		return m;
	}

	/** Parses a=b&c=d into ordered {name, value} pairs, decoded leniently. */
	static List<String[]> parseFormList(String s) {
		List<String[]> l = new ArrayList<String[]>();
		if (s == null) {
			return l;
		}
		String[] parts = s.split("&");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (part.length() == 0) {
				continue;
			}
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq);
			String v = eq < 0 ? "" : part.substring(eq + 1);
			l.add(new String[] { urlDecode(k, true), urlDecode(v, true) });
		}
		return l;
	}

	/** Decodes %XX (and '+' when plus) as UTF-8, or Latin-1 when the bytes are not UTF-8. */
	static String urlDecode(String s, boolean plus) {
		if (s.indexOf('%') < 0 && (!plus || s.indexOf('+') < 0)) {
			return s;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+' && plus) {
				b.write(' ');
			} else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0
					&& hex(s.charAt(i + 2)) >= 0) {
				b.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else {
				byte[] cb = String.valueOf(c).getBytes(UTF8);
				b.write(cb, 0, cb.length);
			}
		}
		byte[] bytes = b.toByteArray();
		CharsetDecoder d = UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			return d.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (java.nio.charset.CharacterCodingException e) {
			return new String(bytes, LATIN1);
		}
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	// ------------------------------------------------------------ pages

	/** Header + 'Q'. */
	static byte[] emptyPage(String name) throws IOException {
		return assemble(name, new byte[] { 'Q' }, 0, 0, 0);
	}

	static byte[] notFound(String name, String what) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte('k');
		d.writeByte(4);
		writeUTF(d, "Not found: " + what);
		d.writeByte('Q');
		return assemble(name, b.toByteArray(), 0, 0, 0);
	}

	static byte[] assemble(String name, byte[] tags, int images, int links, int fields)
			throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream(tags.length + 64);
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(1); // version
		d.writeInt(tags.length); // dataLength
		d.writeShort(Math.min(images, 65535)); // tableCount
		d.writeShort(0);
		d.writeShort(Math.min(links, 65535)); // entryCount
		d.writeShort(0); // flagsWord
		d.writeShort(0);
		d.writeInt(0);
		d.writeShort(Math.min(fields, 65535)); // indexOffset
		d.writeShort(0); // sizeField
		d.writeShort(0); // maxStack
		d.writeShort(0);
		d.writeShort(0); // pointCount
		writeUTF(d, name);
		d.write(tags);
		d.flush();
		return b.toByteArray();
	}

	/** writeUTF, cut so that the encoded form fits in 65535 bytes. */
	static void writeUTF(DataOutputStream d, String s) throws IOException {
		if (s == null) {
			s = "";
		}
		int bytes = 0;
		int i = 0;
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			int n = (c >= 1 && c < 0x80) ? 1 : (c < 0x800 ? 2 : 3);
			if (bytes + n > 65535) {
				break;
			}
			bytes += n;
		}
		if (i < s.length()) {
			if (i > 0 && Character.isHighSurrogate(s.charAt(i - 1))) {
				i--;
			}
			s = s.substring(0, i);
		}
		d.writeUTF(s);
	}

	/** u16 length + UTF-8 with every char as 1-3 bytes; cut to 512 chars. */
	static void writeStr(DataOutputStream d, String s) throws IOException {
		if (s.length() > 512) {
			int cut = 512;
			if (Character.isHighSurrogate(s.charAt(cut - 1))) {
				cut--;
			}
			s = s.substring(0, cut);
		}
		byte[] b = utf8Chars(s);
		d.writeShort(b.length);
		d.write(b);
	}

	/** UTF-8 of each char on its own (surrogates as 3 bytes each), as the client decodes it. */
	static byte[] utf8Chars(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x80) {
				b.write(c);
			} else if (c < 0x800) {
				b.write(0xc0 | (c >> 6));
				b.write(0x80 | (c & 0x3f));
			} else {
				b.write(0xe0 | (c >> 12));
				b.write(0x80 | ((c >> 6) & 0x3f));
				b.write(0x80 | (c & 0x3f));
			}
		}
		return b.toByteArray();
	}

	private static String stripFragment(String u) {
		int hash = u.indexOf('#');
		return hash < 0 ? u : u.substring(0, hash);
	}

	private String serverBase() {
		return url.substring(0, url.length() - 1);
	}

	/** The answer for a page request. */
	byte[] buildPage(String u, String referrer, String post) throws IOException {
		URL parsed;
		try {
			parsed = new URL(stripFragment(u));
		} catch (MalformedURLException e) {
			return notFound(u, u);
		}
		if (!"http".equalsIgnoreCase(parsed.getProtocol())) {
			return notFound(u, u);
		}
		String rawPath = parsed.getPath();
		if (rawPath == null || rawPath.length() == 0) {
			rawPath = "/";
			parsed = new URL(parsed, "/" + (parsed.getQuery() == null ? "" : "?"
					+ parsed.getQuery()));
		}
		String name = parsed.toString();
		String rel = urlDecode(rawPath, false);
		if (rel.endsWith("/")) {
			rel = rel + "index.html";
		}
		while (rel.startsWith("/")) {
			rel = rel.substring(1);
		}
		byte[] data = safeName(rel) ? loadPageFile(rel) : null;
		if (data == null) {
			log("not found: " + rawPath);
			return notFound(name, rawPath);
		}
		String lower = rel.toLowerCase(Locale.US);
		String fileName = rel.substring(rel.lastIndexOf('/') + 1);
		PageBuilder page = new PageBuilder(name);
		if (lower.endsWith(".txt")) {
			page.title = fileName;
			String text = new String(data, UTF8);
			String[] lines = text.split("\r\n|\r|\n", -1);
			for (int i = 0; i < lines.length; i++) {
				page.text(lines[i]);
				page.hardBreak();
			}
		} else if (lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".jpg")
				|| lower.endsWith(".jpeg")) {
			page.title = fileName;
			page.image(data, -1, -1, fileName);
		} else if (lower.endsWith(".html") || lower.endsWith(".htm")
				|| fileName.indexOf('.') < 0) {
			String html = new String(data, UTF8).replace("{server}", serverBase());
			if (lower.equals("echo.html")) {
				html = fillEcho(html, post, parsed.getQuery(), referrer);
			}
			new HtmlReader(page).read(html);
		} else {
			page.title = fileName;
			page.text("File " + fileName + ", " + data.length + " bytes.");
		}
		return page.finish();
	}

	private static String fillEcho(String html, String post, String query, String referrer) {
		String source = post != null ? post : query;
		List<String[]> fields = parseFormList(source);
		StringBuilder b = new StringBuilder();
		if (source == null) {
			b.append("No data was received.");
		} else if (fields.isEmpty()) {
			b.append("No fields were received.");
		}
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				b.append("<br>\n");
			}
			b.append(escape(fields.get(i)[0])).append(" = ").append(escape(fields.get(i)[1]));
		}
		return html.replace("{fields}", b.toString())
				.replace("{count}", Integer.toString(fields.size()))
				.replace("{referrer}", referrer == null ? "none" : escape(referrer));
	}

	static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '"':
				b.append("&quot;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

	/** Image width and height from a PNG or GIF header, or null. */
	static int[] imageSize(byte[] b) {
		if (b == null) {
			return null;
		}
		if (b.length >= 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N'
				&& b[3] == 'G' && b[12] == 'I' && b[13] == 'H' && b[14] == 'D' && b[15] == 'R') {
			return new int[] { readInt(b, 16), readInt(b, 20) };
		}
		if (b.length >= 10 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
			return new int[] { (b[6] & 0xff) | (b[7] & 0xff) << 8,
					(b[8] & 0xff) | (b[9] & 0xff) << 8 };
		}
		return null;
	}

	private static int readInt(byte[] b, int i) {
		return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8
				| (b[i + 3] & 0xff);
	}

	/** Collects the tags of one page, with whitespace handling and counts. */
	final class PageBuilder {
		final String base;
		String title;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		int images;
		int links;
		int fields;
		int bold;
		int small;
		int heading;
		int lastFont = -1;
		final StringBuilder text = new StringBuilder();
		int textFont;
		boolean lineStart = true;
		boolean spacePending;
		boolean inLink;
		boolean linkHadContent;
		String linkUrl;
		boolean formOpen;

		PageBuilder(String base) {
			this.base = base;
		}

		int font() {
			if (heading > 0) {
				return 2;
			}
			if (bold > 0) {
				return 1;
			}
			if (small > 0) {
				return 3;
			}
			return 0;
		}

		String resolve(String href) {
			href = href.trim();
			try {
				return new URL(new URL(base), href).toString();
			} catch (MalformedURLException e) {
				return href;
			}
		}

		/** Adds decoded text, collapsing whitespace as HTML does. */
		void text(String s) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
					if (!lineStart) {
						spacePending = true;
					}
					continue;
				}
				if (c < ' ' || c == 0x7f) {
					continue;
				}
				int f = font();
				if (text.length() > 0 && f != textFont) {
					if (spacePending) {
						text.append(' ');
						spacePending = false;
					}
					emitText();
				}
				if (text.length() == 0) {
					textFont = f;
				}
				if (spacePending) {
					text.append(' ');
					spacePending = false;
				}
				text.append(c);
				lineStart = false;
			}
		}

		/** Writes the buffered text as 'Y' (when the font changes) and 'T' tags. */
		void emitText() {
			if (text.length() == 0) {
				return;
			}
			try {
				if (textFont != lastFont) {
					out.writeByte('Y');
					out.writeByte(textFont);
					lastFont = textFont;
				}
				String s = text.toString();
				while (s.length() > 0) {
					int cut = s.length();
					if (cut > 512) {
						cut = 512;
						int sp = s.lastIndexOf(' ', 511);
						if (sp >= 256) {
							cut = sp + 1;
						} else if (Character.isHighSurrogate(s.charAt(cut - 1))) {
							cut--;
						}
					}
					out.writeByte('T');
					writeStr(out, s.substring(0, cut));
					s = s.substring(cut);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			if (inLink) {
				linkHadContent = true;
			}
			text.setLength(0);
		}

		/** Ends the text before an inline element; a pending space goes before it. */
		void flushInline() {
			if (spacePending) {
				text.append(' ');
				if (text.length() == 1) {
					textFont = font();
				}
				spacePending = false;
			}
			emitText();
		}

		private void trimText() {
			int n = text.length();
			while (n > 0 && text.charAt(n - 1) == ' ') {
				n--;
			}
			text.setLength(n);
		}

		void softBreak() {
			spacePending = false;
			trimText();
			emitText();
			if (!lineStart) {
				tag('B');
				lineStart = true;
			}
		}

		void hardBreak() {
			spacePending = false;
			trimText();
			emitText();
			tag('B');
			lineStart = true;
		}

		void tag(int t) {
			try {
				out.writeByte(t);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		void startLink(String href) {
			if (inLink) {
				endLink();
			}
			flushInline();
			linkUrl = resolve(href);
			try {
				if (linkUrl.startsWith(url + "files/") || linkUrl.startsWith(url + "redirect/")) {
					out.writeByte('+'); // a download link ('+L', the client's type 6)
				}
				out.writeByte(linkUrl.startsWith("tel:") ? 'P' : 'L');
				writeStr(out, linkUrl);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			links++;
			inLink = true;
			linkHadContent = false;
		}

		void endLink() {
			if (!inLink) {
				return;
			}
			boolean space = spacePending;
			spacePending = false;
			emitText();
			if (!linkHadContent) {
				text(linkUrl);
				emitText();
			}
			tag('E');
			inLink = false;
			spacePending = space;
		}

		/** 'I' with the image's bytes (n = 0 when data is null or too big). */
		void image(byte[] data, int w, int h, String alt) {
			flushInline();
			int[] real = imageSize(data);
			if (w < 0) {
				w = real != null ? real[0] : 32;
			}
			if (h < 0) {
				h = real != null ? real[1] : 32;
			}
			if (data != null && data.length > 65535) {
				log("image too big to send: " + data.length + " bytes");
				data = null;
			}
			try {
				out.writeByte('I');
				out.writeShort(Math.min(w, 65535));
				out.writeShort(Math.min(h, 65535));
				out.writeShort(data == null ? 0 : data.length);
				writeStr(out, alt == null ? "" : alt);
				if (data != null) {
					out.write(data);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			images++;
			lineStart = false;
			if (inLink) {
				linkHadContent = true;
			}
		}

		void imageTag(Map<String, String> a) {
			String src = a.get("src");
			byte[] data = null;
			if (src != null && src.trim().length() > 0) {
				try {
					URL iu = new URL(resolve(src));
					String rel = urlDecode(iu.getPath(), false);
					while (rel.startsWith("/")) {
						rel = rel.substring(1);
					}
					if ("http".equalsIgnoreCase(iu.getProtocol()) && safeName(rel)) {
						data = loadPageFile(rel);
					}
				} catch (IOException e) {
					data = null;
				}
				if (data == null) {
					log("image not found: " + src);
				}
			}
			image(data, number(a.get("width")), number(a.get("height")), a.get("alt"));
		}

		void form(Map<String, String> a, boolean lineBreak) {
			if (lineBreak) {
				softBreak();
			} else {
				flushInline();
			}
			String action = a.get("action");
			action = action == null || action.trim().length() == 0 ? base : resolve(action);
			String method = a.get("method");
			String target = a.get("target");
			try {
				out.writeByte('F');
				writeUTF(out, action);
				out.writeByte(method != null && method.trim().equalsIgnoreCase("post") ? 1 : 0);
				writeUTF(out, target == null ? "" : target);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			formOpen = true;
		}

		/** Starts a field: an implicit form when none was opened, and 'C' for onchange. */
		private void beginField(boolean onchange, boolean visible) {
			if (!formOpen) {
				Map<String, String> none = Collections.emptyMap();
				form(none, false);
			}
			if (visible) {
				flushInline();
			}
			if (onchange) {
				tag('C');
			}
			fields++;
			if (visible) {
				lineStart = false;
			}
		}

		void field(int tag, boolean onchange, String name, String value) {
			beginField(onchange, tag != 'h');
			try {
				out.writeByte(tag);
				writeUTF(out, name);
				writeUTF(out, value);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		void check(int tag, boolean onchange, String name, String value, boolean checked) {
			beginField(onchange, true);
			try {
				out.writeByte(tag);
				writeUTF(out, name);
				writeUTF(out, value);
				out.writeByte(checked ? 1 : 0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		void select(boolean onchange, String name, boolean multiple, List<String[]> options) {
			beginField(onchange, true);
			int n = Math.min(options.size(), Short.MAX_VALUE);
			try {
				out.writeByte('s');
				writeUTF(out, name);
				out.writeByte(multiple ? 1 : 0);
				out.writeShort(n);
				for (int i = 0; i < n; i++) {
					String[] o = options.get(i);
					out.writeByte('o');
					writeUTF(out, o[0]);
					writeUTF(out, o[1]);
					out.writeByte(o[2] != null ? 1 : 0);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		byte[] finish() throws IOException {
			endLink();
			softBreak();
			ByteArrayOutputStream all = new ByteArrayOutputStream(bytes.size() + 64);
			DataOutputStream d = new DataOutputStream(all);
			if (title != null) {
				d.writeByte('N');
				writeUTF(d, title);
			}
			out.flush();
			bytes.writeTo(d);
			d.writeByte('Q');
			d.flush();
			return assemble(base, all.toByteArray(), images, links, fields);
		}
	}

	/** Leading digits of an attribute value, or -1. */
	static int number(String s) {
		if (s == null) {
			return -1;
		}
		s = s.trim();
		int i = 0;
		while (i < s.length() && i < 6 && Character.isDigit(s.charAt(i))) {
			i++;
		}
		if (i == 0 || (i < s.length() && s.charAt(i) == '%')) {
			return -1;
		}
		return Integer.parseInt(s.substring(0, i));
	}

	static final Map<String, Character> ENTITIES = new HashMap<String, Character>();
	static {
		ENTITIES.put("amp", '&');
		ENTITIES.put("lt", '<');
		ENTITIES.put("gt", '>');
		ENTITIES.put("quot", '"');
		ENTITIES.put("apos", '\'');
		ENTITIES.put("nbsp", '\u00a0');
		ENTITIES.put("copy", '\u00a9');
		ENTITIES.put("reg", '\u00ae');
	}

	/** Replaces character references; unknown ones stay as they are. */
	static String decodeEntities(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder b = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '&') {
				int semi = s.indexOf(';', i + 1);
				if (semi > i + 1 && semi - i <= 12) {
					String name = s.substring(i + 1, semi);
					int cp = -1;
					if (name.startsWith("#")) {
						try {
							if (name.length() > 1
									&& (name.charAt(1) == 'x' || name.charAt(1) == 'X')) {
								cp = Integer.parseInt(name.substring(2), 16);
							} else {
								cp = Integer.parseInt(name.substring(1));
							}
						} catch (NumberFormatException e) {
							cp = -1;
						}
						if (cp <= 0 || cp > 0x10ffff || (cp >= 0xd800 && cp <= 0xdfff)) {
							cp = -1;
						}
					} else {
						Character ch = ENTITIES.get(name.toLowerCase(Locale.US));
						if (ch != null) {
							cp = ch.charValue();
						}
					}
					if (cp >= 0) {
						b.appendCodePoint(cp);
						i = semi + 1;
						continue;
					}
				}
			}
			b.append(c);
			i++;
		}
		return b.toString();
	}

	/** A small, forgiving HTML reader that drives a PageBuilder. */
	final class HtmlReader {
		private final PageBuilder page;
		private String selectName;
		private boolean selectMultiple;
		private boolean selectOnchange;
		private List<String[]> options;
		private String[] option; // {label, value or null, selected or null}
		private StringBuilder optionText;

		HtmlReader(PageBuilder page) {
			this.page = page;
		}

		void read(String html) {
			int n = html.length();
			int i = 0;
			while (i < n) {
				char c = html.charAt(i);
				if (c == '<' && i + 1 < n) {
					char d = html.charAt(i + 1);
					if (html.startsWith("<!--", i)) {
						int e = html.indexOf("-->", i + 4);
						i = e < 0 ? n : e + 3;
						continue;
					}
					if (d == '!' || d == '?') {
						int e = html.indexOf('>', i);
						i = e < 0 ? n : e + 1;
						continue;
					}
					if (d == '/' || Character.isLetter(d)) {
						i = tag(html, i);
						continue;
					}
				}
				int e = html.indexOf('<', i + 1);
				if (e < 0) {
					e = n;
				}
				text(decodeEntities(html.substring(i, e)));
				i = e;
			}
			finishSelect();
		}

		/** Reads the tag at i, handles it and returns the index after it. */
		private int tag(String html, int i) {
			int n = html.length();
			int j = i + 1;
			boolean end = false;
			if (html.charAt(j) == '/') {
				end = true;
				j++;
			}
			int s = j;
			while (j < n && (Character.isLetterOrDigit(html.charAt(j)) || html.charAt(j) == '-'
					|| html.charAt(j) == ':')) {
				j++;
			}
			String name = html.substring(s, j).toLowerCase(Locale.US);
			Map<String, String> attrs = new HashMap<String, String>();
			while (j < n) {
				char c = html.charAt(j);
				if (c == '>') {
					j++;
					break;
				}
				if (Character.isWhitespace(c) || c == '/') {
					j++;
					continue;
				}
				int as = j;
				while (j < n && !Character.isWhitespace(html.charAt(j)) && html.charAt(j) != '='
						&& html.charAt(j) != '>' && !(html.charAt(j) == '/' && j > as)) {
					j++;
				}
				String an = html.substring(as, j).toLowerCase(Locale.US);
				while (j < n && Character.isWhitespace(html.charAt(j))) {
					j++;
				}
				String value = "";
				if (j < n && html.charAt(j) == '=') {
					j++;
					while (j < n && Character.isWhitespace(html.charAt(j))) {
						j++;
					}
					if (j < n && (html.charAt(j) == '"' || html.charAt(j) == '\'')) {
						char q = html.charAt(j);
						int e = html.indexOf(q, j + 1);
						if (e < 0) {
							e = n;
						}
						value = html.substring(j + 1, e);
						j = Math.min(n, e + 1);
					} else {
						int vs = j;
						while (j < n && !Character.isWhitespace(html.charAt(j))
								&& html.charAt(j) != '>') {
							j++;
						}
						value = html.substring(vs, j);
					}
				}
				if (an.length() > 0 && !attrs.containsKey(an)) {
					attrs.put(an, decodeEntities(value));
				}
			}
			if (end) {
				endTag(name);
				return j;
			}
			if (name.equals("script") || name.equals("style") || name.equals("title")
					|| name.equals("textarea")) {
				int close = indexOfIgnoreCase(html, "</" + name, j);
				String raw = html.substring(j, close < 0 ? n : close);
				int after = n;
				if (close >= 0) {
					int gt = html.indexOf('>', close);
					after = gt < 0 ? n : gt + 1;
				}
				rawElement(name, attrs, raw);
				return after;
			}
			startTag(name, attrs);
			return j;
		}

		private int indexOfIgnoreCase(String s, String what, int from) {
			int len = what.length();
			for (int k = from; k + len <= s.length(); k++) {
				if (s.regionMatches(true, k, what, 0, len)) {
					return k;
				}
			}
			return -1;
		}

		private void text(String s) {
			if (options != null) {
				if (optionText != null) {
					optionText.append(s);
				}
				return;
			}
			page.text(s);
		}

		private void rawElement(String name, Map<String, String> a, String raw) {
			if (name.equals("title")) {
				if (page.title == null) {
					page.title = collapse(decodeEntities(raw));
				}
			} else if (name.equals("textarea")) {
				String content = decodeEntities(raw);
				if (content.startsWith("\r\n")) {
					content = content.substring(2);
				} else if (content.startsWith("\n") || content.startsWith("\r")) {
					content = content.substring(1);
				}
				finishSelect();
				page.field('a', a.containsKey("onchange"), attr(a, "name"), content);
			}
		}

		private boolean block(String name) {
			return name.equals("p") || name.equals("div") || name.equals("ul")
					|| name.equals("ol") || name.equals("table") || name.equals("tr")
					|| name.equals("li") || name.equals("blockquote") || name.equals("pre")
					|| name.equals("center") || name.equals("hr") || name.equals("dl")
					|| name.equals("dt") || name.equals("dd") || name.equals("address")
					|| name.equals("section") || name.equals("article")
					|| name.equals("header") || name.equals("footer") || name.equals("nav")
					|| name.equals("main") || name.equals("h4") || name.equals("h5")
					|| name.equals("h6") || name.equals("h1") || name.equals("h2")
					|| name.equals("h3") || name.equals("caption");
		}

		private void startTag(String name, Map<String, String> a) {
			if (options != null && !name.equals("option") && !name.equals("optgroup")) {
				if (name.equals("br") || name.equals("b") || name.equals("strong")
						|| name.equals("small") || name.equals("span") || name.equals("font")
						|| name.equals("i") || name.equals("em")) {
					return; // harmless inside an option
				}
				finishSelect();
			}
			if (block(name)) {
				page.softBreak();
			}
			if (name.equals("br")) {
				page.hardBreak();
			} else if (name.equals("h1") || name.equals("h2") || name.equals("h3")) {
				page.heading++;
			} else if (name.equals("h4") || name.equals("h5") || name.equals("h6")
					|| name.equals("b") || name.equals("strong")) {
				page.bold++;
			} else if (name.equals("small")) {
				page.small++;
			} else if (name.equals("li")) {
				page.text("- ");
			} else if (name.equals("td") || name.equals("th")) {
				if (!page.lineStart) {
					page.spacePending = true;
				}
			} else if (name.equals("a")) {
				if (page.inLink) {
					page.endLink();
				}
				String href = a.get("href");
				if (href != null) {
					page.startLink(href);
				}
			} else if (name.equals("img")) {
				page.imageTag(a);
			} else if (name.equals("form")) {
				page.form(a, true);
			} else if (name.equals("input")) {
				input(a);
			} else if (name.equals("select")) {
				selectName = attr(a, "name");
				selectMultiple = a.containsKey("multiple");
				selectOnchange = a.containsKey("onchange");
				options = new ArrayList<String[]>();
				option = null;
				optionText = null;
			} else if (name.equals("option")) {
				if (options != null) {
					finishOption();
					option = new String[] { null, a.get("value"),
							a.containsKey("selected") ? "1" : null };
					optionText = new StringBuilder();
				}
			}
		}

		private void endTag(String name) {
			if (options != null) {
				if (name.equals("option")) {
					finishOption();
					return;
				}
				if (name.equals("optgroup") || name.equals("b") || name.equals("strong")
						|| name.equals("small") || name.equals("span") || name.equals("font")
						|| name.equals("i") || name.equals("em")) {
					return;
				}
				finishSelect();
				if (name.equals("select")) {
					return;
				}
			}
			if (name.equals("a")) {
				page.endLink();
			} else if (name.equals("h1") || name.equals("h2") || name.equals("h3")) {
				page.softBreak();
				page.heading = Math.max(0, page.heading - 1);
			} else if (name.equals("h4") || name.equals("h5") || name.equals("h6")) {
				page.softBreak();
				page.bold = Math.max(0, page.bold - 1);
			} else if (name.equals("b") || name.equals("strong")) {
				page.bold = Math.max(0, page.bold - 1);
			} else if (name.equals("small")) {
				page.small = Math.max(0, page.small - 1);
			} else if (name.equals("form")) {
				page.softBreak();
			} else if (block(name)) {
				page.softBreak();
			}
		}

		private void input(Map<String, String> a) {
			String type = a.get("type");
			type = type == null ? "text" : type.trim().toLowerCase(Locale.US);
			boolean ch = a.containsKey("onchange");
			String name = attr(a, "name");
			String value = a.get("value");
			if (type.equals("password")) {
				page.field('p', ch, name, value == null ? "" : value);
			} else if (type.equals("hidden")) {
				page.field('h', ch, name, value == null ? "" : value);
			} else if (type.equals("submit")) {
				page.field('u', ch, name, value == null ? "Submit" : value);
			} else if (type.equals("image")) {
				String label = a.get("alt");
				if (label == null) {
					label = value == null ? "Submit" : value;
				}
				page.field('i', ch, name, label);
			} else if (type.equals("checkbox") || type.equals("radio")) {
				page.check(type.equals("checkbox") ? 'c' : 'r', ch, name,
						value == null ? "on" : value, a.containsKey("checked"));
			} else if (type.equals("reset") || type.equals("button") || type.equals("file")) {
				return; // not supported: nothing is sent
			} else {
				page.field('x', ch, name, value == null ? "" : value);
			}
		}

		private String attr(Map<String, String> a, String name) {
			String v = a.get(name);
			return v == null ? "" : v;
		}

		private void finishOption() {
			if (option != null && options != null) {
				String label = collapse(optionText.toString());
				option[0] = label;
				if (option[1] == null) {
					option[1] = label;
				}
				options.add(option);
			}
			option = null;
			optionText = null;
		}

		private void finishSelect() {
			if (options == null) {
				return;
			}
			finishOption();
			List<String[]> o = options;
			options = null;
			page.select(selectOnchange, selectName, selectMultiple, o);
		}
	}

	/** Whitespace runs to one space, trimmed. */
	static String collapse(String s) {
		StringBuilder b = new StringBuilder(s.length());
		boolean space = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
				space = b.length() > 0;
			} else if (c >= ' ') {
				if (space) {
					b.append(' ');
					space = false;
				}
				b.append(c);
			}
		}
		return b.toString();
	}
}
