/*
 * Keeps the party's items as counted stacks in two lists, chosen by the item's type. add and
 * remove find a stack by object identity, so two distinct but equal Item objects make separate
 * stacks.
 */
package unnamed;

import java.util.Vector;

/**
 * What the party owns, one stack per item: consumables in slots, equipment in dropSlots.
 */
public class Inventory {
	public Vector slots = new Vector();
	public Vector dropSlots = new Vector();

	public void add(Item item) {
		Vector list = listFor(item);
		Slot slot = find(list, item);
		if (slot == null) {
			list.addElement(new Slot(item));
		} else {
			slot.count++;
		}
	}

	public void remove(Item item) {
		Vector list = listFor(item);
		Slot slot = find(list, item);
		// A stack reaching zero is removed; removing an item that isn't held does nothing.
		if (slot != null && --slot.count <= 0) {
			list.removeElement(slot);
		}
	}

	private Vector listFor(Item item) {
		return item.type == 2 ? dropSlots : slots;
	}

	private static Slot find(Vector list, Item item) {
		for (int i = 0; i < list.size(); i++) {
			Slot slot = (Slot) list.elementAt(i);
			if (slot.item == item) {
				return slot;
			}
		}
		return null;
	}
}
