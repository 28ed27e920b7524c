import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image of a page, or a horizontal rule.
 */
public class PageLink extends PageItem {
	/** The key of the image, "src#w,h", or <tt>null</tt> for a rule. */
	String href;

	/** The images of the page, filled as they are loaded. */
	private Hashtable images;

	/** A flag which is <tt>true</tt> for a rule. */
	private boolean rule;

	/**
	 * Creates an image or a rule.
	 *
	 * @param images The images of the page, or <tt>null</tt>.
	 * @param href The key of the image.
	 * @param left The X-position.
	 * @param top The Y-position.
	 * @param width The width.
	 * @param height The height.
	 * @param rule Whether this is a rule.
	 */
	PageLink(Hashtable images, String href, int left, int top, int width,
			int height, boolean rule) {
		super(left, top, width, height);
		this.images = images;
		this.href = href;
		this.rule = rule;
	}

	/** Draws the rule, the image once loaded, or a frame until then. */
	void render(ItemRenderer renderer, boolean current) {
		Graphics g = renderer.graphics;
		Image image = (images == null || href == null) ? null
				: (Image) images.get(href);
		if (rule) {
			g.setColor(0x808080);
			g.fillRect(left, top, width, height);
		}
		else if (image != null) {
			g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
		}
		else {
			g.setColor(0xC0C0C0);
			g.drawRect(left, top, width - 1, height - 1);
		}
	}
}
