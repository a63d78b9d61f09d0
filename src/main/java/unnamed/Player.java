package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Player extends Actor {
	
	AnimPlayer	animator;
	
	public int frameCount = 0;
	
	public int drawFrame = 0;
	
	public int prevStance = 0;
	public int stance = 0;
	
	public int spawnCount;
	String configId;
	
	int	tick = 0;
	
	Random r = new Random();

	static int stateId;
	
	/**
	 * Positions from newest (index 0) to oldest. Every slot must be set by placeAt before
	 * shiftTrail runs, or it dereferences null.
	 */
	Point[]	trail = new Point[15];

	public int moveMode;
	public int prevTileX;
	public int prevTileY;
	public int exp;
	
	/**
	 * refreshAnim runs last because computeStance reads the state and lastDir set above.
	 */
	public Player()
	{
		kind = 0;
		stateId = 1;
		mode = 1;
		
		drawX = 16;
		drawY = 16;
		configId = "N00";
		
		animator = new AnimPlayer(configId);
		
		state = 0;
		moveMode = 1;
		
		lastDir = 1;
		
		refreshAnim();
	}
	
	/**
	 * Keeps the old stance in prevStance before the animator switches to the new index.
	 */
	public void refreshAnim()
	{
		prevStance = stance;
		stance = computeStance();
		animator.setIndex(stance);
	}
	
	public void setCombo(int inCombo)
	{
		// Only values of 10 or more start an attack. computeStance then uses the combo number
		// itself as the stance.
		if (inCombo >= 10)
		{
			state = 2;
			forcedDir = inCombo;
		}
		else
		{
			state = 0;
		}
	}
	
	public int computeStance()
	{
		int stance = 0;
		
		// Stand stances are frameMap[lastDir] - 1. Walk stances are offset by 4 from those, so
		// a lastDir value of 2 gives stand 1 and walk 5.
		if (state == 0) // stand
			stance = frameMap[lastDir] - 1;								
		else if (state == 1) // walk
			stance = 4 + frameMap[lastDir] - 1;							
		else if (state == 2) // attack
			stance = forcedDir;
		
		return stance;
	}
	
	/**
	 * Rolls back to the previous position and recomputes the 16-pixel tile. It also clears the
	 * tile change, so hasCrossedTile becomes false.
	 */
	public void snapToGrid()
	{
		posX = prevX;
		posY = prevY;
		drawX = posX;
		drawY = posY;

		tileCols = posX / 16;
		tileRows = posY / 16;

		prevTileX = tileCols;
		prevTileY = tileRows;
	}
	
	/**
	 * Fills every trail slot with the new position, so shiftTrail never meets a null and no tail
	 * leads back to the old place.
	 */
	public void placeAt(int inX, int inY)
	{
		super.placeAt(inX, inY);
		
		for (int i = 0; i < trail.length; i++)
		{
			trail[i] = new Point(posX, posY);
		}
	}
	
	public void update()
	{
		// setIndex is called only when the stance actually changed.
		if (stance != computeStance())
			refreshAnim();
		
		if (moveMode == 1) {
			
			// The previous position and tile are saved every frame, even a still one. snapToGrid
			// can then roll back one step, and hasCrossedTile is true only for the frame that
			// crossed.
			prevX = posX;
			prevY = posY;
			prevTileX = tileCols;
			prevTileY = tileRows;
			posX += dx;
			posY += dy;
			drawX = posX;
			drawY = posY;
			
			if (dx != 0 || dy != 0) {
				// The tile only changes when integer division by 16 crosses a boundary. For
				// example, posX moving from 31 to 32 changes tileCols from 1 to 2.
				if (posX / 16 != tileCols || posY / 16 != tileRows) {
					prevTileX = tileCols;
					prevTileY = tileRows;
					tileCols = posX / 16;
					tileRows = posY / 16;
				}
			}
		} else {
			
			// In path mode only the walking state moves the player; any other state leaves the
			// position as it is.
			switch (state)
			{
				case 1:
				{
					// at the end of the path, the keys walk the player again
					if (path.isEmpty()) {
						moveMode = 1;
					}
					followPath();
					break;
				}
			}	
		}
		
		animator.advance();
		
		// Stance 10 is the only attack that automatically returns to standing, and only once its
		// animation reaches the frame end.
		if (stance == 10 && animator.isFrameEnd())
		{
			state = 0;
		}
	}
	
	/**
	 * Shifts the trail only when the position changed, so standing still does not fill the trail
	 * with duplicates.
	 */
	void recordTrail()
	{
		if (posX != prevX || posY != prevY) {
			
			// Copies from the oldest end so each point moves one slot older before it is
			// overwritten; the oldest point is dropped.
			for (int i = trail.length - 1; i > 0; i--) {
				trail[i] = trail[i - 1];
			}
			trail[0] = new Point(posX, posY);
		}
	}
	
	public void paint(Graphics g)
	{
		if (!visible) {
			return;
		}
		
		// Screen position is the world position minus the camera, plus GameCanvas.shakeX and
		// GameCanvas.shakeY as offsets.
		animator.draw(g, (posX - GameCanvas.cameraX) + GameCanvas.shakeX, (posY - GameCanvas.cameraY) + GameCanvas.shakeY, drawFrame);
	}
	
	public void setFacing(int direction) {
		this.lastDir = direction;
		refreshAnim();
	}
	
	/**
	 * State changes only when there was motion, so an attack started while standing is not
	 * cancelled here.
	 */
	public void stopMoving() {
		if (dx != 0 || dy != 0) {
			dx = 0;
			dy = 0;
			state = 0;
		}
	}
	
	public int getDirection(int i) {
		return 0;
	}
	
	/**
	 * Moves every trail point along one axis (0 means x, anything else means y), so the trail
	 * follows a shift of the world.
	 */
	public void shiftTrail(int axis, int amt)
	{
		for (int i = trail.length - 1; i >= 0; i--) {
			
			if (axis == 0) {
				trail[i].x += amt;
			} else {
				trail[i].y += amt;
			}
		}
	}
	
	public boolean hasCrossedTile()
	{
		// After any update that stays inside one tile, both sides match and this is false.
		return prevTileX != tileCols || prevTileY != tileRows;
	}
	
	/**
	 * Frees the sprite cached under configId.
	 */
	public void release() {
		SpriteCache.releaseSprite(configId);
	}
}
