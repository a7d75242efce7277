package unnamed;

public final class ActorDef
{

    public byte type;
    public String name;
    public String description;
    public short spriteIds[];
    public String dialogLines[];
    public short cost;
    public short values[];
    public byte level;
    /**
     * Contents are not read here.
     */
    public byte data[];
}
