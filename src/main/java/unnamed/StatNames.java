/*
 * Display labels and short keys, 16 entries in each array, matched to each other by position.
 */
package unnamed;

public interface StatNames {
	public static final String[] statLabels = {"等级", "HP上限", "MP上限", "低攻", "高攻", "体力", "力量", "敏捷", "耐力",
			"暴击概率‰", "暴击增量", "防御力", "魔抗", "闪避‰", "格挡反击‰", "攻速"};
	public static final String[] statKeys = {"lv", "hpmax", "mpmax", "attlow", "atthigh",
			"int", "str", "cel", "mgk", "pob", "poa", "pdef", "mdef", "dodge", "fb", "delay"};
}
