package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class MapRecord {
    public int count;
    public int level;

    public MapRecord() {

    }

    /**
     * level is a signed byte, -128..127.
     */
    public void readFrom(DataInputStream in) throws IOException {
        count = in.readInt();
        level = in.readByte();
    }
}
