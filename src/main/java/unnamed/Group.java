package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of a task's requirement or reward list: an optional name, an id and a count.
 */
public class Group {
	public String name;
	public int id;
	public int count;

	/**
	 * The name is read first and only when named is true; id and count always follow as ints.
	 */
	public void readFrom(DataInputStream dis, boolean named) throws IOException {
		if (named) {
			name = dis.readUTF();
		}
		id = dis.readInt();
		count = dis.readInt();
	}
}
