import java.util.Vector;

/**
 * A form of a page, holding its controls and sending them.
 */
public class FormItem {
	/** The URL that the form is sent to. */
	private String action;

	/** Whether the form is sent by POST rather than GET. */
	private boolean post;

	/** The name of the form. */
	private String name;

	/** The target of the form. */
	private String target;

	/** The controls: TextInput, CheckItem, RadioItem and SelectItem. */
	Vector children = new Vector();

	/**
	 * Creates a form.
	 *
	 * @param action The URL that the form is sent to.
	 * @param post Whether the form is sent by POST.
	 * @param name The name of the form.
	 * @param target The target of the form.
	 */
	FormItem(String action, boolean post, String name, String target) {
		this.action = action;
		this.post = post;
		this.name = name;
		this.target = target;
	}

	/** Adds a control to the form. */
	void addChild(Object child) {
		children.addElement(child);
	}

	/** Restores the values that the page gave. */
	void reset() {
		for (int i = 0; i < children.size(); i++) {
			Object child = children.elementAt(i);
			if (child instanceof TextInput) {
				((TextInput) child).reset();
			}
			else if (child instanceof CheckItem) {
				((CheckItem) child).reset();
			}
			else {
				((SelectItem) child).reset();
			}
		}
	}

	/**
	 * Sends the name/value pairs of the form's controls, with those of
	 * the pressed control.
	 *
	 * @param canvas The canvas that loads the answer.
	 * @param control The pressed control.
	 */
	void submit(PageCanvas canvas, FormControl control) {
		Vector params = new Vector();
		for (int i = 0; i < children.size(); i++) {
			Object child = children.elementAt(i);
			if (child instanceof TextInput) {
				TextInput input = (TextInput) child;
				if ((input.sent || input == control.input || input == control.yInput)
						&& input.name != null && input.value != null) {
					params.addElement(new LinkParam(input.name, input.value));
				}
			}
			else if (child instanceof CheckItem) {
				CheckItem item = (CheckItem) child;
				if (item.checked && item.name != null) {
					params.addElement(new LinkParam(item.name, item.value));
				}
			}
			else {
				SelectItem select = (SelectItem) child;
				Vector choice = select.getChoice();
				for (int k = 0; k < choice.size() && select.name != null; k++) {
					params.addElement(new LinkParam(select.name,
							((SelectOption) choice.elementAt(k)).value));
				}
			}
		}
		LinkParam[] array = new LinkParam[params.size()];
		params.copyInto(array);
		canvas.setReferrer();
		canvas.startLoad(action, name, target, array, post ? "POST" : "GET");
	}
}
