/*
 * An item that fixes its quantity at 3, stores size as tier and puissance in slot, and describes
 * itself as a sentence built from name, description and slot.
 */
package unnamed;

public class ShopItem extends ItemData {
	public int tier;

	public ShopItem(final int id, final String presentation,
			final String information, final int price, final int size,
			final int puissance) {
		super(id, presentation, information, price);
		this.quantity = 3;
		this.tier = size;
		this.slot = puissance;
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer();
		if (!this.name.equals("")) {
			sb.append(new StringBuffer().append(this.name).append("，")
					.toString());
		}
		if (!this.description.equals("")) {
			sb.append(new StringBuffer().append(this.description).append("。")
					.toString());
		}
		// Slot is printed after the label and left out when zero. For example, name "A",
		// description "B" and slot 5 give "A，B。价格5。".
		if (this.slot != 0) {
			sb.append("价格");
			sb.append(this.slot);
			sb.append("。");
		}
		return sb.toString();
	}
}
