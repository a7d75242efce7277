/*
 * Plays the menu and the sounds through key presses and checks, through MidletRunner.requests,
 * what the game asked of the platform. The a_, b_ and c_ name prefixes set the order, because
 * name-ascending sorting is fixed on the class; the exit test therefore runs last, and it restores
 * midletInstance in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.fenroto.client.GameMidlet;

import harness.MidletRunner;

/** Music and the hit effect, then the menu's more-games link and exit (last, as it ends the MIDlet). */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static void menuRow(int row) throws Exception {
		// Opens the menu with the left soft key, moves down row times and confirms.
		Scene.press(-6);
		for (int i = 0; i < row; i++) {
			Scene.press(-2);
		}
		Scene.press(-5);
	}

	@Test
	public void a_musicLoopsAndAHitPlaysTheEffect() throws Exception {
		Game g = Scene.fresh(0);
		assertEquals(Player.STARTED, g.music.player.getState());
		g.partner.hp = 0;
		PlayerCharacter p = g.player;
		p.setFacing((byte) 1);
		Unit m = Scene.spawn(0, p.posX + 30, p.posY - 4);
		m.hp = m.maxHp = 10000;
		m.paused = true;
		// The monster has 10000 hp and is paused, so fire is pressed until its hp first drops, at
		// most 40 times.
		for (int i = 0; i < 40 && m.hp == 10000; i++) {
			Scene.press(-5);
		}
		final Vector events = new Vector();
		// The listener is added after the hit, so it sees the effect's later events; the polling
		// below waits up to 50 times 20 ms, one second, for its end of media.
		g.hitSound.player.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				events.addElement(event);
			}
		});
		for (int i = 0; i < 50 && !events.contains(PlayerListener.END_OF_MEDIA); i++) {
			Thread.sleep(20);
		}
		assertTrue(events.contains(PlayerListener.END_OF_MEDIA));
	}

	@Test
	public void b_moreGamesOpensTheUrlOfTheJad() throws Exception {
		Scene.fresh(0);
		// Cleared first, so index 0 holds the request made by menu row 5.
		MidletRunner.requests.clear();
		menuRow(5);
		assertEquals("platformRequest http://localhost/", MidletRunner.requests.get(0));
	}

	@Test
	public void c_exitReleasesTheSoundAndEndsTheMidlet() throws Exception {
		Game g = Scene.fresh(0);
		GameMidlet midlet = GameMidlet.midletInstance;
		MidletRunner.requests.clear();
		try {
			menuRow(6);
			assertNull(g.music.player);
			assertNull(g.hitSound.player);
			// Exit sets both players and the MIDlet instance to null and calls notifyDestroyed,
			// which the runner records instead of carrying out.
			assertNull(GameMidlet.midletInstance);
			assertTrue(MidletRunner.requests.contains("notifyDestroyed"));
		} finally {
			GameMidlet.midletInstance = midlet;
		}
	}
}
