import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A button of a form: a submit button or form link with its own value,
 * an image input that sends the point pressed, or a reset button.
 */
public class FormControl extends PageSegment {
	/** The form, or <tt>null</tt>. */
	private FormItem form;

	/** The button's own value, or the x of an image input; <tt>null</tt> to reset. */
	final TextInput input;

	/** The y of an image input, or <tt>null</tt>. */
	final TextInput yInput;

	/** The image scale (where 100 means no scale). */
	private int scale = 100;

	/**
	 * Creates a button.
	 *
	 * @param form The form, or <tt>null</tt>.
	 * @param input The button's value, or <tt>null</tt> for a reset button.
	 * @param yInput The y of an image input, or <tt>null</tt>.
	 */
	FormControl(FormItem form, TextInput input, TextInput yInput) {
		this.form = form;
		this.input = input;
		this.yInput = yInput;
	}

	/** Sets the image scale, used for the point of an image input. */
	void setScale(int scale) {
		this.scale = scale;
	}

	/** Sends or resets the form. */
	void activate(PageCanvas canvas, Display display, Displayable displayable,
			int offsetX, int offsetY, boolean absolute) {
		if (form == null) {
			return;
		}
		if (input == null) {
			form.reset();
			return;
		}
		if (yInput != null) {
			input.setValue(String.valueOf(offsetX * 100 / scale));
			yInput.setValue(String.valueOf(offsetY * 100 / scale));
		}
		form.submit(canvas, this);
	}
}
