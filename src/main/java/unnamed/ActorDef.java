/*
 * Only public, mutable fields; nothing here ties the array lengths to maxLevel or to one another.
 */
package unnamed;

public final class ActorDef
{

    public byte id;
    public String name;
    public String description;
    public short durations[];
    public String values[];
    public short cooldown;
    public short mpCosts[];
    public byte maxLevel;
    public byte prerequisites[];
}
