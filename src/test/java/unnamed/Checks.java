/*
 * Helpers in this class find screens, press keys and run frames by hand, and each public check
 * sets up a situation and asserts what follows. Every helper uses the static canvas that
 * passSplash stores, and every public check calls game() first so that canvas is set. The checks
 * share one running game, so state they change, such as money, characters or the player's tile,
 * carries over. For that reason most of them place the player themselves, and some put altered
 * values back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;


/**
 * The checks GameTest runs inside the emulator. The game is started once, through its splash, and
 * its loop is then stopped, so each check drives update() frame by frame with key presses.
 */
public class Checks {

	/**
	 * Null until the first game() call; aDefeatGoesBackToTheStart replaces it when the game
	 * restarts.
	 */
	static GameCanvas canvas;

	/**
	 * Passes the splash with the left soft key (sound on), waits for the opening to end and the
	 * first map to show, then takes over the game loop.
	 */
	static GameCanvas game() throws Exception {
		if (canvas == null) {
			passSplash(-6);
			assertTrue(GameScreen.soundOn);
		}
		return canvas;
	}

	/**
	 * Waits for the splash to be current, answers it with softKey, waits for the game canvas,
	 * stores it and clears its running flag, then runs frames until scripts and dialogs have
	 * finished.
	 */
	static void passSplash(int softKey) throws Exception {
		waitFor(GameMIDlet.screen);
		assertTrue(GameScreen.splashing);
		GameMIDlet.screen.keyPressed(softKey);
		waitFor(GameMIDlet.canvas);
		canvas = GameMIDlet.canvas;
		canvas.running = false;
		Thread.sleep(200);
		settle();
	}

	/**
	 * Runs frames until no script runs, pressing select on every dialog.
	 */
	static void settle() {
		// Capped at 200 frames; ends early once no script is running and no dialog is open, and
		// the assert below fails if a dialog is still open at the cap.
		for (int i = 0; i < 200 && (!ScriptRunner.running.isEmpty() || canvas.dialogOpen); i++) {
			if (canvas.dialogOpen) {
				press(Canvas.FIRE);
			}
			canvas.update();
		}
		assertFalse(canvas.dialogOpen);
	}

	/**
	 * Press and release both land before the next update, unlike hold and step, which run frames
	 * while the key is down.
	 */
	static void press(int action) {
		canvas.keyPressed(canvas.getKeyCode(action));
		canvas.keyReleased(canvas.getKeyCode(action));
	}

	/**
	 * Polls every 100 ms up to 200 times, about 20 seconds, then fails unless the screen became
	 * current.
	 */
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
		assertTrue(GameCanvas.mapActors.contains(GameCanvas.player));
		// fail() throws an AssertionError, which is not a RuntimeException, so it escapes this
		// catch; the check passes only if loadMap throws.
		try {
			new TileMap().loadMap("t_cut", GameCanvas.player);
			fail();
		} catch (RuntimeException e) {
		}
		// Reloads the first map so later checks start from it.
		game.changeMap(Constants.mapTag);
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

	/**
	 * Tiles are 16 pixels, so tile (5, 12) gives the pixel centre (88, 200); the previous tile is
	 * set to the same one and the canvas marked dirty before one frame runs.
	 */
	static void place(int col, int row) {
		GameCanvas.player.placeAt(col * 16 + 8, row * 16 + 8);
		GameCanvas.player.prevTileX = col;
		GameCanvas.player.prevTileY = row;
		canvas.dirty = true;
		canvas.update();
	}

