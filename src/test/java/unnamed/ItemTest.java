/*
 * Drives item handling both directly, through Inventory and PlayerCharacter, and through key
 * presses on the menu's item page with Scene's helpers. itemPage opens the menu with the left soft
 * key, moves down two rows and confirms; after that, fire acts on the selected row. Each test
 * starts from Scene.fresh with a new level 1 hero, so no test sees another's inventory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import connection.Connector;
import harness.MidletRunner;

/** Picking up, stacking, equipping and using items, through the menu's item page. */
@RunWith(MidletRunner.class)
public class ItemTest {
	private static void itemPage() throws Exception {
		// Key codes follow the usual MIDP values: -6 is the left soft key, -2 down, -1 up, -5 fire
		// and -7 the right soft key.
		Scene.press(-6);
		Scene.press(-2);
		Scene.press(-2);
		Scene.press(-5);
	}

	@Test(timeout = 20000)
	public void propsStackToNinetyNineAndAreTakenAcrossStacks() throws Exception {
		Inventory inventory = Scene.fresh(0).player.inventory;
		ItemType potion = Game.itemTypes[0];
		// Two adds of 60: the first stack fills to 99 and the other 21 start a second stack.
		// Taking 100 of the 120 empties the 99 and takes 1 from the 21, leaving one stack of 20.
		inventory.addProp(potion, 60);
		inventory.addProp(potion, 60);
		assertEquals(2, inventory.entries.size());
		assertEquals(99, ((Consumable) inventory.entries.elementAt(0)).count);
		assertEquals(21, ((Consumable) inventory.entries.elementAt(1)).count);
		inventory.consumeItems(potion.typeId, 100);
		assertEquals(1, inventory.entries.size());
		assertEquals(20, ((Consumable) inventory.entries.elementAt(0)).count);
		// A stack added straight to entries puts 20 and 50 side by side; adding 90 tops up the
		// first to 99, which uses 79, and the remaining 11 bring the second to 61.
		inventory.entries.addElement(new Consumable(potion, 50));
		inventory.addProp(potion, 90);
		assertEquals(2, inventory.entries.size());
		assertEquals(99, ((Consumable) inventory.entries.elementAt(0)).count);
		assertEquals(61, ((Consumable) inventory.entries.elementAt(1)).count);
		// Asking for 200 when only 160 are held removes every stack.
		inventory.consumeItems(potion.typeId, 200);
		assertTrue(inventory.entries.isEmpty());
	}

	@Test
	public void fireOnAnEmptyItemPageDoesNothing() throws Exception {
		Game g = Scene.fresh(0);
		itemPage();
		Scene.press(-5);
		assertEquals(1, g.getPhase());
		assertTrue(g.player.inventory.entries.isEmpty());
	}

