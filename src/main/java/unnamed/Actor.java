/*
 * Holds a map character that is drawn through an AnimPlayer and moved in pixel steps across a
 * 16-pixel tile grid, with a dialog table shared by all instances and loaded once per class load.
 * Each update first resyncs the animation frame from mode and lastDir. It then either moves by
 * dx/dy when state is 0, or walks the queued path when mode is 1. setDirection and moveToward turn
 * a direction code 0–4 into a dx/dy velocity of speed pixels. setTarget records a goal and
 * registers the actor with GameCanvas.pathFinder, and setPath stores the Vector of tile Points
 * that followPath consumes.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 角色实体类
 */
public class Actor extends Sprite {

	/**
	 * Rows of exactly three strings, filled by the static block below.
	 */
	public static String dialogTable[][];
	static {
		try {
			// The resource holds a UTF header that is skipped, an int row count, then three UTF
			// strings per row; a read failure is only printed, leaving the table null or partly
			// filled.
			DataInputStream in = GameUtil.openResource("/" + Constants.npcTag
					+ ".bin");
			in.readUTF();
			int length = in.readInt();
			dialogTable = new String[length][3];
			for (int i = 0; i < length; i++) {
				for (int j = 0; j < 3; j++) {
					dialogTable[i][j] = in.readUTF();
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ///////实例/////////
	public int mode;
	public int forcedDir;
	/**
	 * 0 means free movement by dx/dy in update; any other value hands movement to the mode switch
	 * there.
	 */
	int state;

	public int speed;

	protected AnimPlayer sprite;
	public int frame;
	public boolean active;
	public long timestamp;

	public int gridX;
	public int gridY;

	int prevDir;
	/**
	 * Last non-zero direction; it indexes frameMap in computeFrame, so it must stay within 0–4.
	 */
	public int lastDir;
	public int idleTicks;
	String animCodes[] = { "", "N02", "N03", "E11", "E12", "N10" };
	/**
	 * Direction code to 1-based frame offset: direction 2 maps to 1, giving frame 0 in mode 0 and
	 * frame 4 in mode 1.
	 */
	int[] frameMap = { 0, 2, 1, 3, 4 };
	public Point target;
	public Vector path;
	boolean ready;

	boolean canMove;

	boolean runFast;

	public int dx;
	public int dy;
	public int direction;
	public boolean pathFound;
	public boolean pathReady;
	public boolean pathing;
	public int animSpeed;
	public int zOrder;
	public int currentState;

	/**
	 * Used by update and followPath, while setPosition and snapToTile divide by a literal 16, so
	 * both must change together.
	 */
	int tileSize = 16;
	public int extra;
	/**
	 * When true, setDirection still changes dx/dy but leaves lastDir, so the facing frame stays
	 * put.
	 */
	public boolean lockDir;

	public Actor() {
		forcedDir = 0;
		state = 0;
		speed = 6;
		frame = 0;

		prevDir = 0;
		lastDir = 2;
		ready = false;
		canMove = false;
		runFast = false;
		lockDir = false;
	}

	/**
	 * kind must be a valid index into GameCanvas.actorKinds; with mode 0 and lastDir 2 the first
	 * frame is 0.
	 */
	public Actor(int kind) {
		forcedDir = 0;
		state = 0;
		speed = 6;
		frame = 0;

		prevDir = 0;
		lastDir = 2;
		ready = false;
		canMove = false;
		runFast = false;
		lockDir = false;

		this.kind = kind;
		cellWidth = 16;
		cellHeight = 32;
		sprite = new AnimPlayer(spriteName(kind));
		frame = computeFrame();
		sprite.setIndex(frame);
	}

	private String spriteName(int kind) {
		return GameCanvas.actorKinds[kind].imageName;
	}

	/**
	 * Keeps logical, draw, fixed-point (x1000) and tile coordinates consistent; (40, 72) gives
	 * tile (2, 4).
	 */
	public void setPosition(int x, int y) {

		posX = x;
		posY = y;
		this.drawX = posX;
		this.drawY = posY;
		fixedX = this.drawX * 1000;
		fixedY = this.drawY * 1000;
		tileCols = drawX / 16;
		tileRows = drawY / 16;

		curCols = tileCols;
		curRows = tileRows;

	}

	public void update() {
		// Only touches the sprite when the derived frame changed, so the animation is not
		// restarted every tick.
		if (frame != computeFrame()) {
			refreshFrame();
		}
		if (state == 0) {

			// Here posX/posY hold the position, which is mirrored into drawX/drawY,
			// the values paint uses as the draw point.
			prevX = posX;
			prevY = posY;
			posY += dy;
			posX += dx;
			this.drawX = posX;
			this.drawY = posY;
			tileCols = posX / tileSize;
			tileRows = posY / tileSize;

		} else {
			// With a non-zero state only mode 1 moves the actor; modes 0 and 2 leave it still.
			switch (mode) {
			case 0:
				break;

			case 1:
				followPath();
				break;

			default:
				break;

			}
		}
		sprite.advance();
	}

	/**
	 * Example: lastDir 3 gives frameMap[3]-1 = 2 in mode 0 and 6 in mode 1; mode 2 uses forcedDir
	 * directly, any other mode gives 0.
	 */
	public int computeFrame() {
		int i = 0;
		if (mode == 0) {
			i = frameMap[lastDir] - 1;
		} else if (mode == 1) {
			i = 4 + frameMap[lastDir] - 1;
		} else if (mode == 2) {
			i = forcedDir;
		}
		return i;
	}

	public void refreshFrame() {
		frame = computeFrame();
		sprite.setIndex(frame);
	}

	public void paint(Graphics g) {
		if (!visible) {
			return;
		}
		// World position minus camera offset plus current shake offset gives the screen point.
		sprite.draw(g, drawX - GameCanvas.cameraX + GameCanvas.shakeX, drawY
				- GameCanvas.cameraY + GameCanvas.shakeY, 0);
	}

	public void placeAt(int x, int y) {
		setPosition(x, y);
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getState() {
		return state;
	}

	/**
	 * Restarts the sprite on the animation of the new state.
	 */
	public void resetState() {
		currentState = getState();
		sprite.setIndex(currentState);
	}

	/**
	 * State 12 makes update defer to the mode switch; mode is only chosen here when canMove is
	 * set.
	 */
	public void setTarget(int x, int y) {
		target = new Point(x, y);
		GameCanvas.pathFinder.register(this);
		state = 12;
		if (canMove) {
			if (runFast) {
				mode = 1;
			} else {
				mode = 0;
			}
		}
	}

	/**
	 * 初始化移动路径
	 */
	public void setPath(Vector s) {
		path = s;
	}

	/**
	 * 跟随路径运动
	 */
	public void followPath() {
		// Velocity is applied before the next turn is chosen, so a turn takes effect on the
		// following call.
		prevX = posX;
		prevY = posY;
		posY += dy;
		posX += dx;
		this.drawX = posX;
		this.drawY = posY;
		tileCols = posX / tileSize;
		tileRows = posY / tileSize;
		// An empty path stops the actor, centres it on its tile and picks a resting state: kind 0
		// gets 1, other kinds up to 2 get 0, larger kinds 2.
		if (path == null || path.size() == 0) {
			setDirection(0);
			snapToTile();
			mode = 0;
			if (this.kind == 0) {
				state = 1;
			} else if (this.kind <= 2) {
				state = 0;
			} else {
				state = 2;
			}
			return;
		}

		Point p = (Point) path.firstElement();
		// Reaching the head tile drops it without turning; the next call picks the new head.
		if (tileCols == p.x && tileRows == p.y) {
			path.removeElementAt(0);
			return;
		}
		// X is resolved before Y, so routes are walked as L-shaped moves (3 left, 4 right, 1 up, 2
		// down).
		if (tileCols != p.x) {
			if (p.x < tileCols) {
				setDirection(3);
			} else {
				setDirection(4);
			}
		} else {
			if (p.y < tileRows) {
				setDirection(1);
			} else {
				setDirection(2);
			}
		}
	}

	/**
	 * 对齐到格子中心
	 */
	private void snapToTile() {
		// Division floors to the tile origin and +8 centres it: 37 becomes 40.
		posY = (posY / 16) * 16 + 8;
		posX = (posX / 16) * 16 + 8;
		drawX = posX;
		drawY = posY;
	}

	/**
	 * 设置移动方向
	 */
	public void setDirection(int i) {
		// A new speed only takes effect after the direction changes, because an unchanged
		// direction returns here.
		if (direction == i) {
			return;
		}
		prevDir = direction;
		this.direction = i;
		if (this.direction != 0) {
			if (!lockDir) {
				lastDir = this.direction;
			}
			mode = 1;
		} else {
			mode = 0;
		}
		// Codes outside 0–4 leave dx/dy unchanged.
		switch (direction) {
		case 0:
			dx = 0;
			dy = 0;
			break;

		case 1:
			dx = 0;
			dy = -speed;
			break;

		case 2:
			dx = 0;
			dy = speed;
			break;

		case 3:
			dx = -speed;
			dy = 0;
			break;

		case 4:
			dx = speed;
			dy = 0;
			break;
		}
	}

	/**
	 * Reads every fourth trail entry (trailIndex 2 reads trail[8]); unlike setDirection it always
	 * updates lastDir and recomputes dx/dy.
	 */
	public void moveToward(Player player, int trailIndex) {
		int x = player.trail[trailIndex * 4].x;
		int y = player.trail[trailIndex * 4].y;
		direction = 0;
		if (drawX != x) {

			if (drawX < x) {
				direction = 4;
			} else {
				direction = 3;
			}
		} else if (drawY != y) {
			if (drawY < y) {
				direction = 2;
			} else {
				direction = 1;
			}
		}
		if (direction != 0) {
			lastDir = direction;
			mode = 1;
		} else {
			mode = 0;
		}
		switch (direction) {
		case 0:
			dx = 0;
			dy = 0;
			break;

		case 1:
			dx = 0;
			dy = -speed;
			break;

		case 2:
			dx = 0;
			dy = speed;
			break;

		case 3:
			dx = -speed;
			dy = 0;
			break;

		case 4:
			dx = speed;
			dy = 0;
			break;
		}
	}

	/**
	 * 根据动作ID设置当前方向
	 */
	public void setFixedDir(int dir) {

		// Values of 10 and above become the frame itself via mode 2; smaller values just restore
		// mode 0.
		if (dir >= 10) {
			mode = 2;
			forcedDir = dir;
		} else {
			mode = 0;
		}
	}

	public void release() {

		// Uses the same kind-derived name the constructor loaded.
		SpriteCache.releaseSprite(spriteName(kind));
	}
}
