/*
 * Game is a full-screen canvas built in steps: another caller polls loadProgress and calls
 * advanceLoad until the count reaches 40. Step 39 starts the run loop, which calls tick and
 * repaints every frameTime ms while the canvas is shown. The phase field sets what a tick does: 0
 * plays a frame (input, hero, units, partner, projectiles, drops, cleanup, camera), 1 runs the
 * menu, and 3 waits on a text box. paint reads the same lists and phase to draw the map layers,
 * actors, HUD and menu. Clearing a stage or the hero's death hands over to a purchase screen; when
 * the canvas is shown again, showNotify revives a dead hero.
 */
package unnamed;

import com.fenroto.client.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The scene: loads the tables, art and stage, then runs the hero, his partner, the monsters, their
 * sprites and drops, the HUD and the menu, one tick every frameTime ms.
 */
public final class Game extends Canvas implements Runnable {
	public static Game instance;
	static int frameTime = 50;
	/**
	 * Worked out once at class load: 1000 / 50 = 20 ticks per second. Changing frameTime later
	 * does not update it.
	 */
	static int ticksPerSecond = 1000 / frameTime;
	static int repaintDelay = 50;
	/**
	 * Stages 0-4. From stage 0, 1 or 2 a cleared stage leads on freely. Leaving stage 3 needs the
	 * expansion: without it, offer 3 is shown once. With it, stage 4 wraps back to 0.
	 */
	private static final int STAGES = 5, FREE_STAGES = 4;
	// Key indices of the six slots: '1', '3', '7', '9', '0' and '#'.
	private static final int[] SLOT_KEYS = { 12, 14, 18, 20, 11, 21 };
	/**
	 * select treats these by index: 0 status, 1-3 list pages 2-4, 4 save, 5 more games, 6 exit.
	 */
	private static final String[] MENU = { "状态", "技能", "物品", "商城", "保存", "更多游戏", "退出" };
	/**
	 * Indices are the offer numbers passed to openShop. Empty labels are never listed, and entry 7
	 * appears only once an enhance flag is set in the saved progress.
	 */
	private static final String[] OFFERS = { "金币", "等级", "", "开启关卡", "技能点", "", "大礼包", "恢复装备" };
	static TileData[] actorDefs, unitDefs;
	static ItemType[] itemTypes;
	static ItemInfo[] itemInfos;
	static String[] textColors, qualityColors;
	static Image digitImage, bigDigitImage, flashImage;
	static ActionFile hitEffect, effects, deathEffect, statusEffects;
	static final Settings settings = new Settings();

	PlayerCharacter player;
	Summon partner;
	Vector units = new Vector();
	Vector sprites = new Vector(), drops = new Vector(), log = new Vector();
	TileMap map;
	Image goldIcon, equipIcons;
	StatusPanel statusPanel;
	int mode, stage, cameraX, cameraY, score, pendingSpawns, reviveCount, tutorialStep, tutorialTimer;
	boolean hasPartner = true, hasSummon = true, escaped, timeStopped, avatarChanged, tutorialDone;
	/**
	 * page is 0 for the main menu, 1 for the status text, 2 for skills, 3 for items and 4 for the
	 * shop list. downKey is the key held for repeat.
	 */
	private int loadProgress, downKey, messageTicks, textTicks, logTicks, page;
	/**
	 * 0 is play, 1 the menu and 3 a pause on a text box until fire is pressed.
	 */
	private byte phase;
	private boolean gateShown;
	SoundPlayer music, hitSound;
	private RichTextView message, text, info;
	private ListMenu menu;
	ListMenu list;
	private Object[] listData;

	public Game() {
		// Stored statically so other classes can reach the running game.
		instance = this;
		setFullScreenMode(true);
	}

	public final void start() {
		new RepaintThread(this).start();
	}

	static int loadProgress(Game game) {
		return game.loadProgress;
	}

	static void advanceLoad(Game game) throws Exception {
		game.loadStep();
	}

