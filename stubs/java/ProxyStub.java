// Stand-in for the GotMailViewer proxy server (and, behind it, the web servers, the
// licence server, and the IMAP and SMTP servers): answers PageLoader's requests on loopback
// from files under stubs/web and a mail folder. Nothing is fetched from or sent to any other host.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import org.jsoup.Jsoup;

/** The stand-in proxy: one instance may listen on several ports and shares its state among them. */
public class ProxyStub {
	/** One HTTP answer. */
	record Answer(int status, String type, byte[] body, String log) {
	}

	private final Path webDir;
	private final StubMail mail;
	/** Every image src rendered so far, to its original bytes (for fullsize: and ocr:). */
	final Map<String, byte[]> imageMap = new ConcurrentHashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "proxy-stub");
		t.setDaemon(true);
		return t;
	});

	private ProxyStub(Path webDir, Path mailDir) {
		this.webDir = webDir;
		this.mail = new StubMail(this, mailDir);
	}

	/** Starts a stand-in proxy on 127.0.0.1:port serving webDir, reading and writing mailDir as it is. */
	public static ProxyStub start(int port, Path webDir, Path mailDir) throws IOException {
		ProxyStub stub = new ProxyStub(webDir, mailDir);
		stub.listen(port);
		return stub;
	}

	/** Stops listening. */
	public void stop() {
		for (HttpServer s : servers) {
			s.stop(0);
		}
		pool.shutdownNow();
	}

	/** Args: port numbers (default 80 and 8080). Serves stubs/web and a temp copy of stubs/mail. */
	public static void main(String[] args) throws IOException {
		Path mailDir = Files.createTempDirectory("proxystub-mail");
		copyTree(Path.of("stubs/mail"), mailDir);
		System.out.println("mail folder: " + mailDir);
		ProxyStub stub = new ProxyStub(Path.of("stubs/web"), mailDir);
		String[] ports = args.length > 0 ? args : new String[] { "80", "8080" };
		for (String port : ports) {
			try {
				stub.listen(Integer.parseInt(port));
				System.out.println("listening on 127.0.0.1:" + port);
			} catch (IOException e) {
				System.out.println("warning: cannot listen on port " + port + ": " + e);
			}
		}
		if (stub.servers.isEmpty()) {
			System.err.println("no port could be bound");
			System.exit(1);
		}
	}

	/** Copies a folder's files and subfolders into another folder. */
	static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
	}

	private void listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
		servers.add(server);
	}

	private void handle(HttpExchange ex) throws IOException {
		String url = "?";
		Answer a;
		try {
			StubRequest r = StubRequest.parse(ex.getRequestBody().readAllBytes());
			url = r.url;
			a = answer(r);
		} catch (Exception e) {
			a = new Answer(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), "error " + e);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + url + " -> " + a.status() + " " + a.log());
		ex.getResponseHeaders().set("Content-Type", a.type());
		ex.sendResponseHeaders(a.status(), a.body().length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(a.body());
		}
	}

	private Answer answer(StubRequest r) throws IOException {
		String url = r.url;
		String referer = r.str(2, 80);
		if (referer != null && referer.indexOf('#') >= 0) {
			referer = referer.substring(0, referer.indexOf('#'));
		}
		if (!StubDocument.hasScheme(url) && webPath(url) == null && referer != null) {
			url = StubDocument.resolve(referer, url);
		}
		List<String[]> params = queryParams(url);
		params.addAll(r.params);
		String lower = url.toLowerCase();
		if (lower.startsWith("fullsize:")) {
			byte[] png = StubDocument.toPng(imageBytes(url.substring(9)), 0);
			return png == null ? notFound(url) : imagePage(url, png);
		} else if (lower.startsWith("ocr:")) {
			return ocr(r, url);
		} else if (lower.startsWith("reqwireless:register")) {
			return register(r, url, param(params, "code"));
		} else if (lower.startsWith("imap:") || lower.startsWith("imaps:")) {
			return mail.imap(r, url, params);
		} else if (lower.startsWith("mailto:") || lower.startsWith("mailtos:")) {
			return mail.send(url, params);
		}
		return web(r, url, params);
	}

	private Answer web(StubRequest r, String url, List<String[]> params) throws IOException {
		Path file = webPath(url);
		if (file == null || !Files.exists(file)) {
			return notFound(url);
		}
		if (Files.isDirectory(file)) {
			int q = url.indexOf('?');
			String path = q < 0 ? url : url.substring(0, q);
			if (!path.endsWith("/")) {
				url = path + "/" + (q < 0 ? "" : url.substring(q));
			}
			file = file.resolve("index.html");
			if (!Files.exists(file)) {
				return notFound(url);
			}
		}
		String name = file.getFileName().toString().toLowerCase();
		if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif")) {
			byte[] raw = Files.readAllBytes(file);
			byte[] png = StubDocument.toPng(raw, r.num(3, 60, 0));
			if (png == null) {
				return notFound(url);
			}
			imageMap.put(url, raw);
			return imagePage(url, png);
		}
		String method = "POST".equalsIgnoreCase(r.str(4, 82)) ? "POST" : "GET";
		StringBuilder lines = new StringBuilder();
		for (String[] p : params) {
			lines.append(escape(p[0])).append(" = ").append(escape(p[1])).append("<br>\n");
		}
		String html = Files.readString(file).replace("{method}", method).replace("{params}", lines);
		for (String[] p : params) {
			html = html.replace("{" + p[0] + "}", escape(p[1]));
		}
		return htmlPage(r, url, html, null);
	}

	/** The file for a web URL (http: or no scheme): host folder, then the path; null for an unknown host. */
	Path webPath(String url) {
		String rest = url.replaceFirst("(?i)^https?://", "");
		if (StubDocument.hasScheme(rest)) {
			return null;
		}
		rest = rest.replaceFirst("[?#].*", "");
		int slash = rest.indexOf('/');
		String host = (slash < 0 ? rest : rest.substring(0, slash)).replaceFirst(":\\d*$", "").toLowerCase();
		Path dir = webDir.resolve(host);
		if (host.isEmpty() || host.startsWith(".") || !Files.isDirectory(dir)) {
			return null;
		}
		return dir.resolve(percentDecode(slash < 0 ? "" : rest.substring(slash + 1)));
	}

	private byte[] webImage(String url) {
		Path p = webPath(url);
		try {
			return p != null && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** The bytes of an image src: one rendered before, or a web image. */
	private byte[] imageBytes(String src) {
		byte[] raw = imageMap.get(src);
		return raw != null ? raw : webImage(src);
	}

	private Answer ocr(StubRequest r, String url) throws IOException {
		byte[] png = StubDocument.toPng(imageBytes(url.substring(4).replaceFirst("(?i)^fullsize:", "")), 0);
		if (png == null) {
			return notFound(url);
		}
		Path tmp = Files.createTempFile("proxystub-ocr", ".png");
		StringBuilder html = new StringBuilder("<h1>OCR</h1>");
		try {
			Files.write(tmp, png);
			Process p = new ProcessBuilder("tesseract", tmp.toString(), "stdout")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			p.waitFor();
			for (String line : text.split("\n")) {
				if (!line.isBlank()) {
					html.append("<div>").append(escape(line.strip())).append("</div>");
				}
			}
		} catch (InterruptedException | IOException e) {
			html.append("<p>OCR failed: ").append(escape(e.toString())).append("</p>");
		} finally {
			Files.deleteIfExists(tmp);
		}
		return htmlPage(r, url, html.toString(), null);
	}

	private Answer register(StubRequest r, String url, String code) {
		String html = "<h1>Register GotMailViewer</h1>"
				+ (code == null ? "" : "<p>The purchase code \"" + escape(code)
						+ "\" was not accepted. This copy stays unregistered.</p>")
				+ "<p>Enter your purchase code:</p>"
				+ "<form action=\"reqwireless:register\" method=\"post\">"
				+ "<input type=\"text\" name=\"code\" size=\"16\"> <input type=\"submit\" value=\"Register\"></form>";
		return htmlPage(r, "reqwireless:register", html, null);
	}

	/** A page answer for an HTML text; cids (or null) are the inline mail parts, their src prefix the URL. */
	Answer htmlPage(StubRequest r, String url, String html, Map<String, byte[]> cids) {
		StubDocument doc = new StubDocument(r.num(3, 60, 0), r.flag(3, 43), imageMap, this::imageBytes);
		doc.cids = cids;
		doc.cidBase = url;
		doc.html(Jsoup.parse(html).body(), url);
		byte[] d = doc.finish();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		try {
			o.writeByte(0);
			o.writeUTF(url);
			o.writeByte(-1);
			o.writeInt(d.length);
			o.writeShort(doc.images.size());
			o.write(d);
			for (Map.Entry<String, byte[]> e : doc.images.entrySet()) {
				o.writeInt(e.getValue().length);
				o.writeUTF(e.getKey());
				o.write(e.getValue());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Answer(200, "application/xml", b.toByteArray(),
				"page of " + d.length + " bytes, " + doc.images.size() + " images");
	}

	/** A whole-image page: an empty document and one image without a key. */
	private static Answer imagePage(String url, byte[] png) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeByte(0);
		o.writeUTF(url);
		o.writeByte(-1);
		o.writeInt(0);
		o.writeShort(1);
		o.writeInt(png.length);
		o.write(png);
		return new Answer(200, "application/xml", b.toByteArray(), "image of " + png.length + " bytes");
	}

	/** A mail answer: a negative tag, then a UTF text (tags -3, -4, -5) or the given bytes. */
	static Answer mailAnswer(int tag, String text, byte[] data, String log) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		try {
			o.writeByte(tag);
			if (text != null) {
				o.writeUTF(text);
			} else {
				o.write(data);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Answer(200, "application/xml", b.toByteArray(), log);
	}

	private static Answer notFound(String url) {
		return new Answer(502, "text/plain", ("Not found: " + url).getBytes(StandardCharsets.UTF_8), "not found");
	}

	/** The first value of a param, or null. */
	static String param(List<String[]> params, String name) {
		for (String[] p : params) {
			if (name.equals(p[0])) {
				return p[1];
			}
		}
		return null;
	}

	private static List<String[]> queryParams(String url) {
		List<String[]> list = new ArrayList<>();
		int q = url.indexOf('?');
		if (q >= 0) {
			for (String pair : url.substring(q + 1).replaceFirst("#.*", "").split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					list.add(new String[] { formDecode(eq < 0 ? pair : pair.substring(0, eq)),
							eq < 0 ? "" : formDecode(pair.substring(eq + 1)) });
				}
			}
		}
		return list;
	}

	private static String formDecode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Decodes %XX escapes as UTF-8 (a plus stays a plus). */
	static String percentDecode(String s) {
		return formDecode(s.replace("+", "%2B"));
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
