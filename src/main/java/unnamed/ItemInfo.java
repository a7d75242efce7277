/*
 * Holds an item's text, id, level and slot bytes and stat values as public fields, with no
 * behavior.
 */
package unnamed;

public final class ItemInfo {
	public String name,note,iconFile;

	public int key, flags;

	public byte id, requiredLevel, equipSlot;

	public short hp, mp, attack, defense, crit, hit, dodge;
}
