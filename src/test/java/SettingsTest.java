/*
 * Changes options in the Settings and Advanced forms, saves them with OK and checks two things:
 * what the forms show when reopened, and what the app then does with folder lists, the message
 * font, images, the proxy URL and long messages. The first test restarts the app, so its values
 * must be read back at the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Settings: each option saved, read back at the next start, and in force. */
public class SettingsTest extends AppDriver {
	@Test
	public void savesEachSettingAndPutsItInForce() {
		startLoggedIn();
		menu("Settings");
		Form settings = form("Settings");
		ChoiceGroup options = (ChoiceGroup) settings.get(0);
		options.setSelectedIndex(0, false);
		options.setSelectedIndex(1, true);
		options.setSelectedIndex(2, true);
		((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
		// Form item 2 is the text field checked below; with 3, the INBOX list after the restart
		// shows the subfolder, three messages and a Next 3 command.
		type(2, "3");
		press("OK");
		restart();
		menu("Settings");
		settings = form("Settings");
		assertTrue(Arrays.equals(new boolean[] { false, true, true }, flags((ChoiceGroup) settings.get(0))));
		// Only the first flag of the second group is set above, yet both must read as set after
		// the restart.
		assertTrue(Arrays.equals(new boolean[] { true, true }, flags((ChoiceGroup) settings.get(1))));
		assertEquals("3", ((TextField) settings.get(2)).getString());
		press("Cancel");
		menu("Receive");
		assertEquals(Arrays.asList("INBOX/Friends", "[Carol White] Meeting notes", "[Acme Billing] Your invoice 42",
				"[bob@example.org] Project plan"), list("INBOX"));
		assertNotNull(commandOf(current(), "Next 3"));
		choose("[Acme Billing] Your invoice 42");
		MailClient canvas = page(MailTest.INBOX_URL + ";ID=3");
		// The font, the missing image table (a null images field) and the missing Full Image
		// command are the effects the test expects from the flags chosen above.
		assertEquals(Font.SIZE_SMALL, canvas.font.getSize());
		assertNull(field(canvas, "images"));
		assertNull(commandOf(canvas, "Full Image"));
	}

	@Test
	public void defaultsPutTheSettingsBack() {
		startLoggedIn();
		menu("Settings");
		((ChoiceGroup) form("Settings").get(0)).setSelectedIndex(0, false);
		type(2, "4");
		press("OK");
		menu("Settings");
		press("Defaults");
		// Defaults refills the form, so the test waits for field 2 to show 10 before it reads the
		// other items.
		waitFor(() -> ((TextField) form("Settings").get(2)).getString().equals("10"));
		assertTrue(Arrays.equals(new boolean[] { true, false, false }, flags((ChoiceGroup) form("Settings").get(0))));
		press("Advanced");
		assertEquals(0, ((ChoiceGroup) form("Advanced").get(0)).getSelectedIndex());
		assertEquals("http://127.0.0.1/Web/", ((MailClient) field(app, "client")).baseUrl);
	}

	/** Advanced: the port changes the proxy URL; the response size limit cuts a long message. */
	@Test
	public void appliesThePortAndTheResponseSizeLimit() throws Exception {
		// The message is 400 words long and ends in END; with a response limit of 1, the page must
		// end with the truncation note and never reach END.
		Files.writeString(mail.resolve("demo/INBOX/Friends/2.eml"), "From: a@example.com\nSubject: Long\n\n"
				+ "word ".repeat(400) + "END\n");
		startLoggedIn();
		menu("Settings");
		press("Advanced");
		((ChoiceGroup) form("Advanced").get(0)).setSelectedIndex(0, true);
		press("OK");
		waitForScreen("Settings");
		// Choice 0 gives a URL without a port; choice 1 below adds :8080, and Advanced field 1
		// sets the response limit.
		assertEquals("http://127.0.0.1/Web/", ((MailClient) field(app, "client")).baseUrl);
		press("Advanced");
		((ChoiceGroup) form("Advanced").get(0)).setSelectedIndex(1, true);
		type(1, "1");
		press("OK");
		waitForScreen("Settings");
		assertEquals("http://127.0.0.1:8080/Web/", ((MailClient) field(app, "client")).baseUrl);
		press("Cancel");
		menu("Receive");
		choose("INBOX/Friends");
		choose("Long");
		page("imap://demo@imap.aol.com/INBOX/Friends;ID=2");
		assertTrue(pageText(), pageText().endsWith("word [Message truncated]"));
		assertFalse(pageText().contains("END"));
	}

	/**
	 * Copies the group's selection flags into an array of the group's size so that Arrays.equals
	 * can compare them.
	 */
	static boolean[] flags(ChoiceGroup group) {
		boolean[] flags = new boolean[group.size()];
		group.getSelectedFlags(flags);
		return flags;
	}
}
