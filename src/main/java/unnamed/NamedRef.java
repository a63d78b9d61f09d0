/*
 * Pairs a name with an id and a count passed to the constructor.
 */
package unnamed;

public class NamedRef {
	public String name;
	public int id;
	public int count;

	public NamedRef(String name, int sID, int sCount) {
		this.name = name;
		id = sID;
		count = sCount;
	}
}
