package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Where a tile's pixels come from: a sheet image and the tile's corner in it.
 */
public class FrameSource {
	/**
	 * srcX and srcY are pixel positions in image, not tile numbers.
	 */
	public Image image;
	public int srcX;
	public int srcY;
}
