/*
 * Five parallel arrays, each allocated with the constructor's length, describe entries by index:
 * entry i is read as frameIds[i], offsetX[i], offsetY[i], active[i] and visible[i].
 */
package unnamed;

public final class FrameTable
{

    public short size;
    public short frameIds[];
    public short offsetX[];
    public short offsetY[];
    public boolean active[];
    public boolean visible[];

    public FrameTable(short s)
    {
        size = s;
        frameIds = new short[size];
        offsetX = new short[size];
        offsetY = new short[size];
        active = new boolean[size];
        visible = new boolean[size];
    }
}
