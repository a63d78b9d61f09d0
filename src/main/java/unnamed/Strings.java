package unnamed;

/**
 * The setting names every script can read; Setting links "money" and "exp" to live values.
 */
public class Strings {
	/**
	 * Same order as Setting.targets: index 1 is money and 3 is exp.
	 */
	public static final String[] names = { "curMapNo", "money", "lv", "exp" };
}
