/*
 * Runs the startup screen: a splash asking whether to enable sound, then a scripted title
 * animation, then hand-over to the game. The constructor loads images and music, shows the canvas
 * and starts a thread. The thread's run loop drives everything through static flags. splashing
 * holds the prompt until a soft key or a tap in a bottom corner clears it. animating steps
 * animIndex through animData with repaints, and the finally block starts the game and switches the
 * display. paint picks what to draw from the same flags.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import mee.GameMIDlet;

/**
 * 启动画面：音效选择与开场动画
 */
public class GameScreen extends Canvas implements Runnable {
	/**
	 * paint and handleTap lay out against the 240x320 design size, while drawAnimation centres the
	 * background on getWidth/getHeight.
	 */
	int designWidth, designHeight, realWidth, realHeight;
	/**
	 * 游戏引用
	 */
	GameMIDlet midlet;
	/**
	 * 下一个界面
	 */
	Displayable nextScreen;

	// 是否开启音效
	public static boolean soundOn = false;

	// 是否播放开场动画
	public static boolean animating = true;

	// 是否初次游戏
	public static boolean firstRun = true;

	// 是否启动
	public static boolean splashing = true;
	// ///////资源/////////

	// 游戏logo
	Image logo;
	// 游戏标题logo
	Image logoTitle;
	// 是否开启音效提示
	Image soundAskImage;
	/**
	 * Last touch point, recorded by pointerPressed and polled by run; run parks it at 999 so no
	 * stale value matches a corner.
	 */
	private int pointerX;
	private int pointerY;
	// 左右软键键值
	int SOFT_KEYA = -6;
	int SOFT_KEYB = -7;

	// 循环线程
	private volatile Thread thread;
	long lastFrameTime = 0;

	// 帧时间 1000/25 = 40 (25帧动画)
	public static int frameDelay = 1000 / 25;

	// 选择A图标
	Image logo51 = null;
	// 选择B图标
	Image logo52 = null;
	// 开场动画音乐
	Player music;
	// 背景
	Image bg = null;

	Image[] logoImage;
	public static int animIndex = 0;

	/**
	 * Horizontal centres of the three title pieces.
	 */
	int[] titleX = { 67, 120, 170 };
	int[] titleLeftToRight = { 16, 14, 5, 1, -3, -2, 2 };
	int[] titleRightToLeft = { 16, 12, 2, -8, -12 };
	/**
	 * For code 5 these values are compared, not used as offsets: they choose logo51, logoImage[5]
	 * or logo52, and toABab[3] draws nothing, which makes the blink.
	 */
	int[] toABab = { 18, 15, -2, 0 };
	/**
	 * animData below holds one row per frame: three (image code, y offset) pairs, one per title
	 * piece, then the delay in ms at index 6. Code -1 hides a piece, 0–4 index logoImage, 5
	 * selects the A/B drawing; drawAnimation and run ignore the eighth value in rows 3 and 10.
	 * Example: row 0 draws piece 0 as logoImage[2] at (67, 162).
	 */
	int titleY = 72;

	// /////////////////////////////////////////////////////

