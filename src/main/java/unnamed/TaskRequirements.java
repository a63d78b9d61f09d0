/*
 * Reads a task's requirements from a stream: a byte count and that many Coordinate entries, each
 * reading itself, then a byte count of Group entries, each read with the flag true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TaskRequirements {

	public Coordinate[] items;
	public Group[] layers;

	public void readData(DataInputStream stream) throws IOException {
		int count;
		count = stream.readByte();
		items = new Coordinate[count];
		for(int i=0;i<count;i++){
			Coordinate item = new Coordinate();
			item.readFrom(stream);
			items[i] = item;
		}
		count = stream.readByte();
		layers = new Group[count];
		for(int i=0;i<count;i++){
			Group layer = new Group();
			layer.readFrom(stream, true);
			layers[i] = layer;
		}
	}
}
