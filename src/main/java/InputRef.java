import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The segment of a text field or text area, edited in a TextBox.
 */
public class InputRef extends PageSegment implements CommandListener {
	/** The input edited. */
	private TextInput input;

	/** The maximum length, or -1 for none. */
	private int maxLength;

	/** The TextField constraints, such as PASSWORD. */
	private int flags;

	/** The box being edited. */
	private TextBox box;

	/** The display showing the box. */
	private Display display;

	/** The displayable to return to. */
	private Displayable displayable;

	/**
	 * Creates the segment of a text field.
	 *
	 * @param input The input.
	 * @param index The index of its box among the page items.
	 * @param maxLength The maximum length, or -1.
	 * @param flags The TextField constraints.
	 */
	InputRef(TextInput input, int index, int maxLength, int flags) {
		this.input = input;
		this.maxLength = maxLength;
		this.flags = flags;
		addCount(index);
	}

	/** Opens a TextBox on the value. */
	void activate(PageCanvas canvas, Display display, Displayable displayable,
			int offsetX, int offsetY, boolean absolute) {
		this.display = display;
		this.displayable = displayable;
		String value = (input.value == null) ? "" : input.value;
		int size = (maxLength > 0) ? maxLength : 1024;
		box = new TextBox(input.name, value, Math.max(size, value.length()), flags);
		box.addCommand(okCommand);
		box.addCommand(cancelCommand);
		box.setCommandListener(this);
		display.setCurrent(box);
	}

	/** Keeps the edited value on OK and returns to the page. */
	public void commandAction(Command command, Displayable screen) {
		if (command == okCommand) {
			input.value = box.getString();
		}
		display.setCurrent(displayable);
	}
}
