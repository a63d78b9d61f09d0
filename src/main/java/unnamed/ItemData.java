/*
 * Base record for the named objects that the name lookups return. It holds an id, name,
 * description, value and a private level. readFrom fills only name, description and value from a
 * stream; level changes only through setLevel or setValue. slot starts at -1 in both constructors.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class ItemData implements Describable {
    public int id;
    public String name;
    public String description;
    public int value;
    private int level;
    public int slot;
    
    public static final String[] labels;
    public int quantity;
    
    static {
        labels = new String[] { "\u540d\u79f0", "\u63cf\u8ff0" };
    }
    
    public ItemData(int sId) {
        slot = -1;
        id = sId;
    }
    
    public ItemData(int sId, String name, String desc, int val) {
        slot = -1;
        id = sId;
        this.name = name;
        description = desc;
        value = val;
    }
    
    public int getLevel() {
        return level;
    }
    
    public void setLevel(int n) {
        level = n;
    }

    /**
     * Scripts set an item's level by its name.
     */
    public void setValue(int n) {
        setLevel(n);
    }
    
    /**
     * Example: name "Pot" at level 3 gives "Potx3". String.valueOf turns a null name into "null".
     */
    public String toString() {
        return String.valueOf(name) + "x" + level;
    }
    
    public void readFrom(DataInputStream dis) throws IOException {
        name = dis.readUTF();
        description = dis.readUTF();
        value = dis.readInt();
    }
}
