/*
 * Abstract base for positioned, animated game actors: it holds shared position, facing, animation,
 * hit and status fields, and declares the update, paint, movement, action and disposal hooks that
 * subclasses implement. Its one concrete routine, loadAnimations, builds the part images and an
 * ActionFile. It keeps that ActionFile in KeyState.imageCache and sets animation and frame size
 * from it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {
	public byte groupId;
	public int actorId;
	public String label;
	public String name;
	public String description;
	public byte altDirection;
	public byte action;
	public int posX;
	public int posY;
	public int animId;
	public int frameIndex;
	public byte facing;
	public boolean flipped;
	public boolean attacking;
	public boolean paused;
	public boolean animated;
	public boolean looping;
	public boolean finished;
	public boolean dead;
	public int effectId = -1;
	public int effectTimer;
	public int hitEffectId = -1;
	public int stateLevel;
	public byte actionType;
	public int homeX;
	public int hitCount;
	public boolean active;
	public int homeY;
	public int frameOffsetX;
	public int frameOffsetY;
	public int priority;
	public int layer;
	public int frameWidth;
	public int frameHeight;
	public ActionFile actionSet;
	public FrameTable animation;
	public HitData frame;

	public abstract boolean canHit(int x, int y, int width, int height);

	public abstract void update();

	public abstract void paint(Graphics graphics, int cameraX, int cameraY, int screenX, int screenY);

	public abstract void moveBy(int x, int y);

	public abstract void resetState();

	public abstract void setFacing(byte direction);

	public abstract void setAction(byte newAction);

	public abstract void dispose();

	/**
	 * Precondition: when partSuffixes is not null it must be at least as long as partNames. After
	 * the call, animation is the set's first pose, so the loaded ActionFile needs at least one
	 * pose.
	 */
	public final void loadAnimations(String baseName, String[] partNames, String[] partSuffixes) {
		String suffixKey = "";
		Image[] images = new Image[partNames.length];

		for (int index = 0; index < partNames.length; ++index) {
			// A suffix of "0" loads the plain image and adds nothing to the key. Any other suffix
			// loads the image with that palette and is appended, so suffixes {"0","5","7"} give
			// the key suffix "57".
			if (partSuffixes == null || partSuffixes[index].equals("0")) {
				images[index] = KeyState.loadImage("/action/" + partNames[index] + ".p", true);
			} else {
				suffixKey = suffixKey + partSuffixes[index];
				String imagePath = "/action/" + partNames[index] + ".p";
				String palettePath = "/action/" + partSuffixes[index] + ".pt";
				images[index] = KeyState.loadImageVariant(imagePath, palettePath);
			}
		}

		// The cache key combines the action file path with the palette suffixes used
		String actionPath = "/action/" + baseName + ".n";
		if (KeyState.imageCache.containsKey(actionPath + suffixKey)) {
			this.actionSet = (ActionFile) KeyState.imageCache.get(actionPath + suffixKey);
		} else {
			this.actionSet = ActionFile.load(actionPath, images);
			KeyState.imageCache.put(actionPath + suffixKey, this.actionSet);
		}

		this.animation = this.actionSet.poses[0];
		this.frameWidth = this.actionSet.width;
		this.frameHeight = this.actionSet.height;
	}
}
