/*
 * Drives the SMS purchase screen with key presses and polls GameCore.screenMode and the shown
 * Displayable until each step lands. press retries one key until the mode changes. buy opens an
 * offer from the running game, confirms each message until count reaches maxCount, then waits for
 * the game to be shown again. Connector's paid flag decides whether a message goes out, so the
 * grant test turns it on and resets it in finally, leaving other tests unpaid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.GameMidlet;

import connection.Connector;
import harness.MidletRunner;

/** The SMS shop: where its offers open, the unpaid answer, and each offer's grant when paid. */
@RunWith(MidletRunner.class)
public class ShopTest {
	// Presses a key on the purchase screen until it leaves the given mode (a press that comes
	// while the screen takes its keys can be lost).
	static void press(GameScreen screen, GameCore core, int key, int mode) throws Exception {
		// Up to 10 presses, each followed by up to 15 waits of 20 ms (about 3 s in all); it stops
		// as soon as the mode changes or another screen is shown.
		for (int i = 0; i < 10 && core.screenMode == mode && GameMidlet.display.getCurrent() == screen; i++) {
			screen.keyPressed(key);
			for (int k = 0; k < 15 && core.screenMode == mode && GameMidlet.display.getCurrent() == screen; k++) {
				Thread.sleep(20);
			}
		}
	}

	// Sends the offer's messages (OK on the offer, OK after each success) and returns to the game.
	static GameCore buy(int offer) throws Exception {
		Scene.game();
		Game.instance.openShop(offer);
		GameScreen screen = Scene.shop();
		GameCore core = Scene.core(screen);
		// One pass per message: a press in mode 0 must reach mode 3, and a press there moves on,
		// so an offer with maxCount 2 runs twice.
		do {
			press(screen, core, -6, 0);
			assertEquals(3, Scene.await(core, 3).screenMode);
			press(screen, core, -6, 3);
		} while (core.count < core.maxCount);
		for (int i = 0; i < 100 && GameMidlet.display.getCurrent() != Game.instance; i++) {
			Thread.sleep(20);
		}
		assertSame(Game.instance, GameMidlet.display.getCurrent());
		return core;
	}

	@Test
	public void unpaidPurchaseFailsAndBackResumesTheGame() throws Exception {
		Game g = Scene.fresh(0);
		int money = g.player.inventory.money;
		Scene.press(-6);
		for (int i = 0; i < 3; i++) {
			Scene.press(-2);
		}
		Scene.press(-5);
		Scene.press(-5);
		assertEquals(0, Scene.offer());
		GameScreen screen = Scene.shop();
		GameCore core = Scene.core(screen);
		assertEquals("10669500", core.resourceName);
		// Connector is unpaid here, so the send ends in mode 4 and money is unchanged.
		press(screen, core, -5, 0);
		assertEquals(4, Scene.await(core, 4).screenMode);
		assertEquals(money, g.player.inventory.money);
		press(screen, core, -6, 4);
		assertEquals(0, core.screenMode);
		press(screen, core, -7, 0);
		assertEquals(1, core.screenMode);
		press(screen, core, -7, 1);
		for (int i = 0; i < 100 && GameMidlet.display.getCurrent() != g; i++) {
			Thread.sleep(20);
		}
		assertSame(g, GameMidlet.display.getCurrent());
	}

	@Test
	public void eachOfferIsGrantedWithItsLastMessage() throws Exception {
		Game g = Scene.fresh(0);
		PlayerCharacter p = g.player;
		Connector.setPaid(true);
		try {
			// The buys share one player, and the asserted skill points (6, then 10, then 18)
			// include earlier grants, so reordering the calls changes them.
			buy(0);
			assertEquals(150000, p.inventory.money);
			buy(1);
			assertEquals(6, p.level_);
			assertEquals(6, p.skillPoints);
			GameCore.expansionUnlocked = 0;
			assertEquals(2, buy(3).maxCount);
			assertEquals(1, GameCore.expansionUnlocked);
			assertEquals(10, p.skillPoints);
			buy(4);
			assertEquals(18, p.skillPoints);
			buy(5);
			assertTrue(g.escaped);
			buy(6);
			assertEquals(5, p.inventory.entries.size());
			assertEquals(2, ((Consumable) p.inventory.entries.elementAt(0)).count);
			Game.settings.progress.enhanceSafe = true;
			buy(7);
			assertFalse(Game.settings.progress.enhanceSafe);
			p.takeDamage(100000);
			buy(2);
			assertEquals(p.maxHP, p.hp);
			assertEquals(0, p.actionType);
			assertEquals(7, p.inventory.entries.size());
		} finally {
			Connector.setPaid(false);
		}
	}

	@Test
	public void offersOpenOnDeathAtTheStageGateAndInTheMenu() throws Exception {
		Game g = Scene.fresh(3);
		// With the partner at 0 hp and the expansion locked, a single tick opens offer 3.
		g.partner.hp = 0;
		GameCore.expansionUnlocked = 0;
		Scene.tick(1);
		assertEquals(3, Scene.offer());
		Scene.game();
		Scene.tick(1);
		assertEquals(3, g.stage);
		g.player.takeDamage(100000);
		// Allows up to 40 ticks for the death to bring up the purchase screen.
		for (int i = 0; i < 40 && !(GameMidlet.display.getCurrent() instanceof GameScreen); i++) {
			Scene.tick(1);
		}
		assertEquals(2, Scene.offer());
		g = Scene.game();
		g.showNotify();
		assertEquals(g.player.maxHP, g.player.hp);
		Scene.press(-6);
		for (int i = 0; i < 3; i++) {
			Scene.press(-2);
		}
		Scene.press(-5);
		assertEquals(5, g.list.items.length);
		// With enhanceFailed set, leaving and reopening the page adds a sixth entry; the flag is
		// reset so later tests see it false.
		Game.settings.progress.enhanceFailed = true;
		Scene.press(-7);
		Scene.press(-5);
		Game.settings.progress.enhanceFailed = false;
		assertEquals("恢复装备", g.list.items[5]);
	}
}
