/*
 * Reads a four-byte value followed by two signed single-byte offsets, so offsetX and offsetY range
 * from -128 to 127.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Offset {
    public int value;
    public int offsetX;
    public int offsetY;

    public void readFrom(DataInputStream dis) throws IOException {
        value = dis.readInt();
        offsetX = dis.readByte();
        offsetY = dis.readByte();
    }
}
