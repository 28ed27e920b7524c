import javax.microedition.lcdui.Graphics;

/**
 * Draws the items of a page on the canvas's graphics.
 */
public class ItemRenderer {
	/** The graphics to draw on. */
	final Graphics graphics;

	/**
	 * Creates a renderer.
	 *
	 * @param graphics The graphics to draw on.
	 */
	ItemRenderer(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Moves the origin of the graphics.
	 *
	 * @param dx The horizontal move.
	 * @param dy The vertical move.
	 */
	void translate(int dx, int dy) {
		graphics.translate(dx, dy);
	}
}
