import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The mail jobs, through GotMailViewer, MailClient and the stand-in's sample mailbox. */
public class MailTest extends AppDriver {
	static final String INBOX_URL = "imap://demo@imap.aol.com/INBOX";

	/** Receive with 2 messages per display: the folder list, INBOX with its subfolder, Next, a subfolder. */
	@Test
	public void receivesFoldersMessagesOlderMessagesAndASubfolder() {
		startLoggedIn();
		menu("Settings");
		type(2, "2");
		press("OK");
		menu("Receive");
		assertEquals(Arrays.asList("INBOX", "INBOX/Friends", "Sent"), list("AOL Mail"));
		choose("INBOX");
		assertEquals(Arrays.asList("INBOX/Friends", "Meeting notes", "Your invoice 42"), list("INBOX"));
		press("Next 2");
		waitFor(() -> list("INBOX").contains("Project plan"));
		assertEquals(Arrays.asList("Project plan", "Café on Friday"), list("INBOX"));
		press("Next 2");
		assertEquals("No more messages were found", text(form("Messages")));
		press("OK");
		assertEquals(Arrays.asList("Project plan", "Café on Friday"), list("INBOX"));
		press("Back");
		waitFor(() -> list("INBOX").contains("INBOX/Friends"));
		choose("INBOX/Friends");
		assertEquals(Arrays.asList("Weekend"), list("INBOX/Friends"));
	}

	@Test
	public void showsTheLoginErrorForAWrongMailPassword() {
		startLoggedIn("wrong");
		menu("Receive");
		assertEquals("Invalid user name or password", text(form("Messages")));
	}

	@Test
	public void showsTheDetailsOfAMessage() {
		openInbox();
		tick("Project plan");
		press("Details");
		assertEquals("From: bob@example.org\nTo: demo@aol.com\nCc: carol@example.net\nSubject: Project plan\n"
				+ "Date: Tue, 4 Mar 2025 14:30:00 +0000\n", text(form("Details")));
	}

	@Test
	public void readsAMessageAndGoesBackToTheList() {
		openInbox();
		choose("Meeting notes");
		page(INBOX_URL + ";ID=4");
		assertTrue(pageText(), pageText().contains("Subject: Meeting notes Date:"));
		assertTrue(pageText(), pageText().contains("the notes from today's meeting are attached."));
		assertTrue(pageText(), pageText().contains("Attachment: notes.txt"));
		press("Back");
		assertTrue(list("INBOX").contains("Meeting notes"));
	}

	/** Delete marks, Undelete clears a mark, and leaving the list asks to purge what stays marked. */
	@Test
	public void purgesTheMarkedMessagesWhenLeavingTheList() throws Exception {
		openInbox();
		tick("Project plan");
		press("Delete");
		tick("Meeting notes");
		press("Delete");
		press("Undelete");
		press("Back");
		list("AOL Mail");
		press("Back");
		assertTrue(text(form("Purge Confirmation")).contains("in the INBOX folder"));
		press("Purge");
		assertEquals("All marked messages were successfully purged from the INBOX folder.",
				text(form("Purge Results")));
		assertFalse(Files.exists(mail.resolve("demo/INBOX/2.eml")));
		assertTrue(Files.exists(mail.resolve("demo/INBOX/4.eml")));
		press("OK");
		waitForScreen("GotMailViewer");
	}

	@Test
	public void cannotDeleteASubfolder() {
		openInbox();
		tick("INBOX/Friends");
		press("Delete");
		assertEquals("Cannot delete a subfolder", alert());
	}

	/** A reply goes to the sender, quotes the original, lands in Sent, and the sender joins the contacts. */
	@Test
	public void repliesToAMessage() throws Exception {
		assertEquals("Re: Project plan", answer("Project plan", 2, "Reply"));
		press("Body");
		send("Sounds good");
		String sent = sent();
		assertTrue(sent, sent.contains("To: bob@example.org"));
		assertTrue(sent, sent.contains("Subject: Re: Project plan"));
		assertTrue(sent, sent.contains("Sounds good"));
		assertTrue(sent, sent.contains("&gt; the plan for next week"));
		press("OK");
		list("INBOX");
		press("Back");
		list("AOL Mail");
		press("Back");
		menu("Contacts");
		assertEquals(Arrays.asList("bob@example.org"), list("Contacts"));
	}

