package unnamed;

/**
 * Plain data holder for an item's stats and text.
 */
public final class ItemInfo {
	public String name,note,iconFile;

	public int key, flags;

	public byte category, quality, level;

	public short attack, defense, agility, maxHp, maxMp, price, weight;
}
