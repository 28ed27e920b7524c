import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A run of adjacent PageItems that the canvas focuses and activates
 * as one: a link, a form control or a named table row.
 */
public abstract class PageSegment {
	/** The command that accepts an edit on the screens of the segments. */
	static final Command okCommand = new Command("OK", Command.OK, 1);

	/** The command that drops an edit on the screens of the segments. */
	static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

	/** The index of the first item of the segment, or -1. */
	int start = -1;

	/** The number of items in the segment. */
	int count = 0;

	/** Gets the index of the first item. */
	int getStart() {
		return start;
	}

	/** Gets the number of items. */
	int getCount() {
		return count;
	}

	/** Adds the item at the given index, the first one setting the start. */
	void addCount(int index) {
		if (count++ == 0) {
			start = index;
		}
	}

	/**
	 * Sets the scale of the image of this segment.
	 *
	 * @param scale The relative integer scale (where 100 means no scale).
	 */
	void setScale(int scale) {
	}

	/**
	 * Activates the segment once the user has selected it.
	 *
	 * @param canvas The canvas for this segment.
	 * @param display The display used to show screens.
	 * @param displayable The displayable to return to.
	 * @param offsetX The click X-position within the item, or 0.
	 * @param offsetY The click Y-position within the item, or 0.
	 * @param absolute Whether the segment was activated by a pointer press.
	 */
	abstract void activate(PageCanvas canvas, Display display,
			Displayable displayable, int offsetX, int offsetY, boolean absolute);

	/**
	 * Draws a frame around each item of the segment when it is focused.
	 *
	 * @param renderer The renderer to draw with.
	 * @param items The items of the page.
	 * @param focused Whether this is the focused segment.
	 */
	void render(ItemRenderer renderer, Vector items, boolean focused) {
		if (focused) {
			Graphics g = renderer.graphics;
			g.setColor(0x0000CC);
			for (int i = getStart(); i < getStart() + getCount(); i++) {
				PageItem item = (PageItem) items.elementAt(i);
				g.drawRect(item.left - 1, item.top - 1, item.getWidth() + 1,
						item.getHeight() + 1);
			}
		}
	}
}
