/*
 * Drives the account form and the Advanced settings, then restarts the MIDlet so that each check
 * reads values back from the record store rather than from the live form. Each test starts from a
 * first run prepared by the inherited driver, with no record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The account and the GotMailViewer password, saved in the record store and read back at the next start. */
public class AccountTest extends AppDriver {
	@Test
	public void savesTheAccountAndReadsItBackAfterARestart() {
		start();
		press("OK");
		form("AOL Mail");
		// The spaces and the domain typed here are stripped when saved: the check at the next
		// start expects just "Demo".
		type(0, " Demo@AOL.com ");
		type(1, "secret");
		press("OK");
		waitForScreen("GotMailViewer");
		// Destroys the app and starts it again past the splash, so the values below can only come
		// from storage.
		restart();
		menu("Account");
		Form account = form("AOL Mail");
		assertEquals("Demo", field(account, 0));
		assertEquals("secret", field(account, 1));
		type(2, "Demo User");
		type(3, "-- Demo");
		((ChoiceGroup) account.get(4)).setSelectedIndex(1, true);
		press("OK");
		waitForScreen("GotMailViewer");
		restart();
		menu("Account");
		account = form("AOL Mail");
		assertEquals("Demo User", field(account, 2));
		assertEquals("-- Demo", field(account, 3));
		// Index 1, chosen before the save, must still be selected after the restart.
		assertEquals(1, ((ChoiceGroup) account.get(4)).getSelectedIndex());
	}

	/** Secure receive is a feature of the registered version: the trial refuses it. */
	@Test
	public void refusesSecureReceiveWhileUnregistered() {
		startLoggedIn();
		menu("Account");
		((ChoiceGroup) form("AOL Mail").get(5)).setSelectedIndex(0, true);
		press("OK");
		assertEquals("The feature \"Secure receive\" is unavailable in the trial version. Purchase the unlimited"
				+ " version at http://www.acme-mobile.example/buy", text(form("Secure receive")));
		press("OK");
		menu("Account");
		// The refused choice must not be kept.
		assertFalse(((ChoiceGroup) form("AOL Mail").get(5)).isSelected(0));
	}

	@Test
	public void asksForTheGotMailViewerPasswordAtTheNextStart() {
		startLoggedIn();
		menu("Settings");
		press("Advanced");
		form("Advanced");
		// Item 2 of the Advanced form sets the password asked for at the next start.
		type(2, "1234");
		press("OK");
		waitForScreen("Settings");
		press("Cancel");
		waitForScreen("GotMailViewer");
		restart();
		form("Enter Password");
		type(0, "0000");
		press("OK");
		// A wrong password gives an alert; the password form must come back after it is dismissed.
		assertEquals("Incorrect password", alert());
		form("Enter Password");
		type(0, "1234");
		press("OK");
		waitForScreen("GotMailViewer");
	}

	/**
	 * Fails with a ClassCastException if the item at this index is not a text field.
	 */
	static String field(Form form, int index) {
		return ((TextField) form.get(index)).getString();
	}
}
