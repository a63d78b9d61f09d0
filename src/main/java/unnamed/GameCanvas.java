/*
 * Runs the game's map, battle and equipment screens on one canvas. startGame reads the init
 * tables, builds the party, player, map and script runner, then starts a thread that updates and
 * repaints every 50 ms. update sends each frame to the battle, the equipment menu or the map, and
 * paint draws the same screen; both are synchronized, so a paint never sees a half-done update.
 * Key events set bits in keysHeld and keysPressed, and the per-frame handlers read them. Scripts
 * call the show and start methods to set flags and effect counters that updateMap counts down and
 * paint draws. Player, map, actor lists and tables are static, so other classes share them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

/**
 * 游戏主画布：地图、脚本、战斗与装备界面。The game loop updates, then repaints, 20 times a second.
 */
public class GameCanvas extends Canvas implements Runnable {

	/**
	 * An actor kind: the sprite sheet its actors are drawn with.
	 */
	public static class ActorKind {
		public String imageName;
	}

	/**
	 * A building of the world; a map shows a marker on each of its own that is not hidden.
	 */
	public static class Building {
		public String name;
		public boolean hidden;
		public int x;
		public int y;
	}

	public static GameMIDlet midlet;

	// ///////屏幕与绘制/////////
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/**
	 * The dialog box's bottom edge sits this many pixels above the screen's bottom.
	 */
	public static int bottomBarHeight = 20;
	public static Random random = new Random();
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int lineHeight = font.getHeight();
	public static int charWidth = font.charWidth('\u56fd');
	public static FontRenderer textRenderer;
	public static Image frameImage;
	public Image selectIcon;

	// ///////按键/////////
	static int keysHeld;
	/**
	 * Presses since the last update; update clears it after each frame, so isKeyJustPressed
	 * reports a press for one frame only.
	 */
	static int keysPressed;

	// ///////地图/////////
	public static Player player;
	public static TileMap map;
	public static PathFinder pathFinder;
	/**
	 * Top-left of the view in map pixels; a scroll target subtracts half the screen so its tile
	 * lands at the centre.
	 */
	public static int cameraX;
	public static int cameraY;
	// screen offsets added to every map drawing (the shake)
	public static int shakeX;
	public static int shakeY;
	// the camera of the last full paint of the map buffer
	public static int paintedCameraX;
	public static int paintedCameraY;
	public static boolean gameActive = true;
	public static boolean flashActive;
	/**
	 * When set, paint stops after filling black, hiding the map and every overlay.
	 */
	public static boolean blackScreen;
	public static ActorKind[] actorKinds;
	public static Building[] buildings;
	/**
	 * Monster sprites of the current map; changeMap clears it, and updateMap moves them and starts
	 * a battle on contact.
	 */
	public static Vector monsters = new Vector();
	/**
	 * Timed animations; each is released and removed once done, and all of them on a map change.
	 */
	public static Vector animations = new Vector();
	/**
	 * Everything updateMap moves each frame; after resetStack the player is its first element.
	 */
	public static Vector mapActors = new Vector();
	/**
	 * Spawned actors only, without the player; findActor searches this list.
	 */
	public static Vector spawnList = new Vector();
	public static Vector buildingMarkers = new Vector();

	// ///////脚本/////////
	public static Hashtable settingsTable = new Hashtable();
	/**
	 * Notices shown at the top of the screen: paint draws at most the first three, and updateMap
	 * drops the oldest one at a time.
	 */
	public static Vector messageHistory = new Vector();
	public static Task[] tasks;
	public static Unit[] characters;
	/**
	 * 1 marks a character in the party, 0 one outside it; unlockedIds sums the entries to size its
	 * array, so any other value breaks that count.
	 */
	public static int[] charUnlocked;
	public static ItemData[] npcSprites;
	public static ItemData[] monsterDefs;
	public static ItemData[] eventDefs;
	public static ItemData[] effectSprites;
	public ScriptRunner runner;
	public int mapNumber;
	public int stageIndex;
	public boolean inBattle;
	public boolean slideActive;
	public boolean fading;
	public boolean dialogOpen;
	/**
	 * Set to rebuild the whole map buffer around the player on the next camera update instead of
	 * scrolling it.
	 */
	public boolean dirty;
	String dialogSpeaker;
	String[] dialogLines;
	int dialogPortrait;
	Image titleImage;
	/**
	 * x, y, width, height of the visible rectangle, or null to show the whole screen.
	 */
	int[] viewport;
	boolean darkMode;
	/**
	 * One 16-pixel-high strip of translucent black, built on the first dark paint and drawn
	 * repeatedly down the screen.
	 */
	int[] shade;
	int shakeFrames;
	int shakeAmount;
	int flashFrames;
	int flashColor;
	/**
	 * Tile x, y pairs the camera pans through; scrollStep is the index of the current pair's x.
	 */
	int[] scrollPath;
	int scrollStep;
	int scrollSpeed;
	/**
	 * The actor a script waits on; updateEffects clears it and slideActive once its path is done.
	 */
	Actor movingActor;
	int noticeTimer;