	/**
	 * Each call does one step and then advances the counter. Steps 6-38 do nothing, so the bar
	 * keeps filling. Step 39 starts the tick thread, which leaves the counter at 40, the value
	 * paint and showNotify test for.
	 */
	private void loadStep() throws Exception {
		switch (loadProgress) {
		case 0:
			KeyState.resetClip(0, 0, 240, 320);
			actorDefs = readUnits("/actor.tbd");
			unitDefs = readUnits("/unit.tbd");
			DataInputStream in = open("/item.tbd");
			// item.tbd is a count followed by fixed-order records, and each field must be read in
			// its stored order.
			itemTypes = new ItemType[in.readInt()];
			for (int i = 0; i < itemTypes.length; i++) {
				ItemType t = itemTypes[i] = new ItemType();
				t.label = in.readUTF();
				t.info = in.readUTF();
				t.typeId = in.readByte();
				t.group = in.readByte();
				t.tier = in.readByte();
				t.baseCount = in.readInt();
				t.iconIndex = in.readShort();
				t.hpPercent = in.readInt();
				t.attackPercent = in.readInt();
				t.defensePercent = in.readInt();
				t.accuracyBonus = in.readInt();
			}
			in = open("/equip.tbd");
			itemInfos = new ItemInfo[in.readInt()];
			for (int i = 0; i < itemInfos.length; i++) {
				ItemInfo e = itemInfos[i] = new ItemInfo();
				e.name = in.readUTF();
				e.note = in.readUTF();
				e.iconFile = in.readUTF();
				e.id = in.readByte();
				e.requiredLevel = in.readByte();
				e.equipSlot = in.readByte();
				e.hp = in.readShort();
				e.mp = in.readShort();
				e.attack = in.readShort();
				e.defense = in.readShort();
				e.crit = in.readShort();
				e.hit = in.readShort();
				e.dodge = in.readShort();
			}
			in = open("/color.tbd");
			// color.tbd holds two string lists: text colors, indexed by showMessage, and quality
			// colors.
			textColors = readStrings(in);
			qualityColors = readStrings(in);
			break;
		case 1:
			digitImage = ImageUtil.loadCompressedImage("/pic/num.p");
			bigDigitImage = ImageUtil.loadCompressedImage("/pic/num_big.p");
			flashImage = ImageUtil.loadCompressedImage("/pic/flash.p");
			goldIcon = ImageUtil.loadCompressedImage("/pic/gold.p");
			equipIcons = ImageUtil.loadCompressedImage("/pic/icon_equip.p");
			break;
		case 2:
			hitEffect = KeyState.loadActionFile("hit", new String[] { "hit" }, true);
			effects = KeyState.loadActionFile("effect", new String[] { "effect" }, true);
			deathEffect = KeyState.loadActionFile("die", new String[] { "die" }, true);
			statusEffects = KeyState.loadActionFile("status", new String[] { "status" }, true);
			break;
		case 3:
			player = settings.load();
			// With no saved hero, a new level-1 hero starts at (20, 200).
			if (player == null) {
				player = new PlayerCharacter(0, (short) 1);
				player.initLevelStats();
				player.posX = 20;
				player.posY = 200;
			}
			loadStage(stage);
			player.loadResources();
			// A hero saved dead is revived, which reloads the stage and puts him at its start.
			if (player.isDead()) {
				revive();
			}
			break;
		case 4:
			// The partner needs the hero, so it is made after step 3, using actor definition 1 and
			// placed 30 px below him.
			partner = new Summon(actorDefs[1], player);
			partner.posX = player.posX;
			partner.posY = player.posY + 30;
			partner.updateStats(true);
			statusPanel = new StatusPanel();
			statusPanel.refresh(true);
			break;
		case 5:
			music = new SoundPlayer("/sound/bgm.mid", -1);
			music.play();
			hitSound = new SoundPlayer("/sound/hit.wav");
			break;
		case 39:
			new Thread(this).start();
			break;
		}
		loadProgress++;
	}

	private static DataInputStream open(String path) {
		return new DataInputStream("".getClass().getResourceAsStream(path));
	}

	/**
	 * The count is a signed byte, so at most 127 strings. A count of 0 gives null rather than an
	 * empty array.
	 */
	private static String[] readStrings(DataInputStream in) throws IOException {
		int n = in.readByte();
		if (n == 0) {
			return null;
		}
		String[] s = new String[n];
		for (int i = 0; i < n; i++) {
			s[i] = in.readUTF();
		}
		return s;
	}

