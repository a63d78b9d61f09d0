/*
 * Keeps one drawable's position in several forms that setPosition writes together: pixel position,
 * draw position, fixed-point thousandths and tile, with the current tile reset to match. getX and
 * getY return the draw position, paint draws nothing here, and visible holds the flag setVisible
 * changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base drawable with a position in pixels, in thousandths and in 16-pixel tiles.
 */
public class Sprite {
    /**
     * Example: 48, 32 gives 48000 and 32000 fixed-point and the tile 3, 2; the current tile
     * resets to match.
     */
    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        // The draw position copies the pixel position, so getX and getY report the new place at
        // once.
        this.drawX = this.posX;
        this.drawY = this.posY;
        this.fixedX = this.drawX * 1000;
        this.fixedY = this.drawY * 1000;
        this.tileCols = this.drawX / 16;
        this.tileRows = this.drawY / 16;
        this.curCols = this.tileCols;
        this.curRows = this.tileRows;
    }

    public int getX() {
        return this.drawX;
    }

    public int getY() {
        return this.drawY;
    }

    public void paint(Graphics graphics) {
    }

    protected int x;
    protected int y;
    protected int prevX;
    protected int prevY;
    protected int posX;
    protected int posY;
    protected int drawX;
    protected int drawY;
    protected int fixedX;
    protected int fixedY;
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
