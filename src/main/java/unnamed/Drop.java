/*
 * Holds one drop entry: an item id read as an int, then its chance read as a signed byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Drop {
    public int item;
    public int chance;

    public Drop() {

    }

    /**
     * chance is a signed byte, -128..127.
     */
    public void readFrom(DataInputStream in) throws IOException {
        item = in.readInt();
        chance = in.readByte();
    }
}