	@Test
	public void equipAndTakeOffThroughTheMenu() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		Equipment sword = new Equipment(Game.itemInfos[0], (byte) 0);
		p.receive(sword);
		int attack = p.attack;
		Image avatar = p.actionSet.images[2];
		itemPage();
		// Fire on the sword's row equips it: attack rises by the sword's attack, the sword leaves
		// the inventory and image 2 of the hero is replaced. A second fire on that row takes it
		// off again.
		Scene.press(-5);
		assertSame(sword, p.equipped[0]);
		assertEquals(attack + sword.attack, p.attack);
		assertFalse(p.inventory.entries.contains(sword));
		assertNotSame(avatar, p.actionSet.images[2]);
		Scene.press(-5);
		assertNull(p.equipped[0]);
		assertEquals(attack, p.attack);
		assertTrue(p.inventory.entries.contains(sword));
	}

	@Test
	public void aFullSetOfFineEquipmentUnlocksItsBonus() throws Exception {
		PlayerCharacter p = Scene.fresh(0).player;
		int attack = p.attack;
		for (int i = 0; i < 6; i++) {
			p.equip((byte) i, new Equipment(Game.itemInfos[i], (byte) 2));
		}
		// Six pieces made with byte 2 do not set bonus 4; equipping the seventh piece sets it.
		assertFalse(p.unlockedBonus[4]);
		p.equip((byte) 6, new Equipment(Game.itemInfos[6], (byte) 2));
		assertTrue(p.unlockedBonus[4]);
		int fromItems = 0;
		for (int i = 0; i < 7; i++) {
			fromItems += p.equipped[i].attack;
		}
		// The bonus adds 10 percent of the base attack in integer math: a base of 105 gives 10
		// more on top of the items.
		assertEquals(attack + fromItems + attack * 10 / 100, p.attack);
	}

	@Test
	public void anEquippedRingRaisesTheCritThatFightsRoll() throws Exception {
		PlayerCharacter p = Scene.fresh(0).player;
		int crit = p.critThreshold;
		p.receive(new Equipment(Game.itemInfos[5], (byte) 0));
		itemPage();
		Scene.press(-5);
		// Equipping itemInfos[5] through the menu adds 300 to critThreshold.
		assertEquals(crit + 300, p.critThreshold);
	}

	// Gift pack rows: 匠神石, then the gems of hp, defence, attack and accuracy.
	@Test
	public void giftPackGemsGoIntoTheFreeSocketsAndAreSaved() throws Exception {
		PlayerCharacter p = Scene.fresh(0).player;
		Equipment sword = new Equipment(Game.itemInfos[0], (byte) 0);
		p.equip((byte) 0, sword);
		// The paid flag is set only around the purchase and is cleared in finally, so later tests
		// see it off even when the purchase fails.
		Connector.setPaid(true);
		try {
			// Offer 6 grants two of item type 2 and one each of types 3 to 6, as GameCore.grant
			// shows.
			ShopTest.buy(6);
		} finally {
			Connector.setPaid(false);
		}
		Scene.game();
		int attack = p.attack, hit = p.hitThreshold;
		itemPage();
		// After four downs, two fire presses put types 5 and 6 into sockets 0 and 1 of the
		// equipped sword; type 6 adds 300 to hitThreshold.
		for (int i = 0; i < 4; i++) {
			Scene.press(-2);
		}
		Scene.press(-5);
		Scene.press(-5);
		assertSame(Game.itemTypes[5], sword.slots[0].span);
		assertSame(Game.itemTypes[6], sword.slots[1].span);
		assertTrue(p.attack > attack);
		assertEquals(hit + 300, p.hitThreshold);
		// Three entries are left: type 2 with its two items, and types 3 and 4.
		assertEquals(3, p.inventory.entries.size());
		// With both sockets full, further fire presses change neither the number of entries nor
		// the stack of 2 at the top.
		Scene.press(-1);
		Scene.press(-5);
		Scene.press(-1);
		Scene.press(-5);
		assertEquals(3, p.inventory.entries.size());
		assertEquals(2, ((Consumable) p.inventory.entries.elementAt(0)).count);
		// The gems in the sockets, and their share of attack and hit, have to survive a save and a
		// load.
		Game.settings.save(true);
		PlayerCharacter q = Game.settings.load();
		assertSame(Game.itemTypes[6], q.equipped[0].slots[1].span);
		assertEquals(p.attack, q.attack);
		assertEquals(p.hitThreshold, q.hitThreshold);
	}

	// A monster's hit ends the hero's combo, and attack is built again from its parts.
	@Test
	public void aSocketedGemsAttackOutlastsAMonstersHit() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		// With the partner down, only the hero can be struck and strike.
		g.partner.hp = 0;
		Equipment sword = new Equipment(Game.itemInfos[0], (byte) 0);
		sword.setSlot((byte) 0, new Consumable(Game.itemTypes[5], 1));
		p.equip((byte) 0, sword);
		int attack = p.attack, hp = p.hp;
		Scene.spawn(0, p.posX + 30, p.posY - 4);
		// Up to 300 ticks for the monster to land its first hit.
		for (int i = 0; i < 300 && p.hp == hp; i++) {
			Scene.tick(1);
		}
		assertTrue(p.hp < hp);
		assertEquals(attack, p.attack);
	}

	@Test
	public void potionsHealFromTheMenuAndFromASlot() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		p.receive(new Consumable(Game.itemTypes[0], 1));
		p.receive(new Consumable(Game.itemTypes[0], 1));
		// From 50 hp, one potion taken from the menu gives 150, so a potion heals 100.
		p.hp = 50;
		itemPage();
		Scene.press(-5);
		assertEquals(150, p.hp);
		// Key '3' on the item page puts the selected potion into slot 1, which then holds type id
		// 0 with slotActive off; the two right soft key presses close the menu.
		Scene.press('3');
		assertEquals(0, p.slots[1][0]);
		assertFalse(p.slotActive[1]);
		Scene.press(-7);
		Scene.press(-7);
		p.hp = 10;
		// Waiting out the slot's whole cooldown lets the next '3' use it: 10 plus 100 is 110, and
		// the last potion is gone.
		Scene.tick(p.cooldownMax[1]);
		Scene.press('3');
		assertEquals(110, p.hp);
		assertTrue(p.inventory.entries.isEmpty());
		// With no potion left, the slot heals nothing.
		Scene.press('3');
		assertEquals(110, p.hp);
	}
}
