/*
 * Decodes a compressed binary animation resource into image parts, actions and poses, and draws
 * them with MIDP Graphics. load reads the resource bytes, loadBytes decompresses them, and read
 * parses the fields in stream order into a new instance that keeps the caller's image array. An
 * action lists placements of parts cut from those images, plus its hit, attack and main boxes; a
 * pose is a sequence of action indexes. drawPose and drawAction both resolve to one action and
 * pass it to drawPart, which draws each placement.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionFile {
    public byte imageCount;
    public short actionCount, poseCount;
    public short[] partCounts;
    public ImageRegion[][] parts;
    public Image[] images;
    public HitData[] actions;
    public FrameTable[] poses;
    public int width, height;

    /**
     * Any failure while decompressing or parsing is printed and turned into a null result, so
     * callers must check for null.
     */
    private static ActionFile loadBytes(byte[] data, Image[] images) {
        try {
            InputStream in = new ByteArrayInputStream(Decompressor.decompress(data));
            ActionFile af = read(in, images);
            return af;
        } catch (Exception ex) {
            ImageUtil.printError(ex);
            return null;
        }
    }

    public static ActionFile load(String path, Image[] images) {
        try {
            System.out.println("loading actionFile = " + path);
            // The resource is looked up through the String class, so an absolute path such as
            // /action/x.n is resolved from the root of the class path.
            InputStream in = "".getClass().getResourceAsStream(path);
            byte[] buf = ImageUtil.readAll(in);
            return loadBytes(buf, images);
        } catch (Exception ex) {
            ImageUtil.printError(ex);
            return null;
        }
    }

    // Layout: image parts, then actions (parts + boxes), then size, then poses.
    private static ActionFile read(InputStream in, Image[] images) throws Exception {
        ActionFile aFile = new ActionFile();
        DataInputStream dis = new DataInputStream(in);
        int i, j;
        aFile.imageCount = dis.readByte();
        // The file's image count must equal the number of images supplied, because parts and
        // action placements refer to images by slot.
        if (aFile.imageCount != images.length) {
            throw new Exception("Action Image Num Error");
        }
        aFile.partCounts = new short[aFile.imageCount];
        aFile.parts = new ImageRegion[aFile.imageCount][];
        for (i = 0; i < aFile.imageCount; i++) {
            aFile.partCounts[i] = dis.readShort();
            aFile.parts[i] = new ImageRegion[aFile.partCounts[i]];
            for (j = 0; j < aFile.partCounts[i]; j++) {
                aFile.parts[i][j] = new ImageRegion();
                aFile.parts[i][j].x = dis.readShort();
                aFile.parts[i][j].y = dis.readShort();
                // Part width and height are unsigned bytes in 0..255, so a stored 0xC8 reads as
                // 200 rather than -56.
                aFile.parts[i][j].width = dis.readByte() & 0xff;
                aFile.parts[i][j].height = dis.readByte() & 0xff;
            }
        }
        aFile.actionCount = dis.readShort();
        aFile.actions = new HitData[aFile.actionCount];
        for (i = 0; i < aFile.actionCount; i++) {
            // The placement count per action is an unsigned byte, so an action holds at most 255
            // placements.
            short count = (short) (dis.readByte() & 0xff);
            aFile.actions[i] = new HitData(count);
            HitData actEntry = aFile.actions[i];
            for (j = 0; j < actEntry.count; j++) {
                actEntry.imageIndexes[j] = dis.readByte();
                actEntry.partIndexes[j] = dis.readShort();
                actEntry.transforms[j] = dis.readByte();
                actEntry.offsetsX[j] = dis.readShort();
                actEntry.offsetsY[j] = dis.readShort();
            }
            boolean hb = dis.readBoolean();
            if (hb) {
                int num = dis.readInt();
                actEntry.hitBoxes = new ImageRegion[num];
                for (j = 0; j < num; j++) {
                    actEntry.hitBoxes[j] = new ImageRegion();
                    actEntry.hitBoxes[j].x = dis.readShort();
                    actEntry.hitBoxes[j].y = dis.readShort();
                    actEntry.hitBoxes[j].width = dis.readShort();
                    actEntry.hitBoxes[j].height = dis.readShort();

                }
            } else {
                // When no hit boxes are stored, the array has one element, and that element is
                // left null.
                actEntry.hitBoxes = new ImageRegion[1];
            }
            boolean ab = dis.readBoolean();
            if (ab) {
                int num = dis.readInt();
                actEntry.attackBoxes = new ImageRegion[num];
                for (j = 0; j < num; j++) {
                    actEntry.attackBoxes[j] = new ImageRegion();
                    actEntry.attackBoxes[j].x = dis.readShort();
                    actEntry.attackBoxes[j].y = dis.readShort();
                    actEntry.attackBoxes[j].width = dis.readShort();
                    actEntry.attackBoxes[j].height = dis.readShort();
                }
            }
            actEntry.mainBox.x = dis.readShort();
            actEntry.mainBox.y = dis.readShort();
            actEntry.mainBox.width = dis.readShort();
            actEntry.mainBox.height = dis.readShort();
        }
        // Width and height are unsigned bytes, so both lie in 0..255.
        aFile.width = dis.readByte() & 0xff;
        aFile.height = dis.readByte() & 0xff;
        aFile.poseCount = dis.readShort();
        aFile.poses = new FrameTable[aFile.poseCount];
        for (i = 0; i < aFile.poseCount; i++) {
            short count = (short) (dis.readByte() & 0xff);
            aFile.poses[i] = new FrameTable(count);
            FrameTable anim = aFile.poses[i];
            for (j = 0; j < anim.size; j++) {
                anim.frameIds[j] = dis.readShort();
                anim.offsetX[j] = dis.readShort();
                anim.offsetY[j] = dis.readShort();
                anim.active[j] = dis.readBoolean();
                anim.visible[j] = dis.readBoolean();
            }
        }
        dis.close();
        in.close();
        // The image array is kept by reference, so drawPart sees any later change to its slots.
        aFile.images = images;
        return aFile;
    }

    /**
     * Draws one action directly by its index and does not go through the pose tables.
     */
    public final void drawAction(Graphics g, int actionIndex, int screenX, int screenY) {
        drawPart(g, actions[actionIndex], screenX, screenY);
    }

    public final void drawPart(Graphics g, HitData actEntry, int screenX, int screenY) {
        if (actEntry == null) {
            return;
        }
        // Each entry pairs an image slot with a part index inside that image; imageIndexes selects
        // the slot.
        for (int k = 0; k < actEntry.count; k++) {
            int imageIdx = actEntry.imageIndexes[k];
            int partIdx;
            ImageRegion part;
            // A placement whose part index is past the end of its image's part list is skipped
            // rather than drawn.
            if ((partIdx = actEntry.partIndexes[k]) < partCounts[imageIdx]) {
                part = parts[imageIdx][partIdx];
            } else {
                continue;
            }
            // A null image slot leaves only that placement undrawn; the other placements still
            // render.
            if (images[imageIdx] != null) {
                ImageUtil.drawRegionClipped(g, images[imageIdx],
                        part.x, part.y, part.width, part.height,
                        actEntry.transforms[k], screenX + actEntry.offsetsX[k], screenY + actEntry.offsetsY[k]);
            }
        }
    }

    public final void drawPose(Graphics g, int poseIndex, int phase, int screenX, int screenY) {
        // Out-of-range pose indexes are clamped: -3 becomes 0 and, with 4 poses, 9 becomes 3.
        if (poseIndex < 0) {
            poseIndex = 0;
        } else if (poseIndex >= poses.length) {
            poseIndex = poses.length - 1;
        }
        // The phase wraps over the pose's frames whatever its sign: with 3 frames, phase 7 and
        // phase -7 both pick frame 1.
        int frame = Math.abs(phase) % poses[poseIndex].frameIds.length;
        drawPart(g, actions[poses[poseIndex].frameIds[frame]], screenX, screenY);
    }
}
