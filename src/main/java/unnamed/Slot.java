/*
 * Pairs an item with a count, which starts at one.
 */
package unnamed;

public class Slot {

	public Item item;
	public int count;
	
	public Slot(Item item) {
		this.item = item;
		count = 1;
	}
}
