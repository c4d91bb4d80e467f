/*
 * Runs a turn-based tactics game on a 176x208 full-screen canvas. A game thread loops through
 * updateGame, updateTime and a synchronous repaint, and paint both draws and steps the enemy turn,
 * unit slides and combat. The byte mode, together with screenState (14 for level play, 15 for menu
 * screens), chooses what paint draws and what keys do; showDialog and showMessage record which
 * modes come next. Units live in unitData (player slots 0-20, enemy slots 21-41) and are found on
 * the map through cellOwner, which moves, purchases and deaths update. Reach, attack and path
 * searches share reachMap, so each caller rebuilds it before reading.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * FullCanvas gives the game the whole display, and as a Runnable the instance is also the body of
 * the game thread that start creates.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
    // Cancel flag for combat.
    public boolean cancelRequested;

    /**
     * Gates drawHud: input handling, combat ticks and hideNotify set it, and it is cleared once
     * the HUD has been drawn.
     */
    public boolean needsRedraw = true;

    /*
		unitData每个单位8个字节，每个玩家21个单位，一共是336
			0 状态 (0 空, 1 可行动, 2 已行动)
			1 兵种
			2 X
			3 Y
			4 HP
			5 作战次数
			6 AI 推进标志
	*/
    //unit对应的总共有8个字节
    public byte[] unitData = new byte[336];

    /**
     * Occupant of each map cell, row-major: -1 empty, -3 the flag cell from level data, 0-20 a
     * player slot, 21-41 an enemy slot. A slot times 8 is its offset in unitData.
     */
    public byte[] cellOwner = null;

    //到达图
    public byte[] reachMap = null;

    //buy的范围
    public byte[] buyMap = null;

    //移动的路径
    public byte[] movePath = null;

    //地图的宽度
    public int mapWidth = 0;

    //地图的高度
    public int mapHeight = 0;

    /*
			存放行为菜单，值为菜单文字的索引
			0 确定
			1 战斗
			2 行动结束
			3 结束
			4 移动
	*/
    public byte[] actionMenu = new byte[3];
    /**
     * Labels of the title menu, rebuilt by buildMenu; keyPressed matches the selected label text
     * to pick an action, so both places must use the same strings.
     */
    public String[] menuItems;
    public int menuIndex;
    /**
     * Number of actionMenu entries that drawActionMenu shows, and which one is highlighted;
     * setActionCount sets the count and moves the highlight back to the first entry.
     */
    public int actionCount = 1;
    public int actionIndex = 0;
    //屏幕的状态
    public byte screenState;

    //该游戏状态
    public byte mode;

    /**
     * Return targets for overlays: a yes/no dialog goes to dialogAction on its first choice and to
     * dialogNext on its second, where 22 means the title; a message goes to dialogAction on
     * confirm. returnMode is the mode the shop was opened from.
     */
    public byte dialogNext = 0;
    public byte dialogAction = 0;
    public byte returnMode = 0;

    /**
     * Player unit cap checked by openShop; the two counts below track living units per side and
     * change in startLevel, on purchases and on combat deaths.
     */
    public int maxUnits = 0;
    public int playerUnitCount;
    public int enemyUnitCount;
    public boolean shopAvailable = false;
    public String messageText = null;

    public String dialogQuestion = null;

    public String dialogYes;
    public String dialogNo;

    //存放不同单位图片的索引
    public static byte[] unitSprites = {
            18, 14, 15
    };
    //存放不同单位价格的price
    public static byte[] unitCosts = {
            20, 35, 40
    };

    /**
     * Cells that drawMap overlays wherever the value is nonzero. It points at reachMap or buyMap
     * rather than holding a copy, so later writes to those arrays change the overlay too.
     */
    public static byte[] highlightMap = null;

    public int shopCursor;
    public boolean shopDirty;
    public boolean messageDirty;
    public boolean dialogDirty;
    public int dialogChoice;
    public boolean screenDirty = false;
    public int gold;
    public int turnNumber;
    //被选中unit单位的index
    public byte selectedUnit = 0;
    /**
     * Slide state: moveStep counts the four 100 ms sub-steps of a one-cell move, and pathIndex is
     * the movePath entry last reached (-1 while still on the start cell). animFrame counts the
     * enemy attack cue; blinkOn flips every 100 ms.
     */
    public static byte moveStep;
    public static byte pathIndex;
    public static int animFrame;
    public static boolean blinkOn;
    public int moveDX;
    public int moveDY;
    public long lastRedrawTime = 0L;
    /**
     * Combat participants as unit slots. In the prepareCombat calls here the first is always the
     * player unit and the second the enemy, whichever side started the fight.
     */
    public int attackerIndex;
    public int defenderIndex;
    //本次战斗双方的损失
    public int attackerDamage;
    public int defenderDamage;
    public byte attackerCount;
    public byte defenderCount;
    /**
     * True when the enemy started the fight; drawCombat uses it to decide which side fires and
     * loses figures first, and which mode follows the fight.
     */
    public boolean counterAttack;
    /**
     * Permutations of the ten figure positions, shuffled by prepareCombat; drawCombat draws
     * figures in this order and takes losses from the end.
     */
    public static byte[] playerOrder = new byte[10];
    public static byte[] enemyOrder = new byte[10];
    /**
     * Index into phaseDuration of the running combat phase, with phaseTick counting its ticks;
     * roundDamage is the figure loss that sets the current casualty phase's length.
     */
    public int combatPhase;
    public int phaseTick;
    public int roundDamage;

    //战斗动画每个阶段的帧数
    public static int[] phaseDuration =  { 8, 8, 0, 0, 16 };
    /**
     * Cell index from a '9' entry in the level data; level 1's objective compares unit rows with
     * its row, and pathToTarget sends enemies toward it.
     */
    public int targetCell;
    /**
     * Starts as the character that follows an 'F' entry's coordinates; checkObjective may replace
     * it with 82 or 66, and drawMap picks the flag sprite by whether it is 82.
     */
    public int missionFlag;
    /**
     * Player unit against which findBestAttack found its best score; the moving enemy fights it on
     * arrival when attackPending is set.
     */
    public int lastTargetId;
    public int menuSubIndex = 0;
    /**
     * Set when a player unit ends its move within reach of targets; the next End choice, or any
     * confirm in attack-target mode, then marks that unit as acted.
     */
    public boolean moveHold = false;
    public boolean attackPending = false;

    //地形对战斗力的加成
    public static int[] terrainCover =
            {100, 120, 90, 150, 0, 200, 120};
    public static int spriteSize = 8;
    public static int viewSize = 10;
    public final int panelRows = 12;
    public final int bufferSize = 128;
    public static SpriteFrame[] sprites;
    public static String glyphs =
            " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz:"
                    + ";.-\ufffd!,'\ufffd!*#$?1234567890";

    /**
     * Sheet from which drawSpriteClipped cuts every sprites frame; it is the same /ingame.png
     * resource the frame table was loaded for.
     */
    public static Image mapImage;
    public static Image digitsImage;
    public int textScroll;
    /**
     * First briefing line shown; keyPressed stops it at 0 when scrolling up, and drawBriefing
     * clamps it against the text length.
     */
    public int scrollOffset;
    public static BattleCanvas instance;
    public volatile Thread gameThread;
    public boolean running;
    /**
     * Game clock in milliseconds, advanced by updateTime; animation timers, the blink and the
     * input throttle all compare against it.
     */
    public static long gameTime = 0L;
    public static long startTime;
    /**
     * gameTime at the last setScreen call; briefing screens ignore keys for the first second after
     * it.
     */
    private long screenChangeTime;
    private LevelData levelData = new LevelData();
    /**
     * Terrain of the current level; the values getPixel returns index terrainCover, the tables in
     * tryStep and drawHud, and the combat ground tiles.
     */
    public PsmImage currentMap = null;
    public static long lastElapsed;
    public Hashtable imageCache;
    public Random random = new Random(System.currentTimeMillis());
    public int screenWidth = 176;
    public int clipHeight = 208;
    /**
     * Current level: the index into levelMaps, doubled as the index into briefings, and the
     * selector of checkObjective's rule.
     */
    public int levelId = 0;
    /**
     * Top-left cell of the 9x9 window shown on screen; cursorX and cursorY below are relative to
     * it and run from 0 to 8.
     */
    public int mapX = 0;
    public int mapY = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    /**
     * Input code consumed by handleInput, with the values listed in keyReleased; it holds 0
     * whenever no key release is being handled.
     */
    public byte pendingAction = 0;
    public long lastMoveTime = 0L;
    public long lastAnimTime = 0L;
    public long lastBlinkTime = 0L;
    private static String[] aboutText;
    private static String[] helpText;
    /**
     * Two entries per level, intro text then outcome text, each split into lines by loadTexts.
     */
    private static String[][] briefings;
    /**
     * Level setup strings: the first character names the .psm map to load, and startLevel parses
     * codes from index 2 up to the final 'X'.
     */
    private static String[] levelMaps = {
            "1_09385_152_6D1G1E2D3_X",
            "2_44080C0_373B3_093_6A9C7D5E6_79BBAE9_9A5_X",
            "3_272_13252_0416181_797A6C6_68696B5C5_8E4E1_X",
            "2_21022_03133546561_114133563_692B2A6B6B4C3_7C9C7D8_8D5E4E3_F12R_X",
            "1_021326384_244_11040B3_46192_65878B9_7597968E8F9_839_969_X",
            "4_36474847585_402212040_50C1E4D7C9C_6071848_72569_82746_948_F38B_X",
            "3_0658494A3B2B5D4F6F2G2G1_5315372_63B4C5E6B_79A9CBBCDE9GA_81C2D_94B_X",
            "2_3A9BADBD7E8_47C8BB7C9E9_693A1B1_76770_854C2_994_X",
            "4_012205B7C7E_14274_26A5D_3080765767778_4334315_50D3D79_628394847_729_838_938_X",
            "3_0D4G5_2G324143061826_534D308_37281_401122135565_66C7B7A_797B7D7_84CF9_9G2_FH1R_X"
    };
    private long levelStartTime;
    public Hashtable spriteFrames;
    public LevelRenderer spriteManager;
    /**
     * Set until the run loop's first pass has held the splash for two seconds; paint draws /s1.png
     * while it is set.
     */
    private boolean introShown;

    /**
     * Only creates the renderer and arms the splash; loadResources has to run before the canvas is
     * painted, since paint relies on the tables it fills.
     */
    public BattleCanvas() {
        spriteManager = new LevelRenderer();
        introShown = true;
    }

    private boolean exitDialogOpen;

    /**
     * Sets the static instance and LevelRenderer.game, then builds the frame tables: spriteFrames
     * must exist before loadSpriteSheet clears and fills it, and the 128-entry sprites table is
     * filled by the renderer's loadFrames for /ingame.png, which is also cached as mapImage for
     * drawing. It ends in the menu screen state with texts split and the title menu built.
     */
    public void loadResources() {
        instance = this;
        LevelRenderer.game = this;
        imageCache = new Hashtable();
        spriteFrames = new Hashtable();
        loadSpriteSheet("/gfx.obj");
        sprites = new SpriteFrame[128];
        spriteManager.loadFrames("/ingame.png", sprites);
        spriteManager.setCharWidths(glyphs, sprites);
        mapImage = loadImage("/ingame.png");
        digitsImage = loadImage("/digits.png");

        screenState = 15;
        loadTexts();
        buildMenu();
    }

    /**
     * Adds the wall-clock time that passed since the previous call to gameTime, measured from
     * startTime; lastElapsed holds the previous reading. Example: readings of 1000 and then 1150
     * ms add 150.
     */
    private void updateTime() {
        long elapsed = System.currentTimeMillis() - startTime;
        if (lastElapsed != elapsed) {
            long delta = elapsed - lastElapsed;
            gameTime += delta;
            lastElapsed = elapsed;
        }
    }

    /**
     * Game loop: after the one-time splash, each pass handles input, advances the clock and
     * repaints; serviceRepaints waits until the frame is painted, which paces the loop. Once
     * running is false the MIDlet reports itself destroyed.
     */
    public void run() {
        while (running) {
            if (introShown) {
                try {
                    // The splash stays up for two seconds before the title menu (mode 16) replaces
                    // it.
                    Thread.sleep(2000L);
                    repaint();
                    introShown = false;
                    mode = 16;
                } catch (Exception ex) {
                }
            }
            updateGame();
            updateTime();
            repaint();
            serviceRepaints();
        }
        Omnicide.getInstance().notifyDestroyed();
    }

    /**
     * Per-pass input step during level play; because of handleInput's 150 ms throttle and because
     * keyReleased resets pendingAction to 0, most of these calls change nothing.
     */
    public synchronized void updateGame() {
        if (screenState == 14) {
            handleInput();
        }
    }

    /**
     * Draws the 9x9 window of 20-pixel cells starting at mapX/mapY. Terrain comes first through
     * the renderer, then for each cell the highlight overlay and the flag or unit with its HP,
     * then the cursor and the action hint. The index (mapY+row)*mapWidth+mapX+col needs the window
     * to lie inside the map, which centerCamera's clamp provides.
     */
    public void drawMap(Graphics g) {
        clipHeight = 176;
        //176*176的地图
        spriteManager.drawMap(levelData, mapX * 20, mapY * 20, 0, 0, 176, 176, g);
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Any nonzero highlight value is drawn, so move cells (1) and attack targets (-2)
                // share the overlay.
                if (null != highlightMap && 0 != highlightMap[(mapY + row) * mapWidth + mapX + col]) {
                    drawSprite(g, 31, col * 20 - 2, row * 20, 20, 20);
                }
                byte owner = cellOwner[(mapY + row) * mapWidth + mapX + col];
                if (-1 != owner) {
                    int lift = 0;
                    // The selected unit is raised one pixel while blinkOn is set in the enemy cue,
                    // attack-target, move-target and action-menu modes, so it bobs.
                    if (owner == selectedUnit && (mode == 23 || mode == 2 || mode == 1 || mode == 4) && blinkOn) {
                        ++lift;
                    }
                    int offset = owner * 8;
                    int flagSprite = 117;
                    if (-3 == owner) {
                        if (82 != missionFlag) {
                            flagSprite = 116;
                        }
                        drawSprite(g, flagSprite, col * 20, row * 20 + lift, 20, 20);
                    } else {
                        // A unit is drawn as active unless its state byte is 2 (acted); owners 21
                        // and up use the enemy frames and HP placement.
                        drawUnit(g, unitFrame(unitData[offset + 1], unitData[offset + 0] != 2, owner >= 21), col * 20 - 2, row * 20 + lift, 20, 20, unitData[offset + 4], owner >= 21);
                    }
                }
            }
        }

        // No cursor during slides, the action menu or the enemy turn; attack-target mode uses
        // sprite 125 in place of 30.
        if (mode != 9 && mode != 4 && mode != 8) {
            int cursorSprite = 30;
            if (mode == 1) {
                cursorSprite = 125;
            }
            drawSprite(g, cursorSprite, cursorX * 20 - 2, cursorY * 20, 20, 20);
        }
        drawActionMenu(g);
    }

    /**
     * Draws the current screen and also advances game logic that is tied to frames. The enemy turn
     * (mode 8), the enemy attack cue (23), slides (9) and combat (10) step here, each gated on
     * gameTime so their speed does not follow the frame rate. As a synchronized method it does not
     * interleave with key handling, updateGame or setScreen.
     */
    public synchronized void paint(Graphics g) {
        if (introShown) {
            try {
                g.drawImage(Image.createImage("/s1.png"), getWidth() / 2,
                        getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception ex) {
            }
        }

        g.setClip(0, 0, 176, 208);

        //光标闪烁
        if (gameTime - lastBlinkTime >= 100L) {
            lastBlinkTime = gameTime;
            blinkOn = !blinkOn;
        }

        if (screenState == 14) {
            // The full map is drawn only on frames where screenDirty was set; branches below that
            // need the map on every frame draw it themselves.
            if (screenDirty) {
                screenDirty = false;
                drawMap(g);
                clipHeight = 208;
            }
            if (mode == 8) {
                // Enemy turn: each frame takes the strongest enemy still in state 1 (see
                // findTopEnemy) and lets it make one decision; when none is left, the turn ends.
                selectedUnit = findTopEnemy();
                if (-1 == selectedUnit) {
                    // End of the enemy turn: every living unit on both sides becomes ready (state
                    // 1), and player units, whose offsets are below 168, heal on terrain 5 and 6.
                    for (int offset = 0; offset < 336; offset += 8) {
                        if (unitData[offset] != 0) {
                            unitData[offset] = 1;
                            if (offset < 168) {
                                int terrain = currentMap.getPixel(unitData[offset + 2], unitData[offset + 3]);
                                byte hp = unitData[offset + 4];
                                // Terrain 5 adds half the HP, at least 1: 1 becomes 2 and 6
                                // becomes 9. Terrain 6 adds a quarter, or 1 below 4 HP: 3 becomes
                                // 4 and 8 becomes 10. The result is capped at 10.
                                if (terrain == 5) {
                                    if (1 == hp) {
                                        ++hp;
                                    } else {
                                        hp += hp >> 1;
                                    }
                                }
                                if (terrain == 6) {
                                    if (hp < 4) {
                                        ++hp;
                                    } else {
                                        hp += hp >> 2;
                                    }
                                }
                                if (10 < hp) {
                                    hp = 10;
                                }
                                unitData[offset + 4] = hp;
                            }
                        }
                    }
                    ++turnNumber;
                    // The turn count rises before checkObjective so that turn limits see the new
                    // round; if play goes on, a round message leads back to free selection (mode
                    // 0).
                    if (!checkObjective()) {
                        screenDirty = true;
                        clampCamera();
                        showMessage((byte) 0, "回合" + turnNumber);
                    }
                } else {
                    int offset = selectedUnit * 8;
                    byte unitX = unitData[offset + 2];
                    byte unitY = unitData[offset + 3];
                    // An enemy with a target already in range attacks where it stands after the
                    // cue animation; otherwise it looks for a cell to move to and attack from.
                    if (0 != markReachable(selectedUnit, unitX, unitY, true)) {
                        animFrame = -1;
                        mode = 23;
                        centerCamera(unitX, unitY);
                    } else {
                        int bestCell = findBestAttack();
                        if (-1 != bestCell) {
                            startMoveTo(selectedUnit, bestCell % mapWidth, bestCell / mapWidth);
                            attackPending = true;
                        } else if (0 == unitData[offset + 6]) {
                            unitData[offset + 0] = 2;
                        } else if (!pathToTarget(unitX, unitY)) {
                            unitData[offset + 0] = 2;
                        }
                    }
                }
            } else if (mode == 10) {
                // Combat advances one tick per 50 ms; needsRedraw makes the HUD below the battle
                // view draw again.
                if (gameTime - lastRedrawTime >= 50L) {
                    lastRedrawTime = gameTime;
                    drawCombat(g);
                    needsRedraw = true;
                }
            } else if (mode == 23) {
                // Enemy attack cue: animFrame runs from -1 to 6 at 100 ms per frame while the
                // attacker blinks on the map, then combat starts against the weakest player unit
                // in range.
                if (gameTime - lastAnimTime >= 100L) {
                    lastAnimTime = gameTime;
                    ++animFrame;
                    drawMap(g);
                    if (animFrame == 6) {
                        // The player unit goes first and counter is true, recording that the enemy
                        // started the fight.
                        prepareCombat(findWeakestEnemy(), selectedUnit, true);
                    }
                }
            } else if (mode == 9) {
                if (gameTime - lastAnimTime >= 100L) {
                    lastAnimTime = gameTime;
                    ++moveStep;
                    int offset = selectedUnit * 8;
                    byte stepX = unitData[offset + 2];
                    byte stepY = unitData[offset + 3];
                    // Once the path has begun, the drawn base cell is the last path entry reached;
                    // before that it is the start cell, which startMoveTo has already cleared from
                    // cellOwner.
                    if (pathIndex >= 0) {
                        stepX = movePath[pathIndex];
                        stepY = movePath[pathIndex + (movePath.length >> 1)];
                    }
                    // On every fourth 100 ms sub-step the unit reaches the next entry. startMoveTo
                    // sets moveStep to 3 and pathIndex to -2, so the first tick lands here at
                    // once, moves pathIndex to -1 and sets up the first slide from the start cell.
                    if (4 == moveStep) {
                        moveStep = 0;
                        ++pathIndex;
                        if (-1 != pathIndex) {
                            stepX = movePath[pathIndex];
                            stepY = movePath[pathIndex + (movePath.length >> 1)];
                        }
                        // On the last entry the unit is written back into cellOwner and unitData
                        // at its new cell.
                        if (pathIndex == (movePath.length >> 1) - 1) {
                            cellOwner[stepY * mapWidth + stepX] = selectedUnit;
                            unitData[offset + 2] = stepX;
                            unitData[offset + 3] = stepY;
                            // A player unit that now has targets in reach gets a Battle/End menu,
                            // and moveHold makes either choice finish its action; without targets
                            // it has acted at once.
                            if (offset < 168) {
                                if (0 != markReachable(selectedUnit, stepX, stepY, true)) {
                                    actionMenu[0] = 1;
                                    actionMenu[1] = 3;
                                    setActionCount(2);
                                    highlightMap = reachMap;
                                    screenDirty = true;
                                    moveHold = true;
                                    mode = 4;
                                } else {
                                    unitData[offset + 0] = 2;
                                    mode = 0;
                                }
                            } else if (attackPending) {
                                attackPending = false;
                                prepareCombat(lastTargetId, selectedUnit, true);
                            } else {
                                mode = 8;
                                unitData[offset + 0] = 2;
                            }
                        } else {
                            // Between entries, the direction to the next one drives the pixel
                            // slide, and the window scrolls one cell if that entry would fall
                            // outside it.
                            byte nextX = movePath[pathIndex + 1];
                            byte nextY = movePath[pathIndex + 1 + (movePath.length >> 1)];
                            moveDX = nextX - stepX;
                            moveDY = nextY - stepY;
                            if (nextX < mapX) {
                                --mapX;
                            }
                            if (nextY < mapY) {
                                --mapY;
                            }
                            if (nextX >= mapX + 9) {
                                ++mapX;
                            }
                            if (nextY >= mapY + 9) {
                                ++mapY;
                            }
                        }
                    }
                    drawMap(g);
                    // The offset grows by 5 pixels per sub-step (20/4): at moveStep 2 a unit
                    // moving right is drawn 10 pixels past its base cell.
                    drawUnit(g, unitFrame(unitData[offset + 1], true, offset >= 168), (stepX - mapX) * 20 + moveDX * (moveStep * 20 / 4), (stepY - mapY) * 20 + moveDY * (moveStep * 20 / 4), 20, 20, unitData[offset + 4], offset >= 168);
                }
            } else if (mode != 0 && mode != 2 && mode != 1 && mode != 3) {
                if (mode == 5) {
                    drawShopMenu(g);
                } else if (mode == 6) {
                    drawDialog(g);
                } else if (mode == 7) {
                    drawMessage(g);
                } else if (mode == 4) {
                    drawMap(g);
                    drawActionMenu(g);
                }
            } else {
                drawMap(g);
            }

            clipHeight = 208;
            drawHud(g);
        } else {
            clipHeight = 208;
            if (mode != 18 && mode != 17) {
                if (mode == 16) {
                    drawTitle(g);
                } else if (mode == 19) {
                    drawLoading(g);
                } else if (mode == 20) {
                    drawTextPanel(g, aboutText, 0);
                } else if (mode == 21) {
                    drawTextPanel(g, helpText, textScroll);
                }
            } else {
                drawBriefing(g);
            }
        }

    }

    /**
     * Starts the game thread, then resets the clock so that gameTime counts from 0 against the new
     * startTime.
     */
    public synchronized void start() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
        startTime = System.currentTimeMillis();
        gameTime = 0L;
        lastElapsed = 0L;
    }

    /**
     * Returns the image for a resource path from imageCache, loading and caching it on the first
     * request; clearImageCache removes some entries so they are loaded again on their next use.
     */
    public Image loadImage(String name) {
        Image image = (Image) imageCache.get(name);
        if (image == null) {
            try {
                image = Image.createImage(name);
            } catch (IOException e) {
                System.err.println("GetImageFromMgr( name:" + name + ") " + e.toString());
            }
            imageCache.put(name, image);
            return image;
        }
        return image;
    }

    /**
     * Reads the binary frame table: a leading string and an image count, then for each image a
     * name and a frame count, and for each frame an id, x, y, width and height, all through the
     * renderer's readString and readSwappedInt. Frames are stored per image in a Hashtable keyed
     * by Integer id. An IOException is only logged, which keeps whatever was read before it.
     */
    public void loadSpriteSheet(String path) {
        try {
            spriteFrames.clear();
            InputStream in = getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);
            spriteManager.readString(stream);
            int imageCount = spriteManager.readSwappedInt(stream);
            for (int image = 0; image != imageCount; ++image) {
                Hashtable frames = new Hashtable();
                String imageName = spriteManager.readString(stream);
                int frameCount = spriteManager.readSwappedInt(stream);
                for (int frame = 0; frame != frameCount; ++frame) {
                    int frameId = spriteManager.readSwappedInt(stream);
                    int x = spriteManager.readSwappedInt(stream);
                    int y = spriteManager.readSwappedInt(stream);
                    int w = spriteManager.readSwappedInt(stream);
                    int h = spriteManager.readSwappedInt(stream);
                    frames.put(new Integer(frameId), new SpriteFrame(x, y, w, h));
                }
                // The key replaces the name's last four characters with .png and adds a leading
                // slash, so an entry named tiles.bin is filed under /tiles.png, the form of path
                // that loadImage and getSpriteFrame use.
                String key = "/" + imageName.substring(0, imageName.length() - 4) + ".png";
                spriteFrames.put(key, frames);
            }
            stream.close();
        } catch (IOException e) {
            System.err.println(e.toString());
        }
    }

    /**
     * Returns the frame for an image path and id, or a new zero-size frame when either is unknown,
     * so callers always get a non-null result.
     */
    public SpriteFrame getSpriteFrame(String path, int frameId) {
        SpriteFrame empty = new SpriteFrame(0, 0, 0, 0);
        Hashtable frames = (Hashtable) spriteFrames.get(path);
        if (frames == null) {
            return empty;
        }
        SpriteFrame frame = (SpriteFrame) frames.get(new Integer(frameId));
        if (frame == null) {
            return empty;
        }
        return frame;
    }

    /**
     * Handles actions that fire on key press: the shop and the pause dialog during level play, and
     * title, help, about and briefing navigation. In-level moves and confirms are left to
     * keyReleased. getGameAction may reject a key code, in which case action stays 0.
     */
    public synchronized void keyPressed(int keyCode) {
        int sinceScreenChange = (int) Math.abs(gameTime - screenChangeTime);
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            System.err.println(e.toString());
        }
        if (screenState == 14) {
            // '*' asks for the shop in any level mode; openShop itself does nothing outside modes
            // 0, 1 and 2.
            if (keyCode == Canvas.KEY_STAR) { //*
                openShop();
            }
            // The left soft key (-6) pauses with a two-choice dialog: dialogAction is the current
            // mode, so the first choice resumes play, and dialogNext 22 leads to the title.
            if (keyCode == -6 && (0 == mode || 2 == mode || 1 == mode || 3 == mode)) {
                //返回菜单或者是继续游戏
                exitDialogOpen = true;
                showDialog((byte) 22, mode, "你想要:", "返回游戏", "返回菜单");
                screenDirty = true;
                return;
            }
            // During combat the same dialog opens, and resuming returns to mode 10, where
            // drawCombat repaints the whole battle view on its next tick.
            if (keyCode == -6 && mode == 10) {
                //返回菜单或者是继续游戏
                exitDialogOpen = true;
                showDialog((byte) 22, mode, "你想要:", "返回游戏", "返回菜单");
                return;
            }
        } else if (mode == 20) {
            if (keyCode == -7) { //右软键返回主菜单
                setScreen((byte) 16);
                return;//返回
            }
        } else if (mode == 21) {
            if (keyCode == -7) { //右软键返回主菜单
                setScreen((byte) 16);
                return;//返回
            }
            if (action == Canvas.UP && 0 != textScroll) {
                --textScroll;
            }
            // Help scrolls down until textScroll equals helpText.length - 10, so with 15 lines it
            // runs from 0 to 5.
            if (action == Canvas.DOWN && textScroll != helpText.length - 11 + 1) {
                ++textScroll;
            }
        } else if (mode == 17 || mode == 18) {
            // Keys count only once the screen has been up for a second, so a press made as the
            // screen changed does not act on it.
            if (sinceScreenChange > 1000) {
                if (action == Canvas.UP && 0 != scrollOffset) {
                    --scrollOffset; //上
                }
                if (action == Canvas.DOWN) {
                    ++scrollOffset; //下
                }
                // Confirming an intro briefing (mode 17) frees menu images, builds the level and
                // enters free selection; exitDialogOpen makes keyReleased skip the release of this
                // key.
                if ((keyCode == Canvas.KEY_NUM5 || keyCode == -6) && mode == 17) {
                    //开启游戏
                    clearImageCache();
                    startLevel();
                    screenState = 14;
                    mode = 0;
                    exitDialogOpen = true;
                    return;
                }
                if ((keyCode == Canvas.KEY_NUM5 || keyCode == -6) && mode == 18) {
                    // After an outcome briefing, levelId 8 leads back to the title through a
                    // loading pause; any other level moves on to the next intro briefing.
                    if (8 == levelId) {
                        clearImageCache();
                        showLoadingPause();
                        setScreen((byte) 16);
                    } else {
                        ++levelId;
                        setScreen((byte) 17);
                    }
                }
            }
        } else if (mode == 16) {
            // On the title menu, LEFT and RIGHT cycle the items with wrap-around. DOWN and UP move
            // menuSubIndex within 0..9.
            if (Canvas.LEFT == action) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
            } else if (Canvas.RIGHT == action) {
                ++menuIndex;
                if (menuIndex >= menuItems.length) {
                    menuIndex = 0;
                }
            } else if (Canvas.DOWN == action) {
                if (9 != menuSubIndex) {
                    ++menuSubIndex;
                }
            } else if (Canvas.UP == action && 0 != menuSubIndex) {
                --menuSubIndex;
            }

            if (keyCode == -6) { //确定
                // New game starts at level 0 and stores 0, so the next buildMenu leaves out
                // Continue; the loading screen shows before the intro briefing (mode 17).
                if (menuItems[menuIndex].equals("新游戏")) {
                    this.levelId = 0;
                    clearImageCache();
                    showLoadingScreen();
                    this.mode = 17;
                    byte savedLevel = (byte) levelId;
                    SettingsStore.saveValue(savedLevel);
                    System.out.println("saveVal=" + savedLevel);
                    return;
                }

                // Continue resumes at the stored level, which startLevel raises as levels are
                // reached.
                if (menuItems[menuIndex].equals("继续")) {
                    this.levelId = SettingsStore.loadValue();
                    clearImageCache();
                    showLoadingScreen();
                    this.mode = 17;
                    return;
                }

                if (menuItems[menuIndex].equals("关于")) {
                    setScreen((byte) 20);
                    return;
                }
                if (menuItems[menuIndex].equals("帮助")) {
                    setScreen((byte) 21);
                    return;
                }
                // Exit asks the MIDlet to destroy itself; a refusal is ignored.
                if (menuItems[menuIndex].equals("退出")) {
                    try {
                        Omnicide.getInstance().destroyApp(false);
                    } catch (MIDletStateChangeException ee) {

                    }
                }
            }
        }
    }

    /**
     * During level play, moves and confirms act when the key is released. pendingAction is set
     * from the game action or the 2/4/6/8 keys, and lastMoveTime is zeroed so that handleInput's
     * 150 ms throttle lets the input through at once. pendingAction is then reset so that the game
     * loop's handleInput does not repeat it.
     */
    public synchronized void keyReleased(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            System.err.println(e.toString());
        }

        if (screenState == 14) {
            // 1 上, 2 下, 3 左, 4 右, 9 确定
            switch (action) {
                case Canvas.UP: {
                    pendingAction = 1;
                    break;
                }
                case Canvas.LEFT: {
                    pendingAction = 3;
                    break;
                }
                case Canvas.RIGHT: {
                    pendingAction = 4;
                    break;
                }
                case Canvas.DOWN: {
                    pendingAction = 2;
                    break;
                }
            }
            switch (keyCode) {
                case Canvas.KEY_NUM2: {
                    pendingAction = 1;
                    break;
                }
                case Canvas.KEY_NUM4: {
                    pendingAction = 3;
                    break;
                }
                case Canvas.KEY_NUM6: {
                    pendingAction = 4;
                    break;
                }
                case Canvas.KEY_NUM8: {
                    pendingAction = 2;
                    break;
                }
            }
            if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                // The soft key that opened the pause dialog in keyPressed, or the key that started
                // the level from its briefing, also arrives here on release. This flag swallows
                // that one release so it does not confirm at once.
                if (exitDialogOpen) {
                    exitDialogOpen = false;
                    return;
                }
                // Confirm during combat asks drawCombat to jump to the end and apply the full
                // result on its next tick.
                if (mode == 10) {
                    cancelRequested = true;
                }
                pendingAction = 9;
            }
            lastMoveTime = 0L;
            handleInput();
        }
        pendingAction = 0;
    }

    /**
     * Continue is listed only when the stored level is nonzero; the selection goes back to the
     * first item either way.
     */
    public void buildMenu() {
        if (SettingsStore.loadValue() != 0) {
            menuItems = new String[]{
                   "继续", "新游戏", "帮助", "关于", "退出"
            };
        } else {
            menuItems = new String[]{
                     "新游戏", "帮助", "关于", "退出"
            };
        }
        menuIndex = 0;
    }

    /**
     * Switches to a menu-side screen: stamps the time used by the briefing key delay, rebuilds the
     * title menu when going there, leaves level play (screenState 15) and starts briefing
     * scrolling at the top.
     */
    public synchronized void setScreen(byte newMode) {
        screenChangeTime = gameTime;
        if (newMode == 16) {
            buildMenu(); //组织菜单选项
        }
        screenState = 15;
        scrollOffset = 0;
        mode = newMode;
    }

    public void drawTitle(Graphics g) {
        g.drawImage(loadImage("/cover.png"), 0, 0, 0);
        String item = menuItems[menuIndex];

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(item, 88, 188, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Drops the title, splash, set and briefing images and the level render buffers, then asks for
     * garbage collection; loadImage fetches a dropped image again on its next request.
     */
    private synchronized void clearImageCache() {
        if (imageCache.containsKey("/cover.png")) {
            imageCache.remove("/cover.png");
        }
        if (imageCache.containsKey("/s1.png")) {
            imageCache.remove("/s1.png");
        }
        if (imageCache.containsKey("/set.png")) {
            imageCache.remove("/set.png");
        }
        if (imageCache.containsKey("/briefing.png")) {
            imageCache.remove("/briefing.png");
        }

        levelData.bufferGraphics = null;
        levelData.buffer = null;
        levelData.tileImage = null;

        Runtime.getRuntime().gc();
    }

    /**
     * Shows the loading screen for a second (mode 19, painted at once), preloads the title cover,
     * then restores the previous mode; updateTime adds the pause to gameTime before play
     * continues.
     */
    private void showLoadingPause() {
        byte previousMode = mode;
        mode = 19;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ie) {
        }
        loadImage("/cover.png");
        updateTime();
        mode = previousMode;
    }

    /**
     * Shows the loading screen for a second, then frees cached images and buffers before restoring
     * the previous mode; callers switch to the briefing afterwards.
     */
    private void showLoadingScreen() {
        byte previousMode = mode;
        mode = 19;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ie) {
        }
        clearImageCache();
        updateTime();
        mode = previousMode;
    }


    /**
     * Turns a level-data coordinate character into a number: '0'-'9' give 0-9 and 'A' upward give
     * 10 upward, so 'D' is 13.
     */
    public static int decodeChar(int c) {
        return c < 'A' ? c - '0' : c - 'A' + 10;
    }

    /**
     * Builds level levelId: stores it as saved progress when it is higher, empties all 42 unit
     * slots, loads the map named by the string's first character with every cell empty, and parses
     * the remaining codes. Units are then entered in cellOwner and counted per side, the window is
     * centred on player slot 0 with the cursor on it, and gold, turn and highlight are reset.
     */
    public void startLevel() {
        if (levelId > SettingsStore.loadValue()) {
            SettingsStore.saveValue((byte) levelId);
        }

        updateTime();
        levelStartTime = gameTime;

        for (int unit = 0; unit < 21; ++unit) {
            unitData[unit * 8] = 0;
            unitData[168 + unit * 8] = 0;
        }

        String level = levelMaps[levelId];
        currentMap = PsmImage.load(getClass().getResourceAsStream("/" + level.charAt(0) + ".psm"));
        spriteManager.loadLevel("/" + currentMap.name, levelData);
        mapWidth = currentMap.width;
        mapHeight = currentMap.height;
        cellOwner = new byte[mapWidth * mapHeight];

        for (int cell = 0; cell < cellOwner.length; ++cell) {
            cellOwner[cell] = -1;
        }

        // Codes start at index 2, after the map character and its separator.
        int pos = 2;
        int code = 0;

        //关卡数据: 数字为兵种编码后跟坐标对, '9' 目标格, 'F' 特殊格, 'X' 结束
        while ('X' != code) {
            code = level.charAt(pos++);
            // A digit c below '9' adds units of class c % 3: codes 0-5 fill enemy slots (side 1)
            // and 6-8 fill player slots; codes 3 and up set byte 6 to 1, which for enemies lets
            // paint send them toward targetCell. In level 0, "09385_1" puts enemy class 0 units at
            // (9,3) and (8,5), and the 1 after '_' is the next code.
            if (code < '9') {
                code -= '0';
                int unitClass = code % 3;
                int side = code < 6 ? 1 : 0; //0 for player else for enemy
                int aiFlag = code < 3 ? 0 : 1;
                char xChar = level.charAt(pos++);
                char yChar = level.charAt(pos++);

                // Pairs repeat until one starts with '_'; the character read with it is the next
                // code, so pos steps back to read it again.
                do {
                    addUnit(1, unitClass, decodeChar(xChar), decodeChar(yChar), aiFlag, side);
                    xChar = level.charAt(pos++);
                    yChar = level.charAt(pos++);
                } while ('_' != xChar);

                --pos;
            } else if ('9' == code) {
                char xChar = level.charAt(pos++);
                char yChar = level.charAt(pos++);
                int targetX = decodeChar(xChar);
                int targetY = decodeChar(yChar);
                targetCell = targetY * mapWidth + targetX;
            } else if ('F' == code) {
                char xChar = level.charAt(pos++);
                char yChar = level.charAt(pos++);
                missionFlag = level.charAt(pos++);
                int flagX = decodeChar(xChar);
                int flagY = decodeChar(yChar);
                cellOwner[flagY * mapWidth + flagX] = -3;
            }
        }

        maxUnits = 21;
        shopAvailable = true;
        reachMap = new byte[mapWidth * mapHeight];
        playerUnitCount = 0;
        enemyUnitCount = 0;

        // Both sides are entered in cellOwner: player slot u as u and enemy slot u as u + 21.
        for (int unit = 0; unit < 21; ++unit) {
            int offset = unit * 8;
            if (unitData[offset] != 0) {
                cellOwner[unitData[offset + 3] * mapWidth + unitData[offset + 2]] = (byte) unit;
                ++playerUnitCount;
            }

            int enemyOffset = offset + 168;
            if (unitData[enemyOffset] != 0) {
                cellOwner[unitData[enemyOffset + 3] * mapWidth + unitData[enemyOffset + 2]] = (byte) (unit + 21);
                ++enemyUnitCount;
            }
        }

        // The window and cursor are placed on player slot 0; clampCamera then moves the cursor off
        // the window edge where the map can still scroll.
        byte firstX = unitData[2];
        byte firstY = unitData[3]; //unitdata 的X和Y位置
        mapX = 0;
        mapY = 0;
        centerCamera(firstX, firstY);
        cursorX = firstX - mapX;
        cursorY = firstY - mapY;
        clampCamera();
        gold = 0;
        turnNumber = 0;
        highlightMap = null;
    }

    /**
     * Decides whether the level has ended: result -1 continues, 1 wins and 0 loses. Losing every
     * player unit loses and losing every enemy wins, unless a level rule below overrides it. A win
     * shows a message whose confirm leads to the outcome briefing (11); a loss opens a dialog
     * offering a restart (12) or the title (22). Returns true when the level ended.
     */
    public boolean checkObjective() {
        int result = -1;
        int offset = 0;
        if (0 == playerUnitCount) {
            result = 0;
        }

        if (0 == enemyUnitCount) {
            result = 1;
        }

        // Level 1: a living player unit in any row above the target row wins.
        if (1 == levelId) {
            while (offset < 168) {
                if (unitData[offset + 3] < targetCell / mapWidth && unitData[offset] != 0) {
                    result = 1;
                }

                offset += 8;
            }
        } else if (2 == levelId) {
            // Wins once every enemy is gone. If enemies are still alive at turn 7, or no player
            // unit is left, the mission fails; otherwise play goes on.
            result = 1;

            for (int enemy = 168; enemy < 336; enemy += 8) {
                if (unitData[enemy] != 0) {
                    result = 0;
                }
            }

            if (7 != turnNumber && 0 == result && 0 != playerUnitCount) {
                result = -1;
            }
        } else if (3 == levelId) {
            // Level 3: a living player unit on cell (2,2) wins.
            while (offset < 168) {
                if (unitData[offset + 3] == 2 && unitData[offset + 2] == 2 && unitData[offset + 0] != 0) {
                    result = 1;
                }

                offset += 8;
            }
        } else if (4 == levelId && 0 != result) {
            result = 1;

            for (int enemy = 168; enemy < 336; enemy += 8) {
                if (unitData[enemy + 1] == 1 && unitData[enemy] != 0) {
                    result = -1;
                }
            }
        } else if (5 == levelId) {
            // Turn 9 wins, but a living enemy at (4, 8) fails the mission and sets missionFlag to
            // 82, which changes the flag sprite drawMap uses.
            if (9 == turnNumber) {
                result = 1;
            }

            for (int enemy = 168; enemy < 336; enemy += 8) {
                if (unitData[enemy + 3] == 8 && unitData[enemy + 2] == 4 && unitData[enemy] != 0) {
                    result = 0;
                    missionFlag = 82;
                }
            }
        } else if (6 == levelId) {
            // Level 6 is won with 100 gold, earned from enemy figures destroyed in combat.
            if (100 <= gold) {
                result = 1;
            }
        } else if (7 == levelId) {
            // Level 7 is lost once a living enemy reaches row 4 or above.
            for (int enemy = 168; enemy < 336; enemy += 8) {
                if (unitData[enemy + 3] <= 4 && unitData[enemy] != 0) {
                    result = 0;
                }
            }
        } else if (8 == levelId) {
            // Level 8 is won on reaching turn 8.
            if (8 <= turnNumber) {
                result = 1;
            }
        } else if (9 == levelId) {
            // Level 9: from turn 12 the result depends on missionFlag being 66. A player unit on
            // cell 52 sets it, and an enemy there after that loses. The turn check reads the flag
            // before this call's cell check updates it.
            if (12 <= turnNumber) {
                if (missionFlag == 66) {
                    result = 1;
                } else {
                    result = 0;
                }
            }

            byte owner = cellOwner[52];
            if (owner >= 0 && owner < 21) {
                missionFlag = 66;
            } else if (owner >= 21 && missionFlag == 66) {
                result = 0;
            }
        }

        if (-1 != result) {
            if (1 == result) {
                showMessage((byte) 11, "任务完成");
            } else {
                showDialog((byte) 22, (byte) 12, "任务失败", "重新开始", "返回菜单");
            }

            screenDirty = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Intro and outcome texts sit side by side: levelId 3 in mode 18 shows briefings[7].
     * scrollOffset is clamped to at most length - 11 and then to at least 0, so texts of 11 lines
     * or fewer stay at the top.
     */
    private void drawBriefing(Graphics g) {
        int textIndex = levelId << 1;
        if (mode == 18) {
            ++textIndex;
        }

        if (scrollOffset > briefings[textIndex].length - 11) {
            scrollOffset = briefings[textIndex].length - 11;
        }

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        drawTextPanel(g, briefings[textIndex], scrollOffset);
    }

    /**
     * Plain loading screen for mode 19.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(8342067);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("读取中",60, 104, Graphics.LEFT | Graphics.TOP);
    }

    private void drawTextPanel(Graphics g, String[] lines, int offset) {
        g.setColor(8342067);
        g.fillRect(0, 0, 176, 32);
        SpriteFrame header = getSpriteFrame("/briefing.png", 0);
        spriteManager.drawClipped(g, loadImage("/briefing.png"), 0, 1, header.offsetX, header.offsetY, header.width, header.height);
        g.setColor(8342067);
        g.fillRect(0, 32, 176, 176);
        drawFrame(g, 0, 32, 176, 176, true, true, true);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (lines == helpText) {
            g.drawString("帮助:", getWidth() / 2, getHeight() / 2 - 45, Graphics.TOP | Graphics.HCENTER);
            g.drawString("菜单中左软键确定,右软键返回", getWidth() / 2, getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
            g.drawString("游戏中左软键返回菜单,物体移", getWidth() / 2, getHeight() / 2 - 15, Graphics.TOP | Graphics.HCENTER);
            g.drawString("动只能在橙色区域内,2/上键-", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("上移,4/左键-左移,6/右键-右", getWidth() / 2, getHeight() / 2 + 15, Graphics.TOP | Graphics.HCENTER);
            g.drawString("移,8/下键-下移,5键确定,*键-", getWidth() / 2, getHeight() / 2 + 30, Graphics.TOP | Graphics.HCENTER);
            g.drawString("购买道具", getWidth() / 2 , getHeight() / 2 + 45, Graphics.TOP | Graphics.HCENTER);
        } else if (lines == aboutText) {
            g.drawString("关于:", getWidth() / 2, getHeight() / 2 - 45, Graphics.TOP | Graphics.HCENTER);
            g.drawString("北辰-中国地区发行商", getWidth() / 2, getHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
            g.drawString("网址：www.publisher.example", getWidth() / 2, getHeight() / 2 - 15, Graphics.TOP | Graphics.HCENTER);
            g.drawString("客服电话：010-55501234-100", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("客服邮箱：support@publisher.example", getWidth() / 2, getHeight() / 2 + 15, Graphics.TOP | Graphics.HCENTER);
        } else {
            for (int line = 0; line <= 11; ++line) {
                if (line + offset < lines.length) {
                    int gap = 4 * line;
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString(lines[line + offset], 87, 51 + line * 14 + gap, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

    }

    /**
     * Splits each text into 176-pixel lines with the renderer; briefings must keep the
     * intro/outcome pair order for each level, because drawBriefing reads levelId * 2 and levelId
     * * 2 + 1.
     */
    public void loadTexts() {
        aboutText = spriteManager.splitText("关于:北辰-中国地区发行商 网址：www.publisher.example 客服电话：010-55501234-100 客服邮箱：support@publisher.example", 176);
        helpText = spriteManager
                .splitText("帮助：6键-右 4键-左 2键-上 8键-下 5键-确定 *键-购买  7键-退出", 176);
        briefings = new String[][]{
                spriteManager.splitText(
                        "指挥官，考验你和你的部队忠诚的时候到来了。红色联盟向我方宣战并派兵入侵！你需要指挥英勇的将士，将敌人赶出这里。祝你好运！",
                        176),
                spriteManager.splitText("恭喜你！敌方部队已全数歼灭！", 176),
                spriteManager
                        .splitText(
                                "指挥官，红色联盟部队在继续进攻我军！你的目标是渡过敌占桥，为被围困友军打开包围圈！行动要迅速，大批战士的生命靠你来拯救！",
                                176),
                spriteManager.splitText("好！救出我方战士后，该是反击的时候了！", 176),
                spriteManager
                        .splitText(
                                "这次要执行一项新的任务，时间紧迫。敌人试图侦查我方的军火库所在，你要在6个回合内击败敌侦查分队，挫败阴谋。",
                                176),
                spriteManager.splitText("好！潜入的敌侦查部队被顺利清除！", 176),
                spriteManager
                        .splitText(
                                "指挥官，最高统帅部策划一场大规模进攻，你部向喀尔巴阡山挺进并攻占敌人的导弹阵地。战斗会很残酷，要努力啊！",
                                176),
                spriteManager.splitText("这是一场巨大的胜利，你的成功为整个战役奠定了基础。", 176),
                spriteManager
                        .splitText(
                                "指挥官，大批敌人装甲部队已迂回到我军侧面，你要率队出击，摧毁这些坦克，否则我军大部将被包围。敌步兵在失去装甲支援后就会投降。",
                                176),
                spriteManager.splitText("阻击战很成功！敌坦克被摧毁，步兵也投降了。祝贺你！", 176),
                spriteManager
                        .splitText(
                                "指挥官，敌军逼近我方的前线指挥所！你一定要顶住9个回合，之后我军预备队会赶到支援你，支持住啊！",
                                176),
                spriteManager.splitText("指挥官，你的队伍经受住考验，守住了前线指挥部，谢谢你！", 176),
                spriteManager
                        .splitText(
                                "在几次战役中我军损失了大批武器装备，你需要去抢夺至少100单位的物资回来。",
                                176),
                spriteManager.splitText("做得好！战略储备已经得到补充，部队又有战斗力了。", 176),
                spriteManager
                        .splitText(
                                "敌军几个团闪电突击到我方的指挥中心一带，构成极大威胁，你不惜任何代价都要阻止他们渡过杰斯纳河！你是我们唯一的希望了！",
                                176),
                spriteManager
                        .splitText(
                                "指挥官，你的英勇获得了一致认可，应该被授予奖章！", 176),
                spriteManager
                        .splitText(
                                "最终的决战就要到来，你要指挥部队坚持守住滩头阵地8回合，让大部队顺利挺进！ ",
                                176),
                spriteManager
                        .splitText("战争胜利了，联盟军被彻底击溃！你是个英雄！", 176),};
    }

    /**
     * Draws a unit sprite centred in its cell and its HP from the digits strip, 5 pixels per digit
     * at source x 5*d. Player HP sits at the right of the cell and enemy HP at the left; 10 is
     * drawn as a 1 then a 0. Example: a player unit with 7 HP gets its digit at x + 13, cut from
     * source x 35.
     */
    public void drawUnit(Graphics g, int sprite, int x,
                         int y, int width, int height, int hp, boolean enemy) {
        SpriteFrame frame = sprites[sprite];
        drawSpriteClipped(g, sprite, x + (width - frame.width >> 1), y
                + (height - frame.height >> 1));
        if (!enemy) {
            if (hp < 10) {
                x += 13;
            } else {
                x += 8;
            }
        } else if (hp < 10) {
            x += 2;
        } else {
            ++x;
        }

        y += 11;
        if (hp == 10) {
            spriteManager.drawClipped(g, digitsImage, x, y, 5, 0, 5, 7);
            x += 5;
        }

        spriteManager.drawClipped(g, digitsImage, x, y, 5 * (hp % 10),
                0, 5, 7);
    }

    /**
     * Redrawn only when needsRedraw is set: panel sprite 0 at y 176, a terrain icon for the cell
     * under the cursor picked from the inline table, the battle count of a unit there, gold and
     * the turn number.
     */
    public void drawHud(Graphics g) {
        int terrain = currentMap.getPixel(mapX + cursorX, mapY + cursorY);
        if (needsRedraw) {
            needsRedraw = false;
            drawSpriteClipped(g, 0, 0, 176);
            drawSpriteClipped(g, (new byte[]{
                    5, 3, 7, 4, 6, 2, 2
            })[terrain], 87, 185);
            byte owner = cellOwner[this.cursorIndex()];
            if (owner >= 0) {
                // owner >= 0 skips empty and flag cells; the number shown is the unit's battle
                // count, byte 5.
                drawNumber(unitData[owner * 8 + 5], 28, 191, g);
            }

            drawNumber(gold, 64, 196, g);
            drawNumber(turnNumber, 159, 191, g);
        }

    }

    /**
     * Applies pendingAction to the current in-level mode at most once per 150 ms of gameTime. In
     * selection modes 0-3 it moves the cursor and acts on confirm; modes 4, 5, 6 and 7 drive the
     * action menu, the shop, the yes/no dialog and the message.
     */
    private void handleInput() {
        if (gameTime - lastMoveTime >= 150L) {
            lastMoveTime = gameTime;
            if (0 == mode || 2 == mode || 1 == mode || 3 == mode) {
                if (pendingAction == 1 || pendingAction == 5 || pendingAction == 6) {
                    // The cursor stays one cell from the window edge while the map can scroll: at
                    // cursorY 1 with mapY 3, up makes mapY 2; at mapY 0 the cursor moves to row 0.
                    if (cursorY > 1) {
                        --cursorY;
                    } else if (cursorY == 1 && mapY != 0) {
                        --mapY;
                    } else {
                        cursorY = 0;
                    }
                }

                if (pendingAction == 2 || pendingAction == 7 || pendingAction == 8) {
                    if (cursorY < 7) {
                        ++cursorY;
                    } else if (cursorY == 7 && mapY + 9 != mapHeight) {
                        ++mapY;
                    } else {
                        cursorY = 8;
                    }
                }

                if (pendingAction == 3 || pendingAction == 7 || pendingAction == 5) {
                    if (cursorX > 1) {
                        --cursorX;
                    } else if (cursorX == 1 && mapX != 0) {
                        --mapX;
                    } else {
                        cursorX = 0;
                    }
                }

                if (pendingAction == 4 || pendingAction == 8 || pendingAction == 6) {
                    if (cursorX < 7) {
                        ++cursorX;
                    } else if (cursorX == 7 && mapX + 9 != mapWidth) {
                        System.out.println("mapX="+mapX);
                        System.out.println("levelid="+levelId);
                        // On levels 2 and 6, once mapX is past 7 the cursor moves on to column 8
                        // instead of scrolling.
                        if (levelId == 2 || levelId == 6) {
                            if (mapX>7){
                                ++cursorX;
                            } else
                                ++mapX;
                        } else
                            ++mapX;
                    } else {
                        cursorX = 8;
                    }
                }

                // Any handled input asks for a HUD redraw, since the cell under the cursor may
                // have changed.
                needsRedraw = true;
                //确定键
                if (pendingAction == 9) {
                    //购买兵器的过程中
                    if (mode == 3) {
                        // Placement: only a buyMap cell accepts the unit. The price is paid, a
                        // player unit with state 3 is added there, and play goes back toward
                        // returnMode.
                        if (1 == highlightMap[cursorIndex()]) {
                            gold -= unitCosts[shopCursor];
                            cellOwner[cursorIndex()] = addUnit(
                                    3,
                                    shopCursor, mapX + cursorX, mapY + cursorY, 0, 0);
                            highlightMap = null;
                            // The move-target view has lost its highlight, so it gives way to
                            // free selection.
                            mode = 2 == returnMode ? 0 : returnMode;
                            ++playerUnitCount;
                        }
                    } else if (mode == 0) {
                        // Confirm on an empty or acted cell offers to end the turn, which leads to
                        // the enemy turn (mode 8) on yes; on a ready player unit it opens the
                        // action menu.
                        byte unit = findUnitAtCursor();
                        if (unit == -1) {
                            showDialog((byte) 0, (byte) 8, "回合结束?", null,
                                    null);
                        } else {
                            selectedUnit = unit;
                            int count = 0;
                            // The menu lists Move when the unit has free cells to reach, Battle
                            // when a target is already in range, and always End. markReachable
                            // runs without clearing, so its -2 marks join the move cells in the
                            // highlight.
                            if (0 != computeReach(reachMap, unit, true)) {
                                actionMenu[count++] = 4;
                            }
                            if (0 != markReachable(unit, unitData[unit * 8 + 2],
                                    unitData[unit * 8 + 3], false)) {
                                actionMenu[count++] = 1;
                            }
                            actionMenu[count++] = 3;
                            setActionCount(count);
                            highlightMap = reachMap;
                            screenDirty = true;
                            mode = 4;
                        }
                    } else if (2 == mode) {
                        // Move-target mode: confirming outside the highlight cancels, and
                        // confirming inside it starts the slide.
                        int cell = cursorIndex();
                        if (0 == highlightMap[cell]) {
                            mode = 0;
                            highlightMap = null;
                        } else {
                            startMoveTo(selectedUnit, mapX + cursorX, mapY + cursorY);
                        }
                    } else if (1 == mode) {
                        // Attack-target mode: after a move the unit counts as acted whether or not
                        // it attacks.
                        if (moveHold) {
                            moveHold = false;
                            unitData[selectedUnit * 8 + 0] = 2; //没有攻击，回去了
                        }

                        byte target = cellOwner[cursorIndex()];
                        // Only an enemy on a cell marked -2 can be attacked; anything else cancels
                        // to free selection.
                        if (target >= 21 && -2 == reachMap[cursorIndex()]) {
                            prepareCombat(selectedUnit, target, false);
                        } else {
                            mode = 0;
                        }

                        highlightMap = null;
                    }
                }
            } else if (4 == mode) {
                // Action menu: up and down move the highlight within the actionCount entries.
                if ((pendingAction == 1 || pendingAction == 5 || pendingAction == 6) && 0 != actionIndex) {
                    --actionIndex;
                }

                if ((pendingAction == 2 || pendingAction == 7 || pendingAction == 8) && actionCount - 1 != actionIndex) {
                    ++actionIndex;
                }

                if (pendingAction == 9) {
                    byte chosen = actionMenu[actionIndex];
                    if (chosen == 3) {
                        mode = 0;
                        highlightMap = null;
                        if (moveHold) {
                            moveHold = false;
                            unitData[selectedUnit * 8 + 0] = 2;
                        }
                    } else if (chosen == 4) {
                        computeReach(reachMap, selectedUnit, true);
                        screenDirty = true;
                        mode = 2;
                    } else if (chosen == 1) {
                        // Battle puts window and cursor on the target that findStrongestUnit picks
                        // (highest class, then highest HP), then re-marks targets on a cleared
                        // reachMap so that only they are highlighted in mode 1.
                        byte target = findStrongestUnit();
                        byte targetX = unitData[target * 8 + 2];
                        byte targetY = unitData[target * 8 + 3];
                        centerCamera(targetX, targetY);
                        cursorX = targetX - mapX;
                        cursorY = targetY - mapY;
                        clampCamera();
                        markReachable(selectedUnit, unitData[selectedUnit * 8 + 2], unitData[selectedUnit * 8 + 3], true);
                        mode = 1;
                    }
                }
            } else if (5 == mode) {
            	// 商店中选择兵种
                if (pendingAction == 1 || pendingAction == 5 || pendingAction == 6) {
                    // Shop rows 0-2 are unit types and row 3 leaves the shop.
                    if (0 != shopCursor) {
                        --shopCursor;
                    }

                    shopDirty = true;
                }

                if (pendingAction == 2 || pendingAction == 7 || pendingAction == 8) {
                    if (3 != shopCursor) {
                        ++shopCursor;
                    }

                    shopDirty = true;
                }

                if (pendingAction == 9) {
                    if (3 == shopCursor) {
                        mode = returnMode;
                    } else if (gold < unitCosts[shopCursor]) {
                        showMessage((byte) 5, "资金不足");
                    } else {
                        // The confirm dialog goes to placement (mode 3) on yes and back to the
                        // shop on no.
                        showDialog((byte) 5, (byte) 3, "确定么？", null, null);
                    }
                }
            } else if (7 == mode) {
                // Message confirm: 5 redraws the shop, 11 (level won) goes to the outcome
                // briefing, and any other value becomes the mode.
                if (pendingAction == 9) {
                    if (dialogAction == 5) {
                        shopDirty = true;
                        screenDirty = true;
                    } else if (dialogAction == 11) {
                        clearImageCache();
                        setScreen((byte) 18);
                        return;
                    }

                    mode = dialogAction;
                }
            } else if (6 == mode) {
            	// 对话框中选择
                if (pendingAction == 1 || pendingAction == 5 || pendingAction == 6) {
                    dialogChoice = 0;
                    dialogDirty = true;
                }

                if (pendingAction == 2 || pendingAction == 7 || pendingAction == 8) {
                    dialogChoice = 1;
                    dialogDirty = true;
                }

                // First choice: 3 shows buyMap for placement, 12 (level lost) restarts at the
                // intro briefing, and other values become the mode. Second choice: 22 returns to
                // the title, and other values become the mode with the screen redrawn.
                if (pendingAction == 9) {
                    if (0 == dialogChoice) {
                        if (dialogAction == 3) {
                            highlightMap = buyMap;
                        } else if (dialogAction == 12) {
                            clearImageCache();
                            setScreen((byte) 17);
                            return;
                        }

                        mode = dialogAction;
                    } else {
                        if (dialogNext == 22) {
                            clearImageCache();
                            setScreen((byte) 16);
                            return;
                        }

                        mode = dialogNext;
                        shopDirty = true;
                        screenDirty = true;
                    }
                }
            }
        }
    }

    public void setActionCount(int count) {
        actionCount = count;
        actionIndex = 0;
    }

    /**
     * Outside the action menu it shows a single hint entry: in free selection Confirm on a ready
     * player unit and End action elsewhere, in move-target mode Move on a reachable cell, and in
     * attack-target mode Battle on a target, with End otherwise; other modes draw nothing. Because
     * it overwrites actionMenu[0] and actionCount, entering mode 4 must rebuild the menu, as
     * handleInput and the arrival code do.
     */
    public void drawActionMenu(Graphics g) {
        if (4 != mode) {
            actionMenu[0] = 3;
            actionCount = 1;
            int cell = cursorIndex();
            byte owner = cellOwner[cell];
            if (mode != 0) {
                if (mode == 2) {
                    if (1 == reachMap[cell]) {
                        actionMenu[0] = 4;
                    }
                } else {
                    if (mode != 1) {
                        return;
                    }

                    if (-2 == reachMap[cell]) {
                        actionMenu[0] = 1;
                    }
                }
            } else if (owner >= 0 && owner < 21 && unitData[owner * 8 + 0] != 2) {
                actionMenu[0] = 0;
            } else {
                actionMenu[0] = 2;
            }
        }

        SpriteFrame itemFrame = sprites[1];
        String[] labels = new String[]{
                "确定", "战斗", "行动结束", "结束", "移动"};
        int top = 176 - itemFrame.height * actionCount;
        // The stack rises 20 pixels when the cursor is in the right half of the bottom row,
        // keeping it off the cursor cell.
        if (cursorY == 8 && cursorX > 4) {
            top -= 20;
        }

        int left = 176 - (itemFrame.width);
        for (int item = 0; item < actionCount; ++item) {
            int itemY = top + item * itemFrame.height;
            g.setColor(186, 90, 4); //颜色
            g.fillRect(left, itemY, itemFrame.width, itemFrame.height);
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(labels[actionMenu[item]], left + 25, itemY + 1, Graphics.HCENTER | Graphics.TOP);
        }
        // The selection arrow appears only when there is more than one entry to choose from.
        if (1 != actionCount) {
            drawSpriteClipped(g, 8, left + 1, top + itemFrame.height * actionIndex + 1 - 1);
        }
    }

    /**
     * Map cell under the cursor: with mapX 2, mapY 1, cursor (3,4) and mapWidth 16 it is 5*16 + 5
     * = 85.
     */
    public int cursorIndex() {
        return (mapY + cursorY) * mapWidth + mapX + cursorX;
    }

    /**
     * The index is the class, plus 6 for enemies, plus 3 when inactive: an acted enemy of class 1
     * uses entry 10, frame 119.
     */
    private int unitFrame(int unitClass, boolean active, boolean enemy) {
        byte[] frames = {
                115, 113, 114, 124, 121, 122, 118, 111, 112, 123, 119, 120
        };
        if (enemy) {
            unitClass += 6;
        }

        if (!active) {
            unitClass += 3;
        }

        return frames[unitClass];
    }

    /**
     * Always draws two HUD digits with a 1-pixel gap, the tens capped at 9: 7 shows as 07 and 123
     * as 93.
     */
    public void drawNumber(int value, int x, int y, Graphics g) {
        int tens = value / 10;
        if (tens > 9) {
            tens = 9;
        }

        int nextX = x + drawHudDigit(g, tens, x, y);
        drawHudDigit(g, value % 10, nextX + 1, y);
    }

    /**
     * Digit 0 maps to sprite 99 and 1-9 to sprites 90-98; returns the drawn width.
     */
    private int drawHudDigit(Graphics g, int digit, int x, int y) {
        byte[] digitSprites = {
                99, 90, 91, 92, 93, 94, 95, 96, 97, 98
        };
        return drawSpriteClipped(g, digitSprites[digit], x, y);
    }

    /**
     * Draws a number without a leading zero using the combat digits and returns x advanced by the
     * digit widths, not counting the 1-pixel gap; the shop uses the result to place its coin
     * sprite.
     */
    public int drawNumberWidth(Graphics g, int value, int x, int y) {
        int tens = value / 10;
        if (tens != 0) {
            x += drawDigit(g, tens, x, y);
        }

        x += drawDigit(g, value % 10, x + 1, y);
        return x;
    }

    /**
     * Digit 0 maps to sprite 89 and 1-9 to sprites 80-88; returns the frame width.
     */
    public int drawDigit(Graphics g, int digit, int x, int y) {
        byte[] digitSprites = {
                89, 80, 81, 82, 83, 84, 85, 86, 87, 88
        };
        SpriteFrame frame = sprites[digitSprites[digit]];
        drawSpriteClipped(g, digitSprites[digit], x, y);
        return frame.width;
    }

    /**
     * Redrawn only when shopDirty is set: three 40-pixel rows, each with a unit picture, its price
     * and a coin, then a leave row. The row at shopCursor gets the light fill, and prices are
     * centred as if two digits of sprite 81's width.
     */
    private void drawShopMenu(Graphics g) {
        if (shopDirty) {
            shopDirty = false;

            for (int item = 0; item < 3; ++item) {
                g.setColor(8342067);
                if (item == shopCursor) {
                    g.setColor(14847064);
                }

                g.fillRect(9, 14 + item * 40, 90, 40);
            }

            g.setColor(8342067);
            if (3 == shopCursor) {
                g.setColor(14847064);
            }

            g.fillRect(9, 134, 90, 25);

            for (int item = 0; item < 3; ++item) {
                int overlap = 0;
                if (0 != item) {
                    overlap = 2;
                }

                drawFrame(g, 9, 14 + item * 40 - overlap, 50, 40 + overlap, false, true, true);
                drawFrame(g, 57, 14 + item * 40 - overlap, 42, 40 + overlap, false, true, true);
                drawSprite(g, unitSprites[item], 9, 14 + item * 40, 50, 40);
                SpriteFrame digitFrame = sprites[81];
                int priceWidth = digitFrame.width + digitFrame.width + 2;
                int digitHeight = digitFrame.height;
                // Java's + binds before >>, so this is 59 plus half of what is left of 40 after
                // the price and coin widths.
                int priceX = 59 + (40 - (priceWidth + sprites[101].width) >> 1);
                int priceY = 14 + item * 40 + (40 - digitHeight >> 1);
                drawSpriteClipped(g, 101, drawNumberWidth(g, unitCosts[item], priceX, priceY) + 4, priceY);
            }

            drawFrame(g, 9, 132, 90, 27, false, true, true);
            drawSprite(g, 100, 9, 134, 90, 25);
            drawFrame(g, 9, 14, 90, 145, true, false, false);
        }
    }

    /**
     * Draws up to three nested rectangles: black at the edge (outer), light 1 pixel in (inner) and
     * black 2 pixels in (innermost).
     */
    public void drawFrame(Graphics g, int x, int y, int width, int height,
                          boolean outer, boolean inner, boolean innermost) {
        g.setColor(14847064);
        if (inner) {
            g.drawRect(x + 1, y + 1, width - 2, height - 2);
        }

        g.setColor(0);
        if (outer) {
            g.drawRect(x, y, width, height);
        }

        if (innermost) {
            g.drawRect(x + 2, y + 2, width - 4, height - 4);
        }

    }

    /**
     * Draws a light line and, if asked, black lines one pixel above and below it.
     */
    public void drawLines(Graphics g, int x1, int y1, int x2,
                          int y2, boolean above, boolean middle, boolean below) {
        g.setColor(14847064);
        if (middle) {
            g.drawLine(x1, y1, x2, y2);
        }

        g.setColor(0);
        if (above) {
            g.drawLine(x1, y1 - 1, x2, y2 - 1);
        }

        if (below) {
            g.drawLine(x1, y1 + 1, x2, y2 + 1);
        }

    }

    /**
     * Centres a frame in a box; since - binds before >>, a 16-pixel frame in a 20-pixel box lands
     * 2 pixels in.
     */
    public void drawSprite(Graphics g, int sprite, int x, int y, int width, int height) {
        SpriteFrame frame = sprites[sprite];
        drawSpriteClipped(g, sprite, x + (width - frame.width >> 1), y + (height - frame.height >> 1));
    }

    /**
     * Draws one sprites frame from mapImage at (x,y) with the clip narrowed to the frame, then
     * restores the full 176x208 clip; returns the frame width for laying out numbers.
     */
    public int drawSpriteClipped(Graphics g, int sprite, int x, int y) {
        SpriteFrame frame = sprites[sprite];
        g.setClip(x, y, frame.width, frame.height);
        spriteManager.drawClipped(g, mapImage, x, y, frame.offsetX, frame.offsetY, frame.width, frame.height);
        g.setClip(0, 0, 176, 208);
        return frame.width;
    }

    /**
     * Opens the yes/no dialog (mode 6) with the first choice selected; null labels become the
     * default yes and no words.
     */
    public void showDialog(byte next, byte action, String question, String yes,
                           String no) {
        if (null == yes) {
            yes = "是";
        }

        if (null == no) {
            no = "否";
        }

        dialogNext = next;
        dialogAction = action;
        dialogQuestion = question;
        dialogYes = yes;
        dialogNo = no;
        dialogDirty = true;
        dialogChoice = 0;
        mode = 6;
    }

    /**
     * The left edge is (176 - width) >> 1, where width is the widest of question and labels plus
     * 8, and the box is 18 pixels wider than that; dialogChoice picks which of the lower two
     * 20-pixel rows is lit.
     */
    private void drawDialog(Graphics g) {
        if (dialogDirty) {
            dialogDirty = false;
            int width = spriteManager.measureWidth(dialogQuestion);
            int yesWidth = spriteManager.measureWidth(dialogYes);
            int noWidth = spriteManager.measureWidth(dialogNo);
            if (width < yesWidth) {
                width = yesWidth;
            }

            if (width < noWidth) {
                width = noWidth;
            }

            width += 8;
            int left = 176 - width >> 1;
            int top = 74;

            g.setColor(8342067);
            g.fillRect(left, top, width + 18, 60);
            int highlightY = top + 20;
            if (0 != dialogChoice) {
                highlightY += 20;
            }

            g.setColor(14847064);
            g.fillRect(left, highlightY, width + 18, 20);
            drawFrame(g, left, top, width + 18, 20, true, true, true);
            drawFrame(g, left, top + 20 - 2, width + 18, 22, true, true, true);
            drawFrame(g, left, top + 40 - 2, width + 18, 22, true, true, true);
            drawFrame(g, left, top, width + 18, 60, true, true, false);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(dialogQuestion, left + 31, top + 4, Graphics.HCENTER | Graphics.TOP);
            g.drawString(dialogYes, left + 30, top + 20 + 3, Graphics.HCENTER | Graphics.TOP);
            g.drawString(dialogNo, left + 30, top + 40 + 3, Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * Opens a one-button message (mode 7) whose confirm goes to mode action.
     */
    public void showMessage(byte action, String text) {
        dialogAction = action;
        messageText = text;
        messageDirty = true;
        mode = 7;
    }

    /**
     * Redrawn only when messageDirty is set: a text row over a button row, each as wide as the
     * text plus 43 pixels.
     */
    private void drawMessage(Graphics g) {
        if (messageDirty) {
            messageDirty = false;
            int width = spriteManager.measureWidth(messageText) + 8;
            int left = 176 - width >> 1;
            int top = 84;
            g.setColor(8342067);
            g.fillRect(left, top, width + 35, 20);
            g.setColor(14847064);
            g.fillRect(left, top + 20, width + 35, 20);
            drawFrame(g, left, top, width + 35, 20, false, true, true);
            drawFrame(g, left, top + 20 - 2, width + 35, 22, false, false, true);
            drawFrame(g, left, top, width + 35, 40, true, false, false);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (messageText != "MISSION COMPLETE") {
                g.drawString(messageText, left + 35, top + 4, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(messageText, left + 40, top + 4, Graphics.HCENTER | Graphics.TOP);
            }

            // With + before >>, the button label's centre x is (231 - width) >> 1.
            g.drawString("结束", 55 + (176 - width) >> 1, 107, Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * One step of computeReach's search: enters (x,y) only if it is on the map, not a flag cell,
     * not terrain 4, not yet reached and not held by the other side, so own units can be passed.
     * The cell takes the best remaining points among its reached neighbours minus the cost for
     * this class and terrain (5 and 6 cost as 0), and is queued with its step; a cost above the
     * best refuses it.
     */
    public boolean tryStep(int x, int y, int unitClass, byte[] moves, byte[] queue, byte step, int queueIndex, boolean enemy) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            int cell = y * mapWidth + x;
            if (cellOwner[cell] == -3) {
                return false;
            } else {
                int terrain = currentMap.getPixel(x, y);
                if (terrain != 4 && 0 == moves[cell]) {
                    if (terrain == 5 || terrain == 6) {
                        terrain = 0;
                    }

                    if (!enemy && cellOwner[cell] >= 21) {
                        return false;
                    } else if (enemy && cellOwner[cell] < 21 && cellOwner[cell] >= 0) {
                        return false;
                    } else {
                        byte best = 0;
                        if (y > 0 && moves[cell - mapWidth] > best) {
                            best = moves[cell - mapWidth];
                        }

                        if (x != mapWidth - 1 && moves[cell + 1] > best) {
                            best = moves[cell + 1];
                        }

                        if (y != mapHeight - 1 && moves[cell + mapWidth] > best) {
                            best = moves[cell + mapWidth];
                        }

                        if (x > 0 && moves[cell - 1] > best) {
                            best = moves[cell - 1];
                        }

                        // Costs are indexed class * 4 + terrain. Example: class 0 on terrain 0
                        // costs 20, so from the start value 61 it falls to 41, 21, then 1: three
                        // cells of that terrain.
                        byte[] moveCosts = new byte[]{20, 30, 15, 60, 15, 20, 12, 65, 20, 60, 15, 65};
                        byte cost = moveCosts[unitClass * 4 + terrain];
                        if (cost > best) {
                            return false;
                        } else {
                            moves[cell] = (byte) (best - cost);
                            queue[queueIndex] = (byte) x;
                            queue[queueIndex + 60] = (byte) y;
                            queue[queueIndex + 120] = step;
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public void clearBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = 0;
        }

    }

    /**
     * Marks with -2 the cells near (x,y) that hold units of the other side and returns how many it
     * marked; clear decides whether reachMap is wiped first or the marks are added over its move
     * cells. Class 2 uses a diamond of radius 3, the other classes the four neighbours.
     */
    public int markReachable(int unit, int x, int y, boolean clear) {
        int first = 21;
        int last = 42;
        if (unit >= 21) {
            first = 0;
            last = 21;
        }

        if (clear) {
            clearBytes(reachMap);
        }

        int count = 0;
        int cell = y * mapWidth + x;
        if (unitData[unit * 8 + 1] != 2) {
            if (y > 0 && cellOwner[cell - mapWidth] >= first && cellOwner[cell - mapWidth] < last) {
                reachMap[cell - mapWidth] = -2;
                ++count;
            }

            if (x != mapWidth - 1 && cellOwner[cell + 1] >= first && cellOwner[cell + 1] < last) {
                reachMap[cell + 1] = -2;
                ++count;
            }

            if (y != mapHeight - 1 && cellOwner[cell + mapWidth] >= first && cellOwner[cell + mapWidth] < last) {
                reachMap[cell + mapWidth] = -2;
                ++count;
            }

            if (x > 0 && cellOwner[cell - 1] >= first && cellOwner[cell - 1] < last) {
                reachMap[cell - 1] = -2;
                ++count;
            }
        } else {
            //远程兵种: 菱形范围，半径3
            int halfWidth = 0;
            // Rows y-3 to y-1 widen by one each (half widths 0, 1, 2), then rows y to y+3 shrink
            // from 3 to 0, covering every cell within 3 steps by Manhattan distance.
            int row;
            for (row = y - 3; row != y; ++row) {
                for (int col = x - halfWidth; col < x + halfWidth + 1; ++col) {
                    if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && cellOwner[row * mapWidth + col] >= first && cellOwner[row * mapWidth + col] < last) {
                        reachMap[row * mapWidth + col] = -2;
                        ++count;
                    }
                }

                ++halfWidth;
            }

            for (; row < y + 3 + 1; ++row) {
                for (int col = x - halfWidth; col < x + halfWidth + 1; ++col) {
                    if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && cellOwner[row * mapWidth + col] >= first && cellOwner[row * mapWidth + col] < last) {
                        reachMap[row * mapWidth + col] = -2;
                        ++count;
                    }
                }

                --halfWidth;
            }
        }

        return count;
    }

    /**
     * Enemy move-and-attack choice: for each free cell the selected unit can reach, it marks the
     * player units hittable from there and scores each pairing. Returns the best cell, or -1 when
     * there is none, and leaves that cell's target in lastTargetId; reachMap is overwritten.
     */
    public int findBestAttack() {
        int bestScore = -1;
        int bestCell = -1;
        if (0 == computeReach(reachMap, selectedUnit, true)) {
            return -1;
        } else {
            int offset = selectedUnit * 8;
            byte hp = unitData[offset + 4];
            byte battles = unitData[offset + 5];
            byte unitClass = unitData[offset + 1];

            for (int cell = mapWidth * mapHeight - 1; cell >= 0; --cell) {
                if (1 == reachMap[cell]) {
                    int terrainBonus = terrainCover[currentMap.getPixel(cell % mapWidth, cell / mapWidth)];
                    if (0 != markReachable(selectedUnit, cell % mapWidth, cell / mapWidth, false)) {
                        for (int targetCell = mapWidth * mapHeight - 1; targetCell >= 0; --targetCell) {
                            if (-2 == reachMap[targetCell]) {
                                // Each -2 mark is cleared as it is scored, so the next candidate
                                // cell starts with only move marks.
                                reachMap[targetCell] = 0;
                                int targetOffset = cellOwner[targetCell] * 8;
                                byte targetClass = unitData[targetOffset + 1];
                                byte targetHp = unitData[targetOffset + 4];
                                byte targetBattles = unitData[targetOffset + 5];
                                int targetBonus = terrainCover[currentMap.getPixel(targetCell % mapWidth, targetCell / mapWidth)];
                                // Score = own power * 1000 / target power, where power = HP *
                                // attackModifier * terrainCover + battles * 10000. Example: 100000
                                // against 106000 scores 943. Ties keep the first cell found,
                                // scanning down from the last index.
                                int score = (hp * attackModifier(unitClass, cell, targetClass, targetCell) * terrainBonus + battles * 10000) * 1000 / (targetHp * attackModifier(targetClass, targetCell, unitClass, cell) * targetBonus + targetBattles * 10000);
                                if (bestScore < score) {
                                    bestScore = score;
                                    bestCell = cell;
                                    lastTargetId = cellOwner[targetCell];
                                }
                            }
                        }
                    }
                }
            }

            return bestCell;
        }
    }

    /**
     * Looks up factors[class * 4 + other class], moving to the next entry when the other unit is
     * class 2 and the two cells are not side by side. Example: class 0 against class 2 gives 75
     * when adjacent and 1 at range.
     */
    public int attackModifier(int unitClass, int cell, int otherClass, int otherCell) {
        byte[] factors = {
                100, 75, 75, 1, 125, 100, 100, 1, 125, 100, 100, 100
        };
        int index = unitClass * 4 + otherClass;
        if (otherClass == 2 && cell != otherCell - mapWidth && cell != otherCell + 1 && cell != otherCell + mapWidth && cell != otherCell - 1) {
            ++index;
        }

        return factors[index];
    }

    /**
     * Flood-fills into moves the cells that unit can reach this turn by spending movement points
     * (see tryStep); a null moves is replaced by a local array.
     */
    public int computeReach(byte[] moves, int unit, boolean freeOnly) {
        if (null == moves) {
            moves = new byte[mapWidth * mapHeight];
        }

        clearBytes(moves);
        int offset = unit * 8;
        byte unitClass = unitData[offset + 1];
        boolean enemy = unit >= 21;
        byte startX = unitData[offset + 2];
        byte startY = unitData[offset + 3];

        // The start cell holds 61 movement points, and tryStep subtracts terrain costs from them.
        moves[startY * mapWidth + startX] = 61;
        // Queue layout: x at i, y at i + 60 and step at i + 120, with room for 60 cells.
        byte[] queue = new byte[180];
        queue[0] = startX;
        queue[60] = startY;
        queue[120] = 1;
        byte step = 2;
        int levelStart = 0;
        int queueEnd = 1;

        int levelEnd;
        // Breadth-first by level: each pass expands the cells queued by the previous pass, and the
        // loop ends when a pass adds nothing.
        for (levelEnd = queueEnd - 1; levelEnd != queueEnd; levelStart = levelEnd) {
            levelEnd = queueEnd;

            for (int i = levelStart; i < levelEnd; ++i) {
                byte x = queue[i];
                byte y = queue[60 + i];
                if (tryStep(x, y - 1, unitClass, moves, queue, step, queueEnd, enemy)) {
                    ++queueEnd;
                }

                if (tryStep(x + 1, y, unitClass, moves, queue, step, queueEnd, enemy)) {
                    ++queueEnd;
                }

                if (tryStep(x, y + 1, unitClass, moves, queue, step, queueEnd, enemy)) {
                    ++queueEnd;
                }

                if (tryStep(x - 1, y, unitClass, moves, queue, step, queueEnd, enemy)) {
                    ++queueEnd;
                }
            }

            ++step;
        }

        int freeCount = queueEnd;
        // Without freeOnly the map is rewritten with step numbers, the start being 1, for
        // startMoveTo to trace back, and 0 is returned. With freeOnly, free reached cells become 1
        // and the rest 0, and the free count is returned; the start cell is held by the unit
        // itself, so it is not counted.
        if (!freeOnly) {
            for (int i = 0; i < queueEnd; ++i) {
                moves[queue[60 + i] * mapWidth + queue[i]] = queue[120 + i];
            }

            return 0;
        } else {
            for (int i = 0; i < queueEnd; ++i) {
                int cell = queue[60 + i] * mapWidth + queue[i];
                if (cellOwner[cell] == -1) {
                    moves[cell] = 1;
                } else {
                    moves[cell] = 0;
                    --freeCount;
                }
            }

            return freeCount;
        }
    }

    /**
     * From free selection, attack-target or move-target mode, opens the shop unless the player
     * side is at maxUnits or the shop is unavailable. The deploy area buyMap joins the free cells
     * that ready player units can reach; if it is empty a message says deployment is impossible.
     * Messages return to the mode the shop was asked from.
     */
    public void openShop() {
        if (mode == 0 || mode == 2 || mode == 1) {
            dialogAction = mode;
            messageDirty = true;
            if (maxUnits == playerUnitCount) {
                showMessage(mode, "部队数过多");
            } else if (!shopAvailable) {
                showMessage(mode, "无法购买");
            } else {
                int totalCells = 0;
                buyMap = new byte[mapWidth * mapHeight];
                byte[] unitReach = new byte[mapWidth * mapHeight];
                //可部署的范围是所有可行动单位的移动范围
                for (int unit = 0; unit < 21; ++unit) {
                    // Only ready units (state 1) widen the area; each unit's free reach is ORed
                    // into buyMap.
                    if (unitData[unit * 8 + 0] == 1) {
                        int count = computeReach(unitReach, unit, true);
                        if (0 != count) {
                            for (int cell = 0; cell < buyMap.length; ++cell) {
                                buyMap[cell] |= unitReach[cell];
                            }
                            totalCells += count;
                        }
                    }
                }
                if (0 == totalCells) {
                    showMessage(mode, "无法部署");
                } else {
                    returnMode = mode;
                    mode = 5;
                    shopCursor = 0;
                    shopDirty = true;
                }
            }
        }
    }

    /**
     * Returns the player unit under the cursor unless it has acted (state 2); returns -1 for
     * empty, flag, enemy or acted cells.
     */
    public byte findUnitAtCursor() {
        byte unit = cellOwner[cursorIndex()];
        if (unit != -1 && unit != -3 && unit < 21) {
            if (unitData[unit * 8 + 0] == 2) {
                return -1;
            }
            return unit;
        }
        return -1;
    }

    /**
     * Folds nextInt's sign by negation; used for the shuffles, the damage rolls and the muzzle
     * flashes.
     */
    public int random() {
        int value = random.nextInt();
        if (0 < value) {
            return value;
        }
        return -value;
    }

    /**
     * Sets up a fight between a player unit and an enemy, with counter true when the enemy started
     * it. Each side's power is HP * attackModifier * terrainCover + battles * 10000. The weaker
     * side takes (stronger side's HP + 2) / 3 plus random() % 3, capped at its HP, and the
     * stronger side takes that loss times weaker power / stronger power. The weaker side loses
     * random() % 2 more when the stronger side started. Equal power counts the player as stronger.
     */
    public void prepareCombat(int attacker, int defender, boolean counter) {
        attackerIndex = attacker;
        defenderIndex = defender;
        counterAttack = counter;
        combatPhase = 0;
        phaseTick = 0;
        for (byte slot = 0; slot < 10; slot++) {
            playerOrder[slot] = slot;
            enemyOrder[slot] = slot;
        }
        //打乱双方士兵的位置
        for (byte slot = 0; slot < 10; slot++) {
            // Each position is swapped with one chosen by random() % 10, on both sides.
            byte playerSwap = (byte) (random() % 10);
            byte playerTemp = playerOrder[playerSwap];
            playerOrder[playerSwap] = playerOrder[slot];
            playerOrder[slot] = playerTemp;
            byte enemySwap = (byte) (random() % 10);
            byte enemyTemp = enemyOrder[enemySwap];
            enemyOrder[enemySwap] = enemyOrder[slot];
            enemyOrder[slot] = enemyTemp;
        }
        int attackerOffset = attacker * 8;
        byte attackerClass = unitData[attackerOffset + 1];
        byte attackerHp = unitData[attackerOffset + 4];
        byte attackerX = unitData[attackerOffset + 2];
        byte attackerY = unitData[attackerOffset + 3];
        byte attackerBattles = unitData[attackerOffset + 5];
        // attackerCount and defenderCount start at each side's HP, and drawCombat counts them
        // down as figures fall. They only drive the animation; unitData HP changes once, at the
        // end of the fight.
        attackerCount = attackerHp;
        int defenderOffset = defender * 8;
        byte defenderClass = unitData[defenderOffset + 1];
        byte defenderHp = unitData[defenderOffset + 4];
        byte defenderX = unitData[defenderOffset + 2];
        byte defenderY = unitData[defenderOffset + 3];
        byte defenderBattles = unitData[defenderOffset + 5];
        defenderCount = defenderHp;
        int attackerTerrain = terrainCover[currentMap.getPixel(attackerX, attackerY)];
        int defenderTerrain = terrainCover[currentMap.getPixel(defenderX, defenderY)];
        int defenderFactor = attackModifier(defenderClass, defenderX + defenderY * mapWidth, attackerClass, attackerX + attackerY * mapWidth);
        int attackerFactor = attackModifier(attackerClass, attackerX + attackerY * mapWidth, defenderClass, defenderX + defenderY * mapWidth);
        int defenderPower = defenderHp * defenderFactor * defenderTerrain + defenderBattles * 10000;
        int attackerPower = attackerHp * attackerFactor * attackerTerrain + attackerBattles * 10000;
        // Example: a player unit with 10 HP, factor 100 and cover 100 has power 100000; an enemy
        // with 6 HP under the same terms has 60000. The enemy takes 4 + random() % 3, say 5; the
        // player takes 5 * 60000 / 100000 = 3, and a fight the player started may add 1 to the
        // enemy's loss.
        if (defenderPower > attackerPower) {
            attackerDamage = (defenderHp + 2) / 3 + random() % 3;
            if (attackerDamage > attackerHp) {
                attackerDamage = attackerHp;
            }
            defenderDamage = attackerDamage * attackerPower / defenderPower;
            if (counter) {
                attackerDamage += random() % 2;
                if (attackerDamage > attackerHp) {
                    attackerDamage = attackerHp;
                }
            }
            if (defenderDamage > defenderHp) {
                defenderDamage = defenderHp;
            }
        } else {
            defenderDamage = (attackerHp + 2) / 3 + random() % 3;
            if (defenderDamage > defenderHp) {
                defenderDamage = defenderHp;
            }
            attackerDamage = defenderDamage * defenderPower / attackerPower;
            if (!counter) {
                defenderDamage += random() % 2;
                if (defenderDamage > defenderHp) {
                    defenderDamage = defenderHp;
                }
            }
            if (attackerDamage > attackerHp) {
                attackerDamage = attackerHp;
            }
        }
        mode = 10;
        cancelRequested = false;
    }

    /**
     * Starts the slide of unit to (x,y): traces computeReach's step numbers back from the target
     * into movePath, first steps x values and then steps y values, without the start cell. It then
     * centres the window on the unit, removes it from cellOwner for the slide and enters mode 9.
     */
    public void startMoveTo(byte unit, int x, int y) {
        byte[] distances = new byte[mapWidth * mapHeight];
        computeReach(distances, unit, false);
        byte steps = (byte) (distances[y * mapWidth + x] - 1);
        movePath = new byte[steps * 2];
        //从终点沿距离递减的格子倒推路径
        for (int step = steps - 1; step >= 0; step--) {
            movePath[step] = (byte) x;
            movePath[step + steps] = (byte) y;
            int cell = y * mapWidth + x;
            if (y > 0 && distances[cell - mapWidth] == step + 1) {
                y--;
            } else if (x != mapWidth - 1 && distances[cell + 1] == step + 1) {
                x++;
            } else if (y != mapHeight - 1 && distances[cell + mapWidth] == step + 1) {
                y++;
            } else if (x > 0 && distances[cell - 1] == step + 1) {
                x--;
            }
        }
        moveStep = 3;
        pathIndex = -2;
        byte startX = unitData[unit * 8 + 2];
        byte startY = unitData[unit * 8 + 3];
        centerCamera(startX, startY);
        cellOwner[startY * mapWidth + startX] = -1;
        highlightMap = null;
        mode = 9;
    }

    /**
     * Keeps the cursor off the window edge while the map extends past it, shifting cursor and
     * window one cell together: cursorX 8 with mapX 3 on a 16-wide map becomes cursorX 7, mapX 4.
     */
    public void clampCamera() {
        if (cursorX == 8 && mapWidth != mapX + 9) {
            cursorX--;
            mapX++;
        }
        if (cursorX == 0 && 0 != mapX) {
            cursorX++;
            mapX--;
        }
        if (cursorY == 8 && mapHeight != mapY + 9) {
            cursorY--;
            mapY++;
        }
        if (cursorY == 0 && 0 != mapY) {
            cursorY++;
            mapY--;
        }
    }

    /**
     * Recentres only when (x,y) is outside the window: the window then starts 4 cells up and left
     * of the point, clamped into the map. Example: x 15 on a 16-wide map gives 11, clamped to 7.
     */
    public void centerCamera(int x, int y) {
        if (x < mapX || y < mapY || y >= mapY + 9 || x >= mapX + 9) {
            x -= 4;
            y -= 4;
            if (x < 0) {
                x = 0;
            } else if (x > mapWidth - 9) {
                x = mapWidth - 9;
            }
            if (y < 0) {
                y = 0;
            } else if (y > mapHeight - 9) {
                y = mapHeight - 9;
            }
            mapX = x;
            mapY = y;
        }
    }

    /**
     * Among cells marked -2, returns the unit with the lowest class, then the lowest HP; scanning
     * down with <= lets equal candidates at lower cells win. Returns -1 when nothing is marked.
     */
    public byte findWeakestEnemy() {
        int cell = reachMap.length - 1;
        byte best = -1;
        byte bestClass = 3;
        byte bestHp = 11;
        for (; cell >= 0; cell--) {
            if (-2 == reachMap[cell]) {
                byte unit = cellOwner[cell];
                byte unitClass = unitData[unit * 8 + 1];
                byte hp = unitData[unit * 8 + 4];
                if (unitClass < bestClass || unitClass == bestClass && hp <= bestHp) {
                    bestClass = unitClass;
                    bestHp = hp;
                    best = unit;
                }
            }
        }
        return best;
    }

    /**
     * Among cells marked -2, returns the unit with the highest class, then the highest HP, with
     * equal candidates going to the lower cell; returns 0 when nothing is marked.
     */
    public byte findStrongestUnit() {
        byte bestClass = -1;
        byte bestHp = 0;
        byte best = 0;
        for (int cell = reachMap.length - 1; cell >= 0; cell--) {
            if (-2 == reachMap[cell]) {
                byte unit = cellOwner[cell];
                byte unitClass = unitData[unit * 8 + 1];
                byte hp = unitData[unit * 8 + 4];
                if (unitClass > bestClass || unitClass == bestClass && hp >= bestHp) {
                    bestClass = unitClass;
                    bestHp = hp;
                    best = unit;
                }
            }
        }
        return best;
    }

    /**
     * Picks the ready enemy (state 1) with the highest class, then HP, then battle count, with
     * equal candidates going to the later slot. Returns its owner id, 21-41, or -1 when no enemy
     * is ready.
     */
    public byte findTopEnemy() {
        byte bestClass = -1;
        byte bestHp = 0;
        byte bestBattles = 0;
        byte best = -1;
        for (int offset = 168; offset < 336; offset += 8) {
            if (unitData[offset + 0] == 1) {
                byte unitClass = unitData[offset + 1];
                byte hp = unitData[offset + 4];
                byte battles = unitData[offset + 5];
                if (unitClass > bestClass || unitClass == bestClass && (hp > bestHp || hp == bestHp && battles >= bestBattles)) {
                    bestClass = unitClass;
                    bestHp = hp;
                    bestBattles = battles;
                    best = (byte) (offset / 8);
                }
            }
        }
        return best;
    }

    /**
     * Fills the first empty slot of the side (side 1 is the enemy block at offset 168, anything
     * else the player block) with 10 HP and zero battles. Returns the slot within the side, 0-20,
     * or -1 when the side is full; the purchase code stores this return value directly in
     * cellOwner, which matches because player slots equal their owner ids.
     */
    public byte addUnit(int state, int unitClass, int x, int y, int aiFlag, int side) {
        int offset = 0;
        if (1 == side) {
            offset = 168;
        }
        byte slot = 0;
        while (slot < 21) {
            if (unitData[offset + 0] == 0) {
                unitData[offset + 0] = (byte) state;
                unitData[offset + 1] = (byte) unitClass;
                unitData[offset + 2] = (byte) x;
                unitData[offset + 3] = (byte) y;
                unitData[offset + 4] = 10;
                unitData[offset + 5] = 0;
                unitData[offset + 6] = (byte) aiFlag;
                return slot;
            }
            slot++;
            offset += 8;
        }
        return -1;
    }

    /**
     * Draws one 50 ms tick of the battle view and advances its phases: 0 and 1 are the two
     * volleys, 2 and 3 the two casualty rounds, and 4 a closing pause of 16 ticks. When the last
     * phase ends, or a skip was requested, the precomputed damage goes into unitData, dead units
     * leave cellOwner and the counts, gold grows, and play returns to the enemy turn or to free
     * selection.
     */
    public void drawCombat(Graphics g) {
        byte[] groundSprites = new byte[]{
                21, 20, 24, 23, 0, 22, 22, 26, 25, 29, 28, 0, 27, 27
        };
        int attackerOffset = attackerIndex * 8;
        int defenderOffset = defenderIndex * 8;
        byte attackerClass = unitData[attackerOffset + 1];
        byte defenderClass = unitData[defenderOffset + 1];
        byte attackerLeft = attackerCount;
        byte defenderLeft = defenderCount;
        byte attackerX = unitData[attackerOffset + 2];
        byte defenderX = unitData[defenderOffset + 2];
        byte attackerY = unitData[attackerOffset + 3];
        byte defenderY = unitData[defenderOffset + 3];
        int attackerTerrain = currentMap.getPixel(attackerX, attackerY);
        int defenderTerrain = currentMap.getPixel(defenderX, defenderY);
        int row = 0;

        //双方的地形按对角线分开
        for (int y = 0; y < 176; y += 32) {
            int column = 0;

            for (int x = 0; x < 176; x += 32) {
                int terrain = defenderTerrain;
                // Ground: the 6x6 grid of 32-pixel tiles uses the player unit's terrain below the
                // diagonal and the enemy's above it, with terrain + 7 overlay tiles along the
                // diagonal.
                if (column < row) {
                    terrain = attackerTerrain;
                }
                drawSpriteClipped(g, groundSprites[terrain], x, y);
                if (column == row) {
                    drawSpriteClipped(g, groundSprites[attackerTerrain + 7], x, y);
                }
                ++column;
            }
            ++row;
        }

        //画方框A
        g.fillRect(0, 0, 36, 36);
        drawFrame(g, 0, 0, 36, 36, true, true, true);
        g.fillRect(0, 0, 36, 36);
        drawFrame(g, 0, 0, 36, 36, true, true, true);
        //画方框B
        drawLines(g, 0, 0, 176, 176, true, true, true);

        // Muzzle-flash tables, indexed by class for player figures and by class + 3 for enemy
        // figures, with matching offsets from the figure's position.
        byte[] fireSprites = new byte[]{107, 106, 105, 110, 109, 108};
        byte[] fireOffsetX = new byte[]{19, 26, 28, -4, -4, 3};
        byte[] fireOffsetY = new byte[]{-3, -7, -9, 13, 11, 5};
        byte[] enemySprites = new byte[]{19, 17, 16};

        // Figure positions: slots 0-5 step 20 pixels down the upper-right diagonal from (41,9),
        // and slots 6-9 from (85,3); player figures use the mirrored positions with x and y
        // swapped.
        for (int i = 0; i < defenderLeft; ++i) {
            byte slot = enemyOrder[i];
            int px = 41 + slot * 20;
            int py = 9 + slot * 20;
            if (slot >= 6) {
                px = 85 + (slot - 6) * 20;
                py = 3 + (slot - 6) * 20;
            }

            drawSpriteClipped(g, enemySprites[defenderClass], px, py); //敌人
        }

        for (int i = 0; i < attackerLeft; ++i) {
            byte slot = playerOrder[i];
            int px = 9 + slot * 20;
            int py = 41 + slot * 20;
            if (slot >= 6) {
                px = 3 + (slot - 6) * 20;
                py = 85 + (slot - 6) * 20;
            }

            drawSpriteClipped(g, unitSprites[attackerClass], px, py); //player
        }

        // Volleys: the side that started fires in phase 0 and the other side in phase 1; each
        // figure flashes on ticks where random() & 3 is 0.
        if (combatPhase == 0 && counterAttack || combatPhase == 1 && !counterAttack) {
            for (int i = 0; i < defenderLeft; ++i) {
                byte slot = enemyOrder[i];
                int px = 41 + slot * 20;
                int py = 9 + slot * 20;
                if (slot >= 6) {
                    px = 85 + (slot - 6) * 20;
                    py = 3 + (slot - 6) * 20;
                }

                if (0 == (random() & 3)) {
                    drawSpriteClipped(g, fireSprites[defenderClass + 3], px + fireOffsetX[defenderClass + 3], py + fireOffsetY[defenderClass + 3]);
                }
            }
        }

        if (combatPhase == 0 && !counterAttack || combatPhase == 1 && counterAttack) {
            for (int i = 0; i < attackerLeft; ++i) {
                byte slot = playerOrder[i];
                int px = 9 + slot * 20;
                int py = 41 + slot * 20;
                if (slot >= 6) {
                    px = 3 + (slot - 6) * 20;
                    py = 85 + (slot - 6) * 20;
                }

                if (0 == (random() & 3)) {
                    drawSpriteClipped(g, fireSprites[attackerClass], px + fireOffsetX[attackerClass], py + fireOffsetY[attackerClass]);
                }
            }
        }

        // Casualties: phase 2 hits the side that did not start and phase 3 the other. The last
        // figure in order cycles three explosion frames and is removed on the third, so a loss of
        // 3 figures takes 9 ticks, matching the phase length of damage * 3.
        if (2 == combatPhase || 3 == combatPhase) {
            byte[] explosionSprites = new byte[]{104, 102, 103};
            if (2 == combatPhase && !counterAttack || 3 == combatPhase && counterAttack) {
                if (0 != defenderLeft) {
                    byte slot = enemyOrder[defenderLeft - 1];
                    int px = 41 + slot * 20;
                    int py = 9 + slot * 20;
                    if (slot >= 6) {
                        px = 85 + (slot - 6) * 20;
                        py = 3 + (slot - 6) * 20;
                    }

                    drawSpriteClipped(g, explosionSprites[phaseTick % 3], px, py);
                    if (2 == phaseTick % 3) {
                        --defenderCount;
                    }
                }
            } else if (0 != attackerLeft) {
                byte slot = playerOrder[attackerLeft - 1];
                int px = 9 + slot * 20;
                int py = 41 + slot * 20;
                if (slot >= 6) {
                    px = 3 + (slot - 6) * 20;
                    py = 85 + (slot - 6) * 20;
                }

                drawSpriteClipped(g, explosionSprites[phaseTick % 3], px, py);
                if (2 == phaseTick % 3) {
                    --attackerCount;
                }
            }
        }

        int attackerCountX = 4;
        if (attackerLeft < 10) {
            attackerCountX += 2;
        }

        drawNumberWidth(g, attackerLeft, attackerCountX, 21);
        int defenderCountX = 20;
        if (defenderLeft < 10) {
            defenderCountX += 2;
        }

        drawNumberWidth(g, defenderLeft, defenderCountX, 5);

        drawFrame(g, 0, 0, 176, 176, true, true, true);

        ++phaseTick;
        // Phase end: 0 moves to 1 and 3 to 4; leaving 1 or 2 sets the next casualty phase's length
        // from the matching damage, and a zero loss skips that phase, setting phase 3's length
        // when it lands there. Entries 2 and 3 of the static phaseDuration are rewritten for each
        // fight. A skip goes straight to the result.
        if (phaseTick == phaseDuration[combatPhase] || cancelRequested) {
            phaseTick = 0;
            if (phaseDuration.length - 1 != combatPhase && !cancelRequested) {
                if (1 != combatPhase && 2 != combatPhase) {
                    if (0 == combatPhase || 3 == combatPhase) {
                        ++combatPhase;
                    }
                } else {
                    if (counterAttack && 1 == combatPhase || !counterAttack && 2 == combatPhase) {
                        roundDamage = attackerDamage;
                    } else {
                        roundDamage = defenderDamage;
                    }

                    ++combatPhase;
                    phaseDuration[combatPhase] = roundDamage * 3;
                    if (0 == roundDamage) {
                        ++combatPhase;
                        if (3 == combatPhase) {
                            if (counterAttack) {
                                roundDamage = defenderDamage;
                            } else {
                                roundDamage = attackerDamage;
                            }

                            phaseDuration[combatPhase] = roundDamage * 3;
                        }
                    }
                }
                //杀人 更新数据
            } else {
                // Result: both units gain a battle and lose the precomputed damage rather than the
                // animated counts; a unit left at 0 HP frees its slot and its cell.
                ++unitData[attackerOffset + 5];
                ++unitData[defenderOffset + 5];
                unitData[attackerOffset + 4] = (byte) (unitData[attackerOffset + 4] - attackerDamage);
                unitData[defenderOffset + 4] = (byte) (unitData[defenderOffset + 4] - defenderDamage);
                if (0 == unitData[attackerOffset + 4]) {
                    unitData[attackerOffset + 0] = 0;
                    cellOwner[attackerY * mapWidth + attackerX] = -1;
                    --playerUnitCount;
                }

                if (0 == unitData[defenderOffset + 4]) {
                    unitData[defenderOffset + 0] = 0;
                    cellOwner[defenderY * mapWidth + defenderX] = -1;
                    --enemyUnitCount;
                }

                // Gold rises by the enemy's loss, so destroying 3 enemy figures gives 3 gold.
                gold += defenderDamage;
                // A fight the enemy started returns to the enemy turn with that enemy marked done.
                // A fight the player started marks the surviving player unit done and returns to
                // free selection.
                if (counterAttack) {
                    if (0 != unitData[defenderOffset + 4]) {
                        unitData[defenderOffset + 0] = 2;
                    }

                    mode = 8;
                } else {
                    if (0 != unitData[attackerOffset + 4]) {
                        unitData[attackerOffset + 0] = 2;
                    }
                    mode = 0;
                }
            }
        }
    }

    /**
     * Plain search step for pathToTarget: enters an unreached on-map cell unless it is a flag
     * cell, terrain 4, or terrain 3 for any class but 0; units do not block. Queue layout: x at i,
     * y at i + mapWidth * mapHeight.
     */
    public boolean tryStepSimple(int x, int y, int unitClass, byte[] distances, byte[] queue, byte step, int queueIndex) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            int cell = y * mapWidth + x;
            if (cellOwner[cell] == -3) {
                return false;
            }

            int terrain = currentMap.getPixel(x, y);
            if (terrain != 4 && 0 == distances[cell]) {
                if (terrain == 3 && unitClass != 0) {
                    return false;
                } else {
                    distances[cell] = step;
                    queue[queueIndex] = (byte) x;
                    queue[queueIndex + mapWidth * mapHeight] = (byte) y;
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Moves the selected enemy toward targetCell: a search from the target fills reachMap with
     * distances (the target being 1) until the unit's own cell is reached. Among the free cells
     * the unit can reach this turn, it then takes the one nearest the target, ties going to the
     * highest index. Returns false when no such cell is nearer than that final level, leaving the
     * unit in place.
     */
    public boolean pathToTarget(byte x, byte y) {
        clearBytes(reachMap);
        byte unitClass = unitData[selectedUnit * 8 + 1];
        int cellCount = mapWidth * mapHeight;
        byte[] queue = new byte[cellCount * 2];
        queue[0] = (byte) (targetCell % mapWidth);
        queue[cellCount] = (byte) (targetCell / mapWidth);
        byte step = 1;
        int unitCell = y * mapWidth + x;
        reachMap[targetCell] = step;
        int queueEnd = 1;
        int levelEnd = 0;
        boolean targetFound = false;
        //从目标格向单位所在格做广度搜索
        while (!targetFound) {
            int levelStart = levelEnd;
            levelEnd = queueEnd;
            ++step;
            for (int i = levelStart; i < levelEnd; ++i) {
                byte cx = queue[i];
                byte cy = queue[cellCount + i];
                if (tryStepSimple(cx, cy - 1, unitClass, reachMap, queue, step, queueEnd)) {
                    ++queueEnd;
                }
                if (tryStepSimple(cx + 1, cy, unitClass, reachMap, queue, step, queueEnd)) {
                    ++queueEnd;
                }
                if (tryStepSimple(cx, cy + 1, unitClass, reachMap, queue, step, queueEnd)) {
                    ++queueEnd;
                }
                if (tryStepSimple(cx - 1, cy, unitClass, reachMap, queue, step, queueEnd)) {
                    ++queueEnd;
                }
                if (0 != reachMap[unitCell]) {
                    targetFound = true;
                    break;
                }
            }
        }
        byte[] unitReach = new byte[mapWidth * mapHeight];
        computeReach(unitReach, selectedUnit, true);
        // Starting from step keeps only cells strictly nearer to the target than the level that
        // reached the unit.
        byte bestDistance = step;
        int bestCell = -1;
        for (int cell = mapWidth * mapHeight - 1; cell >= 0; --cell) {
            if (1 == unitReach[cell] && reachMap[cell] != 0 && bestDistance > reachMap[cell]) {
                bestDistance = reachMap[cell];
                bestCell = cell;
            }
        }
        if (-1 == bestCell) {
            return false;
        } else {
            startMoveTo(selectedUnit, bestCell % mapWidth, bestCell / mapWidth);
            return true;
        }
    }

    /**
     * When the display is taken away during level play outside an overlay or the action menu,
     * opens the pause dialog so play waits for a choice. In combat, mode 10 becomes the dialog's
     * resume target and the HUD is flagged for redraw.
     */
    public void hideNotify() {
        if (screenState == 14 && mode != 6 && mode != 4 && mode != 7 && mode != 5) {
            if (mode == 10) {
                needsRedraw = true;
                showDialog((byte) 22, mode, "你想要:", "返回游戏", "返回菜单");
                repaint();
            } else {
                showDialog((byte) 22, mode, "你想要:", "返回游戏", "返回菜单");
                screenDirty = true;
                repaint();
            }
        }
        System.out.println("hideNotify");
    }

    /**
     * Nothing happens on return; the pause dialog opened by hideNotify waits for the player's
     * choice.
     */
    public void showNotify() {

    }
}
