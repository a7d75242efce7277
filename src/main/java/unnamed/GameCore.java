package unnamed;

import com.fenroto.client.GameMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The purchase dialog behind GameScreen: one offer, the messages it needs, and its grant once the
 * last message is sent. Screen modes: 0 the offer, 1 its fees before leaving, 2 sending, 3 bought,
 * 4 failed.
 */
public final class GameCore {
	// Set by offer 1: the stages past the free ones are open.
	static int expansionUnlocked;
	final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	final int screenWidth, screenHeight, headerHeight, clipHeight, lineSpacing;
	final Listener screen;
	final String leftLabel = "确定", rightLabel = "返回";
	byte screenMode;
	int keyState, pressedKeys, releasedKeys, framePressed, frameReleased;
	int selected, selectionCount, listHeight, count, maxCount;
	String[] listStart, listOffset;
	boolean finished, won;
	String resourceName, resourcePath;
	private int offer;
	private String fee;

	public GameCore(int width, int height, Listener screen, MIDlet midlet) {
		screenWidth = width;
		screenHeight = height;
		this.screen = screen;
		lineSpacing = font.getHeight() + 2;
		headerHeight = lineSpacing + 4;
		// Height left for the list after the header, one footer line and 8 pixels of border; e.g.
		// 320 high with 14-pixel lines gives 320 - 18 - 14 - 8 = 280.
		clipHeight = screenHeight - headerHeight - lineSpacing - 8;
	}

	// texts: blurb, fee, number of messages, price per message.
	final void openDialog(int offer, int code, int yuan, String[] texts) {
		// Resets the message count, so a dialog opened again starts its sends from zero.
		this.offer = offer;
		count = 0;
		// Offer 1 needs two messages while the expansion is still locked; every other case,
		// including offer 1 once unlocked, needs one.
		maxCount = offer == 1 && expansionUnlocked == 0 ? 2 : 1;
		resourceName = GameMidlet.getProperty("SMS-Number");
		// The message text is the jad's SMS-Text with the offer's code appended in decimal.
		resourcePath = GameMidlet.getProperty("SMS-Text") + code;
		fee = texts[1];
		// Only the blurb is wrapped, 20 pixels narrower than the screen; the count and price lines
		// follow it as given.
		String[] blurb = ImageUtil.wrapText(texts[0], screenWidth - 20, font);
		listStart = new String[blurb.length + 2];
		System.arraycopy(blurb, 0, listStart, 0, blurb.length);
		listStart[blurb.length] = texts[2];
		listStart[blurb.length + 1] = texts[3];
		// The fee page shows the fee, count and price without the blurb.
		listOffset = new String[] { texts[1], texts[2], texts[3] };
		setMode((byte) 0);
	}

	// Up, down, OK (fire, 5 or the left soft key) and back (the right soft key) as bits 1, 2, 4, 8.
	static int keyMask(int keyCode) {
		// Any other key maps to 0 and so adds nothing to pressedKeys.
		switch (keyCode) {
		case -1:
		case '2':
			return 1;
		case -2:
		case '8':
			return 2;
		case -5:
		case '5':
		case -6:
		case 6:
			return 4;
		case -7:
		case 7:
			return 8;
		}
		return 0;
	}

	final void onKey(int keyCode) {
		pressedKeys |= keyMask(keyCode);
	}

	final boolean isKeyHeld(int mask) {
		// Tests the per-frame bits, not the raw bits that onKey collects.
		return (framePressed & mask) != 0;
	}

	final void setMode(byte mode) {
		screenMode = mode;
		selected = 0;
		String[] lines = mode == 1 ? listOffset : listStart;
		listHeight = lines.length;
		// The number of lines past what the clip shows, never negative; e.g. 12 lines with 7 rows
		// visible leaves 5.
		selectionCount = Math.max(0, lines.length - clipHeight / lineSpacing);
	}

	// OK on the fee page or after a failure goes back to the offer.
	final void confirm() {
		setMode((byte) 0);
	}

	final void drawFrame(Graphics g) {
		g.setColor(0x181830);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xff9900);
		g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
	}

	final void drawOverlay(Graphics g) {
		g.setColor(0xff9900);
		g.fillRect(2, 2, screenWidth - 4, headerHeight);
		g.setColor(0);
		g.drawString(fee, screenWidth >> 1, 4, Graphics.HCENTER | Graphics.TOP);
	}

	final void drawList(Graphics g, String[] lines, int column, int y, int bottom, int rows, int color) {
		g.setColor(color);
		for (int i = 0; i < lines.length && i < rows && y < bottom; i++, y += lineSpacing) {
			g.drawString(lines[i], column * 8, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	// Sends one message of the offer; any failure answers false so that the screen moves on.
	final boolean checkResource(String number, String text) {
		try {
			if (!SmsSender.sendSms(number, null, text)) {
				return false;
			}
			// Count rises only on a send that reports success, and the grant runs when it reaches
			// maxCount; a failed send leaves count unchanged.
			if (++count >= maxCount) {
				grant();
			}
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * An offer number not listed here grants nothing.
	 */
	private void grant() {
		PlayerCharacter p = Game.instance.player;
		switch (offer) {
		case 2:
			p.addMoney(150000);
			break;
		case 3:
			p.levelUpBonus(5);
			break;
		case 4:
			p.resetState2();
			p.updateStats(true);
			p.inventory.addProp(Game.itemTypes[0], 5);
			p.inventory.addProp(Game.itemTypes[1], 5);
			break;
		case 1:
			// Once set, a later purchase of offer 1 needs only one message.
			expansionUnlocked = 1;
			p.skillPoints += 4;
			break;
		case 5:
			p.skillPoints += 8;
			break;
		case 7:
			Game.instance.escaped = true;
			break;
		case 6:
			p.inventory.addProp(Game.itemTypes[2], 2);
			for (int i = 3; i < 7; i++) {
				p.inventory.addProp(Game.itemTypes[i], 1);
			}
			break;
		case 8:
			Settings.Progress progress = Game.settings.progress;
			progress.enhanceFailed = false;
			progress.enhanceRecovered = false;
			progress.enhanceSafe = false;
			break;
		}
	}
}