	@Test
	public void repliesToAllWithTheCc() throws Exception {
		answer("Project plan", 2, "Reply All");
		press("Body");
		send("All of you");
		String sent = sent();
		assertTrue(sent, sent.contains("To: bob@example.org, demo@aol.com"));
		assertTrue(sent, sent.contains("Cc: carol@example.net"));
	}

	/** Reply All to a message with no sender goes to its recipients alone. */
	@Test
	public void repliesToAllWithNoSender() throws Exception {
		Files.writeString(mail.resolve("demo/INBOX/5.eml"), "To: demo@aol.com, dave@example.com\r\n"
				+ "Subject: No sender\r\n\r\nHello\r\n");
		assertEquals("Re: No sender", answer("No sender", 5, "Reply All"));
		press("Body");
		send("Hi");
		String sent = sent();
		assertTrue(sent, sent.contains("To: demo@aol.com, dave@example.com"));
	}

	/** A forward has no recipient until one is chosen from the contacts, and carries the original. */
	@Test
	public void forwardsAMessage() throws Exception {
		assertEquals("Fw: Meeting notes", answer("Meeting notes", 4, "Forward"));
		press("Body");
		waitForScreen("Body");
		press("Send");
		assertEquals("At least one primary recipient is required", alert());
		waitForScreen("Body");
		press("To");
		form("New");
		type(0, "Zed");
		type(1, "zed@example.com");
		press("OK");
		tick("Zed");
		press("OK");
		waitForScreen("Body");
		send("Have a look");
		String sent = sent();
		assertTrue(sent, sent.contains("To: Zed <zed@example.com>"));
		assertTrue(sent, sent.contains("forwarded.eml"));
		assertTrue(sent, sent.contains("Subject: Meeting notes"));
	}

	/** Compose with a recipient from the contacts; the signature is appended, in plain text. */
	@Test
	public void composesAndSendsInPlainTextWithTheSignature() throws Exception {
		startLoggedIn();
		menu("Account");
		type(3, "-- Demo");
		((javax.microedition.lcdui.ChoiceGroup) form("AOL Mail").get(4)).setSelectedIndex(1, true);
		press("OK");
		menu("Contacts");
		form("New");
		type(0, "Ann");
		type(1, "ann@example.com");
		press("OK");
		press("Back");
		menu("Compose");
		waitForScreen("Subject");
		((TextBox) current()).setString("Hello");
		press("To");
		tick("Ann");
		press("OK");
		waitForScreen("Subject");
		press("Body");
		send("Hi Ann");
		assertEquals("The message \"Hello\" was sent successfully.", text(form("Send")));
		String sent = sent();
		assertTrue(sent, sent.contains("To: Ann <ann@example.com>"));
		assertTrue(sent, sent.contains("From: demo@aol.com"));
		assertTrue(sent, sent.contains("text/plain"));
		assertTrue(sent, sent.matches("(?s).*Hi Ann\r?\n-- Demo.*"));
		press("OK");
		waitForScreen("GotMailViewer");
	}

	@Test
	public void refusesToSendWithoutARecipient() {
		startLoggedIn();
		menu("Compose");
		press("Body");
		press("Send");
		assertEquals("At least one primary recipient is required", alert());
	}

	void openInbox() {
		startLoggedIn();
		menu("Receive");
		list("AOL Mail");
		choose("INBOX");
		list("INBOX");
	}

	/** Opens a message of INBOX and presses Reply, Reply All or Forward; gives the subject proposed. */
	String answer(String subject, int id, String command) {
		openInbox();
		choose(subject);
		page(INBOX_URL + ";ID=" + id);
		press(command);
		return ((TextBox) waitForScreen("Subject")).getString();
	}

	/** Types the body of the message being composed, in its Body box, and sends it. */
	void send(String body) {
		((TextBox) waitForScreen("Body")).setString(body);
		press("Send");
		form("Send");
	}

	/** The message in the Sent folder. */
	String sent() throws Exception {
		Path file = mail.resolve("demo/Sent/1.eml");
		assertTrue(Files.exists(file));
		return Files.readString(file);
	}
}
