/*
 * Starts the MIDlet and checks what appears first: an untitled splash form with an image and the
 * name text, then the two-item account form on a first run, or the eight-entry main menu once an
 * account exists. Exit must end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppDriver {
	@Test
	public void showsTheSplashThenTheAccountFormOnAFirstRun() {
		start();
		Form splash = (Form) current();
		assertNull(splash.getTitle());
		assertTrue(splash.get(0) instanceof ImageItem);
		assertEquals("\nGotMailViewer 3.0\nby Acme Mobile", text(splash));
		Form account = (Form) waitForScreen("AOL Mail");
		assertEquals(2, account.size());
	}

	/** After the first run the splash leads to the main menu. */
	@Test
	public void showsTheMainMenuAfterTheSplashOnceThereIsAnAccount() {
		startLoggedIn();
		// Ends the logged-in run so that start() begins a second run after the account was made.
		app.destroyApp(true);
		start();
		assertEquals(Arrays.asList("Receive", "Compose", "Account", "Contacts", "Settings", "Register",
				"User's Guide", "About"), list("GotMailViewer"));
	}

	@Test
	public void exitEndsTheMidlet() {
		startLoggedIn();
		press("Exit");
		waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != app);
	}
}
