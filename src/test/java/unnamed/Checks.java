package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;


/**
 * The checks GameTest runs inside the emulator. The game is started once, through its splash, and
 * its loop is then stopped, so each check drives update() frame by frame with key presses.
 */
public class Checks {

	static GameCanvas canvas;

	/**
	 * Passes the splash with the left soft key (sound on), waits for the opening to end and the
	 * first map to show, then takes over the game loop.
	 */
	static GameCanvas game() throws Exception {
		if (canvas != null) {
			return canvas;
		}
		waitFor(GameMIDlet.sc);
		assertTrue(GameScreen.splashing);
		GameMIDlet.sc.keyPressed(-6);
		waitFor(GameMIDlet.gs);
		assertTrue(GameScreen.soundOn);
		canvas = GameMIDlet.gs;
		canvas.running = false;
		Thread.sleep(200);
		settle();
		return canvas;
	}

	/**
	 * Runs frames until no script runs, pressing select on every dialog.
	 */
	static void settle() {
		for (int i = 0; i < 200 && (!ScriptRunner.running.isEmpty() || canvas.dialogOpen2); i++) {
			if (canvas.dialogOpen2) {
				press(Canvas.FIRE);
			}
			canvas.update();
		}
		assertFalse(canvas.dialogOpen2);
	}

	static void press(int action) {
		canvas.keyPressed(canvas.getKeyCode(action));
		canvas.keyReleased(canvas.getKeyCode(action));
	}

	static void waitFor(Object screen) throws InterruptedException {
		for (int i = 0; i < 200 && GameMIDlet.display.getCurrent() != screen; i++) {
			Thread.sleep(100);
		}
		assertTrue(GameMIDlet.display.getCurrent() == screen);
	}

	public static void startShowsTheFirstMapWithThePlayer() throws Exception {
		GameCanvas game = game();
		assertEquals(Constants.mapTag, GameCanvas.map.mapName);
		assertEquals(30, TileMap.mapCols);
		assertEquals(5, GameCanvas.player.tileCols);
		assertEquals(5, GameCanvas.player.tileRows);
		assertTrue(GameCanvas.actors3.contains(GameCanvas.player));
	}

	/**
	 * Holds a key for the given number of frames.
	 */
	static void hold(int key, int frames) {
		canvas.keyPressed(key);
		for (int i = 0; i < frames; i++) {
			canvas.update();
		}
		canvas.keyReleased(key);
		canvas.update();
	}

	static void place(int col, int row) {
		GameCanvas.player.setViewport(col * 16 + 8, row * 16 + 8);
		GameCanvas.player.prevTileX = col;
		GameCanvas.player.prevTileY = row;
		canvas.dirty = true;
		canvas.update();
	}

	static int[] screen() {
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.map.paintWithWrap(image.getGraphics());
		int[] pixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
		image.getRGB(pixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		return pixels;
	}

	public static void walkingMovesThePlayerAndScrollsTheView() throws Exception {
		GameCanvas game = game();
		place(5, 12);
		int x = GameCanvas.player.getWidth();
		int camera = GameCanvas.cameraX;
		hold(game.getKeyCode(Canvas.RIGHT), 60);
		assertTrue(GameCanvas.player.getWidth() > x + 100);
		assertTrue(GameCanvas.cameraX > camera);
		int[] keys = { Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.RIGHT };
		for (int i = 0; i < keys.length; i++) {
			hold(game.getKeyCode(keys[i]), 7);
			int[] scrolled = screen();
			GameCanvas.map.renderView(GameCanvas.player);
			assertTrue(java.util.Arrays.equals(scrolled, screen()));
		}
	}

	public static void aWallStopsThePlayer() throws Exception {
		GameCanvas game = game();
		place(11, 7);
		hold(game.getKeyCode(Canvas.RIGHT), 20);
		assertEquals(11, GameCanvas.player.tileCols);
		assertTrue(GameCanvas.map.isPassable(GameCanvas.player.tileCols, GameCanvas.player.tileRows));
	}

	/**
	 * Between tile (5, 12) and (5, 8) of the first map stands a wall, row 10 from column 1 to 11.
	 */
	public static void thePathGoesAroundAWall() throws Exception {
		game();
		Actor walker = new Actor();
		walker.setPosition(5 * 16, 12 * 16);
		walker.setTarget(5, 8);
		assertTrue(walker.pathFound && walker.pathReady);
		Point first = (Point) walker.path.firstElement();
		Point last = (Point) walker.path.lastElement();
		assertTrue(first.x == 5 && first.y == 12 && last.x == 5 && last.y == 8);
		for (int i = 0; i < walker.path.size(); i++) {
			Point p = (Point) walker.path.elementAt(i);
			assertTrue(GameCanvas.map.isPassable(p.x, p.y));
			if (i > 0) {
				Point q = (Point) walker.path.elementAt(i - 1);
				assertEquals(1, Math.abs(p.x - q.x) + Math.abs(p.y - q.y));
			}
		}
		assertTrue(walker.path.size() > 13);
		walker.setTarget(26, 4);
		assertFalse(walker.pathFound);
	}
}
