/*
 * Holds a single int read as a four-byte big-endian stream field.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class IntData {
    public int value;

    public void readFrom(DataInputStream dis) throws IOException {
        value = dis.readInt();
    }
}
