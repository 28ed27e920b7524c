import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Represents a link to be highlighted.
 */
public class LinkSegment extends PageSegment {
	/** The HREF associated with this link. */
	private String href;

	/** The location for this link. */
	private int segmentStart = -1;

	/** The segmentCount or number of adjacent PageItems in the link. */
	private int segmentCount = 0;

	/** The image scale, if any. */
	private int scale = 100;

	/** A flag which is <tt>true</tt> if the click position is appended to the link. */
	boolean hasParams = false;

	/**
	 * Create a LinkSegment for the specified hypertext reference.
	 *
	 * @param href The HREF.
	 */
	LinkSegment(String href) {
		this.href = href;
	}

	/**
	 * Sets the scale for this link segment.
	 * Used for sending (x,y) coordinates for image maps.
	 *
	 * @param scale The relative integer scale (where 100 means no scale).
	 */
	void setScale(int scale) {
		this.scale = scale;
	}

	/**
	 * Activate the link/image map once a user has
	 * selected it by clicking on it or pressing the
	 * select key.
	 *
	 * @param canvas The canvas for this link.
	 * @param display The display used to post alerts.
	 * @param displayable The displayable with this link.
	 * @param offsetX The click X-position (or 0 if no X-position is available).
	 * @param offsetY The click Y-position (or 0 if no Y-position is available).
	 * @param absolute Whether the link was activated by a pointer press.
	 */
	void activate(PageCanvas canvas, Display display,
			Displayable displayable, int offsetX, int offsetY,
			boolean absolute) {
		// Set the referrer to the current URL.
		canvas.setReferrer();
		if (hasParams) {
			// The click point, scaled back by the image scale, is appended as "?x,y": offsets
			// 50,30 at scale 200 give "?25,15". scale must not be 0. Key activation passes 0,0.
			canvas.load(new StringBuffer().append(href).append('?')
					.append(offsetX * 100 / scale).append(',').append(
						offsetY * 100 / scale).toString());
		}
		else {
			canvas.load(href);
		}
	}

	/** Gets the start for this link. */
	int getStart() {
		return segmentStart;
	}

	/** Gets the number of PageElements for this link. */
	int getCount() {
		return segmentCount;
	}

	/** Increments the number of items for this link. */
	void addCount(int index) {
		// Only the first call sets the start; later indices only add to the count, so a link's
		// items must be added contiguously and in order. getStart is -1 until then.
		if (segmentCount++ == 0) {
			// Initialize the link start point
			segmentStart = index;
		}
	}
}