	/**
	 * Paints the map into a fresh off-screen image of screen size and returns its pixels row by
	 * row, screenWidth per row.
	 */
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
		int x = GameCanvas.player.getX();
		int camera = GameCanvas.cameraX;
		hold(game.getKeyCode(Canvas.RIGHT), 60);
		// 60 frames of right must carry the player more than 100 pixels, over six tiles.
		assertTrue(GameCanvas.player.getX() > x + 100);
		assertTrue(GameCanvas.cameraX > camera);
		// After each short walk, the view that scrolled frame by frame must match, pixel for
		// pixel, the same view rendered afresh around the player.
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
		// Twenty frames of right from (11, 7) leave the player in column 11, on a passable tile.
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
		// The path is a list of tiles from the start to the target, both included.
		assertTrue(first.x == 5 && first.y == 12 && last.x == 5 && last.y == 8);
		for (int i = 0; i < walker.path.size(); i++) {
			Point p = (Point) walker.path.elementAt(i);
			assertTrue(GameCanvas.map.isPassable(p.x, p.y));
			if (i > 0) {
				Point q = (Point) walker.path.elementAt(i - 1);
				// Neighbouring points differ by exactly one tile in one axis, so the path never
				// moves diagonally.
				assertEquals(1, Math.abs(p.x - q.x) + Math.abs(p.y - q.y));
			}
		}
		// A straight walk from row 12 to row 8 would have 5 points; more than 13 shows that the
		// path leaves column 5 to get round the wall.
		assertTrue(walker.path.size() > 13);
		// No path is reported to (26, 4) from the start, nor from (25, 4) back to (5, 8).
		walker.setTarget(26, 4);
		assertFalse(walker.pathFound);
		walker.setPosition(25 * 16, 4 * 16);
		walker.setTarget(5, 8);
		assertFalse(walker.pathFound);
	}

	/**
	 * Walks onto the next tile in the direction of the key.
	 */
	static void step(int action) {
		int col = GameCanvas.player.tileCols;
		int row = GameCanvas.player.tileRows;
		canvas.keyPressed(canvas.getKeyCode(action));
		// Runs up to 20 frames until the player's tile changes, then releases and runs 10 more
		// frames.
		for (int i = 0; i < 20 && col == GameCanvas.player.tileCols && row == GameCanvas.player.tileRows; i++) {
			canvas.update();
		}
		canvas.keyReleased(canvas.getKeyCode(action));
		for (int i = 0; i < 10; i++) {
			canvas.update();
		}
	}

	static void assertDialog(String name) {
		assertTrue(canvas.dialogOpen);
		// Only a table row whose first column equals name is checked: its speaker, and its text
		// against the first one or two dialog lines joined; with no such row, only the opening and
		// closing are asserted.
		for (int i = 0; i < Actor.dialogTable.length; i++) {
			if (Actor.dialogTable[i][0].equals(name)) {
				assertEquals(Actor.dialogTable[i][1], canvas.dialogSpeaker);
				assertEquals(Actor.dialogTable[i][2], canvas.dialogLines[0] + (canvas.dialogLines.length > 1 ? canvas.dialogLines[1] : ""));
			}
		}
		press(Canvas.FIRE);
		canvas.update();
		assertFalse(canvas.dialogOpen);
	}

	/**
	 * The sign counts the visits in a variable and jumps to its first or its later dialog.
	 */
	public static void steppingOnAnEventRunsItsScriptToADialog() throws Exception {
		game();
		place(6, 7);
		step(Canvas.RIGHT);
		assertDialog("sign1");
		// Stepping back off the tile shows no dialog; stepping on again runs the script's later
		// branch.
		step(Canvas.LEFT);
		assertFalse(canvas.dialogOpen);
		step(Canvas.RIGHT);
		assertDialog("sign2");
		settle();
	}

	/**
	 * Looks up a script-visible entry by name and returns its refreshed value.
	 */
	static int setting(String name) {
		return GameLookup.findEntry(name).refresh();
	}

	/**
	 * t_rules: conditional jumps taken and not, a postfix expression, unknown names, and a call
	 * that pops its argument and returns. In a text, an unknown name in brackets stays as written.
	 */
	public static void scriptRules() throws Exception {
		game();
		Scene script = ScriptRunner.load("/t_rules", null, false);
		ScriptRunner.start(script);
		// Up to 40 runner ticks without full frames, until the script leaves the running list.
		for (int i = 0; i < 40 && ScriptRunner.running.contains(script); i++) {
			canvas.runner.tick();
		}
		assertFalse(ScriptRunner.running.contains(script));
		assertEquals(1, setting("kept"));
		assertEquals(0, setting("skipped"));
		assertEquals(9, setting("e"));
		assertEquals(4, setting("z"));
		assertEquals(8, setting("f"));
		assertEquals(1, setting("back"));
		// [money] is replaced by the current money, and [nosuch] is kept as written.
		assertEquals(Unit.money + " [nosuch]", GameLookup.expandBrackets(null, "[money] [nosuch]"));
		settle();
	}

	/**
	 * t_walk sends the player round the wall to (5, 8) and waits for the walk before it sets a stat;
	 * then the keys walk the player again.
	 */
	public static void aScriptWalksThePlayerRoundAWall() throws Exception {
		GameCanvas game = game();
		place(5, 12);
		Scene script = ScriptRunner.load("/t_walk", null, false);
		ScriptRunner.start(script);
		// Full frames are needed here, up to 300, because the walk moves the player frame by
		// frame.
		for (int i = 0; i < 300 && ScriptRunner.running.contains(script); i++) {
			canvas.update();
		}
		assertFalse(ScriptRunner.running.contains(script));
		assertEquals(1, setting("arrived"));
		assertTrue(GameCanvas.player.tileCols == 5 && GameCanvas.player.tileRows == 8);
		// The keys still move the player once the script is done.
		hold(game.getKeyCode(Canvas.RIGHT), 8);
		assertTrue(GameCanvas.player.tileCols > 5);
	}

	/**
	 * Plays the battle: select on the unit, on the attack and on the target, and through the
	 * reward pages, until the map is back.
	 */
	static void fight() {
		BattleScreen battle = canvas.battle;
		// Up to 3000 frames. While a message is pending, the key is pressed before update and
		// released after it, so it is down during that frame; in states up to 2 and in state 10,
		// press and release both come before the frame.
		for (int i = 0; i < 3000 && canvas.inBattle; i++) {
			if (battle.messagePending) {
				canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
			} else if (battle.state <= 2 || battle.state == 10) {
				press(Canvas.FIRE);
			}
			canvas.update();
			canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
		}
		assertFalse(canvas.inBattle);
	}

	/**
	 * Returns the first monster of the given kind on the map, or null if there is none.
	 */
	static MonsterSprite monster(int kind) {
		for (int i = 0; i < GameCanvas.monsters.size(); i++) {
			MonsterSprite monster = (MonsterSprite) GameCanvas.monsters.elementAt(i);
			if (monster.kind == kind) {
				return monster;
			}
		}
		return null;
	}

	public static void aMonsterCatchesThePlayerAndTheBattleIsWon() throws Exception {
		game();
		place(21, 17);
		MonsterSprite slime = monster(0);
		slime.active = true;
		int money = Unit.money;
		Unit hero = GameCanvas.characters[0];
		// Level counts as 1000 experience, so the measure still rises when a level-up lowers exp,
		// as levelUpsCarryTheRestOfTheExperience shows.
		int exp = hero.exp + hero.level * 1000;
		for (int i = 0; i < 300 && !canvas.inBattle; i++) {
			canvas.update();
		}
		assertTrue(canvas.inBattle);
		assertTrue(slime.attacking);
		fight();
		assertFalse(slime.active);
		assertTrue(Unit.money >= money + 20);
		assertTrue(hero.exp + hero.level * 1000 > exp);
		assertTrue(GameCanvas.map.isPassable(GameCanvas.player.tileCols, GameCanvas.player.tileRows));
	}

	/**
	 * A character that fell in a battle stays fallen; the next battle starts with a living one.
	 */
	public static void aFallenAllySitsOutTheNextBattle() throws Exception {
		game();
		// Unlocks the second character with no hp; it is locked again at the end so later checks
		// start without it.
		GameCanvas.charUnlocked[1] = 1;
		GameCanvas.characters[1].hp = 0;
		canvas.startBattle(monster(0));
		assertFalse(canvas.battle.activeUnit.dead);
		fight();
		GameCanvas.charUnlocked[1] = 0;
	}

	public static void damageDodgeAndTheBlow() throws Exception {
		game();
		Unit ally = new Unit(0, 0, 1, 0, false);
		Unit enemy = new Unit(1, 0, 1, 0, false);
		ally.actionType = 0;
		ally.addTarget(enemy);
		enemy.stats.baseMagic = 0;
		ally.prepareAction();
		// With baseMagic 0 the hit deals a third of attack less defense, for example 40 against 10
		// gives 10.
		assertEquals((ally.stats.attack - enemy.stats.defense) / 3, enemy.attackPower);
		assertFalse(enemy.evaded);
		// A huge baseMagic and defense make the target evade, and the damage then falls to 1.
		enemy.stats.baseMagic = 1000;
		enemy.stats.defense = 10000;
		ally.prepareAction();
		assertTrue(enemy.evaded);
		assertEquals(1, enemy.attackPower);
		ally.startTurn();
		int blows = 0;
		// Over 12 updates after startTurn, canAttack is true in exactly one of them, and the
		// turn's phase is back at 0.
		for (int i = 0; i < 12; i++) {
			ally.update();
			blows += ally.canAttack() ? 1 : 0;
		}
		assertEquals(1, blows);
		assertEquals(0, ally.phase);
		ally.release();
		enemy.release();
	}

	/**
	 * A skill needs its mana and the shop the price; both refuse with a notice. A skill cast spends
	 * its mana.
	 */
	public static void manaAndMoneyChecks() throws Exception {
		game();
		canvas.startBattle(monster(0));
		BattleScreen battle = canvas.battle;
		press(Canvas.FIRE);
		canvas.update();
		press(Canvas.LEFT);
		canvas.update();
		press(Canvas.FIRE);
		canvas.update();
		// Select, left, select leads to state 11; the two downs then pick a skill that costs more
		// mp than the unit has.
		assertEquals(11, battle.state);
		press(Canvas.DOWN);
		canvas.update();
		press(Canvas.DOWN);
		canvas.update();
		assertTrue(battle.selectedSkill.mpCost > battle.activeUnit.stats.mp);
		press(Canvas.FIRE);
		canvas.update();
		assertTrue(battle.messagePending);
		assertEquals(11, battle.state);
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		canvas.update();
		canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
		assertFalse(battle.messagePending);
		// Key code -7 leaves the skill list; right, up and select then lead to state 13 with an
		// item chosen.
		canvas.keyPressed(-7);
		canvas.keyReleased(-7);
		canvas.update();
		press(Canvas.RIGHT);
		canvas.update();
		press(Canvas.UP);
		canvas.update();
		press(Canvas.FIRE);
		canvas.update();
		assertEquals(13, battle.state);
		int owned = owned(battle.selectedItem);
		// One short of the price refuses with a notice and leaves the count unchanged; the price
		// plus 5 buys one and leaves exactly 5.
		Unit.money = battle.selectedItem.price - 1;
		press(Canvas.FIRE);
		canvas.update();
		assertTrue(battle.messagePending);
		assertEquals(owned, owned(battle.selectedItem));
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		canvas.update();
		canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
		Unit.money = battle.selectedItem.price + 5;
		press(Canvas.FIRE);
		canvas.update();
		assertEquals(5, Unit.money);
		assertEquals(owned + 1, owned(battle.selectedItem));
		canvas.keyPressed(-7);
		canvas.keyReleased(-7);
		canvas.update();
		int[] toTheFirstSkill = { Canvas.DOWN, Canvas.LEFT, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE };
		int mp = battle.activeUnit.stats.mp;
		for (int i = 0; i < toTheFirstSkill.length; i++) {
			press(toTheFirstSkill[i]);
			canvas.update();
		}
		// State 3 follows casting the first skill, and the cast took the skill's mp cost from the
		// unit.
		assertEquals(3, battle.state);
		assertTrue(battle.activeUnit.skill.mpCost > 0);
		assertEquals(mp - battle.activeUnit.skill.mpCost, battle.activeUnit.stats.mp);
		// Ends the battle at once, and fight steps through the remaining pages back to the map.
		battle.finishBattle();
		fight();
	}

	/**
	 * Count in the inventory slot holding this very item, or 0 when no slot holds it.
	 */
	static int owned(Item item) {
		for (int i = 0; i < canvas.inventory.slots.size(); i++) {
			Slot slot = (Slot) canvas.inventory.slots.elementAt(i);
			if (slot.item == item) {
				return slot.count;
			}
		}
		return 0;
	}

	public static void levelUpsCarryTheRestOfTheExperience() throws Exception {
		game();
		Unit unit = new Unit();
		unit.loadUnit(0, 1);
		// Exactly the needed amount does not level up: exp must exceed expNeeded.
		unit.addExp(unit.expNeeded);
		assertEquals(1, unit.level);
		assertFalse(unit.leveledUp);
		unit.addExp(70);
		// The 70 over the threshold carry into level 2, and hp is refilled to baseHp.
		assertEquals(2, unit.level);
		assertEquals(70, unit.exp);
		assertEquals(unit.baseHp, unit.hp);
		unit.addExp(500);
		assertEquals(5, unit.level);
		// 570 exp passes three thresholds in one call: less 100 is 470 at level 3, less 150 is 320
		// at level 4, less 200 is 120 at level 5.
		assertEquals(570 - 100 - 150 - 200, unit.exp);
	}

	/**
	 * A lost battle goes back to the start; the next game begins afresh.
	 */
	public static void aDefeatGoesBackToTheStart() throws Exception {
		game();
		GameCanvas.characters[0].hp = 1;
		GameCanvas.characters[0].baseMagic = 0;
		canvas.startBattle(monster(1));
		fight();
		// The lost battle brings back the splash; passing it with key code -7 this time leaves
		// sound off, and the fresh game has full hp and the player back in column 5.
		passSplash(-7);
		assertFalse(GameScreen.soundOn);
		assertEquals(GameCanvas.characters[0].baseHp, GameCanvas.characters[0].hp);
		assertEquals(5, GameCanvas.player.tileCols);
	}

	public static void equippingChangesTheStats() throws Exception {
		game();
		// Adds the first equipment template to the inventory; stepping up from (3, 4) opens the
		// equip screen.
		canvas.inventory.add(GameCanvas.equipTemplates[0]);
		Unit hero = GameCanvas.characters[0];
		int attack = hero.getStat(1);
		place(3, 4);
		step(Canvas.UP);
		assertTrue(canvas.equipOpen);
		press(Canvas.FIRE);
		canvas.update();
		// The second select equips it, raising the attack stat by its bonus; a third select takes
		// it off, and it lands in dropSlots.
		press(Canvas.FIRE);
		canvas.update();
		assertEquals(attack + GameCanvas.equipTemplates[0].attackBonus, hero.getStat(1));
		assertEquals(0, canvas.inventory.dropSlots.size());
		press(Canvas.FIRE);
		canvas.update();
		assertEquals(attack, hero.getStat(1));
		assertEquals(1, canvas.inventory.dropSlots.size());
		canvas.keyPressed(-7);
		canvas.keyReleased(-7);
		canvas.update();
		assertFalse(canvas.equipOpen);
	}
}