	// ///////战斗与物品/////////
	public static Item[] itemTemplates;
	public static Item[] equipTemplates;
	public static Vector[][] equipSlots;
	/**
	 * What each character wears, one entry per equipment category; null is an empty place.
	 */
	public static Item[][] equippedItems;
	static UnitStats[][] characterStats;
	public Inventory inventory;
	BattleScreen battle;
	MonsterSprite battleMonster;

	// ///////装备界面/////////
	boolean equipOpen;
	/**
	 * An index into unlockedIds(), not a character id.
	 */
	int equipChar;
	int equipRow;
	/**
	 * Non-null while the list of owned pieces for equipRow is open; keys then move equipPick
	 * within it.
	 */
	Vector equipChoices;
	int equipPick;

	/**
	 * Cleared by enterTitle to end the loop in run; volatile so the game thread sees the change.
	 */
	volatile boolean running;

	public GameCanvas() {
		textRenderer = new FontRenderer();
		frameImage = loadImage("/frame.png");
		selectIcon = loadImage("/select.png");
	}

	/**
	 * Loads the tables, the party and the first map, then starts the game loop.
	 */
	public void startGame(int mapNumber, GameMIDlet midlet, int stageIndex) {
		GameCanvas.midlet = midlet;
		this.mapNumber = mapNumber;
		this.stageIndex = stageIndex;
		// A failed load is only printed, and startGame carries on with whatever tables are already
		// held.
		try {
			loadTables();
		} catch (IOException e) {
			e.printStackTrace();
		}
		settingsTable.clear();
		messageHistory.removeAllElements();
		inventory = new Inventory();
		// One worn place per equipment category for every character, all empty at the start.
		equippedItems = new Item[characterStats.length][EquipItem.categories.length];
		equipSlots = new Vector[characterStats.length][1];
		characters = new Unit[characterStats.length];
		charUnlocked = new int[characterStats.length];
		for (int i = 0; i < characters.length; i++) {
			characters[i] = new Unit();
			characters[i].loadUnit(i, 1);
			equipSlots[i][0] = AttackData.listByType(i, 0);
		}
		// Only the first character starts in the party.
		charUnlocked[0] = 1;
		player = new Player();
		player.setSpeed(4);
		map = new TileMap();
		pathFinder = new PathFinder(map);
		runner = new ScriptRunner(this);
		// The reset comes before the "curMapNo" lookup below, which casts that entry to Setting.
		runner.reset();
		((Setting) settingsTable.get("curMapNo")).setValue(mapNumber);
		inBattle = false;
		equipOpen = false;
		// Clears leftover effects and sets dirty so the first frame paints the whole map.
		stopEffects();
		changeMap(Constants.mapTag);
		// Set before the thread starts, or its loop would end at once.
		running = true;
		new Thread(this).start();
	}

	/**
	 * "/init.bin": the starting money, the actor kinds, the buildings, the characters' stats by
	 * level, the item templates (an ItemType or a priced NamedItem each) and equipment templates,
	 * the four item tables the scripts search and the tasks.
	 */
	void loadTables() throws IOException {
		// Fields are read strictly in this order. Every table count is a signed byte, so each
		// table holds 0 to 127 entries.
		DataInputStream in = GameUtil.openResource("/" + Constants.initTag + ".bin");
		Unit.money = in.readInt();
		actorKinds = new ActorKind[in.readByte()];
		for (int i = 0; i < actorKinds.length; i++) {
			actorKinds[i] = new ActorKind();
			actorKinds[i].imageName = in.readUTF();
		}
		buildings = new Building[in.readByte()];
		for (int i = 0; i < buildings.length; i++) {
			buildings[i] = new Building();
			buildings[i].name = in.readUTF();
			buildings[i].hidden = in.readBoolean();
			buildings[i].x = in.readInt();
			buildings[i].y = in.readInt();
		}
		// Java evaluates the first dimension first: the number of characters, then the number of
		// levels. Each cell is expNeeded followed by values.length ints.
		characterStats = new UnitStats[in.readByte()][in.readByte()];
		for (int i = 0; i < characterStats.length; i++) {
			for (int j = 0; j < characterStats[i].length; j++) {
				characterStats[i][j] = new UnitStats();
				characterStats[i][j].expNeeded = in.readInt();
				for (int k = 0; k < characterStats[i][j].values.length; k++) {
					characterStats[i][j].values[k] = in.readInt();
				}
			}
		}
		itemTemplates = new Item[in.readByte()];
		for (int i = 0; i < itemTemplates.length; i++) {
			// Kind 0 gives an ItemType from two strings and four ints with two zeros in between,
			// and no price is read. Any other kind gives a NamedItem with nine ints, then its
			// price. Arguments are evaluated left to right, so the reads follow the parameter
			// order.
			if (in.readByte() == 0) {
				itemTemplates[i] = new ItemType(i, in.readUTF(), in.readUTF(), in.readInt(),
						in.readInt(), in.readInt(), 0, 0, in.readInt());
			} else {
				itemTemplates[i] = new NamedItem(i, in.readUTF(), in.readUTF(), in.readInt(),
						in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
						in.readInt(), in.readInt(), in.readInt());
				itemTemplates[i].price = in.readInt();
			}
		}
		equipTemplates = new Item[in.readByte()];
		for (int i = 0; i < equipTemplates.length; i++) {
			// Equipment is built field by field as a plain Item of type 2, which Inventory files
			// under dropSlots.
			Item item = new Item();
			item.type = 2;
			item.id = i;
			item.name = in.readUTF();
			item.description = in.readUTF();
			item.category = in.readByte();
			item.price = in.readInt();
			item.healthBonus = in.readInt();
			item.moraleBonus = in.readInt();
			item.defenseBonus = in.readInt();
			item.attackBonus = in.readInt();
			item.speedBonus = in.readInt();
			equipTemplates[i] = item;
		}
		npcSprites = readItemTable(in);
		monsterDefs = readItemTable(in);
		eventDefs = readItemTable(in);
		effectSprites = readItemTable(in);
		tasks = new Task[in.readByte()];
		for (int i = 0; i < tasks.length; i++) {
			tasks[i] = new Task(in.readInt(), in.readByte(), in.readUTF(), in.readUTF());
			tasks[i].readFrom(in);
		}
		in.close();
	}