	// Unit records: the TileData fields that Unit, Summon and PlayerCharacter read, skill slots last.
	private static TileData[] readUnits(String path) throws IOException {
		DataInputStream in = open(path);
		TileData[] defs = new TileData[in.readInt()];
		for (int i = 0; i < defs.length; i++) {
			TileData d = defs[i] = new TileData();
			d.category = in.readByte();
			d.itemId = in.readShort();
			d.name = in.readUTF();
			d.description = in.readUTF();
			d.attributes = readStrings(in);
			d.values = readStrings(in);
			d.width = in.readInt();
			d.flags = in.readShort();
			d.height = in.readInt();
			d.tileHeight = in.readShort();
			d.originX = in.readInt();
			d.spriteX = in.readShort();
			d.originY = in.readInt();
			d.spriteY = in.readShort();
			d.layer = in.readInt();
			d.spriteH = in.readShort();
			d.frame = in.readInt();
			d.spriteW = in.readShort();
			// Per-unit list: a byte count, then for each entry an int id, two shorts, a byte and
			// three shorts.
			int n = in.readByte();
			d.tileIds = new int[n];
			d.widths = new short[n];
			d.offsets = new short[n];
			d.pixelsA = new byte[n];
			d.frames = new short[n][3];
			for (int k = 0; k < n; k++) {
				d.tileIds[k] = in.readInt();
				d.widths[k] = in.readShort();
				d.offsets[k] = in.readShort();
				d.pixelsA[k] = in.readByte();
				for (int j = 0; j < 3; j++) {
					d.frames[k][j] = in.readShort();
				}
			}
		}
		return defs;
	}

	// Loads stage n's tile map and its spawn list; the hero keeps his position.
	final void loadStage(int n) throws IOException {
		stage = n;
		gateShown = false;
		map = new TileMap(240, 320);
		map.load(ImageUtil.readAll("".getClass().getResourceAsStream("/map/map" + n + ".m")), false);
		TileMap spawns = new TileMap(240, 320);
		spawns.load(ImageUtil.readAll("".getClass().getResourceAsStream("/map/unit" + n + ".m")), false);
		// Units, sprites and drops from the previous stage are all dropped before the spawn list
		// fills units, each spawn getting its list index.
		units.removeAllElements();
		sprites.removeAllElements();
		drops.removeAllElements();
		for (int i = 0; i < spawns.entryKind.length; i++) {
			units.addElement(new Unit(i, unitDefs[spawns.entryKind[i]], spawns.entryX[i], spawns.entryY[i]));
		}
		if (partner != null) {
			partner.posX = 20;
			partner.posY = 230;
			partner.updateStats(true);
		}
	}

