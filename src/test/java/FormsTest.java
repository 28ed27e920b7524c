import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Forms on pages, filled in and sent to the stand-in's echo page, by GET and by POST. */
public class FormsTest extends AppDriver {
	static final String FORMS = "acme-mobile.example/gv-3.0/forms.html";

	/** Text fields edit in a TextBox; a radio clears the others of its name; a submit sends its own pair. */
	@Test
	public void sendsAFormByGet() {
		openForms();
		edit(0, "name", "Jo", "Max");
		tap(boxes().get(3), 2, 2);
		tap(boxes().get(6), 2, 2);
		tap(run("Send GET"), 2, 2);
		page("acme-mobile.example/gv-3.0/echo.html");
		assertEquals("Echo Method: GET Params: name = Max pw = news = yes ads = yes size = l form = get "
				+ "send = Send GET Back to the forms", pageText());
	}

	@Test
	public void resetRestoresTheValuesThatThePageGave() {
		openForms();
		edit(0, "name", "Jo", "Max");
		tap(boxes().get(2), 2, 2);
		tap(boxes().get(4), 2, 2);
		tap(run("\u00a0Reset"), 2, 2);
		tap(run("Send GET"), 2, 2);
		page("acme-mobile.example/gv-3.0/echo.html");
		assertTrue(pageText(), pageText().contains("name = Jo pw = news = yes size = m form = get send"));
	}

	/**
	 * Selects choose from a List; an image input, shown as its alt text or else as Submit, each after the last on
	 * its line, sends the point pressed, and no other button's pair.
	 */
	@Test
	public void sendsAFormByPostWithTheImagePoint() {
		MailClient canvas = openForms();
		PageItem map = run("Map");
		assertEquals(map.left + map.getWidth() + 1 + canvas.font.charWidth(' '), run("Submit").left);
		tap(boxes().get(7), 2, 2);
		choose("Blue");
		waitFor(() -> current() == canvas);
		tap(boxes().get(8), 2, 2);
		tick("Pear");
		press("OK");
		waitFor(() -> current() == canvas);
		edit(9, "note", "Hello there", "Bye");
		tap(run("Map"), 4, 2);
		page("acme-mobile.example/gv-3.0/echo.html");
		assertTrue(pageText(), pageText().contains("Method: POST Params: colour = Blue fruit = Apple fruit = Pear "
				+ "fruit = Plum note = Bye form = post map.x = 4 map.y = 2 Back"));
	}

	/** A form link (a button) sends its own name and value. */
	@Test
	public void sendsAFormLinkWithItsPair() {
		openForms();
		tap(run("Go"), 2, 2);
		page("acme-mobile.example/gv-3.0/echo.html");
		assertTrue(pageText(), pageText().contains("note = Hello there form = post go = yes Back"));
	}

	MailClient openForms() {
		startLoggedIn();
		menu("About");
		page(PagesTest.ABOUT).load(FORMS);
		return page(FORMS);
	}

	/** Edits the text field of this box in its TextBox. */
	void edit(int box, String name, String was, String value) {
		MailClient canvas = (MailClient) current();
		tap(boxes().get(box), 2, 2);
		TextBox text = (TextBox) waitForScreen(name);
		assertEquals(was, text.getString());
		text.setString(value);
		press("OK");
		waitFor(() -> current() == canvas);
	}
}
