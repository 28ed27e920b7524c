/*
 * Adds, edits and deletes contacts through their forms and checks the order of the Contacts list,
 * before and after a restart. A contact with an empty name is listed under its address and takes
 * its place in the order by it.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Contacts: kept sorted by name (or address), in the list and in the record store. */
public class ContactsTest extends AppDriver {
	@Test
	public void keepsTheContactsSortedByNameAcrossRestarts() {
		startLoggedIn();
		menu("Contacts");
		// With no contacts yet, the Contacts entry opens the New form straight away, which add
		// waits for.
		add("zoe", "zoe@example.com");
		press("New");
		add("Adam", "adam@example.com");
		press("New");
		add("", "bob@example.com");
		// The nameless contact shows its address and sits between the two names.
		assertEquals(Arrays.asList("Adam", "bob@example.com", "zoe"), list("Contacts"));
		press("Back");
		// After the restart, the same order can only come from the record store.
		restart();
		menu("Contacts");
		assertEquals(Arrays.asList("Adam", "bob@example.com", "zoe"), list("Contacts"));
	}

	/** Edit re-sorts; Delete asks first, and Cancel keeps the contact. */
	@Test
	public void editsAndDeletesContacts() {
		startLoggedIn();
		menu("Contacts");
		add("Adam", "adam@example.com");
		press("New");
		add("Zoe", "zoe@example.com");
		choose("Zoe");
		form("Edit");
		type(0, "Abe");
		press("OK");
		// The renamed contact must move ahead of "Adam"; waiting first covers the list being
		// rebuilt after OK.
		waitFor(() -> list("Contacts").get(0).equals("Abe"));
		assertEquals(Arrays.asList("Abe", "Adam"), list("Contacts"));
		tick("Adam");
		press("Delete");
		// The confirmation quotes the name of the ticked contact.
		assertEquals("Delete contact \"Adam\"?", text(form("Delete")));
		press("Cancel");
		tick("Adam");
		press("Delete");
		form("Delete");
		press("OK");
		// Waits for the list to shrink before checking the single contact left.
		waitFor(() -> list("Contacts").size() == 1);
		assertEquals(Arrays.asList("Abe"), list("Contacts"));
	}

	@Test
	public void refusesAnAddressWithoutAnAtOrADot() {
		startLoggedIn();
		menu("Contacts");
		form("New");
		// This address has no @ sign.
		type(1, "nobody.example.com");
		press("OK");
		assertEquals("A valid email address must be entered", alert());
		form("New");
		// This one has an @ but no dot after it; both give the same alert.
		type(1, "nobody@example");
		press("OK");
		assertEquals("A valid email address must be entered", alert());
	}

	/** Fills in the New form and saves it. */
	void add(String name, String address) {
		form("New");
		type(0, name);
		type(1, address);
		press("OK");
		// Waits for the label that the list shows: the address when the name is empty.
		waitFor(() -> list("Contacts").contains(name.isEmpty() ? address : name));
	}
}
