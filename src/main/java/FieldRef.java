import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The segment of a check box or radio button.
 */
public class FieldRef extends PageSegment {
	/** The check box or radio button. */
	private CheckItem item;

	/**
	 * Creates the segment of a check box or radio button.
	 *
	 * @param item The check box or radio button.
	 * @param index The index of its box among the page items.
	 */
	FieldRef(CheckItem item, int index) {
		this.item = item;
		addCount(index);
	}

	/** Toggles the check box, or selects the radio button. */
	void activate(PageCanvas canvas, Display display, Displayable displayable,
			int offsetX, int offsetY, boolean absolute) {
		item.toggle();
	}
}
