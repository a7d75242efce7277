/*
 * Exercises Settings.save and load end to end. Hero stats, skills, slots, equipment, the inventory
 * and the progress flags are set, saved, cleared and read back. One test saves through the menu's
 * fourth row; the others call save directly and come back through Scene.restart, which replays the
 * start's load steps.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.MidletRunner;

/** The save: one RMS record written by the menu and read back at the next start. */
@RunWith(MidletRunner.class)
public class SaveTest {
	@Test
	public void savedHeroAndProgressReadBackEqual() throws Exception {
		Game g = Scene.fresh(1);
		Scene.spawn(0, 400, 100);
		PlayerCharacter p = g.player;
		// The first call learns skill 0 and the second raises it to level 2; skill 1 is learned
		// after skillPoints is set to 3.
		p.learnSkill(null, 0, 0);
		p.learnSkill(p.findSkill(0, 0), 0, 0);
		p.skillPoints = 3;
		p.learnSkill(null, 1, 0);
		p.equip((byte) 0, new Equipment(Game.itemInfos[0], (byte) 2));
		p.inventory.add(new Equipment(Game.itemInfos[3], (byte) 1));
		p.inventory.addProp(Game.itemTypes[1], 7);
		// Slot 2 points at prop type 1, of which the inventory holds 7.
		p.slots[2] = new int[] { 1, 1 };
		p.initPropSlot(2, 1);
		p.addMoney(1234);
		p.addExp(50);
		p.posX = 77;
		p.hp = 99;
		// Each shared flag is set before the save and reset after it, so matching values after
		// load can only have come from the record.
		GameCore.expansionUnlocked = 1;
		g.escaped = true;
		Game.settings.progress.enhanceRecovered = true;
		// Menu row 4 saves, after which the store has to hold exactly one record.
		Scene.press(-6);
		for (int i = 0; i < 4; i++) {
			Scene.press(-2);
		}
		Scene.press(-5);
		assertEquals(1, RecordStore.openRecordStore("save", false).getNumRecords());
		// fresh(1) put the game on stage 1; resetting it to 0 shows that load restored it.
		g.stage = 0;
		g.escaped = false;
		GameCore.expansionUnlocked = 0;
		Game.settings.progress.enhanceRecovered = false;

		PlayerCharacter q = Game.settings.load();
		assertEquals(1, g.stage);
		assertTrue(g.escaped);
		assertEquals(1, GameCore.expansionUnlocked);
		assertTrue(Game.settings.progress.enhanceRecovered);
		assertEquals(p.level_, q.level_);
		assertEquals(p.exp, q.exp);
		assertEquals(77, q.posX);
		assertEquals(99, q.hp);
		assertEquals(p.maxHP, q.maxHP);
		assertEquals(p.attack, q.attack);
		assertEquals(2, q.findSkill(0, 0).level);
		assertEquals(1, q.findSkill(1, 0).level);
		assertArrayEquals(p.slots[0], q.slots[0]);
		assertArrayEquals(p.slots[2], q.slots[2]);
		assertEquals(p.equipped[0].toTagString(), q.equipped[0].toTagString());
		assertEquals(p.inventory.money, q.inventory.money);
		assertEquals(2, q.inventory.entries.size());
		// Entries come back in their saved order: the unequipped item of template 3, then the 7
		// props.
		assertEquals(3, ((Equipment) q.inventory.entries.elementAt(0)).template.id);
		assertEquals(7, ((Consumable) q.inventory.entries.elementAt(1)).count);
		assertEquals(p.skillPoints, q.skillPoints);
	}

	@Test
	public void aUsedUpPropSlotComesBackAsSaved() throws Exception {
		PlayerCharacter p = Scene.fresh(0).player;
		// Slot 1 points at prop type 0 while none is held; after a restart the slot and its
		// cooldown match, and fire still puts the hero into action 5.
		p.slots[1] = new int[] { 0, 0 };
		p.initPropSlot(1, 0);
		Game.settings.save(true);
		PlayerCharacter q = Scene.restart().player;
		assertArrayEquals(p.slots[1], q.slots[1]);
		assertEquals(p.cooldownMax[1], q.cooldownMax[1]);
		Scene.tick(2);
		Scene.press(-5);
		assertEquals(5, q.action);
	}

	@Test
	public void aHeroSavedDeadComesBackRevivedOnHisStage() throws Exception {
		// A hero saved with 0 hp comes back on stage 2 with full hp.
		Scene.fresh(2).player.hp = 0;
		Game.settings.save(true);
		Game g = Scene.restart();
		assertEquals(2, g.stage);
		assertEquals(g.player.maxHP, g.player.hp);
		Scene.tick(2);
		Scene.press(-5);
		assertEquals(5, g.player.action);
	}

	@Test
	public void heroWithAnEmptyInventoryReadsBackEmpty() throws Exception {
		Game g = Scene.fresh(0);
		Game.settings.save(true);
		PlayerCharacter q = Game.settings.load();
		assertTrue(q.inventory.entries.isEmpty());
		assertEquals(0, q.inventory.money);
		assertEquals(g.player.hp, q.hp);
		// A new hero has every slot null, and each comes back null.
		for (int i = 0; i < q.slots.length; i++) {
			assertEquals(null, q.slots[i]);
		}
	}
}
