/*
 * Draws the heads-up display from Game.instance.player and keeps, for each of the six slots, the
 * total count of the consumable that slot refers to. paint shows these cached counts instead of
 * recounting, so refresh has to run after the inventory or the slots change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The HUD: level, hp, mp, exp, energy and money on top, the six slots with their cooldown clocks
 * at the bottom. A prop slot shows how many of that prop the inventory holds.
 */
final class StatusPanel {
	boolean hidden;
	/**
	 * Filled by refresh; a slot stays at 0 when it is empty or its slotActive flag is set.
	 */
	private final int[] propCounts = new int[6];

	final boolean isHidden() {
		return hidden;
	}

	final void refresh(boolean reset) {
		PlayerCharacter p = Game.instance.player;
		for (int i = 0; i < propCounts.length; i++) {
			propCounts[i] = 0;
			// Sums every Consumable stack whose type id equals the slot's first int, so stacks of
			// 99 and 21 show 120.
			for (int k = 0; p.slots[i] != null && !p.slotActive[i] && k < p.inventory.entries.size(); k++) {
				Object o = p.inventory.entries.elementAt(k);
				if (o instanceof Consumable && ((Consumable) o).span.typeId == p.slots[i][0]) {
					propCounts[i] += ((Consumable) o).count;
				}
			}
		}
	}

	final void paint(Graphics g) {
		PlayerCharacter p = Game.instance.player;
		g.setFont(KeyState.smallFont);
		ImageUtil.drawOutlinedString(g, "Lv" + p.level_, 2, 2, 0xffffff, 0, (byte) 1);
		bar(g, 40, 3, p.hp, p.maxHP, 0xe03020);
		bar(g, 40, 10, p.mp, p.maxMP, 0x2060e0);
		bar(g, 40, 17, p.exp, p.expToNext, 0xe0c020);
		bar(g, 40, 22, p.energy, 100, 0x30c030);
		ImageUtil.drawOutlinedString(g, "$" + p.inventory.money, 236 - g.getFont().stringWidth("$" + p.inventory.money), 2, 0xffe080, 0, (byte) 1);
		for (int i = 0; i < 6; i++) {
			int x = 8 + i * 38, y = 298;
			ImageUtil.fillRect(g, x - 1, y - 1, 18, 18, 0x404040, 0, true);
			if (p.slots[i] != null && p.cooldownPixels[i] != null) {
				g.drawRGB(p.cooldownPixels[i], 0, p.iconWidth, x, y, p.iconWidth, p.iconHeight, true);
				// As in refresh, the count is drawn only for slots whose slotActive flag is not
				// set.
				if (!p.slotActive[i]) {
					ImageUtil.drawOutlinedString(g, String.valueOf(propCounts[i]), x + 18, y + 4, 0xffffff, 0, (byte) 1);
				}
			}
		}
	}

	private static void bar(Graphics g, int x, int y, int value, int max, int color) {
		ImageUtil.fillRect(g, x, y, 100, 5, 0x202020, 0, true);
		// The fill is the value clamped to 0..max and scaled to 100 pixels: hp 50 of 150 gives 33.
		// A max of 0 or below draws no fill and so never divides by zero.
		ImageUtil.fillRect(g, x, y, max > 0 ? Math.max(0, Math.min(value, max)) * 100 / max : 0, 5, color, 0, true);
	}
}
