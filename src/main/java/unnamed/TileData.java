/*
 * A data holder extending ItemData, with public fields for size, origin, frame, layer, tile and
 * sprite geometry, palette range and several per-layer byte arrays. It has no methods, so other
 * classes fill and read all of it.
 */
package unnamed;

public final class TileData extends ItemData {

    public int width;
    public int height;
    public int tileIds[];
    public int originX;
    public int originY;
    public int frame;
    public int layer;
    public short flags;
    public short tileHeight;
    public short widths[];
    public short spriteX;
    public short spriteY;
    public short spriteW;
    public short spriteH;
    public short offsets[];
    public short frames[][];
    public byte pixelsA[];
    public byte tileAttributes[];
    public short paletteIndex;
    public short paletteSize;
    public byte groundLayer[];
    public byte objectLayer[];
    public byte collisionLayer[];
    public byte eventLayer[];
    public byte overlayLayer[];
    public byte shadowLayer[];
    public byte triggerLayer[];
    public byte extraLayer[];
}
