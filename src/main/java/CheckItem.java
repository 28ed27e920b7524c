/**
 * A check box of a form.
 */
public class CheckItem {
	/** The name of the check box. */
	final String name;

	/** The value sent when checked. */
	final String value;

	/** Whether the box is checked. */
	boolean checked;

	/** Whether the page gave it checked. */
	private boolean initialChecked;

	/**
	 * Creates a check box.
	 *
	 * @param name The name.
	 * @param value The value sent when checked.
	 * @param checked Whether the page gives it checked.
	 */
	CheckItem(String name, String value, boolean checked) {
		this.name = name;
		this.value = value;
		this.checked = checked;
		initialChecked = checked;
	}

	/** Checks or unchecks the box. */
	void toggle() {
		checked = !checked;
	}

	/** Restores the state that the page gave. */
	void reset() {
		checked = initialChecked;
	}
}
