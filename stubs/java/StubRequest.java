// Stand-in for the GotMailViewer proxy server: reads one request as PageLoader.run writes it.

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One decoded request: the client, request, screen and form elements. */
class StubRequest {
	private static final byte[] KEY = { 80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82 };

	/** Attributes of each element, keyed by element number (1 client, 2 request, 3 screen, 4 form). */
	final Map<Integer, Map<Integer, Object>> attrs = new HashMap<>();
	/** The requested URL (element 2 content). */
	String url;
	/** The form params (element 4 children), name and value. */
	final List<String[]> params = new ArrayList<>();

	private final DataInputStream in;
	private int prev;
	private int keyIndex;

	private StubRequest(byte[] body) {
		in = new DataInputStream(new ByteArrayInputStream(body));
	}

	/** Decodes a request body. */
	static StubRequest parse(byte[] body) throws IOException {
		StubRequest r = new StubRequest(body);
		if (r.in.readUnsignedByte() != 0xFF || r.in.readInt() != 1) {
			throw new IOException("not a client request");
		}
		r.readElements();
		return r;
	}

	/** An attribute of an element, or null. */
	Object attr(int element, int attr) {
		Map<Integer, Object> m = attrs.get(element);
		return m == null ? null : m.get(attr);
	}

	String str(int element, int attr) {
		return (String) attr(element, attr);
	}

	int num(int element, int attr, int dflt) {
		Object o = attr(element, attr);
		return o instanceof Integer ? (Integer) o : dflt;
	}

	boolean flag(int element, int attr) {
		return attr(element, attr) != null;
	}

	private int b() throws IOException {
		int c = in.readUnsignedByte();
		int p = (c ^ prev ^ KEY[keyIndex++ % KEY.length]) & 0xFF;
		prev = c;
		return p;
	}

	private byte tag() throws IOException {
		return (byte) b();
	}

	private int shortValue() throws IOException {
		return (b() << 8) | b();
	}

	private int intValue() throws IOException {
		return (b() << 24) | (b() << 16) | (b() << 8) | b();
	}

	private String string() throws IOException {
		byte[] utf = new byte[shortValue()];
		for (int i = 0; i < utf.length; i++) {
			utf[i] = (byte) b();
		}
		return new DataInputStream(new ByteArrayInputStream(utf)).readUTF();
	}

	/** Reads the attribute list (after a tag of 60 or more) up to -1. */
	private Map<Integer, Object> readAttrs() throws IOException {
		Map<Integer, Object> m = new HashMap<>();
		while (true) {
			int a = tag();
			if (a == -1) {
				return m;
			}
			if (a >= 100) {
				m.put(a, intValue());
			} else if (a >= 80) {
				m.put(a, string());
			} else if (a >= 60) {
				m.put(a, shortValue());
			} else if (a >= 40) {
				m.put(a, Boolean.TRUE);
			} else {
				throw new IOException("unknown attribute " + a);
			}
		}
	}

	private void readElements() throws IOException {
		while (true) {
			int t = tag();
			if (t == -1) {
				return;
			}
			int element = t >= 60 ? t - 60 : t;
			attrs.put(element, t >= 60 ? readAttrs() : new HashMap<>());
			if (element == 2) {
				url = string();
				expect(-2);
			} else if (element == 3) {
				expect(-3);
			} else if (element == 4) {
				while (true) {
					int c = tag();
					if (c == -4) {
						break;
					}
					Map<Integer, Object> p = c >= 60 ? readAttrs() : new HashMap<>();
					params.add(new String[] { (String) p.get(80), (String) p.get(81) });
					expect(-5);
				}
			}
		}
	}

	private void expect(int t) throws IOException {
		int got = tag();
		if (got != t) {
			throw new IOException("expected tag " + t + " but got " + got);
		}
	}
}
