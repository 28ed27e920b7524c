import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

/**
 * The segment of a select, chosen from a List of its options.
 */
public class SelectRef extends PageSegment implements CommandListener {
	/** The select. */
	private SelectItem select;

	/** The font of the page, used for the options. */
	private Font font;

	/** The list being shown. */
	private List list;

	/** The display showing the list. */
	private Display display;

	/** The displayable to return to. */
	private Displayable displayable;

	/**
	 * Creates the segment of a select.
	 *
	 * @param select The select.
	 * @param index The index of its box among the page items.
	 * @param font The font of the page.
	 */
	SelectRef(SelectItem select, int index, Font font) {
		this.select = select;
		this.font = font;
		addCount(index);
	}

	/** Shows the options: exclusive, or multiple with OK. */
	void activate(PageCanvas canvas, Display display, Displayable displayable,
			int offsetX, int offsetY, boolean absolute) {
		this.display = display;
		this.displayable = displayable;
		list = new List(select.name, select.multiple ? Choice.MULTIPLE
				: Choice.IMPLICIT);
		for (int i = 0; i < select.options.size(); i++) {
			SelectOption option = (SelectOption) select.options.elementAt(i);
			list.append(option.getLabel(), null);
			list.setFont(i, font);
			list.setSelectedIndex(i, option.selected);
		}
		if (select.multiple) {
			list.addCommand(okCommand);
		}
		list.addCommand(cancelCommand);
		list.setCommandListener(this);
		display.setCurrent(list);
	}

	/** Takes the choice and returns to the page. */
	public void commandAction(Command command, Displayable screen) {
		if (command == List.SELECT_COMMAND) {
			((SelectOption) select.options.elementAt(list.getSelectedIndex())).select();
		}
		else if (command == okCommand) {
			for (int i = 0; i < list.size(); i++) {
				((SelectOption) select.options.elementAt(i)).selected = list.isSelected(i);
			}
		}
		display.setCurrent(displayable);
	}
}
