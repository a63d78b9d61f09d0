/*
 * Steps through one animation of a shared sprite sheet. Each advance counts one tick and moves to
 * the next frame once the frame's duration is reached. At the end of the animation it wraps to
 * frame 0 and counts a loop. Owners pick the animation with setIndex, rewind it with reset or
 * restart, and poll the is* methods after advancing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimPlayer {
    SpriteSheet sheet;
    int index;
    int frame;
    int tick;
    int delay;
    // how often the animation has wrapped back to its first frame
    int loops;

    public AnimPlayer(String path) {
        delay = 0;
        sheet = SpriteCache.getSprite(path);
    }

    /**
     * Rewinds only when the index actually changes, so calling this every update with the same
     * index keeps the animation running instead of restarting it.
     */
    void setIndex(int i) {
        if (i != index) {
            index = i;
            frame = 0;
            tick = 0;
            loops = 0;
        }
    }

    void reset() {
        frame = 0;
        tick = 0;
        loops = 0;
    }

    boolean isFrameEnd() {
        if (frame != sheet.getFrameCount(index) - 1) {
            return false;
        }
        // Example: a last frame lasting 3 ticks ends when tick is 2, the last tick before advance
        // wraps. A zero-length frame counts as ended at once.
        int duration = sheet.getDuration(index, frame);
        return duration == 0 || tick == duration - 1;
    }

    public void restart() {
        frame = sheet.getFrameCount(index) - 1;
        tick = 0;
    }

    void draw(Graphics g, int x, int y, int state) {
        if (tick >= 0) {
            sheet.animations[index].frames[frame].draw(g, x, y);
        }
    }

    void advance() {
        int duration = sheet.getDuration(index, frame);
        if (duration == 0) {
            return;
        }
        // Example: a stored delay of 300 gives duration 3, so the frame stays for three advance
        // calls. A duration of 0 returned above means the frame never advances.
        if (++tick < duration) {
            return;
        }
        tick = 0;
        if (++frame >= sheet.getFrameCount(index)) {
            frame = 0;
            loops++;
        }
    }

    /**
     * True once the animation has played through, the update after isFrameEnd was last true.
     */
    public boolean isExpired() {
        return loops > 0;
    }

    public boolean isBlocking() {
        // Only a frame's first tick reports, so a frame lasting several ticks is reported on one
        // of them, not on all.
        if (tick != 0) {
            return false;
        }
        SpriteFrame frameData = sheet.animations[index].frames[frame];
        for (int i = 0; i < frameData.hitBoxes.length; ++i) {
            if (frameData.hitBoxes[i].kind == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isTriggered() {
        if (tick != 0) {
            return false;
        }
        SpriteFrame frameData = sheet.animations[index].frames[frame];
        for (int i = 0; i < frameData.hitBoxes.length; ++i) {
            if (frameData.hitBoxes[i].kind == 1) {
                return true;
            }
        }
        return false;
    }
}
