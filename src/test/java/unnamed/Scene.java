package unnamed;

import javax.microedition.lcdui.Form;

import com.fenroto.client.GameMidlet;

/**
 * Test helper: waits for the running game to load, takes the display away from it so that its
 * own loop rests, and steps it tick by tick.
 */
final class Scene {
	static Game game() throws Exception {
		while (Game.instance == null || Game.loadProgress(Game.instance) < 40) {
			Thread.sleep(20);
		}
		if (Game.instance.isShown()) {
			GameMidlet.display.setCurrent(new Form(""));
			while (Game.instance.isShown()) {
				Thread.sleep(20);
			}
			Thread.sleep(100);
		}
		return Game.instance;
	}

	static void tick(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Game.instance.tick();
		}
	}
}
