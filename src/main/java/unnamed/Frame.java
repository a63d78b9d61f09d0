/*
 * A record read from a stream: a four-byte tileId, then single signed bytes for type, col, row and
 * flags.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Frame {
    public int type;
    public int tileId;
    public int col;
    public int row;
    public int flags;

    public void readFrom(DataInputStream dis) throws IOException {
        tileId = dis.readInt();
        type = dis.readByte();
        col = dis.readByte();
        row = dis.readByte();
        flags = dis.readByte();
    }
}
