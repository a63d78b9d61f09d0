package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base drawable with size in pixels, in thousandths and in 16-pixel tiles.
 */
public class Sprite {
    /**
     * Example: 48 by 32 gives 48000 and 32000 fixed-point and 3 by 2 tiles; the current tile size
     * resets to match.
     */
    public void setSize(int w, int h) {
        this.initWidth = w;
        this.initHeight = h;
        this.width = this.initWidth;
        this.height = this.initHeight;
        this.widthFixed = this.width * 1000;
        this.heightFixed = this.height * 1000;
        this.tileCols = this.width / 16;
        this.tileRows = this.height / 16;
        this.curCols = this.tileCols;
        this.curRows = this.tileRows;
    }

    /**
     * Places the sprite: width and height hold a map sprite's position.
     */
    public void setPosition(int x, int y) {
        setSize(x, y);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void paint(Graphics graphics) {
    }

    protected int x;
    protected int y;
    protected int speedX;
    protected int initWidth;
    protected int initHeight;
    protected int width;
    protected int height;
    protected int widthFixed;
    protected int heightFixed;
    public int curCols;
    public int curRows;
    public int tileCols;
    public int tileRows;
    protected int anchorX;
    protected int anchorY;
    protected int cellWidth;
    protected int cellHeight;
    public int hitWidth;
    public int hitHeight;
    public int layer = 0;
    public int kind;
    public int order;
    public boolean visible = true;

    public void setVisible(boolean value) {
        this.visible = value;
    }
}
