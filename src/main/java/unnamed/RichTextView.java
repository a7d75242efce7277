/*
 * Breaks marked-up text into width-limited lines and draws them, optionally scrolling the block
 * upward and animating inline icons. wrapText turns the text into a Vector of lines; each line is
 * a Vector that starts with the format tag in force, followed by text runs and tags in order.
 * paint walks those lines from firstLine, applies format tags to the runs after them and draws
 * icon tags as animated frames from the smileys ActionFile. scroll moves the vertical offset that
 * paint uses, and centerText uses contentWidth from the last wrap to center a one-line view.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RichTextView {
	private Font font;

	/**
	 * Each element is a Vector of MarkupTag and String items; wrapText replaces the whole Vector
	 * on every call.
	 */
	public Vector lines; // 分行的文字

	public int width, height; // 显示的宽度,高度

	public int lineHeight; //行高

	/**
	 * Set from the running line width when wrapping ends, or to width when that is zero;
	 * centerText relies on it.
	 */
	public int contentWidth; // 内容宽度

	public int visibleLines; // 显示的行数 

	private int centerOffset; // 左右居中时左右相距距离

	private int scrollY; // 滚动值 

	private int scrollStep; // 滚动步长 

	/**
	 * Index of the first line that paint draws; paint skips indices outside the lines Vector.
	 */
	public int firstLine; // 第一行 

	public boolean visible; //是否显示

	private boolean scrolling; // 是否滚动

	/**
	 * True only for the scroll call that sent the offset back to the bottom.
	 */
	public boolean wrapped;

	private MarkupTag rootTag; //默认格式

	private ActionFile smileys; //表情动画

	/**
	 * Horizontal space one icon takes; it stays zero unless the icon constructor gets a non-null
	 * ActionFile.
	 */
	private int smileyWidth;

	/**
	 * Shows every line. Scrolling is turned on, starting at the given offset, only when the
	 * wrapped text is taller than height; otherwise scrollY stays 0 and scroll changes nothing.
	 */
	public RichTextView(String text, int width, int height, int scrollStep, int scrollY, Font font) {
		this.width = width;
		this.font = font;

		wrapText(text); // 分行

		this.lineHeight = this.font.getHeight();
		this.visibleLines = lines.size();

		this.height = height;
		this.scrollStep = scrollStep;
		this.scrollY = 0;

		if (this.lines.size() * this.lineHeight > this.height) {
			this.scrolling = true;
			this.scrollY = scrollY;
		}
	}

	/**
	 * One visible line in a fixed 240-pixel width, with no icons because smileys stays null.
	 */
	public RichTextView(String text, int maxLines, int scrollStep, Font font, int lineHeight) {
		this.lineHeight = lineHeight;
		this.visibleLines = 1;
		this.width = 240;
		this.height = this.lineHeight * this.visibleLines;
		this.font = font;

		wrapText(text);
	}

	/**
	 * Two visible lines. Icons take 16 pixels each when an ActionFile is given and are dropped
	 * from the text otherwise.
	 */
	public RichTextView(String text, int centerOffset, int maxLines, Font font, int lineHeight, ActionFile smileys, int width) {
		this.lineHeight = lineHeight;
		this.visibleLines = 2;
		this.width = width;
		this.centerOffset = centerOffset;
		this.height = this.lineHeight * this.visibleLines;

		this.smileys = smileys;
		this.font = font;
		if (this.smileys != null)
			this.smileyWidth = 16;

		wrapText(text);
	}

	/**
	 * Scans the characters once, measuring them with the font, and starts a new line on '\n' or
	 * when the next character or icon would pass width. Open formats carry across lines because
	 * each new line is seeded with the top of the tag stack. A character or icon that did not fit
	 * is held in overflow and placed first on the next line.
	 */
	public final void wrapText(String text) {
		Stack tagStack = new Stack();
		if (rootTag == null) {
			rootTag = new MarkupTag();
		}
		// The root default format stays at the bottom of the stack, since close tags never pop the
		// last entry.
		tagStack.push(rootTag);

		lines = new Vector();
		boolean newLine = true;

		MarkupTag tag = null;
		int lineWidth = 0;
		Vector currentLine = null;
		Object overflow = null;
		StringBuffer currentText = null;
		int i = 0;
		while (i< text.length()) {
			if (newLine) {
				newLine = false;
				currentLine = new Vector();
				currentLine.addElement(tagStack.peek());

				lineWidth = 0;
				currentText = new StringBuffer();
				// A carried character starts the new run; a carried icon is kept only when smileys
				// are set.
				if (overflow != null) {
					if (overflow instanceof Character) {
						Character ch = (Character) overflow;
						currentText.append(ch.charValue());
					}
					else if (overflow instanceof MarkupTag) {
						tag = (MarkupTag) overflow;
						if (tag.kind == 2) {
							if (smileys != null) {
								currentLine.addElement(tag);
								lineWidth += smileyWidth;
							}
						}
					}
					overflow = null;
				}

				lines.addElement(currentLine);
			}


			char ch = text.charAt(i);
			if (ch=='\n') {
				if (currentText.length()>0)
					currentLine.addElement(currentText.toString());

				i++;
				newLine = true;
				continue;
			}
			// A '<' that ends the text is drawn as it is.
			if (ch=='<' && i + 1 < text.length()) {
				char c = text.charAt(i + 1);
				int kind = MarkupTag.indexOfTag(c);
				if (kind >= 0) {  //可能是Tag
					tag = null;

					int j = text.indexOf('>',i);
					if (j >= 0) {
						String sub = text.substring(i + 1, j);

						tag = MarkupTag.parse(sub); //Tag
					}

					if (tag != null) {
						// Kind 0 closes the innermost format: the pending text is flushed first so
						// it keeps the old format, then the restored outer format is recorded.
						if (tag.kind == 0) {
							if (currentText.length()>0) {
								currentLine.addElement(currentText.toString());
								lineWidth += font.stringWidth(currentText.toString());
								currentText = new StringBuffer();
							}
							if (tagStack.size()>1)
								tagStack.pop();
							currentLine.addElement(tagStack.peek());
							i = j+1;
							continue;
						}

						// Kind 1 opens a format; the tag is pushed and also recorded in the line,
						// so paint switches to it at this point.
						if (tag.kind == 1) {
							if (currentText.length()>0) {
								currentLine.addElement(currentText.toString());
								lineWidth += font.stringWidth(currentText.toString());
								currentText = new StringBuffer();
							}
							currentLine.addElement(tagStack.push(tag));
							i = j+1;
							continue;
						} // 文本格式

						if (tag.kind == 2) { //表情动画

							if (smileys != null) {

								if (currentText.length()>0) {
									currentLine.addElement(currentText.toString());
									lineWidth += font.stringWidth(currentText.toString());
									currentText = new StringBuffer();
								}

								// An icon that would pass width moves to the next line. For
								// example, width 100, lineWidth 90 and icon width 16 give 106, so
								// the icon overflows.
								if (lineWidth + smileyWidth <= width) {
									currentLine.addElement(tag);
									lineWidth += smileyWidth;
								}
								else {
									newLine = true;
									overflow = tag;
								}
							}
							i = j + 1;
							continue;
						}
						// 其他类型的Tag: 不处理, 位置不前进
						continue;
					}
				}
			}

			// Width if ch were appended: widths already flushed into lineWidth, plus the pending
			// run, plus this character. lineWidth grows only at flushes, so the pending run is
			// measured again here each time.
			int currentWidth = lineWidth + font.stringWidth(currentText.toString()) + font.charWidth(ch);
			if (currentWidth <= width) {
				currentText.append(ch);
				// On the last character the run must be stored now, because the loop ends without
				// another line start.
				if (i == text.length() - 1) {
					currentLine.addElement(currentText.toString());
					lineWidth = currentWidth;
					break;
				}
			} else {
				if (currentText.length()>0) {
					currentLine.addElement(currentText.toString());
				}
				// A character that does not fit normally waits in overflow; the last character has
				// no further pass, so its own line is built right here.
				if (i != text.length() - 1) {
					overflow = new Character(ch);

					newLine = true;
				} else {
					currentLine = new Vector();
					currentLine.addElement(tagStack.peek());
					lineWidth = font.charWidth(ch);
					currentText = new StringBuffer();
					currentText.append(ch);
					currentLine.addElement(currentText.toString());
					lines.addElement(currentLine);
				}
			}
			i++;
		}
		// Example: a single line of width 100 in a view 240 wide gives contentWidth 100, and
		// centerText then sets centerOffset to 70.
		if (lineWidth > 0)
			this.contentWidth = lineWidth;
		else
			this.contentWidth = width;

	}

	/**
	 * Draws up to visibleLines lines starting at firstLine, clipped to the view box. Each line
	 * sits lineHeight below the last, and all of them are shifted by scrollY.
	 */
	public final void paint(Graphics g, int x, int y) {
		g.setClip(x, y, this.width + 1, this.height + 1);
		g.setFont(this.font);

		for (int i = 0; i < this.visibleLines && this.firstLine + i < this.lines.size(); i++) {
			int line = this.firstLine + i;
			int xx = x + this.centerOffset;
			int yy = y + this.scrollY;
			MarkupTag lastTag;
			if (line >= 0 && line < this.lines.size()) {
				Vector vLine = (Vector) this.lines.elementAt(line);
				// Each line restarts from a default format, but its first element is the format
				// that was in force when it was wrapped.
				lastTag = new MarkupTag();
				for (int j = 0; j < vLine.size(); j++) {
					Object elem = vLine.elementAt(j);
					if ((elem instanceof MarkupTag)) {
						MarkupTag tag = (MarkupTag) elem;
						if (tag.kind == 1) { //文字格式
							lastTag = tag;
						} else if (tag.kind == 2) { //Icon图标
							if (this.smileys != null) {
								// numberValue picks the pose. Values at or past poseCount fall
								// back to 0, negatives become 0, and anything past the poses array
								// is clamped to its last entry.
								int index = tag.numberValue;
								if (tag.numberValue >= this.smileys.poseCount)
									index = 0;
								ActionFile actFile = this.smileys;
								int time = ImageUtil.tickCount;
								int poseIdx;
								if (0 <= index)
									poseIdx = index;
								else {
									poseIdx = 0;
								}

								if (poseIdx >= actFile.poses.length)
									poseIdx = actFile.poses.length - 1;
								// The frame follows the global tick count, so the icon animates
								// from one paint to the next.
								int frameIdx = Math.abs(time) % actFile.poses[poseIdx].frameIds.length;
								HitData actData = actFile.actions[actFile.poses[poseIdx].frameIds[frameIdx]];
								if (actData != null) {
									int flip = 0;
									for (int p = 0; p < actData.count; p++) {
										int imageIdx = actData.imageIndexes[p];
										int partIdx = actData.partIndexes[p];
										// Parts whose image or part index is out of range are
										// skipped.
										if ((imageIdx >= actFile.imageCount) || (partIdx >= actFile.partCounts[imageIdx]))
											continue;
										ImageRegion imgBox = actFile.parts[imageIdx][partIdx];
										int dx = actData.offsetsX[p];
										int transform = actData.transforms[p];
										int ofsX, ofsY;
										if (flip != 0) {
											dx = -actData.offsetsX[p] - imgBox.width + actFile.width;
											transform = ImageUtil.mapTransform(actData.transforms[p]);
										}
										ofsX = xx + dx;
										ofsY = yy + actData.offsetsY[p];
										if (actFile.images[imageIdx] != null)
											ImageUtil.drawRegionClipped(g, actFile.images[imageIdx], imgBox.x, imgBox.y, imgBox.width, imgBox.height, transform, ofsX, ofsY);
									}
								}
								KeyState.applyClip(g);
								// Each icon advances the pen by smileyWidth, whatever size its
								// frames actually are.
								xx += this.smileyWidth;
							}
						}
					} else if ((elem instanceof String)) { // 显示文字
						String text = (String) elem;

						ImageUtil.drawOutlinedString(g, text, xx, yy, lastTag.colorValue, lastTag.outlineColor, lastTag.outlineType);
						// Text advances the pen by its measured width, so the next run or icon
						// follows it.
						xx += this.font.stringWidth(text);
					}
				}
			}
			y += this.lineHeight;
		}
	}

	/**
	 * Moves the block up by scrollStep. Once it has moved its full height above the top (for
	 * example 3 lines of 12 reaching -36), it restarts at height, below the view's top edge.
	 */
	public final void scroll() {
		this.wrapped = false;
		if (this.scrolling) {
			this.scrollY -= this.scrollStep;
			if (this.scrollY <= -this.lines.size() * this.lineHeight) {
				this.scrollY = this.height;
				this.wrapped = true;
			}
		}
	}

	public final int getViewHeight() {
		return this.lineHeight * this.visibleLines;
	}

	/**
	 * Only single-line views are centered; the shift is half the unused width.
	 */
	public final void centerText() {
		if (this.visibleLines <= 1)
			this.centerOffset = (this.width - this.contentWidth >> 1);
	}
}
