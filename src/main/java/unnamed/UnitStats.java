package unnamed;

/**
 * A character's stats at one level, in StatNames order, and the experience that level needs.
 */
public class UnitStats implements StatNames {
	/**
	 * Sized from statLabels, one value per label.
	 */
	public int[] values = new int[statLabels.length];
	public int expNeeded;
}
