/*
 * A three-component point filled from a data stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Coordinate {
    public int x;
    public int y;
    public int z;

    public void readFrom(DataInputStream dis) throws IOException {
        // The stream order is x, then z, then y, not x, y, z.
        x = dis.readInt();
        z = dis.readInt();
        y = dis.readInt();
    }
}
