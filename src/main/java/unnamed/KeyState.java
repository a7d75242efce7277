/*
 * Keeps the latest pressed and held key as small indexes and answers direction and fire queries,
 * which clear a key when they match it. It also holds shared screen clip values and a resource
 * cache. pressKey and holdKey turn raw key codes into indexes, first through the navigation table
 * and then through the keypad table. The isX methods then test and reset those indexes, so each
 * press is reported to at most one query. Images and action files are loaded through ImageUtil and
 * ActionFile and stored in a single Hashtable keyed by path.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyState {
    /**
     * -1 means no key; any other value is an index from navKeyIndex (0..4) or keyCodeIndex
     * (9..22).
     */
    private static int pressedKey = -1;
    private static int heldKey = -1;

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int clipX, clipY, clipW, clipH;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    /**
     * The clip is set to a fixed 240 by 320 area at the origin.
     */
    public static void resetClip(int x, int y, int w, int h) {
        clipX = 0;
        clipY = 0;
        clipW = 240;
        clipH = 320;
    }

    private static int navKeyIndex(int j) {
        switch (j) {
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5: return 4;
            default: return -1;
        }
    }

    // '#', '*', soft keys and digits '0'..'9' map to indices 9..22
    private static int keyCodeIndex(int j) {
        switch (j) {
            case Canvas.KEY_POUND: return 21;
            case Canvas.KEY_STAR: return 22;
            case 6: return 9;
            case 7: return 10;
            default:
                if (j >= Canvas.KEY_NUM0 && j <= Canvas.KEY_NUM9) {
                    // A digit maps by its offset from KEY_NUM0 (48): key code 50, the '2' key,
                    // gives 11 + 2 = 13, which is the index isUp accepts.
                    return 11 + (j - Canvas.KEY_NUM0);
                }
                return -1;
        }
    }

    public static void setPressedKey(int key) {
        pressedKey = key;
    }

    public static void pressKey(int j) {
        // The sign is dropped first, so codes -6 and 6 both map to index 9.
        j = Math.abs(j);
        pressedKey = navKeyIndex(j);
        if (pressedKey < 0) {
            // Arrow and fire indices 0..4 win; only unmatched codes fall back to the keypad table, and
            // unknown keys become -1.
            pressedKey = keyCodeIndex(j);
        }
    }

    public static void holdKey(int j) {
        j = Math.abs(j);
        heldKey = navKeyIndex(j);
        if (heldKey < 0) {
            heldKey = keyCodeIndex(j);
        }
    }

    public static final boolean hasPressedKey() {
        return pressedKey >= 0;
    }

    /**
     * Reports whether index is the pending press and, when consume is set, clears it so the next
     * query sees no key.
     */
    public static final boolean consumePressed(int index, boolean consume) {
        boolean matched = index == pressedKey;
        if (consume && matched) {
            pressedKey = -1;
        }
        return matched;
    }

    private static boolean consumeHeld(int index, boolean consume) {
        boolean matched = index == heldKey;
        if (consume && matched) {
            heldKey = -1;
        }
        return matched;
    }

    public static void clearAllKeys() {
        pressedKey = -1;
        heldKey = -1;
    }

    public static void clearPressedKey() {
        pressedKey = -1;
    }

    public static boolean isFire(boolean consume) {
        // Each direction accepts either its index 0..4 or a digit index; 16 is '5', and the
        // matched key is always consumed whatever the argument.
        if (consumePressed(4, true)) return true;
        if (consumePressed(16, true)) return true;
        return false;
    }

    /**
     * Up is index 0 or 13, the '2' key; down, left and right likewise pair 1, 2 and 3 with the
     * '8', '4' and '6' keys.
     */
    public static boolean isUp() {
        if (consumePressed(0, true)) return true;
        if (consumePressed(13, true)) return true;
        return false;
    }

    public static boolean isDown() {
        if (consumePressed(1, true)) return true;
        if (consumePressed(19, true)) return true;
        return false;
    }

    public static boolean isLeft() {
        if (consumePressed(2, true)) return true;
        if (consumePressed(15, true)) return true;
        return false;
    }

    public static boolean isRight() {
        if (consumePressed(3, true)) return true;
        if (consumePressed(17, true)) return true;
        return false;
    }

    /**
     * The held queries test heldKey in the same way and also clear it on a match.
     */
    public static boolean isFireHeld(boolean consume) {
        if (consumeHeld(4, true)) return true;
        if (consumeHeld(16, true)) return true;
        return false;
    }

    public static boolean isUpHeld() {
        if (consumeHeld(0, true)) return true;
        if (consumeHeld(13, true)) return true;
        return false;
    }

    public static boolean isDownHeld() {
        if (consumeHeld(1, true)) return true;
        if (consumeHeld(19, true)) return true;
        return false;
    }

    public static boolean isLeftHeld() {
        if (consumeHeld(2, true)) return true;
        if (consumeHeld(15, true)) return true;
        return false;
    }

    public static boolean isRightHeld() {
        if (consumeHeld(3, true)) return true;
        if (consumeHeld(17, true)) return true;
        return false;
    }

    public static void applyClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void fillClip(Graphics g, int color) {
        g.setColor(0);
        g.fillRect(clipX, clipY, clipW, clipH);
    }

    /**
     * Images and ActionFile objects share this table. Image keys are lowercased paths, while
     * action file keys are /action/<name>.n exactly as given.
     */
    public static Hashtable imageCache = new Hashtable();

    /**
     * With cache false, a miss loads a fresh image on every call and leaves the table unchanged. A
     * load failure is printed, and the method returns null.
     */
    public static Image loadImage(String path, boolean cache) {
        if (imageCache.containsKey(path.toLowerCase())) {
            return (Image) imageCache.get(path.toLowerCase());
        } else {
            try {
                Image img = ImageUtil.loadCompressedImage(path.toLowerCase());
                if (cache) {
                    imageCache.put(path.toLowerCase(), img);
                }
                return img;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    public static Image loadImageVariant(String path, String suffix) {
        // The suffix is part of the key, so each palette variant of an image gets its own cache
        // entry, and variants are always cached.
        String key = path.toLowerCase() + suffix.toLowerCase();
        if (imageCache.containsKey(key)) {
            return (Image) imageCache.get(key);
        } else {
            try {
                Image img = ImageUtil.loadCompressedImageWithPalette(path.toLowerCase(), suffix.toLowerCase());
                imageCache.put(key, img);
                return img;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * The images are loaded on every call, even when the action file itself is already cached; a
     * cached ActionFile keeps the images it was built with.
     */
    public static ActionFile loadActionFile(String path, String[] imageNames, boolean cache) {
        Image[] imgs = new Image[imageNames.length];
        for (int i = 0; i < imgs.length; i++) {
            imgs[i] = loadImage("/action/" + imageNames[i] + ".p", cache);
        }
        String actPath = "/action/" + path + ".n";
        ActionFile af;
        if (imageCache.containsKey(actPath)) {
            af = (ActionFile) imageCache.get(actPath);
        } else {
            af = ActionFile.load(actPath, imgs);
            if (cache) imageCache.put(actPath, af);
        }
        return af;
    }
}
