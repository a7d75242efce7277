/*
 * Parallel per-part arrays of image index, part index, transform and x/y offset, all sized by
 * count, plus one main box created here; hitBoxes and attackBoxes stay null until assigned.
 */
package unnamed;

public final class HitData
{

    public short count;
    public byte imageIndexes[];
    public short partIndexes[];
    public byte transforms[];
    public short offsetsX[];
    public short offsetsY[];
    public ImageRegion hitBoxes[];
    public ImageRegion attackBoxes[];
    public ImageRegion mainBox;

    public HitData(short count)
    {
        this.count = count;
        imageIndexes = new byte[count];
        partIndexes = new short[count];
        transforms = new byte[count];
        offsetsX = new short[count];
        offsetsY = new short[count];
        mainBox = new ImageRegion();
    }
}
