import java.util.Vector;

/**
 * A select of a form, with its options.
 */
public class SelectItem {
	/** The name of the select. */
	final String name;

	/** Whether several options may be selected. */
	final boolean multiple;

	/** The options, in the order of the page. */
	Vector options = new Vector();

	/**
	 * Creates a select.
	 *
	 * @param name The name.
	 * @param multiple Whether several options may be selected.
	 */
	SelectItem(String name, boolean multiple) {
		this.name = name;
		this.multiple = multiple;
	}

	/**
	 * Gets the chosen options: those selected, or the first one of a
	 * single select where none is.
	 */
	Vector getChoice() {
		Vector choice = new Vector();
		for (int i = 0; i < options.size(); i++) {
			SelectOption option = (SelectOption) options.elementAt(i);
			if (option.selected) {
				choice.addElement(option);
			}
		}
		if (choice.isEmpty() && !multiple && !options.isEmpty()) {
			choice.addElement(options.elementAt(0));
		}
		return choice;
	}

	/** Restores the options that the page gave. */
	void reset() {
		for (int i = 0; i < options.size(); i++) {
			((SelectOption) options.elementAt(i)).reset();
		}
	}
}
