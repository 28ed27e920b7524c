// Stand-in for the IMAP and SMTP servers behind the GotMailViewer proxy: a mail folder on disk,
// <user>/password and <user>/<Folder>/<uid>.eml. Nothing is delivered.

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import org.jsoup.Jsoup;

/** The mail operations: headers and folder list, read, purge, send. */
class StubMail {
	private static final String BAD_LOGIN = "Invalid user name or password";

	private final ProxyStub stub;
	private final Path root;
	private final Session session = Session.getInstance(new Properties());
	/** Messages whose page was served: user/folder/uid. */
	private final Set<String> seen = ConcurrentHashMap.newKeySet();

	StubMail(ProxyStub stub, Path root) {
		this.stub = stub;
		this.root = root;
	}

	/** The parts of a mail URL: user, folder (without outer slashes), and the ;ID= value (or null). */
	private static String[] parseUrl(String url) {
		// imap://user@host/folder;ID=n, or mailto:user@host for sending
		String rest = url.substring(url.indexOf(':') + 1).replaceFirst("^//", "");
		int slash = rest.indexOf('/');
		String authority = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "" : rest.substring(slash + 1);
		int at = authority.lastIndexOf('@');
		String user = at < 0 ? "" : ProxyStub.percentDecode(authority.substring(0, at));
		String id = null;
		int semi = path.toUpperCase().indexOf(";ID=");
		if (semi >= 0) {
			id = path.substring(semi + 4);
			path = path.substring(0, semi);
		}
		// INBOX is the one folder name that IMAP takes in any case
		path = ProxyStub.percentDecode(path).replaceFirst("(?i)^/*inbox(?=/|$)", "INBOX").replaceAll("^/+|/+$", "");
		return new String[] { user, path, id };
	}

	/** The user's folder when the password matches, else null. */
	private Path login(String user, String password) throws IOException {
		Path dir = root.resolve(user);
		Path file = dir.resolve("password");
		if (user.isEmpty() || password == null || !Files.isRegularFile(file)) {
			return null;
		}
		String expected = Files.readAllLines(file, StandardCharsets.UTF_8).stream().findFirst().orElse("").trim();
		return expected.equals(password) ? dir : null;
	}

	/** The uids in a folder, lowest first; message id n is the n-th of them. */
	private static List<Integer> uids(Path folder) throws IOException {
		List<Integer> list = new ArrayList<>();
		try (Stream<Path> files = Files.list(folder)) {
			files.map(p -> p.getFileName().toString()).filter(n -> n.matches("\\d+\\.eml"))
					.forEach(n -> list.add(Integer.valueOf(n.substring(0, n.length() - 4))));
		}
		list.sort(null);
		return list;
	}

	private MimeMessage load(Path file) throws IOException, MessagingException {
		return new MimeMessage(session, new ByteArrayInputStream(Files.readAllBytes(file)));
	}

	/** An imap: request: read (;ID=), purge (param delete), or headers / folder list. */
	ProxyStub.Answer imap(StubRequest r, String url, List<String[]> params) throws IOException {
		String[] u = parseUrl(url);
		try {
			if (u[2] != null) {
				return read(r, url, u, params);
			}
			Path userDir = login(u[0], ProxyStub.param(params, "password"));
			if (userDir == null) {
				return error(BAD_LOGIN);
			}
			String folder = u[1];
			if (folder.isEmpty()) {
				return folderList(userDir);
			}
			Path dir = userDir.resolve(folder);
			if (!Files.isDirectory(dir)) {
				return error("Folder not found: " + folder);
			}
			String delete = ProxyStub.param(params, "delete");
			if (delete != null) {
				return purge(dir, delete);
			}
			return headers(u[0], folder, dir, params);
		} catch (MessagingException | RuntimeException e) {
			return error(String.valueOf(e.getMessage()));
		}
	}