	int[][] animData = {
			// 0
			{ 2, titleLeftToRight[6], 0, titleLeftToRight[6], 1,
					titleLeftToRight[6], 500 },
			// 1
			{ 2, titleLeftToRight[2], 0, titleLeftToRight[2], 1,
					titleLeftToRight[2], frameDelay },
			// 2
			{ 2, titleLeftToRight[1], 0, titleLeftToRight[1], 1,
					titleLeftToRight[1], frameDelay },
			// 3
			{ 2, titleLeftToRight[0], 0, titleLeftToRight[0], 1,
					titleLeftToRight[0], frameDelay, 2 },
			// 4
			{ -1, toABab[0], -1, toABab[0], -1, toABab[0], frameDelay },
			// 5
			{ -1, toABab[0], 5, toABab[0], -1, toABab[0], frameDelay },
			// 6
			{ -1, toABab[0], 5, toABab[1], -1, toABab[0], frameDelay },
			// 7
			{ -1, toABab[0], 5, toABab[2], -1, toABab[0], frameDelay },
			// 8
			{ -1, toABab[0], 5, toABab[3], -1, toABab[0], frameDelay },
			// 9
			{ -1, toABab[0], 5, toABab[0], -1, toABab[0], frameDelay },
			// 10
			{ -1, toABab[0], 5, toABab[1], 5, toABab[0], frameDelay, 1 },
			// 11
			{ -1, toABab[0], 5, toABab[2], 5, toABab[1], frameDelay },
			// 12
			{ 5, toABab[0], 5, toABab[3], 5, toABab[2], frameDelay },
			// 13
			{ 5, toABab[1], 5, toABab[0], 5, toABab[3], frameDelay },
			// 14
			{ 5, toABab[2], 5, toABab[1], 5, toABab[0], frameDelay },
			// 15
			{ 5, toABab[3], 5, toABab[2], 5, toABab[1], frameDelay },
			// 16
			{ 5, toABab[0], 5, toABab[3], 5, toABab[2], frameDelay },
			// 17
			{ 5, toABab[1], 5, toABab[0], 5, toABab[3], frameDelay },
			// 18
			{ 5, toABab[2], 2, titleLeftToRight[0], 5, toABab[0], frameDelay },
			// 19
			{ 5, toABab[3], 2, titleLeftToRight[1], 5, toABab[1], frameDelay },
			// 20
			{ 5, toABab[0], 2, titleLeftToRight[2], 5, toABab[2], frameDelay },
			// 21
			{ 5, toABab[1], 2, titleLeftToRight[3], 5, toABab[3], frameDelay },
			// 22
			{ 5, toABab[2], 2, titleLeftToRight[4], 5, toABab[0], frameDelay },
			// 23
			{ 5, toABab[3], 2, titleLeftToRight[5], 5, toABab[1], frameDelay },
			// 24
			{ 3, titleLeftToRight[0], 2, titleLeftToRight[6], 5, toABab[2],
					frameDelay },
			// 25
			{ 3, titleLeftToRight[1], 2, titleLeftToRight[6], 5, toABab[3],
					frameDelay },
			// 26
			{ 3, titleLeftToRight[2], 2, titleLeftToRight[6], 5, toABab[0],
					frameDelay },
			// 27
			{ 3, titleLeftToRight[3], 2, titleLeftToRight[6], 5, toABab[1],
					frameDelay },
			// 28
			{ 3, titleLeftToRight[4], 2, titleLeftToRight[6], 5, toABab[2],
					frameDelay },
			// 29
			{ 3, titleLeftToRight[5], 2, titleLeftToRight[6], 5, toABab[3],
					frameDelay },
			// 30
			{ 4, titleLeftToRight[0], 2, titleLeftToRight[6], 3,
					titleLeftToRight[6], frameDelay },
			// 31
			{ 4, titleLeftToRight[1], 2, titleLeftToRight[6], 3,
					titleLeftToRight[6], frameDelay },
			// 32
			{ 4, titleLeftToRight[2], 2, titleLeftToRight[6], 3,
					titleLeftToRight[6], frameDelay },
			// 33
			{ 4, titleLeftToRight[6], 2, titleLeftToRight[6], 3,
					titleLeftToRight[6], 1000 }, };

