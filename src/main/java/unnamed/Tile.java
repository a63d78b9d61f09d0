/*
 * Draws one map cell of TileMap's tile size. With neither an image nor a source it fills the cell
 * with fillColor; otherwise it draws the image's top-left corner when mode is 0, or the source's
 * region, applying transform in both cases.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tile {

	public int id = -1;
	int	mode = 0;
	private int fillColor;

	
	protected Image image;
	
	protected FrameSource source;
	
	protected byte transform;
	
	public Tile()
	{
	}
	
	public Tile(Image inImage, int inId)
	{
		image = inImage;
		id = inId;
		mode = 0;
	}
	
	public void draw(Graphics g, int x, int y)
	{
		if (image == null && source == null) {
			g.setColor(fillColor);
			g.fillRect(x, y, TileMap.tileWidth, TileMap.tileHeight);
		}
		else if (mode == 0) {
			GameCanvas.drawImageRegion(g, this.image, 0, 0, TileMap.tileWidth, TileMap.tileHeight, transform, x, y, 0);
		}
		else {
			GameCanvas.drawImageRegion(g, this.source.image, this.source.srcX, this.source.srcY, TileMap.tileWidth, TileMap.tileHeight, transform, x, y,  0);
		}
	}
	
	public void setTransform(byte inTransform)
	{
		transform = inTransform;
	}
}
