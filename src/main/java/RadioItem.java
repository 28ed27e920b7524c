/**
 * A radio button of a form: selecting it clears the others of its name.
 */
public class RadioItem extends CheckItem {
	/** The form of the button, or <tt>null</tt>. */
	private FormItem form;

	/**
	 * Creates a radio button.
	 *
	 * @param form The form, or <tt>null</tt>.
	 * @param name The name of its group.
	 * @param value The value sent when selected.
	 * @param checked Whether the page gives it selected.
	 */
	RadioItem(FormItem form, String name, String value, boolean checked) {
		super(name, value, checked);
		this.form = form;
	}

	/** Selects this button and clears the others of its name in its form. */
	void toggle() {
		if (form != null) {
			for (int i = 0; i < form.children.size(); i++) {
				Object child = form.children.elementAt(i);
				if (child instanceof RadioItem && name != null
						&& name.equals(((RadioItem) child).name)) {
					((RadioItem) child).checked = false;
				}
			}
		}
		checked = true;
	}
}
