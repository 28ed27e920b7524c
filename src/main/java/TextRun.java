import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A run of text in one font on one line.
 */
public class TextRun extends PageItem {
	/** The text of the run. */
	private String text;

	/** The font of the run. */
	private Font font;

	/** The style flags: 1 inside a link, 2 emphasis, 4 emphasis inside a link. */
	private int style;

	/**
	 * Creates a run of text.
	 *
	 * @param text The text.
	 * @param left The X-position.
	 * @param top The Y-position.
	 * @param font The font.
	 * @param style The style flags.
	 */
	TextRun(String text, int left, int top, Font font, int style) {
		super(left, top, font.stringWidth(text), font.getHeight());
		this.text = text;
		this.font = font;
		this.style = style;
	}

	/** Draws the text; the runs of the focused link are drawn inverted. */
	void render(ItemRenderer renderer, boolean current) {
		Graphics g = renderer.graphics;
		int color = 0;
		if ((style & 4) != 0) {
			color = 0x990099;
		}
		else if ((style & 2) != 0) {
			color = 0xCC0000;
		}
		else if ((style & 1) != 0) {
			color = 0x0000CC;
		}
		if (current) {
			g.setColor(color);
			g.fillRect(left, top, width, height);
			color = 0xFFFFFF;
		}
		g.setColor(color);
		g.setFont(font);
		g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
	}
}
