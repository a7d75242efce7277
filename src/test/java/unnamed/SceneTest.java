/*
 * Plays the loaded game through Scene: walking with keys, melee against spawned monsters, monster
 * chase and respawn, level ups, the partner's fights and each boss's skill. Tests move the game on
 * by explicit ticks, and every wait loop is bounded by a count, so a behavior that never happens
 * ends in a failed assertion instead of a hang. Units are placed relative to the hero so that they
 * are within reach.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.GameMidlet;

import harness.MidletRunner;

/** Start and load, walking, fighting, the partner and the bosses, as the running game plays them. */
@RunWith(MidletRunner.class)
public class SceneTest {
	@Test
	public void startLoadsTablesStageHeroAndPartner() throws Exception {
		Game g = Scene.game();
		assertSame(GameMidlet.canvas, g);
		// 240 by 320 follows the resizable device size that MidletRunner passes to the emulator.
		assertEquals(240, g.getWidth());
		assertEquals(320, g.getHeight());
		assertEquals(8, Game.unitDefs.length);
		assertEquals(480, g.map.mapWidth);
		assertEquals(3, g.player.actionSet.images.length);
		assertNotNull(g.player.actionSet.images[2]);
		assertEquals(23, g.partner.actionSet.poses.length);
		assertTrue(g.partner.hp > 0);
		assertEquals(8, PlayerCharacter.skillTable[0].length);
		assertTrue(ImageUtil.tickCount > 0);
	}

