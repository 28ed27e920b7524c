import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A row of a table, with its column widths; the rows of a table are
 * chained, and a named row is a segment that the canvas can focus.
 */
public class TableItem extends PageSegment {
	/** The first row of the table, or <tt>null</tt> for the first row itself. */
	private TableItem table;

	/** The name of the row, or <tt>null</tt>. */
	private String name;

	/** The alignment of the row. */
	private byte align;

	/** The widths of the columns, or <tt>null</tt>. */
	private int[] widths;

	/** The next row of the table, or <tt>null</tt>. */
	TableItem next;

	/**
	 * Creates a row.
	 *
	 * @param table The first row of the table, or <tt>null</tt>.
	 * @param name The name of the row, or <tt>null</tt>.
	 * @param align The alignment of the row.
	 * @param widths The widths of the columns, or <tt>null</tt>.
	 */
	TableItem(TableItem table, String name, byte align, int[] widths) {
		this.table = table;
		this.name = name;
		this.align = align;
		this.widths = widths;
	}

	/**
	 * Sets the index of the row's first item.
	 *
	 * @param index The index among the page items.
	 */
	void setStart(int index) {
		start = index;
		count = 1;
	}

	/** Scrolls to the anchor of the row's name. */
	void activate(PageCanvas canvas, Display display, Displayable displayable,
			int offsetX, int offsetY, boolean absolute) {
		canvas.scrollToAnchor(name);
	}
}
