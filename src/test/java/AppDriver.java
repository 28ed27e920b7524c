import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts GotMailViewer in MicroEmulator (headless, in this JVM, with a
 * record store on disk) against the stand-in proxy on port 8080, and
 * drives it as a user would: its screens, commands and keys.
 */
abstract class AppDriver {
	static final Path HOME = Paths.get(System.getProperty("user.home"));
	static ProxyStub proxy;
	static Path mail;
	static boolean started;
	GotMailViewer app;

	@BeforeClass
	public static void startProxy() throws IOException {
		mail = Files.createTempDirectory("mail");
		try (Stream<Path> files = Files.walk(Paths.get("stubs/mail"))) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = mail.resolve(Paths.get("stubs/mail").relativize(from).toString());
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else {
					Files.copy(from, to);
				}
			}
		}
		proxy = ProxyStub.start(8080, Paths.get("stubs/web"), mail);
	}

	@AfterClass
	public static void stopProxy() {
		proxy.stop();
	}

	/** A first run: no record stores. */
	@Before
	public void clearRecordStores() throws IOException {
		Path stores = HOME.resolve(".microemulator");
		if (Files.exists(stores)) {
			try (Stream<Path> files = Files.walk(stores)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	/** Starts the MIDlet as its host does. */
	void start() {
		if (app != null || started) {
			// a start after another in this JVM: the statics of the last one go
			GotMailViewer.mainMenu = null;
			GotMailViewer.settings = new byte[] { 1, 10, 1, 0, 0, 2 };
		}
		started = true;
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
				"--propertiesjad", "src/main/resources/GotMailViewer.jad", "GotMailViewer" });
		app = waitFor(() -> (GotMailViewer) org.microemu.MIDletBridge.getCurrentMIDlet());
		waitFor(() -> current());
	}

	/** Starts on a first run, passes the splash with OK, enters the sample account and chooses port 8080. */
	void startLoggedIn() {
		start();
		press("OK");
		waitForScreen("AOL Mail");
		type(0, "demo");
		type(1, "secret");
		press("OK");
		choose("Settings");
		press("Advanced");
		((javax.microedition.lcdui.ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(1, true);
		press("OK");
		press("Cancel");
		waitForScreen("GotMailViewer");
	}

	Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	/** Waits up to 20 seconds for a non-null value. */
	static <T> T waitFor(Supplier<T> value) {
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
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
		return null;
	}

	/** Waits for a screen of the given title. */
	Displayable waitForScreen(String title) {
		return waitFor(() -> current() != null && title.equals(current().getTitle()) ? current() : null);
	}

	/** Presses the command of this label on the current screen. */
	void press(String label) {
		Displayable screen = waitFor(() -> commandOf(current(), label) != null ? current() : null);
		listenerOf(screen).commandAction(commandOf(screen, label), screen);
	}

	/** Chooses the entry of this text in the current implicit List. */
	void choose(String entry) {
		List list = tick(entry);
		listenerOf(list).commandAction(List.SELECT_COMMAND, list);
	}

	/** Selects the entry of this text in the current List. */
	List tick(String entry) {
		List list = waitFor(() -> current() instanceof List && indexOf((List) current(), entry) >= 0
				? (List) current() : null);
		list.setSelectedIndex(indexOf(list, entry), true);
		return list;
	}

	static int indexOf(List list, String entry) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				return i;
			}
		}
		return -1;
	}

	/** Types into the text field at this index of the current form. */
	void type(int index, String text) {
		((TextField) ((Form) current()).get(index)).setString(text);
	}

	/** Gets the text of the current form, alert or text box. */
	String text() {
		Displayable screen = current();
		if (screen instanceof TextBox) {
			return ((TextBox) screen).getString();
		}
		if (screen instanceof javax.microedition.lcdui.Alert) {
			return ((javax.microedition.lcdui.Alert) screen).getString();
		}
		StringBuilder text = new StringBuilder();
		Form form = (Form) screen;
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (item instanceof StringItem) {
				text.append(((StringItem) item).getText());
			}
		}
		return text.toString();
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
