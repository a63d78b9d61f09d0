/*
 * Reads a stage header from a stream: name, a one-byte version, width and height, a script flag, a
 * byte-counted list of Frame layers, then the spawn point. enabled is not part of the stream and
 * starts false.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class StageData {
    String name;
    int version;
    int width;
    int height;
    boolean hasScript;
    public Frame[] layers;
    public int spawnX;
    public int spawnY;
    public boolean enabled;
    
    public StageData() {
    	this.enabled = false;
    }

    public void readFrom(DataInputStream dis) throws IOException {
        name = dis.readUTF();
        version = dis.readByte();
        width = dis.readInt();
        height = dis.readInt();
        hasScript = dis.readBoolean();
        byte layerCount = dis.readByte();
        layers = new Frame[layerCount];
        for (int i = 0; i < layerCount; ++i) {
            Frame layer = new Frame();
            layer.readFrom(dis);
            layers[i] = layer;
        }
        spawnX = dis.readInt();
        spawnY = dis.readInt();
    }
}
