package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteSheet {
    private String name;
    DrawCommand[] sprites;
    Animation[] parts;
    Combo[] animations;

    public SpriteSheet(String basePath) {
        name = basePath;
    }

    public int getDuration(int animIndex, int frameIndex) {
        // Stored delays are divided by 100, so a delay of 250 gives 2 ticks and anything below 100
        // gives 0.
        return animations[animIndex].delays[frameIndex] / 100;
    }

    public int getFrameCount(int animIndex) {
        return animations[animIndex].frames.length;
    }

    /**
     * The sections must be read in this order: image paths, draw commands, parts, then animations;
     * each one indexes into the one before.
     */
    public void load(DataInputStream dis, boolean hasPngExt) throws IOException {
        // The sheet count is a signed byte, so at most 127 image paths are read.
        byte sheetCount = dis.readByte();
        String[] paths = new String[sheetCount];
        for (int i = 0; i < sheetCount; ++i) {
            paths[i] = dis.readUTF();
            if (hasPngExt) {
                String[] array = paths;
                int n = i;
                array[n] = String.valueOf(array[n]) + ".png";
            }
        }
        // Images are loaded before any draw command is read, because draw commands index into this
        // array.
        Image[] images = SpriteCache.loadImages(name, paths);
        short spriteCount = dis.readShort();
        sprites = new DrawCommand[spriteCount];
        for (int j = 0; j < spriteCount; ++j) {
            DrawCommand sprite = new DrawCommand();
            sprites[j] = sprite;
            sprite.readFrom(j, dis, images);
        }
        short partCount = dis.readShort();
        parts = new Animation[partCount];
        for (int k = 0; k < partCount; ++k) {
            Animation part = new Animation();
            parts[k] = part;
            part.load(k, dis, sprites);
        }
        short animCount = dis.readShort();
        animations = new Combo[animCount];
        for (int l = 0; l < animCount; ++l) {
            Combo anim = new Combo();
            animations[l] = anim;
            anim.load(l, dis, parts);
        }
    }
}
