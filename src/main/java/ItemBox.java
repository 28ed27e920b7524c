import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The box of a form control on the page: a check box, radio button,
 * select or text field, drawn with its current state or value.
 */
public class ItemBox extends PageItem {
	/** The CheckItem, RadioItem, SelectItem or TextInput shown. */
	private Object control;

	/** The TextField constraints of a text field. */
	private int flags;

	/** The font of a text field, or <tt>null</tt>. */
	private Font font;

	/**
	 * Creates the box of a control.
	 *
	 * @param control The control.
	 * @param left The X-position.
	 * @param top The Y-position.
	 * @param width The width.
	 * @param height The height.
	 * @param flags The TextField constraints of a text field.
	 * @param font The font of a text field, or <tt>null</tt>.
	 */
	ItemBox(Object control, int left, int top, int width, int height,
			int flags, Font font) {
		super(left, top, width, height);
		this.control = control;
		this.flags = flags;
		this.font = font;
	}

	/** Draws the box with the state or value of the control. */
	void render(ItemRenderer renderer, boolean current) {
		Graphics g = renderer.graphics;
		g.setColor(0xFFFFFF);
		g.fillRect(left, top, width, height);
		g.setColor(0);
		if (control instanceof RadioItem) {
			g.drawArc(left, top, width - 1, height - 1, 0, 360);
			if (((RadioItem) control).checked) {
				g.fillArc(left + 3, top + 3, width - 6, height - 6, 0, 360);
			}
			return;
		}
		g.drawRect(left, top, width - 1, height - 1);
		if (control instanceof CheckItem) {
			if (((CheckItem) control).checked) {
				g.drawLine(left + 2, top + 2, left + width - 3, top + height - 3);
				g.drawLine(left + 2, top + height - 3, left + width - 3, top + 2);
			}
			return;
		}
		String text;
		if (control instanceof SelectItem) {
			StringBuffer buffer = new StringBuffer();
			Vector choice = ((SelectItem) control).getChoice();
			for (int i = 0; i < choice.size(); i++) {
				buffer.append(i > 0 ? ", " : "").append(
						((SelectOption) choice.elementAt(i)).getLabel());
			}
			text = buffer.toString();
			g.fillTriangle(left + width - height + 2, top + 3, left + width - 3,
					top + 3, left + width - height / 2, top + height - 3);
		}
		else {
			text = ((TextInput) control).getValue();
			if (text != null && (flags & TextField.PASSWORD) != 0) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < text.length(); i++) {
					buffer.append('*');
				}
				text = buffer.toString();
			}
		}
		if (text != null) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.clipRect(left + 1, top + 1, width - 2, height - 2);
			g.setFont(font != null ? font : Font.getDefaultFont());
			g.drawString(text, left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
