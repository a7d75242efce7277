package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import com.fenroto.client.GameMidlet;

/**
 * Test helper: waits for the running game to load, takes the display away from it so that its
 * own loop rests, and steps it tick by tick with keys pressed as a player would.
 */
final class Scene {
	static Game game() throws Exception {
		// Load progress 40 counts as fully loaded.
		while (Game.instance == null || Game.loadProgress(Game.instance) < 40) {
			Thread.sleep(20);
		}
		if (!(GameMidlet.display.getCurrent() instanceof Form)) {
			// Showing a Form hides the canvas, so only tick() drives the game from here.
			GameMidlet.display.setCurrent(new Form(""));
			while (!(GameMidlet.display.getCurrent() instanceof Form) || Game.instance.isShown()) {
				Thread.sleep(20);
			}
			// Gives a frame already under way time to end.
			Thread.sleep(100);
		}
		return Game.instance;
	}

	// Stage n without its monsters, a new level 1 hero at (20, 200) and the partner beside him.
	static Game fresh(int stage) throws Exception {
		Game g = game();
		g.setPhase((byte) 0);
		g.escaped = false;
		g.loadStage(stage);
		// Removes the stage's monsters.
		g.units.removeAllElements();
		PlayerCharacter p = new PlayerCharacter(0, (short) 1);
		p.initLevelStats();
		p.posX = 20;
		p.posY = 200;
		g.player = p;
		p.loadResources();
		// The partner follows the new hero, not the one replaced.
		g.partner.owner = p;
		g.partner.updateStats(true);
		// Drops keys still held from earlier tests.
		KeyState.clearAllKeys();
		return g;
	}

	// Reads the save back as the start does: load steps 3 (hero and stage) and 4 (partner and HUD).
	static Game restart() throws Exception {
		Game g = game();
		// loadProgress is private. Setting it to 3 makes the two advanceLoad calls run steps 3 and
		// 4, and 40 marks loading done for game().
		Field progress = Game.class.getDeclaredField("loadProgress");
		progress.setAccessible(true);
		progress.setInt(g, 3);
		Game.advanceLoad(g);
		Game.advanceLoad(g);
		progress.setInt(g, 40);
		return g;
	}

	static Unit spawn(int kind, int x, int y) {
		Unit u = new Unit(0, Game.unitDefs[kind], x, y);
		Game.instance.units.addElement(u);
		return u;
	}

	// A paused monster of 10000 hp just ahead of the hero, who faces it with the partner down.
	static Unit dummy(Game g) {
		g.partner.hp = 0;
		g.player.setFacing((byte) 1);
		Unit m = spawn(0, g.player.posX + 30, g.player.posY - 4);
		m.hp = m.maxHp = 10000;
		m.paused = true;
		return m;
	}

	static void tick(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Game.instance.tick();
		}
	}

	// Presses and releases a key, then lets the game take one tick.
	static void press(int key) throws Exception {
		// Releasing before the tick means the game sees exactly one press.
		Game.instance.keyPressed(key);
		Game.instance.keyReleased(key);
		tick(1);
	}

	static GameScreen shop() throws Exception {
		// Waits up to about 4 seconds. If another screen is shown, the cast throws
		// ClassCastException.
		for (int i = 0; i < 200 && !(GameMidlet.display.getCurrent() instanceof GameScreen); i++) {
			Thread.sleep(20);
		}
		return (GameScreen) GameMidlet.display.getCurrent();
	}

	// The offer (GameScreen mode) that the shown purchase screen was opened with.
	static int offer() throws Exception {
		Field mode = GameScreen.class.getDeclaredField("mode");
		mode.setAccessible(true);
		// A byte field read by reflection comes back boxed as a Byte.
		return ((Byte) mode.get(shop())).intValue();
	}

	static GameCore core(GameScreen screen) throws Exception {
		Field engine = GameScreen.class.getDeclaredField("engine");
		engine.setAccessible(true);
		return (GameCore) engine.get(screen);
	}

	// Waits until the purchase screen reaches the given mode.
	static GameCore await(GameCore core, int mode) throws Exception {
		// Gives up after about 6 seconds and returns the core whether or not the mode was reached.
		for (int i = 0; i < 300 && core.screenMode != mode; i++) {
			Thread.sleep(20);
		}
		return core;
	}

	static String lastLog() {
		Game g = Game.instance;
		RichTextView line = (RichTextView) g.log.lastElement();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < line.lines.size(); i++) {
			java.util.Vector parts = (java.util.Vector) line.lines.elementAt(i);
			for (int k = 0; k < parts.size(); k++) {
				// Only String parts are joined; other parts of a rich line are skipped.
				if (parts.elementAt(k) instanceof String) {
					text.append(parts.elementAt(k));
				}
			}
		}
		return text.toString();
	}
}
