/*
 * Checks MarkupTag.parse field by field, that RichTextView repeats an open colour tag at the start
 * of each wrapped line and closes it before later text, and that Game.paint shows the log and a
 * message in colour. Colour is measured by counting strongly tinted pixels on a 240×320 image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.MidletRunner;

/** Coloured text: the markup tags, their wrapping, and the log and messages drawn in colour. */
@RunWith(MidletRunner.class)
public class TextTest {
	// Pixels in rows top..bottom whose colour is mostly the given channel (0 red, 1 green); text is
	// drawn smoothed, so its shades vary.
	private static int count(Image image, int channel, int top, int bottom) {
		int[] pixels = new int[240 * (bottom - top)];
		image.getRGB(pixels, 0, 240, 0, top, 240, bottom - top);
		int n = 0;
		for (int i = 0; i < pixels.length; i++) {
			// Channel 0 reads red (shift 16) against green; channel 1 reads green (shift 8)
			// against red; blue must be low in both.
			int main = pixels[i] >> (16 - channel * 8) & 0xff, other = pixels[i] >> (8 + channel * 8) & 0xff, blue = pixels[i] & 0xff;
			// Thresholds allow for smoothed edges: 0xd02010 counts as red, 0x806060 does not.
			if (main >= 0xc0 && other < 0x60 && blue < 0x60) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void markupTagsParseTheirFields() {
		MarkupTag colour = MarkupTag.parse("C=ff8000,-1,1");
		assertEquals(1, colour.kind);
		assertEquals(0xff8000, colour.colorValue);
		assertEquals(-1, colour.outlineColor);
		assertEquals(1, colour.outlineType);
		assertEquals(0xffffff, MarkupTag.parse("c=,20").colorValue);
		assertEquals(0, MarkupTag.parse("/c").kind);
		assertEquals(3, MarkupTag.parse("i=3").numberValue);
		// Refused: no '=', four fields, text after a close tag, and an unknown letter.
		assertNull(MarkupTag.parse("c"));
		assertNull(MarkupTag.parse("c=1,2,3,4"));
		assertNull(MarkupTag.parse("/cx"));
		assertNull(MarkupTag.parse("x=1"));
	}

	@Test
	public void aColourCarriesOntoTheNextLineUntilItCloses() {
		RichTextView view = new RichTextView("<c=ff0000>红色的文字很长很长很长很长很长很长很长很长很长很长很长</c>白", 100, 200, 1, 0, KeyState.smallFont);
		assertTrue(view.lines.size() > 1);
		Vector second = (Vector) view.lines.elementAt(1);
		assertEquals(0xff0000, ((MarkupTag) second.elementAt(0)).colorValue);
		Vector last = (Vector) view.lines.lastElement();
		assertEquals("白", last.lastElement());
		assertEquals(0, ((MarkupTag) last.elementAt(last.size() - 2)).colorValue);
		// A trailing '<' with nothing after it stays part of the text.
		last = (Vector) new RichTextView("生命<", 100, 200, 1, 0, KeyState.smallFont).lines.lastElement();
		assertEquals("生命<", last.lastElement());
	}

	@Test
	public void logAndMessagesAreDrawnInTheirColours() throws Exception {
		Game g = Scene.fresh(0);
		Image image = Image.createImage(240, 320);
		g.log.removeAllElements();
		g.paint(image.getGraphics());
		// Before anything is logged, rows 250-300 hold no green and rows 140-160 no red, so the
		// later counts come from the new log line and message.
		assertEquals(0, count(image, 1, 250, 300));
		assertEquals(0, count(image, 0, 140, 160));
		g.addLog("<c=00ff00,00ff00,1>得到了金币</c>");
		g.showMessage("等级提升为2", 0);
		g.paint(image.getGraphics());
		assertTrue(count(image, 1, 250, 300) > 20);
		assertTrue(count(image, 0, 140, 160) > 20);
	}
}
