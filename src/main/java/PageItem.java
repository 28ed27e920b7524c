/**
 * An item of a page, placed at its position on the page by the PageLoader.
 */
public abstract class PageItem {
	/** The X-position of the item on the page. */
	int left;

	/** The Y-position of the item on the page. */
	int top;

	/** The width of the item. */
	int width;

	/** The height of the item. */
	int height;

	/**
	 * Creates an item.
	 *
	 * @param left The X-position.
	 * @param top The Y-position.
	 * @param width The width.
	 * @param height The height.
	 */
	PageItem(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/** Gets the width of the item. */
	int getWidth() {
		return width;
	}

	/** Gets the height of the item. */
	int getHeight() {
		return height;
	}

	/**
	 * Draws the item.
	 *
	 * @param renderer The renderer to draw with.
	 * @param current Whether the item belongs to the focused segment.
	 */
	abstract void render(ItemRenderer renderer, boolean current);
}
