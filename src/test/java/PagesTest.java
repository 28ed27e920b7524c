import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Pages read through the proxy on the PageCanvas: the menu's pages, keys, links, anchors, images. */
public class PagesTest extends AppDriver {
	static final String ABOUT = "acme-mobile.example/gv-3.0/";
	static final String RULES = "test.example/";

	/** About: text, an image, links; the status bar goes when done; Back runs through the history. */
	@Test
	public void readsTheAboutPageAndFollowsItsLinksAndHistory() {
		startLoggedIn();
		menu("About");
		MailClient canvas = page(ABOUT);
		assertTrue(pageText(), pageText().startsWith("GotMailViewer 3.0 by Acme Mobile GotMailViewer reads"));
		waitFor(() -> ((Hashtable<?, ?>) field(canvas, "images")).get("acme-mobile.example/gv-3.0/logo.png#176,44"));
		key(Canvas.FIRE);
		page(ABOUT + "guide/");
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertTrue((Integer) field(canvas, "scrollY") > 0);
		press("Back");
		page(ABOUT);
		press("Back");
		waitForScreen("GotMailViewer");
	}

	@Test
	public void showsTheUsersGuideWithTheKeyNames() {
		startLoggedIn();
		menu("User's Guide");
		page(ABOUT + "guide/");
		assertTrue(pageText(), pageText().contains("Press 1 to scroll up one pixel, 9 down, 3 to the top and 7 to the bottom."));
	}

	/** Register: the licence server's stand-in refuses the code, and no client id comes back. */
	@Test
	public void refusesRegistration() {
		startLoggedIn();
		menu("Register");
		MailClient canvas = page("reqwireless:register");
		key(Canvas.FIRE);
		((javax.microedition.lcdui.TextBox) waitForScreen("code")).setString("1234-5678");
		press("OK");
		waitFor(() -> current() == canvas);
		tap(run("\u00a0Register"), 2, 2);
		waitFor(() -> pageText().contains("The purchase code \"1234-5678\" was not accepted."));
		assertNull(canvas.clientId);
		assertTrue(GotMailViewer.mainMenu.getString(5).equals("Register"));
	}

	@Test
	public void showsAnErrorAnswerAsAnAlert() {
		startLoggedIn();
		menu("About");
		page(ABOUT).load("nohost.example/");
		assertTrue(alert().startsWith("Server returned HTTP response code: 502"));
	}

	/** Full Image shows the image at the top of the view whole, scrolling sideways; OCR Image its text. */
	@Test
	public void showsTheFullImageAndItsText() {
		startLoggedIn();
		menu("Receive");
		choose("INBOX");
		choose("Your invoice 42");
		String message = "imap://demo@imap.aol.com/INBOX;ID=3";
		page(message);
		press("Full Image");
		MailClient canvas = page("fullsize:" + message + "/invoice42@acme-mobile.example");
		waitFor(() -> canvas.contentWidth == 300, () -> "content width " + canvas.contentWidth);
		key(Canvas.RIGHT);
		assertEquals(124, field(canvas, "scrollX"));
		press("OCR Image");
		page("ocr:fullsize:" + message + "/invoice42@acme-mobile.example");
		assertTrue(pageText(), pageText().contains("INVOICE 42"));
		press("Back");
		page("fullsize:" + message + "/invoice42@acme-mobile.example");
		press("Back");
		page(message);
	}

	/** DOWN and UP move the focus from link to link, paging when the next one is out of view. */
	@Test
	public void movesTheFocusFromLinkToLink() {
		MailClient canvas = openRules();
		assertEquals(0, field(canvas, "segmentIndex"));
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		assertEquals(3, field(canvas, "segmentIndex"));
		assertEquals(0, field(canvas, "scrollY"));
		key(Canvas.DOWN);
		assertEquals(3, field(canvas, "segmentIndex"));
		int page = canvas.viewHeight - canvas.font.getHeight();
		assertEquals(page, field(canvas, "scrollY"));
		key(Canvas.DOWN);
		assertEquals(4, field(canvas, "segmentIndex"));
		key(Canvas.UP);
		assertEquals(3, field(canvas, "segmentIndex"));
		key(Canvas.LEFT);
		assertEquals(0, field(canvas, "scrollY"));
		key(Canvas.RIGHT);
		assertEquals(page, field(canvas, "scrollY"));
	}

	/** Game keys: D and A scroll a pixel, C to the bottom, B to the top. */
	@Test
	public void scrollsWithTheGameKeys() {
		MailClient canvas = openRules();
		key(Canvas.GAME_D);
		key(Canvas.GAME_D);
		key(Canvas.GAME_A);
		assertEquals(1, field(canvas, "scrollY"));
		key(Canvas.GAME_C);
		assertEquals(canvas.contentHeight - canvas.viewHeight, field(canvas, "scrollY"));
		key(Canvas.GAME_B);
		assertEquals(0, field(canvas, "scrollY"));
	}

	/** A pointer press follows the link under it; on an image map it sends the point. */
	@Test
	public void followsTheLinkUnderThePointer() {
		openRules();
		tap(run("Second"), 3, 3);
		page(RULES + "next.html?2");
		press("Back");
		page(RULES);
		tap((PageItem) items().stream().filter(i -> i instanceof PageLink && ((PageLink) i).href != null)
				.findFirst().get(), 10, 5);
		page(RULES + "next.html?map?10,5");
	}

	/** "#name" scrolls to the anchor, and so does a URL with #name once loaded. */
	@Test
	public void scrollsToAnchors() {
		MailClient canvas = openRules();
		int far = (Integer) ((Hashtable<?, ?>) field(canvas, "anchors")).get("far");
		assertTrue(far > canvas.viewHeight);
		tap(run("Far"), 2, 2);
		assertEquals(far, field(canvas, "scrollY"));
		assertEquals(RULES + "#far", canvas.getCurrentUrl());
		canvas.load(RULES + "next.html?1");
		page(RULES + "next.html?1");
		canvas.load(RULES + "#far");
		waitFor(() -> field(canvas, "scrollY").equals(far));
	}

	/** Text wraps at word ends within the width; a word wider than a line is cut where it fits. */
	@Test
	public void wrapsText() {
		MailClient canvas = openRules();
		PageItem first = run("One two");
		PageItem next = run("thirteen.");
		assertTrue(next.top > first.top);
		int cut = 0;
		for (Object item : items()) {
			PageItem run = (PageItem) item;
			assertTrue(run.left + run.getWidth() <= canvas.width);
			if (item instanceof TextRun && "Pneumonoultramicroscopicsilicovolcanoconiosis"
					.startsWith((String) field(item, "text"))) {
				cut = run.getWidth();
			}
		}
		assertTrue(cut > 0);
		assertTrue(run("coniosis").top > run("Pneumono").top);
	}

	MailClient openRules() {
		startLoggedIn();
		menu("About");
		page(ABOUT).load(RULES);
		return page(RULES);
	}
}
