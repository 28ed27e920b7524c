/*
 * Checks address handling directly on MailItem, EmailAddress and MailClient, without driving any
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The address rules that the mail jobs rest on: header lists read, addresses written, users in URLs. */
public class AddressTest extends AppDriver {
	@Test
	public void readsAddressListsWithQuotedAndBareNames() {
		MailItem item = new MailItem();
		// The quoted name holds a comma, so only commas outside quotes may split the list; the
		// spaces around the second address must be dropped.
		item.setHeader("To", "\"Doe, John\" <john@example.com>, bob@example.org , Ann Lee <ann@example.net>");
		item.setHeader("From", "<x@example.com>");
		EmailAddress[] to = item.getTo();
		assertEquals(3, to.length);
		assertEquals("Doe, John", to[0].getName());
		assertEquals("john@example.com", to[0].getAddress());
		assertNull(to[1].getName());
		assertEquals("bob@example.org", to[1].getAddress());
		assertEquals("Ann Lee", to[2].getName());
		// An address in angle brackets with no name gives a null name, not an empty one.
		assertNull(item.getFrom().getName());
		assertEquals("x@example.com", item.getFrom().getAddress());
		// A header that was never set gives null, not an empty array.
		assertNull(item.getCc());
	}

	@Test
	public void writesAnAddressWithItsNameQuoted() {
		assertEquals("a@example.com", new EmailAddress("a@example.com", null).toString());
		// An empty name is written like a null one, as the bare address.
		assertEquals("a@example.com", new EmailAddress("a@example.com", "").toString());
		assertEquals("\"Doe, John\" <a@example.com>", new EmailAddress("a@example.com", "Doe, John").toString());
	}

	@Test
	public void encodesTheUserOfAMailUrl() {
		start();
		assertEquals("demo.1_x-y~z", MailClient.encodeUser("demo.1_x-y~z"));
		// A space becomes %20 and @ becomes %40, while the characters of the line above pass
		// unchanged.
		assertEquals("j%20doe%40home", MailClient.encodeUser("j doe@home"));
		// A non-ASCII character is encoded as its UTF-8 bytes: é gives C3 then A9.
		assertEquals("caf%C3%A9", MailClient.encodeUser("café"));
	}
}