	/**
	 * Each entry starts with its kind: 0 an ActionEffect, 1 a ShopItem, 2 an EquipItem.
	 */
	private static ItemData[] readItemTable(DataInputStream in) throws IOException {
		ItemData[] table = new ItemData[in.readByte()];
		for (int i = 0; i < table.length; i++) {
			// Any kind other than 0 or 1 is read as an EquipItem.
			byte kind = in.readByte();
			if (kind == 0) {
				table[i] = new ActionEffect(i, in.readUTF(), in.readUTF(), in.readInt(), in.readInt(),
						in.readInt(), in.readInt(), in.readInt(), in.readInt());
			} else if (kind == 1) {
				table[i] = new ShopItem(i, in.readUTF(), in.readUTF(), in.readInt(), in.readInt(),
						in.readInt());
			} else {
				table[i] = new EquipItem(i);
				table[i].readFrom(in);
			}
		}
		return table;
	}

	/**
	 * A character's stats at a level; levels past the table keep the last row.
	 */
	public static UnitStats loadCharacterStats(int type, int level, boolean flag) {
		UnitStats[] levels = characterStats[type];
		// Levels are 1-based and clamped to the table: with 10 rows, level 3 gives index 2, level
		// 0 gives index 0 and level 15 gives index 9.
		return levels[Math.max(1, Math.min(level, levels.length)) - 1];
	}

