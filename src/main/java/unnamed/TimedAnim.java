/*
 * Plays its current animation a set number of cycles, then parks on the last frame and sets done.
 * Each time isFrameEnd is true, update decrements the count. It rewinds with reset until the count
 * reaches zero, then calls restart.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TimedAnim extends Sprite {
    String name;
    AnimPlayer anim;
    AnimState state;
    int frame;
    int count;
    boolean done;

    public TimedAnim(String fileName, int cycles) {
        frame = 0;
        count = 0;
        done = false;
        kind = 3;
        name = fileName;
        anim = new AnimPlayer(fileName);
        // How many full cycles play before done becomes true.
        count = cycles;
        state = new AnimState();
    }

    /**
     * Switching to a different state rewinds the player, while the same state leaves it running.
     */
    public void setFrame(int state, int frameIndex) {
        anim.setIndex(state);
        frame = frameIndex;
    }

    public void paint(Graphics g) {
        anim.draw(g, drawX - GameCanvas.cameraX + GameCanvas.shakeX, drawY - GameCanvas.cameraY + GameCanvas.shakeY, frame);
    }

    public void update() {
        anim.advance();
        if (anim.isFrameEnd()) {
            --count;
            if (count == 0) {
                anim.restart();
                done = true;
            } else {
                anim.reset();
            }
        }
    }

    public void release() {
        SpriteCache.releaseSprite(name);
    }
}
