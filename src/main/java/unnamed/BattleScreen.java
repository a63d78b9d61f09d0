/*
 * Runs a turn-based battle as a frame-driven state machine: update reads keys and advances the
 * state, and paint draws the scene plus the panel for the current state. All combatants share one
 * Vector, with allies at indices below allyCount and enemies after them, and every cursor, target
 * search and end check indexes into it on that split. In each round every living ally acts, then
 * every living enemy acts, and then the acted flags are cleared. An action moves through the
 * command menu, target choice, a wind-up and resolution, where effect sprites spawn and damage
 * lands on animation frame ends. Resolution waits until the effects Vector is empty, and a modal
 * notice pauses the whole machine until a key is held.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
  // unit positions on screen: [side][formation size - 1][slot] = {x, y}
  public static int[][][][] formationPositions = {
      {{{193, 176}}, {{193, 121}, {188, 196}}, {{196, 160}, {182, 197}, {194, 240}}},
      {{{43, 153}}, {{52, 122}, {40, 195}}, {{39, 151}, {69, 195}, {34, 230}}}};
  /**
   * Static, so every instance shares it; loadImages fills both entries and release sets the array
   * to null.
   */
  static Image[] bubbleImages;
  /**
   * Rest position for the shake; updateShake moves the offsets around this origin and puts them
   * back on it when the shake ends.
   */
  static int shakeOriginX = 0;
  static int shakeOriginY = 0;
  /**
   * The offsets start equal to the origin and are added to the marker arrows in paint, so the
   * arrows move by 1 or 2 pixels only while a shake is running.
   */
  static int shakeOffsetX = BattleScreen.shakeOriginX;
  static int shakeOffsetY = BattleScreen.shakeOriginY;
  /**
   * Loaded once when the class initialises and not cleared by release, so it survives from one
   * battle to the next; drawPortrait cuts 68-pixel-wide cells from it by the unit's portrait
   * index.
   */
  static Image portraitImage = GameCanvas.loadImage("/zdtouxiang.png");
  /**
   * Phase that drives both update and paint: 0 picks an ally, 1 is the command menu, 2 is target
   * choice, 3 and 4 are ally wind-up and resolution, 5 to 9 are enemy choice, preparation, wind-up
   * and resolution, 10 shows rewards, 11 and 14 show the skill list, 12 and 15 show owned slots,
   * and 13 is the shop.
   */
  public int state;
  public GameCanvas canvas;
  public Random random;
  /**
   * Allies occupy indices 0 to allyCount-1 and enemies start at allyCount; addUnit keeps this
   * split, and every loop here reads the two ranges through those bounds.
   */
  public Vector units;
  /**
   * Live effect sprites; the resolution steps wait for this list to empty, and
   * removeFinishedEffects drops each sprite once it reports it has ended.
   */
  public Vector effects;
  /**
   * Rebuilt from scratch at the end of each update from units and effects, kept in order by
   * insertSorted, and painted in that order.
   */
  public Vector drawables;
  /**
   * The unit whose turn it is, ally or enemy; the status panel in mode 0 shows this unit.
   */
  public Unit activeUnit;
  /**
   * Single target shown in the status panel and marked during target choice; for area actions it
   * only anchors the marker, the panel and the animation position.
   */
  public Unit targetUnit;
  public int allyCount;
  public int enemyCount;
  /**
   * Index of the current ally within units; it advances with wraparound past allies that are dead
   * or have already acted.
   */
  public int allyCursor;
  /**
   * Index of the chosen enemy counted from allyCount; while allies are being targeted it holds an
   * ally index counted from 0 instead.
   */
  public int enemyCursor;
  /**
   * 0 when the action targets enemies and 1 when it targets allies; skills set it from their
   * available flag, and the item path sets it directly.
   */
  public int targetSide;
  Image bgImage;
  Image skyImage;
  Image hudImage;
  Image panelImage;
  Image buttonImage;
  Image shangImage;
  Image battleUi;
  Image[] arrowImages;
  Image stageImage;
  Image skillIcons;
  boolean autoMode;
  /**
   * escapePending marks that the open notice reports an escape roll, and escapeSucceeded holds
   * that roll's result until finishAction reads it.
   */
  boolean escapeSucceeded;
  boolean escapePending;
  /**
   * Two reward pages, experience and loot, built by showRewards; each '|' inside them becomes a
   * line break when layoutText splits the page.
   */
  StringBuffer[] logTexts;
  /**
   * Summary copy of this battle's drops, used only to list them; the items themselves go into the
   * canvas inventory.
   */
  Inventory loot;
  int rewardPage;
  /**
   * While true, update skips the state switch and paint draws the notice box over everything; a
   * held key clears it.
   */
  boolean messagePending;
  boolean hasNotice;
  int noticeTimer;
  Vector textLines;
  Vector noticeLines;
  int textOffset;
  /**
   * Runs parallel to the characters drawn from textLines: a colour code is stored at the index of
   * the first character it colours.
   */
  char[] textChars;
  int charIndex;
  int textColor;
  int boxX;
  int boxY;
  int boxWidth;
  int boxHeight;
  boolean paused;
  int unusedCounter;
  /**
   * Cycles through 0, 1 and 2 to pick an entry of offsetsX, so successive damage numbers land 15
   * pixels left, centred and then 15 pixels right.
   */
  int ringIndex;
  int[] offsetsX;
  Vector wrappedLines;
  /**
   * Set by checkBattleEnd: 0 when every enemy is dead and 1 when every ally is dead.
   */
  int outcome;
  boolean defeatPending;
  /**
   * Wind-up counters shared by states 3 and 8: three frames tick the unit, then three idle frames
   * pass before its turn starts, and both counters are reset to 0 when it does.
   */
  int waitCount;
  int waitExtra;
  /**
   * Paints left in the current shake; updateShake counts it down and stops the shake when it
   * reaches zero.
   */
  public int shakeCount;
  public int shakeType;
  boolean shaking;
  int shakeTick;
  /**
   * Three list rows placed relative to the panel, each cellSize pixels in size; visibleRows is 3
   * to match.
   */
  int[][] cellOffsets;
  int[] cellSize;
  int[] listBox;
  int[] scrollBarBounds;
  int[] descriptionBox;
  int[] arrowOffset;
  int[] barSize;
  int[] iconPos;
  int[][] slotPositions;
  int[] skillPanel;
  int[] itemPanel;
  int[] statusBarPos;
  int[] nameTextPos;
  int[][] barPositions;
  /**
   * listIndex is the selected entry's absolute index in listItems, and scrollIndex is the entry
   * shown in the top row.
   */
  int listIndex;
  int visibleRows;
  int scrollIndex;
  Vector listItems;
  AttackData selectedSkill;
  Slot selectedSlot;
  Item selectedItem;
  int bottomMargin;
  int topMargin;
  /**
   * Index into menuIconPositions and menuTitles; going by the icon offsets, 0 is left, 1 centre, 2
   * right, 3 top and 4 bottom.
   */
  int menuCursor;
  String[] statLabels;
  int[][] menuIconPositions;
  String[] menuTitles;
  /**
   * Scratch list for removeFinishedEffects, so nothing is removed from effects while that list is
   * being walked; it is emptied at the end of every call.
   */
  Vector removedEffects;

  /**
   * Sets up the layout tables and loads the images. Units are added afterwards through setupUnits,
   * which has to run before the first update or paint because both read activeUnit.
   */
  public BattleScreen(GameCanvas canvas) {
    this.state = 0;
    this.random = new Random();
    this.units = new Vector();
    this.effects = new Vector();
    this.drawables = new Vector();
    this.allyCount = 0;
    this.enemyCount = 0;
    this.allyCursor = 0;
    this.enemyCursor = 0;
    this.targetSide = 0;
    this.autoMode = false;
    this.escapeSucceeded = false;
    this.escapePending = false;
    this.logTexts = new StringBuffer[2];
    this.rewardPage = 0;
    this.messagePending = false;
    this.hasNotice = false;
    this.noticeTimer = 10;
    this.textOffset = 0;
    this.charIndex = 0;
    // 16777215 is 0xFFFFFF, white, which is also the colour text boxes start in.
    this.textColor = 16777215;
    this.paused = false;
    this.unusedCounter = 0;
    this.ringIndex = 0;
    // The attack code multiplies these by 15, shifting damage numbers by -15, 0 or +15 pixels.
    this.offsetsX = new int[] { -1, 0, 1 };
    this.wrappedLines = new Vector();
    this.outcome = 0;
    this.defeatPending = false;
    this.waitCount = 0;
    this.waitExtra = 0;
    this.shaking = false;
    this.shakeTick = 0;
    // Rows step by 30 pixels and are 24 high, which leaves a 6-pixel gap between them.
    this.cellOffsets = new int[][] { { 5, 12 }, { 5, 42 }, { 5, 72 } };
    this.cellSize = new int[] { 120, 24 };
    this.listBox = new int[] { 5, 104, 130, 75 };
    this.scrollBarBounds = new int[] { 127, 15, 4, 78 };
    this.descriptionBox = new int[] { 5, 104, 130, 50 };
    this.arrowOffset = new int[] { 108, 253 };
    this.barSize = new int[] { 90, 12 };
    this.iconPos = new int[] { 172, 257 };
    this.slotPositions = new int[][] { { 202, 256 }, { 202, 274 }, { 202, 292 } };
    // skillPanel and itemPanel hold the same rectangle; drawItemMenu places its corner icon from
    // skillPanel, so that icon only lines up while the two stay equal.
    this.skillPanel = new int[] { 50, 40, 140, 185 };
    this.itemPanel = new int[] { 50, 40, 140, 185 };
    this.statusBarPos = new int[] { 0, 250 };
    this.nameTextPos = new int[] { 138, 254 };
    this.barPositions = new int[][] { { 107, 275 }, { 107, 293 } };
    this.listIndex = 0;
    // Matches the three rows in cellOffsets; the scroll bar calls receive it as the visible count.
    this.visibleRows = 3;
    this.scrollIndex = 0;
    this.bottomMargin = 6;
    this.topMargin = 19;
    this.menuCursor = 0;
    this.statLabels = new String[] { "\u7b49\u7ea7", "\u751f\u547d", "\u6cd5\u529b", "\u6012\u6c14" };
    // Icon offsets inside the 84-pixel menu square drawn by drawMenuButtons: a middle row at y 29
    // with a top and a bottom icon above and below the centre.
    this.menuIconPositions = new int[][] { { 3, 29 }, { 29, 29 }, { 55, 29 }, { 29, 3 }, { 29, 55 } };
    this.menuTitles = new String[] { "\u6280", "\u653b", "\u9003", "\u5546", "\u7269" };
    this.removedEffects = new Vector();
    this.canvas = canvas;
    this.canvas.setLightMode(false, 1);
    loadImages();
  }

  /**
   * Images come from the jar root. The stage background depends on canvas.stageIndex, and the
   * arrow and bubble arrays load numbered files 0 and 1.
   */
  public void loadImages() {
    this.skyImage = GameCanvas.loadImage("/bk_07.png");
    this.hudImage = GameCanvas.loadImage("/hpmpsp.png");
    this.panelImage = GameCanvas.loadImage("/bk_03.png");
    this.buttonImage = GameCanvas.loadImage("/btn_05.png");
    this.shangImage = GameCanvas.loadImage("/shang.png");
    this.battleUi = GameCanvas.loadImage("/zhandouUI-1.png");
    this.arrowImages = new Image[2];
    for (int i = 0; i < this.arrowImages.length; i++) {
      this.arrowImages[i] =
          GameCanvas.loadImage("/zhizhen" + i + ".png");
    }
    this.bgImage = GameCanvas.loadImage("/bk_02.png");
    this.stageImage =
        GameCanvas.loadImage("/zdbj" + this.canvas.stageIndex + ".png");
    bubbleImages = new Image[2];
    for (int i = 0; i < bubbleImages.length; i++) {
      bubbleImages[i] =
          GameCanvas.loadImage("/xieshuzi" + i + ".png");
    }
    this.skillIcons = GameCanvas.loadImage("/skills_ico.png");
  }

  /**
   * Because addUnit puts each ally at index 0, the ally loop passes a reversed index, so the unit
   * stored at index k of units receives k. With allyIds {a, b}, a gets 1 and is inserted, then b
   * gets 0 and goes in front of it, giving [b, a]. Enemies are appended in order with their own
   * loop index. auto sets autoMode, which changes what a defeat does.
   */
  public void setupUnits(int[] allyIds, int[] enemyIds, boolean auto) {
    int i = 0;
    while (i < allyIds.length) {
      Unit unit = new Unit(0, allyIds[i], allyIds.length, allyIds.length - 1 - i, false);
      addUnit(unit);
      i++;
    }
    i = 0;
    while (i < enemyIds.length) {
      Unit unit = new Unit(1, enemyIds[i], enemyIds.length, i, false);
      addUnit(unit);
      i++;
    }
    this.activeUnit = ((Unit) this.units.elementAt(0));
    // an ally that fell in an earlier battle does not take the first turn
    while (this.activeUnit.dead) {
      this.activeUnit = ((Unit) this.units.elementAt(++this.allyCursor));
    }
    this.autoMode = auto;
  }

  /**
   * Allies go to the front and enemies to the back, which keeps the allies-then-enemies split; the
   * two counts are what every other method uses as the boundary.
   */
  public void addUnit(Unit unit) {
    if (unit.team == 0) {
      this.allyCount += 1;
      this.units.insertElementAt(unit, 0);
    } else {
      this.enemyCount += 1;
      this.units.addElement(unit);
    }
  }

  /**
   * Runs once per frame. A pending modal notice blocks all state handling until a key is held;
   * otherwise the handler for the current state runs. Afterwards finished effects are dropped and
   * the draw list is rebuilt, so paint always sees this frame's units and effects.
   */
  public void update() {
    if (this.messagePending) {
      // On dismissal finishAction settles a pending escape; for any other notice it does nothing,
      // and only the flag is cleared.
      if (GameCanvas.anyKeyHeld()) {
        finishAction();
        this.messagePending = false;
      }
    } else {
      switch (this.state) {
        // Ally selection: keys 2048 and 4096 step allyCursor backward and forward with wraparound,
        // skipping allies that are dead or have acted, so at least one ready ally must exist. Key
        // 32768 opens the command menu on the centre icon.
        case 0:
          if (GameCanvas.isKeyJustPressed(2048)) {
            do {
              this.allyCursor -= 1;
              if (this.allyCursor < 0) {
                this.allyCursor = (this.allyCount - 1);
              }
              this.activeUnit = ((Unit) this.units.elementAt(this.allyCursor));
            } while ((this.activeUnit.acted) || (this.activeUnit.dead));
          }

          if (GameCanvas.isKeyJustPressed(4096)) {
            do {
              this.allyCursor += 1;
              if (this.allyCursor == this.allyCount) {
                this.allyCursor = 0;
              }
              this.activeUnit = ((Unit) this.units.elementAt(this.allyCursor));
            } while ((this.activeUnit.acted) || (this.activeUnit.dead));
          }

          if (GameCanvas.isKeyJustPressed(32768)) {
            this.state = 1;
            this.menuCursor = 1;
          }
          break;
        // Keys 2048 and 4096 move between the centre icon and the top (3) or bottom (4) icon. Keys
        // 8192 and 16384 step the index down or up, stopping at 0 and at 2; because the decrement
        // applies to any index above 0, it also moves from 3 to 2 and from 4 to 3.
        case 1:
          if (GameCanvas.isKeyJustPressed(2048)) {
            if (this.menuCursor == 1) {
              this.menuCursor = 3;
            }

            if (this.menuCursor == 4) {
              this.menuCursor = 1;
            }
          }

          if (GameCanvas.isKeyJustPressed(4096)) {
            if (this.menuCursor == 1) {
              this.menuCursor = 4;
            }
            if (this.menuCursor == 3) {
              this.menuCursor = 1;
            }
          }

          if (GameCanvas.isKeyJustPressed(8192) && (this.menuCursor > 0)) {
            this.menuCursor -= 1;
          }
          if (GameCanvas.isKeyJustPressed(16384) && (this.menuCursor < 2)) {
            this.menuCursor += 1;
          }
          if (GameCanvas.isKeyJustPressed(32768)) {
            switch (this.menuCursor) {
              // Opens this unit's skill list, taken from equipSlots at the unit's portrait index.
              // Entry 0 is read at once to show its description and mana cost, so the list must
              // not be empty.
              case 0:
                this.state = 11;
                this.listItems =
                    GameCanvas.equipSlots[this.activeUnit.portrait][0];
                this.listIndex = 0;
                this.scrollIndex = 0;
                this.selectedSkill =
                    ((AttackData) this.listItems.elementAt(this.listIndex));
                wrapLines(
                    new StringBuffer()
                        .append(this.selectedSkill.description)
                        .append("|\u6cd5\u529b\u6d88\u8017:")
                        .append(this.selectedSkill.mpCost)
                        .toString(),
                    this.listBox[2]);
                break;
              case 1:
                // plain attack
                this.selectedSkill = AttackData.findById(15);
                // The plain attack is the skill record with id 15, so it runs through the same
                // targeting as skills: the available flag picks enemies or allies, and keepOnDeath
                // picks every living unit on that side instead of one.
                this.activeUnit.skill = this.selectedSkill;
                if (!this.selectedSkill.passive) {
                  this.activeUnit.anim = new TimedAnim(this.selectedSkill.animCode, 1);
                }

                if (this.selectedSkill.available) {
                  this.targetSide = 0;
                  if (!this.selectedSkill.keepOnDeath) {
                    this.activeUnit.targetMode = 1;
                    this.activeUnit.actionType = 1;
                    // Starting at -1 makes the first increment land on 0, so the search stops on
                    // the first living enemy; at least one living enemy has to exist.
                    this.enemyCursor = -1;
                    do {
                      this.enemyCursor += 1;
                      if (this.enemyCursor == this.enemyCount) {
                        this.enemyCursor = 0;
                      }
                      this.targetUnit =
                          ((Unit) this.units.elementAt(this.allyCount + this.enemyCursor));
                    } while (this.targetUnit.dead);
                    this.state = 2;
                  } else {
                    // For an area action every living enemy is added as a target now; targetUnit
                    // is set to the first living one only to anchor the marker and the status
                    // panel.
                    this.activeUnit.targetMode = 3;
                    this.activeUnit.actionType = 1;
                    int i = 0;
                    while (i < this.enemyCount) {
                      Unit unit = ((Unit) this.units.elementAt(this.allyCount + i));
                      if (!unit.dead) {
                        this.activeUnit.addTarget(unit);
                      }
                      i++;
                    }

                    this.enemyCursor = -1;
                    do {
                      this.enemyCursor += 1;
                      if (this.enemyCursor == this.enemyCount) {
                        this.enemyCursor = 0;
                      }
                      this.targetUnit =
                          ((Unit) this.units.elementAt(this.allyCount + this.enemyCursor));
                    } while (this.targetUnit.dead);
                    this.state = 2;
                  }
                } else {
                  this.targetSide = 1;
                  if (!this.selectedSkill.keepOnDeath) {
                    this.activeUnit.targetMode = 1;
                    this.activeUnit.actionType = 1;
                    this.enemyCursor = -1;
                    do {
                      this.enemyCursor += 1;
                      if (this.enemyCursor == this.allyCount) {
                        this.enemyCursor = 0;
                      }
                      this.targetUnit = ((Unit) this.units.elementAt(this.enemyCursor));
                    } while (this.targetUnit.dead);
                    this.state = 2;
                  } else {
                    this.activeUnit.targetMode = 3;
                    this.activeUnit.actionType = 1;
                    int i = 0;
                    while (i < this.allyCount) {
                      Unit unit = ((Unit) this.units.elementAt(i));
                      if (!unit.dead) {
                        this.activeUnit.addTarget(unit);
                      }
                      i++;
                    }

                    this.targetUnit = ((Unit) this.units.elementAt(0));
                    this.state = 2;
                  }
                }
                break;
              // Escape is rolled only when no enemy reports ready. Math.abs of a value in -99..99
              // gives 0..99, and 80 or more succeeds, about one time in five. Either way a modal
              // notice opens, and escapePending makes finishAction end the battle or spend this
              // ally's turn once the notice is dismissed.
              case 2:
                if ((!anyUnitActing()) &&
                    (Math.abs(this.random.nextInt() % 100) >= 80)) {
                  this.escapePending = true;
                  this.escapeSucceeded = true;
                  showNotice("\u9003\u8dd1\u6210\u529f", 0, true);
                } else {
                  this.escapePending = true;
                  this.escapeSucceeded = false;
                  showNotice("\u9003\u8dd1\u5931\u8d25", 0, true);
                }
                break;
              // Opens the shop over item templates below category 6. Entry 0 is read at once, so
              // that list must not be empty.
              case 3:
                this.state = 13;
                this.listItems = itemsByType(0);
                this.listIndex = 0;
                this.scrollIndex = 0;
                this.selectedItem = ((Item) this.listItems.elementAt(this.listIndex));
                wrapLines(this.selectedItem.description, this.listBox[2]);
                break;
              // Lists owned slots below category 7. An empty list is allowed here and leaves
              // selectedSlot as it was.
              case 4:
                this.state = 12;
                this.listItems = slotsByType(0);
                this.listIndex = 0;
                this.scrollIndex = 0;
                if (this.listItems.size() > 0) {
                  this.selectedSlot = ((Slot) this.listItems.elementAt(this.listIndex));
                  wrapLines(this.selectedSlot.item.description, this.listBox[2]);
                }
                break;
              default:
                break;
            }
          }
          // Key 524288 backs out of the menu to ally selection.
          if (GameCanvas.isKeyJustPressed(524288)) {
            this.state = 0;
          }
          break;
        case 2:
          handleCommand();
          break;
        // Ally wind-up. Plain and non-passive skill actions tick the unit for three frames, then
        // wait three more before startTurn and resolution in state 4: frames 1 to 3 tick with
        // waitCount at 1, 2 and 3, frames 4 and 5 raise waitExtra to 1 and 2, and frame 6 reaches
        // 3 and starts the turn. Passive skills instead wait until the effects list is empty.
        case 3:
          if (this.activeUnit.actionType == 0) {
            if (this.waitCount > 2) {
              this.waitExtra += 1;
              if (this.waitExtra > 2) {
                this.waitExtra = 0;
                this.waitCount = 0;
                this.activeUnit.startTurn();
                this.state = 4;
              }
            } else {
              this.activeUnit.tick(0);
              this.waitCount += 1;
            }
            break;
          }
          if (!this.activeUnit.skill.passive) {
            if (this.waitCount > 2) {
              this.waitExtra += 1;
              if (this.waitExtra <= 2) {
                break;
              }
              this.waitExtra = 0;
              this.waitCount = 0;
              this.activeUnit.startTurn();
              this.state = 4;
            } else {
              this.activeUnit.tick(0);
              this.waitCount += 1;
            }
          } else {
            if (this.effects.size() != 0) {
              break;
            }
            this.activeUnit.startTurn();
            this.state = 4;
          }
          // Reached on the tick frames and on the frame the turn starts, but not on the idle
          // frames that break early; each call resets the shake to 8 paints.
          if ((this.activeUnit.skill != null) &&
              (this.activeUnit.skill.keepOnDeath) &&
              (this.activeUnit.skill.available)) {
            shake(8, 0);
          }
          break;
        case 4:
          handleAttackTurn();
          break;
        // State 5 only lets one frame pass before the enemy decides in state 6.
        case 5:
          this.state = 6;
          break;
        // A stunned enemy, or a ready one whose roll on 0..99 is under 50, goes to the skill roll;
        // any other enemy makes a plain attack. Both paths start the target search at a random
        // ally index and then step forward past dead allies, so the pick is the first living ally
        // after that index, and at least one living ally must exist.
        case 6:
          // enemy turn: plain attack unless stunned or choosing a skill
          if (!this.activeUnit.stunned &&
              (!this.activeUnit.ready ||
               (Math.abs(this.random.nextInt() % 100) >= 50))) {
            this.activeUnit.targetMode = 1;
            this.activeUnit.actionType = 0;
            this.allyCursor = Math.abs(this.random.nextInt() % this.allyCount);
            do {
              this.allyCursor += 1;
              if (this.allyCursor == this.allyCount) {
                this.allyCursor = 0;
              }
              this.targetUnit = ((Unit) this.units.elementAt(this.allyCursor));
            } while (this.targetUnit.dead);
            this.activeUnit.addTarget(this.targetUnit);
            this.state = 7;
            break;
          }
          {
            // Weights are subtracted in order, and the first skill that drives the remainder below
            // zero is used: with roll 30 and weights {20, 50}, 30-20=10 stays, and 10-50=-40 picks
            // the second skill. If the remainder never drops below zero, skillId stays 0. Because
            // nextInt()%100 is not made non-negative, the roll ranges from -99 to 99.
            int roll = this.random.nextInt() % 100;
            int skillId = 0;
            for (int n = 0; n < this.activeUnit.skillIds.length; n++) {
              roll -= this.activeUnit.skillWeights[n];
              if (roll < 0) {
                skillId = this.activeUnit.skillIds[n];
                break;
              }
            }

            this.selectedSkill = AttackData.findById(skillId);
            // A passive enemy skill skips states 7 and 8: it prepares, starts at once and goes
            // straight to resolution in state 9.
            if (this.selectedSkill.passive) {
              if (!this.selectedSkill.keepOnDeath) {
                this.activeUnit.skill = this.selectedSkill;
                this.activeUnit.anim = new TimedAnim(this.selectedSkill.animCode, 1);
                this.activeUnit.targetMode = 1;
                this.activeUnit.actionType = 1;
                this.allyCursor = Math.abs(this.random.nextInt() % this.allyCount);
                do {
                  this.allyCursor += 1;
                  if (this.allyCursor == this.allyCount) {
                    this.allyCursor = 0;
                  }
                  this.targetUnit = ((Unit) this.units.elementAt(this.allyCursor));
                } while (this.targetUnit.dead);
                this.activeUnit.addTarget(this.targetUnit);
              } else {
                this.activeUnit.skill = this.selectedSkill;
                this.activeUnit.anim = new TimedAnim(this.selectedSkill.animCode, 1);
                this.activeUnit.targetMode = 3;
                this.activeUnit.actionType = 1;
                int i = 0;
                while (i < this.allyCount) {
                  Unit unit = ((Unit) this.units.elementAt(i));
                  if (!unit.dead) {
                    this.activeUnit.addTarget(unit);
                  }
                  i++;
                }

                this.targetUnit = ((Unit) this.units.elementAt(0));
              }
              this.activeUnit.prepareAction();
              this.activeUnit.startTurn();
              this.state = 9;
              break;
            }
            // Any other skill targets one random living ally and goes through preparation and
            // wind-up in states 7 and 8, like a plain attack; no TimedAnim is set on this path.
            this.activeUnit.skill = this.selectedSkill;
            this.activeUnit.targetMode = 1;
            this.activeUnit.actionType = 1;
            this.allyCursor = Math.abs(this.random.nextInt() % this.allyCount);
            do {
              this.allyCursor += 1;
              if (this.allyCursor == this.allyCount) {
                this.allyCursor = 0;
              }
              this.targetUnit = ((Unit) this.units.elementAt(this.allyCursor));
            } while (this.targetUnit.dead);
            this.activeUnit.addTarget(this.targetUnit);
            this.state = 7;
          }
          break;
        // Prepares the enemy action on one frame, then starts the shared wind-up.
        case 7:
          this.activeUnit.prepareAction();
          this.state = 8;
          break;
        // The same six-frame wind-up as state 3, ending in resolution in state 9.
        case 8:
          if (this.waitCount > 2) {
            this.waitExtra += 1;
            if (this.waitExtra > 2) {
              this.waitExtra = 0;
              this.waitCount = 0;
              this.activeUnit.startTurn();
              this.state = 9;
            }
          } else {
            this.activeUnit.tick(0);
            this.waitCount += 1;
          }
          break;
        case 9:
          handleAttackResult();
          break;
        case 10:
          handleRewardInput();
          break;
        case 11:
        case 14:
          handleSkillMenu();
          break;
        case 12:
        case 15:
          handleSkillSelect();
          break;
        case 13:
          handleBuyInput();
          break;
        default:
          break;
      }
    }

    // Effects are updated and pruned before the draw list is built, so a sprite that ended this
    // frame is never drawn.
    removeFinishedEffects();
    this.drawables.removeAllElements();

    // Dead enemies are left out of the draw list, while allies are drawn whether dead or alive.
    for (int i = 0; i < this.units.size(); i++) {
      Unit unit = (Unit) this.units.elementAt(i);
      unit.update();
      if (unit.team == 1) {
        if (!unit.dead) {
          insertSorted(this.drawables, unit);
        }
      } else {
        insertSorted(this.drawables, unit);
      }
    }
    for (int i = 0; i < this.effects.size(); i++) {
      Sprite effect = (Sprite) this.effects.elementAt(i);
      insertSorted(this.drawables, effect);
    }
  }

  /**
   * Called when a modal notice is dismissed and acts only if that notice reported an escape.
   * Success ends the battle. Failure spends the active ally's turn as handleAttackTurn does: once
   * every living ally has acted, ally buff timers tick and the first living enemy that has not
   * acted starts the enemy phase; otherwise the next ready ally is picked.
   */
  private void finishAction() {
    if (this.escapePending) {
      this.escapePending = false;
      if (this.escapeSucceeded) {
        this.canvas.endBattle();
      } else {
        this.activeUnit.acted = true;
        this.activeUnit.endAction();
        if (allAlliesActed()) {
          tickStatusEffects();
          this.state = 5;
          this.enemyCursor = -1;
          do {
            this.enemyCursor += 1;
            if (this.enemyCursor == this.enemyCount) {
              this.enemyCursor = 0;
            }
            this.activeUnit =
                ((Unit) this.units.elementAt(this.allyCount + this.enemyCursor));
          } while ((this.activeUnit.acted) || (this.activeUnit.dead));

        } else {
          this.state = 0;
          do {
            this.allyCursor += 1;
            if (this.allyCursor == this.allyCount) {
              this.allyCursor = 0;
            }
            this.activeUnit = ((Unit) this.units.elementAt(this.allyCursor));
          } while ((this.activeUnit.acted) || (this.activeUnit.dead));

        }
      }
    }
  }

  /**
   * True if any enemy, dead or alive, has its ready flag set; escape is not rolled while this
   * holds.
   */
  private boolean anyUnitActing() {
    for (int i = 0; i < this.enemyCount; i++) {
      Unit unit = (Unit) this.units.elementAt(this.allyCount + i);
      if (unit.ready) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resolution of an enemy action, run on every frame of state 9. It returns until the enemy's
   * phase is back to 0 and every effect has ended, then marks the enemy as acted. A finished
   * battle shows rewards on victory; on defeat autoMode refills ally hp and mp, otherwise
   * defeatPending is set, and the battle ends. If the battle goes on, the next enemy acts, or,
   * once all have, enemy shield turns tick, all acted flags clear and a new round starts with the
   * next living ally.
   */
  private void handleAttackResult() {
    applyAttackEffects();

    if ((this.activeUnit.phase != 0) || (this.effects.size() != 0)) {
      return;
    }
    this.activeUnit.acted = true;
    this.activeUnit.endAction();
    if (checkBattleEnd()) {
      if (this.outcome == 0) {
        showRewards();
        this.state = 10;
      } else {
        if (!this.autoMode)
          this.defeatPending = true;
        else {
          refreshStats();
        }
        this.canvas.endBattle();
      }
    } else if (!allEnemiesActed()) {
      this.state = 5;
      this.enemyCursor = -1;
      do {
        this.enemyCursor += 1;
        if (this.enemyCursor == this.enemyCount) {
          this.enemyCursor = 0;
        }
        this.activeUnit =
            ((Unit) this.units.elementAt(this.allyCount + this.enemyCursor));
      } while ((this.activeUnit.acted) || (this.activeUnit.dead));
    } else {
      tickCooldowns();
      clearFlags();
      this.state = 0;
      do {
        this.allyCursor += 1;
        if (this.allyCursor == this.allyCount) {
          this.allyCursor = 0;
        }
        this.activeUnit = ((Unit) this.units.elementAt(this.allyCursor));
      } while ((this.activeUnit.acted) || (this.activeUnit.dead));
    }
  }

  /**
   * Refills every ally's hp and mp to base plus bonus; called on a defeat in autoMode before the
   * battle ends.
   */
  private void refreshStats() {
    for (int i = 0; i < this.allyCount; i++) {
      Unit unit = (Unit) this.units.elementAt(i);
      unit.stats.hp = (unit.stats.baseHp + unit.stats.getHpBonus());
      unit.stats.mp = (unit.stats.baseMp + unit.stats.getMpBonus());
    }
  }

  /**
   * Builds both reward pages and pays out. Experience and gold are summed over every enemy slot,
   * each drop is rolled separately, and the experience page is then laid out for display in state
   * 10.
   */
  private void showRewards() {
    if (this.outcome == 0) {
      for (int i = 0; i < this.logTexts.length; i++) {
        this.logTexts[i] = new StringBuffer();
      }
      // Every ally, dead or alive, receives the full experience total rather than a share: with
      // two enemies worth 12 and 8, each ally gets 20.
      int exp = 0;
      int gold = 0;
      this.loot = new Inventory();

      for (int k = 0; k < this.enemyCount; k++) {
        Unit unit = (Unit) this.units.elementAt(this.allyCount + k);
        exp += unit.stats.exp;
        gold += unit.gold;
        for (int m = 0; m < unit.itemIds.length; m++) {
          // itemChances holds percentages: with a chance of 30, results 0 to 29 drop the item. An
          // itemTypes value of 0 takes the item template, and any other value takes the equipment
          // template.
          if (Math.abs(this.random.nextInt()) % 100 < unit.itemChances[m]) {
            if (unit.itemTypes[m] == 0) {
              this.canvas.inventory.add(GameCanvas.itemTemplates[unit.itemIds[m]]);
              // Each drop goes into the player's inventory and into loot, which only feeds the
              // summary built below.
              this.loot.add(GameCanvas.itemTemplates[unit.itemIds[m]]);
            } else {
              this.canvas.inventory.add(GameCanvas.equipTemplates[unit.itemIds[m]]);
              this.loot.add(GameCanvas.equipTemplates[unit.itemIds[m]]);
            }
          }
        }
      }
      for (int k = 0; k < this.allyCount; k++) {
        Unit unit = (Unit) this.units.elementAt(k);
        unit.stats.addExp(exp);
        this.logTexts[0].append(unit.displayName);
        this.logTexts[0].append("\u5f97\u5230");
        this.logTexts[0].append(exp);
        this.logTexts[0].append("\u7ecf\u9a8c");
        if (unit.stats.leveledUp) {
          this.logTexts[0].append("|(\u5347\u5230");
          this.logTexts[0].append(unit.stats.level);
          this.logTexts[0].append("\u7ea7)");
        }
        this.logTexts[0].append("|");
      }
      // The loot page lists the loot's slots and then its dropSlots, one "name X count" entry per
      // line, followed by the gold total.
      for (int k = 0; k < this.loot.slots.size(); k++) {
        Slot slot = (Slot) this.loot.slots.elementAt(k);
        this.logTexts[1].append(slot.item.name);
        this.logTexts[1].append(" X ");
        this.logTexts[1].append(slot.count);
        this.logTexts[1].append("|");
      }
      for (int m = 0; m < this.loot.dropSlots.size(); m++) {
        Slot slot = (Slot) this.loot.dropSlots.elementAt(m);
        this.logTexts[1].append(slot.item.name);
        this.logTexts[1].append(" X ");
        this.logTexts[1].append(slot.count);
        this.logTexts[1].append("|");
      }
      this.logTexts[1].append("\u91d1\u94b1\uff1a");
      this.logTexts[1].append(gold);
      // Gold is added to the static Unit.money, the same balance the shop spends.
      Unit.money += gold;
      this.rewardPage = 0;
      this.textOffset = 0;
      // Page 0, the experience page, is laid out first; handleRewardInput switches to page 1.
      layoutText(this.logTexts[0].toString(), GameCanvas.screenWidth - 50);
    } else {
      System.out.println("gameover");
    }
  }

  /**
   * The first confirm in state 10 lays out the loot page, and the second one ends the battle.
   */
  private void handleRewardInput() {
    if (GameCanvas.isKeyJustPressed(32768)) {
      if (this.rewardPage == 0) {
        this.rewardPage = 1;
        this.textOffset = 0;
        layoutText(this.logTexts[1].toString(), GameCanvas.screenWidth - 50);
      } else {
        this.canvas.endBattle();
      }
    }
  }

  /**
   * A modal notice replaces textLines and blocks update until dismissed, and offset is stored in
   * textOffset. A non-modal notice keeps at most three lines, dropping the oldest first, and
   * restarts noticeTimer at 50.
   */
  public void showNotice(String text, int offset, boolean modal) {
    if (modal) {
      this.messagePending = true;
      GameCanvas.resetKeys();
      this.textOffset = offset;
      layoutText(text, GameCanvas.screenWidth - 50);
    } else {
      this.hasNotice = true;
      this.noticeTimer = 50;
      if (this.noticeLines == null) {
        this.noticeLines = new Vector();
      }
      if (this.noticeLines.size() >= 3) {
        this.noticeLines.removeElementAt(0);
      }
      this.noticeLines.addElement(text);
    }
  }

  /**
   * Splits text into lines for a centred box and records colour codes. Colour-code characters are
   * removed from the drawn text, and each '|' forces a line break without being drawn. A line also
   * breaks once its width passes maxWidth-20 before the next character is added, so a line can run
   * one character past that limit.
   */
  private void layoutText(String text, int maxWidth) {
    int width = maxWidth;
    this.textLines = null;
    this.textLines = new Vector();
    this.textLines.removeAllElements();
    StringBuffer plainText = new StringBuffer();
    int k = 0;
    while (k < text.length()) {
      if (ColorPalette.indexOfCode(text.charAt(k)) == -1) {
        plainText.append(text.charAt(k));
      }

      k++;
    }

    String str = plainText.toString();
    this.textChars = new char[str.length()];
    // store each colour code at the index of the character it applies to
    int j = 0;
    // j counts only characters that will be drawn and skips '|', since that is consumed as a
    // break, so each stored code index matches charIndex in the draw loops. For "ab|" plus a code
    // plus "cd", j is 2 at the code, so textChars[2] holds it, which is the index at which c is
    // drawn.
    for (int n = 0; n < text.length(); n++) {
      if (ColorPalette.indexOfCode(text.charAt(n)) != -1) {
        this.textChars[j] = text.charAt(n);
      } else if (text.charAt(n) != '|') {
        j++;
      }
    }

    StringBuffer line = new StringBuffer();
    for (int n = 0; n < str.length(); n++) {
      if ((GameCanvas.font.stringWidth(line.toString()) > width - 20) ||
          (str.charAt(n) == '|')) {
        this.textLines.addElement(line.toString());
        line.delete(0, line.toString().length());
        if (str.charAt(n) != '|') {
          line.append(str.charAt(n));
        }
      } else {
        line.append(str.charAt(n));
      }
    }
    // The last partial line is always added; if it is empty, as it is after a trailing '|', it is
    // removed again.
    this.textLines.addElement(line.toString());
    if (((String) this.textLines.lastElement()).length() == 0) {
      this.textLines.removeElement(this.textLines.lastElement());
    }
    this.charIndex = 0;
    this.textColor = 16777215;

    // The box width comes from the character count of the longest line times charWidth, plus 20; a
    // 6-character line with a charWidth of 12 would give a box 92 wide.
    if (this.textLines.size() == 1) {
      this.boxWidth =
          (((String) this.textLines.elementAt(0)).length() * GameCanvas.charWidth + 20);
    }
    else {
      this.boxWidth = width;

      String longest = "";
      for (int n = 0; n < this.textLines.size(); n++) {
        String current = (String) this.textLines.elementAt(n);
        if (current.length() > longest.length()) {
          longest = current;
        }
      }

      this.boxWidth = (longest.length() * GameCanvas.charWidth + 20);
    }

    // The height is the line count times lineHeight plus 10, and the box is centred on screen:
    // three lines at a lineHeight of 16 give 58, and on a 320-high screen boxY is 160-29 = 131.
    this.boxHeight = (this.textLines.size() * GameCanvas.lineHeight + 10);
    this.boxX = (GameCanvas.screenWidth / 2 - this.boxWidth / 2);
    this.boxY = (GameCanvas.screenHeight / 2 - this.boxHeight / 2);
  }

  /**
   * Draws the laid-out lines centred in the box, restarting charIndex at 0. A colour code at a
   * character's index switches the colour, which then holds for later characters until the next
   * code. Lines are spaced by the font height rather than by lineHeight.
   */
  private void drawTextBox(Graphics graphics) {
    this.canvas.drawRoundFrame(graphics, this.boxX, this.boxY,
        this.boxWidth, this.boxHeight);
    graphics.setColor(16777215);
    this.charIndex = 0;
    for (int i = 0; i < this.textLines.size(); i++) {
      String text = (String) this.textLines.elementAt(i);
      int x =
          (this.boxX +
           (this.boxWidth - GameCanvas.font.stringWidth(text)) / 2);
      for (int j = 0; j < text.length(); j++) {
        char ch = text.charAt(j);
        if (ColorPalette.indexOfCode(this.textChars[this.charIndex]) != -1) {
          graphics.setColor(ColorPalette.colors[ColorPalette.indexOfCode(this.textChars[this.charIndex])]);
        }
        graphics.drawChar(ch, x, this.boxY + 6 + i * GameCanvas.font.getHeight(), 0);
        x += graphics.getFont().charWidth(ch);
        this.charIndex += 1;
      }
    }
  }

  /**
   * Draws exactly as drawTextBox does; paint calls it for the modal notice overlay in any state.
   */
  private void drawNotice(Graphics graphics) {
    this.canvas.drawRoundFrame(graphics, this.boxX, this.boxY,
        this.boxWidth, this.boxHeight);
    graphics.setColor(16777215);
    this.charIndex = 0;
    for (int i = 0; i < this.textLines.size(); i++) {
      String text = (String) this.textLines.elementAt(i);
      int x = this.boxX + (this.boxWidth - GameCanvas.font.stringWidth(text)) / 2;
      for (int j = 0; j < text.length(); j++) {
        char ch = text.charAt(j);
        if (ColorPalette.indexOfCode(this.textChars[this.charIndex]) != -1) {
          graphics.setColor(
              ColorPalette.colors[ColorPalette.indexOfCode(this.textChars[this.charIndex])]);
        }
        graphics.drawChar(ch, x, this.boxY + 6 + i * GameCanvas.font.getHeight(), 0);
        x += graphics.getFont().charWidth(ch);
        this.charIndex += 1;
      }
    }
  }

  /**
   * Resolves an enemy action against allies and runs every frame of state 9. A plain attack hits
   * or misses once, while skills land a hit each time one of their animations reports a frame end;
   * when the enemy's phase returns to 0, allies at 0 hp are marked dead.
   */
  private void applyAttackEffects() {
    if (this.activeUnit.actionType == 0) {
      if (this.activeUnit.canAttack()) {
        if (this.targetUnit.evaded) {
          EffectSprite effect =
              new EffectSprite(1, 0,
                  this.targetUnit.getX(),
                  this.targetUnit.getY() + 1, 1, "");
          this.effects.addElement(effect);
        } else {
          EffectSprite effect =
              new EffectSprite(0, 0,
                  this.targetUnit.getX(),
                  this.targetUnit.getY() + 1, 0, "M07");
          effect.setFrame(0, 0);
          this.effects.addElement(effect);
          // Damage is read from the target's attackPower field rather than computed here.
          // nextInt()%2 is -1, 0 or 1, so values above 1 vary by one either way: 10 becomes 9, 10
          // or 11.
          int damage = this.targetUnit.attackPower;
          if (damage > 1) {
            damage += this.random.nextInt() % 2;
          }
          EffectSprite damageText =
              new EffectSprite(1, -damage,
                  this.targetUnit.getX(),
                  this.targetUnit.getY() + 1, 0, "");
          this.effects.addElement(damageText);
          // Hp is clamped at 0, so the death checks compare with 0 and never see a negative value.
          this.targetUnit.stats.hp -= damage;
          if (this.targetUnit.stats.hp < 0) {
            this.targetUnit.stats.hp = 0;
          }
          // On this path, which resolves enemy actions, the struck unit gains 5 rage, capped at
          // 100, and only when the damage value is not 0.
          if (this.targetUnit.attackPower != 0) {
            this.targetUnit.stats.rage += 5;
            if (this.targetUnit.stats.rage > 100)
              this.targetUnit.stats.rage = 100;
          }
        }
        // Phase 3 is set on the target both for a hit and for a miss.
        this.targetUnit.phase = 3;
      }
    } else if (this.activeUnit.targetMode == 1) {
      if (this.activeUnit.canUseSkill()) {
        EffectSprite effect =
            new EffectSprite(0, 0,
                this.targetUnit.getX(),
                this.targetUnit.getY() + 1, 0, this.selectedSkill.animCode);
        effect.setFrame(0, 0);
        this.effects.addElement(effect);
      }
      // The loop rereads size on every pass, so damage numbers added inside it are visited too,
      // but they are type 1 and never trigger a hit.
      for (int i = 0; i < this.effects.size(); i++) {
        EffectSprite effect = (EffectSprite) this.effects.elementAt(i);
        if ((effect.type == 0) && (effect.label.isFrameEnd())) {
          this.ringIndex += 1;
          if (this.ringIndex > 2) {
            this.ringIndex = 0;
          }
          int x = this.targetUnit.getX() + 15 * this.offsetsX[this.ringIndex];
          int damage = this.targetUnit.attackPower;
          if (damage > 1) {
            damage += this.random.nextInt() % 2;
          }
          EffectSprite damageText = new EffectSprite(1, -damage, x,
              this.targetUnit.getY() + 1, 0, "");
          this.effects.addElement(damageText);
          this.targetUnit.stats.hp -= damage;
          if (this.targetUnit.stats.hp < 0)
            this.targetUnit.stats.hp = 0;
        }
      }
    } else {
      // One animation is placed at the target's x and at y 176 from formationPositions. Layer 1
      // sorts it after layer-0 sprites in the draw list, so it paints over them. Each of its frame
      // ends hits every unit in targets with the same ring offset.
      if (this.activeUnit.canUseSkill()) {
        EffectSprite effect =
            new EffectSprite(0, 0,
                this.targetUnit.getX(),
                formationPositions[0][0][0][1], 0, this.selectedSkill.animCode);
        effect.setFrame(1, 0);
        effect.layer = 1;
        this.effects.addElement(effect);
      }
      for (int i = 0; i < this.effects.size(); i++) {
        EffectSprite effect = (EffectSprite) this.effects.elementAt(i);
        if ((effect.type == 0) && (effect.label.isFrameEnd())) {
          this.ringIndex += 1;
          if (this.ringIndex > 2) {
            this.ringIndex = 0;
          }
          for (int j = 0; j < this.activeUnit.targets.size(); j++) {
            Unit unit = (Unit) this.activeUnit.targets.elementAt(j);
            int x = unit.getX() + 15 * this.offsetsX[this.ringIndex];
            int damage = unit.attackPower;
            if (damage > 1) {
              damage += this.random.nextInt() % 2;
            }
            EffectSprite damageText = new EffectSprite(1, -damage, x,
                unit.getY() + 1, 0, "");
            this.effects.addElement(damageText);
            unit.stats.hp -= damage;
            if (unit.stats.hp < 0)
              unit.stats.hp = 0;
          }
        }
      }
    }
    // Once the enemy's phase is back to 0, allies at 0 hp are marked dead and put in phase 4; only
    // allies are checked, since this method resolves enemy actions.
    if (this.activeUnit.phase == 0) {
      for (int i = 0; i < this.allyCount; i++) {
        Unit unit = (Unit) this.units.elementAt(i);
        if ((unit.stats.hp <= 0) && (!unit.dead)) {
          unit.dead = true;
          unit.phase = 4;
        }
      }
    }
  }

  /**
   * Type 0 returns item templates below category 6, the shop's stock; any other type returns every
   * equipment template.
   */
  private Vector itemsByType(int type) {
    Vector items = new Vector();
    if (type == 0) {
      for (int i = 0; i < GameCanvas.itemTemplates.length; i++) {
        if (GameCanvas.itemTemplates[i].category < 6) {
          items.addElement(GameCanvas.itemTemplates[i]);
        }
      }
    } else {
      for (int i = 0; i < GameCanvas.equipTemplates.length; i++) {
        items.addElement(GameCanvas.equipTemplates[i]);
      }
    }
    return items;
  }

  /**
   * Type 0 keeps owned slots below category 7, type 1 keeps only category 7, and any other type
   * returns an empty list.
   */
  private Vector slotsByType(int i) {
    Vector vector = new Vector();
    for (int j = 0; j < this.canvas.inventory.slots.size(); j++) {
      Slot slot = (Slot) this.canvas.inventory.slots.elementAt(j);
      if (i == 0) {
        if (slot.item.category < 7) {
          vector.addElement(slot);
        }
      } else {
        if ((i != 1) || (slot.item.category != 7))
          continue;
        vector.addElement(slot);
      }
    }
    return vector;
  }

  /**
   * Slot list input for states 12 and 15. Up and down move listIndex, reload the selected slot and
   * its description, and keep the selection in the middle row while possible: with 5 items, moving
   * down from 1 to 2 scrolls to row 1, and moving up from 3 to 2 scrolls from 2 back to 1.
   */
  private void handleSkillSelect() {
    if (this.listItems.size() > 0) {
      if (GameCanvas.isKeyJustPressed(2048)) {
        if (this.listIndex > 0) {
          this.listIndex -= 1;
        }
        this.selectedSlot = ((Slot) this.listItems.elementAt(this.listIndex));
        wrapLines(this.selectedSlot.item.description, this.listBox[2]);
        if ((this.listIndex <= this.listItems.size() - 1 - 2) &&
            (this.scrollIndex > 0)) {
          this.scrollIndex -= 1;
        }
      }
      if (GameCanvas.isKeyJustPressed(4096)) {
        if (this.listIndex < this.listItems.size() - 1) {
          this.listIndex += 1;
        }
        this.selectedSlot = ((Slot) this.listItems.elementAt(this.listIndex));
        wrapLines(this.selectedSlot.item.description, this.listBox[2]);
        if ((this.listIndex >= 2) &&
            (this.scrollIndex < this.listItems.size() - 3)) {
          this.scrollIndex += 1;
        }

      }
      if ((GameCanvas.isKeyJustPressed(32768)) &&
          (this.selectedSlot != null)) {
        if (this.selectedSlot.item.category == 7) {
          // category 7 items act like a skill hitting all enemies
          this.selectedSkill = (AttackData) AttackData.listByType(0, 2).elementAt(0);
          // The item is taken out of the inventory only later, in handleCommand, and only if that
          // skill's target field is 3.
          this.activeUnit.skill = this.selectedSkill;
          this.activeUnit.anim = new TimedAnim(this.selectedSkill.animCode, 1);
          this.targetSide = 0;
          this.activeUnit.targetMode = 3;
          this.activeUnit.actionType = 1;
          for (int i = 0; i < this.enemyCount; i++) {
            Unit unit = (Unit) this.units.elementAt(this.allyCount + i);
            if (!unit.dead) {
              this.activeUnit.addTarget(unit);
            }
          }

          this.enemyCursor = -1;
          do {
            this.enemyCursor += 1;
            if (this.enemyCursor == this.enemyCount) {
              this.enemyCursor = 0;
            }
            this.targetUnit = (Unit) this.units.elementAt(this.allyCount + this.enemyCursor);

          } while (this.targetUnit.dead);
          this.state = 2;
        } else {
          // Any other item is used on one ally: actionType 2 and targetSide 1 send handleCommand
          // to its item branch, and the cursor starts on the first living ally.
          this.activeUnit.targetMode = 1;
          this.activeUnit.actionType = 2;
          this.activeUnit.itemTarget = this.selectedSlot.item;
          this.targetSide = 1;
          this.enemyCursor = -1;
          do {
            this.enemyCursor += 1;
            if (this.enemyCursor == this.allyCount) {
              this.enemyCursor = 0;
            }
            this.targetUnit = ((Unit) this.units.elementAt(this.enemyCursor));
          } while (this.targetUnit.dead);
          this.state = 2;
        }
      }
    }
    if (GameCanvas.isKeyJustPressed(524288))
      this.state = 1;
  }

  /**
   * Resolution of an ally action in state 4, with the same waiting and end checks as
   * handleAttackResult. If the battle goes on and every living ally has now acted, ally buff
   * timers tick and the first ready enemy starts the enemy phase; otherwise the next ready ally is
   * picked.
   */
  private void handleAttackTurn() {
    applyAttack();
    if ((this.activeUnit.phase != 0) || (this.effects.size() != 0)) {
      return;
    }
    this.activeUnit.acted = true;
    this.activeUnit.endAction();
    if (checkBattleEnd()) {
      if (this.outcome == 0) {
        showRewards();
        this.state = 10;
      } else {
        if (!this.autoMode)
          this.defeatPending = true;
        else {
          refreshStats();
        }
        this.canvas.endBattle();
      }
    } else if (allAlliesActed()) {
      tickStatusEffects();
      this.state = 5;
      this.enemyCursor = -1;
      do {
        this.enemyCursor += 1;
        if (this.enemyCursor == this.enemyCount) {
          this.enemyCursor = 0;
        }
        this.activeUnit =
            ((Unit) this.units.elementAt(this.allyCount + this.enemyCursor));
      } while ((this.activeUnit.acted) || (this.activeUnit.dead));
    } else {
      this.state = 0;
      do {
        this.allyCursor += 1;
        if (this.allyCursor == this.allyCount) {
          this.allyCursor = 0;
        }
        this.activeUnit = ((Unit) this.units.elementAt(this.allyCursor));
      } while ((this.activeUnit.acted) || (this.activeUnit.dead));
    }
  }

  /**
   * Resolves an ally action against enemies or allies on every frame of state 4: a plain attack, a
   * single-target or area skill on enemies, or a skill on allies that can heal. When the ally is
   * idle and every effect has ended, enemies at 0 hp are marked dead.
   */
  private void applyAttack() {
    if (this.activeUnit.actionType == 0) {
      if (this.activeUnit.canAttack()) {
        if (this.targetUnit.evaded) {
          EffectSprite effect =
              new EffectSprite(1, 0,
                  this.targetUnit.getX(),
                  this.targetUnit.getY() + 1, 1, "");
          this.effects.addElement(effect);
        } else {
          EffectSprite effect =
              new EffectSprite(0, 0,
                  this.targetUnit.getX(),
                  this.targetUnit.getY() + 1, 0, "M07");
          effect.setFrame(0, 0);
          this.effects.addElement(effect);
          int damage = this.targetUnit.attackPower;
          if (damage > 1) {
            damage += this.random.nextInt() % 2;
          }
          EffectSprite damageText =
              new EffectSprite(1, -damage,
                  this.targetUnit.getX(),
                  this.targetUnit.getY() + 1, 0, "");
          this.effects.addElement(damageText);
          this.targetUnit.stats.hp -= damage;
          if (this.targetUnit.stats.hp < 0) {
            this.targetUnit.stats.hp = 0;
          }
          if (this.targetUnit.attackPower != 0) {
            // Here the attacker, not the struck unit, gains 5 rage, capped at 100, and only when
            // the damage value is not 0.
            this.activeUnit.stats.rage += 5;
            if (this.activeUnit.stats.rage > 100)
              this.activeUnit.stats.rage = 100;
          }
        }
        this.targetUnit.phase = 3;
      }
    } else if (this.activeUnit.actionType == 1) {
      if (this.targetSide == 0) {
        // A single-target skill on an enemy also lands a plain hit whenever canAttack reports
        // true, on top of the hits from its animation.
        if (this.activeUnit.targetMode == 1) {
          if (this.activeUnit.canAttack()) {
            EffectSprite effect =
                new EffectSprite(0, 0,
                    this.targetUnit.getX(),
                    this.targetUnit.getY() + 1, 0, "M07");
            effect.setFrame(0, 0);
            this.effects.addElement(effect);
            int damage = this.targetUnit.attackPower;
            if (damage > 1) {
              damage += this.random.nextInt() % 2;
            }
            EffectSprite damageText =
                new EffectSprite(1, -damage,
                    this.targetUnit.getX(),
                    this.targetUnit.getY() + 1, 0, "");
            this.effects.addElement(damageText);
            this.targetUnit.stats.hp -= damage;
            if (this.targetUnit.stats.hp < 0) {
              this.targetUnit.stats.hp = 0;
            }
            if (this.targetUnit.attackPower != 0) {
              this.activeUnit.stats.rage += 5;
              if (this.activeUnit.stats.rage > 100)
                this.activeUnit.stats.rage = 100;
            }
            this.targetUnit.phase = 3;
          }
          if (this.activeUnit.canUseSkill()) {
            EffectSprite effect =
                new EffectSprite(0, 0,
                    this.targetUnit.getX(),
                    this.targetUnit.getY() + 1, 0, this.selectedSkill.animCode);
            effect.setFrame(0, 0);
            this.effects.addElement(effect);
          }
          for (int i = 0; i < this.effects.size(); i++) {
            EffectSprite effect = (EffectSprite) this.effects.elementAt(i);
            if ((effect.type == 0) && (effect.label.isFrameEnd())) {
              this.ringIndex += 1;
              if (this.ringIndex > 2) {
                this.ringIndex = 0;
              }
              int x = this.targetUnit.getX() + 15 * this.offsetsX[this.ringIndex];
              int damage = this.targetUnit.attackPower;
              if (damage > 1) {
                damage += this.random.nextInt() % 2;
              }
              EffectSprite damageText = new EffectSprite(1, -damage, x,
                  this.targetUnit.getY() + 1, 0, "");
              this.effects.addElement(damageText);
              this.targetUnit.stats.hp -= damage;
              if (this.targetUnit.stats.hp < 0) {
                this.targetUnit.stats.hp = 0;
              }
            }
          }
        } else {
          // Each target gets its own animation at layer 1. Only the first effect is checked for a
          // frame end, so each frame end hits every target once; checking every animation would
          // hit each target once per animation.
          if (this.activeUnit.canUseSkill()) {
            for (int i = 0; i < this.activeUnit.targets.size(); i++) {
              Unit unit = (Unit) this.activeUnit.targets.elementAt(i);
              EffectSprite effect =
                  new EffectSprite(0, 0,
                      unit.getX(),
                      unit.getY() + 2, 0, this.selectedSkill.animCode);
              effect.layer = 1;
              effect.setFrame(0, 0);
              this.effects.addElement(effect);
            }
          }
          if (this.effects.size() > 0) {
            for (int i = 0; i < 1; i++) {
              EffectSprite effectSprite = (EffectSprite) this.effects.elementAt(i);
              if ((effectSprite.type == 0) && (effectSprite.label.isFrameEnd())) {
                this.ringIndex += 1;
                if (this.ringIndex > 2) {
                  this.ringIndex = 0;
                }
                for (int j = 0; j < this.activeUnit.targets.size(); j++) {
                  Unit unit = (Unit) this.activeUnit.targets.elementAt(j);
                  int x = unit.getX() + 15 * this.offsetsX[this.ringIndex];
                  int damage = unit.attackPower;
                  if (damage > 1) {
                    damage += this.random.nextInt() % 2;
                  }
                  EffectSprite damageText = new EffectSprite(1, -damage, x,
                      unit.getY() + 1, 0, "");
                  this.effects.addElement(damageText);
                  unit.stats.hp -= damage;
                  if (unit.stats.hp < 0) {
                    unit.stats.hp = 0;
                  }
                }
              }
            }
          }
        }
      } else {
        // Allied targets get one animation each. For skills whose target field is 0 or 2, each
        // frame end of the first effect restores healHp and healMp to every target, capped at base
        // plus bonus; other target values play the animation without healing.
        if (this.activeUnit.canUseSkill()) {
          for (int i = 0; i < this.activeUnit.targets.size(); i++) {
            Unit unit = (Unit) this.activeUnit.targets.elementAt(i);
            EffectSprite effect =
                new EffectSprite(0, 0,
                    unit.getX(),
                    unit.getY() + 1, 0, this.selectedSkill.animCode);
            effect.setFrame(0, 0);
            this.effects.addElement(effect);
          }
        }
        if (((this.selectedSkill.target == 0) || (this.selectedSkill.target == 2)) &&
            (this.effects.size() > 0)) {
          EffectSprite effectSprite = (EffectSprite) this.effects.elementAt(0);
          if ((effectSprite.type == 0) && (effectSprite.label.isFrameEnd())) {
            this.ringIndex += 1;
            if (this.ringIndex > 2) {
              this.ringIndex = 0;
            }
            for (int i = 0; i < this.activeUnit.targets.size(); i++) {
              Unit unit = (Unit) this.activeUnit.targets.elementAt(i);
              int x = unit.getX() + 15 * this.offsetsX[this.ringIndex];
              EffectSprite healText = new EffectSprite(1, unit.healHp, x,
                  unit.getY() + 1, 0, "");
              this.effects.addElement(healText);
              unit.stats.hp += unit.healHp;
              if (unit.stats.hp > unit.stats.baseHp + unit.stats.getHpBonus()) {
                unit.stats.hp = unit.stats.baseHp + unit.stats.getHpBonus();
              }
              unit.stats.mp += unit.healMp;
              if (unit.stats.mp > unit.stats.baseMp + unit.stats.getMpBonus()) {
                unit.stats.mp = unit.stats.baseMp + unit.stats.getMpBonus();
              }
            }
          }
        }
      }
    }
    // Enemy deaths are checked only once the ally's phase is 0 and every effect has ended. A death
    // adds the M15 effect, which makes effects non-empty, so handleAttackTurn keeps waiting until
    // that animation ends; on the next clear pass the unit is already dead and is skipped.
    if ((this.activeUnit.phase == 0) && (this.effects.size() == 0)) {
      for (int i = 0; i < this.enemyCount; i++) {
        Unit unit = (Unit) this.units.elementAt(this.allyCount + i);
        if ((unit.stats.hp <= 0) && (!unit.dead)) {
          // unit 50 turns into unit 51 instead of dying
          if (unit.typeId == 50) {
            // The successor is appended, so it stays inside the enemy range and enemyCount is
            // unchanged: with enemies [50, X], X moves into the freed index and the successor
            // follows it.
            this.units.removeElement(unit);
            Unit successor = new Unit(1, 51, 1, 0, false);
            this.units.addElement(successor);
            // the next enemy has moved into this index
            i--;
          } else {
            unit.dead = true;
            EffectSprite effect =
                new EffectSprite(0, 0, unit.getX(), unit.getY() + 1, 0, "M15");
            effect.setFrame(0, 0);
            this.effects.addElement(effect);
          }
        }
      }
    }
  }

  /**
   * Counts down buff and debuff turns on every ally and clears each flag once its count reaches 0
   * or less; it runs when all allies have acted in a round.
   */
  private void tickStatusEffects() {
    for (int i = 0; i < this.allyCount; i++) {
      Unit unit = (Unit) this.units.elementAt(i);
      if (unit.buffed) {
        unit.buffTurns -= 1;
        if (unit.buffTurns <= 0) {
          unit.buffed = false;
        }
      }
      if (unit.debuffed) {
        unit.debuffTurns -= 1;
        if (unit.debuffTurns <= 0) {
          unit.debuffed = false;
        }
      }
    }
  }

  /**
   * Counts down shield turns on every enemy and clears the flag at 0 or less; it runs at the end
   * of a round, after every enemy has acted.
   */
  private void tickCooldowns() {
    for (int i = 0; i < this.enemyCount; i++) {
      Unit unit = (Unit) this.units.elementAt(this.allyCount + i);
      if (unit.shielded) {
        unit.shieldTurns -= 1;
        if (unit.shieldTurns <= 0) {
          unit.shielded = false;
        }
      }
    }
  }

  /**
   * Target choice in state 2, split by targetSide and targetMode. The cancel key returns to the
   * menu and clears the targets, the animation, the skill and the item. On confirm the cost is
   * paid first: a skill with target field 2 empties rage, and any other skill except target 3
   * spends mpCost; with no skill set nothing is paid.
   */
  private void handleCommand() {
    if (GameCanvas.isKeyJustPressed(524288)) {
      this.state = 1;
      this.activeUnit.targets.removeAllElements();
      if ((this.activeUnit.skill != null) &&
          (!this.selectedSkill.passive)) {
        this.activeUnit.anim.release();
        this.activeUnit.anim = null;
      }
      this.activeUnit.skill = null;
      this.activeUnit.itemTarget = null;
      this.targetUnit = null;
      this.selectedSkill = null;
    }
    // A single enemy target moves with keys 2048 and 4096 over the enemy range, wrapping around
    // and skipping the dead.
    if (this.targetSide == 0) {
      if (this.activeUnit.targetMode == 1) {
        if (GameCanvas.isKeyJustPressed(2048)) {
          do {
            this.enemyCursor -= 1;
            if (this.enemyCursor < 0) {
              this.enemyCursor = (this.enemyCount - 1);
            }
            this.targetUnit =
                ((Unit) this.units.elementAt(this.allyCount + this.enemyCursor));
          } while (this.targetUnit.dead);
        }

        if (GameCanvas.isKeyJustPressed(4096)) {
          do {
            this.enemyCursor += 1;
            if (this.enemyCursor == this.enemyCount) {
              this.enemyCursor = 0;
            }
            this.targetUnit =
                ((Unit) this.units.elementAt(this.allyCount + this.enemyCursor));
          } while (this.targetUnit.dead);
        }

        if (GameCanvas.isKeyJustPressed(32768)) {
          if ((this.activeUnit.skill != null) &&
              (this.activeUnit.skill.target == 2)) {
            this.activeUnit.stats.rage = 0;
          } else if ((this.activeUnit.skill != null) && (this.activeUnit.skill.target != 3)) {
            // the other skills but the item skills (target 3) spend their mana
            this.activeUnit.stats.mp -= this.activeUnit.skill.mpCost;
          }
          // Skill actions also add a type 2 effect 20 pixels above the unit when the skill is not
          // passive; resolution in state 4 waits for the effects list to empty, so this sprite has
          // to end first.
          if (this.activeUnit.actionType == 1) {
            this.activeUnit.addTarget(this.targetUnit);
            this.activeUnit.prepareAction();
            this.state = 3;
            if (!this.activeUnit.skill.passive) {
              EffectSprite effect =
                  new EffectSprite(2, 1,
                      this.activeUnit.x,
                      this.activeUnit.y - 20, 0, "");
              this.effects.addElement(effect);
            }
          } else if (this.activeUnit.actionType == 0) {
            this.activeUnit.addTarget(this.targetUnit);
            this.activeUnit.prepareAction();
            this.state = 3;
          }
        }
      } else if (GameCanvas.isKeyJustPressed(32768)) {
        if (this.activeUnit.skill != null) {
          if (this.activeUnit.skill.target == 2) {
            this.activeUnit.stats.rage = 0;
          } else if (this.activeUnit.skill.target != 3) {
            this.activeUnit.stats.mp -= this.activeUnit.skill.mpCost;
          }

          if (this.activeUnit.skill.target == 3) {
            this.canvas.inventory.remove(this.selectedSlot.item);
          }
        }
        this.activeUnit.prepareAction();
        this.state = 3;
        if (!this.activeUnit.skill.passive) {
          EffectSprite effect =
              new EffectSprite(2, 1,
                  this.activeUnit.x,
                  this.activeUnit.y - 20, 0, "");
          this.effects.addElement(effect);
        }
      }
    } else if (this.activeUnit.targetMode == 1) {
      if (GameCanvas.isKeyJustPressed(2048)) {
        do {
          this.enemyCursor -= 1;
          if (this.enemyCursor < 0) {
            this.enemyCursor = (this.allyCount - 1);
          }
          this.targetUnit = ((Unit) this.units.elementAt(this.enemyCursor));
        } while (this.targetUnit.dead);
      }

      if (GameCanvas.isKeyJustPressed(4096)) {
        do {
          this.enemyCursor += 1;
          if (this.enemyCursor == this.allyCount) {
            this.enemyCursor = 0;
          }
          this.targetUnit = ((Unit) this.units.elementAt(this.enemyCursor));
        } while (this.targetUnit.dead);
      }

      if (GameCanvas.isKeyJustPressed(32768)) {
        if ((this.activeUnit.skill != null) &&
            (this.activeUnit.skill.target == 2)) {
          this.activeUnit.stats.rage = 0;
        } else if ((this.activeUnit.skill != null) && (this.activeUnit.skill.target != 3)) {
          this.activeUnit.stats.mp -= this.activeUnit.skill.mpCost;
        }
        if (this.activeUnit.actionType == 1) {
          this.activeUnit.addTarget(this.targetUnit);
          this.activeUnit.prepareAction();
          this.state = 3;
          if (!this.activeUnit.skill.passive) {
            EffectSprite effect =
                new EffectSprite(2, 1,
                    this.activeUnit.x,
                    this.activeUnit.y - 20, 0, "");
            this.effects.addElement(effect);
          }
        } else if (this.activeUnit.actionType == 2) {
          // use an item on an ally
          this.activeUnit.addTarget(this.targetUnit);
          this.activeUnit.prepareAction();
          // The item's restoration is applied at once to each target and shown as numbers; hp and
          // mp are capped at base plus bonus and rage at maxRage. The item is then removed, and
          // the action jumps to state 4 without a wind-up.
          for (int i = 0; i < this.activeUnit.targets.size(); i++) {
            Unit unit = (Unit) this.activeUnit.targets.elementAt(i);
            if (unit.healHp != 0) {
              unit.stats.hp += unit.healHp;
              if (unit.stats.hp > unit.stats.baseHp + unit.stats.getHpBonus()) {
                unit.stats.hp = (unit.stats.baseHp + unit.stats.getHpBonus());
              }
              EffectSprite effect =
                  new EffectSprite(1, unit.healHp,
                      unit.getX(),
                      unit.getY() + 1, 0, "");
              this.effects.addElement(effect);
            }
            if (unit.healMp != 0) {
              unit.stats.mp += unit.healMp;
              if (unit.stats.mp > unit.stats.baseMp + unit.stats.getMpBonus()) {
                unit.stats.mp = (unit.stats.baseMp + unit.stats.getMpBonus());
              }
              EffectSprite effect =
                  new EffectSprite(1, unit.healMp,
                      unit.getX(),
                      unit.getY() + 1, 0, "");
              this.effects.addElement(effect);
            }
            if (unit.healRage != 0) {
              unit.stats.rage += unit.healRage;
              if (unit.stats.rage > unit.stats.maxRage)
                unit.stats.rage = unit.stats.maxRage;
              EffectSprite effect =
                  new EffectSprite(1, unit.healRage,
                      unit.getX(),
                      unit.getY() + 1, 0, "");
              this.effects.addElement(effect);
            }
          }

          this.canvas.inventory.remove(this.selectedSlot.item);
          this.state = 4;
        }
      }
    } else if (GameCanvas.isKeyJustPressed(32768)) {
      if ((this.activeUnit.skill != null) &&
          (this.activeUnit.skill.target == 2)) {
        this.activeUnit.stats.rage = 0;
      } else if ((this.activeUnit.skill != null) && (this.activeUnit.skill.target != 3)) {
        this.activeUnit.stats.mp -= this.activeUnit.skill.mpCost;
      }
      if (this.activeUnit.actionType == 1) {
        this.activeUnit.prepareAction();
        this.state = 3;
        if (!this.activeUnit.skill.passive) {
          EffectSprite effect =
              new EffectSprite(2, 1,
                  this.activeUnit.x,
                  this.activeUnit.y - 20, 0, "");
          this.effects.addElement(effect);
        }
      }
    }
  }

  /**
   * Splits like layoutText but without colour codes and with a limit of width-25, filling
   * wrappedLines for the description panels; the last line is always added, even when it is empty.
   */
  private void wrapLines(String text, int width) {
    this.wrappedLines.removeAllElements();
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      if ((GameCanvas.font.stringWidth(line.toString()) > width - 25) ||
          (text.charAt(i) == '|')) {
        this.wrappedLines.addElement(line.toString());
        line.delete(0, line.toString().length());
        if (text.charAt(i) != '|') {
          line.append(text.charAt(i));
        }
      } else {
        line.append(text.charAt(i));
      }
    }

    this.wrappedLines.addElement(line.toString());
  }

  /**
   * Victory is checked first, so when both sides are wiped out at once the outcome is 0. With no
   * enemies at all, enemiesDead stays true and the result is a victory.
   */
  private boolean checkBattleEnd() {
    boolean enemiesDead = true;
    boolean alliesDead = true;
    for (int k = 0; k < this.enemyCount; k++) {
      Unit unit = (Unit) this.units.elementAt(this.allyCount + k);
      if (!unit.dead) {
        enemiesDead = false;
      }
    }

    if (enemiesDead) {
      this.outcome = 0;
      return enemiesDead;
    }
    for (int k = 0; k < this.allyCount; k++) {
      Unit unit = (Unit) this.units.elementAt(k);
      if (!unit.dead) {
        alliesDead = false;
      }
    }

    if (alliesDead) {
      this.outcome = 1;
    }
    return alliesDead;
  }

  // keeps the list ordered by layer, then by y
  private int insertSorted(Vector list, Sprite drawable) {
    // The new sprite goes before the first entry on a higher layer, or before the first entry on
    // its own layer whose y is at least its own, so among equal y the newest comes first.
    // Inserting layer 0, y 130 into [(0,100), (0,150), (1,120)] gives index 1. Callers here ignore
    // the returned index.
    int i = 0;
    while (i < list.size()) {
      Sprite current = (Sprite) list.elementAt(i);
      if ((current.layer == drawable.layer ? current.y >= drawable.y : current.layer > drawable.layer)) {
        break;
      }

      i++;
    }

    list.insertElementAt(drawable, i);
    return i;
  }

  /**
   * Clears the acted flag on every unit, allies and enemies alike, which starts a new round.
   */
  private void clearFlags() {
    for (int i = 0; i < this.units.size(); i++) {
      ((Unit) this.units.elementAt(i)).acted = false;
    }
  }

  /**
   * Dead enemies count as having acted, and with no enemies the result is true.
   */
  private boolean allEnemiesActed() {
    for (int i = 0; i < this.enemyCount; i++) {
      Unit unit = (Unit) this.units.elementAt(this.allyCount + i);
      if ((!unit.dead) && (!unit.acted)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Dead allies count as having acted, and with no allies the result is true.
   */
  private boolean allAlliesActed() {
    for (int i = 0; i < this.allyCount; i++) {
      Unit unit = (Unit) this.units.elementAt(i);
      if ((!unit.dead) && (!unit.acted)) {
        return false;
      }
    }
    return true;
  }

  /**
   * count is the number of paints to shake for, and must be at least 1. type is 0 for vertical,
   * anything else for horizontal.
   */
  public void shake(int count, int type) {
    // Only the latest call counts: it replaces both the count and the direction, while shakeTick
    // carries on from where it was.
    this.shaking = true;
    this.shakeCount = count;
    this.shakeType = type;
  }

  /**
   * Called from paint, so a shake lasts count paints. Since 1 + |nextInt()%2| is 1 or 2, odd ticks
   * push the offset 1 or 2 pixels one way and even ticks the other way. On the last count both
   * offsets return to the origin and the tick resets.
   */
  private void updateShake(Graphics graphics) {
    if (!this.shaking) {
      return;
    }
    this.shakeTick += 1;
    if (this.shakeType == 0) {
      //上下晃动
      if (this.shakeTick % 2 == 0) {
        shakeOffsetY = (shakeOriginY - (1 + Math.abs(this.random.nextInt() % 2)));
      } else {
        shakeOffsetY = (shakeOriginY + (1 + Math.abs(this.random.nextInt() % 2)));
      }

    } else {
      //左右晃动
      if (this.shakeTick % 2 == 0) {
        shakeOffsetX = (shakeOriginX - (1 + Math.abs(this.random.nextInt() % 2)));
      } else {
        shakeOffsetX = (shakeOriginX + (1 + Math.abs(this.random.nextInt() % 2)));
      }
    }
    this.shakeCount -= 1;
    if (this.shakeCount == 0) {
      shakeOffsetX = shakeOriginX;
      shakeOffsetY = shakeOriginY;
      this.shakeTick = 0;
      this.shaking = false;
    }
  }

  /**
   * Clears the screen to black, advances the shake, then draws the stage and the sorted sprites,
   * followed by the panel and markers for the current state; a modal notice is drawn last, over
   * everything else.
   */
  public void paint(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameCanvas.screenWidth,
        GameCanvas.screenHeight);
    updateShake(graphics);
    graphics.setClip(0, 0, GameCanvas.screenWidth,
        GameCanvas.screenHeight);

    //画背景
    if ((this.state != 4) && (this.state != 9)) {
      graphics.setColor(0);
    } else {
      graphics.setColor(16777215);
    }
    graphics.drawImage(this.stageImage, 0, shakeOriginY, 0);
    //画人与敌人
    for (int i = 0; i < this.drawables.size(); i++) {
      Sprite drawable = (Sprite) this.drawables.elementAt(i);
      drawable.paint(graphics);
    }
    switch (this.state) {
      case 0:
        drawStatusPanel(graphics, 0);
        // The arrow is centred on the unit's x and sits 50 pixels plus its own height above the
        // unit's y, shifted by the shake offsets.
        graphics.drawImage(this.arrowImages[0],
            this.activeUnit.x -
                         this.arrowImages[0].getWidth() / 2 +
                         shakeOffsetX,
            this.activeUnit.y - 50 -
            this.arrowImages[0].getHeight() +
            shakeOffsetY, 0);
        break;
      case 1:
        drawStatusPanel(graphics, 0);
        drawMenuButtons(graphics, (GameCanvas.screenWidth - 84) / 2, GameCanvas.screenHeight / 2 - 41);
        break;
      case 2:
        drawStatusPanel(graphics, 1);
        // Enemy targets get arrow 1 to their upper right, while ally targets get arrow 0 above
        // them as in state 0; area actions mark every unit in targets.
        if (this.targetSide == 0) {
          if (this.activeUnit.targetMode == 1) {
            graphics.drawImage(this.arrowImages[1], this.targetUnit.x + 25 + shakeOffsetX,
                this.targetUnit.y - 25 + shakeOffsetY, 0);
          } else {
            for (int j = 0; j < this.activeUnit.targets.size(); j++) {
              Unit unit = (Unit) this.activeUnit.targets.elementAt(j);
              graphics.drawImage(this.arrowImages[1], unit.x + 25 + shakeOffsetX, unit.y - 25 + shakeOffsetY, 0);
            }
          }

        } else if (this.activeUnit.targetMode == 1) {
          graphics.drawImage(this.arrowImages[0], this.targetUnit.x -
                                                  this.arrowImages[0].getWidth() / 2 + shakeOffsetX,
              this.targetUnit.y - 50 -
              this.arrowImages[0].getHeight() + shakeOffsetY,
              0);

        } else
          for (int j = 0; j < this.activeUnit.targets.size(); j++) {
            Unit unit = (Unit) this.activeUnit.targets.elementAt(j);
            graphics.drawImage(this.arrowImages[0], unit.x -
                                                    this.arrowImages[0].getWidth() / 2 + shakeOffsetX,
                unit.y - 50 -
                this.arrowImages[0].getHeight() + shakeOffsetY,
                0);
          }
        break;
      case 3:
      case 4:
      case 8:
      case 9:
        if (this.activeUnit.actionType == 1) {
          for (int j = 0; j < this.drawables.size(); j++) {
            Sprite drawable = (Sprite) this.drawables.elementAt(j);
            drawable.paint(graphics);
          }
          drawStatusPanel(graphics, 1);
        } else {
          drawStatusPanel(graphics, 1);
        }
        break;
      case 5:
      case 6:
        drawStatusPanel(graphics, 0);
        break;
      case 7:
        drawStatusPanel(graphics, 1);
        break;
      case 10:
        // The reward page is drawn first, and the status panel is then painted over it.
        drawTextBox(graphics);
        drawStatusPanel(graphics, 0);
        break;
      case 11:
      case 14:
        drawStatusPanel(graphics, 0);
        drawSkillList(graphics);
        break;
      case 12:
      case 15:
        drawStatusPanel(graphics, 0);
        drawItemList(graphics);
        break;
      case 13:
        drawStatusPanel(graphics, 0);
        drawItemMenu(graphics);
        break;
      default:
        break;
    }
    if (this.messagePending) {
      drawNotice(graphics);
    }
  }

  /**
   * Shop panel: three rows starting at scrollIndex, with the row equal to listIndex highlighted
   * and each showing the item name and the owned count. The scroll bar gets at least 3 as its
   * total, so short lists draw as full. The description and the current money are drawn below.
   */
  private void drawItemMenu(Graphics graphics) {
    drawPanelBorder(graphics, this.itemPanel);
    for (int i = 0; i < this.cellOffsets.length; i++) {
      GameCanvas.drawSelectButton(
          graphics,
          this.itemPanel[0] + this.cellOffsets[i][0],
          this.itemPanel[1] + this.cellOffsets[i][1],
          this.cellSize[0], this.cellSize[1],
          this.listIndex == i + this.scrollIndex);
      // Rows past the end of the list are drawn as empty buttons.
      if (this.scrollIndex + i < this.listItems.size()) {
        Item item =
            (Item) this.listItems.elementAt(this.scrollIndex + i);
        graphics.setColor(16777215);
        // (24 - lineHeight)/2 + 2 centres the text in the 24-pixel row and then lowers it by 2
        // pixels.
        graphics.drawString(
            new StringBuffer().append(item.name)
                              .append("x")
                              .append(countOwned(item))
                              .toString(),
            this.itemPanel[0] +
            this.cellOffsets[i][0] + 6,
            this.itemPanel[1] +
            this.cellOffsets[i][1] + (this.cellSize[1] - GameCanvas.lineHeight) / 2 +
            2, 0);
      }
    }
    this.canvas.drawScrollBar(graphics,
        this.itemPanel[0] +
        this.scrollBarBounds[0],
        this.itemPanel[1] +
        this.scrollBarBounds[1], this.scrollBarBounds[2], this.scrollBarBounds[3], this.listIndex, this.listItems.size() > 3 ? this.listItems.size() : 3,
        this.visibleRows, this.scrollIndex);
    this.canvas.drawFramedPanel(graphics, this.itemPanel[0],
        this.itemPanel[1], this.descriptionBox);
    for (int k = 0; k < this.wrappedLines.size(); k++) {
      String text = (String) this.wrappedLines.elementAt(k);
      graphics.setColor(16777215);
      graphics.drawString(text, this.itemPanel[0] +
                                this.descriptionBox[0] + 4,
          this.itemPanel[1] +
          this.descriptionBox[1] + 3 + k *
                                      GameCanvas.lineHeight,
          0);
    }
    graphics.setColor(16777215);
    graphics.drawString(
        new StringBuffer().append("\u91d1\u94b1\uff1a")
                          .append(Unit.money)
                          .toString(),
        this.itemPanel[0] +
        this.descriptionBox[0],
        this.itemPanel[1] +
        this.descriptionBox[1] + this.descriptionBox[3], 0);
    // The corner icon is placed from skillPanel, which holds the same rectangle as itemPanel.
    GameCanvas.drawImageClipped(graphics,
        this.canvas.selectIcon,
        20,
        0, 20, 19, 0, this.skillPanel[0] + this.skillPanel[2] - 20,
        this.skillPanel[1] + this.skillPanel[3] - 19, 0);
  }

  /**
   * Matches by name rather than by identity and returns the count of the first matching slot, or 0
   * when there is none.
   */
  private int countOwned(Item item) {
    for (int i = 0; i < this.canvas.inventory.slots.size(); i++) {
      Slot slot = (Slot) this.canvas.inventory.slots.elementAt(i);
      if (slot.item.name.equals(item.name)) {
        return slot.count;
      }
    }
    return 0;
  }

  /**
   * Shop input in state 13, scrolling like the other lists. Confirm buys one of the selected item
   * when Unit.money covers its price, so money 100 and price 30 leave 70; otherwise a modal notice
   * opens and nothing changes.
   */
  private void handleBuyInput() {
    if (GameCanvas.isKeyJustPressed(2048)) {
      if (this.listIndex > 0) {
        this.listIndex -= 1;
      }
      this.selectedItem =
          ((Item) this.listItems.elementAt(this.listIndex));
      wrapLines(this.selectedItem.description, this.listBox[2]);
      if ((this.listIndex <= this.listItems.size() - 1 - 2) &&
          (this.scrollIndex > 0)) {
        this.scrollIndex -= 1;
      }

    }

    if (GameCanvas.isKeyJustPressed(4096)) {
      if (this.listIndex < this.listItems.size() - 1) {
        this.listIndex += 1;
      }
      this.selectedItem =
          ((Item) this.listItems.elementAt(this.listIndex));
      wrapLines(this.selectedItem.description, this.listBox[2]);
      if ((this.listIndex >= 2) &&
          (this.scrollIndex < this.listItems.size() - 3)) {
        this.scrollIndex += 1;
      }
    }

    if (GameCanvas.isKeyJustPressed(32768)) {
      if (Unit.money >= this.selectedItem.price) {
        Unit.money -= this.selectedItem.price;
        this.canvas.inventory.add(this.selectedItem);
      } else {
        showNotice("\u94b1\u4e0d\u591f", 0, true);
      }
    }

    if (GameCanvas.isKeyJustPressed(524288))
      this.state = 1;
  }

  /**
   * Owned-slot panel. With an empty list, empty buttons, the scroll bar and a placeholder message
   * take the place of the rows and the description.
   */
  private void drawItemList(Graphics graphics) {
    drawPanelBorder(graphics, this.skillPanel);
    if (this.listItems.size() > 0) {
      for (int i = 0; i < this.cellOffsets.length; i++) {
        GameCanvas.drawSelectButton(
            graphics,
            this.skillPanel[0] +
            this.cellOffsets[i][0],
            this.skillPanel[1] + this.cellOffsets[i][1],
            this.cellSize[0], this.cellSize[1],
            this.listIndex == i + this.scrollIndex);
        if (this.scrollIndex + i < this.listItems.size()) {
          Slot slot =
              (Slot) this.listItems.elementAt(this.scrollIndex + i);
          graphics.setColor(16777215);
          graphics.drawString(
              new StringBuffer().append(slot.item.name)
                                .append("x")
                                .append(slot.count)
                                .toString(),
              this.skillPanel[0] +
              this.cellOffsets[i][0] + 6,
              this.skillPanel[1] +
              this.cellOffsets[i][1] + (this.cellSize[1] - GameCanvas.lineHeight) / 2 +
              2, 0);
        }
      }
      this.canvas.drawScrollBar(graphics,
          this.skillPanel[0] +
          this.scrollBarBounds[0],
          this.skillPanel[1] +
          this.scrollBarBounds[1], this.scrollBarBounds[2], this.scrollBarBounds[3], this.listIndex, this.listItems.size() > 3 ? this.listItems.size() : 3,
          this.visibleRows, this.scrollIndex);

      this.canvas.drawFramedPanel(graphics,
          this.skillPanel[0],
          this.skillPanel[1], this.listBox);
      for (int j = 0; j < this.wrappedLines.size(); j++) {
        String text = (String) this.wrappedLines.elementAt(j);
        graphics.setColor(16777215);
        graphics.drawString(text,
            this.skillPanel[0] +
            this.listBox[0] + 4,
            this.skillPanel[1] +
            this.listBox[1] + 3 + j *
                                 GameCanvas.lineHeight,
            0);
      }
    } else {
      for (int i = 0; i < this.cellOffsets.length; i++) {
        GameCanvas.drawSelectButton(
            graphics,
            this.skillPanel[0] +
            this.cellOffsets[i][0],
            this.skillPanel[1] + this.cellOffsets[i][1],
            this.cellSize[0], this.cellSize[1],
            this.listIndex == i + this.scrollIndex);
      }
      this.canvas.drawScrollBar(graphics,
          this.skillPanel[0] +
          this.scrollBarBounds[0],
          this.skillPanel[1] +
          this.scrollBarBounds[1], this.scrollBarBounds[2], this.scrollBarBounds[3], this.listIndex, this.listItems.size() > 3 ? this.listItems.size() : 3, this.visibleRows, this.scrollIndex);

      this.canvas.drawFramedPanel(graphics,
          this.skillPanel[0],
          this.skillPanel[1], this.listBox);
      graphics.setColor(16777215);
      graphics.drawString("\u65e0\u9053\u5177",
          this.skillPanel[0] +
          this.listBox[0] + 5,
          this.skillPanel[1] +
          this.listBox[1] + 3, 0);
    }

    GameCanvas.drawImageClipped(
        graphics,
        this.canvas.selectIcon,
        20,
        0,
        20, 19, 0, this.skillPanel[0] + this.skillPanel[2] - 20,
        this.skillPanel[1] + this.skillPanel[3] - 19, 0);
  }

  /**
   * Skill list panel. Unlike the two item panels, its scroll bar receives the raw list size.
   */
  private void drawSkillList(Graphics graphics) {
    drawPanelBorder(graphics, this.skillPanel);

    for (int i = 0; i < this.cellOffsets.length; i++) {
      GameCanvas.drawSelectButton(
          graphics,
          this.skillPanel[0] +
          this.cellOffsets[i][0],
          this.skillPanel[1] + this.cellOffsets[i][1],
          this.cellSize[0], this.cellSize[1],
          this.listIndex == i + this.scrollIndex);

      if (this.scrollIndex + i < this.listItems.size()) {
        AttackData skill =
            (AttackData) this.listItems.elementAt(this.scrollIndex + i);
        graphics.setColor(16777215);
        graphics.drawString(
            skill.name,
            this.skillPanel[0] +
            this.cellOffsets[i][0] + 6,
            this.skillPanel[1] +
            this.cellOffsets[i][1] + (this.cellSize[1] - GameCanvas.lineHeight) / 2 +
            2, 0);
      }
    }
    this.canvas.drawScrollBar(graphics,
        this.skillPanel[0] +
        this.scrollBarBounds[0],
        this.skillPanel[1] +
        this.scrollBarBounds[1], this.scrollBarBounds[2], this.scrollBarBounds[3], this.listIndex, this.listItems.size(), this.visibleRows, this.scrollIndex);

    this.canvas.drawFramedPanel(graphics,
        this.skillPanel[0],
        this.skillPanel[1], this.listBox);
    for (int j = 0; j < this.wrappedLines.size(); j++) {
      String text = (String) this.wrappedLines.elementAt(j);
      graphics.setColor(16777215);
      graphics.drawString(text,
          this.skillPanel[0] +
          this.listBox[0] + 4,
          this.skillPanel[1] +
          this.listBox[1] + 3 + j *
                               GameCanvas.lineHeight,
          0);
    }
    GameCanvas.drawImageClipped(
        graphics,
        this.canvas.selectIcon,
        20,
        0,
        20, 19, 0, this.skillPanel[0] + this.skillPanel[2] - 20,
        this.skillPanel[1] + this.skillPanel[3] - 19, 0);
  }

  /**
   * Skill list input for states 11 and 14, scrolling like the item lists and showing each skill's
   * description with its mana cost. State 11 requires mp of at least mpCost, and any other state
   * requires rage of 100 or more. On success the skill is set and targeting is prepared as for the
   * plain attack before moving to state 2; otherwise a modal notice opens and the state stays.
   */
  private void handleSkillMenu() {
    if (GameCanvas.isKeyJustPressed(2048)) {
      if (this.listIndex > 0) {
        this.listIndex -= 1;
      }
      this.selectedSkill =
          ((AttackData) this.listItems.elementAt(this.listIndex));
      wrapLines(new StringBuffer().append(this.selectedSkill.description)
                                  .append("|\u6cd5\u529b\u6d88\u8017:")
                                  .append(this.selectedSkill.mpCost)
                                  .toString(),
          this.listBox[2]);
      if ((this.listIndex <= this.listItems.size() - 1 - 2) &&
          (this.scrollIndex > 0)) {
        this.scrollIndex -= 1;
      }
    }

    if (GameCanvas.isKeyJustPressed(4096)) {
      if (this.listIndex < this.listItems.size() - 1) {
        this.listIndex += 1;
      }
      this.selectedSkill =
          ((AttackData) this.listItems.elementAt(this.listIndex));
      wrapLines(new StringBuffer().append(this.selectedSkill.description)
                                  .append("|\u6cd5\u529b\u6d88\u8017:")
                                  .append(this.selectedSkill.mpCost)
                                  .toString(),
          this.listBox[2]);
      if ((this.listIndex >= 2) &&
          (this.scrollIndex < this.listItems.size() - 3)) {
        this.scrollIndex += 1;
      }

    }

    if (this.state == 11) {
      // normal skills cost mana
      if (GameCanvas.isKeyJustPressed(32768)) {
        // Mana is checked here and spent when the target is confirmed.
        if (this.activeUnit.stats.mp >= this.selectedSkill.mpCost) {
          this.activeUnit.skill = this.selectedSkill;
          if (!this.selectedSkill.passive) {
            this.activeUnit.anim = new TimedAnim(this.selectedSkill.animCode, 1);
          }

          if (this.selectedSkill.available) {
            this.targetSide = 0;
            if (!this.selectedSkill.keepOnDeath) {
              this.activeUnit.targetMode = 1;
              this.activeUnit.actionType = 1;
              this.enemyCursor = -1;
              do {
                this.enemyCursor += 1;
                if (this.enemyCursor == this.enemyCount) {
                  this.enemyCursor = 0;
                }
                this.targetUnit =
                    ((Unit) this.units.elementAt(this.allyCount + this.enemyCursor));
              } while (this.targetUnit.dead);
              this.state = 2;
            } else {
              this.activeUnit.targetMode = 3;
              this.activeUnit.actionType = 1;
              int i = 0;
              while (i < this.enemyCount) {
                Unit unit = (Unit) this.units.elementAt(this.allyCount + i);
                if (!unit.dead) {
                  this.activeUnit.addTarget(unit);
                }
                i++;
              }

              this.enemyCursor = -1;
              do {
                this.enemyCursor += 1;
                if (this.enemyCursor == this.enemyCount) {
                  this.enemyCursor = 0;
                }
                this.targetUnit =
                    ((Unit) this.units.elementAt(this.allyCount + this.enemyCursor));
              } while (this.targetUnit.dead);
              this.state = 2;
            }
          } else {
            this.targetSide = 1;
            if (!this.selectedSkill.keepOnDeath) {
              this.activeUnit.targetMode = 1;
              this.activeUnit.actionType = 1;
              this.enemyCursor = -1;
              do {
                this.enemyCursor += 1;
                if (this.enemyCursor == this.allyCount) {
                  this.enemyCursor = 0;
                }
                this.targetUnit = ((Unit) this.units.elementAt(this.enemyCursor));
              } while (this.targetUnit.dead);
              this.state = 2;
            } else {
              this.activeUnit.targetMode = 3;
              this.activeUnit.actionType = 1;
              int i = 0;
              while (i < this.allyCount) {
                Unit unit = (Unit) this.units.elementAt(i);
                if (!unit.dead) {
                  this.activeUnit.addTarget(unit);
                }
                i++;
              }

              this.targetUnit = ((Unit) this.units.elementAt(0));
              this.state = 2;
            }
          }
        } else {
          showNotice("\u6cd5\u529b\u4e0d\u8db3", 0, true);
        }
      }
    } else if (GameCanvas.isKeyJustPressed(32768)) {
      // special skills need full rage
      if (this.activeUnit.stats.rage >= 100) {
        this.activeUnit.skill = this.selectedSkill;
        // On this path the TimedAnim is created whether or not the skill is passive, unlike the
        // mana path.
        this.activeUnit.anim = new TimedAnim(this.selectedSkill.animCode, 1);
        if (this.selectedSkill.available) {
          this.targetSide = 0;
          if (!this.selectedSkill.keepOnDeath) {
            this.activeUnit.targetMode = 1;
            this.activeUnit.actionType = 1;
            this.enemyCursor = -1;
            do {
              this.enemyCursor += 1;
              if (this.enemyCursor == this.enemyCount) {
                this.enemyCursor = 0;
              }
              this.targetUnit =
                  ((Unit) this.units.elementAt(this.allyCount + this.enemyCursor));
            } while (this.targetUnit.dead);
            this.state = 2;
          } else {
            this.activeUnit.targetMode = 3;
            this.activeUnit.actionType = 1;
            int i = 0;
            while (i < this.enemyCount) {
              Unit unit = (Unit) this.units.elementAt(this.allyCount + i);
              if (!unit.dead) {
                this.activeUnit.addTarget(unit);
              }
              i++;
            }

            this.enemyCursor = -1;
            do {
              this.enemyCursor += 1;
              if (this.enemyCursor == this.enemyCount) {
                this.enemyCursor = 0;
              }
              this.targetUnit =
                  ((Unit) this.units.elementAt(this.allyCount + this.enemyCursor));
            } while (this.targetUnit.dead);
            this.state = 2;
          }
        } else {
          this.targetSide = 1;
          if (!this.selectedSkill.keepOnDeath) {
            this.activeUnit.targetMode = 1;
            this.activeUnit.actionType = 1;
            this.enemyCursor = -1;
            do {
              this.enemyCursor += 1;
              if (this.enemyCursor == this.allyCount) {
                this.enemyCursor = 0;
              }
              this.targetUnit = ((Unit) this.units.elementAt(this.enemyCursor));
            } while (this.targetUnit.dead);
            this.state = 2;
          } else {
            this.activeUnit.targetMode = 3;
            this.activeUnit.actionType = 1;
            int i = 0;
            while (i < this.allyCount) {
              Unit unit = (Unit) this.units.elementAt(i);
              if (!unit.dead) {
                this.activeUnit.addTarget(unit);
              }
              i++;
            }

            this.targetUnit = ((Unit) this.units.elementAt(0));
            this.state = 2;
          }
        }
      } else {
        showNotice("\u6012\u6c14\u4e0d\u8db3", 0, true);
      }
    }

    if (GameCanvas.isKeyJustPressed(524288))
      this.state = 1;
  }

  /**
   * Three filled round rectangles, each inset 1 pixel from the one before, leave two 1-pixel rings
   * around the inner fill.
   */
  private void drawPanelBorder(Graphics graphics, int[] bounds) {
    graphics.setColor(1900544);
    graphics.fillRoundRect(bounds[0], bounds[1],
        bounds[2], bounds[3], 5, 5);

    graphics.setColor(16630608);
    graphics.fillRoundRect(bounds[0] + 1,
        bounds[1] + 1,
        bounds[2] - 2,
        bounds[3] - 2, 5, 5);

    graphics.setColor(7413009);
    graphics.fillRoundRect(bounds[0] + 2,
        bounds[1] + 2,
        bounds[2] - 4,
        bounds[3] - 4, 5, 5);
  }

  /**
   * Fills the rectangle, tiles 15-pixel edge pieces from 7 pixels in along each side, then draws
   * the four corners last so they cover the tile ends. The tile count is the side length divided
   * by 15: a 70-high panel gets 4 tiles per side, reaching to y+67.
   */
  private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
    graphics.setColor(7413009);
    graphics.fillRoundRect(x, y, w, h, 5, 5);
    int cols = w / 15;
    int rows = h / 15;
    for (int i = 0; i < cols; i++) {
      GameCanvas.drawImageRegion(graphics,
          GameCanvas.frameImage,
          15, 0, 15, 15, 0, x + 7 + i * 15, y, 0);

      GameCanvas.drawImageRegion(graphics,
          GameCanvas.frameImage,
          15, 0, 15, 15, 1, x + 7 + i * 15, y + h - 15, 0);
    }

    for (int i = 0; i < rows; i++) {
      GameCanvas.drawImageRegion(graphics,
          GameCanvas.frameImage,
          15, 0, 15, 15, 4, x, y + 7 + i * 15, 0);

      GameCanvas.drawImageRegion(graphics,
          GameCanvas.frameImage,
          15, 0, 15, 15, 5, x + w - 15,
          y + 7 + i * 15, 0);
    }

    GameCanvas.drawImageRegion(graphics, GameCanvas.frameImage,
        0, 0, 15, 15, 0, x, y, 0);
    GameCanvas.drawImageRegion(graphics, GameCanvas.frameImage,
        0, 0, 15, 15, 2, x + w - 15, y, 0);
    GameCanvas.drawImageRegion(graphics, GameCanvas.frameImage,
        0, 0, 15, 15, 1, x, y + h - 15, 0);
    GameCanvas.drawImageRegion(graphics, GameCanvas.frameImage,
        0, 0, 15, 15, 3, x + w - 15, y + h - 15, 0);
  }

  /**
   * Mode 0 shows the active unit and mode 1 the target. Each bar draws its empty frame from the
   * top row of hudImage, then a fill cut from the row at y 12 for hp or y 24 for mp, with a width
   * of barSize[0] times current over maximum, and the number is centred assuming 10 pixels per
   * digit. Allies use base plus bonus as the maximum, while enemies show only hp against baseHp.
   */
  private void drawStatusPanel(Graphics graphics, int mode) {
    // Both offsets are 0, so positions come straight from nameTextPos and barPositions.
    int statusBarPos_nameTextPos = 0;
    int barOffsetY = 0;
    drawFrame(graphics, this.statusBarPos[0], this.statusBarPos[1],
        GameCanvas.screenWidth, 70);
    if (mode == 0) {
      graphics.setColor(16695888);
      graphics.drawString(
          unitName(this.activeUnit),
          this.nameTextPos[0] +
          statusBarPos_nameTextPos,
          this.nameTextPos[1] + barOffsetY, 0);

      for (int i = 0; i < this.barPositions.length; i++) {
        GameCanvas.drawImageClipped(
            graphics,
            this.hudImage, 0, 0, this.barSize[0],
            this.barSize[1], 0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

        if (this.activeUnit.team == 0) {
          if (i == 0) {
            // With hp 37 of a maximum of 100, the fill is 90*37/100 = 33 pixels after integer
            // division, and the two digits start (90-20)/2 = 35 pixels in.
            GameCanvas.drawImageClipped(
                graphics,
                this.hudImage, 0, 12, this.barSize[0] * this.activeUnit.stats.hp / (this.activeUnit.stats.baseHp + this.activeUnit.stats.getHpBonus()),
                this.barSize[1],
                0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

            GameCanvas.drawNumber(graphics,
                this.barPositions[i][0] +
                (this.barSize[0] - String.valueOf(this.activeUnit.stats.hp).length() * 10) / 2 +
                statusBarPos_nameTextPos,
                this.barPositions[i][1] +
                (this.barSize[1] - 12) / 2 + barOffsetY,
                this.activeUnit.stats.hp, -1);

          } else if (i == 1) {
            GameCanvas.drawImageClipped(
                graphics,
                this.hudImage, 0, 24, this.barSize[0] * this.activeUnit.stats.mp / (this.activeUnit.stats.baseMp + this.activeUnit.stats.getMpBonus()),
                this.barSize[1],
                0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

            GameCanvas.drawNumber(graphics,
                this.barPositions[i][0] +
                (this.barSize[0] - String.valueOf(this.activeUnit.stats.mp).length() * 10) / 2 +
                statusBarPos_nameTextPos,
                this.barPositions[i][1] +
                (this.barSize[1] - 12) / 2 + barOffsetY,
                this.activeUnit.stats.mp, -1);

          } else if (i == 2) {
            GameCanvas.drawImageClipped(
                graphics,
                this.hudImage, 0, 24, this.barSize[0] * this.activeUnit.stats.rage / this.activeUnit.stats.maxRage,
                this.barSize[1],
                0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

            GameCanvas.drawNumber(graphics,
                this.barPositions[i][0] +
                (this.barSize[0] -
                 String.valueOf(this.activeUnit.stats.rage)
                       .length() *
                 10) /
                2 + statusBarPos_nameTextPos,
                this.barPositions[i][1] +
                (this.barSize[1] - 12) / 2 + barOffsetY,
                this.activeUnit.stats.rage, -1);
          }
        } else if (i == 0) {
          GameCanvas.drawImageClipped(
              graphics,
              this.hudImage, 0, 12, this.barSize[0] * this.activeUnit.stats.hp / this.activeUnit.stats.baseHp,
              this.barSize[1],
              0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

          GameCanvas.drawNumber(graphics,
              this.barPositions[i][0] +
              (this.barSize[0] - String.valueOf(this.activeUnit.stats.hp).length() * 10) / 2 +
              statusBarPos_nameTextPos,
              this.barPositions[i][1] +
              (this.barSize[1] - 12) / 2 + barOffsetY,
              this.activeUnit.stats.hp, -1);
        }

      }

      // The portrait is drawn only for an allied active unit.
      if (this.activeUnit.team == 0) {
        drawPortrait(graphics, this.activeUnit,
            statusBarPos_nameTextPos + 10,
            barOffsetY + 25);
      }
    } else {
      graphics.setColor(16695888);
      graphics.drawString(
          unitName(this.targetUnit),
          this.nameTextPos[0] +
          statusBarPos_nameTextPos,
          this.nameTextPos[1] + barOffsetY, 0);

      // When an ally acts, an allied target shows hp and mp with its portrait, while an enemy
      // target shows only hp against baseHp.
      if (this.activeUnit.team == 0) {
        for (int i = 0; i < this.barPositions.length; i++) {
          GameCanvas.drawImageClipped(
              graphics,
              this.hudImage, 0, 0, this.barSize[0],
              this.barSize[1], 0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

          if (this.targetSide == 1) {
            if (i == 0) {
              GameCanvas.drawImageClipped(
                  graphics,
                  this.hudImage, 0, 12, this.barSize[0] * this.targetUnit.stats.hp / (this.targetUnit.stats.baseHp + this.targetUnit.stats.getHpBonus()),
                  this.barSize[1],
                  0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

              GameCanvas.drawNumber(graphics,
                  this.barPositions[i][0] +
                  (this.barSize[0] - String.valueOf(this.targetUnit.stats.hp).length() * 10) / 2 +
                  statusBarPos_nameTextPos,
                  this.barPositions[i][1] +
                  (this.barSize[1] - 12) / 2 + barOffsetY,
                  this.targetUnit.stats.hp, -1);
            } else if (i == 1) {
              GameCanvas.drawImageClipped(
                  graphics,
                  this.hudImage, 0, 24, this.barSize[0] * this.targetUnit.stats.mp / (this.targetUnit.stats.baseMp + this.targetUnit.stats.getMpBonus()),
                  this.barSize[1],
                  0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

              GameCanvas.drawNumber(graphics,
                  this.barPositions[i][0] +
                  (this.barSize[0] -
                   String.valueOf(this.targetUnit.stats.mp)
                         .length() * 10) /
                  2 +
                  statusBarPos_nameTextPos,
                  this.barPositions[i][1] +
                  (this.barSize[1] - 12) / 2 + barOffsetY,
                  this.targetUnit.stats.mp, -1);
            } else if (i == 2) {
              GameCanvas.drawImageClipped(
                  graphics,
                  this.hudImage, 0, 24, this.barSize[0] * this.targetUnit.stats.rage / this.activeUnit.stats.maxRage,
                  this.barSize[1],
                  0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

              GameCanvas.drawNumber(graphics,
                  this.barPositions[i][0] +
                  (this.barSize[0] -
                   String.valueOf(this.targetUnit.stats.rage)
                         .length() * 10) /
                  2 +
                  statusBarPos_nameTextPos,
                  this.barPositions[i][1] +
                  (this.barSize[1] - 12) / 2 + barOffsetY,
                  this.targetUnit.stats.rage, -1);
            }
          } else if (i == 0) {
            GameCanvas.drawImageClipped(
                graphics,
                this.hudImage, 0, 12, this.barSize[0] * this.targetUnit.stats.hp / this.targetUnit.stats.baseHp,
                this.barSize[1],
                0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

            GameCanvas.drawNumber(graphics,
                this.barPositions[i][0] +
                (this.barSize[0] - String.valueOf(this.targetUnit.stats.hp).length() * 10) / 2 +
                statusBarPos_nameTextPos,
                this.barPositions[i][1] +
                (this.barSize[1] - 12) / 2 + barOffsetY,
                this.targetUnit.stats.hp, -1);
          }
        }

        if (this.targetSide == 1) {
          drawPortrait(graphics, this.targetUnit,
              statusBarPos_nameTextPos + 10,
              barOffsetY + 25);
        }
      } else {
        // When an enemy acts its target is an ally, so hp and mp against base plus bonus and the
        // portrait are shown.
        graphics.setColor(16695888);
        graphics.drawString(
            unitName(this.targetUnit),
            this.nameTextPos[0] +
            statusBarPos_nameTextPos,
            this.nameTextPos[1] + barOffsetY, 0);

        for (int i = 0; i < this.barPositions.length; i++) {
          GameCanvas.drawImageClipped(
              graphics,
              this.hudImage, 0, 0, this.barSize[0],
              this.barSize[1], 0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

          if (i == 0) {
            GameCanvas.drawImageClipped(
                graphics,
                this.hudImage, 0, 12, this.barSize[0] * this.targetUnit.stats.hp / (this.targetUnit.stats.baseHp + this.targetUnit.stats.getHpBonus()),
                this.barSize[1],
                0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

            GameCanvas.drawNumber(graphics,
                this.barPositions[i][0] +
                (this.barSize[0] - String.valueOf(this.targetUnit.stats.hp).length() * 10) / 2 +
                statusBarPos_nameTextPos,
                this.barPositions[i][1] +
                (this.barSize[1] - 12) / 2 + barOffsetY,
                this.targetUnit.stats.hp, -1);
          } else if (i == 1) {
            GameCanvas.drawImageClipped(
                graphics,
                this.hudImage, 0, 24, this.barSize[0] * this.targetUnit.stats.mp / (this.targetUnit.stats.baseMp + this.targetUnit.stats.getMpBonus()),
                this.barSize[1],
                0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

            GameCanvas.drawNumber(graphics,
                this.barPositions[i][0] +
                (this.barSize[0] - String.valueOf(this.targetUnit.stats.mp).length() * 10) / 2 +
                statusBarPos_nameTextPos,
                this.barPositions[i][1] +
                (this.barSize[1] - 12) / 2 + barOffsetY,
                this.targetUnit.stats.mp, -1);
          } else if (i == 2) {
            GameCanvas.drawImageClipped(
                graphics,
                this.hudImage, 0, 24, this.barSize[0] * this.targetUnit.stats.rage / this.targetUnit.stats.maxRage,
                this.barSize[1],
                0, this.barPositions[i][0] + statusBarPos_nameTextPos, this.barPositions[i][1] + barOffsetY, 0);

            GameCanvas.drawNumber(graphics,
                this.barPositions[i][0] +
                (this.barSize[0] - String.valueOf(this.targetUnit.stats.rage).length() * 10) / 2 +
                statusBarPos_nameTextPos,
                this.barPositions[i][1] +
                (this.barSize[1] - 12) / 2 + barOffsetY,
                this.targetUnit.stats.rage, -1);
          }

        }

        drawPortrait(graphics, this.targetUnit,
            statusBarPos_nameTextPos + 10,
            barOffsetY + 25);
      }
    }
  }

  /**
   * On a 176-wide screen the portrait moves 20 pixels left and 15 down. Each portrait is a 68x89
   * cell in a horizontal strip, so portrait 2 starts at source x 136; it is drawn 14 pixels right
   * of and 14 pixels above the frame.
   */
  private void drawPortrait(Graphics graphics, Unit unit, int offsetX, int offsetY) {
    if (GameCanvas.screenWidth == 176) {
      offsetX -= 20;
      offsetY += 15;
    }
    graphics.drawImage(this.battleUi, offsetX,
        GameCanvas.screenHeight - 114 + offsetY, 0);
    GameCanvas.drawImageClipped(graphics, portraitImage, 68 * unit.portrait,
        0, 68, 89, 0, 0 + offsetX + 14,
        GameCanvas.screenHeight - 114 + offsetY - 14, 0);
  }

  private String unitName(Unit unit) {
    return unit.displayName;
  }

  /**
   * Builds an 84-pixel square from one 42-pixel piece drawn four times, which is why the caller
   * centres it with (screenWidth-84)/2. The selected icon gets a 26-pixel highlight behind it, and
   * icon i is cut from the strip at x 42+20i.
   */
  private void drawMenuButtons(Graphics graphics, int x, int y) {
    GameCanvas.drawImageClipped(graphics, this.panelImage, 0, 0, 42, 42, 0, x, y, 0);
    GameCanvas.drawImageRegion(graphics, this.panelImage, 0, 0, 42, 42, 2, x + 42, y, 0);
    GameCanvas.drawImageRegion(graphics, this.panelImage, 0, 0, 42, 42, 1, x, y + 42, 0);
    GameCanvas.drawImageRegion(graphics, this.panelImage, 0, 0, 42, 42, 3, x + 42, y + 42, 0);
    for (int i = 0; i < this.menuIconPositions.length; i++) {
      if (this.menuCursor == i) {
        GameCanvas.drawImageClipped(graphics, this.panelImage, 42, 15, 26, 26, 0,
            this.menuIconPositions[i][0] + x, this.menuIconPositions[i][1] + y, 0);
      }

      GameCanvas.drawImageClipped(graphics, this.panelImage, 42 + i * 20, 0, 20, 15, 0,
          this.menuIconPositions[i][0] + x + 3, this.menuIconPositions[i][1] + y + 5, 0);

    }

  }

  /**
   * Updates every effect once per frame, then removes those that have ended: type 0 effects when
   * their label reports expiry, and the others when their finished flag is set. Removal happens in
   * a second pass, so indices do not shift while effects are being updated.
   */
  private void removeFinishedEffects() {
    for (int i = 0; i < this.effects.size(); i++) {
      EffectSprite effectSprite = (EffectSprite) this.effects.elementAt(i);
      effectSprite.update();
      if (effectSprite.type == 0) {
        if (effectSprite.label.isExpired()) {
          this.removedEffects.addElement(effectSprite);
        }
      } else if (effectSprite.finished) {
        this.removedEffects.addElement(effectSprite);
      }
    }
    for (int i = 0; i < this.removedEffects.size(); i++) {
      int j = 0;
      while (j < this.effects.size()) {
        if (this.effects.elementAt(j) != this.removedEffects.elementAt(i)) {
          j++;
          continue;
        }
        EffectSprite effectSprite = (EffectSprite) this.effects.elementAt(j);
        if (effectSprite.type == 0) {
          // Type 0 effects also hand their text sprite back to SpriteCache when they are removed.
          SpriteCache.releaseSprite(effectSprite.text);
        }
        this.effects.removeElement(effectSprite);
        break;
      }
    }

    this.removedEffects.removeAllElements();
  }

  /**
   * Drops the image references, releases every unit and empties units, then asks for a garbage
   * collection. The static portrait image stays loaded. The screen cannot be painted afterwards,
   * because activeUnit and the arrow images are null.
   */
  public void release() {
    this.bgImage = null;
    this.skyImage = null;
    this.hudImage = null;
    this.panelImage = null;
    this.buttonImage = null;
    this.shangImage = null;
    this.battleUi = null;
    for (int i = 0; i < this.arrowImages.length; i++) {
      this.arrowImages[i] = null;
    }
    this.arrowImages = null;
    this.stageImage = null;
    bubbleImages = null;
    for (int i = 0; i < this.units.size(); i++) {
      ((Unit) this.units.elementAt(i)).release();
    }
    this.activeUnit = null;
    this.targetUnit = null;
    this.units.removeAllElements();
    System.gc();
  }

  /**
   * Marks every enemy dead, which makes checkBattleEnd report a victory, then builds the rewards
   * and enters state 10.
   */
  public void finishBattle() {
    for (int i = 0; i < this.enemyCount; i++) {
      Unit unit = (Unit) this.units.elementAt(this.allyCount + i);
      unit.dead = true;
    }
    if (checkBattleEnd() && (this.outcome == 0)) {
      showRewards();
      this.state = 10;
    }
  }
}
