/*
 * Extends the base item record with an equipment type, quality, price and a stat array sized to
 * statLabels, all read after the base fields. allLabels joins the base labels, the three local
 * labels and the stat labels in that order. toString writes the level requirement, one stat chosen
 * by type, and the price, skipping any that are zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class EquipItem extends ItemData implements StatNames {
	
	public static final String labelNames[] = { "位置", "人物", "价格" };

	public int type;

	/**
	 * Sized from the three arrays, so the static block fills each slot exactly once.
	 */
	public static final String allLabels[] = new String[labels.length + labelNames.length
			+ statLabels.length];

	static {

		for (int i = 0; i < labels.length; i++) {
			allLabels[i] = labels[i];
		}
		for (int i = 0; i < labelNames.length; i++) {
			allLabels[labels.length + i] = labelNames[i];
		}
		for (int i = 0; i < statLabels.length; i++) {
			allLabels[labels.length + labelNames.length
					+ i] = statLabels[i];
		}
	}

	public int quality;
	public int[] stats = new int[statLabels.length];

	public EquipItem(int n) {
		super(n);
		quantity = 1;
	}

	/**
	 * Order must match the resource: base fields, type and quality as single bytes, price as an
	 * int, then one int per stat.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		super.readFrom(in);
		type = in.readByte();
		quality = in.readByte();
		value = in.readInt();
		for (int i = 0; i < stats.length; i++) {
			stats[i] = in.readInt();
		}
	}

	public static final String categories[] = { "武器", "衣服", "裤子", "鞋", "脖子",
			"5", "6", "7" };

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (!name.equals("")) {
			sb.append(name + "，");
		}
		if (stats[0] != 0) {
			sb.append("需要等级：");
			sb.append(stats[0]);
			sb.append("，");
		}
		// Type picks the one stat shown: 0 uses index 4, 1 index 11, 2 index 1, 3 index 9 with a ‰
		// sign; other types show none.
		switch (type) {
		case 2:
			if (stats[1] == 0) {
				break;
			}
			sb.append("HP上限：");
			sb.append(stats[1]);
			sb.append("，");
			break;

		case 3:
			if (stats[9] == 0) {
				break;
			}
			sb.append("暴击率：");
			sb.append(stats[9]);
			sb.append("‰，");
			break;

		case 0:
			if (stats[4] == 0) {
				break;
			}
			sb.append("攻击力：");
			sb.append(stats[4]);
			sb.append("，");
			break;

		case 1:
			if (stats[11] == 0) {
				break;
			}
			sb.append("防御力：");
			sb.append(stats[11]);
			sb.append("，");

		}
		if (value != 0) {

			sb.append("价格：");
			sb.append(value);
			sb.append("。");
		}
		return sb.toString();
	}
}
