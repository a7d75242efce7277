/*
 * Holds one line of menu text and draws it clipped to a fixed width, scrolling it sideways when
 * the text is wider than that width.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuItem {
	public String text;
	public int scrollOffset;
	private int width;
	private int scrollStep;
	public boolean scrolling;
	
	public MenuItem(String label, int w, int h) {
		text = label;
		scrollOffset = 0;
		width = w;
		scrollStep = 2;
		scrolling = false;
	}

	public final void drawScrolling(Graphics g, int x, int y, int mainColor, int outlineColor, byte outlineType) {
		if (text == null) {
			return;
		}
		Font font = g.getFont();
		g.setClip(x, y, width, font.getHeight());
		int strWidth = font.stringWidth(text);
		if (strWidth <= width) {
			ImageUtil.drawOutlinedString(g, text, x, y, mainColor, outlineColor, outlineType);

		} else {
			// pos is scrollOffset times a step of 2 pixels. Once the text has scrolled fully out,
			// scrollOffset is reset to a negative value so that it re-enters from the right; a
			// width of 60 gives -(30 + 1) = -31, which places it at x + 62 on the next draw.
			int pos = scrollOffset * scrollStep;
			if (pos >= strWidth) {
				scrollOffset = -(width / scrollStep + 1);
			}
			ImageUtil.drawOutlinedString(g, text, x - pos, y, mainColor, outlineColor, outlineType);
		}
	}
}
