/*
 * Draws a visual effect either as a sprite-sheet animation (mode 0) or as one static image (any
 * other mode). Animations are acquired and released through SpriteCache. Static images go through
 * a shared 128-slot cache keyed by path with a reference count per slot: load reuses or fills a
 * slot, and release lowers the count and frees the slot at zero. update advances only animated
 * effects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect extends Sprite {
    int mode;
    Image image;
    int frame;
    AnimPlayer anim;
    public int zOrder;

    String path;
    
    // Reference-counted image cache shared by all effects
    public static Image[] imageCache = new Image[128];
    /**
     * The three arrays are parallel: slot i holds one image's path, image and count, and a null
     * path marks a free slot.
     */
    public static String[] pathCache = new String[128];
    public static int[] refCount = new int[128];

    public Effect(int kind1, String dataPath) {
        this.path = dataPath;
        this.mode = kind1;
        
        if (mode == 0)
            anim = new AnimPlayer(dataPath);
        else
            image = Effect.load("/" + dataPath);
    }

    /**
     * A static image is placed so that drawX, drawY is the bottom centre of the hit box. frame is
     * passed as the transform argument.
     */
    public void paint(Graphics g) {
        if (mode == 0)
            anim.draw(g, drawX - GameCanvas.cameraX + GameCanvas.shakeX, drawY - GameCanvas.cameraY + GameCanvas.shakeY, 0);
        else
            GameCanvas.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), frame, drawX - hitWidth / 2 - GameCanvas.cameraX + GameCanvas.shakeX, drawY - hitHeight - GameCanvas.cameraY + GameCanvas.shakeY, 0);
    }

    public void setFrame(int fr) {
        frame = fr;
    }

    public void update() {
        if (mode == 0)
            anim.advance();
    }

    public void release() {
        if (mode == 0)
            SpriteCache.releaseSprite(path);
        else
            Effect.unload(path);
    }
    
    /**
     * getCached raises the count, so each load needs one matching release. When all 128 slots are
     * taken, cache stores nothing and the image is returned uncached.
     */
    private static Image load(String path) {
    	if (isCached(path))
    		return getCached(path);
    	
    	Image img = GameUtil.loadImage(path);
    	cache(img, path);
    	
    	return img;
    }
    
    private static Image getCached(String path) {
    	for (int i = 0; i < pathCache.length; i++) {
    		if (pathCache[i] != null && pathCache[i].equals(path)) {
    			refCount[i] += 1;
    			return imageCache[i];
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Only the first matching slot is decremented, and an unknown path is ignored.
     */
    private static void unload(String path) {
    	for (int i = 0; i < pathCache.length; i++) {
    		if (pathCache[i] != null && pathCache[i].equals(path)) {
    			refCount[i] -= 1;
    			
    			if (refCount[i] == 0) {
    				imageCache[i] = null;
    				pathCache[i] = null;
    			}
    			
    			break;
    		}
    	}
    }
    
    private static boolean isCached(String path) {
    	for (int i = 0; i < pathCache.length; i++) 
    		if (pathCache[i] != null && pathCache[i].equals(path))
    			return true; 
    	return false;
    }
    
    private static void cache(Image image, String path) {
    	for (int i = 0; i < pathCache.length; i++) {
    		if (pathCache[i] == null) {
    			pathCache[i] = path;
    			imageCache[i] = image;
    			refCount[i] = 1;
    			break;
    		}
    	}
    }
}
