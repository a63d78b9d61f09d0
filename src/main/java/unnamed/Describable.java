package unnamed;

/**
 * Anything a script can assign a value to by name.
 */
public interface Describable {
	/**
	 * Takes a plain int; what the value means is up to each implementation.
	 */
	public void setValue(int value);
}
