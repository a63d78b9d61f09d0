/*
 * Reads from the stream in a fixed order: a signed byte count, then that many Coordinate entries;
 * the same for Group objects (read with flag true) and IntData events; and finally an int version.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TaskRewards {

	public Coordinate[] entries;

	public Group[] objects;

	public IntData[] events;

	public int version;

	public void read(DataInputStream data) throws IOException
	{
		// readByte is signed, so each count must lie in 0 to 127; a negative value makes the array
		// allocation throw.
		int entryCount = data.readByte();
		entries = new Coordinate[entryCount];
		for (int i = 0; i < entryCount; i++)
		{
			Coordinate entry = new Coordinate();
			entry.readFrom(data);
			entries[i] = entry;
		}

		int objectCount = data.readByte();
		objects = new Group[objectCount];
		for (int i = 0; i < objectCount; i++)
		{
			Group item = new Group();
			item.readFrom(data, true);
			objects[i] = item;
		}

		int eventCount = data.readByte();
		events = new IntData[eventCount];
		for (int i = 0; i < eventCount; i++)
		{
			IntData event = new IntData();
			event.readFrom(data);
			events[i] = event;
		}

		version = data.readInt();
	}
}
