package unnamed;

public final class HitData
{

    public short count;
    public byte frameTypes[];
    public short imageIds[];
    public byte durations[];
    public short offsetsX[];
    public short offsetsY[];
    public ImageRegion hitBoxes[];
    public ImageRegion attackBoxes[];
    /**
     * The hitBoxes and attackBoxes arrays are not allocated here and stay null until assigned.
     */
    public ImageRegion mainBox;

    public HitData(short count)
    {
        this.count = count;
        frameTypes = new byte[count];
        imageIds = new short[count];
        durations = new byte[count];
        offsetsX = new short[count];
        offsetsY = new short[count];
        mainBox = new ImageRegion();
    }
}