	private ProxyStub.Answer folderList(Path userDir) throws IOException {
		List<String> names = new ArrayList<>();
		try (Stream<Path> dirs = Files.walk(userDir)) {
			dirs.filter(p -> Files.isDirectory(p) && !p.equals(userDir))
					.forEach(p -> names.add(userDir.relativize(p).toString().replace('\\', '/')));
		}
		names.sort(null);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(names.size());
		for (String n : names) {
			o.writeByte(1);
			o.writeUTF(n);
		}
		return ProxyStub.mailAnswer(-2, null, b.toByteArray(), "folder list of " + names.size());
	}

	private ProxyStub.Answer headers(String user, String folder, Path dir, List<String[]> params)
			throws IOException, MessagingException {
		int start = number(ProxyStub.param(params, "start"), -1);
		int end = number(ProxyStub.param(params, "end"), 0);
		String wanted = ProxyStub.param(params, "headers");
		List<Integer> uids = uids(dir);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		int count = 0;
		if (start == -1) {
			List<String> subs = new ArrayList<>();
			try (Stream<Path> dirs = Files.list(dir)) {
				dirs.filter(Files::isDirectory).forEach(p -> subs.add(folder + "/" + p.getFileName()));
			}
			subs.sort(null);
			for (String s : subs) {
				o.writeByte(1);
				o.writeUTF(s);
				count++;
			}
			start = uids.size();
			if (end < 0) {
				end = uids.size() + end + 1;
			}
		}
		for (int id = Math.min(start, uids.size()); id >= Math.max(end, 1); id--) {
			int uid = uids.get(id - 1);
			MimeMessage m = load(dir.resolve(uid + ".eml"));
			o.writeByte(2);
			o.writeUTF(folder);
			o.writeInt(id);
			o.writeInt(uid);
			// Unread is judged only by the in-memory seen set, which read fills when it serves a
			// page, so every message counts as unread again after the stub restarts, whereas an
			// IMAP server keeps the \Seen flag with the mailbox.
			o.writeBoolean(!seen.contains(user + "/" + folder + "/" + uid));
			o.writeBoolean(hasAttachment(m));
			List<String[]> h = new ArrayList<>();
			for (String name : (wanted == null ? "" : wanted).split(":")) {
				String v = name.isEmpty() ? null : header(m, name);
				if (v != null) {
					h.add(new String[] { name, v });
				}
			}
			o.writeShort(h.size());
			for (String[] nv : h) {
				o.writeUTF(nv[0]);
				o.writeUTF(nv[1]);
			}
			count++;
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		new DataOutputStream(all).writeShort(count);
		b.writeTo(all);
		return ProxyStub.mailAnswer(-2, null, all.toByteArray(), "headers: " + count + " items");
	}

	private ProxyStub.Answer purge(Path dir, String delete) throws IOException {
		List<Integer> uids = uids(dir);
		List<Path> files = new ArrayList<>();
		for (String s : delete.split(",")) {
			int id = number(s.trim(), 0);
			if (id < 1 || id > uids.size()) {
				return error("No such message: " + s.trim());
			}
			files.add(dir.resolve(uids.get(id - 1) + ".eml"));
		}
		for (Path f : files) {
			Files.deleteIfExists(f);
		}
		return ProxyStub.mailAnswer(-3, "purged", null, "purged " + files.size());
	}

	/** A message page: header lines, a rule, the body, its images and attachment lines. */
	private ProxyStub.Answer read(StubRequest r, String url, String[] u, List<String[]> params)
			throws IOException, MessagingException {
		Path userDir = login(u[0], ProxyStub.param(params, "password"));
		String folder = u[1];
		if (userDir == null) {
			return stub.htmlPage(r, url, "<p>" + BAD_LOGIN + "</p>", null);
		}
		Path dir = userDir.resolve(folder);
		if (folder.isEmpty() || !Files.isDirectory(dir)) {
			return stub.htmlPage(r, url, "<p>Folder not found: " + ProxyStub.escape(folder) + "</p>", null);
		}
		List<Integer> uids = uids(dir);
		int id = number(u[2], 0);
		if (id < 1 || id > uids.size()) {
			return stub.htmlPage(r, url, "<p>No such message: " + ProxyStub.escape(u[2]) + "</p>", null);
		}
		int uid = uids.get(id - 1);
		MimeMessage m = load(dir.resolve(uid + ".eml"));
		StringBuilder html = new StringBuilder();
		for (String name : new String[] { "From", "To", "Cc", "Subject", "Date" }) {
			String v = header(m, name);
			if (v != null) {
				html.append("<div><b>").append(name).append(":</b> ").append(ProxyStub.escape(v)).append("</div>");
			}
		}
		html.append("<hr>");
		List<Part> parts = new ArrayList<>();
		collect(m, parts);
		String htmlBody = null;
		String textBody = null;
		Map<String, byte[]> cids = new LinkedHashMap<>();
		List<String> attachments = new ArrayList<>();
		for (Part p : parts) {
			boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition());
			if (p.isMimeType("text/html") && !attachment && htmlBody == null) {
				htmlBody = (String) p.getContent();
			} else if (p.isMimeType("text/plain") && !attachment && textBody == null) {
				textBody = (String) p.getContent();
			} else if (p.isMimeType("image/*")) {
				String[] cid = p.getHeader("Content-ID");
				String key = cid != null ? cid[0].trim().replaceAll("^<|>$", "") : "part" + (cids.size() + 1);
				cids.put(key, p.getInputStream().readAllBytes());
			}
			if (attachment) {
				String name = p.getFileName() == null ? "unnamed" : MimeUtility.decodeText(p.getFileName());
				attachments.add(name + " (" + p.getInputStream().readAllBytes().length + " bytes)");
			}
		}
		String body = htmlBody != null ? htmlBody : textBody != null ? textBody : "";
		int limit = r.num(3, 101, 0);
		byte[] utf = body.getBytes(StandardCharsets.UTF_8);
		boolean cut = limit > 0 && utf.length > limit;
		if (cut) {
			body = new String(Arrays.copyOf(utf, limit), StandardCharsets.UTF_8).replaceAll("\uFFFD+$", "");
		}
		if (htmlBody != null) {
			html.append(Jsoup.parse(body).body().html());
		} else {
			for (String line : body.split("\r?\n")) {
				html.append("<div>").append(ProxyStub.escape(line)).append("</div>");
			}
		}
		if (cut) {
			html.append("<p>[Message truncated]</p>");
		}
		for (String cid : cids.keySet()) {
			if (htmlBody == null || !body.contains("cid:" + cid)) {
				html.append("<p><img src=\"cid:").append(ProxyStub.escape(cid)).append("\"></p>");
			}
		}
		for (String a : attachments) {
			html.append("<p>Attachment: ").append(ProxyStub.escape(a)).append("</p>");
		}
		seen.add(u[0] + "/" + folder + "/" + uid);
		return stub.htmlPage(r, url, html.toString(), cids);
	}