	/**
	 * Images load before the display switch and the thread starts last, so the first paint has its
	 * resources.
	 */
	public GameScreen(GameMIDlet midlet, Displayable nextScreen) {
		setFullScreenMode(true);
		this.midlet = midlet;
		this.nextScreen = nextScreen;

		realWidth = getWidth();
		realHeight = getHeight();
		designWidth = 240;
		designHeight = 320;

		loadImages();
		loadMusic();
		Display.getDisplay(this.midlet).setCurrent(this);
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * 按键
	 */
	public void keyPressed(int keyCode) {
		// Left soft key turns sound on and right turns it off; both end the splash, and keys are
		// ignored afterwards.
		if (splashing) {
			if (keyCode == SOFT_KEYA) {
				soundOn = true;
				animating = true;
				splashing = false;
			} else if (keyCode == SOFT_KEYB) {
				soundOn = false;
				animating = true;
				splashing = false;
			}
			return;
		}

	}

	/**
	 * 按键弹起
	 */
	public void keyReleased(int keyCode) {

	}

	/**
	 * 点击
	 */
	public void handleTap(int x, int y) {
		// Bottom-left and bottom-right 30-pixel squares with exclusive bounds; a tap at (10, 300)
		// turns sound on.
		if (x > 0 && x < 30
				&& y > designHeight - 30 && y < designHeight) {
			soundOn = true;
			animating = true;
			splashing = false;
		} else if (x > designWidth - 30 && x < designWidth
				&& y > designHeight - 30 && y < designHeight) {
			soundOn = false;
			animating = true;
			splashing = false;
		}
	}

	/**
	 * 触屏事件
	 */
	public void pointerPressed(int x, int y) {
		// Only records the point; run calls handleTap every 200 ms, so a tap takes effect on its
		// next pass.
		super.pointerPressed(x, y);
		pointerX = x;
		pointerY = y;
	}

	/**
	 * 场景绘制
	 */
	public void paint(Graphics g) {
		// The splash centres logoTitle (the subtraction binds before >> 1) and stacks it just
		// above soundAskImage, which is anchored bottom-left.
		g.setClip(0, 0, designWidth, designHeight);
		if (splashing) {
			g.setColor(0);
			g.fillRect(0, 0, designWidth, designHeight);
			g.drawImage(logo, 0, 0, 0);
			g.drawImage(logoTitle, designWidth - logoTitle.getWidth() >> 1, designHeight
					- soundAskImage.getHeight() - logoTitle.getHeight(), 0);
			g.drawImage(soundAskImage, 0, designHeight,
					Graphics.BOTTOM | Graphics.LEFT);
			return;
		}
		if (animating) {
			drawAnimation(g);
			return;
		}
		// After both phases the screen is cleared to black while the game takes over.
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
	}

	/**
	 * Only clears the reference; run's loops end through splashing and animating.
	 */
	public synchronized void stopThread() {
		if (thread != null)
			thread = null;
	}

	public void run() {
		try {
			// The first run shows the splash for 2 s before polling taps.
			if (firstRun) {
				pointerX = 999;
				pointerY = 999;
				repaint();
				serviceRepaints();
				Thread.sleep(2000);
				firstRun = false;
			}

			// input loop
			while (splashing) {
				handleTap(pointerX, pointerY);
				repaint();
				serviceRepaints();
				Thread.sleep(200);
			}
			// Each pass paints the row at animIndex, sleeps its delay and advances. The extra wait
			// only runs if less than frameDelay has passed since the previous check.
			while (animating) {
				// animIndex is static and not reset by this class, so the music call happens on
				// frame 0 of the first animation only.
				if (animIndex == 0) {
					// start music at frame 0
					toggleMusic();
				}

				repaint();
				serviceRepaints();
				Thread.sleep(animData[animIndex][6]);
				animIndex++;

				if (lastFrameTime == 0) {
					lastFrameTime = System.currentTimeMillis();
				} else {
					long diff = System.currentTimeMillis() - lastFrameTime;
					if (diff < frameDelay) {
						Thread.sleep(frameDelay - diff);
					}
					lastFrameTime = System.currentTimeMillis();
				}

				// stop animation at end
				if (animIndex >= animData.length) {
					// Checked after the increment, so the last row is painted before the loop
					// ends, and paint stops calling drawAnimation once this is false.
					animating = false;
				}
			}
		} catch (Exception ie) {
			// Any exception, including an interrupted sleep, ends the loops; finally still runs.
			return;
		} finally {
			// Runs on normal end and on exception; with a null nextScreen nothing is handed over.
			stopThread();
			if (nextScreen != null) {
				// 进入游戏
				GameMIDlet.canvas.startGame(101, midlet, 2);
				Display.getDisplay(midlet).setCurrent(nextScreen);
				releaseImages();
			}
		}
	}

	// 加载图片
	public void loadImages() {
		// One failing image skips the rest and only prints a message, leaving later fields null.
		try {
			logo = Image.createImage("/gameLogo.png");
			logoTitle = Image.createImage("/gameLogo1.png");
			soundAskImage = Image.createImage("/soundAsk.png");
			bg = Image.createImage("/bg.png");
			logoImage = new Image[6];
			for (int i = 0; i < 6; i++) {
				logoImage[i] = Image.createImage("/logo" + i + ".png");
			}
			logo51 = Image.createImage("/logo51.png");
			logo52 = Image.createImage("/logo52.png");
		} catch (Exception e) {
			System.out.println("there is a error when init");
		}
	}

	// 加载音乐
	public void loadMusic() {
		// Realizes the MIDI player up front and sets volume 60 on the 0–100 scale when a
		// VolumeControl exists; failures are swallowed.
		try {
			String a = "/sound.mid";
			if (!a.startsWith("/")) {
				a = "/" + a;
			}
			music = Manager.createPlayer(midlet.getClass()
					.getResourceAsStream(a), "audio/midi");
			music.realize();

			VolumeControl acc = (VolumeControl) music
					.getControl("VolumeControl");
			if (acc != null) {
				acc.setLevel(60);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * With sound on, plays the prepared player; with sound off, closes it and drops the reference,
	 * so it is never played.
	 */
	public void toggleMusic() {
		try {
			if (soundOn) {
				if (music != null) {
					music.start();
				}
			} else {
				music.close();
				music = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops references so images and player can be collected after hand-over.
	 */
	public void releaseImages() {
		logo = null;
		logoTitle = null;
		soundAskImage = null;
		bg = null;
		logoImage = null;
		logo51 = null;
		logo52 = null;
		music = null;
	}

	// ///////////////////////////////////////////////////////////////////////
	// rendering routines
	// ///////////////////////////////////////////////////////////////////////

	public void drawAnimation(Graphics g) {
		// Clears to black, centres bg, then draws each visible title piece around y 160 plus its
		// offset.
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.drawImage(bg, getWidth() - bg.getWidth() >> 1, getHeight()
				- bg.getHeight() >> 1, 0);

		for (int i = 0; i < 3; i++) {
			if (animData[animIndex][(i * 2)] == -1)
				continue;
			// x坐标
			int fx = titleX[i];
			// Codes 3 and 4 pin a piece to the left or right slot: in row 30 piece 0 draws
			// logoImage[4] at x 170 and piece 2 draws logoImage[3] at x 67.
			if (animData[animIndex][(i * 2)] == 3)
				fx = titleX[0];
			else if (animData[animIndex][(i * 2)] == 4)
				fx = titleX[2];
			// ab 闪烁
			if (animData[animIndex][(i * 2)] == 5) {
				// Pieces 1 and 2 shift one pixel left when drawn as logo51 or logo52.
				int biasData[] = { 0, -1, -1 };
				if (animData[animIndex][(i * 2) + 1] == toABab[0]) {
					g.drawImage(logo51, fx + biasData[i], 160 - 20, Graphics.HCENTER | Graphics.TOP);
				} else if (animData[animIndex][(i * 2) + 1] == toABab[1]) {
					g.drawImage(logoImage[animData[animIndex][(i * 2)]], fx, 160 - 20, Graphics.VCENTER | Graphics.HCENTER);
				} else if (animData[animIndex][(i * 2) + 1] == toABab[2]) {
					g.drawImage(logo52, fx + biasData[i], 160 - 20, Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				g.drawImage(logoImage[animData[animIndex][(i * 2)]], fx,
					animData[animIndex][(i * 2) + 1] + 160, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

}
