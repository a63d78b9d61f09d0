package unnamed;

/**
 * A running wait: armed while done is set, until the deadline passes.
 */
public class AnimState {
	public boolean done;
	/**
	 * Only consulted while done is set; once the deadline passes, the wait is over.
	 */
	public long deadline;
}
