package unnamed;

/**
 * One hit box of an animation frame: its kind (0 blocks, 1 triggers) and its rectangle.
 */
public class HitBox {
	/**
	 * SpriteFrame.load reads this and the four rectangle fields as signed shorts.
	 */
	public int kind;
	public int x;
	public int y;
	public int width;
	public int height;
}
