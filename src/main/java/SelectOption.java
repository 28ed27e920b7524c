/**
 * An option of a select.
 */
public class SelectOption {
	/** The select of the option. */
	private SelectItem select;

	/** The label shown. */
	private String label;

	/** The value sent when selected. */
	final String value;

	/** Whether the option is selected. */
	boolean selected;

	/** Whether the page gave it selected. */
	private boolean initialSelected;

	/**
	 * Creates an option.
	 *
	 * @param select The select.
	 * @param label The label.
	 * @param value The value.
	 * @param selected Whether the page gives it selected.
	 */
	SelectOption(SelectItem select, String label, String value, boolean selected) {
		this.select = select;
		this.label = label;
		this.value = value;
		this.selected = selected;
		initialSelected = selected;
	}

	/** Gets the label. */
	String getLabel() {
		return label;
	}

	/** Selects the option, clearing the others of a single select. */
	void select() {
		if (!select.multiple) {
			for (int i = 0; i < select.options.size(); i++) {
				((SelectOption) select.options.elementAt(i)).selected = false;
			}
		}
		selected = true;
	}

	/** Restores the state that the page gave. */
	void reset() {
		selected = initialSelected;
	}
}
