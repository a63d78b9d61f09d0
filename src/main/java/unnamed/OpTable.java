package unnamed;

/**
 * Operand counts of every script opcode 0..71, as each handler of ScriptRunner reads them: the
 * strings first, then the ints. -1 means the count is stored in the stream before the operands.
 */
public interface OpTable {
	/**
	 * Indexed by opcode. Both arrays have 72 entries, one per opcode 0..71, and must stay the same
	 * length.
	 */
	public static final int[] stringCounts = {
			1, 1, 1, 1, -1, 0, 0, 0, 0, 1,
			0, 0, 0, 0, 0, -1, 0, 0, 0, 0,
			0, 0, 0, 0, 1, 0, 0, 1, 0, 0,
			1, 0, 0, 0, 0, 1, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 1, 0, 0, 0, 0, 0, 0, 0, 1,
			1, 1, 1, 0, 0, 1, 0, 1, 0, 2,
			0, -1 };
	/**
	 * For example, opcode 24 reads eight ints, and opcode 37 finds its int count in the stream.
	 */
	public static final int[] intCounts = {
			1, 2, 2, 2, 0, 3, 3, 2, 3, 2,
			0, 0, 0, 1, 1, 0, 0, 0, 0, 0,
			1, 1, 0, 3, 8, 0, 0, 2, 2, 0,
			2, 1, 1, 0, 1, 0, 0, -1, 0, 3,
			0, 0, 2, 1, 2, 0, 3, 1, 1, 1,
			3, 0, 0, 0, 0, 0, 0, 0, 1, 5,
			1, 0, 0, 0, 0, 1, 0, 0, 2, 1,
			0, 1 };
}