	/** Sends (that is, files into Sent) a new message, reply or forward. */
	ProxyStub.Answer send(String url, List<String[]> params) throws IOException {
		String user = parseUrl(url)[0];
		try {
			Path userDir = login(user, ProxyStub.param(params, "password"));
			if (userDir == null) {
				return error(BAD_LOGIN);
			}
			String to = ProxyStub.param(params, "to");
			if (to == null || to.isBlank()) {
				return error("At least one primary recipient is required");
			}
			MimeMessage m = new MimeMessage(session);
			String from = ProxyStub.param(params, "from");
			m.setFrom(new InternetAddress(from == null || from.isBlank() ? user : from));
			m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			String cc = ProxyStub.param(params, "cc");
			if (cc != null && !cc.isBlank()) {
				m.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			}
			String bcc = ProxyStub.param(params, "bcc");
			if (bcc != null && !bcc.isBlank()) {
				m.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
			}
			String subject = ProxyStub.param(params, "subject");
			m.setSubject(subject == null ? "" : subject, "UTF-8");
			m.setSentDate(new Date());
			String type = "text/html".equalsIgnoreCase(ProxyStub.param(params, "type")) ? "html" : "plain";
			String body = ProxyStub.param(params, "body");
			body = body == null ? "" : body;
			String folder = ProxyStub.param(params, "folder");
			int uid = number(ProxyStub.param(params, "uid"), -1);
			Path original = folder == null || uid < 0 ? null : userDir.resolve(folder).resolve(uid + ".eml");
			if (original != null && !Files.isRegularFile(original)) {
				return error("Message not found: " + folder + " " + uid);
			}
			if (original != null && "true".equalsIgnoreCase(ProxyStub.param(params, "forward"))) {
				MimeBodyPart text = new MimeBodyPart();
				text.setText(body, "UTF-8", type);
				MimeBodyPart attached = new MimeBodyPart();
				attached.setDataHandler(new DataHandler(
						new ByteArrayDataSource(Files.readAllBytes(original), "message/rfc822")));
				attached.setDisposition(Part.ATTACHMENT);
				attached.setFileName("forwarded.eml");
				m.setContent(new MimeMultipart(text, attached));
			} else {
				if (original != null) {
					body = quote(body, load(original), type.equals("html"));
				}
				m.setText(body, "UTF-8", type);
			}
			m.saveChanges();
			Path sent = userDir.resolve("Sent");
			Files.createDirectories(sent);
			List<Integer> uids = uids(sent);
			// The next uid is one past the highest file now in Sent, so deleting the newest sent
			// message lets its uid be given out again, whereas IMAP never reuses a uid within one
			// UIDVALIDITY.
			int next = uids.isEmpty() ? 1 : uids.get(uids.size() - 1) + 1;
			try (OutputStream os = Files.newOutputStream(sent.resolve(next + ".eml"))) {
				m.writeTo(os);
			}
			return ProxyStub.mailAnswer(-4, "sent", null, "sent, filed as Sent/" + next + ".eml");
		} catch (MessagingException | RuntimeException e) {
			return error(String.valueOf(e.getMessage()));
		}
	}

