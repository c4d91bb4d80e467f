/*
 * Runs a turn-based tactics game on one MIDP canvas. In title mode it shows the cover menu,
 * briefings, help and credits; in game mode it shows a scrolling tile map, menus, a shop, dialogs
 * and an animated combat scene. Control follows the screen byte as a state machine: key events and
 * the self-rescheduling run loop change it, and paint both draws and advances it, so the enemy
 * turn, unit walks and combat move one timed step per repaint. Units live in the shared unitData
 * records and are found through the tiles grid, which stores a unit index per map cell. moveMask
 * is a scratch grid reused by the range, targeting and path searches. init must run before
 * startGame, and startLevel must build tiles and unitData before any game-mode painting.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The canvas is also the Runnable of its own update loop. paint, tick, keyPressed, keyReleased,
 * setScreen and unloadImages all synchronize on it, so the key handlers and the game-mode advance
 * inside paint do not run at the same time.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  /**
   * mode picks one of the two top-level branches of paint: MODE_GAME draws the map screens and any
   * other value draws the title-mode screens. setScreen always puts it back to MODE_TITLE.
   */
  private static final byte MODE_GAME = 14;
  private static final byte MODE_TITLE = 15;

  /**
   * Values of screen. GAME_TITLE, GAME_BRIEFING, GAME_DEBRIEFING, GAME_LOADING, GAME_CREDITS and
   * GAME_HELP are drawn in title mode, the rest in game mode. GAME_QUIT serves only as a dialog
   * target that handleKeys turns into a return to the title. GAME_VICTORY and GAME_DEFEAT are
   * message and dialog targets that lead to the debriefing or to a restarted briefing.
   */
  private static final byte GAME_IDLE = 0;
  private static final byte GAME_ATTACK = 1;
  private static final byte GAME_MOVE = 2;
  private static final byte GAME_DEPLOY = 3;
  private static final byte GAME_COMMAND = 4;
  private static final byte GAME_SHOP = 5;
  private static final byte GAME_DIALOG = 6;
  private static final byte GAME_MESSAGE = 7;
  private static final byte GAME_ENEMY_TURN = 8;
  private static final byte GAME_MOVING = 9;
  private static final byte GAME_COMBAT = 10;
  private static final byte GAME_VICTORY = 11;
  private static final byte GAME_DEFEAT = 12;
  private static final byte GAME_TITLE = 16;
  private static final byte GAME_BRIEFING = 17;
  private static final byte GAME_DEBRIEFING = 18;
  private static final byte GAME_LOADING = 19;
  private static final byte GAME_CREDITS = 20;
  private static final byte GAME_HELP = 21;
  private static final byte GAME_QUIT = 22;
  private static final byte GAME_STRIKE = 23;

  public int frameCount;
  public static Image titleImage;
  /**
   * Set when fire is released during combat. drawCombat then skips the rest of the animation and
   * applies the damage at once; startCombat clears it.
   */
  public boolean cancelRequested;
  /**
   * drawNumberHud repaints the bottom panel only while this is set, and clears it. Cursor keys and
   * combat frames set it again.
   */
  public boolean hudDirty = true;
  // 42 records of 8 bytes: state, type, x, y, hp, fights, mobile, unused;
  // player units first, enemy units from offset 168
  public byte[] unitData = new byte[336];
  /**
   * One byte per map cell, row by row: 0..20 is a player unit and 21..41 an enemy unit, whose
   * record starts at index*8 in unitData. -1 is empty and -3 a blocker from the level code.
   * startLevel builds it, and walks, deployments and deaths keep it in step with the x and y
   * fields of unitData.
   */
  public byte[] tiles = null;
  /**
   * A shared scratch mask: 1 marks a free move tile and -2 a unit in attack range. pathToTarget
   * reuses it for distances.
   */
  public byte[] moveMask = null;
  /**
   * Union of the move ranges of the ready player units, built by tryBuy. GAME_DEPLOY highlights it
   * and accepts only cells holding 1.
   */
  public byte[] deployMask = null;
  /**
   * Tiles of the current walk, without the start tile. The first half holds x and the second half
   * y, both in walking order, so for n steps the destination sits at n-1 and 2n-1.
   */
  public byte[] pathTiles = null;
  public int mapWidth = 0;
  public int mapHeight = 0;
  /**
   * Option codes of the command menu rows, read at menuCursor below menuCount. Outside
   * GAME_COMMAND, drawCommandMenu overwrites entry 0 and menuCount, so every entry into
   * GAME_COMMAND rebuilds them through setMenuCount.
   */
  public byte[] menuOptions = new byte[3];
  public String[] menuItems;
  public int menuIndex;
  public int menuCount = 1;
  public int menuCursor = 0;
  public byte mode;
  /**
   * Current sub-state, one of the GAME_ constants. paint and handleKeys branch on it.
   */
  public byte screen;
  /**
   * dialogNoScreen is where the dialog's second option leads. nextScreen is the target of the
   * dialog's first option and of confirming a message box.
   */
  public byte dialogNoScreen = 0;
  public byte nextScreen = 0;
  /**
   * The screen that was active when the shop opened. Leaving the shop or finishing a deployment
   * returns there.
   */
  public byte shopReturnScreen = 0;
  /**
   * Cap on player units that tryBuy checks. startLevel sets it to 21, the number of player
   * records.
   */
  public int maxUnits = 0;
  public int playerUnitCount;
  public int enemyUnitCount;
  public boolean canBuy = false;
  public String messageText = null;
  public String dialogTitle = null;
  public String yesLabel;
  public String noLabel;
  /**
   * Sprite for each shop row, and so for each unit type. drawCombat also draws the player's
   * soldiers with it.
   */
  public static byte[] shopIcons = {18, 14, 15};
  /**
   * Price for each unit type, read at shopIndex. funds must reach it before the purchase dialog
   * opens, and the deployment subtracts it.
   */
  public static byte[] shopPrices = {20, 35, 40};
  /**
   * Grid that drawMap highlights wherever it is nonzero. It refers to moveMask or deployMask, or
   * is null when nothing is highlighted.
   */
  public static byte[] moveHighlight = null;
  public int shopIndex;
  public boolean shopDirty;
  public boolean messageShown;
  public boolean dialogDirty;
  public int dialogSelection;
  public boolean forceRedraw = false;
  public int funds;
  public int turn;
  public byte selectedUnit = 0;
  /**
   * Sub-step of the tile being walked, 0..3. Each 100 ms adds one, and at 4 the unit moves on a
   * tile. The unit is drawn stepCounter*5 pixels along moveDx and moveDy from its tile.
   */
  public static byte stepCounter;
  /**
   * Index in pathTiles of the last tile reached. startMoveAnimation starts it at -2 with
   * stepCounter 3, so the first tick only aims the unit at its first step while it still stands on
   * the start tile.
   */
  public static byte pathIndex;
  /**
   * Frame counter of the pause before an enemy-started fight. It starts at -1, and the fight
   * begins when the 100 ms steps bring it to 6.
   */
  public static int strikeStep;
  /**
   * Toggled every 100 ms of game clock in paint. While it is set, the selected unit is drawn one
   * pixel lower.
   */
  public static boolean blink;
  /**
   * Direction from the current path tile to the next, -1, 0 or 1 on each axis.
   */
  public int moveDx;
  public int moveDy;
  public long lastAnimTick = 0L;
  /**
   * Global unit indices of the current fight. Every startCombat call in this class passes the
   * player unit as attacker and the enemy unit as defender; counterAttack records which side
   * started.
   */
  public int attackerIndex;
  public int defenderIndex;
  // damage taken by the attacker and by the defender in the current combat
  public int attackerDamage;
  public int defenderDamage;
  /**
   * Soldier counts shown in the combat scene. They start at each unit's hp and drop by one per
   * explosion, while the hp in unitData changes only when the fight ends.
   */
  public byte attackerSoldiers;
  public byte defenderSoldiers;
  /**
   * True when the enemy started the fight. It selects which side fires first and which loses
   * soldiers first.
   */
  public boolean counterAttack;
  /**
   * Permutation of the ten soldier positions for each side. startCombat shuffles it for every
   * fight.
   */
  public static byte[] attackerOrder = new byte[10];
  public static byte[] defenderOrder = new byte[10];
  /**
   * Current phase of the combat animation, 0..4. combatTick counts the frames inside it.
   */
  public int combatPhase;
  public int combatTick;
  /**
   * Number of soldiers the phase just entered removes.
   */
  public int lastHit;
  /**
   * Frames per combat phase. Entries 2 and 3 are rewritten for every fight as three frames per
   * lost soldier, so the static array is shared state between fights.
   */
  public static int[] phaseDurations = {8, 8, 0, 0, 16};
  /**
   * Map cell from the level code's '9' entry. Enemy units with nothing to attack walk towards it,
   * and level 1 compares its row.
   */
  public int objectiveIndex;
  /**
   * Character code from the level code's 'F' entry. checkLevelEnd sets it to 82 or 66 on some
   * levels, and drawMap uses blocker sprite 117 only while it is 82.
   */
  public int objectiveFlag;
  /**
   * Target chosen by findBestMove. The enemy attacks it when its walk ends.
   */
  public int bestTargetUnit;
  /**
   * Stepped between 0 and 9 by up and down on the title screen.
   */
  public int scrollOffset = 0;
  /**
   * Set when a player unit ends a walk next to targets. The following end or attack command then
   * marks the unit as acted.
   */
  public boolean movedBeforeCommand = false;
  /**
   * Set when an enemy walks in order to attack, so its arrival starts combat with bestTargetUnit
   * instead of ending its action.
   */
  public boolean attackPending = false;
  /**
   * Defence multiplier for each terrain code, used in combat and in findBestMove. A unit's
   * strength is hp * attackModifier * cover + fights * 10000.
   */
  public static int[] terrainCover = {100, 120, 90, 150, 0, 200, 120};
  /**
   * Sprite rectangles in the in-game sheet, indexed by sprite number and filled by
   * SpriteUtil.fillFrames in init.
   */
  public static SpriteFrame[] frames;
  public static String fontChars = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz:;.-\ufffd!,'\ufffd!*#$?1234567890";
  public static Image ingameSprites;
  public static Image digitsImage;
  public int helpPage;
  public int scrollPos;
  public volatile Thread gameThread = null;
  /**
   * Game clock in milliseconds since startGame, advanced by updateClock. Every animation step, the
   * blink and the key throttle compare against it.
   */
  public static long elapsedMs = 0L;
  public static long startTime;
  /**
   * Game clock at the last setScreen. Briefing keys are ignored during the first second after it.
   */
  private long screenChangeTime;
  private TileMap map = new TileMap();
  public SmpImage level = null;
  public static long lastTickMs;
  /**
   * Images loaded by getImage, keyed by resource path. unloadImages drops the title-mode ones.
   */
  public Hashtable imageCache;
  public Random rng = new Random(System.currentTimeMillis());
  public int viewWidth = 128;
  public int viewHeight = 128;
  /**
   * Index into levelCodes. It also picks the level rules in checkLevelEnd and the briefing pages.
   */
  public int levelIndex = 0;
  /**
   * Top-left map tile of the 6 by 5 tile view. cursorX and cursorY are relative to it, so the cell
   * under the cursor is (mapY+cursorY)*mapWidth+mapX+cursorX.
   */
  public int mapX = 0;
  public int mapY = 0;
  public int cursorX = 0;
  public int cursorY = 0;
  /**
   * Direction or fire code set by keyReleased and used by handleKeys.
   */
  public byte keyAction = 0;
  /**
   * Game clock of the last handled key. handleKeys waits 150 ms from it, and keyReleased zeroes it
   * to bypass the wait.
   */
  public long lastKeyTime = 0L;
  public long lastStepTime = 0L;
  public long lastBlinkTime = 0L;
  private static String[] creditLines;
  private static String[] helpLines;
  private static String[][] briefingPages;
  // level layout: first char names the map, digit groups place units, '9' sets the objective tile,
  // 'F' places a blocker with its flag, 'X' ends the list
  private static String[] levelCodes =
  { "1_09385_152_6D1G1E2D3_X"
  , "2_44080C0_373B3_093_6A9C7D5E6_79BBAE9_9A5_X"
  , "3_272_13252_0416181_797A6C6_68696B5C5_8E4E1_X"
  , "2_21022_03133546561_114133563_692B2A6B6B4C3_7C9C7D8_8D5E4E3_F12R_X"
  , "1_021326384_244_11040B3_46192_65878B9_7597968E8F9_839_969_X"
  , "4_36474847585_402212040_50C1E4D7C9C_6071848_72569_82746_948_F38B_X"
  , "3_0658494A3B2B5D4F6F2G2G1_5315372_63B4C5E6B_79A9CBBCDE9GA_81C2D_94B_X"
  , "2_3A9BADBD7E8_47C8BB7C9E9_693A1B1_76770_854C2_994_X"
  , "4_012205B7C7E_14274_26A5D_3080765767778_4334315_50D3D79_628394847_729_838_938_X"
  , "3_0D4G5_2G324143061826_534D308_37281_401122135565_66C7B7A_797B7D7_84CF9_9G2_FH1R_X"
  };
  /**
   * Frame tables read by loadSpriteTable, keyed by image path. Each maps an Integer frame number
   * to a SpriteFrame.
   */
  public Hashtable levelImages;
  public SpriteUtil renderer = new SpriteUtil();
  /**
   * True until the first run call has waited 2 seconds. While it is set, paint draws the splash
   * image.
   */
  private boolean introShowing = true;
  /**
   * Marks that the next release of fire should be ignored, because its press opened the exit
   * dialog or started the level.
   */
  private boolean exitPromptShown = false;

  /**
   * Sets up sprite data, texts and the title menu. It must run before startGame, because paint and
   * the key handlers use frames, the caches and menuItems. loadSpriteTable comes after levelImages
   * is created, because it clears and fills that table.
   */
  public final void init() {
    SpriteUtil.gameCanvas = this;
    imageCache = new Hashtable();
    levelImages = new Hashtable();
    loadSpriteTable("/gfx.obj");

    frames = new SpriteFrame[128];
    SpriteUtil.fillFrames("/ingame.png", frames);
    renderer.setCharWidths(fontChars, frames);

    mode = MODE_TITLE;

    initTexts();
    initMenu();
  }

  /**
   * Adds the wall-clock time since the last call to elapsedMs. startGame resets both lastTickMs
   * and elapsedMs to 0, so elapsedMs tracks the time since startTime.
   */
  private static void updateClock() {
    long elapsed = System.currentTimeMillis() - startTime;
    if(lastTickMs != elapsed) {
      long tickLength = elapsed - lastTickMs;
      elapsedMs += tickLength;
      lastTickMs = elapsed;
    }
  }

  /**
   * One frame of the loop. The first call runs on the thread made by startGame: it shows the
   * splash for 2 seconds and switches to the title. Each call then updates the game, the clock and
   * the picture and queues itself again with callSerially, so later frames run on the display's
   * event thread after pending repaints.
   */
  public final void run() {
    if(introShowing) {
      try {
        Thread.sleep(2000L);
        repaint();
        introShowing = false;
        screen = GAME_TITLE;
      } catch(Exception e) {
      }
    }

    frameCount++;
    tick();
    updateClock();
    repaint();

    Display.getDisplay(Omnicide.getInstance()).callSerially(this);
  }

  /**
   * Calls handleKeys every frame in game mode. keyReleased clears keyAction after each release, so
   * these calls see no key, and on the map screens they mainly renew hudDirty once per 150 ms
   * throttle window.
   */
  private synchronized void tick() {
    if(mode == MODE_GAME) {
      handleKeys();
    }
  }

  /**
   * Draws the 6 by 5 tile view, 20 pixels per tile, over a 128 by 100 area. It shows terrain from
   * the tile map, highlight marks, blockers and units with their hp, then the cursor and the
   * command menu or its one-row hint. viewHeight is 100 while this runs, and callers set it back
   * to 128.
   */
  private void drawMap(Graphics g) {
    viewHeight = 100;
    renderer.drawTileMap(map, mapX * 20, mapY * 20, 0, 0, 128, 100, g);
    for(int dy = 0;dy < 5;dy++) {
      for(int dx = 0;dx < 6;dx++) {
        // highlight tiles of the current move, attack or deploy range
        if(null != moveHighlight && 0 != moveHighlight[(mapY + dy) * mapWidth + mapX + dx]) {
          drawCentered(g, 31, dx * 20, dy * 20, 20, 20);
        }
        byte unitNumber = tiles[(mapY + dy) * mapWidth + mapX + dx];
        if(-1 != unitNumber) {
          //blink the selected unit while it is being commanded or moved
          int blinkOffset = 0;
          if(unitNumber == selectedUnit
          && (screen == GAME_STRIKE || screen == GAME_MOVE || screen == GAME_ATTACK || screen == GAME_COMMAND)
          && blink) {
            blinkOffset++;
          }
          // Record offset of the unit. Its sprite shows it as ready unless its state is 2, and
          // indices 21 and up pick the enemy sprites.
          int unitOffset = unitNumber * 8;
          int sprite = 117;
          // -3 is a blocker. Sprite 117 is kept only while objectiveFlag is 82; otherwise 116 is
          // used.
          if(-3 == unitNumber) {
            if(82 != objectiveFlag) {
              sprite = 116;
            }
            drawCentered(g, sprite, dx * 20, dy * 20 + blinkOffset, 20, 20);
          } else {
            drawUnitWithHp(g
            , getSpriteIndex(unitData[unitOffset + 1], unitData[unitOffset + 0] != 2, unitNumber >= 21)
            , dx * 20, dy * 20 + blinkOffset, 20, 20
            , unitData[unitOffset + 4], unitNumber >= 21);
          }
        }
      }
    }
    //draw selection cursor
    if(screen != GAME_MOVING && screen != GAME_COMMAND && screen != GAME_ENEMY_TURN) {
      // The attack screen uses a different cursor sprite to show that fire will start a fight.
      int cursorSprite = 30;
      if(screen == GAME_ATTACK) {
        cursorSprite = 125;
      }
      drawCentered(g, cursorSprite, cursorX * 20, cursorY * 20, 20, 20);
    }
    drawCommandMenu(g);
  }

  /**
   * Draws the current screen and, in game mode, also advances it. The enemy turn, the strike
   * pause, unit walks and combat take one step per repaint, each gated on elapsedMs, so their pace
   * does not follow the repaint rate. forceRedraw asks for one full map draw on screens that
   * otherwise paint only their overlay.
   */
  public final synchronized void paint(Graphics g) {
    if(introShowing) {
      try {
        if(titleImage == null) {
          titleImage = Image.createImage("/s1.png");
        }
        g.drawImage(titleImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
      } catch(Exception e) {
      }
    }
    // Every sprite draw narrows the clip and then restores this 128 by 128 clip.
    g.setClip(0, 0, 128, 128);
    if(elapsedMs - lastBlinkTime >= 100L) {
      lastBlinkTime = elapsedMs;
      blink = !blink;
    }
    if(mode == MODE_GAME) {
      if(forceRedraw) {
        forceRedraw = false;
        drawMap(g);
        viewHeight = 128;
      }
      if(screen == GAME_ENEMY_TURN) {
        // Each repaint handles one enemy unit. The turn ends when findTopEnemy finds no enemy in
        // state 1.
        selectedUnit = findTopEnemy();
        if(-1 == selectedUnit) {
          // enemy turn over: ready all units, heal player units on healing terrain
          for(int unitOffset = 0;unitOffset < 336;unitOffset += 8) {
            if(0 != unitData[unitOffset]) {
              // Every living record becomes ready again, including units deployed this turn in
              // state 3.
              unitData[unitOffset] = 1;
              if(unitOffset < 168) {
                int terrain = level.getPixel(unitData[unitOffset + 2], unitData[unitOffset + 3]);
                byte hp = unitData[unitOffset + 4];
                // Healing example: hp 6 gains 3 to reach 9 on terrain 5, but gains only 1 to reach
                // 7 on terrain 6. hp 1 on terrain 5 and hp 3 on terrain 6 each gain 1. The result
                // is capped at 10, and only player records, below offset 168, heal.
                if(5 == terrain) hp += (1 == hp) ? 1 : (hp >> 1);
                if(6 == terrain) hp += (hp < 4) ? 1 : (hp >> 2);
                if(10 < hp) hp = 10;
                unitData[unitOffset + 4] = hp;
              }
            }
          }
          // A level that has ended shows its own message. Otherwise the new turn number is shown,
          // and confirming it returns to GAME_IDLE.
          turn++;
          if(!checkLevelEnd()) {
            forceRedraw = true;
            clampView();
            showMessage(GAME_IDLE, "\u56de\u5408" + turn);
          }
        } else {
          int unitOffset = selectedUnit * 8;
          byte unitX = unitData[unitOffset + 2];
          byte unitY = unitData[unitOffset + 3];
          // An enemy with a target already in range strikes without moving. moveMask now holds its
          // targets, and pickCounterTarget reads them after the strike pause.
          if(0 != markReachable(selectedUnit, unitX, unitY, true)) {
            strikeStep = -1;
            screen = GAME_STRIKE;
            centerView(unitX, unitY);
          } else {
            // Otherwise it looks for a tile to attack from, and attackPending makes its arrival
            // start the fight. An immobile unit, or one with no free tile closer to the objective,
            // just ends its action. When pathToTarget succeeds, it has already started the walk.
            int moveDestination = findBestMove();
            if(-1 != moveDestination) {
              startMoveAnimation(selectedUnit, moveDestination % mapWidth, moveDestination / mapWidth);
              attackPending = true;
            } else if(0 == unitData[unitOffset + 6] || !pathToTarget(unitX, unitY)) {
              unitData[unitOffset + 0] = 2;
            }
          }
        }
      } else if(screen == GAME_COMBAT) {
        // Combat frames are drawn at most every 50 ms of game clock.
        if(elapsedMs - lastAnimTick >= 50L) {
          lastAnimTick = elapsedMs;
          drawCombat(g);
          hudDirty = true;
        }
      } else if(screen == GAME_STRIKE) {
        if(elapsedMs - lastStepTime >= 100L) {
          lastStepTime = elapsedMs;
          strikeStep++;
          drawMap(g);
          // strikeStep starts at -1, so the seventh step, about 700 ms later, starts the fight.
          // The player unit picked by pickCounterTarget goes on the attacker side, with
          // counterAttack set.
          if(6 == strikeStep) {
            startCombat(pickCounterTarget(), selectedUnit, true);
          }
        }
      } else if(screen == GAME_MOVING) {
        if(elapsedMs - lastStepTime >= 100L) {
          lastStepTime = elapsedMs;
          stepCounter++;
          int unitOffset = selectedUnit * 8;
          byte unitX = unitData[unitOffset + 2];
          byte unitY = unitData[unitOffset + 3];
          // While pathIndex is still negative, the unit is drawn on its stored start tile.
          if(pathIndex >= 0) {
            unitX = pathTiles[pathIndex];
            unitY = pathTiles[pathIndex + (pathTiles.length >> 1)];
          }
          // At every fourth sub-step the unit moves on a tile. For a three-tile path pathIndex
          // goes -1, 0, 1 and 2, and reaching 2, the last entry, ends the walk.
          if(4 == stepCounter) {
            stepCounter = 0;
            pathIndex++;
            if(-1 != pathIndex) {
              unitX = pathTiles[pathIndex];
              unitY = pathTiles[pathIndex + (pathTiles.length >> 1)];
            }
            if(pathIndex == (pathTiles.length >> 1) - 1) {
              // destination reached
              tiles[unitY * mapWidth + unitX] = selectedUnit;
              unitData[unitOffset + 2] = unitX;
              unitData[unitOffset + 3] = unitY;
              // A player unit that ends next to targets gets a menu of attack and end only;
              // otherwise its action ends.
              if(unitOffset < 168) {
                if(0 != markReachable(selectedUnit, unitX, unitY, true)) {
                  menuOptions[0] = 1;
                  menuOptions[1] = 3;
                  setMenuCount(2);
                  moveHighlight = moveMask;
                  forceRedraw = true;
                  movedBeforeCommand = true;
                  screen = GAME_COMMAND;
                } else {
                  unitData[unitOffset + 0] = 2;
                  screen = GAME_IDLE;
                }
              } else if(attackPending) {
                attackPending = false;
                startCombat(bestTargetUnit, selectedUnit, true);
              } else {
                screen = GAME_ENEMY_TURN;
                unitData[unitOffset + 0] = 2;
              }
            } else {
              // Aim at the next tile. The view scrolls by one tile when that tile would leave the
              // 6 by 5 window.
              byte nextX = pathTiles[pathIndex + 1];
              byte nextY = pathTiles[pathIndex + 1 + (pathTiles.length >> 1)];
              moveDx = nextX - unitX;
              moveDy = nextY - unitY;
              if(nextX < mapX) mapX--;
              if(nextY < mapY) mapY--;
              if(nextX >= mapX + 6) mapX++;
              if(nextY >= mapY + 5) mapY++;
            }
          }
          drawMap(g);
          // The walking unit is drawn over the map at its tile plus stepCounter quarters of a
          // tile. For example, stepCounter 2 with moveDx 1 puts it 10 pixels to the right.
          drawUnitWithHp(g
          , getSpriteIndex(unitData[unitOffset + 1], true, unitOffset >= 168)
          , (unitX - mapX) * 20 + moveDx * (stepCounter * 20 / 4), (unitY - mapY) * 20 + moveDy * (stepCounter * 20 / 4), 20, 20
          , unitData[unitOffset + 4], unitOffset >= 168);
        }
      } else if(screen == GAME_IDLE || screen == GAME_MOVE
      || screen == GAME_ATTACK || screen == GAME_DEPLOY) {
        drawMap(g);
      } else if(screen == GAME_SHOP) {
        drawShopMenu(g);
      } else if(screen == GAME_DIALOG) {
        drawDialog(g);
      } else if(screen == GAME_MESSAGE) {
        drawMessageBox(g);
      } else if(screen == GAME_COMMAND) {
        drawMap(g);
        drawCommandMenu(g);
      }
      viewHeight = 128;
      drawNumberHud(g);
      return;
    }
    // Title-mode screens use the full 128 pixel height.
    viewHeight = 128;
    if(screen == GAME_BRIEFING || screen == GAME_DEBRIEFING) {
      drawTextPage(g);
    } else if(screen == GAME_TITLE) {
      drawCover(g);
    } else if(screen == GAME_LOADING) {
      drawLoading(g);
    } else if(screen == GAME_CREDITS || screen == GAME_HELP) {
      // Credits always start at their first line, while help starts at helpPage.
      final String[] lines;
      final int scroll;
      if(screen == GAME_CREDITS) { lines = creditLines; scroll = 0; }
      else { lines = helpLines; scroll = helpPage; }
      drawTextList(g, lines, scroll);
    }
  }

  /**
   * Starts the loop thread and then restarts the game clock, so elapsedMs counts from here.
   */
  public final synchronized void startGame() {
    gameThread = new Thread(this);
    gameThread.start();

    startTime = System.currentTimeMillis();
    elapsedMs = 0L;
    lastTickMs = 0L;
  }

  /**
   * Loads each resource path once and keeps it in imageCache for later calls.
   */
  public final Image getImage(String name)
  {
    Image img;
    if ((img = (Image)imageCache.get(name)) == null)
    {
      try
      {
        img = Image.createImage(name);
      }
      catch (IOException e)
      {
        System.err.println("GetImageFromMgr( name:" + name + ") " + e.toString());
      }
      imageCache.put(name, img);
    }
    return img;
  }

  /**
   * Reads a binary sprite table: a leading string that is skipped, the number of sheets, then each
   * sheet's name and its list of frame number, x, y, width and height. Each table is stored under
   * the sheet name with its last four characters replaced. For example, a sheet named
   * "briefing.bmp" would be stored as "/briefing.png", the key drawTextList asks for. I/O errors
   * are only logged, and the tables read so far are kept.
   */
  private void loadSpriteTable(String name) {
    try
    {
      levelImages.clear();
      InputStream stream = this.getClass().getResourceAsStream(name);
      DataInputStream dis = new DataInputStream(stream);
      renderer.readString(dis);
      int numPlanes = SpriteUtil.readSwappedInt(dis);
      for (int i = 0;i != numPlanes;++i) {
        Hashtable sprites = new Hashtable();
        String sheetName = renderer.readString(dis);
        int spriteCount = SpriteUtil.readSwappedInt(dis);
        for (int j = 0;j != spriteCount;++j) {
          int frameNum = SpriteUtil.readSwappedInt(dis);
          int x = SpriteUtil.readSwappedInt(dis);
          int y = SpriteUtil.readSwappedInt(dis);
          int w = SpriteUtil.readSwappedInt(dis);
          int h = SpriteUtil.readSwappedInt(dis);
          sprites.put(new Integer(frameNum),
          new SpriteFrame(x, y, w, h));
        }
        String imageName = "/" + sheetName.substring(0, sheetName.length() - 4) + ".png";
        levelImages.put(imageName, sprites);
      }
      dis.close();
    }
    catch (IOException e) {
      System.err.println(e.toString());
    }
  }

  /**
   * Looks up a frame by image path and frame number. A missing table or frame yields an empty 0 by
   * 0 frame rather than null, so callers can use its fields without checking.
   */
  private SpriteFrame getFrame(String imageName, int frameNum)
  {
    SpriteFrame emptyFrame = new SpriteFrame(0, 0, 0, 0);
    // Find the appropriate frame table
    Hashtable frameTable;
    if((frameTable = (Hashtable)levelImages.get(imageName)) == null)
    return emptyFrame;
    SpriteFrame frame;
    if((frame = (SpriteFrame)frameTable.get(new Integer(frameNum))) == null)
    return emptyFrame;
    return frame;
  }

  /**
   * Handles the keys that act on press: the shop and the exit prompt in game mode, and all
   * title-mode navigation. Map movement and fire in game mode act on release, in keyReleased.
   * sinceScreenChange holds back briefing keys for the first second after setScreen, so a key held
   * from the previous screen does not skip the page.
   */
  public final synchronized void keyPressed(int keyCode)
  {
    int sinceScreenChange = (int)Math.abs(elapsedMs - screenChangeTime);
    int gameAction = 0;
    try {
      gameAction = getGameAction(keyCode);
    } catch(IllegalArgumentException e) {
      System.err.println(e.toString());
    }
    if(mode == MODE_GAME) {
      // '*' opens the shop
      if(keyCode == Canvas.KEY_STAR) tryBuy();
      // On the map screens, key code -6 opens the exit dialog. Its first option resumes the
      // current screen, and its second leads back to the title through GAME_QUIT. exitPromptShown
      // stops the matching release from also confirming it.
      if((keyCode == -6) && ((GAME_IDLE == screen) || (GAME_MOVE == screen)
      || (GAME_ATTACK == screen) || (GAME_DEPLOY == screen))) {
        exitPromptShown = true;
        showDialog(GAME_QUIT, screen, "\u4f60\u60f3\u8981:", "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u83dc\u5355");
        forceRedraw = true;
        return;
      }
      // The same prompt during combat. The combat scene redraws itself fully each frame once
      // resumed, so no forceRedraw is needed.
      if((keyCode == -6) && (GAME_COMBAT == screen)) {
        exitPromptShown = true;
        showDialog(GAME_QUIT, screen, "\u4f60\u60f3\u8981:", "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u83dc\u5355");
        return;
      }
    } else if(screen == GAME_CREDITS) {
      if(keyCode == -7) { setScreen(GAME_TITLE); return; }
    } else if(screen == GAME_HELP) {
      if(keyCode == -7) { setScreen(GAME_TITLE); return; }
      if((gameAction == Canvas.UP) && (0 != helpPage)) {
        System.out.println("helpPos1=" + helpPage);
      }
      if((gameAction == Canvas.DOWN) && (helpPage != helpLines.length - 11 + 1)
          && (helpPage < 2)) {
        System.out.println("helpPos1=" + helpPage);
        return;
      }
    } else if(((screen == GAME_BRIEFING) || (screen == GAME_DEBRIEFING)) && (sinceScreenChange > 1000)) {
      if((gameAction == Canvas.UP) && (0 != scrollPos)) {
        --scrollPos;
      }
      if(gameAction == Canvas.DOWN) {
        ++scrollPos;
      }
      // Starting a level from the briefing: title images are released, startLevel builds the map
      // and units, and exitPromptShown makes the release of the same key do nothing.
      if(((keyCode == -6) || (keyCode == Canvas.KEY_NUM5)) && (screen == GAME_BRIEFING)) {
        unloadImages();
        startLevel();
        mode = MODE_GAME;
        screen = GAME_IDLE;
        exitPromptShown = true;
        return;
      }
      if(((keyCode == -6) || (keyCode == Canvas.KEY_NUM5)) && (screen == GAME_DEBRIEFING)) {
        // After the debriefing of level index 8, the game returns to the title after a loading
        // pause. Any other debriefing advances levelIndex and shows the next briefing.
        if(8 == levelIndex) {
          System.out.println("iiiiiiiiiiiiiiiiiiiiiiiiiiiiii");
          unloadImages();
          showLoadingScreen();
          setScreen(GAME_TITLE);
          return;
        }
        ++levelIndex;
        setScreen(GAME_BRIEFING);
        System.out.println("oooooooooooooooooooooooooooooooo");
        return;
      }
    } else if(screen == GAME_TITLE) {
      // Left and right cycle through menuItems with wraparound. Up and down only move scrollOffset
      // between 0 and 9.
      if(Canvas.LEFT == gameAction) {
        --menuIndex;
        if(menuIndex < 0) menuIndex = menuItems.length - 1;
      } else if(Canvas.RIGHT == gameAction) {
        ++menuIndex;
        if(menuIndex >= menuItems.length) menuIndex = 0;
      } else if(Canvas.DOWN == gameAction) {
        if(9 != scrollOffset) ++scrollOffset;
      } else if(Canvas.UP == gameAction) {
        if(0 != scrollOffset) --scrollOffset;
      }
      // The chosen action is found by comparing the displayed label, so these literals must match
      // the ones in initMenu. New game starts at level 0 and continue at the index from
      // SettingsStore; both load the in-game images before the briefing.
      if(keyCode == -6) {
        if(menuItems[menuIndex].equals("\u65b0\u6e38\u620f")) {
          levelIndex = 0;
          unloadImages();
          loadGameImages();
          screen = GAME_BRIEFING;
        }
        else if(menuItems[menuIndex].equals("\u7ee7\u7eed")) {
          levelIndex = SettingsStore.loadValue();
          unloadImages();
          loadGameImages();
          screen = GAME_BRIEFING;
        }
        else if(menuItems[menuIndex].equals("\u5173\u4e8e")) {
          setScreen(GAME_CREDITS);
        }
        else if(menuItems[menuIndex].equals("\u5e2e\u52a9")) {
          setScreen(GAME_HELP);
        }
        else if(menuItems[menuIndex].equals("\u9000\u51fa")) {
          try {
            Omnicide.getInstance().destroyApp(false);
            Omnicide.getInstance().notifyDestroyed();
          } catch(MIDletStateChangeException e) { }
        }
      }
    }
  }

  /**
   * Turns a released key into keyAction. Game actions come first, then keypad 2, 4, 6 and 8
   * override them, and key -6 or 5 means fire (9). lastKeyTime is zeroed so handleKeys acts at
   * once despite its 150 ms throttle. keyAction is cleared afterwards, so the per-frame handleKeys
   * call sees no key.
   */
  public final synchronized void keyReleased(int keyCode) {
    int gameAction = 0;
    try {
      gameAction = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      System.err.println(e.toString());
    }
    if (mode == MODE_GAME) {
      // key actions: 1 up, 2 down, 3 left, 4 right, 9 fire
      switch(gameAction) {
      case Canvas.UP: keyAction = 1; break;
      case Canvas.LEFT: keyAction = 3; break;
      case Canvas.RIGHT: keyAction = 4; break;
      case Canvas.DOWN: keyAction = 2; break;
      default: break;
      }
      switch(keyCode) {
      case Canvas.KEY_NUM2: keyAction = 1; break;
      case Canvas.KEY_NUM4: keyAction = 3; break;
      case Canvas.KEY_NUM6: keyAction = 4; break;
      case Canvas.KEY_NUM8: keyAction = 2; break;
      default: break;
      }
      if(keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
        // The release of the key that opened the exit prompt, or that started the level, is
        // swallowed, so it does not also confirm at once.
        if(exitPromptShown) {
          exitPromptShown = false; return;
        }
        // Interrupt combat animation
        if (screen == GAME_COMBAT) cancelRequested = true;
        keyAction = 9;
      }
      lastKeyTime = 0L;
      handleKeys();
    }
    keyAction = 0;
  }

  /**
   * The continue entry is listed, first, only when SettingsStore holds a nonzero value. menuIndex
   * goes back to the first entry.
   */
  private void initMenu() {
    final String[] menu;
    if(SettingsStore.loadValue() != 0) {
      menu = new String[] {"\u7ee7\u7eed", "\u65b0\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
    } else
      menu = new String[] {"\u65b0\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
    menuItems = menu;

    menuIndex = 0;
  }

  /**
   * Switches to a title-mode screen. It always sets MODE_TITLE, so game screens are set by
   * assigning screen directly. Entering the title also rebuilds the menu.
   */
  private synchronized void setScreen(byte newScreen) {
    screenChangeTime = elapsedMs;  // Put this in all screens to prevent key repeat
    if(newScreen == GAME_TITLE) initMenu();
    mode = MODE_TITLE;
    scrollPos = 0;
    screen = newScreen;
  }

  /**
   * Drops the splash image reference, then draws the cover and the selected menu label centred
   * near the bottom.
   */
  private void drawCover(Graphics g) {
    titleImage = null;
    g.drawImage(getImage("/cover.png"), 0, 0, 0);
    final String selection = menuItems[menuIndex];
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString(selection, 64, 114, Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Frees the title-mode images and the tile map's caches, then asks for garbage collection. The
   * in-game sheets are not touched, so they stay cached and held by ingameSprites and digitsImage.
   */
  private synchronized void unloadImages() {
    titleImage = null;
    if(imageCache.containsKey("/cover.png"))
      imageCache.remove("/cover.png");
    if(imageCache.containsKey("/s1.png"))
      imageCache.remove("/s1.png");
    if(imageCache.containsKey("/set.png"))
      imageCache.remove("/set.png");
    if(imageCache.containsKey("/briefing.png"))
      imageCache.remove("/briefing.png");
    map.cacheGraphics = null;
    map.cacheImage = null;
    map.tileset = null;
    Runtime.getRuntime().gc();
  }

  /**
   * Shows the loading screen at once: repaint followed by serviceRepaints draws it before the
   * one-second pause, during which the cover is preloaded. The previous screen value is then
   * restored for the caller.
   */
  private void showLoadingScreen() {
    byte previousScreen = screen;
    screen = GAME_LOADING;
    repaint();
    serviceRepaints();
    try {
      Thread.sleep(1000L);
    } catch(InterruptedException e) { }
    getImage("/cover.png");
    updateClock();
    screen = previousScreen;
  }

  /**
   * Loads the two in-game sheets into static fields, shows the loading screen for a second and
   * releases the title images. unloadImages leaves these two paths in the cache.
   */
  private void loadGameImages() {
    ingameSprites = getImage("/ingame.png");
    digitsImage = getImage("/digits.png");

    byte previousScreen = screen;
    screen = GAME_LOADING;
    repaint();
    serviceRepaints();
    try {
      Thread.sleep(1000L);
    } catch(InterruptedException e) { }
    unloadImages();
    updateClock();
    screen = previousScreen;
  }

  /**
   * Reads one coordinate character of a level code: '0'..'9' give 0..9, and 'A' upwards gives 10
   * and up. For example, 'D' gives 13 and 'G' gives 16.
   */
  private static int decodeChar(int k) {
    int ret;
    if(k < 'A')
      ret = k - '0';
    else
      ret = (k - 'A') + 10;
    return ret;
  }

  /**
   * Builds the level from levelCodes[levelIndex]. It saves progress, loads the map named by the
   * code's first character, fills unitData and tiles from the code, then centres the view and
   * cursor on player record 0 and resets funds and turn.
   */
  private void startLevel() {
    SettingsStore.saveValue((byte) 0);

    if(levelIndex > SettingsStore.loadValue()) {
      SettingsStore.saveValue((byte) levelIndex);
    }
    updateClock();
    for(int i = 0;i < 21;++i)
    {
      unitData[i * 8] = 0; // mark player units inactive
      unitData[168 + i * 8] = 0; // mark enemy units inactive
    }
    String levelSeq = levelCodes[levelIndex];
    level =
    SmpImage.load(
    this.getClass().getResourceAsStream("/" + levelSeq.charAt(0) + ".psm"));
    renderer.loadTileMap("/" + level.name, map);
    mapWidth = level.width;
    mapHeight = level.height;
    tiles = new byte[mapWidth * mapHeight];
    for(int i = 0;i < tiles.length;++i) tiles[i] = -1;
    // Parsing starts after the map character and its '_', and reads header characters until 'X'
    // (88).
    int index = 2;
    int header = 0;
    while(88 != header)
    {
      // Headers '0' to '8' open a unit group: type is digit % 3, digits below 6 are enemies, and
      // digits below 3 are immobile. In "1_09385_152_6D1G1E2D3_X", '0' places immobile type-0
      // enemies at (9,3) and (8,5). '1' places one at (5,2). '6' places mobile type-0 player units
      // at (13,1), (16,1), (14,2) and (13,3).
      if((header = levelSeq.charAt(index++)) < 57)
      {
        // unit group: digit selects type, side and mobility, followed by coordinate pairs up to '_'
        header -= 48;
        int unitType = header % 3;
        int unitIsEnemy = header < 6 ? 1 : 0;
        int unitIsMobile = header < 3 ? 0 : 1;
        char col = levelSeq.charAt(index++);
        char row = levelSeq.charAt(index++);
        do {
          placeUnit(1, unitType, decodeChar(col), decodeChar(row), unitIsMobile, unitIsEnemy);
          col = levelSeq.charAt(index++);
          row = levelSeq.charAt(index++);
        } while('_' != col);
        // The group loop has read the closing '_' and one more character. Stepping back one makes
        // that character the next header.
        --index;
        continue;
      }
      // '9' is followed by the column and row of the objective tile.
      if(57 == header)
      {
        char col = levelSeq.charAt(index++);
        char row = levelSeq.charAt(index++);
        int objectiveX = decodeChar(col);
        objectiveIndex = decodeChar(row) * mapWidth + objectiveX;
        continue;
      }
      // 'F' is followed by a blocker's column and row and then a flag character. For example,
      // "F12R" puts a blocker at (1,2) and sets objectiveFlag to 82. Any other header, such as the
      // '_' after one of these entries, is read and skipped.
      if(70 == header)
      {
        char col = levelSeq.charAt(index++);
        char row = levelSeq.charAt(index++);
        objectiveFlag = levelSeq.charAt(index++);
        int blockX = decodeChar(col);
        int blockY = decodeChar(row);
        tiles[blockY * mapWidth + blockX] = -3;
      }
    }
    maxUnits = 21;
    canBuy = true;
    moveMask = new byte[mapWidth * mapHeight]; // scratch area

    playerUnitCount = 0;
    enemyUnitCount = 0;
    // The units are written into tiles only after parsing, player record i as i and enemy record i
    // as i + 21, and each side is counted.
    for(int i = 0;i < 21;++i) {
      int unitOffset = i * 8;
      if(0 != unitData[unitOffset]) {
        tiles[unitData[unitOffset + 3] * mapWidth + unitData[unitOffset + 2]] = (byte) i;
        ++playerUnitCount;
      }
      int enemyOffset = unitOffset + 168;
      if(0 != unitData[enemyOffset]) {
        tiles[unitData[enemyOffset + 3] * mapWidth + unitData[enemyOffset + 2]] = (byte)(i + 21);
        ++enemyUnitCount;
      }
    }

    // Record 0 is the first player unit the code placed. The view centres on it, and clampView
    // then keeps the cursor off the view border.
    byte firstX = unitData[2];
    byte firstY = unitData[3];

    mapX = 0;
    mapY = 0;
    centerView(firstX, firstY);
    cursorX = firstX - mapX;
    cursorY = firstY - mapY;
    clampView();  // assume cursor on first unit onscreen
    funds = 0;
    turn = 0;
    moveHighlight = null;
  }

  // returns true if the level has ended
  private boolean checkLevelEnd() {
    // -1 undecided, 0 lost, 1 won
    int result = -1;
    int i = 0;
    // Without player units the level is lost, and without enemies it is won. The second check wins
    // when both sides are empty.
    if(0 == playerUnitCount) result = 0;
    if(0 == enemyUnitCount) result = 1;
    // Level 1: won as soon as any living player unit stands on a row above the objective's row.
    if(1 == levelIndex)
    {
      for(;i < 168;i += 8)
      {
        if((unitData[i + 3] < (objectiveIndex / mapWidth)) && (unitData[i] != 0)) result = 1;
      }
    } else if(2 == levelIndex) {
      // Level 2: while any enemy is alive the level is undecided, and it is lost at turn 7 or
      // when no player unit is left. With no enemy left it is won.
      result = 1;
      for(int k = 168;k < 336;k += 8)
      {
        if(unitData[k] != 0) result = 0;
      }
      if((7 != turn) && (0 == result) && (0 != playerUnitCount)) result = -1;
    } else if(3 == levelIndex) {
      for(;i < 168;i += 8)
      {
        if((unitData[i + 3] == 2) && (unitData[i + 2] == 2) && (unitData[i + 0] != 0)) result = 1;
      }
    } else if(4 == levelIndex && 0 != result) {
      result = 1;
      for(int k = 168;k < 336;k += 8)
      {
        if((unitData[k + 1] == 1) && (unitData[k] != 0)) result = -1;
      }
    } else if(5 == levelIndex) {
      // Level 5: reaching turn 9 wins. A living enemy on tile (4, 8) loses the level instead and
      // sets objectiveFlag to 82 ('R'), which changes the blocker sprite.
      if(9 == turn) result = 1;
      for(int k = 168;k < 336;k += 8)
      {
        if((unitData[k + 3] == 8) && (unitData[k + 2] == 4) && (unitData[k] != 0))
        {
          result = 0;
          objectiveFlag = 82;
        }
      }
    } else if(6 == levelIndex) {
      // Level 6: won when funds reach 100.
      if(100 <= funds) result = 1;
    } else if(7 == levelIndex) {
      // Level 7: lost when any living enemy stands on row 4 or above.
      for(int k = 168;k < 336;k += 8)
      {
        if((unitData[k + 3] <= 4) && (unitData[k] != 0)) result = 0;
      }
    } else if(8 == levelIndex) {
      // Level 8: won from turn 8.
      if(8 <= turn) result = 1;
    } else if(9 == levelIndex) {
      // Level 9: from turn 12 the level is won only if objectiveFlag is 66. A player unit on cell
      // 52 sets the flag to 66, and an enemy on that cell afterwards loses the level. The turn
      // check runs first, so a capture first seen in that same call comes too late.
      if(12 <= turn) result = objectiveFlag == 66 ? 1 : 0;
      byte targetOccupant;
      if(((targetOccupant = tiles[52]) >= 0) && (targetOccupant < 21))
        objectiveFlag = 66;
      else if((targetOccupant >= 21) && (objectiveFlag == 66)) result = 0;
    }
    if(-1 != result)
    {
      // Victory shows a message that leads to the debriefing. Defeat shows a dialog whose first
      // option restarts the level from its briefing and whose second returns to the title.
      if(1 == result) showMessage(GAME_VICTORY, "\u4efb\u52a1\u5b8c\u6210");
      else showDialog(GAME_QUIT, GAME_DEFEAT, "\u4efb\u52a1\u5931\u8d25", "\u91cd\u65b0\u5f00\u59cb", "\u8fd4\u56de\u83dc\u5355");
      forceRedraw = true;
      return true;
    }
    return false;
  }

  private void drawTextPage(Graphics g) {
    String[] lines;
    // briefingPages holds a briefing and a debriefing per level; for example level 3 uses pages 6
    // and 7.
    int page = levelIndex << 1;
    if(screen == GAME_DEBRIEFING) ++page;
    lines = briefingPages[page];
    // With fewer than 11 lines the first clamp gives a negative value, and the second resets it to
    // 0.
    if(scrollPos > (lines.length - 11)) scrollPos = lines.length - 11;
    if(scrollPos < 0) scrollPos = 0;
    drawTextList(g, lines, scrollPos);
  }

  private void drawLoading(Graphics g) {
    // Full-screen black background with the loading text centred in the frame colour.
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setColor(8342067);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString("\u8bfb\u53d6\u4e2d\u2026\u2026", getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
  }

  private void drawTextList(Graphics g, String[] lines, int scrollPos) {
    g.setColor(8342067);
    g.fillRect(0, 0, 128, 23);
    SpriteFrame frame = getFrame("/briefing.png", 0);
    SpriteUtil.drawClippedImage(g, getImage("/briefing.png")
    , 0, 1, frame.offsetX, frame.offsetY, frame.width, frame.height);
    g.setColor(8342067);
    g.fillRect(0, 23, 128, 105);
    drawFrame(g, 0, 23, 128, 105, true, true, true);
    for(int line = 0;line <= SpriteUtil.lineCount;++line) {
      if((line + scrollPos) < lines.length) {
       g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
       g.drawString(lines[line + scrollPos], 64, 28 + line * 15, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * Splits the help and briefing texts into lines with SpriteUtil.splitText at the given widths.
   * briefingPages holds two pages per level in level order: the briefing, then the debriefing.
   */
  private void initTexts() {
    helpLines = SpriteUtil.splitText("\u83dc\u5355\u4e2d\u5de6\u8f6f\u952e\u786e\u5b9a,\u53f3\u8f6f\u952e\u8fd4\u56de,\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u8fd4\u56de\u83dc\u5355,\u7269\u4f53\u79fb\u52a8\u53ea\u80fd\u5728\u6a59\u8272\u533a\u57df\u5185.2/4/6/8\u6216\u65b9\u5411\u952e\u63a7\u5236\u65b9\u5411,5\u952e\u786e\u5b9a*\u53f7\u952e\u8d2d\u4e70\u7269\u54c1",
        127);
    creditLines = new String[] {"Example Games-\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546", "www.publisher.example ",
        "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000-000", "\u5ba2\u670d\u90ae\u7bb1\uff1a",
        "support@publisher.example"};
    briefingPages = new String[][] {
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u8003\u9a8c\u4f60\u548c\u4f60\u7684\u90e8\u961f\u5fe0\u8bda\u7684\u65f6\u5019\u5230\u6765\u4e86\u3002\u7ea2\u8272\u8054\u76df\u5411\u6211\u65b9\u5ba3\u6218\u5e76\u6d3e\u5175\u5165\u4fb5\uff01\u4f60\u9700\u8981\u6307\u6325\u82f1\u52c7\u7684\u5c06\u58eb\uff0c\u5c06\u654c\u4eba\u8d76\u51fa\u8fd9\u91cc\u3002\u795d\u4f60\u597d\u8fd0\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u606d\u559c\u4f60\uff01\u654c\u65b9\u90e8\u961f\u5df2\u5168\u6570\u6b7c\u706d\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u7ea2\u8272\u8054\u76df\u90e8\u961f\u5728\u7ee7\u7eed\u8fdb\u653b\u6211\u519b\uff01\u4f60\u7684\u76ee\u6807\u662f\u6e21\u8fc7\u654c\u5360\u6865\uff0c\u4e3a\u88ab\u56f4\u56f0\u53cb\u519b\u6253\u5f00\u5305\u56f4\u5708\uff01\u884c\u52a8\u8981\u8fc5\u901f\uff0c\u5927\u6279\u6218\u58eb\u7684\u751f\u547d\u9760\u4f60\u6765\u62ef\u6551\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u597d\uff01\u6551\u51fa\u6211\u65b9\u6218\u58eb\u540e\uff0c\u8be5\u662f\u53cd\u51fb\u7684\u65f6\u5019\u4e86\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u8fd9\u6b21\u8981\u6267\u884c\u4e00\u9879\u65b0\u7684\u4efb\u52a1\uff0c\u65f6\u95f4\u7d27\u8feb\u3002\u654c\u4eba\u8bd5\u56fe\u4fa6\u67e5\u6211\u65b9\u7684\u519b\u706b\u5e93\u6240\u5728\uff0c\u4f60\u8981\u57286\u4e2a\u56de\u5408\u5185\u51fb\u8d25\u654c\u4fa6\u67e5\u5206\u961f\uff0c\u632b\u8d25\u9634\u8c0b\u3002",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u597d\uff01\u6f5c\u5165\u7684\u654c\u4fa6\u67e5\u90e8\u961f\u88ab\u987a\u5229\u6e05\u9664\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u6700\u9ad8\u7edf\u5e05\u90e8\u7b56\u5212\u4e00\u573a\u5927\u89c4\u6a21\u8fdb\u653b\uff0c\u4f60\u90e8\u5411\u5580\u5c14\u5df4\u9621\u5c71\u633a\u8fdb\u5e76\u653b\u5360\u654c\u4eba\u7684\u5bfc\u5f39\u9635\u5730\u3002\u6218\u6597\u4f1a\u5f88\u6b8b\u9177\uff0c\u8981\u52aa\u529b\u554a\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u8fd9\u662f\u4e00\u573a\u5de8\u5927\u7684\u80dc\u5229\uff0c\u4f60\u7684\u6210\u529f\u4e3a\u6574\u4e2a\u6218\u5f79\u5960\u5b9a\u4e86\u57fa\u7840\u3002",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u5927\u6279\u654c\u4eba\u88c5\u7532\u90e8\u961f\u5df2\u8fc2\u56de\u5230\u6211\u519b\u4fa7\u9762\uff0c\u4f60\u8981\u7387\u961f\u6467\u6bc1\u8fd9\u4e9b\u5766\u514b\uff0c\u5426\u5219\u6211\u519b\u5927\u90e8\u5c06\u88ab\u5305\u56f4\u3002\u654c\u6b65\u5175\u5728\u5931\u53bb\u88c5\u7532\u652f\u63f4\u540e\u5c31\u4f1a\u6295\u964d\u3002",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u963b\u51fb\u6218\u5f88\u6210\u529f\uff01\u654c\u5766\u514b\u88ab\u6467\u6bc1\uff0c\u6b65\u5175\u4e5f\u6295\u964d\u4e86\u3002\u795d\u8d3a\u4f60\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u654c\u519b\u903c\u8fd1\u6211\u65b9\u7684\u524d\u7ebf\u6307\u6325\u6240\uff01\u4f60\u4e00\u5b9a\u8981\u9876\u4f4f9\u4e2a\u56de\u5408\uff0c\u4e4b\u540e\u6211\u519b\u9884\u5907\u961f\u4f1a\u8d76\u5230\u652f\u63f4\u4f60\uff0c\u652f\u6301\u4f4f\u554a\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u4f60\u7684\u961f\u4f0d\u7ecf\u53d7\u4f4f\u8003\u9a8c\uff0c\u5b88\u4f4f\u4e86\u524d\u7ebf\u6307\u6325\u90e8\uff0c\u8c22\u8c22\u4f60\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u5728\u51e0\u6b21\u6218\u5f79\u4e2d\u6211\u519b\u635f\u5931\u4e86\u5927\u6279\u6b66\u5668\u88c5\u5907\uff0c\u4f60\u9700\u8981\u53bb\u62a2\u593a\u81f3\u5c11100\u5355\u4f4d\u7684\u7269\u8d44\u56de\u6765\u3002\u795d\u4f60\u597d\u8fd0\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u505a\u5f97\u597d\uff01\u6218\u7565\u50a8\u5907\u5df2\u7ecf\u5f97\u5230\u8865\u5145\uff0c\u90e8\u961f\u53c8\u6709\u6218\u6597\u529b\u4e86\u3002",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u654c\u519b\u51e0\u4e2a\u56e2\u95ea\u7535\u7a81\u51fb\u5230\u6211\u65b9\u7684\u6307\u6325\u4e2d\u5fc3\u4e00\u5e26\u6784\u6210\u6781\u5927\u5a01\u80c1\uff0c\u963b\u6b62\u4ed6\u4eec\u6e21\u8fc7\u6770\u65af\u7eb3\u6cb3\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u4f60\u7684\u82f1\u52c7\u83b7\u5f97\u4e86\u4e00\u81f4\u8ba4\u53ef\uff0c\u5e94\u8be5\u88ab\u6388\u4e88\u5956\u7ae0\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u6700\u7ec8\u7684\u51b3\u6218\u5230\u6765\u4e86\uff0c\u4f60\u8981\u6307\u6325\u90e8\u961f\u575a\u6301\u5b88\u4f4f\u6ee9\u5934\u9635\u57308\u56de\u5408\uff0c\u8ba9\u5927\u90e8\u961f\u987a\u5229\u633a\u8fdb\uff01",
          128),
      SpriteUtil.splitText("\u6307\u6325\u5b98:\u6218\u4e89\u80dc\u5229\u4e86\uff0c\u8054\u76df\u519b\u88ab\u5f7b\u5e95\u51fb\u6e83\uff01\u4f60\u662f\u4e2a\u82f1\u96c4\uff01",
          128),
      SpriteUtil.splitText("General, the war has entered its final stage! You are to occupy the enemy base and keep it for 12 moves until our main forces come to rescue! Be strong!",
          128),
      SpriteUtil.splitText("General! The campaign is won; the coalition troops are totally destroyed! Thank you for your service!",
          128)};
  }

  /**
   * Draws a unit sprite centred in its cell, with its hp along the bottom edge: at the right for
   * player units, at the left for enemies. Digits come from a strip of 5 by 7 pixel cells, digit d
   * at x 5*d; hp 7 uses source x 35. hp 10 is drawn as the '1' cell followed by the '0' cell.
   */
  private void drawUnitWithHp(Graphics g, int sprite, int x, int y, int width, int height, int hp, boolean enemy) {
    SpriteFrame frame = frames[sprite];
    drawSprite(g, sprite, x + (width - frame.width >> 1), y + (height - frame.height >> 1));
    if(!enemy) {
      if(hp < 10) {
        x += 13;
      } else {
        x += 8;
      }
    } else if(hp < 10) {
      x += 2;
    } else {
      x++;
    }
    y += 11;
    if(hp == 10) {
      SpriteUtil.drawClippedImage(g, digitsImage, x, y, 5, 0, 5, 7);
      x += 5;
    }
    SpriteUtil.drawClippedImage(g, digitsImage, x, y, 5 * (hp % 10), 0, 5, 7);
  }

  /**
   * Repaints the bottom panel only when hudDirty is set. It shows the icon for the terrain under
   * the cursor, the fight count (field 5) of the unit there if the cell holds one, funds and turn.
   * The icon table has one entry for each terrain code 0 to 6.
   */
  private void drawNumberHud(Graphics g) {
    int terrain = level.getPixel(mapX + cursorX, mapY + cursorY);
    if(hudDirty) {
      hudDirty = false;
      drawSprite(g, 0, 0, 100);
      drawSprite(g, (new byte[] {5, 3, 7, 4, 6, 2, 2})[terrain], 61, 107);
      byte unit;
      if((unit = tiles[cursorIndex()]) >= 0) {
        drawTwoDigits(unitData[unit * 8 + 5], 20, 113, g);
      }
      drawTwoDigits(funds, 47, 118, g);
      drawTwoDigits(turn, 118, 115, g);
    }
  }

  /**
   * Acts on keyAction at most once per 150 ms. On the command menu, shop, message and dialog
   * screens it moves a selection or confirms it. On the map screens it moves the cursor and, on
   * fire, selects, moves, attacks or deploys. Codes 5 to 8 are read as diagonals (5 up-left, 6
   * up-right, 7 down-left, 8 down-right), but keyReleased only produces 1 to 4 and 9.
   */
  private void handleKeys() {
    if(elapsedMs - lastKeyTime >= 150L) {
      lastKeyTime = elapsedMs;
      if(GAME_IDLE != screen && GAME_MOVE != screen && GAME_ATTACK != screen && GAME_DEPLOY != screen) {
        if(GAME_COMMAND == screen) {
          if((keyAction == 1 || keyAction == 5 || keyAction == 6) && 0 != menuCursor) {
            menuCursor--;
          }
          if((keyAction == 2 || keyAction == 7 || keyAction == 8) && menuCount - 1 != menuCursor) {
            menuCursor++;
          }
          if(keyAction == 9) {
            // Option codes are 1 attack, 3 end and 4 move. They also index the labels in
            // drawCommandMenu.
            byte option = menuOptions[menuCursor];
            // End: a unit that walked first is marked acted. One that did not walk stays ready and
            // can be selected again.
            if(option == 3) {
              // end action
              screen = GAME_IDLE;
              moveHighlight = null;
              if(movedBeforeCommand) {
                movedBeforeCommand = false;
                unitData[selectedUnit * 8 + 0] = 2;
              }
            } else if(option == 4) {
              // move
              computeMoveRange(moveMask, selectedUnit, true);
              forceRedraw = true;
              screen = GAME_MOVE;
            } else if(option == 1) {
              // attack: put the cursor on the strongest target
              byte target = pickStrongestTarget();
              byte targetX = unitData[target * 8 + 2];
              byte targetY = unitData[target * 8 + 3];
              centerView(targetX, targetY);
              cursorX = targetX - mapX;
              cursorY = targetY - mapY;
              clampView();
              // pickStrongestTarget must run before this, because it reads the marks left from
              // selection. moveMask is then rebuilt with only the target marks, which GAME_ATTACK
              // highlights through moveHighlight and checks on fire.
              markReachable(selectedUnit, unitData[selectedUnit * 8 + 2], unitData[selectedUnit * 8 + 3], true);
              screen = GAME_ATTACK;
            }
            return;
          }
        } else if(GAME_SHOP == screen) {
          // Shop rows 0 to 2 are the unit types, and index 3 is the exit row.
          if(keyAction == 1 || keyAction == 5 || keyAction == 6) {
            if(0 != shopIndex) {
              shopIndex--;
            }
            shopDirty = true;
          }
          if(keyAction == 2 || keyAction == 7 || keyAction == 8) {
            if(3 != shopIndex) {
              shopIndex++;
            }
            shopDirty = true;
          }
          if(keyAction == 9) {
            if(3 == shopIndex) {
              screen = shopReturnScreen;
              return;
            }
            // Too little money shows a message that returns to the shop. Otherwise a confirmation
            // dialog leads to GAME_DEPLOY on yes and back to the shop on no.
            if(funds < shopPrices[shopIndex]) {
              showMessage(GAME_SHOP, "\u8d44\u91d1\u4e0d\u8db3");
              return;
            }
            showDialog(GAME_SHOP, GAME_DEPLOY, "\u786e\u5b9a\u5417?", null, null);
            return;
          }
        } else if(GAME_MESSAGE == screen) {
          if(keyAction == 9) {
            // The shop draws only while shopDirty is set, so returning to it needs the flag, and
            // forceRedraw repaints the map behind it.
            if(nextScreen == GAME_SHOP) {
              shopDirty = true;
              forceRedraw = true;
            } else if(nextScreen == GAME_VICTORY) {
              unloadImages();
              setScreen(GAME_DEBRIEFING);
              return;
            }
            screen = nextScreen;
            return;
          }
        } else if(GAME_DIALOG == screen) {
          // Up selects the dialog's first option and down its second. dialogDirty makes drawDialog
          // repaint the highlight.
          if(keyAction == 1 || keyAction == 5 || keyAction == 6) {
            dialogSelection = 0;
            dialogDirty = true;
            return;
          }
          if(keyAction == 2 || keyAction == 7 || keyAction == 8) {
            dialogSelection = 1;
            dialogDirty = true;
            return;
          }
          if(keyAction == 9) {
            if(0 == dialogSelection) {
              // Yes to a purchase highlights the deploy area. Yes after a defeat reloads the same
              // level's briefing, since levelIndex is unchanged.
              if(nextScreen == GAME_DEPLOY) {
                moveHighlight = deployMask;
              } else if(nextScreen == GAME_DEFEAT) {
                unloadImages();
                setScreen(GAME_BRIEFING);
                return;
              }
              screen = nextScreen;
              return;
            }
            // No: GAME_QUIT leads to the title; any other target resumes, with the shop and the
            // map redrawn.
            if(dialogNoScreen == GAME_QUIT) {
              unloadImages();
              setScreen(GAME_TITLE);
              return;
            }
            screen = dialogNoScreen;
            shopDirty = true;
            forceRedraw = true;
          }
        }
      } else {
        // move the cursor, scrolling the map at the edges
        if(keyAction == 1 || keyAction == 5 || keyAction == 6) {
          // While the map can still scroll, the cursor keeps one tile from the view edge. For
          // example, up with cursorY 1 and mapY 3 scrolls to mapY 2 and leaves the cursor on row
          // 1. At the map's edge the cursor can reach row 0.
          if(cursorY > 1) {
            cursorY--;
          } else if(cursorY == 1 && mapY != 0) {
            mapY--;
          } else {
            cursorY = 0;
          }
        }
        if(keyAction == 2 || keyAction == 7 || keyAction == 8) {
          if(cursorY < 3) {
            cursorY++;
          } else if(cursorY == 3 && mapY + 5 != mapHeight) {
            mapY++;
          } else {
            cursorY = 4;
          }
        }
        if(keyAction == 3 || keyAction == 7 || keyAction == 5) {
          if(cursorX > 1) {
            cursorX--;
          } else if(cursorX == 1 && mapX != 0) {
            mapX--;
          } else {
            cursorX = 0;
          }
        }
        if(keyAction == 4 || keyAction == 8 || keyAction == 6) {
          if(cursorX < 4) {
            cursorX++;
          } else if(cursorX == 4 && mapX + 6 != mapWidth) {
            if(levelIndex == 2 && mapX < 11) {
              mapX++;
            }
            if(levelIndex != 6 || mapX < 11) {
              mapX++;
            }
            System.out.println("levelid=" + levelIndex);
            System.out.println("mapX=" + mapX);
          } else {
            cursorX = 5;
          }
        }
        // Any key on the map screens marks the HUD for redraw, since the cursor may now be over a
        // different cell.
        hudDirty = true;
        if(keyAction == 9) {
          if(screen == GAME_DEPLOY) {
            // Only a highlighted free cell accepts the new unit. The price is paid, and a player
            // unit of the shop row's type is placed there in state 3. That state is drawn and
            // selected like a ready unit, but tryBuy only widens the deploy area from state-1
            // units, so the new unit adds no area until the enemy turn resets it to 1.
            if(1 == moveHighlight[cursorIndex()]) {
              funds -= shopPrices[shopIndex];
              tiles[cursorIndex()] = placeUnit(3, shopIndex, mapX + cursorX, mapY + cursorY, 0, 0);
              moveHighlight = null;
              // The move view has lost its highlight, so it gives way to free selection.
              screen = GAME_MOVE == shopReturnScreen ? GAME_IDLE : shopReturnScreen;
              playerUnitCount++;
              return;
            }
          } else if(screen == GAME_IDLE) {
            byte unit;
            // The menu lists move only when a free tile is reachable, attack only when a target is
            // in range, and end always. markReachable adds its target marks to moveMask without
            // clearing it, so the highlight shows both.
            if((unit = playerUnitAtCursor()) != -1) {
              selectedUnit = unit;
              int count = 0;
              if(0 != computeMoveRange(moveMask, unit, true)) {
                menuOptions[count++] = 4;
              }
              if(0 != markReachable(unit, unitData[unit * 8 + 2], unitData[unit * 8 + 3], false)) {
                menuOptions[count++] = 1;
              }
              menuOptions[count++] = 3;
              setMenuCount(count);
              moveHighlight = moveMask;
              forceRedraw = true;
              screen = GAME_COMMAND;
              return;
            }
            // Fire on a cell without a selectable unit asks whether to end the turn. Yes starts
            // the enemy turn, and no stays idle.
            showDialog(GAME_IDLE, GAME_ENEMY_TURN, "\u56de\u5408\u7ed3\u675f", null, null);
          } else if(GAME_MOVE == screen) {
            int cursor = cursorIndex();
            // A highlighted cell starts the walk. Any other cell cancels the move and leaves the
            // unit ready.
            if(0 != moveHighlight[cursor]) {
              startMoveAnimation(selectedUnit, mapX + cursorX, mapY + cursorY);
              return;
            }
            screen = GAME_IDLE;
            moveHighlight = null;
          } else if(GAME_ATTACK == screen) {
            // Attacking also uses up a walk made before the command.
            if(movedBeforeCommand) {
              movedBeforeCommand = false;
              unitData[selectedUnit * 8 + 0] = 2;
            }
            byte target;
            // Only tiles holding an enemy unit (index 21 or more) in reach start a fight; any
            // other tile cancels the attack.
            if((target = tiles[cursorIndex()]) >= 21 && -2 == moveMask[cursorIndex()]) {
              startCombat(selectedUnit, target, false);
            } else {
              screen = GAME_IDLE;
            }
            moveHighlight = null;
            return;
          }
        }
      }
    }
  }

  private void setMenuCount(int count) {
    menuCount = count;
    menuCursor = 0;
  }

  /**
   * In GAME_COMMAND it draws the rows built by handleKeys, with a pointer when there is more than
   * one. On the idle, move and attack screens it shows one hint row whose label depends on the
   * cell under the cursor; on other screens it draws nothing. Rows stack upwards from y 100 at the
   * right edge and move 20 pixels higher when the cursor is in the bottom-right corner, so they do
   * not cover it.
   */
  private void drawCommandMenu(Graphics g) {
    if(GAME_COMMAND != screen) {
      menuOptions[0] = 3;
      menuCount = 1;
      int cursor = cursorIndex();
      byte unit = tiles[cursor];
      if(screen == GAME_IDLE) {
        if(unit >= 0 && unit < 21 && unitData[unit * 8 + 0] != 2) {
          menuOptions[0] = 0;
        } else {
          menuOptions[0] = 2;
        }
      } else if(screen == GAME_MOVE) {
        if(1 == moveMask[cursor]) {
          menuOptions[0] = 4;
        }
      } else {
        if(screen != GAME_ATTACK) {
          return;
        }
        if(-2 == moveMask[cursor]) {
          menuOptions[0] = 1;
        }
      }
    }
    SpriteFrame frame = frames[1];
    // Labels are indexed by option code. Codes 0 and 2 appear only as hints outside GAME_COMMAND.
    String[] labels = {"\u786e\u5b9a", "\u6218\u6597", "\u884c\u52a8\u7ed3\u675f", "\u7ed3\u675f", "\u79fb\u52a8"};
    int top = 100 - frame.height * menuCount;
    if(cursorY == 4 && cursorX > 3) {
      top -= 20;
    }
    int left = 128 - frame.width;
    for(int row = 0;row < menuCount;row++) {
      int y = top + row * frame.height;
      g.setColor(186, 90, 4);
      g.fillRect(left, y, frame.width, frame.height);
      g.setColor(0);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString(labels[menuOptions[row]], left + 24, y + 1, Graphics.HCENTER | Graphics.TOP);
    }
    if(1 != menuCount) {
      drawSprite(g, 8, left + 1, top + frame.height * menuCursor + 1);
    }
  }

  private int cursorIndex() {
    return (mapY + cursorY) * mapWidth + mapX + cursorX;
  }

  /**
   * The 12 sprites form four groups of three types: player ready, player acted, enemy ready, enemy
   * acted. An acted enemy of type 1 uses index 1 + 6 + 3 = 10, which is sprite 119.
   */
  private static int getSpriteIndex(int type, boolean ready, boolean enemy) {
    byte[] sprites = {115, 113, 114, 124, 121, 122, 118, 111, 112, 123, 119, 120};
    if(enemy) {
      type += 6;
    }
    if(!ready) {
      type += 3;
    }
    return sprites[type];
  }

  /**
   * Always draws two HUD digits. Tens are capped at 9, so 123 shows as "93", and 7 shows as "07".
   */
  private void drawTwoDigits(int value, int x, int y, Graphics g) {
    int tens;
    if((tens = value / 10) > 9) {
      tens = 9;
    }
    int nextX = x + drawHudDigit(g, tens, x, y);
    drawHudDigit(g, value % 10, nextX + 1, y);
  }

  private int drawHudDigit(Graphics g, int digit, int x, int y) {
    return drawSprite(g, (new byte[] {99, 90, 91, 92, 93, 94, 95, 96, 97, 98})[digit], x, y);
  }

  /**
   * Leaves out a leading zero and returns the x after the last digit, so a following sprite can be
   * placed there.
   */
  private int drawNumber(Graphics g, int value, int x, int y) {
    int tens;
    if((tens = value / 10) != 0) {
      x += drawSmallDigit(g, tens, x, y);
    }
    return x + drawSmallDigit(g, value % 10, x + 1, y);
  }

  private int drawSmallDigit(Graphics g, int digit, int x, int y) {
    byte[] sprites = {89, 80, 81, 82, 83, 84, 85, 86, 87, 88};
    SpriteFrame frame = frames[sprites[digit]];
    drawSprite(g, sprites[digit], x, y);
    return frame.width;
  }

  /**
   * Redraws only while shopDirty is set. It draws three 21 pixel rows with unit icon and price,
   * then the exit row, filling the selected row in the lighter colour. The price block is centred
   * using the width of two '2' digits, which fits the two-digit prices in shopPrices.
   */
  private void drawShopMenu(Graphics g) {
    if(shopDirty) {
      shopDirty = false;
      for(int row = 0;row < 3;row++) {
        g.setColor(8342067);
        if(row == shopIndex) {
          g.setColor(14847064);
        }
        g.fillRect(16, 10 + row * 21, 80, 21);
      }
      g.setColor(8342067);
      if(3 == shopIndex) {
        g.setColor(14847064);
      }
      g.fillRect(16, 73, 80, 17);
      for(int row = 0;row < 3;row++) {
        int overlap = 0;
        if(0 != row) {
          overlap = 2;
        }
        drawFrame(g, 16, 10 + row * 21 - overlap, 50, 21 + overlap, false, true, true);
        drawFrame(g, 64, 10 + row * 21 - overlap, 32, 21 + overlap, false, true, true);
        drawCentered(g, shopIcons[row], 16, 10 + row * 21, 50, 21);
        SpriteFrame digit = frames[81];
        int priceWidth = digit.width + digit.width + 2;
        int digitHeight = digit.height;
        int priceX = 66 + (30 - (priceWidth + frames[101].width) >> 1);
        int priceY = 10 + row * 21 + (21 - digitHeight >> 1);
        drawSprite(g, 101, drawNumber(g, shopPrices[row], priceX, priceY) + 4, priceY);
      }
      drawFrame(g, 16, 71, 80, 19, false, true, true);
      drawCentered(g, 100, 16, 73, 80, 17);
      drawFrame(g, 16, 10, 80, 80, true, false, false);
    }
  }

  /**
   * Draws up to three nested rectangles: the outer and innermost in black, the one between them in
   * the light frame colour.
   */
  private static void drawFrame(Graphics g, int dstX, int dstY, int width, int height, boolean outer, boolean inner, boolean innermost) {
    g.setColor(14847064);
    if(inner) g.drawRect(dstX + 1, dstY + 1, width - 2, height - 2);
    g.setColor(0);
    if(outer) g.drawRect(dstX, dstY, width, height);
    if(innermost) g.drawRect(dstX + 2, dstY + 2, width - 4, height - 4);
  }

  /**
   * A light line with optional dark lines one pixel above and below it.
   */
  private static void drawShadedLine(Graphics g, int x1, int y1, int x2, int y2, boolean above, boolean middle, boolean below) {
    g.setColor(14847064);
    if(middle) g.drawLine(x1, y1, x2, y2);
    g.setColor(0);
    if(above) g.drawLine(x1, y1 - 1, x2, y2 - 1);
    if(below) g.drawLine(x1, y1 + 1, x2, y2 + 1);
  }

  /**
   * Centres a sprite inside the given box using its frame size.
   */
  private void drawCentered(Graphics g, int sprite, int x, int y, int width, int height) {
    SpriteFrame frame = frames[sprite];
    drawSprite(g, sprite, x + (width - frame.width >> 1), y + (height - frame.height >> 1));
  }

  /**
   * Draws one frame of the in-game sheet at (x, y) by clipping to the frame and offsetting the
   * sheet. It then restores the full 128 by 128 clip and returns the frame width, so callers can
   * place sprites side by side.
   */
  private int drawSprite(Graphics g, int sprite, int x, int y) {
    SpriteFrame frame = frames[sprite];
    g.setClip(x, y, frame.width, frame.height);
    SpriteUtil.drawClippedImage(g, ingameSprites, x, y, frame.offsetX, frame.offsetY, frame.width, frame.height);
    g.setClip(0, 0, 128, 128);
    return frame.width;
  }

  // shows a yes/no dialog; "yes" goes to yesScreen, "no" to noScreen
  private void showDialog(byte noScreen, byte yesScreen, String title, String yes, String no) {
    // Null labels fall back to the default pair used for yes/no questions.
    if(null == yes) {
      yes = "\u662f";
    }
    if(null == no) {
      no = "\u5426";
    }
    dialogNoScreen = noScreen;
    nextScreen = yesScreen;
    dialogTitle = title;
    yesLabel = yes;
    noLabel = no;
    dialogDirty = true;
    dialogSelection = 0;
    screen = GAME_DIALOG;
  }

  /**
   * Draws only while dialogDirty is set. The box is as wide as the widest of the title and the two
   * labels plus padding, and the row of the current selection is filled with the light colour.
   */
  private void drawDialog(Graphics g) {
    if(dialogDirty) {
      dialogDirty = false;
      int width = SpriteUtil.measureWidth(dialogTitle);
      int yesWidth = SpriteUtil.measureWidth(yesLabel);
      int noWidth = SpriteUtil.measureWidth(noLabel);
      if(width < yesWidth) {
        width = yesWidth;
      }
      if(width < noWidth) {
        width = noWidth;
      }
      width += 8;
      int x = 128 - width >> 1;
      g.setColor(8342067);
      g.fillRect(x, 40, width + 25, 48);
      int selectionY = 56;
      if(0 != dialogSelection) {
        selectionY += 16;
      }
      g.setColor(14847064);
      g.fillRect(x, selectionY, width + 25, 16);
      drawFrame(g, x, 40, width + 25, 16, true, true, true);
      drawFrame(g, x, 54, width + 25, 18, true, true, true);
      drawFrame(g, x, 70, width + 25, 18, true, true, true);
      drawFrame(g, x, 40, width + 25, 48, true, true, false);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString(dialogTitle, x + 30, 42, Graphics.HCENTER | Graphics.TOP);
      g.drawString(yesLabel, x + 30, 57, Graphics.HCENTER | Graphics.TOP);
      g.drawString(noLabel, x + 30, 73, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Opens a message box. Confirming it in handleKeys goes to next.
   */
  private void showMessage(byte next, String text) {
    nextScreen = next;
    messageText = text;
    messageShown = true;
    screen = GAME_MESSAGE;
  }

  /**
   * Draws only once per showMessage. The text row sits above a highlighted button row, and the box
   * width follows the message text.
   */
  private void drawMessageBox(Graphics g) {
    if(messageShown) {
      messageShown = false;
      int width = SpriteUtil.measureWidth(messageText) + 8;
      int x = 128 - width >> 1;
      g.setColor(8342067);
      g.fillRect(x, 50, width + 20, 17);
      g.setColor(14847064);
      g.fillRect(x, 67, width + 20, 14);
      drawFrame(g, x, 50, width + 20, 19, false, true, true);
      drawFrame(g, x, 65, width + 20, 18, false, true, true);
      drawFrame(g, x, 50, width + 20, 33, true, false, false);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      int textOffset;
      if(messageText != "MISSION COMPLETE") {
        textOffset = 27;
      } else {
        textOffset = 45;
      }
      g.drawString(messageText, x + textOffset, 54, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u7ed3\u675f", 45 + (128 - width) >> 1, 69, Graphics.HCENTER | Graphics.TOP);
    }
  }

  // one step of the movement flood fill; costMap holds the remaining movement points
  private boolean tryExpandMove(int x, int y, int unitType, byte[] costMap, byte[] queue, byte step, int slot, boolean enemy) {
    // A cell is entered only if it is on the map, not a blocker, not terrain 4, not yet reached
    // and not held by the other side; friendly units may be passed through. Its remaining points
    // are the highest value among its already reached neighbours minus the terrain cost, and
    // terrains 5 and 6 cost the same as terrain 0.
    if(x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
      int cell = y * mapWidth + x;
      if(tiles[cell] == -3) {
        return false;
      }
      int terrain;
      if((terrain = level.getPixel(x, y)) != 4 && 0 == costMap[cell]) {
        if(terrain == 5 || terrain == 6) {
          terrain = 0;
        }
        if(!enemy && tiles[cell] >= 21) {
          return false;
        }
        if(enemy && tiles[cell] < 21 && tiles[cell] >= 0) {
          return false;
        }
        byte best = 0;
        if(y > 0 && costMap[cell - mapWidth] > 0) {
          best = costMap[cell - mapWidth];
        }
        if(x != mapWidth - 1 && costMap[cell + 1] > best) {
          best = costMap[cell + 1];
        }
        if(y != mapHeight - 1 && costMap[cell + mapWidth] > best) {
          best = costMap[cell + mapWidth];
        }
        if(x > 0 && costMap[cell - 1] > best) {
          best = costMap[cell - 1];
        }
        byte cost;
        // Four costs per unit type, for terrains 0 to 3. Starting from 61 points, type 0 crosses
        // three terrain 0 tiles (41, 21, 1 left) or four terrain 2 tiles. Types 1 and 2 can never
        // enter terrain 3, whose cost of 65 is more than the 61 they start with.
        if((cost = (new byte[] {20, 30, 15, 60, 15, 20, 12, 65, 20, 60, 15, 65})[unitType * 4 + terrain]) > best) {
          return false;
        }
        costMap[cell] = (byte) (best - cost);
        // The queue has three columns of 60 entries: x, y and the path step.
        queue[slot] = (byte) x;
        queue[slot + 60] = (byte) y;
        queue[slot + 120] = step;
        return true;
      }
      return false;
    }
    return false;
  }

  private static void clear(byte[] data) {
    for(int i = 0;i < data.length;i++) {
      data[i] = 0;
    }
  }

  // marks units of the other side in attack range with -2 and returns their number
  private int markReachable(int unit, int x, int y, boolean clearMask) {
    // A player unit targets enemy indices 21..41, and an enemy targets player indices 0..20.
    int firstTarget = 21;
    int lastTarget = 42;
    if(unit >= 21) {
      firstTarget = 0;
      lastTarget = 21;
    }
    if(clearMask) {
      clear(moveMask);
    }
    int count = 0;
    int cell = y * mapWidth + x;
    if(unitData[unit * 8 + 1] == 2) {
      // ranged unit: diamond of radius 3
      int halfWidth = 0;
      int row;
      // Rows y-3 to y widen the half width from 0 to 3, and later rows narrow it back, covering
      // every cell within three orthogonal steps. Ranged units use only this diamond, which
      // already includes the four neighbours.
      for(row = y - 3;row != y;row++) {
        for(int col = x - halfWidth;col < x + halfWidth + 1;col++) {
          if(col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && tiles[row * mapWidth + col] >= firstTarget
              && tiles[row * mapWidth + col] < lastTarget) {
            moveMask[row * mapWidth + col] = -2;
            count++;
          }
        }
        halfWidth++;
      }
      for(;row < y + 3 + 1;row++) {
        for(int col = x - halfWidth;col < x + halfWidth + 1;col++) {
          if(col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && tiles[row * mapWidth + col] >= firstTarget
              && tiles[row * mapWidth + col] < lastTarget) {
            moveMask[row * mapWidth + col] = -2;
            count++;
          }
        }
        halfWidth--;
      }
      return count;
    }
    // Other unit types only reach the four orthogonal neighbours.
    if(y > 0 && tiles[cell - mapWidth] >= firstTarget && tiles[cell - mapWidth] < lastTarget) {
      moveMask[cell - mapWidth] = -2;
      count++;
    }
    if(x != mapWidth - 1 && tiles[cell + 1] >= firstTarget && tiles[cell + 1] < lastTarget) {
      moveMask[cell + 1] = -2;
      count++;
    }
    if(y != mapHeight - 1 && tiles[cell + mapWidth] >= firstTarget && tiles[cell + mapWidth] < lastTarget) {
      moveMask[cell + mapWidth] = -2;
      count++;
    }
    if(x > 0 && tiles[cell - 1] >= firstTarget && tiles[cell - 1] < lastTarget) {
      moveMask[cell - 1] = -2;
      count++;
    }
    return count;
  }

  // picks the reachable tile from which the selected enemy unit attacks best
  private int findBestMove() {
    int bestScore = -1;
    int bestCell = -1;
    if(0 == computeMoveRange(moveMask, selectedUnit, true)) {
      return -1;
    }
    int unitOffset = selectedUnit * 8;
    byte hp = unitData[unitOffset + 4];
    byte fights = unitData[unitOffset + 5];
    byte type = unitData[unitOffset + 1];
    // For each free tile the unit can reach, target marks from that tile are added and then reset
    // to 0 while scoring, so the free-tile marks stay for the next candidate. The scan runs
    // downward with a strict comparison, so among equal scores the highest cell index wins.
    for(int cell = mapWidth * mapHeight - 1;cell >= 0;cell--) {
      if(1 == moveMask[cell]) {
        int cover = terrainCover[level.getPixel(cell % mapWidth, cell / mapWidth)];
        if(0 != markReachable(selectedUnit, cell % mapWidth, cell / mapWidth, false)) {
          for(int target = mapWidth * mapHeight - 1;target >= 0;target--) {
            if(-2 == moveMask[target]) {
              moveMask[target] = 0;
              int targetOffset = tiles[target] * 8;
              byte targetType = unitData[targetOffset + 1];
              byte targetHp = unitData[targetOffset + 4];
              byte targetFights = unitData[targetOffset + 5];
              int targetCover = terrainCover[level.getPixel(target % mapWidth, target / mapWidth)];
              // Score example: own strength 10*100*100 = 100000 against a target of hp 5, modifier
              // 100, cover 120 and one fight (60000 + 10000 = 70000) gives 100000*1000/70000 =
              // 1428.
              int score = (hp * attackModifier(type, cell, targetType, target) * cover + fights * 10000) * 1000
                  / (targetHp * attackModifier(targetType, target, type, cell) * targetCover + targetFights * 10000);
              if(bestScore < score) {
                bestScore = score;
                bestCell = cell;
                bestTargetUnit = tiles[target];
              }
            }
          }
        }
      }
    }
    return bestCell;
  }

  /**
   * Four modifiers per unit type: against types 0 and 1, against type 2 from an adjacent cell, and
   * against type 2 from further away. For example, a type 0 unit facing a ranged unit that fires
   * from three tiles away gets index 3, a modifier of 1, while the ranged unit gets 125 against
   * it.
   */
  private int attackModifier(int unitType, int unitCell, int otherType, int otherCell) {
    byte[] modifiers = {100, 75, 75, 1, 125, 100, 100, 1, 125, 100, 100, 100};
    int index = unitType * 4 + otherType;
    if(otherType == 2 && unitCell != otherCell - mapWidth && unitCell != otherCell + 1 && unitCell != otherCell + mapWidth
        && unitCell != otherCell - 1) {
      index++;
    }
    return modifiers[index];
  }

  // fills mask with the unit's reach; with markFree set, free tiles become 1 and their number is returned,
  // otherwise mask gets the path step of each reachable tile
  private int computeMoveRange(byte[] mask, int unit, boolean markFree) {
    // A null mask is replaced by a local grid, so only the count is returned to the caller.
    if(null == mask) {
      mask = new byte[mapWidth * mapHeight];
    }
    clear(mask);
    int unitOffset = unit * 8;
    byte type = unitData[unitOffset + 1];
    boolean enemy = unit >= 21;
    byte startX = unitData[unitOffset + 2];
    byte startY = unitData[unitOffset + 3];
    // The start cell begins with 61 movement points.
    mask[startY * mapWidth + startX] = 61;
    // queue holds x at 0..59, y at 60..119 and path step at 120..179
    byte[] queue = new byte[180];
    queue[0] = startX;
    queue[60] = startY;
    queue[120] = 1;
    byte step = 2;
    int first = 0;
    int count = 1;
    int end = 0;
    // Breadth-first in passes: each pass expands the tiles added by the previous one, using the
    // current step, and the search stops when a pass adds nothing. With markFree unset, the start
    // keeps step 1 and every later tile its pass number, which startMoveAnimation walks back
    // along.
    while(end != count) {
      end = count;
      for(int k = first;k < end;k++) {
        byte x = queue[k];
        byte y = queue[60 + k];
        if(tryExpandMove(x, y - 1, type, mask, queue, step, count, enemy)) {
          count++;
        }
        if(tryExpandMove(x + 1, y, type, mask, queue, step, count, enemy)) {
          count++;
        }
        if(tryExpandMove(x, y + 1, type, mask, queue, step, count, enemy)) {
          count++;
        }
        if(tryExpandMove(x - 1, y, type, mask, queue, step, count, enemy)) {
          count++;
        }
      }
      first = end;
      step++;
    }
    int free = count;
    if(!markFree) {
      for(int k = 0;k < count;k++) {
        mask[queue[60 + k] * mapWidth + queue[k]] = queue[120 + k];
      }
      return 0;
    }
    // Occupied reached cells, including the unit's own, become 0 and are not counted.
    for(int k = 0;k < count;k++) {
      int cell = queue[60 + k] * mapWidth + queue[k];
      if(tiles[cell] == -1) {
        mask[cell] = 1;
      } else {
        mask[cell] = 0;
        free--;
      }
    }
    return free;
  }

  private void tryBuy() {
    // The shop opens only from the idle, move and attack screens. A full roster, canBuy being
    // unset or an empty deploy area each show a message that returns to the current screen.
    if(screen == GAME_IDLE || screen == GAME_MOVE || screen == GAME_ATTACK) {
      nextScreen = screen;
      messageShown = true;
      if(maxUnits == playerUnitCount) {
        showMessage(screen, "\u90e8\u961f\u6570\u8fc7\u591a");
        return;
      }
      if(!canBuy) {
        showMessage(screen, "\u65e0\u6cd5\u8d2d\u4e70");
        return;
      }
      int freeCells = 0;
      deployMask = new byte[mapWidth * mapHeight];
      byte[] range = new byte[mapWidth * mapHeight];
      // units can be deployed where any ready player unit could move
      for(int unit = 0;unit < 21;unit++) {
        if(unitData[unit * 8 + 0] == 1) {
          int reachable = computeMoveRange(range, unit, true);
          if(0 != reachable) {
            for(int cell = 0;cell < deployMask.length;cell++) {
              deployMask[cell] |= range[cell];
            }
            // Overlapping ranges are counted more than once, but the sum is only tested against
            // zero.
            freeCells += reachable;
          }
        }
      }
      if(0 == freeCells) {
        showMessage(screen, "\u65e0\u6cd5\u90e8\u7f72");
        return;
      }
      shopReturnScreen = screen;
      screen = GAME_SHOP;
      shopIndex = 0;
      shopDirty = true;
    }
  }

  /**
   * Returns the player unit under the cursor unless it has already acted (state 2), or -1.
   */
  private byte playerUnitAtCursor() {
    byte unit;
    if((unit = tiles[cursorIndex()]) != -1 && unit != -3 && unit < 21) {
      if(unitData[unit * 8 + 0] == 2) {
        return -1;
      }
      return unit;
    }
    return -1;
  }

  /**
   * Returns nextInt or its negation. Callers reduce it with % 10, % 3, % 2 or & 3.
   */
  private int randomPositive() {
    int value = rng.nextInt();
    if(0 < value) {
      return value;
    }
    return -value;
  }

  /**
   * Works out both sides' damage before the animation starts. The animation then only shows it,
   * and drawCombat applies it at the end.
   */
  private void startCombat(int attacker, int defender, boolean counterAttack) {
    attackerIndex = attacker;
    defenderIndex = defender;
    this.counterAttack = counterAttack;
    combatPhase = 0;
    combatTick = 0;
    // Each side gets a shuffled permutation of the ten soldier slots. drawCombat draws only the
    // first soldier entries, so soldiers vanish from random positions.
    for(byte k = 0;k < 10;k++) {
      attackerOrder[k] = k;
      defenderOrder[k] = k;
    }
    // shuffle the soldier positions of both sides
    for(byte k = 0;k < 10;k++) {
      byte swap = (byte) (randomPositive() % 10);
      byte tmp = attackerOrder[swap];
      attackerOrder[swap] = attackerOrder[k];
      attackerOrder[k] = tmp;
      swap = (byte) (randomPositive() % 10);
      tmp = defenderOrder[swap];
      defenderOrder[swap] = defenderOrder[k];
      defenderOrder[k] = tmp;
    }
    int attackerOffset = attacker * 8;
    byte attackerType = unitData[attackerOffset + 1];
    byte attackerHp = unitData[attackerOffset + 4];
    byte attackerX = unitData[attackerOffset + 2];
    byte attackerY = unitData[attackerOffset + 3];
    byte attackerFights = unitData[attackerOffset + 5];
    attackerSoldiers = attackerHp;
    int defenderOffset = defender * 8;
    byte defenderType = unitData[defenderOffset + 1];
    byte defenderHp = unitData[defenderOffset + 4];
    byte defenderX = unitData[defenderOffset + 2];
    byte defenderY = unitData[defenderOffset + 3];
    byte defenderFights = unitData[defenderOffset + 5];
    defenderSoldiers = defenderHp;
    int attackerCover = terrainCover[level.getPixel(attackerX, attackerY)];
    int defenderCover = terrainCover[level.getPixel(defenderX, defenderY)];
    int defenderModifier = attackModifier(defenderType, defenderX + defenderY * mapWidth, attackerType, attackerX + attackerY * mapWidth);
    int attackerModifier = attackModifier(attackerType, attackerX + attackerY * mapWidth, defenderType, defenderX + defenderY * mapWidth);
    int defenderStrength = defenderHp * defenderModifier * defenderCover + defenderFights * 10000;
    int attackerStrength = attackerHp * attackerModifier * attackerCover + attackerFights * 10000;
    // The stronger side deals (its hp + 2) / 3 plus 0 to 2, capped at the other side's hp; the
    // weaker side deals that amount scaled by the strength ratio. Player 100000 at hp 10 against
    // enemy 72000 at hp 6: the enemy takes 4 to 6, say 5, and the player 5*72000/100000 = 3. The
    // side that started the fight deals up to one point more only when it is also the stronger
    // side.
    if(defenderStrength > attackerStrength) {
      attackerDamage = (defenderHp + 2) / 3 + randomPositive() % 3;
      if(attackerDamage > attackerHp) {
        attackerDamage = attackerHp;
      }
      defenderDamage = attackerDamage * attackerStrength / defenderStrength;
      if(counterAttack) {
        attackerDamage += randomPositive() % 2;
        if(attackerDamage > attackerHp) {
          attackerDamage = attackerHp;
        }
      }
      if(defenderDamage > defenderHp) {
        defenderDamage = defenderHp;
      }
    } else {
      defenderDamage = (attackerHp + 2) / 3 + randomPositive() % 3;
      if(defenderDamage > defenderHp) {
        defenderDamage = defenderHp;
      }
      attackerDamage = defenderDamage * defenderStrength / attackerStrength;
      if(!counterAttack) {
        defenderDamage += randomPositive() % 2;
        if(defenderDamage > defenderHp) {
          defenderDamage = defenderHp;
        }
      }
      if(attackerDamage > attackerHp) {
        attackerDamage = attackerHp;
      }
    }
    screen = GAME_COMBAT;
    cancelRequested = false;
  }

  /**
   * Builds pathTiles by walking back from (x, y) along decreasing step numbers from
   * computeMoveRange. The destination's step minus 1 is the path length: a destination with step 4
   * gives a three-tile path, filled from index 2 down to 0.
   */
  private void startMoveAnimation(byte unit, int x, int y) {
    byte[] steps = new byte[mapWidth * mapHeight];
    computeMoveRange(steps, unit, false);
    byte length = (byte) (steps[y * mapWidth + x] - 1);
    pathTiles = new byte[length * 2];
    // walk back from the destination along decreasing step numbers
    for(int k = length - 1;k >= 0;k--) {
      pathTiles[k] = (byte) x;
      pathTiles[k + length] = (byte) y;
      int cell = y * mapWidth + x;
      if(y > 0 && steps[cell - mapWidth] == k + 1) {
        y--;
      } else if(x != mapWidth - 1 && steps[cell + 1] == k + 1) {
        x++;
      } else if(y != mapHeight - 1 && steps[cell + mapWidth] == k + 1) {
        y++;
      } else if(x > 0 && steps[cell - 1] == k + 1) {
        x--;
      }
    }
    stepCounter = 3;
    pathIndex = -2;
    byte startX = unitData[unit * 8 + 2];
    byte startY = unitData[unit * 8 + 3];
    centerView(startX, startY);
    // The start cell is emptied so drawMap does not draw the unit there during the walk. The
    // GAME_MOVING branch draws it instead.
    tiles[startY * mapWidth + startX] = -1;
    moveHighlight = null;
    screen = GAME_MOVING;
  }

  // keeps the cursor off the view border while the map can still scroll
  private void clampView() {
    if(cursorX == 5 && mapWidth != mapX + 6) {
      cursorX--;
      mapX++;
    }
    if(cursorX == 0 && 0 != mapX) {
      cursorX++;
      mapX--;
    }
    if(cursorY == 4 && mapHeight != mapY + 5) {
      cursorY--;
      mapY++;
    }
    if(cursorY == 0 && 0 != mapY) {
      cursorY++;
      mapY--;
    }
  }

  // scrolls the view around the tile when it is off screen
  private void centerView(int x, int y) {
    // The tile ends up in column 3 and row 2 of the view, clamped to the map. For example, on a
    // map 12 wide, x 10 gives mapX 7, clamped to 6, and x 1 gives 0.
    if(x < mapX || y < mapY || y >= mapY + 5 || x >= mapX + 6) {
      x -= 3;
      y -= 2;
      if(x < 0) {
        x = 0;
      } else if(x > mapWidth - 6) {
        x = mapWidth - 6;
      }
      if(y < 0) {
        y = 0;
      } else if(y > mapHeight - 5) {
        y = mapHeight - 5;
      }
      mapX = x;
      mapY = y;
    }
  }

  // weakest unit marked as target
  private byte pickCounterTarget() {
    int cell = moveMask.length - 1;
    byte best = -1;
    byte bestType = 3;
    byte bestHp = 11;
    // Lowest type first, then lowest hp. With <= and a downward scan, ties go to the lowest cell
    // index, and the result is -1 when nothing is marked.
    for(;cell >= 0;cell--) {
      if(-2 == moveMask[cell]) {
        byte unit = tiles[cell];
        byte type = unitData[unit * 8 + 1];
        byte hp = unitData[unit * 8 + 4];
        if(type < bestType || type == bestType && hp <= bestHp) {
          bestType = type;
          bestHp = hp;
          best = unit;
        }
      }
    }
    return best;
  }

  // strongest unit marked as target
  private byte pickStrongestTarget() {
    byte bestType = -1;
    byte bestHp = 0;
    byte best = 0;
    // Highest type first, then highest hp, with ties going to the lowest cell. With no marks the
    // result is 0, so the attack option is offered only after markReachable found a target.
    for(int cell = moveMask.length - 1;cell >= 0;cell--) {
      if(-2 == moveMask[cell]) {
        byte unit = tiles[cell];
        byte type = unitData[unit * 8 + 1];
        byte hp = unitData[unit * 8 + 4];
        if(type > bestType || type == bestType && hp >= bestHp) {
          bestType = type;
          bestHp = hp;
          best = unit;
        }
      }
    }
    return best;
  }

  // next ready enemy unit, strongest first; -1 when all have acted
  private byte findTopEnemy() {
    byte bestType = -1;
    byte bestHp = 0;
    byte bestFights = 0;
    byte best = -1;
    for(int unitOffset = 168;unitOffset < 336;unitOffset += 8) {
      if(unitData[unitOffset + 0] == 1) {
        byte type = unitData[unitOffset + 1];
        byte hp = unitData[unitOffset + 4];
        byte fights = unitData[unitOffset + 5];
        // Ordered by type, then hp, then fights. Because of >=, ties go to the later record, and
        // the returned value is the global index, 21..41.
        if(type > bestType || type == bestType && (hp > bestHp || hp == bestHp && fights >= bestFights)) {
          bestType = type;
          bestHp = hp;
          bestFights = fights;
          best = (byte) (unitOffset / 8);
        }
      }
    }
    return best;
  }

  /**
   * Fills the first free record (state 0) of the chosen side with hp 10 and no fights. The
   * returned number counts from the side's first record, so for an enemy it is the global index
   * minus 21; the result is -1 when all 21 records are in use.
   */
  private byte placeUnit(int state, int type, int x, int y, int mobile, int enemy) {
    int unitOffset = 0;
    if(1 == enemy) {
      unitOffset = 168;
    }
    byte unit = 0;
    while(unit < 21) {
      if(unitData[unitOffset + 0] == 0) {
        unitData[unitOffset + 0] = (byte) state;
        unitData[unitOffset + 1] = (byte) type;
        unitData[unitOffset + 2] = (byte) x;
        unitData[unitOffset + 3] = (byte) y;
        unitData[unitOffset + 4] = 10;
        unitData[unitOffset + 5] = 0;
        unitData[unitOffset + 6] = (byte) mobile;
        return unit;
      }
      unit++;
      unitOffset += 8;
    }
    return -1;
  }

  /**
   * Draws one frame of the combat scene and advances its phases. The background is split
   * diagonally between the two units' terrains, the attacker's in the lower-left triangle.
   * Soldiers sit on two diagonal lines per side, and muzzle flashes and explosions follow
   * combatPhase. When the last phase ends, the damage computed by startCombat is applied.
   */
  private void drawCombat(Graphics g) {
    byte[] backgrounds = {21, 20, 24, 23, 0, 22, 22, 26, 25, 29, 28, 0, 27, 27};
    int attackerOffset = attackerIndex * 8;
    int defenderOffset = defenderIndex * 8;
    byte attackerType = unitData[attackerOffset + 1];
    byte defenderType = unitData[defenderOffset + 1];
    byte attackerCount = this.attackerSoldiers;
    byte defenderCount = this.defenderSoldiers;
    byte attackerX = unitData[attackerOffset + 2];
    byte defenderX = unitData[defenderOffset + 2];
    byte attackerY = unitData[attackerOffset + 3];
    byte defenderY = unitData[defenderOffset + 3];
    int attackerTerrain = level.getPixel(attackerX, attackerY);
    int defenderTerrain = level.getPixel(defenderX, defenderY);
    // background split diagonally between the terrains of both units
    int row = 0;
    int y = -16;
    while(y < 100) {
      int col = 0;
      int x = 0;
      while(x < 128) {
        int terrain = defenderTerrain;
        if(col < row) {
          terrain = attackerTerrain;
        }
        drawSprite(g, backgrounds[terrain], x, y);
        if(col == row) {
          drawSprite(g, backgrounds[attackerTerrain + 7], x, y);
        }
        x += 16;
        col++;
      }
      y += 16;
      row++;
    }
    g.fillRect(7, 0, 29, 11);
    drawFrame(g, 7, 0, 29, 11, true, true, true);
    g.fillRect(7, 0, 29, 11);
    drawFrame(g, 7, 0, 29, 11, true, true, true);
    drawShadedLine(g, 15, 0, 115, 100, true, true, true);
    byte[] fireSprites = {107, 106, 105, 110, 109, 108};
    byte[] fireOffsetX = {9, 14, 15, -2, -1, 2};
    byte[] fireOffsetY = {-1, -3, -4, 7, 7, 3};
    byte[] defenderSprites = {19, 17, 16};
    // Defender slots 0 to 5 step 12 pixels diagonally from (39,9), and slots 6 to 9 continue on a
    // parallel line from (66,9). Only the first defenderCount entries of the shuffled order are
    // drawn.
    for(int k = 0;k < defenderCount;k++) {
      byte slot = defenderOrder[k];
      int sx = 39 + slot * 12;
      int sy = 9 + slot * 12;
      if(slot >= 6) {
        sx = 66 + (slot - 6) * 12;
        sy = 9 + (slot - 6) * 12;
      }
      drawSprite(g, defenderSprites[defenderType], sx, sy);
    }
    for(int k = 0;k < attackerCount;k++) {
      byte slot = attackerOrder[k];
      int sx = 18 + slot * 12;
      int sy = 19 + slot * 12;
      if(slot >= 6) {
        sx = 10 + (slot - 6) * 12;
        sy = 42 + (slot - 6) * 12;
      }
      drawSprite(g, shopIcons[attackerType], sx, sy);
    }
    // The firing side shows a flash on about a quarter of its soldiers each frame, chosen at
    // random.
    if(combatPhase == 0 && counterAttack || combatPhase == 1 && !counterAttack) {
      for(int k = 0;k < defenderCount;k++) {
        byte slot = defenderOrder[k];
        int sx = 39 + slot * 12;
        int sy = 9 + slot * 12;
        if(slot >= 6) {
          sx = 66 + (slot - 6) * 12;
          sy = 9 + (slot - 6) * 12;
        }
        if(0 == (randomPositive() & 3)) {
          drawSprite(g, fireSprites[defenderType + 3], sx + fireOffsetX[defenderType + 3], sy + fireOffsetY[defenderType + 3]);
        }
      }
    }
    if(combatPhase == 0 && !counterAttack || combatPhase == 1 && counterAttack) {
      for(int k = 0;k < attackerCount;k++) {
        byte slot = attackerOrder[k];
        int sx = 18 + slot * 12;
        int sy = 19 + slot * 12;
        if(slot >= 6) {
          sx = 10 + (slot - 6) * 12;
          sy = 42 + (slot - 6) * 12;
        }
        if(0 == (randomPositive() & 3)) {
          drawSprite(g, fireSprites[attackerType], sx + fireOffsetX[attackerType], sy + fireOffsetY[attackerType]);
        }
      }
    }
    // The side losing soldiers shows a three-frame explosion on its last drawn soldier, and every
    // third frame removes that soldier. Four casualties therefore take 12 frames.
    if(2 == combatPhase || 3 == combatPhase) {
      byte[] explosion = {104, 102, 103};
      if(2 == combatPhase && !counterAttack || 3 == combatPhase && counterAttack) {
        if(0 != defenderCount) {
          byte slot = defenderOrder[defenderCount - 1];
          int sx = 39 + slot * 12;
          int sy = 9 + slot * 12;
          if(slot >= 6) {
            sx = 66 + (slot - 6) * 12;
            sy = 9 + (slot - 6) * 12;
          }
          drawSprite(g, explosion[combatTick % 3], sx, sy);
          if(2 == combatTick % 3) {
            this.defenderSoldiers--;
          }
        }
      } else if(0 != attackerCount) {
        byte slot = attackerOrder[attackerCount - 1];
        int sx = 18 + slot * 12;
        int sy = 19 + slot * 12;
        if(slot >= 6) {
          sx = 10 + (slot - 6) * 12;
          sy = 42 + (slot - 6) * 12;
        }
        drawSprite(g, explosion[combatTick % 3], sx, sy);
        if(2 == combatTick % 3) {
          this.attackerSoldiers--;
        }
      }
    }
    int attackerLabelX = 9;
    if(attackerCount < 10) {
      attackerLabelX += 2;
    }
    drawNumber(g, attackerCount, attackerLabelX, 3);
    int defenderLabelX = 25;
    if(defenderCount < 10) {
      defenderLabelX += 2;
    }
    drawNumber(g, defenderCount, defenderLabelX, 3);
    drawFrame(g, 0, 0, 128, 100, true, true, true);
    // Phases 0 and 1 are the volleys, 8 ticks each. Phases 2 and 3 are the casualties of each
    // side, at 3 ticks per lost hp, and phase 4 is a 16-tick pause. Without counterAttack the
    // attacker fires first and the defender loses soldiers first; with it the order is reversed.
    // Releasing fire sets cancelRequested and jumps straight to the result.
    if(++combatTick == phaseDurations[combatPhase] || cancelRequested) {
      combatTick = 0;
      if(phaseDurations.length - 1 == combatPhase || cancelRequested) {
        // combat over: apply the damage
        unitData[attackerOffset + 5]++;
        unitData[defenderOffset + 5]++;
        unitData[attackerOffset + 4] -= attackerDamage;
        unitData[defenderOffset + 4] -= defenderDamage;
        // A unit reaching 0 hp is removed from tiles and from its side's count. The attacker is
        // always the player unit here, and the defender always the enemy.
        if(0 == unitData[attackerOffset + 4]) {
          unitData[attackerOffset + 0] = 0;
          tiles[attackerY * mapWidth + attackerX] = -1;
          playerUnitCount--;
        }
        if(0 == unitData[defenderOffset + 4]) {
          unitData[defenderOffset + 0] = 0;
          tiles[defenderY * mapWidth + defenderX] = -1;
          enemyUnitCount--;
        }
        // funds grow by the damage dealt to the enemy unit.
        funds += defenderDamage;
        // After an enemy-started fight, control returns to the enemy turn, with the surviving
        // enemy marked as acted; after a player-started one, the surviving player unit is.
        if(counterAttack) {
          if(0 != unitData[defenderOffset + 4]) {
            unitData[defenderOffset + 0] = 2;
          }
          screen = GAME_ENEMY_TURN;
          return;
        }
        if(0 != unitData[attackerOffset + 4]) {
          unitData[attackerOffset + 0] = 2;
        }
        screen = GAME_IDLE;
        return;
      }
      // A side with no losses has its casualty phase skipped. When phase 2 is skipped this way,
      // phase 3 takes its length from the other side's damage before play continues.
      if(1 != combatPhase && 2 != combatPhase) {
        if(0 == combatPhase || 3 == combatPhase) {
          combatPhase++;
        }
      } else {
        if(counterAttack && 1 == combatPhase || !counterAttack && 2 == combatPhase) {
          lastHit = attackerDamage;
        } else {
          lastHit = defenderDamage;
        }
        combatPhase++;
        phaseDurations[combatPhase] = lastHit * 3;
        if(0 == lastHit) {
          combatPhase++;
          if(3 == combatPhase) {
            if(counterAttack) {
              lastHit = defenderDamage;
            } else {
              lastHit = attackerDamage;
            }
            phaseDurations[combatPhase] = lastHit * 3;
          }
        }
      }
    }
  }

  // one step of the flood fill from the objective; stepMap gets the distance in steps
  private boolean tryExpandPath(int x, int y, int unitType, byte[] stepMap, byte[] queue, byte step, int slot) {
    // Units do not block this search. Only blockers, terrain 4 and, for unit types other than 0,
    // terrain 3 do.
    if(x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
      int cell = y * mapWidth + x;
      if(tiles[cell] == -3) {
        return false;
      }
      int terrain;
      if((terrain = level.getPixel(x, y)) != 4 && 0 == stepMap[cell]) {
        if(terrain == 3 && unitType != 0) {
          return false;
        }
        stepMap[cell] = step;
        queue[slot] = (byte) x;
        queue[slot + mapWidth * mapHeight] = (byte) y;
        return true;
      }
      return false;
    }
    return false;
  }

  // moves the selected enemy unit towards the objective tile
  private boolean pathToTarget(byte x, byte y) {
    clear(moveMask);
    byte type = unitData[selectedUnit * 8 + 1];
    int cellCount = mapWidth * mapHeight;
    byte[] queue = new byte[cellCount * 2];
    queue[0] = (byte) (objectiveIndex % mapWidth);
    queue[cellCount] = (byte) (objectiveIndex / mapWidth);
    byte step = 1;
    int unitCell = y * mapWidth + x;
    moveMask[objectiveIndex] = 1;
    int count = 1;
    int end = 0;
    boolean reached = false;
    // The search spreads out from the objective until the unit's own cell gets a distance.
    while(!reached) {
      int first = end;
      end = count;
      step++;
      for(int k = first;k < end;k++) {
        byte queueX = queue[k];
        byte queueY = queue[cellCount + k];
        if(tryExpandPath(queueX, queueY - 1, type, moveMask, queue, step, count)) {
          count++;
        }
        if(tryExpandPath(queueX + 1, queueY, type, moveMask, queue, step, count)) {
          count++;
        }
        if(tryExpandPath(queueX, queueY + 1, type, moveMask, queue, step, count)) {
          count++;
        }
        if(tryExpandPath(queueX - 1, queueY, type, moveMask, queue, step, count)) {
          count++;
        }
        if(0 != moveMask[unitCell]) {
          reached = true;
          break;
        }
      }
    }
    byte[] range = new byte[mapWidth * mapHeight];
    computeMoveRange(range, selectedUnit, true);
    // Only a free tile in the unit's move range that is strictly closer to the objective than the
    // unit's own cell qualifies. Ties go to the highest cell index. Without such a tile, false is
    // returned and the caller ends the unit's action.
    byte bestStep = step;
    int bestCell = -1;
    for(int cell = mapWidth * mapHeight - 1;cell >= 0;cell--) {
      if(1 == range[cell] && moveMask[cell] != 0 && bestStep > moveMask[cell]) {
        bestStep = moveMask[cell];
        bestCell = cell;
      }
    }
    if(-1 == bestCell) {
      return false;
    }
    startMoveAnimation(selectedUnit, bestCell % mapWidth, bestCell / mapWidth);
    return true;
  }

  /**
   * Opens the exit dialog when the canvas is hidden during play, so the game waits on return,
   * unless a dialog, command menu, message or shop is already up. Its first option resumes the
   * interrupted screen.
   */
  public final void hideNotify() {
    if(mode == MODE_GAME && screen != GAME_DIALOG && screen != GAME_COMMAND && screen != GAME_MESSAGE && screen != GAME_SHOP) {
      if(screen == GAME_COMBAT) {
        hudDirty = true;
        showDialog(GAME_QUIT, screen, "\u4f60\u60f3\u8981:", "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u83dc\u5355");
      } else {
        showDialog(GAME_QUIT, screen, "\u4f60\u60f3\u8981:", "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u83dc\u5355");
        forceRedraw = true;
      }
      repaint();
    }
    System.out.println("hideNotify");
  }

  public final void showNotify() {}
}
