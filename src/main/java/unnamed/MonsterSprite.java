/*
 * An enemy actor with two states: wandering (0) and walking a path (1). While inactive it counts
 * down and then reappears targeting its home tile. update dispatches on state. wander either aims
 * at the player when the player is within two tiles, or hands setTarget a random nearby passable
 * tile. followPath moves by dx/dy each frame, drops waypoints as it reaches them, and faces toward
 * the next one. Painting applies the shared camera and shake offsets.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class MonsterSprite extends Actor {

	static Random random = new Random();

	public boolean attacking;
	boolean active;

	int kind;
	int stepX;
	int stepY;
	int homeX;
	int homeY;

	/**
	 * Updates left before an inactive monster reappears.
	 */
	int respawnTimer;
	int tileWidth;
	int tileHeight;
	int targetX;
	int targetY;

	int[][] directions;
	AnimPlayer sprite;

	public MonsterSprite(final int kind) {
		this.active = true;
		this.respawnTimer = 200;
		this.stepX = 0;
		this.stepY = 0;
		this.directions = new int[4][2];
		this.attacking = false;
		this.kind = 0;

		this.sprite = new AnimPlayer("E04");
		this.tileWidth = 16;
		this.tileHeight = 16;
		this.kind = kind;
	}

	public void setPosition(final int x, final int y) {
		super.setPosition(x, y);
		// Home comes from the inherited tileCols and tileRows fields rather than from the x and y
		// arguments.
		this.setHome(tileCols, tileRows);
	}

	public void setHome(final int x, final int y) {
		this.homeX = x;
		this.homeY = y; // 起点
		this.targetX = this.homeX;
		this.targetY = this.homeY; // 终点
	}

	public void update() {

		if (!this.active) {
			// Starting from 200, the monster reactivates on the 201st inactive update, when the
			// timer first drops below zero. It returns in state 0 with its target reset to home.
			--respawnTimer;

			//计时
			if (this.respawnTimer < 0) {
				this.respawnTimer = 200;
				this.active = true;

				//归0
				this.targetX = this.homeX;
				this.targetY = this.homeY;
				this.state = 0;
			}

			return;
		}

		switch (this.state) {
		case 0:
			//移动
			this.wander();
			break;
		case 1:
			//有目标
			this.followPath();
			break;
		}

		// The animation advances only while the monster is active.
		this.sprite.advance();
	}

	private void wander() {

		//追击目标为已经在附近的
		if (this.isPlayerNear()) {
			setTarget(GameCanvas.player.tileCols, GameCanvas.player.tileRows);
			this.attacking = true;
			return;
		}

		int toTargetX = this.targetX;
		int toTargetY = this.targetY;

		// Java's % keeps the sign, so each offset is -2..2; for example, nextInt() of -7 gives -1.
		// A blocked tile falls back to the previous target.
		toTargetX += random.nextInt() % 3;
		toTargetY += random.nextInt() % 3;

		//如果碰到贴图阻挡
		if (!GameCanvas.map.isPassable(toTargetX, toTargetY)) {
			toTargetX = this.targetX;
			toTargetY = this.targetY;
		}

		// x y 更改为 随机的
		this.setTarget(toTargetX, toTargetY);
	}

	/**
	 * True when the player stands inside the 5 by 5 tile square centred on this monster.
	 */
	private boolean isPlayerNear() {
		return GameCanvas.player.tileRows >= this.tileRows - 2
				&& GameCanvas.player.tileRows <= this.tileRows + 2
				&& GameCanvas.player.tileCols >= this.tileCols - 2
				&& GameCanvas.player.tileCols <= this.tileCols + 2;
	}

	public void followPath() {

		// 记录上一位置并移动
		this.prevX = this.posX;
		this.prevY = this.posY;

		this.posY += this.dy;
		this.posX += this.dx;

		this.drawX = this.posX;
		this.drawY = this.posY;

		
		// Integer division truncates, so for example posX 47 with a tileSize of 16 gives column 2.
		this.tileCols = this.posX / tileSize; //换算为图块坐标
		this.tileRows = this.posY / tileSize;

		//遇到终点
		if (this.path.size() == 0 || this.path == null) {
			
			//回到游荡状态
			setDirection(0);
			// The move ends and the monster wanders again. After a chase, syncTarget makes the
			// tile it reached the new centre of its random wandering.
			this.state = 0;
			
			if (this.attacking) {
				this.syncTarget();
				
				//不再奔赴到玩家
				this.attacking = false;
			}
			return;
		}

		Point next = (Point) this.path.firstElement();
		
		//到达某个路点
		if (tileCols == next.x && tileRows == next.y) {
			// Reaching a waypoint's tile only removes it; steering toward the next waypoint
			// happens on a later frame.
			this.path.removeElementAt(0);

			return;
		}
		
		// The column difference is resolved before the row. Direction codes: 3 toward a smaller
		// column, 4 toward a larger one, 1 toward a smaller row, 2 toward a larger one.
		if (tileCols != next.x) {
			//朝向改变
			if (next.x < tileCols) {
				setDirection(3);
			} else {
				setDirection(4);
			}
			
		} else {
			if (next.y < tileRows) {
				setDirection(1);
			} else {
				setDirection(2);
			}
		}

	}

	private void syncTarget() {
		this.targetX = tileCols;
		this.targetY = tileRows;
	}

	public void paint(final Graphics g) {
		if (!this.active) {
			return;
		}
		// The camera offset is subtracted and shakeX and shakeY are added to get screen
		// coordinates.
		this.sprite.draw(g, this.drawX - GameCanvas.cameraX + GameCanvas.shakeX,
				this.drawY - GameCanvas.cameraY + GameCanvas.shakeY, 0);
	}

	/**
	 * Releases the cache entry under "E04", the same key the constructor's AnimPlayer uses.
	 */
	public void release() {
		SpriteCache.releaseSprite("E04");
	}
}