	/** The body followed by the original's text as "> " lines. */
	private String quote(String body, MimeMessage original, boolean html) throws IOException, MessagingException {
		List<Part> parts = new ArrayList<>();
		collect(original, parts);
		String text = "";
		for (Part p : parts) {
			if (!Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) && p.isMimeType("text/plain")) {
				text = (String) p.getContent();
				break;
			} else if (!Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) && p.isMimeType("text/html")) {
				text = Jsoup.parse((String) p.getContent()).body().wholeText();
			}
		}
		StringBuilder q = new StringBuilder("On " + header(original, "Date") + ", " + header(original, "From") + " wrote:");
		for (String line : text.strip().split("\r?\n")) {
			q.append("\n> ").append(line);
		}
		if (html) {
			return body + "<br><br>" + ProxyStub.escape(q.toString()).replace("\n", "<br>\n");
		}
		return body + "\n\n" + q;
	}

	/** The leaf parts of a message (not looking into attached messages). */
	private static void collect(Part p, List<Part> out) throws IOException, MessagingException {
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				collect(mp.getBodyPart(i), out);
			}
		} else {
			out.add(p);
		}
	}

	private static boolean hasAttachment(Part p) throws IOException, MessagingException {
		List<Part> parts = new ArrayList<>();
		collect(p, parts);
		for (Part part : parts) {
			if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
				return true;
			}
		}
		return false;
	}

	/** A header, unfolded and decoded, or null. */
	private static String header(MimeMessage m, String name) throws MessagingException {
		String v = m.getHeader(name, ", ");
		if (v == null) {
			return null;
		}
		v = v.replaceAll("\r?\n[ \t]+", " ");
		try {
			return MimeUtility.decodeText(v);
		} catch (IOException e) {
			return v;
		}
	}

	private static int number(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	private static ProxyStub.Answer error(String message) {
		return ProxyStub.mailAnswer(-5, message, null, "mail error: " + message);
	}
}
