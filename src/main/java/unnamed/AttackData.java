/*
 * Builds attack records from a static table of tab-padded strings: listByType collects every row
 * whose type column matches, and findById takes the row at a given index. Both copy the same
 * columns into a fresh AttackData, strip tabs from text cells with stripTabs, parse numeric cells
 * with parseNumber and reset runtime counters to their starting values.
 */
package unnamed;

import java.util.Vector;

public class AttackData {

	public String name;
	public String description;
	public int target;
	public int mpCost;
	public boolean passive;
	public int hits;
	public int hitCount;
	public int cooldownLeft;
	public boolean available;

	public boolean keepOnDeath;

	public int damage;
	public int xp;
	public int level;

	public String animCode;

	public int slot;

	/**
	 * Columns as read: 0 type, 1 name, 2 description, 3 slot, 4 mpCost, 5 passive when 1, 7
	 * keepOnDeath when nonzero, 8 damage, 11 animCode; findById uses the row index as the id, so
	 * reordering rows changes ids.
	 */
	static String[][] attackTable = {
			{"	0	", "	瞄准射击	", "	例不虚发，百发百中	", "	9	", "	25	", "	1	", "	1	", "	0	", "	150	", "	0	", "	1	", "	M01	"},
			{"	0	", "	双枪扫射	", "	瞄准全体，扫动乱射	", "	10	", "	30	", "	1	", "	1	", "	1	", "	200	", "	0	", "	1	", "	M01	"},
			{"	0	", "	暴怒一击	", "	暴怒一击 双枪连发，威力奇大	", "	11	", "	80	", "	1	", "	1	", "	0	", "	250	", "	0	", "	1	", "	M01	"},
			{"	1	", "	钩脚	", "	暴怒一击 双枪连发，威力奇大	", "	12	", "	0	", "	0	", "	1	", "	0	", "	100	", "	0	", "	0	", "	M00	"},
			{"	1	", "	重拳	", "	暴怒一击 双枪连发，威力奇大	", "	13	", "	0	", "	0	", "	1	", "	0	", "	150	", "	0	", "	0	", "	M00	"},
			{"	2	", "	扔手雷	", "	暴怒一击 双枪连发，威力奇大	", "	9	", "	0	", "	1	", "	1	", "	0	", "	150	", "	0	", "	1	", "	M00	"},
			{"	2	", "	开枪	", "	暴怒一击 双枪连发，威力奇大	", "	10	", "	0	", "	1	", "	1	", "	0	", "	100	", "	0	", "	1	", "	M01	"},
			{"	2	", "	扔手雷	", "	暴怒一击 双枪连发，威力奇大	", "	11	", "	0	", "	1	", "	1	", "	0	", "	150	", "	0	", "	1	", "	M00	"},
			{"	3	", "	火焰一击	", "	暴怒一击 双枪连发，威力奇大	", "	12	", "	0	", "	0	", "	1	", "	0	", "	100	", "	0	", "	0	", "	M00	"},
			{"	3	", "	火焰一击	", "	暴怒一击 双枪连发，威力奇大	", "	13	", "	0	", "	0	", "	1	", "	0	", "	100	", "	0	", "	0	", "	M00	"},
			{"	4	", "	开枪	", "	暴怒一击 双枪连发，威力奇大	", "	9	", "	0	", "	1	", "	1	", "	0	", "	100	", "	0	", "	1	", "	M01	"},
			{"	4	", "	开枪	", "	暴怒一击 双枪连发，威力奇大	", "	10	", "	0	", "	1	", "	1	", "	0	", "	100	", "	0	", "	1	", "	M01	"},
			{"	4	", "	开枪	", "	暴怒一击 双枪连发，威力奇大	", "	11	", "	0	", "	1	", "	1	", "	0	", "	100	", "	0	", "	1	", "	M01	"},
			{"	4	", "	脚踹	", "	暴怒一击 双枪连发，威力奇大	", "	12	", "	0	", "	0	", "	1	", "	0	", "	200	", "	0	", "	0	", "	M00	"},
			{"	4	", "	脚踹	", "	暴怒一击 双枪连发，威力奇大	", "	13	", "	0	", "	0	", "	1	", "	0	", "	200	", "	0	", "	0	", "	M00	"},
			{"	10	", "	瞄准射击	", "	例不虚发，百发百中	", "	15	", "	0	", "	1	", "	1	", "	0	", "	150	", "	0	", "	1	", "	M01	"},
	};

	/**
	 * Returns a new object for each matching row in table order, or an empty Vector when none
	 * match; for example, type 4 yields five attacks and type 0 yields three.
	 */
	public static Vector listByType(int inType, int inTarget) {
		Vector ss = new Vector();
		for (int i = 0; i < attackTable.length; i++) {
			if (parseNumber(attackTable[i][0]) == inType) {
				AttackData attack = new AttackData();
				attack.name = stripTabs(attackTable[i][1]);
				attack.description = stripTabs(attackTable[i][2]);
				attack.target = 0;
				attack.slot = parseNumber(attackTable[i][3]);
				attack.mpCost = parseNumber(attackTable[i][4]);
				attack.passive = (parseNumber(attackTable[i][5]) == 1);
				// Per-use counters start at zero and availability at true, whatever the table
				// holds.
				attack.hits = 0;
				attack.hitCount = 0;
				attack.cooldownLeft = 0;
				attack.available = true;
				attack.keepOnDeath = parseNumber(attackTable[i][7]) != 0;
				attack.damage = parseNumber(attackTable[i][8]);
				attack.xp = 0;
				attack.level = 0;
				attack.animCode = stripTabs(attackTable[i][11]);

				ss.addElement(attack);
			}
		}
		return ss;
	}

	/**
	 * Scans every row but builds only at i == inId, so valid ids are 0 to 15 and any other id
	 * returns null.
	 */
	public static AttackData findById(int inId) {
		AttackData attack = null;

		for (int i = 0; i < attackTable.length; i++) {
			if (i == inId) {
				attack = new AttackData();
				attack.name = stripTabs(attackTable[i][1]);
				attack.description = stripTabs(attackTable[i][2]);
				attack.target = 0;
				attack.slot = parseNumber(attackTable[i][3]);
				attack.mpCost = parseNumber(attackTable[i][4]);
				attack.passive = (parseNumber(attackTable[i][5]) == 1);
				attack.hits = 0;
				attack.hitCount = 0;
				attack.cooldownLeft = 0;
				attack.available = true;
				attack.keepOnDeath = parseNumber(attackTable[i][7]) != 0;
				attack.damage = parseNumber(attackTable[i][8]);
				attack.xp = 0;
				attack.level = 0;
				attack.animCode = stripTabs(attackTable[i][11]);
			}
		}
		return attack;
	}

	/**
	 * Keeps only '-' (char 45) and digits, so "\t150\t" becomes "150" and parses to 150; a cell
	 * with no digits, or one that is malformed such as "1-2", falls into the catch and yields 0.
	 */
	private static int parseNumber(String s) {
		char[] c = s.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 45 || (c[i] >= '0' && c[i] <= '9')) {
				sb.append(c[i]);
			}
		}
		try {
			return Integer.valueOf(sb.toString()).intValue();
		} catch (NumberFormatException nfe) {
		}
		return 0;
	}

	/**
	 * Removes tabs anywhere in the string, not just at the ends, while spaces are kept.
	 */
	public static String stripTabs(String s) {
		char[] tab = s.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tab.length; i++) {
			if (tab[i] != '\t') {
				sb.append(tab[i]);
			}
		}
		return sb.toString();
	}
}