	@Test
	public void keysWalkTheHeroAndTheCameraFollows() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		// -4 is right: after 40 ticks the hero has moved more than 3 pixels a tick and faces 1.
		// The camera keeps the hero's centre at 120, half the width, so cameraX is posX plus
		// frameWidth/2 minus 120.
		g.keyPressed(-4);
		Scene.tick(40);
		g.keyReleased(-4);
		Scene.tick(1);
		assertEquals(1, p.facing);
		assertTrue(p.posX > 20 + 3 * 40);
		assertEquals(p.posX + p.frameWidth / 2 - 120, g.cameraX);
		assertEquals(0, p.action);
		int y = p.posY;
		// Key '2' moves the hero up and sets facing 2; -3 moves him left.
		Scene.press('2');
		assertTrue(p.posY < y);
		assertEquals(2, p.facing);
		int x = p.posX;
		Scene.press(-3);
		assertTrue(p.posX < x);
	}

	@Test
	public void heroStrikesAMonsterWhichDiesGivingExpAndADropThatFliesToHim() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		g.partner.hp = 0;
		p.setFacing((byte) 1);
		Unit m = Scene.spawn(0, p.posX + 30, p.posY - 4);
		// With 1 hp the first hit kills: exp rises by m.level.height and one drop appears, which
		// within 120 ticks reaches the hero and raises held.
		m.hp = 1;
		int exp = p.exp, held = held(p.inventory);
		for (int i = 0; i < 40 && !m.isDead(); i++) {
			Scene.press(-5);
		}
		assertTrue(m.isDead());
		assertEquals(4, m.action);
		assertEquals(exp + m.level.height, p.exp);
		assertEquals(1, g.drops.size());
		assertTrue(m.buffTimers[0] > 0);
		Scene.tick(120);
		assertTrue(g.drops.isEmpty());
		assertTrue(held(p.inventory) > held);
	}

	@Test
	public void monsterChasesAndStrikesTheHeroWhoIsThenBrieflyInvincible() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		g.partner.hp = 0;
		// Spawned at 200,190, the monster has to walk to the hero at 20,200 before it can strike;
		// afterwards it is within 60 pixels and the hero has invincible ticks.
		Unit m = Scene.spawn(0, 200, 190);
		int hp = p.hp;
		for (int i = 0; i < 300 && p.hp == hp; i++) {
			Scene.tick(1);
		}
		assertTrue(p.hp < hp);
		assertSame(p, m.target);
		assertTrue(p.invincibleTicks > 0);
		assertTrue(Math.abs(m.posX - p.posX) < 60);
	}

	@Test
	public void defeatedMonsterRespawnsOnceThenIsGone() throws Exception {
		Game g = Scene.fresh(0);
		g.partner.hp = 0;
		g.player.posY = 280;
		Unit m = Scene.spawn(0, 300, 120);
		// After 30 ticks the defeated monster is back at x 300 with attacking set, and 62 more
		// ticks restore its full hp; a second defeat removes it from units.
		m.takeDamage(1000);
		Scene.tick(30);
		assertTrue(m.attacking);
		assertEquals(300, m.posX);
		Scene.tick(62);
		assertEquals(m.maxHp, m.hp);
		m.takeDamage(1000);
		Scene.tick(30);
		assertFalse(g.units.contains(m));
	}

	@Test
	public void theLastMonstersDropIsTakenBeforeTheNextStage() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		g.partner.hp = 0;
		Unit m = Scene.spawn(0, p.posX + 60, p.posY);
		m.takeDamage(1000);
		// 92 ticks is the full respawn seen in the test above; the second defeat is final, so the
		// stage moves to 1, but only after the drop has reached the hero.
		Scene.tick(92);
		int held = held(p.inventory);
		m.takeDamage(1000);
		for (int i = 0; i < 400 && g.stage == 0; i++) {
			Scene.tick(1);
		}
		assertEquals(1, g.stage);
		assertTrue(held(p.inventory) > held);
	}

	/**
	 * Counts money, entries and every consumable's count, so any pickup raises it.
	 */
	private static int held(Inventory v) {
		int n = v.money + v.entries.size();
		for (int i = 0; i < v.entries.size(); i++) {
			if (v.entries.elementAt(i) instanceof Consumable) {
				n += ((Consumable) v.entries.elementAt(i)).count;
			}
		}
		return n;
	}

	@Test
	public void expRaisesLevelsUpToSixty() throws Exception {
		PlayerCharacter p = Scene.fresh(0).player;
		p.skillPoints = 0;
		// expToNext is level*level*75: 75 takes level 1 to 2, 300 takes 2 to 3, and 10 carry over,
		// with one skill point a level.
		p.addExp(75 + 300 + 10);
		assertEquals(3, p.level_);
		assertEquals(10, p.exp);
		assertEquals(2, p.skillPoints);
		assertEquals(p.maxHP, p.hp);
		p.level_ = 59;
		p.expToNext = 59 * 59 * 75;
		// Exp stops at level 60. Skill points: 2 from the first levels, 1 for 59 to 60, none for
		// the bonus at 60 and 2 for 58 to 60, total 5.
		p.addExp(100000000);
		assertEquals(60, p.level_);
		p.levelUpBonus(5);
		assertEquals(60, p.level_);
		p.level_ = 58;
		p.levelUpBonus(5);
		assertEquals(60, p.level_);
		assertEquals(5, p.skillPoints);
	}

	@Test
	public void partnerFightsAndIsKnockedOut() throws Exception {
		Game g = Scene.fresh(0);
		Summon partner = g.partner;
		g.player.posY = 120;
		Unit m = Scene.spawn(0, 120, 220);
		for (int i = 0; i < 400 && m.hp == m.maxHp; i++) {
			Scene.tick(1);
		}
		assertTrue(m.hp < m.maxHp);
		assertSame(m, partner.target);
		// Knocking out the partner brings up purchase offer 5. Scene.game takes the display back,
		// and she stays down until escaped is set, as offer 7's grant does; on the next tick she
		// has full hp again.
		partner.takeDamage(100000);
		assertEquals(5, Scene.offer());
		assertTrue(partner.isDead());
		Scene.game();
		Scene.tick(1);
		assertTrue(partner.isDead());
		g.escaped = true;
		Scene.tick(1);
		assertEquals(partner.maxHp, partner.hp);
	}

	@Test
	public void aMonsterTurnsToThePartnerWhenTheNearerHeroIsDown() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		Unit m = Scene.spawn(0, p.posX + 30, p.posY);
		g.partner.posX = p.posX + 150;
		p.hp = 0;
		// With the hero at 0 hp, the farther partner is picked as the target.
		assertSame(g.partner, m.pickTarget(p, g.partner));
	}

	@Test
	public void partnerShootsTheWaySheFaces() throws Exception {
		Game g = Scene.fresh(0);
		Summon partner = g.partner;
		for (int side = 0; side < 2; side++) {
			g.sprites.removeAllElements();
			partner.resetState2();
			partner.setFacing((byte) side);
			partner.setSkillIndex(3);
			partner.setAction((byte) 8);
			ActionSprite shot = (ActionSprite) g.sprites.elementAt(0);
			// The shot starts 15 pixels toward the side she faces: -15 for facing 0 and 15 for
			// facing 1.
			assertEquals(side == 0 ? -15 : 15, shot.frameOffsetX);
		}
	}

	// Each boss's special skill (action 6, or 5 for 223's area strike) hurts the hero on its own.
	@Test
	public void bossesUseTheirSkills() throws Exception {
		for (int layer = 221; layer <= 225; layer++) {
			Game g = Scene.fresh(0);
			PlayerCharacter p = g.player;
			g.partner.hp = 0;
			p.maxHP = p.hp = 100000;
			// Kind layer-219 maps layers 221 to 225 onto unitDefs 2 to 6; boss 222 starts 60
			// pixels ahead, the others 40.
			Unit boss = Scene.spawn(layer - 219, p.posX + (layer == 222 ? 60 : 40), p.posY - 20);
			boss.target = p;
			boss.setFacing((byte) 0);
			boss.setSkillIndex(1);
			boss.setAction((byte) 6);
			int units = g.units.size();
			for (int i = 0; i < 200 && p.hp == p.maxHP && g.units.size() == units; i++) {
				Scene.tick(1);
				// skillReady[0] is cleared on every tick, so only the special skill started above
				// can hurt the hero.
				boss.skillReady[0] = false;
			}
			// Layer 224 summons instead of striking: units grow from 1 to 3, 2 more spawns are
			// pending and the new unit at index 2 has group 16.
			if (layer == 224) {
				assertEquals(3, g.units.size());
				assertEquals(2, g.pendingSpawns);
				assertEquals(16, ((Unit) g.units.elementAt(2)).groupId);
			} else {
				assertTrue("layer " + layer, p.hp < p.maxHP);
			}
			if (layer == 223) {
				assertTrue(g.sprites.elementAt(0) instanceof Monster);
			}
			if (layer == 225) {
				assertTrue(g.sprites.elementAt(0) instanceof ActionSprite);
			}
		}
	}

	// Status overlays on the hero, the partner, a monster and a map object; the second hit timer
	// ends in the pose that follows it.
	@Test
	public void statusOverlaysPaintOnEveryKindOfUnit() throws Exception {
		Game g = Scene.fresh(0);
		Unit m = Scene.spawn(0, 80, 200);
		m.paused = true;
		ItemData data = new ItemData();
		data.description = "m1";
		data.attributes = new String[] { "m1" };
		Actor[] all = { g.player, g.partner, m, new Npc(0, data, 60, 200) };
		Graphics graphics = Image.createImage(240, 320).getGraphics();
		for (int i = 0; i < all.length; i++) {
			all[i].effectId = 0;
			all[i].paint(graphics, g.cameraX, g.cameraY, 0, 0);
		}
		// A second hit timer of 4 runs out within the 4 ticks, after which both units have
		// bossPhase set and are painted once more.
		m.hitDurations[1] = g.partner.hitDurations[1] = 4;
		Scene.tick(2);
		m.paint(graphics, g.cameraX, g.cameraY, 0, 0);
		g.partner.paint(graphics, g.cameraX, g.cameraY, 0, 0);
		Scene.tick(2);
		assertTrue(m.bossPhase && g.partner.bossPhase);
		m.paint(graphics, g.cameraX, g.cameraY, 0, 0);
		g.partner.paint(graphics, g.cameraX, g.cameraY, 0, 0);
	}
}
