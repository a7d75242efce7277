/*
 * Holds an item kind's text, byte attributes, price, count, icon and percentage values as public
 * fields, with no behavior.
 */
package unnamed;

public final class ItemType {

	public String label,info;

	public byte typeId,group,tier,slot,stackLimit,durability;

	public int basePrice,baseCount;

	public short iconIndex;

	public int hpPercent,attackPercent,defensePercent,accuracyBonus;
}