	/**
	 * Enemy record number index of "/Enemy.bin".
	 */
	public static EnemyRecord loadEnemyRecord(int index) {
		EnemyRecord record = new EnemyRecord(index);
		try {
			DataInputStream in = GameUtil.openResource("/" + Constants.enemyTag + ".bin");
			// Records are stored back to back with no index, so each earlier record is skipped in
			// turn. A read error is printed, and the record is returned as constructed.
			for (int i = 0; i < index; i++) {
				EnemyRecord.skipFrom(in);
			}
			record.readFrom(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return record;
	}

	// ///////////////////////////////////////////////////////////////////////
	// game loop
	// ///////////////////////////////////////////////////////////////////////

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			update();
			repaint();
			// Waits until the paint has run, so the next update never overlaps the frame being
			// drawn.
			serviceRepaints();
			// A frame taking 30 ms sleeps 20; one taking 50 ms or more still sleeps 1 ms.
			long wait = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	public synchronized void update() {
		if (inBattle) {
			battle.update();
		} else if (equipOpen) {
			updateEquipMenu();
		} else {
			updateMap();
		}
		// Cleared after the frame's handler, so each press is seen by exactly one update.
		keysPressed = 0;
	}

	void updateMap() {
		runner.tick();
		// Select closes a dialog or title image; while either is up, the keys don't steer the
		// player.
		if (dialogOpen || titleImage != null) {
			if (isKeyJustPressed(32768)) {
				dialogOpen = false;
				titleImage = null;
			}
		} else if (gameActive && player.moveMode == 1) {
			int dir = 0;
			if ((keysHeld & 2048) != 0) {
				dir = 1;
			} else if ((keysHeld & 4096) != 0) {
				dir = 2;
			} else if ((keysHeld & 8192) != 0) {
				dir = 3;
			} else if ((keysHeld & 16384) != 0) {
				dir = 4;
			}
			player.setDirection(dir);
			player.state = dir == 0 ? 0 : 1;
		}
		// Stops a key-driven player who was walking when a dialog or title image appeared or the
		// game went inactive.
		if ((!gameActive || dialogOpen || titleImage != null) && player.moveMode == 1) {
			player.setDirection(0);
			player.state = 0;
		}
		// a path a script sent the player on is walked instead of the keys
		if (player.pathReady) {
			// A found path puts the player in moveMode 0 while it walks; a failed search hands
			// control back to the keys.
			player.moveMode = player.pathFound ? 0 : 1;
			takePath(player);
		}
		player.update();
		if (!map.isPassable(player.tileCols, player.tileRows)) {
			player.snapToGrid();
		}
		player.recordTrail();
		if (gameActive && !dialogOpen) {
			// Walked backwards, and with a size check, because a trigger can remove events; that
			// could otherwise skip entries or index past the end.
			for (int i = map.events.size() - 1; i >= 0 && i < map.events.size(); i--) {
				((Command) map.events.elementAt(i)).checkTrigger();
			}
		}
		for (int i = 0; i < mapActors.size(); i++) {
			Actor actor = (Actor) mapActors.elementAt(i);
			// The player was already updated above.
			if (actor != player) {
				actor.update();
				takePath(actor);
			}
		}
		if (gameActive) {
			for (int i = 0; i < monsters.size(); i++) {
				MonsterSprite monster = (MonsterSprite) monsters.elementAt(i);
				// Starts a battle with an active, attacking monster at Manhattan distance 1 or
				// less, e.g. monster (5,3) and player (5,4) give 0+1. The frame ends there, so
				// later monsters, animations and the camera wait.
				if (monster.active && monster.attacking && Math.abs(monster.tileCols - player.tileCols)
						+ Math.abs(monster.tileRows - player.tileRows) <= 1) {
					startBattle(monster);
					return;
				}
				monster.update();
				takePath(monster);
			}
		}
		// Backwards, so removing a finished animation doesn't skip the next one.
		for (int i = animations.size() - 1; i >= 0; i--) {
			TimedAnim anim = (TimedAnim) animations.elementAt(i);
			anim.update();
			if (anim.done) {
				anim.release();
				animations.removeElementAt(i);
			}
		}
		for (int i = 0; i < buildingMarkers.size(); i++) {
			((BuildingMarker) buildingMarkers.elementAt(i)).updateState();
		}
		updateEffects();
		updateCamera();
		map.updateSprites();
		// The counter only advances while notices exist; after 61 frames, about three seconds, the
		// oldest is dropped and counting restarts.
		if (!messageHistory.isEmpty() && ++noticeTimer > 60) {
			noticeTimer = 0;
			messageHistory.removeElementAt(0);
		}
	}

	/**
	 * Starts an actor on the path the path finder found for it, or back to standing when there is none.
	 */
	static void takePath(Actor actor) {
		// pathReady is consumed here so the search result is applied once; state and mode become 1
		// to walk or 0 to stand.
		if (actor.pathReady) {
			actor.pathReady = false;
			actor.state = actor.pathFound ? 1 : 0;
			actor.mode = actor.pathFound ? 1 : 0;
		}
	}

	void updateEffects() {
		if (shakeFrames > 0) {
			shakeFrames--;
			// nextInt() can be negative and % keeps that sign, so amount 3 gives offsets from -3
			// to 3; the last frame puts both back to 0.
			shakeX = shakeFrames == 0 ? 0 : random.nextInt() % (shakeAmount + 1);
			shakeY = shakeFrames == 0 ? 0 : random.nextInt() % (shakeAmount + 1);
		}
		// paint shows the flash colour only on even counts of flashFrames, so it blinks while
		// counting down.
		if (flashActive && --flashFrames <= 0) {
			flashActive = false;
		}
		// The move counts as done once no search is pending and the path is null or empty; that
		// releases scripts waiting on slideActive.
		if (movingActor != null && !movingActor.pathReady
				&& (movingActor.path == null || movingActor.path.isEmpty())) {
			movingActor = null;
			slideActive = false;
		}
	}

	/**
	 * Follows the player, or pans along the scroll path; only newly exposed strips are repainted.
	 */
	void updateCamera() {
		if (scrollPath != null) {
			// The target puts the pair's tile at the screen centre, and each axis moves at most
			// scrollSpeed a frame: with speed 4 and 10 pixels to go, the steps are 4, 4, 2.
			int tx = scrollPath[scrollStep] * TileMap.tileWidth - screenWidth / 2;
			int ty = scrollPath[scrollStep + 1] * TileMap.tileHeight - screenHeight / 2;
			cameraX += Math.max(-scrollSpeed, Math.min(scrollSpeed, tx - cameraX));
			cameraY += Math.max(-scrollSpeed, Math.min(scrollSpeed, ty - cameraY));
			// On reaching a pair the step advances by 2. With a 4-entry path, step 2 still has a
			// pair; step 4 ends the pan, and dirty makes the next frame redraw around the player.
			if (cameraX == tx && cameraY == ty && (scrollStep += 2) + 1 >= scrollPath.length) {
				scrollPath = null;
				slideActive = false;
				dirty = true;
			}
			// While panning, the whole buffer is repainted each frame and the player isn't
			// followed.
			map.paintMap(map.bufferGraphics);
			return;
		}
		if (dirty) {
			dirty = false;
			map.renderView(player);
			return;
		}
		// Normal follow: clamp the camera to the player, scroll the buffer so only the exposed
		// strips are drawn, then record the camera that was painted.
		map.clampCamera(player);
		map.scrollBuffer();
		paintedCameraX = cameraX;
		paintedCameraY = cameraY;
	}

	// ///////////////////////////////////////////////////////////////////////
	// map and actors
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Changes to the named map, with the mapNumber and stageIndex last set.
	 */
	public void changeMap(String name) {
		// Animations are released before the list is cleared.
		for (int i = 0; i < animations.size(); i++) {
			((TimedAnim) animations.elementAt(i)).release();
		}
		monsters.removeAllElements();
		animations.removeAllElements();
		((Setting) settingsTable.get("curMapNo")).setValue(mapNumber);
		map.loadMap(name, player);
		player.placeAt(player.getX(), player.getY());
		player.prevTileX = player.tileCols;
		player.prevTileY = player.tileRows;
		// The new map must be drawn in full, not scrolled from the old one.
		dirty = true;
	}

	public static Player getPlayer() {
		return player;
	}

	/**
	 * The actors of a map are the player and the entities spawned for it.
	 */
	public static void resetStack() {
		// Afterwards the player is the only actor and sits at index 0 of mapActors.
		spawnList.removeAllElements();
		mapActors.removeAllElements();
		mapActors.addElement(player);
	}

	public static void spawnSprite(int type, int x, int y, int direction, boolean canMove) {
		Actor actor = new Actor(type);
		actor.setPosition(x, y);
		actor.lastDir = direction;
		actor.canMove = canMove;
		actor.refreshFrame();
		// Added to both lists: spawnList for findActor, mapActors for the per-frame update.
		spawnList.addElement(actor);
		mapActors.addElement(actor);
	}

	/**
	 * The player is kind 0; any other id is the kind of a spawned actor.
	 */
	public static Actor findActor(int id) {
		if (player.kind == id) {
			return player;
		}
		// With several actors of one kind, the first spawned is returned; null when none matches.
		for (int i = 0; i < spawnList.size(); i++) {
			Actor actor = (Actor) spawnList.elementAt(i);
			if (actor.kind == id) {
				return actor;
			}
		}
		return null;
	}

	// ///////////////////////////////////////////////////////////////////////
	// what the scripts show
	// ///////////////////////////////////////////////////////////////////////

	public boolean hasMessages() {
		return !messageHistory.isEmpty();
	}

	public boolean hasTitleImage() {
		return titleImage != null;
	}

	/**
	 * Shows row name of the dialog table: its speaker and its text.
	 */
	public void showDialogRow(String name, int background, int portrait, int unused) {
		// Rows hold name, speaker and text; the first match is shown with the given portrait, and
		// no match shows nothing.
		for (int i = 0; i < Actor.dialogTable.length; i++) {
			if (Actor.dialogTable[i][0].equals(name)) {
				showDialog(portrait, Actor.dialogTable[i][1], Actor.dialogTable[i][2]);
				return;
			}
		}
	}

	public void showDialog(int portrait, String speaker, String text) {
		dialogPortrait = portrait;
		dialogSpeaker = speaker;
		// TextLine splits the text into the lines the box draws, and the box's height follows
		// their number.
		dialogLines = new TextLine(text).segments;
		dialogOpen = true;
	}

	public void showDialog(String speaker, String text, String more) {
		// Joins both texts, with -1 meaning no portrait.
		showDialog(-1, speaker, text + more);
	}

	public void showTitleImage(String name) {
		titleImage = loadImage("/" + name);
	}

	/**
	 * Plays the named animation once above the player, offset by x and y.
	 */
	public void showBubble(String name, int x, int y, int index, boolean once) {
		TimedAnim bubble = new TimedAnim(name, 1);
		bubble.setFrame(index, 0);
		// Placed 24 pixels above the player's position before the offsets are added.
		bubble.setPosition(player.getX() + x, player.getY() - 24 + y);
		animations.addElement(bubble);
	}

	/**
	 * Masks the screen outside x, y, width, height; a zero size shows the whole screen again.
	 */
	public void setViewport(int[] bounds) {
		// {20, 40, 200, 100} keeps that rectangle visible; any zero width or height, e.g. {0, 0,
		// 0, 50}, removes the mask.
		viewport = bounds[2] == 0 || bounds[3] == 0 ? null : bounds;
	}

	public void setLightMode(boolean dark, int mode) {
		darkMode = dark;
	}

	public void setBlackScreen(boolean black) {
		blackScreen = black;
	}

	public void startShake(int frames, int amount) {
		shakeFrames = frames;
		shakeAmount = amount;
	}

	public void startFlash(int frames, int red, int green) {
		flashFrames = frames;
		// Blue is always 0: red 255 and green 128 give 0xFF8000.
		flashColor = red << 16 | green << 8;
		flashActive = true;
	}

	/**
	 * Pans the camera through the tiles of path (x, y pairs), speed pixels a frame.
	 */
	public void startScroll(int speed, int[] path) {
		scrollPath = path;
		scrollStep = 0;
		scrollSpeed = speed;
		// Scripts wait on slideActive until updateCamera finishes the path.
		slideActive = true;
	}

	/**
	 * Scripts wait until the actor has walked the path it was sent on.
	 */
	public void startMoveTo(int id) {
		movingActor = findActor(id);
		// An id with no actor starts no wait.
		slideActive = movingActor != null;
	}

	public void stopEffects() {
		shakeFrames = 0;
		shakeX = 0;
		shakeY = 0;
		flashActive = false;
		scrollPath = null;
		movingActor = null;
		slideActive = false;
		darkMode = false;
		viewport = null;
		blackScreen = false;
		titleImage = null;
		// Also forces a full map redraw on the next frame.
		dirty = true;
	}

	/**
	 * Back to the start: the splash and opening play again, then a new game begins.
	 */
	public void enterTitle() {
		// The loop thread ends after its current frame, and a new GameScreen with reset startup
		// flags replaces GameMIDlet.screen.
		running = false;
		GameScreen.splashing = true;
		GameScreen.animating = true;
		GameScreen.firstRun = true;
		GameScreen.animIndex = 0;
		GameMIDlet.screen = new GameScreen(midlet, this);
	}

	// ///////////////////////////////////////////////////////////////////////
	// battle
	// ///////////////////////////////////////////////////////////////////////

	void startBattle(MonsterSprite monster) {
		battleMonster = monster;
		// The player is stopped and returned to key control, so it stands still when the battle
		// ends.
		player.setDirection(0);
		player.state = 0;
		player.moveMode = 1;
		battle = new BattleScreen(this);
		// The party's ids against the one monster's kind.
		battle.setupUnits(unlockedIds(), new int[] { monster.kind }, false);
		// A key held on the map won't carry over into the battle.
		resetKeys();
		inBattle = true;
	}

	/**
	 * Ends the battle: the monster rests until it respawns, and a defeat goes back to the start.
	 */
	public void endBattle() {
		// Read before release, which comes next.
		boolean lost = battle.defeatPending;
		battle.release();
		inBattle = false;
		// Both flags off, so the contact check in updateMap can't start another battle with it.
		battleMonster.active = false;
		battleMonster.attacking = false;
		// the player's experience is the leading character's
		player.exp = characters[0].exp;
		resetKeys();
		dirty = true;
		if (lost) {
			enterTitle();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// equipment menu
	// ///////////////////////////////////////////////////////////////////////

	public void openEquipMenu() {
		equipOpen = true;
		equipChar = 0;
		equipRow = 0;
		equipChoices = null;
		resetKeys();
	}

	/**
	 * Left and right choose the character, up and down a place; select takes off what is worn
	 * there or lists the owned pieces for it, and select on one puts it on. Back closes.
	 */
	void updateEquipMenu() {
		// equipChar indexes the party list, so the character shown depends on who is unlocked.
		int[] party = unlockedIds();
		Unit unit = characters[party[equipChar]];
		Item[] worn = equippedItems[party[equipChar]];
		// While the choice list is open, up and down move the pick, select wears it and back
		// closes the list; nothing else runs this frame.
		if (equipChoices != null) {
			if (isKeyJustPressed(2048) && equipPick > 0) {
				equipPick--;
			}
			if (isKeyJustPressed(4096) && equipPick < equipChoices.size() - 1) {
				equipPick++;
			}
			// One piece is taken from its stack and worn; the list only opens for an empty place,
			// so nothing is replaced. An empty list ignores select.
			if (isKeyJustPressed(32768) && equipChoices.size() > 0) {
				Item item = ((Slot) equipChoices.elementAt(equipPick)).item;
				inventory.remove(item);
				worn[equipRow] = item;
				refreshStats(unit);
				equipChoices = null;
			} else if (isKeyJustPressed(524288)) {
				equipChoices = null;
			}
			return;
		}
		if (isKeyJustPressed(8192)) {
			// Adding length - 1 wraps to the left: with 3 in the party, 0 goes to 2.
			equipChar = (equipChar + party.length - 1) % party.length;
		}
		if (isKeyJustPressed(16384)) {
			equipChar = (equipChar + 1) % party.length;
		}
		if (isKeyJustPressed(2048)) {
			equipRow = (equipRow + worn.length - 1) % worn.length;
		}
		if (isKeyJustPressed(4096)) {
			equipRow = (equipRow + 1) % worn.length;
		}
		if (isKeyJustPressed(32768)) {
			// A worn piece goes back to the inventory. An empty place lists owned equipment whose
			// category equals the row index.
			if (worn[equipRow] != null) {
				inventory.add(worn[equipRow]);
				worn[equipRow] = null;
				refreshStats(unit);
			} else {
				equipChoices = new Vector();
				for (int i = 0; i < inventory.dropSlots.size(); i++) {
					Slot slot = (Slot) inventory.dropSlots.elementAt(i);
					if (slot.item.category == equipRow) {
						equipChoices.addElement(slot);
					}
				}
				equipPick = 0;
			}
		} else if (isKeyJustPressed(524288)) {
			equipOpen = false;
			dirty = true;
		}
	}

	/**
	 * Attack and defence carry the bonuses of what the character wears.
	 */
	static void refreshStats(Unit unit) {
		// Rebuilt from the base values each time, so taking something off removes its bonus.
		unit.attack = unit.baseAttack + unit.getAttackBonus();
		unit.defense = unit.baseDefense + unit.getDefenseBonus();
	}

	/**
	 * The ids of the characters in the party.
	 */
	static int[] unlockedIds() {
		// charUnlocked {1, 0, 1} gives count 2 and ids {0, 2}.
		int count = 0;
		for (int i = 0; i < charUnlocked.length; i++) {
			count += charUnlocked[i];
		}
		int[] ids = new int[count];
		for (int i = 0, n = 0; i < charUnlocked.length; i++) {
			if (charUnlocked[i] == 1) {
				ids[n++] = i;
			}
		}
		return ids;
	}

	// what Unit.getStat gives for 0 to 7
	static final String[] statNames = { "\u7b49\u7ea7", "\u653b\u51fb", "\u9632\u5fa1", "\u901f\u5ea6",
			"\u58eb\u6c14", "\u82b1\u8d39", "\u6cd5\u529b", "\u7ecf\u9a8c" };

	void paintEquipMenu(Graphics g) {
		int id = unlockedIds()[equipChar];
		Unit unit = characters[id];
		drawRoundFrame(g, 10, 10, screenWidth - 20, screenHeight - 20);
		g.setFont(font);
		g.setColor(0xFEC250);
		g.drawString("< " + unit.name + " >", screenWidth / 2, 18, Graphics.TOP | Graphics.HCENTER);
		// Two columns of four rows: stat 5 goes to x 120, row 2.
		for (int i = 0; i < statNames.length; i++) {
			g.drawString(statNames[i] + "  " + unit.getStat(i),
					20 + (i % 2) * 100, 40 + (i / 2) * lineHeight, 0);
		}
		Item[] worn = equippedItems[id];
		// Worn places start below the four stat rows.
		int top = 50 + 4 * lineHeight;
		for (int i = 0; i < worn.length; i++) {
			drawSelectButton(g, 16, top + i * (lineHeight + 4), screenWidth - 32, lineHeight + 2,
					equipChoices == null && i == equipRow);
			g.setColor(0xFFFFFF);
			g.drawString(EquipItem.categories[i] + "  " + (worn[i] == null ? "-" : worn[i].name), 22,
					top + i * (lineHeight + 4) + 1, 0);
		}
		if (equipChoices != null) {
			// The choice list is drawn below the last worn place.
			int y = top + worn.length * (lineHeight + 4) + 6;
			for (int i = 0; i < equipChoices.size(); i++) {
				Slot slot = (Slot) equipChoices.elementAt(i);
				drawSelectButton(g, 30, y + i * (lineHeight + 4), screenWidth - 60, lineHeight + 2, i == equipPick);
				g.setColor(0xFFFFFF);
				g.drawString(slot.item.name + " x" + slot.count, 36, y + i * (lineHeight + 4) + 1, 0);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// painting
	// ///////////////////////////////////////////////////////////////////////

	public synchronized void paint(Graphics g) {
		// Clipped to the screen, so fills below can overshoot its edges.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		// The battle paints the whole screen itself.
		if (inBattle) {
			battle.paint(g);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (map == null || blackScreen) {
			return;
		}
		map.paintWithWrap(g);
		// Strips of 0xA0000000, black at alpha 160 of 255, drawn with alpha processing on to
		// darken the map.
		if (darkMode) {
			if (shade == null) {
				shade = new int[screenWidth * 16];
				for (int i = 0; i < shade.length; i++) {
					shade[i] = 0xA0000000;
				}
			}
			for (int y = 0; y < screenHeight; y += 16) {
				g.drawRGB(shade, 0, screenWidth, 0, y, screenWidth, 16, true);
			}
		}
		// Four black bars around the viewport; their sizes run past the screen and the clip cuts
		// them off.
		if (viewport != null) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, viewport[1]);
			g.fillRect(0, viewport[1] + viewport[3], screenWidth, screenHeight);
			g.fillRect(0, 0, viewport[0], screenHeight);
			g.fillRect(viewport[0] + viewport[2], 0, screenWidth, screenHeight);
		}
		if (flashActive && flashFrames % 2 == 0) {
			g.setColor(flashColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		// At most three notices, each showing only its first line.
		for (int i = 0; i < messageHistory.size() && i < 3; i++) {
			String[] lines = ((TextLine) messageHistory.elementAt(i)).segments;
			drawRoundFrame(g, 20, 6 + i * (lineHeight + 10), screenWidth - 40, lineHeight + 8);
			g.setColor(0xFFFF00);
			g.drawString(lines[0], screenWidth / 2, 10 + i * (lineHeight + 10), Graphics.TOP | Graphics.HCENTER);
		}
		if (titleImage != null) {
			g.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		if (dialogOpen) {
			// One line per text line plus the speaker line and 12 pixels of padding: 3 lines at
			// lineHeight 13 give 64.
			int h = (dialogLines.length + 1) * lineHeight + 12;
			int top = screenHeight - bottomBarHeight - h;
			drawRoundFrame(g, 4, top, screenWidth - 8, h);
			if (dialogPortrait >= 0) {
				// Portrait n is the 68 x 89 cell at x 68n of the sheet, drawn just above the box's
				// left end.
				drawImageClipped(g, BattleScreen.portraitImage, 68 * dialogPortrait, 0, 68, 89, 0, 4, top - 89, 0);
			}
			g.setColor(0xFEC250);
			g.drawString(dialogSpeaker, 12, top + 6, 0);
			g.setColor(0xFFFFFF);
			for (int i = 0; i < dialogLines.length; i++) {
				g.drawString(dialogLines[i], 12, top + 6 + (i + 1) * lineHeight, 0);
			}
		}
		// The equipment menu is drawn over the map.
		if (equipOpen) {
			paintEquipMenu(g);
		}
	}

	public static Image loadImage(String name) {
		return GameUtil.loadImage(name);
	}

	/**
	 * Draws the w x h region at sx, sy of img with a Sprite.TRANS_* transform.
	 */
	public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform,
			int x, int y, int anchor) {
		// A null image or an empty region draws nothing.
		if (img != null && w > 0 && h > 0) {
			g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
		}
	}

	/**
	 * Like drawImageRegion, but an untransformed region is cut with the clip.
	 */
	public static void drawImageClipped(Graphics g, Image img, int sx, int sy, int w, int h, int transform,
			int x, int y, int anchor) {
		// Without a transform, the image is shifted so the region lands at x, y and the clip is
		// narrowed to w x h; clipRect only narrows, so the old clip still holds, and it is
		// restored afterwards.
		if (transform != 0) {
			drawImageRegion(g, img, sx, sy, w, h, transform, x, y, anchor);
		} else if (img != null) {
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			g.clipRect(x, y, w, h);
			g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
			g.setClip(cx, cy, cw, ch);
		}
	}

	/**
	 * A negative color draws the number in white.
	 */
	public static void drawNumber(Graphics g, int x, int y, int value, int color) {
		g.setColor(color < 0 ? 0xFFFFFF : color);
		g.setFont(font);
		g.drawString(String.valueOf(value), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawSelectButton(Graphics g, int x, int y, int w, int h, boolean selected) {
		// Gold fill when selected, dark fill otherwise, with the same rim.
		g.setColor(selected ? 0xFDC450 : 0x3A1208);
		g.fillRoundRect(x, y, w, h, 6, 6);
		g.setColor(0x711D11);
		g.drawRoundRect(x, y, w, h, 6, 6);
	}

	/**
	 * A scroll bar: the thumb shows which visible rows of total the list scrolled to.
	 */
	public void drawScrollBar(Graphics g, int x, int y, int w, int h, int index, int total, int visible,
			int scroll) {
		g.setColor(0x3A1208);
		g.fillRect(x, y, w, h);
		// With h 100, visible 5 and total 20, the thumb is 25 and scroll 15 puts it at 75; when
		// everything fits, the thumb fills the bar at the top.
		int thumb = h * visible / Math.max(total, visible);
		int top = total > visible ? (h - thumb) * scroll / (total - visible) : 0;
		g.setColor(0xFDC450);
		g.fillRect(x, y + top, w, thumb);
	}

	public void drawFramedPanel(Graphics g, int x, int y, int[] box) {
		// box holds an offset from x, y and then the size.
		drawRoundFrame(g, x + box[0], y + box[1], box[2], box[3]);
	}

	public void drawRoundFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xFDC450);
		// The dark fill is inset by 2 on each side, leaving a 2-pixel gold rim.
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setColor(0x711D11);
		g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
	}

	// ///////////////////////////////////////////////////////////////////////
	// keys
	// ///////////////////////////////////////////////////////////////////////

	public void keyPressed(int keyCode) {
		int mask = maskOf(keyCode);
		keysHeld |= mask;
		// A press sets both bits; the held bit lasts until release, the pressed bit until the next
		// update.
		keysPressed |= mask;
	}

	public void keyReleased(int keyCode) {
		// Only the held bit is cleared, so a quick press and release is still seen by the next
		// update.
		keysHeld &= ~maskOf(keyCode);
	}

	/**
	 * 2048 up, 4096 down, 8192 left, 16384 right, 32768 select, 262144 left and 524288 right soft
	 * key.
	 */
	int maskOf(int keyCode) {
		// Raw codes -6 and -7 are checked before game actions; unmapped keys give 0 and change
		// nothing.
		if (keyCode == -6) {
			return 262144;
		}
		if (keyCode == -7) {
			return 524288;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 2048;
		case DOWN:
			return 4096;
		case LEFT:
			return 8192;
		case RIGHT:
			return 16384;
		case FIRE:
			return 32768;
		}
		return 0;
	}

	public static boolean isKeyJustPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	public static boolean anyKeyHeld() {
		return keysHeld != 0;
	}

	public static void resetKeys() {
		// Both cleared, so keys held when a screen changes don't act on the new one.
		keysHeld = 0;
		keysPressed = 0;
	}
}
