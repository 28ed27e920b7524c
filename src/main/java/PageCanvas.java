import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * This class is the canvas which is responsible for rendering the page.
 * This implementation loads the page into a Vector of PageItems which
 * then render themselves based on the current scroll position. Indices
 * are maintained to speed up the rendering of subsequent page updates.
 */
 public class PageCanvas extends Canvas {

	 /** The URL that is currently loaded. */
	 volatile String currentUrl = null;

	 /** The URL that is being loaded. */
	 volatile String pendingUrl = null;

	 /** The URL of the proxy for plain requests. */
	 volatile String baseUrl = null;

	 /** The https URL used to test https support. */
	 volatile String httpsUrl = null;

	 /** Whether the device supports color or not. */
	 volatile boolean colorDisplay;

	 /** The maximum number of colors this device can display. */
	 volatile int colorCount;

	 /** The user agent for contacting the HTTP server. */
	 volatile String userAgent;

	 /** The user's configured language and country code. */
	 volatile String locale;

	 volatile String pageId = null;

	 /** The images of the page, by the key that PageLoader.addImage builds. */
	 volatile Hashtable images = null;

	 volatile boolean autoRepaint = true;

	 volatile byte startMode = 1;

	 volatile boolean skipRepaint = false;

	 volatile String lastMessage = null;

	 volatile String lastTitle = null;

	 /** The width of the canvas. */
	 volatile int width;

	 /**
	  * The height of the canvas minus the status bar minus
	  * any extra space at the bottom of the canvas.
	  */
	 volatile int viewHeight;

	 /** The height of the canvas. */
	 volatile int height;

	 /** The client id read from the record store. */
	 volatile String clientId = null;

	 /** The client id that the proxy gave for secure requests. */
	 volatile String secureClientId = null;

	 /** The session id from the proxy's JSESSIONID cookie. */
	 volatile String sessionId = null;

	 /** Whether the proxy is asked for compact pages. */
	 volatile boolean compactMode = false;

	 /** Whether the request carries the send flag. */
	 volatile boolean sendFlag = false;

	 /** The font mode sent to the proxy; above 0 sets its flag. */
	 volatile byte fontMode = 0;

	 /**
	  * A flag which is <tt>true</tt> if the page is currently
	  * scrolled to the bottom.
	  */
	 volatile boolean atBottom = true;

	 /** Either the default font or a font provided by the application. */
	 volatile Font font = Font.getDefaultFont();

	 /** Whether horizontal scrolling is allowed or not. */
	 volatile boolean horizontalScroll = false;

	 /** Used to track the width of the content we are viewing. */
	 volatile int contentWidth = 0;

	 /** Used to track the height of the content we are viewing. */
	 volatile int contentHeight = 0;

	 /** The device profile determined from the platform and screen. */
	 volatile byte deviceProfile = 0;

	 /**
	  * A flag which is <tt>true</tt> if this MIDP device
	  * supports images.
	  */
	 volatile boolean imagesSupported = false;

	 /** The timeout in milliseconds. */
	 volatile int timeout = 0;

	 /** The default timeout to use for this device. */
	 private int defaultTimeout = 0;

	 /** Used for displaying the error alert messages. */
	 private Display display;

	 /**
	  * The referring page handed to the next load,
	  * or <tt>null</tt> for none.
	  */
	 private String referrer = null;

	 /** The Y-position currently scrolled to. */
	 private int scrollY = 0;

	 /** The X-position currently scrolled to. */
	 private int scrollX = 0;

	 /** The current place in the item location array to start scanning. */
	 private int itemIndex = 0;

	 /** The index into the segments which is currently focused. */
	 private int segmentIndex = 0;

	 /**
	  * The array of page items created by the PageLoader
	  * for the page currently being viewed.
	  */
	 private Vector items = null;

	 /** The list of segments to be applied to the page. */
	 private Vector segments = null;

	 /** A table of anchor positions within the current page. */
	 private Hashtable anchors = null;

	 /**
	  * A flag which is <tt>true</tt> if the segment index should
	  * be recalculated.
	  */
	 private boolean needsRefocus = false;

	 /**
	  * A flag which is <tt>true</tt> if the page has just been
	  * scrolled to an anchor.
	  */
	 private boolean anchorPending = false;

	 /** The thread which is downloading the page. */
	 private PageLoader loader = null;

	 /** A client-specified listener. */
	 private ClientListener listener = null;

	 /** A client-specified link handler. */
	 private volatile LinkHandler linkHandler = null;

	 /**
	  * Space to leave at the bottom of the screen.
	  */
	 private int bottomMargin;

	 /** The Y-position tracked for scrolling. */
	 private int pointerY;

	 /** The X-position tracked for scrolling. */
	 private int pointerX;

	 /** The left command. */
	 private Command leftCommand = null;

	 /** The right command. */
	 private Command rightCommand = null;

	 /** Used for error messages. */
	 private Alert errorAlert = new Alert("Error", null, null, AlertType.ERROR);

	 /**
	  * The last error message, to be displayed when this
	  * PageCanvas is next shown.
	  */
	 private String pendingError = null;

	 static final Font statusFont = Font.getFont(Font.FACE_PROPORTIONAL,
			 Font.STYLE_PLAIN, Font.SIZE_SMALL);

	 /**
	  * The two extra pixels are the one-pixel border above and below the text.
	  */
	 private static final int statusBarHeight = statusFont.getHeight() + 2;

	 private volatile int progressPercent;
	 private volatile String statusText;

	 /** A flag which is <tt>true</tt> if MIDP 2.0 is supported. */
	 private boolean midp2;

	 /** An array of status messages. */
	 protected static String[] statusMessages = { "Contacting server",
		 "Done loading", "Waiting...", "Loading text", "Loading images",
		 "Text", "Images", };

	 /**
	  * A graphics associated with an offscreen image on which
	  * the contents of the page will be painted for rendering
	  * fast to the screen (or <tt>null</tt> for direct rendering).
	  */
	 private Graphics offscreenGraphics;

	 /**
	  * An off screen image which can be used to contain the page
	  * or <tt>null</tt> if direct rendering is being used.
	  */
	 private Image offscreenImage;
	 public static boolean hasClientId = false;

	 /**
	  * Load the client id from record store
	  */
	 private void loadClientId() {
		 RecordStore rs = null;
		 try {
			 rs = RecordStore.openRecordStore("clientID", false);
			 // Record 1 holds the id as modified UTF-8. Passing false means a missing store is not
			 // created. Any failure leaves clientId null.
			 clientId = new DataInputStream(new ByteArrayInputStream(rs
						 .getRecord(1))).readUTF();
		 }
		 catch (Exception e) {
		 }
		 finally {
			 if (rs != null) {
				 try {
					 rs.closeRecordStore();
				 }
				 catch (Exception e) {
				 }
			 }
		 }
	 }

	 /**
	  * Constructs a new PageCanvas.
	  *
	  * @param display The display holding this Displayable context.
	  */
	 public PageCanvas(Display display) {
		 errorAlert.setTimeout(Alert.FOREVER);
		 this.display = display;
		 colorDisplay = display.isColor();
		 colorCount = display.numColors();

		 // Determine the user agent string -- include the platform
		 // identifier when available.
		 String platform = System.getProperty("microedition.platform");
		 userAgent = "ReqwirelessWeb/3.9E";
		 // The platform is appended after a space unless it is absent or exactly "j2me".
		 if ((platform != null) && (!platform.equals("j2me"))) {
			 userAgent = userAgent + ' ' + platform;
		 }

		 // Determine if this device supports MIDP 2.0.
		 String profiles = System.getProperty("microedition.profiles");
		 // This is a substring test, so any profile list containing "MIDP-2.0" counts.
		 midp2 = ((profiles != null) && (profiles.indexOf("MIDP-2.0") > -1));

		 // Determine the user's locale.
		 locale = System.getProperty("microedition.locale");

		 // Add the language alone as a fallback
		 if (locale != null && locale.length() == 5)
		 {
			 // "en-US" becomes "en-US, en;q=0.5", adding the bare language at lower weight. Only
			 // five-character locales get this.
			 locale = locale+", " + locale.substring(0,2) +";q=0.5";
		 }
		 width = getWidth();
		 height = getHeight();

		 // Device-specific settings based on the platform, screen
		 // size and number of colors.
		 if (platform != null) {
			 if ((width == 128) && (height == 96)
					 && (platform.startsWith("Nokia"))) {
				 if (midp2) {
					 deviceProfile = 7;
					 defaultTimeout = 75000;
				 }
				 else {
					 deviceProfile = 5;
					 defaultTimeout = 30000;
				 } 
			 }
			 else if ((width == 96)
					 && ((height == 54) || (height == 55) || (height == 52))
					 && (((colorCount == 2) && (platform.equals("j2me"))) || (platform
							 .startsWith("Nokia")))) {
				 deviceProfile = 6;
				 defaultTimeout = 30000;
			 }
			 else if (((width == 132) && (height == 144)
						 && (colorCount == 65536) || (width == 120) && (height == 96)
						 && (colorCount == 4096)) && (platform.equals("j2me"))) {
				 // && binds tighter than ||. This matches 132x144 with 65536 colors or 120x96 with
				 // 4096 colors, both only on platform "j2me". deviceProfile stays 0.
				 defaultTimeout = 80000;
			 } 
			 // The timeout is set only when a platform is reported. Otherwise timeout stays 0,
			 // which setStatus treats as a failed connection.
			 setTimeout(defaultTimeout);
		 }
		 // No platform reported -- check hardcoded dimensions for
		 // devices which need a bottom margin
		 else if (((width == 111) && (height == 100) && (colorCount == 4))
				 ||
				 ((width == 120) && (height == 160) && (colorCount == 256) && (colorDisplay))
				 ||
				 ((width == 130) && (height == 130) && (colorCount == 65536) && (colorDisplay))
				 ||
				 ((width == 208) && (height == 218) && (colorCount == 65536) && (colorDisplay))
				 ||
				 ((width == 119) && (height == 64) && (colorCount == 2))) {
			 // Margins for devices reporting no platform: 10 pixels, or 14 for width 130 and 5 for
			 // width 208.
			 bottomMargin = 10;
			 if (width == 130) {
				 bottomMargin = 14;
			 }
			 else if (width == 208) {
				 bottomMargin = 5;
			 } 
			 deviceProfile = 1;
		 }
		 else {
			 if ((height == 238) && (width == 240)) {
				 deviceProfile = 2;
			 }
			 else if ((width != 208 || colorCount != 4096)
					 &&
					 (width != 128 || height != 127)) {
				 // Every other size gets this profile except 208-wide 4096-color and 128x127
				 // screens, which keep 0.
				 deviceProfile = 3;
			 } 
		 }
		 // For example, a 12-pixel status font gives a 14-pixel bar, and height 160 with margin 10
		 // leaves 136.
		 viewHeight = height - statusBarHeight - bottomMargin;

		 // Determine whether images are supported or not.
		 if (colorCount > 16) {
			 try {
				 // Images are probed only above 16 colors, by loading a bundled resource. Any
				 // Throwable leaves imagesSupported false.
				 Image.createImage("/1.jpg");
				 imagesSupported = true;
			 }
			 catch (Throwable t) {
			 }
		 } 

		 // Use a software double buffer if the device is not double
		 // buffered, and for 240x238 devices with 4 colors.
		 if ((!isDoubleBuffered())
				 ||
				 (height == 238 && width == 240 && colorCount == 4)) {
			 // When set, paint draws everything into this image and then copies it to the screen.
			 offscreenImage = Image.createImage(width, height);
			 offscreenGraphics = offscreenImage.getGraphics();
		 } 
		 loadClientId();
		 // hasClientId is static and is only ever set to true.
		 if (clientId != null && clientId.length() > 0
				 && clientId.charAt(0) == '$') {
			 hasClientId = true;
		 }
	 } 

	 /**
	  * Sets the timeout, setting the timeout to the default
	  * timeout if a zero or negative value is provided, or the
	  * specified timeout.
	  *
	  * @param milliseconds
	  *                   The milliseconds to wait before timing out.
	  */
	 public void setTimeout(int milliseconds) {
		 // Zero or negative falls back to defaultTimeout, which is 0 when no device rule set one.
		 if (milliseconds <= 0) {
			 this.timeout = defaultTimeout;
		 }
		 else {
			 this.timeout = milliseconds;
		 }
	 } 

	 /**
	  * Set a listener for this canvas.
	  *
	  * @param listener
	  *                the listener
	  */
	 public void setListener(ClientListener listener) {
		 this.listener = listener;
	 } 

	 /**
	  * Gets the listener set for this client.
	  *
	  * @return The ClientListener for this canvas or <tt>null</tt> if no
	  *         listener has been set.
	  */
	 public ClientListener getListener() {
		 return listener;
	 } 

	 /**
	  * Sets the link handler for this canvas.
	  *
	  * @param linkHandler
	  *                   The specified link handler.
	  */
	 public void setLinkHandler(LinkHandler linkHandler) {
		 this.linkHandler = linkHandler;
	 } 

	 /**
	  * Gets the link handler for this canvas.
	  *
	  * @return The link handler.
	  */
	 LinkHandler getLinkHandler() {
		 return linkHandler;
	 } 

	 /**
	  * Sets the font to be used for displaying the text.
	  *
	  * @param font
	  *            The font to set or <tt>null</tt> for the default font.
	  */
	 public void setFont(Font font) {
		 if (font == null) {
			 font = Font.getDefaultFont();
		 }
		 this.font = font;
	 } 

	 /**
	  * Gets the URL currently loaded.
	  *
	  * @return The URL or <tt>null</tt> if none loaded.
	  */
	 public String getCurrentUrl() {
		 return currentUrl;
	 } 

	 /**
	  * @param autoRepaint
	  *                  The autoRepaint to set.
	  */
	 public void setAutoRepaint(boolean autoRepaint) {
		 this.autoRepaint = autoRepaint;
	 } 

	 /**
	  * Moves to the next or previous segment, paging the view
	  * when the segment is not visible.
	  *
	  * @param forward
	  *              <tt>true</tt> to move down or <tt>false</tt> to move up
	  */
	 public void moveSegment(boolean forward) {
		 try {
			 if (forward) {
				 // items and segments are shared with the PageLoader thread, so indices can be
				 // stale. ArrayIndexOutOfBoundsException is ignored below.
				 if ((segments != null)
						 && (segmentIndex < segments.size() - 1)) {
					 // Determine if the current segment ends within the view.
					 PageSegment segment = (PageSegment) segments
						 .elementAt(segmentIndex);
					 PageItem last = (PageItem) items.elementAt(segment
							 .getStart()
							 + segment.getCount() - 1);
					 // The current segment counts as shown when its last item ends at least one
					 // font line above the view bottom; only then does focus advance.
					 if (last.top + last.getHeight() < scrollY + viewHeight
							 - font.getHeight()) {
						 // Current segment is visible - move to the next segment
						 segmentIndex++;
						 PageItem first = (PageItem) items
							 .elementAt(((PageSegment) segments
									 .elementAt(segmentIndex))
									 .getStart());
						 // If the newly focused segment starts below the view, page down to bring
						 // it in, unless already at the bottom.
						 if (first.top >= scrollY + viewHeight) {
							 if (!atBottom) {
								 pageDown();
							 }
						 }
						 repaint(0, 0, width, height);
					 }
					 else if (((PageItem) items
								 .elementAt(((PageSegment) segments
										 .elementAt(segmentIndex + 1))
									 .getStart())).top < scrollY + viewHeight) {
						 segmentIndex++;
						 repaint(0, 0, width, height);
					 }
					 else if (!atBottom) {
						 pageDown();
						 repaint(0, 0, width, height);
					 } 
				 }
				 else if (!atBottom) {
					 // At last segment -- just page down
					 pageDown();
					 repaint(0, 0, width, height);
				 } 
			 }
			 else if ((segments != null) && (segmentIndex > 0)
					 && (segmentIndex < segments.size())) {
				 // Determine if current segment is partially or not visible.
				 PageItem first = (PageItem) items
					 .elementAt(((PageSegment) segments
								 .elementAt(segmentIndex)).getStart());
				 if (first.top < scrollY) {
					 // Current segment is partially or not visible
					 pageUp();
				 }
				 else {
					 // Move to the previous segment.
					 PageSegment segment = (PageSegment) segments
						 .elementAt(--segmentIndex);
					 PageItem last = (PageItem) items.elementAt(segment
							 .getStart()
							 + segment.getCount() - 1);
					 // The previous segment lies wholly above the view. After paging up, focus
					 // returns to the current segment if the previous one is still above it.
					 if ((last.top + last.getHeight() <= scrollY)
							 && (scrollY > 0)) {
						 // Previous segment is not visible, so page up and
						 // focus back on the current segment if it is still
						 // not visible
						 pageUp();
						 if (last.top + last.getHeight() <= scrollY) {
							 segmentIndex++;
						 } 
					 } 
				 } 
				 repaint(0, 0, width, height);
			 }
			 else if (scrollY > 0) {
				 pageUp();
				 repaint(0, 0, width, height);
			 } 
		 }
		 catch (ArrayIndexOutOfBoundsException e) {
			 // Ignore
		 } 
	 } 

	 /**
	  * Scrolls to the top of the page.
	  */
	 public void scrollToTop() {
		 if (scrollY != 0) {
			 scrollY = 0;
			 needsRefocus = true;
			 repaint(0, 0, width, height);
		 } 
	 } 

	 /**
	  * Scrolls to the bottom of the page.
	  */
	 public void scrollToBottom() {
		 scrollY = contentHeight - viewHeight;
		 needsRefocus = true;
		 repaint(0, 0, width, height);
	 } 

	 /**
	  * Scrolls the display by the specified number of pixels.
	  *
	  * @param deltaY
	  *             The number of pixels to increment or decrement.
	  */
	 public void scrollBy(int deltaY) {
		 // scrollY stays within 0..contentHeight, and a repaint happens only when it changes.
		 if (scrollY + deltaY <= 0) {
			 if (scrollY != 0) {
				 scrollY = 0;
				 repaint(0, 0, width, height);
			 } 
		 }
		 else if (scrollY + deltaY >= contentHeight) {
			 if (scrollY != contentHeight) {
				 scrollY = contentHeight;
				 repaint(0, 0, width, height);
			 } 
		 }
		 else if (deltaY != 0) {
			 scrollY += deltaY;
			 repaint(0, 0, width, height);
		 } 
	 } 

	 /**
	  * Pages the display up or down.
	  *
	  * @param forward
	  *            <tt>true</tt> to page down or <tt>false</tt> to page up
	  */
	 public void pageScroll(boolean forward) {
		 if (forward) {
			 if (!atBottom) {
				 pageDown();
				 needsRefocus = true;
				 repaint(0, 0, width, height);
			 } 
		 }
		 else if (scrollY > 0) {
			 pageUp();
			 needsRefocus = true;
			 repaint(0, 0, width, height);
		 } 
	 } 

	 /**
	  * Scrolls the display by the specified number of pixels in the
	  * horizontal direction.
	  *
	  * @param deltaX
	  *             The number of pixels to increment or decrement.
	  */
	 public void scrollHorizontal(int deltaX) {
		 if (horizontalScroll) {
			 // Scroll the view by a given amount if allowed
			 if (scrollX + deltaX <= 0) {
				 scrollX = 0;
			 }
			 else if ((contentWidth > 0)
					 && (scrollX + deltaX >= (contentWidth - width))) {
				 // A contentWidth of 0 disables the right clamp. When the content fits the width,
				 // a move toward the right edge leaves scrollX unchanged.
				 if (contentWidth > width) {
					 scrollX = contentWidth - width;
				 } 
			 }
			 else {
				 scrollX += deltaX;
			 } 
			 repaint(0, 0, width, height);
		 } 
	 } 

	 /**
	  * Activates the currently focused link, if any.
	  */
	 public void activateLink() {
		 try {
			 if ((segments != null) && (segmentIndex >= 0)
					 && (segmentIndex < segments.size())) {
				 ((PageSegment) segments.elementAt(segmentIndex)).activate(
						 this, display, this, 0, 0, false);
				 repaint(0, 0, width, height);
			 } 
		 }
		 catch (ArrayIndexOutOfBoundsException e) {
			 // Ignore
		 } 
	 } 

	 // ///////////////////////////////
	 // MIDP Canvas events
	 // ///////////////////////////////

	 /**
	  * Called by the system in response to a normal key press.
	  *
	  * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	  */
	 protected void keyPressed(int keyCode) {
		 try {
			 int gameAction = getGameAction(keyCode);
			 // Handle game actions, then plain key codes
			 switch (gameAction) {
				 case UP:
					 moveSegment(false);
					 break;
				 case LEFT:
					 if (horizontalScroll) {
						 // Paging sideways by the width less 8 keeps 8 pixels of overlap: width
						 // 128 moves 120.
						 scrollHorizontal((8 - width));
					 }
					 else {
						 pageScroll(false);
					 } 
					 break;
				 case RIGHT:
					 if (horizontalScroll) {
						 scrollHorizontal(width - 8);
					 }
					 else {
						 pageScroll(true);
					 } 
					 break;
				 case DOWN:
					 moveSegment(true);
					 break;
				 case GAME_A:
					 scrollBy(-1);
					 break;
				 case GAME_D:
					 scrollBy(1);
					 break;
				 case GAME_B:
					 if (horizontalScroll) {
						 scrollHorizontal(1);
					 }
					 else {
						 scrollToTop();
					 } 
					 break;
				 case GAME_C:
					 if (horizontalScroll) {
						 scrollHorizontal(-1);
					 }
					 else {
						 scrollToBottom();
					 } 
					 break;
				 case FIRE:
					 activateLink();
					 break;
				 default:
					 if (keyCode == '\n') {
						 activateLink();
					 }
					 else if ((keyCode == 't') || (keyCode == 'T')) {
						 scrollToTop();
					 }
					 else if ((keyCode == 'b') || (keyCode == 'B')) {
						 scrollToBottom();
					 } 
			 } 
		 }
		 catch (OutOfMemoryError oome) {
			 // Ignore
		 } 
	 } 

	 /** Route repeat events to the keypressed events. */
	 protected void keyRepeated(int keyCode) {
		 keyPressed(keyCode);
	 } 

	 /**
	  * Scroll to the specified anchor.
	  *
	  * @param anchor
	  *             The anchor to which to scroll.
	  */
	 void scrollToAnchor(String anchor) {
		 if ((anchors != null) && (!anchors.isEmpty())) {
			 // See if an anchor position has been set.
			 Integer anchorY = (Integer) anchors.get(anchor);
			 if (anchorY != null) {
				 // Scroll the page to the specified anchor.
				 scrollY = anchorY.intValue();
				 // anchorPending makes the next paint scan forward. needsRefocus moves focus to the
				 // segment at the new top.
				 anchorPending = true;
				 needsRefocus = true;
				 repaint(0, 0, width, height);
			 } 
		 } 
	 } 

	 /**
	  * Sets the referrer to the currently loaded URL.
	  */
	 void setReferrer() {
		 // The referrer is handed to the next PageLoader.
		 referrer = currentUrl;
	 } 

	 /**
	  * Stop's current loading task, if any.
	  */
	 public void stopLoading() {
		 if (loader != null) {
			 loader.cancel();
			 loader = null;
		 } 
		 // The "Done loading" entry also hides the status bar, and the next paint widens the view.
		 statusText = statusMessages[1]; // Done loading
		 repaint(0, 0, width, height);
	 } 

	 /**
	  * Reset this canvas so that it can handle the next
	  * request.
	  */
	 public void reset() {
		 stopLoading();

		 items = null;
		 segments = null;
		 anchors = null;
		 images = null;
		 pageId = null;
		 atBottom = true;
		 contentHeight = 0;
		 horizontalScroll = false;
		 if (leftCommand != null) {
			 removeCommand(leftCommand);
		 }
		 if (rightCommand != null) {
			 removeCommand(rightCommand);
		 }
		 statusText = statusMessages[0]; // Contacting server
		 progressPercent = 0;
		 // Undoes the full-height view set by paintContent once loading finished.
		 viewHeight = height - statusBarHeight - bottomMargin;
		 System.gc();
	 } 

	 /**
	  * Load a URL, normally triggered when user clicks on a hypertext link.
	  *
	  * @param url
	  *         The URL to load.
	  */
	 public void load(String url) {
		 load(url, false, true);
	 } 

	 /**
	  * Load a URL, normally triggered when user clicks on a hypertext link.
	  *
	  * @param url
	  *            The URL to load.
	  * @param online 
	  *            The online flag passed to the loader.
	  */
	 public void load(String url, boolean online) {
		 load(url, online, true);
	 } 

	 /**
	  * Load a url, normally triggered when user clicks on a hypertext link.
	  *
	  * @param url
	  *            The URL to load.
	  * @param online 
	  *            The online flag passed to the loader.
	  * @param addToHistory 
	  * 		 The history flag passed to the loader.
	  */
	 public void load(String url, boolean online, boolean addToHistory) {
		 // Intra-page URLs serve as a direct way of scrolling to an anchor.
		 if ((url.length() > 0) && (url.charAt(0) == '#')) {
			 referrer = null;

			 // Scroll to the specified anchor within the same page.
			 String anchor = PageLoader.percentDecode(url.substring(1));

			 scrollToAnchor(anchor);
			 // Replaces any fragment of currentUrl, so "a.html#x" with "#y" becomes "a.html#y".
			 // currentUrl must be non-null here. An empty URL takes the full load path.
			 int index = currentUrl.indexOf('#');
			 if (index != -1) {
				 currentUrl = currentUrl.substring(0, index) + url;
			 }
			 else {
				 currentUrl = currentUrl + url;
			 } 
		 }
		 else {
			 startLoadInternal(url, null, null, null, null, online, addToHistory);
		 } 
	 } 

	 /**
	  * Schedules a load on a separate thread.
	  *
	  * @param url
	  *         The url to load.
	  * @param name
	  *         The name to pass as part of the query string or <tt>null</tt>
	  *         to not use a name=value pair.
	  * @param target
	  *         The target task for the response or <tt>null</tt> to load in
	  *         the current task.
	  * @param params
	  *         The link parameters to pass in the request.
	  * @param method
	  *         The method to use (GET or POST).
	  */
	 public void startLoad(String url, String name, String target, LinkParam[] params, String method) {
		 startLoad(url, name, target, params, method, false, true);
	 } 

	 /**
	  * Schedules a load on a separate thread.
	  *
	  * @param url
	  *         The url to load.
	  * @param name
	  *         The name to pass as part of the query string or <tt>null</tt>
	  *         to not use a name=value pair.
	  * @param target
	  *         The target task for the response or <tt>null</tt> to load in
	  *         the current task.
	  * @param params
	  *         The link parameters to pass in the request.
	  * @param method
	  *         The method to use (GET or POST).
	  * @param online
	  * 			The online flag passed to the loader.
	  */
	 public void startLoad(String url, String name, String target, LinkParam[] params, String method, boolean online) {
		 startLoad(url, name, target, params, method, online, true);
	 } 

	 /**
	  * Schedules a load on a separate thread.
	  *
	  * @param url
	  *         The url to load.
	  * @param name
	  *         The name to pass as part of the query string or <tt>null</tt>
	  *         to not use a name=value pair.
	  * @param target
	  *         The target task for the response or <tt>null</tt> to load in
	  *         the current task.
	  * @param params
	  *         The link parameters to pass in the request.
	  * @param method
	  *         The method to use (GET or POST).
	  * @param online
	  * 			The online flag passed to the loader.
	  * @param addToHistory 
	  * 		 The history flag passed to the loader.
	  */
	 public void startLoad(String url, String name, String target, LinkParam[] params, String method, boolean online, boolean addToHistory) {
		 startLoadInternal(url, name, target, params, method, online, addToHistory);
	 }

	 /**
	  * Starts a new load task.
	  *
	  * @param linkUrl
	  *              The url to load.
	  * @param name
	  *           The name to pass as part of the query string or <tt>null</tt>
	  *           to not use a name=value pair.
	  * @param target
	  *           The target task for the response or <tt>null</tt> to load in
	  *           the current task.
	  * @param params
	  *           The link parameters to pass in the request.
	  * @param method
	  *           The method to use (GET or POST).
 	  * @param online
	  * 			The online flag passed to the loader.
	  * @param addToHistory 
	  * 		 The history flag passed to the loader.
	  */
	 private void startLoadInternal(String linkUrl, String name, String target,
			 LinkParam[] params, String method, boolean online, boolean addToHistory) {
		 // Reset state before loading the new page.
		 reset();
		 scrollY = 0;
		 scrollX = 0;
		 itemIndex = 0;
		 segmentIndex = 0;
		 // Fresh containers are created after reset and handed to the loader, which fills them
		 // while this canvas reads them.
		 items = new Vector();
		 segments = new Vector();
		 anchors = new Hashtable();
		 loader = new PageLoader(this, linkUrl, name, target, params, method,
				 referrer, online, items, segments, anchors, addToHistory);
		 // The referrer applies to this one load only.
		 referrer = null;
		 Thread thread = new Thread(loader);
		 thread.start();
	 } 

	 /**
	  * Scrolls down the view area by the viewable height minus the last
	  * displayed line of text to be fully visible.
	  */
	 private void pageDown() {
		 // One page is the view height less the bottom margin and one font line, so the last line
		 // stays visible. For example, viewHeight 136, margin 10 and font height 14 move 112
		 // pixels. There is no bottom clamp here; callers check atBottom first.
		 scrollY += viewHeight - bottomMargin - font.getHeight();
	 } 

	 /**
	  * Scrolls up the view area by the viewable height minus the last
	  * displayed line of text to be fully visible.
	  */
	 private void pageUp() {
		 scrollY -= viewHeight - bottomMargin - font.getHeight();
		 if (scrollY < 0) {
			 scrollY = 0;
		 } 
	 } 

	 /** 
	  * Called to process pointer presses, activating the link under
	  * the pointer if any.
	  *
	  * @see javax.microedition.lcdui.Canvas#pointerPressed(int,int)
	  */
	 protected void pointerPressed(int x, int y) {
		 pointerX = x;
		 pointerY = y;
		 // Determine which link-able area has been pressed.
		 if (segments != null) {
			 try {
				 // Item positions are page coordinates, so the press is shifted by the scroll.
				 x += scrollX;
				 y += scrollY;
				 // Search from the focused segment, choosing the direction
				 // from the first item compared and stopping when the
				 // search would have to turn back.
				 int segmentIndex = this.segmentIndex;
				 // The first miss fixes the search direction from the focused segment. A later
				 // miss that would reverse it ends the search with no activation. A hit activates
				 // with offsets relative to the item.
				 boolean havePosition = false;
				 boolean forward = true;
				 while ((segmentIndex >= 0) && (segmentIndex < segments.size())) {
					 PageSegment segment = (PageSegment) segments
						 .elementAt(segmentIndex);
					 int itemIndex = segment.getStart();
					 // Searching backward, each earlier segment is scanned from its last item.
					 if ((havePosition) && (!forward)) {
						 itemIndex += segment.getCount() - 1;
					 } 

					 // Scan the items of this segment.
					 while ((itemIndex >= segment.getStart())
							 && (itemIndex < segment.getStart() + segment.getCount())) {
						 PageItem item = (PageItem) items.elementAt(itemIndex);
						 if (y < item.top) {
							 if (!havePosition) {
								 havePosition = true;
								 forward = false;
							 }
							 else if (forward) {
								 // Stop scanning at end of segment
								 return;
							 } 
							 itemIndex--;
						 }
						 else if (y > item.top + item.getHeight()) {
							 if (!havePosition) {
								 havePosition = true;
								 forward = true;
							 }
							 else if (!forward) {
								 // Stop scanning at end of segment
								 return;
							 } 
							 itemIndex++;
						 }
						 else if (x < item.left) {
							 if (!havePosition) {
								 forward = false;
								 havePosition = true;
							 }
							 else if (forward) {
								 return;
							 } 
							 itemIndex--;
						 }
						 else if (x <= item.left + item.getWidth()) {
							 // The link has been activated -- handle this event.
							 segment.activate(this, display, this,
									 x - item.left, y - item.top, true);
							 repaint(0, 0, width, height);
							 // Stop scanning after the match.
							 return;
						 }
						 else {
							 if (!havePosition) {
								 forward = true;
								 havePosition = true;
							 }
							 else if (!forward) {
								 return;
							 } 
							 itemIndex++;
						 } 
					 } 

					 // Update position based on search direction.
					 if (forward) {
						 segmentIndex++;
					 }
					 else {
						 segmentIndex--;
					 } 
				 } 
			 }
			 catch (OutOfMemoryError e) {
				 // Ignore
			 }
			 catch (ArrayIndexOutOfBoundsException a) {
				 // Ignore
			 } 
		 } 
	 } 

	 /** 
	  * Routes pointer drag events to the scroll handler.
	  *
	  * @see javax.microedition.lcdui.Canvas#pointerDragged(int,int)
	  */
	 protected void pointerDragged(int x, int y) {
		 if (y != pointerY) {
			 scrollBy(y - pointerY);
			 pointerY = y;
		 } 
		 if (x != pointerX) {
			 scrollHorizontal(x - pointerX);
			 pointerX = x;
		 } 
	 } 

	 /*
	  * Paints the visible page items, the segments and the status bar.
	  */
	 private void paintContent(Graphics g) {
		 // Re-adjust the view height when done loading.
		 if (statusText == statusMessages[1]) // Done loading
		 {
			 // Once the status is the "Done loading" entry, the status bar is no longer drawn, so
			 // the view grows to the full canvas height. reset puts the reduced height back for
			 // the next load.
			 viewHeight = height;
		 } 

		 // Clear background to white
		 g.setColor(0xFFFFFF);
		 g.fillRect(0, 0, width, viewHeight);
		 g.setColor(0);

		 // Directly render visible content items to the canvas.
		 if (g.getClipY() < viewHeight) {
			 // Scan through the visible items and render their contents.
			 if ((items != null) && (!items.isEmpty())) {
				 // Create an item renderer
				 ItemRenderer renderer = new ItemRenderer(g);

				 // Handle scrolling by translating the graphics' context
				 if ((scrollY > 0) || (scrollX > 0)) {
					 renderer.translate(-scrollX, -scrollY);
				 }

				 // Scan from the last position to the first item of the
				 // line at the top of the view.
				 boolean found = false;
				 boolean done = false;
				 // The scan starts at the index kept from the last paint. It walks backward to an
				 // item on the top line of the view, then back to the item with left 0 that starts
				 // that line. From there it steps forward past items that end above the view.
				 boolean forward = false;
				 if (itemIndex >= items.size()) {
					 itemIndex = items.size() - 1;
				 } 
				 while ((itemIndex >= 0) && (itemIndex < items.size())) {
					 PageItem item = (PageItem) items
						 .elementAt(itemIndex);
					 if (done) {
						 if (item.top + item.getHeight() > scrollY) {
							 // Reached the first item reaching into the view
							 break;
						 } 
					 }
					 else if ((item.top <= scrollY)
							 && (item.top + item.getHeight() > scrollY)) {
						 // An item on the top line of the view
						 found = true;
					 }
					 else if (found) {
						 // An item with left 0 starts a line. Reaching one before the top line
						 // means that whole line has been passed, so the walk turns forward.
						 if (item.left == 0) {
							 // Start of a line before the top line
							 done = true;
							 continue;
						 } 
					 }
					 else if (item.top + item.getHeight() <= scrollY) {
						 // Above the view
						 if (anchorPending) {
							 // Just scrolled to an anchor -- scan forward
							 forward = true;
							 // After an anchor jump, scrollY comes from the anchor table and the
							 // kept index lies above it, so the walk runs forward instead. The
							 // flag lasts for one paint only.
							 itemIndex++;
							 continue;
						 }
						 found = true;
						 if (item.left == 0) {
							 done = true;
							 continue;
						 } 
					 }
					 if (done) {
						 itemIndex++;
					 }
					 else if (!forward) {
						 itemIndex--;
					 }
					 else {
						 break;
					 } 
				 } 

				 // Clamp the item index to the item range.
				 anchorPending = false;
				 if (itemIndex < 0) {
					 itemIndex = 0;
				 }
				 else if (itemIndex >= items.size()) {
					 itemIndex = items.size() - 1;
				 } 

				 // Locate the segment index of the item
				 int newSegmentIndex = currentSegmentIndex();
				 // Explicit scrolls set needsRefocus so focus follows the view. Pixel scrolling
				 // through scrollBy leaves the focused segment alone.
				 if (needsRefocus) {
					 segmentIndex = newSegmentIndex;
					 needsRefocus = false;
				 } 

				 // Render each item to the screen, skipping non-visible items.
				 PageItem item = null;
				 PageSegment currentSegment = null;
				 PageSegment segment = null;
				 if ((segments != null) && (segments.size() > 0)) {
					 currentSegment = (PageSegment) segments
						 .elementAt(segmentIndex);
					 segment = (PageSegment) segments
						 .elementAt(newSegmentIndex);
				 } 
				 boolean afterVisible = false;
				 // The loop leaves item as the last item examined. Afterwards, atBottom is true
				 // only when the last item was reached and it ends within viewHeight less the
				 // bottom margin.
				 while (itemIndex < items.size()) {
					 // Stop scanning at the start of the second line
					 // below the view.
					 item = (PageItem) items.elementAt(itemIndex);
					 if (item.top >= scrollY + viewHeight) {
						 // The first item below the view is still passed over. The next item with
						 // left 0 after it starts the second line below the view and ends
						 // rendering, so one partial line past the bottom is drawn.
						 if (!afterVisible || (item.left != 0)) {
							 afterVisible = true;
						 }
						 else {
							 break;
						 } 
					 }
					 else {
						 // Render the PageItem within the current segment.
						 boolean current = (currentSegment != null)
							 && (currentSegment.getStart() <= itemIndex)
							 && (itemIndex < currentSegment.getStart()
									 + currentSegment.getCount());
						 item.render(renderer, current);
						 // Process all segments which overlay this item.
						 while ((segment != null)
								 && (segment.getStart() <= itemIndex)
								 && (itemIndex < segment.getStart()
									 + segment.getCount())) {
							 segment
								 .render(renderer, items, newSegmentIndex == segmentIndex);
							 // See if there are any more segments for this item.
							 if (newSegmentIndex < segments.size() - 1) {
								 segment = (PageSegment) segments
									 .elementAt(++newSegmentIndex);
							 }
							 else {
								 segment = null;
							 } 
						 } 
					 } 
					 itemIndex++;
				 } 
				 // Update current scroll position based on state of content
				 // iterator after the scan
				 atBottom = ((item == null)
						 || ((itemIndex >= items.size()) && (item.top
								 + item.getHeight() <= scrollY + viewHeight
								 - bottomMargin)));

				 // Undo the effects of any scrolls on the graphics
				 if ((scrollY > 0) || (scrollX > 0)) {
					 renderer.translate(scrollX, scrollY);
				 } 
			 } 
		 }

		 // Draw the status bar last
		 if (statusText != statusMessages[1]) {
			 g.setColor(0xFFFFFF);
			 g.fillRect(0, height - statusBarHeight - bottomMargin, width,
					 statusBarHeight + bottomMargin);
			 if (statusText != null) {
				 g.setColor(0);
				 g.setStrokeStyle(Graphics.SOLID);
				 g.drawRect(0, height - statusBarHeight - bottomMargin, width
						 - 1, statusBarHeight - 1);
				 g.setColor(0xFF0000);
				 g.setFont(statusFont);
				 int percent = progressPercent;
				 String status = statusText;
				 // The bar fills inside a one-pixel border. With width 128 at 50%, that is 50 *
				 // 126 / 100 = 63 pixels. The text is drawn twice, white clipped to the filled
				 // part and red clipped to the rest.
				 int progress = percent * (width - 2) / 100;
				 g.fillRect(1, height - statusBarHeight - bottomMargin + 1,
						 progress, statusBarHeight - 2);
				 if (percent > 0) {
					 g.setColor(0xFFFFFF);
					 g.setClip(1, height - statusBarHeight - bottomMargin + 1,
							 progress, statusBarHeight - 2);
					 g.drawString(status, 2, height - statusBarHeight
							 - bottomMargin + 1, Graphics.TOP | Graphics.LEFT);
				 } 
				 if (percent < 100) {
					 g.setColor(0xFF0000);
					 g.setClip(1 + progress, height - statusBarHeight
							 - bottomMargin + 1, width - 2 - progress,
							 statusBarHeight - 2);
					 g.drawString(status, 2, height - statusBarHeight
							 - bottomMargin + 1, Graphics.TOP | Graphics.LEFT);
				 } 
			 } 
		 } 
	 } 

	 /*
	  * Paints the canvas, through the offscreen image if one is used.
	  */
	 protected void paint(Graphics graphicsContext) {
		 // Any Throwable, including OutOfMemoryError, is dropped here so paint never throws.
		 try {
			 if (offscreenGraphics == null) {
				 paintContent(graphicsContext);
			 }
			 else {
				 // The offscreen clip copies the screen clip so paintContent sees the same dirty
				 // area, for example a status-only repaint. The whole image is then copied to the
				 // screen.
				 offscreenGraphics.setClip(graphicsContext.getClipX(),
						 graphicsContext.getClipY(), graphicsContext
						 .getClipWidth(), graphicsContext
						 .getClipHeight());
				 paintContent(offscreenGraphics);
				 graphicsContext.drawImage(offscreenImage, 0, 0, Graphics.TOP
						 | Graphics.LEFT);
			 } 
		 }
		 catch (Throwable t) {
			 // Ignore
		 } 
	 } 

	 /** Gets the segment index into the segments array. */
	 private int currentSegmentIndex() {
		 // The search starts from the focused segment. It runs forward if that segment starts
		 // before itemIndex and backward otherwise. It returns the segment containing itemIndex,
		 // or else the first segment starting after it (the last segment if none does). An
		 // exception returns whatever index had been reached.
		 int segmentIndex = this.segmentIndex;
		 if ((segments != null) && (segments.size() > 0)
				 && (itemIndex < items.size())) {
			 try {
				 // Find the segment in the array which associates this
				 // item position, searching forward if the current segment
				 // starts before the item and backward otherwise.
				 boolean forward = (((PageSegment) segments
							 .elementAt(segmentIndex)).getStart() < itemIndex);
				 do {
					 PageSegment segment = (PageSegment) segments
						 .elementAt(segmentIndex);
					 int index = segment.getStart();
					 if (index == itemIndex) {
						 // We have the current segment
						 break;
					 } 
					 if (index < itemIndex) {
						 // This segment might be it if it overlaps the item
						 // Scan forward to see if the item is contained.
						 for (int i = 1; i < segment.getCount(); i++) {
							 index++;
							 if (index == itemIndex) {
								 return segmentIndex; // We have the correct segment
							 } 
						 } 

						 // If we are searching backward, the next segment is the
						 // relevant one.  Otherwise, keep searching forward.
						 if (!forward) {
							 // Going backward, this segment lies wholly before the item, so the
							 // one after it is the first at or past the item.
							 if (segmentIndex < segments.size() - 1) {
								 segmentIndex++;
							 } 
							 break;
						 }
						 else if (segmentIndex < segments.size() - 1) {
							 segmentIndex++;
						 }
						 else {
							 break;
						 } 
					 }
					 else if (!forward && (segmentIndex > 0)) {
						 segmentIndex--;
					 }
					 else {
						 break;
					 } 
				 } while (true);
			 }
			 catch (Exception e) {
				 // Ignore any issues -- we'll just use the wrong segment
			 } 
		 } 
		 return segmentIndex;
	 } 

	 /**
	  * Sets the status to the specified text and percent, or reports
	  * the specified error.
	  *
	  * @param text
	  *            The text of the status information.
	  * @param percent
	  *            The percent complete.
	  * @param t
	  *             The error to report or <tt>null</tt> for none.
	  */
	 void setStatus(String text, int percent, Throwable t) {
		 // statusText is compared by reference here and in paintContent. Callers must pass the
		 // statusMessages entries themselves. An equal string built elsewhere always counts as a
		 // change, and is never treated as "Done loading".
		 if ((progressPercent != percent) || (statusText != text)
				 || (t != null)) {
			 progressPercent = percent;
			 if (t != null) {
				 String message = t.getMessage();
				 if (message == null) {
					 if (t instanceof OutOfMemoryError) {
						 message = "Low memory, page truncated";
					 }
					 else if (t instanceof IOException) {
						 // An IOException without a message is reported as a connect failure only
						 // if nothing had loaded or no timeout is set. Otherwise no alert is
						 // shown, but the status still becomes "Done loading".
						 if ((percent == 0)
								 || (timeout == 0)) {
							 message = "Could not connect to server";
						 } 
					 }
					 else if (t instanceof NullPointerException) {
						 message = "Unknown error";
					 }
					 else {
						 message = t.toString();
					 } 
				 } 

				 // Display the message now if shown, else when next shown
				 if (message != null) {
					 // The alert is shown now if visible, else kept for showNotify, replacing any
					 // earlier undelivered message.
					 if (isShown()) {
						 errorAlert.setString(message);
						 display.setCurrent(errorAlert, this);
					 }
					 else {
						 pendingError = message;
					 } 
				 } 
				 statusText = statusMessages[1]; // Done loading
			 }
			 else {
				 statusText = text;
			 } 
			 // Only the status bar strip is repainted. Its clip starts at viewHeight, so
			 // paintContent skips the items.
			 repaint(0, viewHeight, width, statusBarHeight);
		 } 
	 } 

	 /* Ensure that the pending error alert gets displayed when shown. */
	 protected void showNotify() {
		 if (pendingError != null) {
			 errorAlert.setString(pendingError);
			 pendingError = null;
			 display.setCurrent(errorAlert, this);
		 }
	 } 

	 /**
	  * Returns the URL of the link nearest the top of the view,
	  * without its anchor.
	  *
	  * @return The URL or <tt>null</tt> if none.
	  */
	 public String getCurrentPageUrl() {
		 try {
			 if (items != null) {
				 // Go through each PageItem to locate the first link starting at
				 // a non-visible part of the screen.  Use the one immediately
				 // before it.
				 PageLink currentLink = null;
				 Enumeration itemEnum = items.elements();
				 while (itemEnum.hasMoreElements()) {
					 PageItem item = (PageItem) itemEnum.nextElement();
					 // A rule is a PageLink too, but with no image to show
					 if (item instanceof PageLink && ((PageLink) item).href != null) {
						 // Keeps the last link ending above the view. The first link reaching into
						 // the view replaces it if it starts inside the view or no earlier link
						 // exists.
						 if (item.top + item.getHeight() <= scrollY) {
							 currentLink = (PageLink) item;
						 }
						 else {
							 if ((currentLink == null)
									 || (item.top < scrollY + viewHeight)) {
								 currentLink = (PageLink) item;
							 } 
							 break;
						 } 
					 } 
				 } 
				 if (currentLink != null) {
					 String href = currentLink.href;
					 int anchorIndex = href.indexOf('#');
					 // Strip away the anchor, if there is one.
					 if (anchorIndex >= 0) {
						 href = href.substring(0, anchorIndex);
					 } 
					 return href;
				 }
				 else {
					 return null;
				 } 
			 }
			 else {
				 return null;
			 } 
		 }
		 catch (Exception e) {
			 return null;
		 } 
	 }

	 /**
	  * Sets the left command.
	  *
	  * @param command
	  *             The command or <tt>null</tt> for none.
	  */
	 public void setLeftCommand(Command command) {
		 leftCommand = command;
	 }

	 void addLeftCommand() {
		 if (leftCommand != null) {
			 addCommand(leftCommand);
		 } 
	 } 

	 /**
	  * Sets the right command.
	  *
	  * @param command
	  *            The command or <tt>null</tt> for none.
	  */
	 public void setRightCommand(Command command) {
		 rightCommand = command;
	 } 

	 void addRightCommand() {
		 if (rightCommand != null) {
			 addCommand(rightCommand);
		 } 
	 } 

	 /**
	  * Perform message formatting for substituting simple parameterized
	  * messages.
	  */
	 public final String formatMessage(String message, String param) {
		 // Locate the substitution key ("{0}")
		 int index = message.indexOf("{0}");
		 // message must contain "{0}", and only the first one is replaced: "Loading {0}" with "a"
		 // gives "Loading a".
		 return message.substring(0, index) + param
			 + message.substring(index + 3, message.length());
	 } 

	 /**
	  * Determines if https is supported on this device.
	  *
	  * @return <tt>true</tt> if an https URL was provided and either the
	  *         device supports MIDP 2.0 or opening the connection did not
	  *         fail with a ConnectionNotFoundException.
	  */
	 public boolean isHttpsSupported() {
		 if ((httpsUrl != null) && httpsUrl.startsWith("https")) {
			 // https is expected to work on MIDP 2.0
			 if (midp2) {
				 return true;
			 }

			 // Try to open an HTTPS connection as a final verification step
			 try {
				 Connection con = null;
				 try {
					 // Without MIDP 2.0, only ConnectionNotFoundException counts as unsupported.
					 // Any other failure, including one from close, reports support.
					 con = Connector.open(httpsUrl);
				 }
				 catch (ConnectionNotFoundException cnfe) {
					 return false;
				 }
				 finally {
					 if (con != null) {
						 con.close();
					 } 
				 } 
				 return true;
			 }
			 catch (Exception e) {
				 return true;
			 } 
		 } 
		 return false;
	 } 
 }
