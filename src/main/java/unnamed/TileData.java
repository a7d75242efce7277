package unnamed;

/**
 * Every field is public and has no logic, so the loader code that fills these arrays is
 * responsible for making their lengths consistent.
 */
public final class TileData extends ItemData {

    public int width;
    public int height;
    public int tileIds[];
    public int originX;
    public int originY;
    public int limitX;
    public int limitY;
    public short tileWidth;
    public short tileHeight;
    public short tileFrames[];
    public short spriteX;
    public short spriteY;
    public short spriteW;
    public short spriteH;
    public short frameOffsets[];
    public short frameTable[][];
    public byte tileFlags[];
    public byte tileAttributes[];
    public short rowCount;
    public short columnCount;
    public byte groundLayer[];
    public byte objectLayer[];
    public byte collisionLayer[];
    public byte eventLayer[];
    public byte overlayLayer[];
    public byte shadowLayer[];
    public byte triggerLayer[];
    public byte extraLayer[];
}
