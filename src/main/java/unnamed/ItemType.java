/*
 * Builds a category-0 item from constructor values and describes it as text, with name, HP and
 * rage recovery, and price, skipping zero values.
 */
package unnamed;

public class ItemType extends Item {

	public ItemType(int id, String name, String description, int value,
			int hpGain, int rageGain, int alive, int exp, int price) {
		category = 0;
		this.id = id;
		this.name = name;
		this.description = description;
		this.value = value;
		this.hpGain = hpGain;
		this.rageGain = rageGain;
		// Both gains of exactly 500 set maxCount to 100 and clear the gains, so toString shows
		// neither.
		if (this.hpGain == 500 && this.rageGain == 500) {
			maxCount=100;
			this.hpGain = 0;
			this.rageGain = 0;
		}
		this.price = price;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (!name.equals("")) {
			sb.append(name + "，");
		}
		if (hpGain != 0) {
			sb.append("生命回复：");
			sb.append(hpGain);
			sb.append("，");
		}
		if (rageGain != 0) {
			sb.append("怒气回复：");
			sb.append(rageGain);
			sb.append("，");
		}
		if (price != 0) {

			sb.append("价格：");
			sb.append(price);
			sb.append("。");
		}
		return sb.toString();
	}

}
