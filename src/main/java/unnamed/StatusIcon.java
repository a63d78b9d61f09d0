/*
 * Shows a HUD icon animation chosen per kind from the static icons table. An empty path means the
 * kind has no icon, and the methods then skip their work. setValue selects the animation index
 * from the value and rewinds it. update advances the icon, rewinds it at the end of each cycle and
 * holds it on the first frame while fading.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class StatusIcon extends Sprite {
    static String[] icons;
    AnimPlayer anim;
    int kind2;
    int value;
    boolean fading;

    public StatusIcon(int kind, int val) {
        fading = false;
        kind2 = kind;
        value = val;
        if (!StatusIcon.icons[kind2].equals("")) {
            anim = new AnimPlayer(StatusIcon.icons[kind2]);
            setValue(val);
        }
    }
    
    public void setValue(int val) {
        if (StatusIcon.icons[kind2].equals("")) {
            return;
        }
        fading = false;
        value = val;
        anim.setIndex(value);
        anim.reset();
    }
    
    public void paint(Graphics g) {
        if (StatusIcon.icons[kind2].equals("")) {
            return;
        }
        // Example: with screenWidth 240 the x is 120 + 40 + 0 = 160, which is about screenWidth
        // minus 80. The y sits 25 pixels above the bottom bar.
        anim.draw(g, GameCanvas.screenWidth / 2 + 80 / 2 + (GameCanvas.screenWidth / 2 - 80 - 40), GameCanvas.screenHeight - 25 - GameCanvas.bottomBarHeight, 0);
    }
    
    public void update() {
        if (StatusIcon.icons[kind2].equals("")) {
            return;
        }
        anim.advance();
        if (fading) {
            anim.reset();
        }
        if (anim.isFrameEnd()) {
            anim.reset();
        }
    }
    
    /**
     * fading is set even for kinds without an icon, and only setValue clears it again.
     */
    public void fadeOut() {
        fading = true;
        if (StatusIcon.icons[kind2].equals("")) {
            return;
        }
        anim.reset();
    }
    
    public void release() {
        if (StatusIcon.icons[kind2].equals("")) {
            return;
        }
        SpriteCache.releaseSprite(StatusIcon.icons[kind2]);
    }
    
    /**
     * actorKinds must have at least three entries, since slots 0 to 2 are written directly after
     * the fill.
     */
    public static void resetIcons() {
        StatusIcon.icons = new String[GameCanvas.actorKinds.length];
        for (int i = 0; i < StatusIcon.icons.length; ++i) {
            StatusIcon.icons[i] = "";
        }
        StatusIcon.icons[0] = "F00";
        StatusIcon.icons[1] = "";
        StatusIcon.icons[2] = "";
    }
    
    static {
        // This default table is used until resetIcons resizes it.
        StatusIcon.icons = new String[] { "F00", "", "" };
    }
}
