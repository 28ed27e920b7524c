import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts GotMailViewer in MicroEmulator (headless, in this JVM, with its
 * record stores on disk) against the stand-in proxy on port 8080, with a
 * fresh copy of the sample mailbox for each test, and drives it as a user
 * would: its screens, commands, keys and pointer.
 */
abstract class AppDriver {
	static final Path HOME = Paths.get(System.getProperty("user.home"));
	static ProxyStub proxy;
	static Path web, mail;
	static boolean started;
	GotMailViewer app;

	@BeforeClass
	public static void startProxy() throws IOException {
		web = Files.createTempDirectory("web");
		ProxyStub.copyTree(Paths.get("stubs/web"), web);
		ProxyStub.copyTree(Paths.get("src/test/resources/web"), web);
		mail = Files.createTempDirectory("mail");
		proxy = ProxyStub.start(8080, web, mail);
	}

	@AfterClass
	public static void stopProxy() {
		proxy.stop();
	}

	/** A first run: no record stores, and the sample mailbox as shipped. */
	@Before
	public void firstRun() throws IOException {
		delete(HOME.resolve(".microemulator"));
		delete(mail);
		ProxyStub.copyTree(Paths.get("stubs/mail"), mail);
	}

	static void delete(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> files = Files.walk(path)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	/** Starts the MIDlet as its host does. */
	void start() {
		if (started) {
			// a start after another in this JVM: the statics of the last one go
			GotMailViewer.mainMenu = null;
			GotMailViewer.settings = new byte[] { 1, 10, 1, 0, 0, 2 };
		}
		started = true;
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
				"--propertiesjad", "src/main/resources/GotMailViewer.jad", "GotMailViewer" });
		GotMailViewer last = app;
		app = waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != last
				? (GotMailViewer) org.microemu.MIDletBridge.getCurrentMIDlet() : null);
		waitFor(() -> current());
	}

	/** Starts again, passing the splash with OK. */
	void restart() {
		app.destroyApp(true);
		start();
		press("OK");
	}

	void startLoggedIn() {
		startLoggedIn("secret");
	}

	/** Starts on a first run, passes the splash, enters the sample account and chooses port 8080. */
	void startLoggedIn(String password) {
		start();
		press("OK");
		waitForScreen("AOL Mail");
		type(0, "demo");
		type(1, password);
		press("OK");
		menu("Settings");
		press("Advanced");
		((ChoiceGroup) form("Advanced").get(0)).setSelectedIndex(1, true);
		press("OK");
		waitForScreen("Settings");
		press("Cancel");
		waitForScreen("GotMailViewer");
	}

	/** Chooses an entry of the main menu. */
	void menu(String entry) {
		waitForScreen("GotMailViewer");
		choose(entry);
		waitFor(() -> current() != GotMailViewer.mainMenu);
	}

	Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	static <T> T waitFor(Supplier<T> value) {
		return waitFor(value, () -> "timed out");
	}

	/** Waits up to 20 seconds for a value that is neither null nor false. */
	static <T> T waitFor(Supplier<T> value, Supplier<String> failure) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			try {
				T result = value.get();
				if (result != null && !Boolean.FALSE.equals(result)) {
					return result;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail(failure.get());
		return null;
	}

	/** Waits for a screen of the given title. */
	Displayable waitForScreen(String title) {
		return waitFor(() -> title.equals(current().getTitle()) ? current() : null);
	}

	Form form(String title) {
		return (Form) waitFor(() -> current() instanceof Form && title.equals(current().getTitle()) ? current() : null);
	}

	/** Waits for an alert, dismisses it and gives its text. */
	String alert() {
		Alert alert = (Alert) waitFor(() -> current() instanceof Alert ? current() : null);
		listenerOf(alert).commandAction(Alert.DISMISS_COMMAND, alert);
		return alert.getString();
	}

	/** Presses the command of this label on the current screen. */
	void press(String label) {
		Displayable screen = waitFor(() -> commandOf(current(), label) != null ? current() : null,
				() -> "no " + label + " on " + current() + " " + current().getTitle());
		listenerOf(screen).commandAction(commandOf(screen, label), screen);
	}

	/** Chooses the entry of this text in the current implicit List. */
	void choose(String entry) {
		List list = tick(entry);
		listenerOf(list).commandAction(List.SELECT_COMMAND, list);
	}

	/** Selects the entry of this text in the current List. */
	List tick(String entry) {
		List list = waitFor(() -> current() instanceof List && entries((List) current()).contains(entry)
				? (List) current() : null);
		list.setSelectedIndex(entries(list).indexOf(entry), true);
		return list;
	}

	/** The entries of a List, waiting for a List of this title. */
	java.util.List<String> list(String title) {
		List list = (List) waitForScreen(title);
		return entries(list);
	}

	static java.util.List<String> entries(List list) {
		java.util.List<String> entries = new java.util.ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			entries.add(list.getString(i));
		}
		return entries;
	}

	/** Types into the text field at this index of the current form. */
	void type(int index, String text) {
		((TextField) ((Form) current()).get(index)).setString(text);
	}

	/** Gets the text of a form. */
	static String text(Form form) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (item instanceof StringItem) {
				text.append(((StringItem) item).getText());
			}
		}
		return text.toString();
	}

	/** The page canvas, once it shows this URL loaded and its status bar has gone. */
	MailClient page(String url) {
		return waitFor(() -> current() instanceof MailClient && url.equals(((MailClient) current()).getCurrentUrl())
				&& field(current(), "statusText") == PageCanvas.statusMessages[1]
				&& ((MailClient) current()).viewHeight == ((MailClient) current()).height ? (MailClient) current() : null);
	}

	/** The text runs of the page, joined by single spaces. */
	String pageText() {
		StringBuilder text = new StringBuilder();
		for (Object item : items()) {
			if (item instanceof TextRun) {
				text.append(' ').append(field(item, "text"));
			}
		}
		return text.toString().replaceAll("\\s+", " ").trim();
	}

	Vector<?> items() {
		return (Vector<?>) field(current(), "items");
	}

	/** The first text run of the page that holds this text. */
	PageItem run(String text) {
		for (Object item : items()) {
			if (item instanceof TextRun && ((String) field(item, "text")).contains(text)) {
				return (PageItem) item;
			}
		}
		throw new AssertionError("no run " + text);
	}

	/** The control boxes of the page, in order. */
	java.util.List<PageItem> boxes() {
		java.util.List<PageItem> boxes = new java.util.ArrayList<>();
		for (Object item : items()) {
			if (item instanceof ItemBox) {
				boxes.add((PageItem) item);
			}
		}
		return boxes;
	}

	/** Presses a game key on the page. */
	void key(int gameAction) {
		Canvas canvas = (Canvas) current();
		((PageCanvas) canvas).keyPressed(canvas.getKeyCode(gameAction));
	}

	/** Presses the pointer on an item of the page, this far into it. */
	void tap(PageItem item, int dx, int dy) {
		PageCanvas canvas = (PageCanvas) current();
		canvas.pointerPressed(item.left + dx, item.top + dy - (Integer) field(canvas, "scrollY"));
	}

	/** Reads a field of an object, private ones too, from its class or a superclass. */
	static Object field(Object object, String name) {
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	static Command commandOf(Displayable screen, String label) {
		for (Object command : (Vector<?>) call(screen, "getCommands")) {
			if (((Command) command).getLabel().equals(label)) {
				return (Command) command;
			}
		}
		return null;
	}

	static CommandListener listenerOf(Displayable screen) {
		CommandListener listener = (CommandListener) call(screen, "getCommandListener");
		assertNotNull(listener);
		return listener;
	}

	static Object call(Displayable screen, String method) {
		try {
			Method m = Displayable.class.getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
