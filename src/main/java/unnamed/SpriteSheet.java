/*
 * Decodes a sprite sheet from a stream into three linked tables. Draw commands reference loaded
 * images, frames are built from those commands, and animations are built from frames. AnimPlayer
 * reads the sheet through getFrameCount, getDuration and the animations array. Images come from
 * SpriteCache under the sheet's name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteSheet {
    private String name;
    DrawCommand[] commands;
    SpriteFrame[] frames;
    FrameSequence[] animations;

    public SpriteSheet(String basePath) {
        name = basePath;
    }

    public int getDuration(int animIndex, int frameIndex) {
        // Stored delays are divided by 100 with integer division, so 250 becomes 2 ticks. Anything
        // below 100 becomes 0, which AnimPlayer treats as a frame that never advances.
        return animations[animIndex].delays[frameIndex] / 100;
    }

    public int getFrameCount(int animIndex) {
        return animations[animIndex].frames.length;
    }

    /**
     * The sections must be read in this order: image paths, draw commands, frames, then animations;
     * each one indexes into the one before.
     */
    public void load(DataInputStream dis, boolean hasPngExt) throws IOException {
        byte sheetCount = dis.readByte();
        String[] paths = new String[sheetCount];
        for (int i = 0; i < sheetCount; ++i) {
            paths[i] = dis.readUTF();
            if (hasPngExt) {
                paths[i] = paths[i] + ".png";
            }
        }
        Image[] images = SpriteCache.loadImages(name, paths);
        short commandCount = dis.readShort();
        commands = new DrawCommand[commandCount];
        for (int j = 0; j < commandCount; ++j) {
            DrawCommand command = new DrawCommand();
            commands[j] = command;
            command.readFrom(j, dis, images);
        }
        short frameCount = dis.readShort();
        frames = new SpriteFrame[frameCount];
        for (int k = 0; k < frameCount; ++k) {
            SpriteFrame frame = new SpriteFrame();
            frames[k] = frame;
            frame.load(k, dis, commands);
        }
        short animCount = dis.readShort();
        animations = new FrameSequence[animCount];
        for (int l = 0; l < animCount; ++l) {
            FrameSequence anim = new FrameSequence();
            animations[l] = anim;
            anim.load(l, dis, frames);
        }
    }
}
