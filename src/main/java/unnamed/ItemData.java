/*
 * Holds an item's id, category, name, description and two string arrays, with no behavior.
 */
package unnamed;

public class ItemData {
	public short itemId;
	public byte category;
	public String name;
	public String description;
	public String[] attributes;
	public String[] values;
}