	public final void run() {
		// The loop ends once the midlet instance is cleared. A failing tick is printed and the
		// next frame still runs.
		while (GameMidlet.midletInstance != null) {
			long start = System.currentTimeMillis();
			if (isShown()) {
				try {
					tick();
				} catch (Exception e) {
					e.printStackTrace();
				}
				repaint();
				serviceRepaints();
			}
			// The rest of the frame is slept, but never less than 5 ms: a 60 ms tick gives a wait
			// of -10, so 5 is used.
			long wait = frameTime - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	final void tick() throws IOException {
		ImageUtil.tick();
		// The last pressed key is sent again each tick until it is released.
		if (downKey != 0) {
			KeyState.holdKey(downKey);
		}
		if (phase == 1) {
			menuTick();
			return;
		}
		if (phase == 3) {
			if (KeyState.isFire(true)) {
				textTicks = 0;
				setPhase((byte) 0);
			}
			return;
		}
		handleKeys();
		player.update();
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (!u.isDead()) {
				// A paused unit keeps its previous target.
				u.target = u.paused ? u.target : u.pickTarget(player, partner);
				if (u.target != null && !u.paused) {
					u.attackNearby();
					u.attackTarget(u.target);
				} else if (u.actionType == 0) {
					u.setAction((byte) 0);
				}
				// A drop in hp across hitTarget shows that the hero's attack landed, which is what
				// triggers the hit sound.
				int hp = u.hp;
				player.hitTarget(u);
				if (u.hp < hp) {
					// MicroEmulator closes a sampled sound once it has played; it is opened again.
					if (hitSound.player != null && hitSound.player.getState() == Player.CLOSED) {
						hitSound = new SoundPlayer("/sound/hit.wav");
					}
					hitSound.play();
				}
			}
			u.update();
		}
		// A dead partner gets its stats restored only while escaped is set.
		if (partner.isDead()) {
			if (escaped) {
				partner.updateStats(true);
			}
		} else {
			// pickTarget folds over every unit, keeping the better of the running best and the
			// next unit.
			Unit best = null;
			for (int i = 0; i < units.size(); i++) {
				best = partner.pickTarget(best, (Unit) units.elementAt(i));
			}
			partner.target = best;
			if (best != null) {
				partner.attackNearby();
			} else {
				// With nothing to fight, the partner heads for the hero's feet.
				partner.moveToward(player.posX, player.posY + player.frameHeight, 40, 10, 10, false);
			}
		}
		partner.update();
		for (int i = 0; i < sprites.size(); i++) {
			Unit s = (Unit) sprites.elementAt(i);
			s.update();
			if (s instanceof ActionSprite) {
				ActionSprite a = (ActionSprite) s;
				a.applyVelocity();
				// A projectile more than 80 px past either side of the map is finished.
				if (a.posX < -80 || a.posX > map.mapWidth + 80) {
					a.finished = true;
				}
				// Sprites from groups 0 and 14 test every unit. All others test only the hero (k =
				// 0) and the partner (k = 1). A sprite stops testing after its first hit.
				boolean ours = a.owner.groupId == 0 || a.owner.groupId == 14;
				int count = ours ? units.size() : 2;
				for (int k = 0; k < count && !a.finished; k++) {
					Unit t = ours ? (Unit) units.elementAt(k) : k == 0 ? (Unit) player : partner;
					if (!t.isDead() && a.canHit(t)) {
						a.attackTarget(t);
						a.finished = a.hit;
					}
				}
			}
		}
		for (int i = 0; i < drops.size(); i++) {
			((Npc) drops.elementAt(i)).update();
		}
		refreshUnits();
		follow();
		messageTicks--;
		textTicks--;
		// The log shows the newest entry 60 ticks after addLog, then drops the oldest every 40
		// ticks.
		if (--logTicks < 0 && log.size() > 0) {
			log.removeElementAt(0);
			logTicks = 40;
		}
	}

	private void handleKeys() {
		for (int i = 0; i < SLOT_KEYS.length; i++) {
			// A slot fires only while the hero is idle and its cooldown has run out.
			if (KeyState.consumePressed(SLOT_KEYS[i], true) && player.slots[i] != null && player.actionType == 0
					&& player.cooldownElapsed[i] >= player.cooldownMax[i]) {
				if (player.slotActive[i]) {
					player.useSlot(i);
				} else {
					// A prop slot uses the first matching stack, and the cooldown starts only if a
					// potion was actually drunk.
					Consumable c = findProp(player.slots[i][0]);
					if (c != null && usePotion(c)) {
						player.startCooldown(i);
					}
				}
			}
		}
		// Key 9 opens the main menu and ends input handling for this tick.
		if (KeyState.consumePressed(9, true)) {
			phase = 1;
			page = 0;
			menu = new ListMenu(MENU, 120, 1, 3, KeyState.smallFont, false);
			statusPanel.hidden = true;
			return;
		}
		if (KeyState.isFire(true)) {
			player.startAttack();
			return;
		}
		// Movement is read only while the hero is idle, with left taking priority over right, up
		// and down. With no direction held, a walk changes back to standing.
		if (player.actionType != 0) {
			return;
		}
		if (KeyState.isLeft() || KeyState.isLeftHeld()) {
			walk(0);
		} else if (KeyState.isRight() || KeyState.isRightHeld()) {
			walk(1);
		} else if (KeyState.isUp() || KeyState.isUpHeld()) {
			walk(2);
		} else if (KeyState.isDown() || KeyState.isDownHeld()) {
			walk(3);
		} else if (player.action == 1) {
			player.setAction((byte) 0);
		}
	}

	// Left and right take the walk pose's own offsets; up and down step by stateLevel.
	private void walk(int dir) {
		player.setFacing((byte) dir);
		if (dir > 1) {
			player.frameOffsetY = dir == 2 ? -player.stateLevel : player.stateLevel;
		}
		player.setAction((byte) 1);
	}

	/**
	 * Returns the first inventory consumable of that type id, or null.
	 */
	private Consumable findProp(int typeId) {
		for (int i = 0; i < player.inventory.entries.size(); i++) {
			Object o = player.inventory.entries.elementAt(i);
			if (o instanceof Consumable && ((Consumable) o).span.typeId == typeId) {
				return (Consumable) o;
			}
		}
		return null;
	}

	// Groups 0 and 1 are the healing and mana potions; other props are not used up.
	private boolean usePotion(Consumable c) {
		if (c.span.group == 0) {
			// Healing is capped: hp 80 of 100 plus 50 gives 100.
			player.hp = Math.min(player.maxHP, player.hp + c.span.baseCount);
		} else if (c.span.group == 1) {
			player.mp = Math.min(player.maxMP, player.mp + c.span.baseCount);
		} else {
			return false;
		}
		player.inventory.reduceStack(c, 1);
		statusPanel.refresh(false);
		return true;
	}

	// A gem (groups 2-5) goes into the first free socket of the equipped items.
	private void setGem(Consumable c) {
		if (c.span.group < 2 || c.span.group > 5) {
			return;
		}
		for (int i = 0; i < player.equipped.length; i++) {
			for (byte k = 0; player.equipped[i] != null && k < player.equipped[i].slots.length; k++) {
				if (player.equipped[i].slots[k] == null) {
					player.equipped[i].setSlot(k, new Consumable(c.span, 1));
					player.inventory.reduceStack(c, 1);
					player.checkBonus((byte) 5);
					player.updateStats(false);
					return;
				}
			}
		}
	}

	private void follow() {
		// Centres the 240x320 view on the hero, clamped to the map: on a 480-wide map, a hero at x
		// 400 with a 32-wide frame gives 400 + 16 - 120 = 296, clamped to 240.
		cameraX = Math.max(0, Math.min(map.mapWidth - 240, player.posX + (player.frameWidth >> 1) - 120));
		cameraY = Math.max(0, Math.min(map.mapHeight - 320, player.posY + (player.frameHeight >> 1) - 160));
	}

	final void onFrameChanged() {
		// The hero is kept 11 px from the sides and 5 px from the bottom.
		updateSprite(player, 11, 5);
		follow();
	}

	// Moves the unit by its frame offset, keeping it inside the map by the given margins.
	final void updateSprite(Unit u, int marginX, int marginY) {
		u.applyVelocity();
		u.posX = Math.max(marginX, Math.min(map.mapWidth - u.frameWidth - marginX, u.posX));
		// The top quarter of the map is out of reach: on a 320-high map, y never goes below 80.
		u.posY = Math.max(map.mapHeight >> 2, Math.min(map.mapHeight - u.frameHeight - marginY, u.posY));
	}

	final void addSprite(Unit u) {
		(u instanceof ActionSprite || u instanceof Monster ? sprites : units).addElement(u);
	}

	// Drops what is finished; a cleared stage leads to the next, past the free ones only when unlocked.
	final void refreshUnits() {
		Vector[] all = { units, sprites, drops };
		for (int k = 0; k < all.length; k++) {
			// Removal runs from the back so that indices still to be checked do not shift.
			for (int i = all[k].size() - 1; i >= 0; i--) {
				if (((Actor) all[k].elementAt(i)).finished) {
					all[k].removeElementAt(i);
				}
			}
		}
		// Sprites do not count: a stage is cleared when no unit or drop is left and the hero is
		// alive.
		if (units.isEmpty() && drops.isEmpty() && player.hp > 0) {
			if (stage + 1 < FREE_STAGES || GameCore.expansionUnlocked != 0) {
				enterStage(stage + 1 < STAGES ? stage + 1 : 0);
			} else if (!gateShown) {
				gateShown = true;
				openShop(3);
			}
		}
	}

	final void onDefeated(Unit u) {
		u.setAction((byte) 4);
		// The defeated unit's level height is added to both score and experience.
		score += u.level.height;
		player.addExp(u.level.height);
		int r = ImageUtil.randomInt(0, 10);
		Object reward;
		byte icon = -1;
		// A roll below 6 drops gold worth level.tileHeight, a roll below 9 drops one potion of the
		// first item types, and anything higher drops a random equipment piece.
		if (r < 6) {
			reward = new Integer(u.level.tileHeight);
		} else if (r < 9) {
			ItemType t = itemTypes[ImageUtil.randomInt(0, 2)];
			reward = new Consumable(t, 1);
			icon = (byte) t.iconIndex;
		} else {
			ItemInfo e = itemInfos[ImageUtil.randomInt(0, itemInfos.length)];
			reward = new Equipment(e, (byte) ImageUtil.randomInt(0, 4));
			icon = e.id;
		}
		// The drop starts at the unit's horizontal centre, 16 px above its bottom.
		drops.addElement(new Npc(0, (byte) 13, icon, u.posX + (u.frameWidth >> 1), u.posY + u.frameHeight - 16, (byte) 4,
				(byte) 0, 0, (byte) ImageUtil.randomInt(0, 2), reward));
	}

	final void onPlayerDead() {
		// Offer 2 is the revive purchase. The hero is brought back by showNotify when the game is
		// shown again.
		openShop(2);
	}

	// Shows the purchase screen of one offer; the game resumes when it is shown again.
	final void openShop(int offer) {
		GameMidlet.display.setCurrent(new GameScreen(GameMidlet.midletInstance, (byte) offer));
	}

	protected final void showNotify() {
		KeyState.clearAllKeys();
		downKey = 0;
		// The load check keeps this from running before step 3 has created the hero.
		if (loadProgress >= 40 && player.isDead()) {
			revive();
		}
	}

	// The hero back at full hp and mp at the start of his stage.
	private void revive() {
		player.resetState2();
		player.updateStats(true);
		enterStage(stage);
	}

	// Stage n from its start, the hero at its left.
	private void enterStage(int n) {
		try {
			loadStage(n);
		} catch (IOException e) {
			e.printStackTrace();
		}
		player.posX = 20;
		player.posY = 200;
	}

	final int getPhase() {
		return phase;
	}

	final void setPhase(byte state) {
		phase = state;
	}

	final void showMessage(String s, int color) {
		// Wrapped in a color tag taken from textColors and shown for 40 ticks.
		message = new RichTextView("<c=" + textColors[color] + ",0,1>" + s, 1, 0, KeyState.smallFont, 16);
		message.centerText();
		messageTicks = 40;
	}

	/**
	 * Shown for 60 ticks. With pause set, phase 3 holds all play until fire is pressed.
	 */
	final void showText(String s, boolean pause) {
		text = new RichTextView(s, 220, 48, 1, 0, KeyState.smallFont);
		textTicks = 60;
		if (pause) {
			setPhase((byte) 3);
		}
	}

	final void addLog(String s) {
		log.addElement(new RichTextView(s, 1, 0, KeyState.smallFont, 14));
		// Only the three newest entries are kept.
		if (log.size() > 3) {
			log.removeElementAt(0);
		}
		logTicks = 60;
	}

	final void notifyProp(ItemType type, int count, boolean gained) {
		statusPanel.refresh(false);
	}

	// Sine and cosine of whole degrees, scaled by 1000; callers use only their ratio.
	final int sin(int degrees) {
		// Truncated toward zero: sin(90) gives 1000 and cos(90) gives 0.
		return (int) (Math.sin(Math.toRadians(degrees)) * 1000);
	}

	final int cos(int degrees) {
		return (int) (Math.cos(Math.toRadians(degrees)) * 1000);
	}

	// Draws value with the digit strip (glyphs 0-9 in a row), padded to zeros digits, step pixels apart.
	static void drawNumber(Graphics g, Image strip, int value, int x, int y, int step, int zeros, int transform) {
		// For example, value 7 with zeros 3 draws 0, 0, 7. Each digit picks its glyph by its
		// character code minus '0', with glyphs one tenth of the strip wide.
		String s = Integer.toString(value);
		while (s.length() < zeros) {
			s = "0" + s;
		}
		int w = strip.getWidth() / 10;
		for (int i = 0; i < s.length(); i++) {
			ImageUtil.drawTile(g, strip, s.charAt(i) - '0', w, strip.getHeight(), transform, x + i * step, y);
		}
	}

	private void menuTick() {
		boolean fire = KeyState.isFire(true);
		boolean back = KeyState.consumePressed(10, true);
		// On the status page either key returns to the main menu.
		if (page == 1) {
			if (fire || back) {
				page = 0;
			}
			return;
		}
		ListMenu m = page == 0 ? menu : list;
		int old = m.selectedIndex;
		m.moveSelection();
		m.entries[m.selectedIndex].scrollOffset++;
		// Moving the selection rebuilds the description text.
		if (old != m.selectedIndex) {
			describe();
		}
		// Back on a list page returns to the main menu, and back on the main menu resumes play.
		if (back) {
			if (page == 0) {
				phase = 0;
				statusPanel.hidden = false;
			}
			page = 0;
		} else if (fire) {
			select(m.selectedIndex);
		} else if (page == 3 && listData[list.selectedIndex] instanceof Consumable) {
			for (int i = 0; i < SLOT_KEYS.length; i++) {
				if (KeyState.consumePressed(SLOT_KEYS[i], true)) {
					ItemType t = ((Consumable) listData[list.selectedIndex]).span;
					player.slots[i] = new int[] { t.typeId, t.iconIndex };
					player.slotActive[i] = false;
					player.initPropSlot(i, t.iconIndex);
					statusPanel.refresh(false);
				}
			}
		}
	}

	private void select(int index) {
		if (page == 0) {
			if (index == 0) {
				page = 1;
				info = new RichTextView(statusText(), 220, 280, 1, 0, KeyState.smallFont);
			} else if (index < 4) {
				page = index + 1;
				buildList(0);
			} else if (index == 4) {
				settings.save(true);
				phase = 0;
				statusPanel.hidden = false;
				showMessage("保存成功", 1);
			} else if (index == 5) {
				GameMidlet.gotoURL(GameMidlet.getProperty("MoreGames-URL"));
			} else {
				if (music.player != null) {
					music.release();
				}
				if (hitSound.player != null) {
					hitSound.release();
				}
				GameMidlet.midletInstance.exit();
			}
			return;
		}
		Object o = listData[index];
		if (page == 2) {
			int[] e = (int[]) o;
			ActorDef def = PlayerCharacter.skillTable[e[0]][e[1]];
			LearnedSkill skill = player.findSkill(e[0], def.id);
			if (player.skillPoints <= 0) {
				addLog("<c=" + textColors[0] + ",-1,1>技能点不足！");
			} else if ((skill == null || skill.level < def.maxLevel) && (def.prerequisites == null || !player.isSkillLocked(e[0], e[1]))) {
				player.learnSkill(skill, e[0], e[1]);
			}
		} else if (page == 3) {
			if (o instanceof Equipment) {
				Equipment eq = (Equipment) o;
				// Choosing the piece already worn in its slot takes it off, and any other piece is
				// worn in its slot.
				player.equip(eq.template.equipSlot, player.equipped[eq.template.equipSlot] == eq ? null : eq);
			} else if (o instanceof Consumable && !usePotion((Consumable) o)) {
				setGem((Consumable) o);
			}
		} else {
			phase = 0;
			statusPanel.hidden = false;
			// A shop row closes the menu and opens that offer, so there is no list to rebuild.
			openShop(((Integer) o).intValue());
			return;
		}
		// Rebuilt at the same index so the new counts show and the cursor stays put.
		buildList(index);
	}

	// Rebuilds the rows of the skill, item or shop page, keeping the selection.
	private void buildList(int selected) {
		Vector rows = new Vector(), data = new Vector();
		if (page == 2) {
			for (int t = 0; t < 3; t++) {
				for (int i = 0; i < PlayerCharacter.skillTable[t].length; i++) {
					ActorDef def = PlayerCharacter.skillTable[t][i];
					LearnedSkill skill = player.findSkill(t, def.id);
					rows.addElement(def.name + " " + (skill == null ? 0 : skill.level) + "/" + def.maxLevel);
					data.addElement(new int[] { t, i });
				}
			}
		} else if (page == 3) {
			for (int i = 0; i < player.equipped.length; i++) {
				if (player.equipped[i] != null) {
					rows.addElement("*" + player.equipped[i].template.name);
					data.addElement(player.equipped[i]);
				}
			}
			for (int i = 0; i < player.inventory.entries.size(); i++) {
				Object o = player.inventory.entries.elementAt(i);
				rows.addElement(o instanceof Equipment ? ((Equipment) o).template.name
						: ((Consumable) o).span.label + " x" + ((Consumable) o).count);
				data.addElement(o);
			}
		} else {
			Settings.Progress p = settings.progress;
			for (int i = 0; i < OFFERS.length; i++) {
				if (OFFERS[i].length() > 0 && (i < 7 || p.enhanceFailed || p.enhanceRecovered || p.enhanceSafe)) {
					rows.addElement(OFFERS[i]);
					data.addElement(new Integer(i));
				}
			}
		}
		// An empty page gets one "-" row with null data, so the selection always has a row to
		// point at.
		if (rows.isEmpty()) {
			rows.addElement("-");
			data.addElement(null);
		}
		Object[] labels = new Object[rows.size()];
		rows.copyInto(labels);
		listData = new Object[data.size()];
		data.copyInto(listData);
		list = new ListMenu(labels, 120, 1, 3, KeyState.smallFont, false);
		// The old index is clamped to the new length, and the window scrolls so the selection is
		// its last visible row.
		list.selectedIndex = Math.min(selected, labels.length - 1);
		list.topIndex = Math.max(0, list.selectedIndex - list.visibleRows + 1);
		describe();
	}

	private void describe() {
		// Only skill and item pages have descriptions. Shop rows and the "-" row leave info null.
		Object o = page == 2 || page == 3 ? listData[list.selectedIndex] : null;
		String s = null;
		if (o instanceof int[]) {
			ActorDef def = PlayerCharacter.skillTable[((int[]) o)[0]][((int[]) o)[1]];
			s = def.description + "\n技能点 " + player.skillPoints;
		} else if (o instanceof Equipment) {
			s = ((Equipment) o).toTagString() + "\n" + ((Equipment) o).description;
		} else if (o instanceof Consumable) {
			s = ((Consumable) o).toColoredText() + "\n" + ((Consumable) o).span.info;
		}
		info = s == null ? null : new RichTextView(s, 220, 120, 1, 0, KeyState.smallFont);
	}

	private String statusText() {
		PlayerCharacter p = player;
		StringBuffer s = new StringBuffer();
		s.append("等级 ").append(p.level_).append("  经验 ").append(p.exp).append('/').append(p.expToNext);
		s.append("\n生命 ").append(p.hp).append('/').append(p.maxHP).append("  魔法 ").append(p.mp).append('/').append(p.maxMP);
		s.append("\n攻击 ").append(p.attack).append("  防御 ").append(p.defense);
		s.append("\n暴击 ").append(p.critThreshold).append("  命中 ").append(p.hitThreshold).append("  闪避 ").append(p.dodgeThreshold);
		s.append("\n技能点 ").append(p.skillPoints).append("  金钱 ").append(p.inventory.money);
		for (int i = 0; i < p.equipped.length; i++) {
			if (p.equipped[i] != null) {
				s.append('\n').append(p.equipped[i].toTagString());
			}
		}
		for (int i = 0; i < p.unlockedBonus.length; i++) {
			if (p.unlockedBonus[i]) {
				// Each unlocked set bonus is listed by its index in quality color 3.
				s.append("\n<c=").append(qualityColors[3]).append(",0,1>套装奖励 ").append(i).append("</c>");
			}
		}
		return s.toString();
	}

	protected final void keyPressed(int keyCode) {
		KeyState.pressKey(keyCode);
		downKey = keyCode;
	}

	protected final void keyReleased(int keyCode) {
		// Releasing an older key leaves a newer held key repeating.
		if (downKey == keyCode) {
			downKey = 0;
		}
	}

	protected final void paint(Graphics g) {
		KeyState.applyClip(g);
		KeyState.fillClip(g, 0);
		// The loading bar fills 200 px over the 40 steps: step 20 draws 100 px.
		if (loadProgress < 40) {
			g.setColor(0x30c030);
			g.fillRect(20, 300, loadProgress * 200 / 40, 6);
			return;
		}
		g.setColor(map.fillColor);
		g.fillRect(0, 0, 240, 320);
		map.setViewOffset(cameraX, cameraY);
		// Layer 0 goes under the actors, then drops, units, partner, hero and sprites are drawn,
		// with layers 1 and 2 on top. The clip is reapplied before the HUD and after each text
		// piece.
		map.drawLayers(g, 0, 0, (byte) 0);
		for (int i = 0; i < drops.size(); i++) {
			((Npc) drops.elementAt(i)).paint(g, cameraX, cameraY, 0, 0);
		}
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (!u.attacking) {
				u.paint(g, cameraX, cameraY, 0, 0);
			}
		}
		partner.paint(g, cameraX, cameraY, 0, 0);
		player.paint(g, cameraX, cameraY, 0, 0);
		for (int i = 0; i < sprites.size(); i++) {
			((Unit) sprites.elementAt(i)).paint(g, cameraX, cameraY, 0, 0);
		}
		map.drawLayers(g, 0, 0, (byte) 1);
		map.drawLayers(g, 0, 0, (byte) 2);
		KeyState.applyClip(g);
		if (!statusPanel.isHidden()) {
			statusPanel.paint(g);
		}
		for (int i = 0; i < log.size(); i++) {
			((RichTextView) log.elementAt(i)).paint(g, 4, 250 + i * 14);
			KeyState.applyClip(g);
		}
		if (messageTicks > 0) {
			message.paint(g, 0, 140);
			KeyState.applyClip(g);
		}
		// The text box stays while paused on phase 3 even after its ticks run out.
		if (textTicks > 0 || phase == 3) {
			ImageUtil.fillRect(g, 8, 190, 224, 52, 0xd8d0b8, 0, true);
			text.paint(g, 10, 192);
			KeyState.applyClip(g);
		}
		if (phase == 1) {
			paintMenu(g);
		}
	}

	private void paintMenu(Graphics g) {
		ImageUtil.fillRect(g, 4, 4, 232, 312, 0xd8d0b8, 0, true);
		if (page == 1) {
			info.paint(g, 10, 10);
			return;
		}
		ListMenu m = page == 0 ? menu : list;
		for (int r = 0; r < m.visibleRows && m.topIndex + r < m.entries.length; r++) {
			int i = m.topIndex + r;
			// Rows sit 18 px apart from y 20, with the selected row in yellow.
			m.entries[i].drawScrolling(g, 60, 20 + r * 18, i == m.selectedIndex ? 0xffff00 : 0xffffff, 0, (byte) 1);
			KeyState.applyClip(g);
		}
		// List pages show the selected row's description below the rows.
		if (page > 1 && info != null) {
			info.paint(g, 10, 90);
		}
	}
}
