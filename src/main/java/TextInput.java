/**
 * A named value of a form: a text field, a text area, a hidden field,
 * or the value of a button.
 */
public class TextInput {
	/** The name of the input. */
	final String name;

	/** The current value. */
	String value;

	/** The value that the page gave. */
	private String initialValue;

	/** Whether the input is always sent, or only with its own button. */
	final boolean sent;

	/**
	 * Creates an input.
	 *
	 * @param name The name.
	 * @param value The value that the page gave.
	 * @param sent <tt>true</tt> if always sent with the form.
	 */
	TextInput(String name, String value, boolean sent) {
		this.name = name;
		this.sent = sent;
		setValue(value);
	}

	/** Gets the current value. */
	String getValue() {
		return value;
	}

	/** Sets the value that the page gives. */
	void setValue(String value) {
		this.value = value;
		initialValue = value;
	}

	/** Restores the value that the page gave. */
	void reset() {
		value = initialValue;
	}
}
