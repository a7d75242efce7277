/*
 * Keeps a money total and one mixed list of stackable consumables and equipment, and reads both
 * from a stream. Consumables of one type are merged into stacks capped at maxStack: addProp tops
 * up existing stacks before it opens new ones, while consumeItems and reduceStack drain stacks and
 * drop those that reach zero. Equipment is added and removed as whole objects, and load rebuilds
 * an inventory by adding entries in stream order.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class Inventory {
	/**
	 * Holds both Consumable and Equipment objects; the stack methods skip anything that is not a
	 * Consumable.
	 */
	public Vector entries; // 物品包裹

	public int money; // 金钱

	private int maxStack; // 最大堆叠数量

	public Inventory() {
		this.money = 0;
		this.maxStack = 99;
		this.entries = new Vector();
	}

	/**
	 * Fills matching stacks first, then appends new stacks of at most maxStack. Example with
	 * maxStack 99: a stack of 90 plus 25 fails the 90 <= 74 check, so that stack is set to 99 and
	 * a new stack of 16 is added. Returns false only when no stack of the type exists and count is
	 * zero or less.
	 */
	public final boolean addProp(ItemType type, int count) {
		int remaining = count;

		for (int i = 0; i < this.entries.size(); i++) {
			Consumable entry;
			if ((this.entries.elementAt(i) instanceof Consumable)) {
				entry = (Consumable) this.entries.elementAt(i);
				if (entry.span.typeId == type.typeId) {
					if (entry.count <= this.maxStack - remaining) {
						entry.count += remaining;
						return true;
					}
					remaining = entry.count + remaining - this.maxStack;
					entry.count = this.maxStack;
				}
			}
		}

		// Splits a large leftover: 250 becomes stacks of 99 and 99, then 52 below. A leftover of
		// exactly 99 skips this loop and becomes one stack below.
		while (remaining > this.maxStack) {
			entries.addElement(new Consumable(type, this.maxStack));
			remaining -= this.maxStack;
		}
		if (remaining > 0) {
			entries.addElement(new Consumable(type, remaining));
			return true;
		}

		return false;

	}

	public final void removeStack(Consumable entry) {
		this.entries.removeElement(entry);
	}

	/**
	 * Drops the entry once its count reaches zero or goes negative.
	 */
	public final void reduceStack(Consumable entry, int count) {
		entry.count -= count;
		if (entry.count <= 0)
			this.entries.removeElement(entry);
	}

	public final void consumeItems(int typeId, int count) {
		int remaining = count;
		// Takes what there is when the inventory holds fewer of this type than asked.
		while (remaining > 0) {
			int before = remaining;
			for (int i = 0; i < this.entries.size(); i++) {
				if (!(this.entries.elementAt(i) instanceof Consumable))
					continue;
				Consumable entry = (Consumable) this.entries.elementAt(i);

				if (entry.span.typeId != typeId)
					continue;
				if (entry.count >= remaining) {
					entry.count -= remaining;
					remaining = 0;
					if (entry.count == 0)
						this.entries.removeElement(entry);

					break;
				}
				// Removing the element shifts later entries down, so the next one at index i+1 is
				// passed over in this pass and taken in the next.
				remaining -= entry.count;
				this.entries.removeElement(entry);
			}
			// Stops when a full pass took nothing, meaning no stack of this type is left.
			if (remaining == before)
				break;
		}
	}

	public final boolean add(Equipment entry) {
		if (entry != null) {
			entries.addElement(entry);
			return true;
		}

		return false;
	}

	public final void remove(Equipment entry) {
		this.entries.removeElement(entry);
	}

	public final void removeEntryAt(int index) {
		entries.removeElementAt(index);
	}

	/**
	 * Stream layout is money as an int, an entry count as an int, then a kind byte for each entry.
	 * Kind 0 is handed to Equipment.read, kind 1 is followed by an item type index byte and an
	 * amount byte, and other kinds add nothing. Any exception is printed, and the entries read so
	 * far are returned.
	 */
	public static Inventory load(DataInputStream in) {
		Inventory result = new Inventory();

		try {
			result.money = in.readInt();
			int count = in.readInt();

			for (int i = 0; i < count; i++) {
				Equipment equipment;
				byte kind;
				switch (kind = in.readByte()) {
				case 0:
					equipment= Equipment.read(in);
					result.entries.addElement(equipment);
					break;

				case 1:
					byte id = in.readByte();
					byte amount = in.readByte();
					Consumable cons = new Consumable(Game.itemTypes[id], amount);
					result.entries.addElement(cons);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
