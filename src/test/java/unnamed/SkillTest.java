/*
 * Reaches the skill page through Scene's menu key presses, casts with the '1' key, and advances
 * the game by ticks to watch mp, actions, cooldowns and stats change on the PlayerCharacter.
 * skillPage only presses keys, so it assumes the menu is closed with the cursor on its first
 * entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.MidletRunner;

/** Learning skills in the menu, the slots, casting with mp and cooldown, passives and boosts. */
@RunWith(MidletRunner.class)
public class SkillTest {
	// Opens the menu's skill page with the cursor on the given row.
	private static void skillPage(int row) throws Exception {
		// Opens the menu, moves one entry down and selects it, which lands on the skill list.
		Scene.press(-6);
		Scene.press(-2);
		Scene.press(-5);
		for (int i = 0; i < row; i++) {
			Scene.press(-2);
		}
	}

	@Test
	public void learnSlotAndCastWithMpAndCooldown() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		skillPage(0);
		Scene.press(-5);
		assertEquals(0, p.skillPoints);
		assertEquals(1, p.findSkill(0, 0).level);
		assertTrue(p.slotActive[0]);
		assertEquals(0, p.slots[0][1]);
		Scene.press(-7);
		Scene.press(-7);
		assertEquals(0, g.getPhase());
		Unit m = Scene.dummy(g);
		int mp = p.mp;
		// The first press spends the level-1 mp cost and starts action 13; a second press two
		// ticks later falls inside the cooldown and spends nothing.
		Scene.press('1');
		assertEquals(mp - PlayerCharacter.skillTable[0][0].mpCosts[0], p.mp);
		assertEquals(13, p.action);
		Scene.tick(2);
		Scene.press('1');
		assertEquals(mp - PlayerCharacter.skillTable[0][0].mpCosts[0], p.mp);
		Scene.tick(6);
		assertTrue(m.hp < 10000);
		// After cooldownMax[0] ticks the same key starts action 13 again.
		Scene.tick(p.cooldownMax[0]);
		Scene.press('1');
		assertEquals(13, p.action);
	}

	// 裂地, table 0 skill 7, is cast as action 16 and not started by activateSkill.
	@Test
	public void theLastDamageSkillHitsAMonster() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		p.learnSkill(null, 0, 7);
		Unit m = Scene.dummy(g);
		Scene.press('1');
		assertEquals(16, p.action);
		Scene.tick(8);
		assertTrue(m.hp < 10000);
	}

	@Test
	public void aFrozenMonsterKeepsItsTargetAndDoesNotAttack() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		// With the partner out of play, the player is the only target the spawned unit can take.
		g.partner.hp = 0;
		Unit boss = Scene.spawn(4, p.posX + 30, p.posY - 4);
		Scene.tick(1);
		assertSame(p, boss.target);
		boss.paused = true;
		int hp = p.hp;
		Scene.tick(40);
		assertSame(p, boss.target);
		assertEquals(hp, p.hp);
	}

	@Test
	public void learningAndCastingAreRefused() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		p.skillPoints = 0;
		skillPage(0);
		Scene.press(-5);
		assertNull(p.findSkill(0, 0));
		assertEquals("技能点不足！", Scene.lastLog());
		p.skillPoints = 10;
		Scene.press(-2);
		Scene.press(-5);
		assertNull(p.findSkill(0, 1));
		Scene.press(-1);
		// With 10 points, four presses reach level 3 for 3 points, leaving 7; the fourth changes
		// nothing.
		for (int i = 0; i < 4; i++) {
			Scene.press(-5);
		}
		assertEquals(3, p.findSkill(0, 0).level);
		assertEquals(7, p.skillPoints);
		Scene.press(-2);
		Scene.press(-5);
		assertEquals(1, p.findSkill(0, 1).level);
		Scene.press(-7);
		Scene.press(-7);
		// mp is set to the table's third cost entry, and the cast must still be refused.
		p.mp = PlayerCharacter.skillTable[0][0].mpCosts[2];
		Scene.press('1');
		assertEquals(0, p.action);
		assertEquals("法力不足！", Scene.lastLog());
	}

	@Test
	public void passivesAndBoostsChangeTheStats() throws Exception {
		PlayerCharacter p = Scene.fresh(0).player;
		int maxHp = p.maxHP, defense = p.defense;
		p.learnSkill(null, 1, 0);
		// Integer percent: a max hp of 200 becomes 200 + 20 = 220.
		assertEquals(maxHp + maxHp * 10 / 100, p.maxHP);
		p.learnSkill(null, 2, 0);
		assertEquals(2, p.slots[0][0]);
		Scene.press('1');
		assertEquals(defense + defense * 20 / 100, p.defense);
		// The duration is scaled by ticksPerSecond / 10, plus 2 ticks of margin: a duration of 100
		// at 10 ticks per second waits 102 ticks.
		Scene.tick(PlayerCharacter.skillTable[2][0].durations[0] * Game.ticksPerSecond / 10 + 2);
		assertEquals(defense, p.defense);
	}
}
