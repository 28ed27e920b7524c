// Stand-in for the GotMailViewer proxy server: renders HTML into the compact document
// format that PageLoader.parseDocument reads, with the images scaled for the screen.

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import javax.imageio.ImageIO;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/** One document being written: element 26 around the content, plus the images to send. */
class StubDocument {
	/** The images to send after the document: key "src#w,h" to PNG bytes. */
	final Map<String, byte[]> images = new LinkedHashMap<>();
	/** Inline mail parts by content id (without angle brackets), or null. */
	Map<String, byte[]> cids;
	/** The src prefix for cid: images: the message URL. */
	String cidBase;

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);
	private final int screenWidth;
	private final boolean sendImages;
	private final Map<String, byte[]> imageMap;
	private final Function<String, byte[]> imageBytes;
	private String base;
	private boolean atSpace = true;
	private int pre;

	/**
	 * @param screenWidth the width to fit images into (0: no scaling)
	 * @param sendImages whether image bytes go with the document (screen flag 43)
	 * @param imageMap every image src rendered so far, to its original bytes (filled here)
	 * @param imageBytes gives the bytes of an image by absolute URL (one rendered before, or a web image), or null
	 */
	StubDocument(int screenWidth, boolean sendImages, Map<String, byte[]> imageMap,
			Function<String, byte[]> imageBytes) {
		this.screenWidth = screenWidth;
		this.sendImages = sendImages;
		this.imageMap = imageMap;
		this.imageBytes = imageBytes;
		open(26);
	}

	/** Closes the document and returns its bytes. */
	byte[] finish() {
		close(26);
		return bytes.toByteArray();
	}

	/** Opens an element; attrs are pairs of attribute code and value (null or false: left out). */
	void open(int tag, Object... attrs) {
		try {
			ByteArrayOutputStream a = new ByteArrayOutputStream();
			DataOutputStream ad = new DataOutputStream(a);
			for (int i = 0; i < attrs.length; i += 2) {
				int code = (Integer) attrs[i];
				Object v = attrs[i + 1];
				if (v == null || Boolean.FALSE.equals(v)) {
					continue;
				}
				ad.writeByte(code);
				if (code >= 80) {
					ad.writeUTF((String) v);
				} else if (code >= 60) {
					ad.writeShort((Integer) v);
				} else if (code >= 20 && code < 40) {
					ad.writeByte((Integer) v);
				}
			}
			if (a.size() > 0) {
				out.writeByte(tag + 60);
				a.writeTo(out);
				out.writeByte(-1);
			} else {
				out.writeByte(tag);
			}
			if ((tag & 1) == 1) {
				atSpace = true;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Closes an element. */
	void close(int tag) {
		write(-tag, null);
		if ((tag & 1) == 1) {
			atSpace = true;
		}
	}

	/** Writes a text element as it is. */
	void rawText(String s) {
		write(0, s);
	}

	/** A line element holding a text. */
	void line(String s) {
		open(1);
		if (!s.isEmpty()) {
			rawText(s);
		}
		close(1);
	}

	/** Writes text: whitespace collapsed, or split into lines inside pre. */
	void text(String s) {
		if (pre > 0) {
			String[] lines = s.replace("\r", "").replace("\t", "    ").split("\n", -1);
			for (int i = 0; i < lines.length; i++) {
				if (i > 0) {
					open(1);
					close(1);
				}
				if (!lines[i].isEmpty()) {
					rawText(lines[i]);
				}
			}
			return;
		}
		s = s.replaceAll("[ \\t\\n\\r\\f]+", " ");
		if (atSpace && s.startsWith(" ")) {
			s = s.substring(1);
		}
		if (!s.isEmpty()) {
			rawText(s);
			atSpace = s.endsWith(" ");
		}
	}

	private void write(int tag, String utf) {
		try {
			out.writeByte(tag);
			if (utf != null) {
				out.writeUTF(utf);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Converts the children of an HTML element, resolving URLs against pageUrl. */
	void html(Element root, String pageUrl) {
		base = pageUrl;
		children(root);
	}

	private void children(Node n) {
		for (Node c : n.childNodes()) {
			if (c instanceof TextNode) {
				text(((TextNode) c).getWholeText());
			} else if (c instanceof Element) {
				element((Element) c);
			}
		}
	}

	private void wrap(int tag, Element e) {
		open(tag);
		children(e);
		close(tag);
	}

	private void element(Element e) {
		String name = e.normalName();
		if (name.equals("script") || name.equals("style") || name.equals("head") || name.equals("title")) {
			return;
		}
		if (!e.id().isEmpty()) {
			open(34, 80, e.id());
			close(34);
		}
		switch (name) {
		case "a":
			if (!e.hasAttr("href")) {
				if (!e.attr("name").isEmpty()) {
					open(34, 80, e.attr("name"));
					close(34);
				}
				children(e);
			} else {
				String href = e.attr("href").trim();
				open(4, 80, href.startsWith("#") ? href : resolve(base, href), 81, attr(e, "name"));
				children(e);
				close(4);
			}
			break;
		case "img":
			img(e);
			break;
		case "b": case "strong":
			wrap(8, e);
			break;
		case "i": case "em": case "cite": case "var":
			wrap(10, e);
			break;
		case "tt": case "code": case "kbd": case "samp":
			wrap(20, e);
			break;
		case "mark":
			wrap(30, e);
			break;
		case "h1": case "h2":
			wrap(11, e);
			break;
		case "h3": case "h4": case "h5": case "h6":
			wrap(13, e);
			break;
		case "p": case "div": case "tr": case "center": case "address": case "dt": case "dd": case "caption":
			wrap(1, e);
			break;
		case "br":
			open(1);
			close(1);
			break;
		case "li":
			wrap(5, e);
			break;
		case "ul":
			wrap(7, e);
			break;
		case "ol":
			wrap(9, e);
			break;
		case "blockquote":
			wrap(17, e);
			break;
		case "pre":
			pre++;
			wrap(15, e);
			pre--;
			break;
		case "hr":
			open(35, 60, 0, 61, 1);
			close(35);
			break;
		case "td": case "th":
			children(e);
			text(" ");
			break;
		case "form":
			String action = e.attr("action").trim();
			open(3, 80, action.isEmpty() ? base : resolve(base, action),
					20, "post".equalsIgnoreCase(e.attr("method")) ? 1 : 0,
					81, attr(e, "name"), 82, attr(e, "target"));
			children(e);
			close(3);
			break;
		case "input":
			input(e);
			break;
		case "select":
			open(14, 80, attr(e, "name"), 40, e.hasAttr("multiple"));
			for (Element o : e.select("option")) {
				open(16, 80, attr(o, "value"), 40, o.hasAttr("selected"));
				rawText(o.text());
				close(16);
			}
			close(14);
			atSpace = false;
			break;
		case "textarea":
			open(18, 80, attr(e, "name"), 60, number(e, "rows"), 61, number(e, "cols"));
			if (!e.wholeText().isEmpty()) {
				rawText(e.wholeText());
			}
			close(18);
			atSpace = false;
			break;
		case "button":
			open(28, 20, "reset".equalsIgnoreCase(e.attr("type")) ? 1 : 0,
					80, attr(e, "name"), 81, attr(e, "value"));
			children(e);
			close(28);
			atSpace = true;
			break;
		default:
			children(e);
		}
	}

	private void input(Element e) {
		int kind;
		switch (e.attr("type").toLowerCase()) {
		case "password": kind = 1; break;
		case "checkbox": kind = 2; break;
		case "radio": kind = 3; break;
		case "submit": kind = 4; break;
		case "reset": kind = 5; break;
		case "hidden": kind = 7; break;
		case "image": kind = 8; break;
		case "button": case "file": return;
		default: kind = 0;
		}
		String alt = kind == 8 ? attr(e, "alt") : null;
		open(12, 21, kind, 81, alt, 82, attr(e, "name"), 83, attr(e, "value"),
				62, number(e, "size"), 63, number(e, "maxlength"), 40, e.hasAttr("checked"));
		close(12);
		if (kind != 7) {
			atSpace = false;
		}
	}

	private void img(Element e) {
		String src = e.attr("src").trim();
		String abs;
		byte[] raw;
		if (src.startsWith("cid:") && cids != null) {
			abs = cidBase + "/" + src.substring(4);
			raw = cids.get(src.substring(4));
		} else {
			abs = resolve(base, src);
			raw = imageBytes.apply(abs);
		}
		if (src.isEmpty() || raw == null || !image(abs, raw, e.hasAttr("ismap"))) {
			text(e.attr("alt"));
		}
	}

	/** Writes an image element (scaled to the screen width) and keeps its bytes; false if unreadable. */
	boolean image(String src, byte[] raw, boolean ismap) {
		BufferedImage img = read(raw);
		if (img == null) {
			return false;
		}
		imageMap.put(src, raw);
		int[] size = fit(img, screenWidth);
		open(6, 80, src, 60, size[0], 61, size[1], 20, 0, 41, ismap);
		close(6);
		if (sendImages) {
			images.put(src + "#" + size[0] + "," + size[1], png(raw, img, size));
		}
		atSpace = false;
		return true;
	}

	private static String attr(Element e, String name) {
		return e.hasAttr(name) ? e.attr(name) : null;
	}

	private static Integer number(Element e, String name) {
		try {
			return Integer.valueOf(e.attr(name).trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/** True when the URL starts with a scheme such as http: or imap:. */
	static boolean hasScheme(String u) {
		return u.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*");
	}

	/** Resolves ref against base; a base without a scheme gives a result without one. */
	static String resolve(String base, String ref) {
		if (base == null || hasScheme(ref)) {
			return ref;
		}
		boolean bare = !hasScheme(base);
		try {
			String r = new URI(bare ? "http://" + base : base).resolve(new URI(ref)).toString();
			return bare && r.startsWith("http://") ? r.substring(7) : r;
		} catch (Exception e) {
			return ref;
		}
	}

	static BufferedImage read(byte[] raw) {
		try {
			return ImageIO.read(new ByteArrayInputStream(raw));
		} catch (IOException e) {
			return null;
		}
	}

	/** The size of the image scaled down to fit maxWidth (0: as it is). */
	static int[] fit(BufferedImage img, int maxWidth) {
		int w = img.getWidth();
		int h = img.getHeight();
		if (maxWidth > 0 && w > maxWidth) {
			h = Math.max(1, h * maxWidth / w);
			w = maxWidth;
		}
		return new int[] { w, h };
	}

	/** PNG bytes of an image scaled down to fit maxWidth (0: as it is); null if raw is null or unreadable. */
	static byte[] toPng(byte[] raw, int maxWidth) {
		BufferedImage img = raw == null ? null : read(raw);
		return img == null ? null : png(raw, img, fit(img, maxWidth));
	}

	/** PNG bytes of the image at the given size (the original bytes when already a PNG of that size). */
	static byte[] png(byte[] raw, BufferedImage img, int[] size) {
		boolean isPng = raw.length > 4 && raw[1] == 'P' && raw[2] == 'N' && raw[3] == 'G';
		if (isPng && size[0] == img.getWidth() && size[1] == img.getHeight()) {
			return raw;
		}
		BufferedImage scaled = new BufferedImage(size[0], size[1],
				img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, size[0], size[1], null);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(scaled, "png", b);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return b.toByteArray();
	}
}
