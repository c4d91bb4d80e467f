/*
 * Checks the canvas's rule methods directly on one game started once for the whole class. Helpers
 * build small worlds: psm writes a .psm header and pixels into memory and loads them; map turns
 * digit rows into a 4-bit terrain image installed as the current map with empty owners and unit
 * slots; unit places a ready unit and returns its owner id. Tests then call reach, attack, combat,
 * objective and enemy-choice methods and compare counts, cell marks and unit bytes. Slots hold
 * eight bytes each, with state, class, x, y, HP and battles at offsets 0 to 5; enemy ids start at
 * 21, so enemy bytes start at 168.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the player's turn rests on, on a game that the MIDlet started. The canvas is parked
 * off the map (screen state 15, mode 0), so its loop leaves the state these tests set alone.
 */
public class RulesTest
{
	private static Phone phone;
	private static BattleCanvas game;

	@BeforeClass
	public static void startGame()
	{
		// Level 0 is started through the keys so the canvas has loaded its sprites and tables
		// before any rule method is called.
		phone = Phone.level0();
		game = phone.game;
		synchronized (game)
		{
			game.screenState = 15;
			game.mode = 0;
		}
	}

	@AfterClass
	public static void stopGame()
	{
		phone.close();
	}

	/** A .psm image of format 0 with the given header and packed pixel bytes. */
	static PsmImage psm(int width, int height, int bitsPerPixel, int... pixels)
	{
		// Bytes 0 to 2 hold 'psm', 4 the width, 5 the height, 6 the bits per pixel, and 7 is set
		// to 1; bytes 3 and 8 stay 0, and pixels start at 9, each int cut to its low byte.
		byte[] data = new byte[9 + pixels.length];
		data[0] = 'p';
		data[1] = 's';
		data[2] = 'm';
		data[4] = (byte) width;
		data[5] = (byte) height;
		data[6] = (byte) bitsPerPixel;
		data[7] = 1;
		for (int i = 0; i < pixels.length; i++)
		{
			data[9 + i] = (byte) pixels[i];
		}
		return PsmImage.load(new ByteArrayInputStream(data));
	}

	/** Puts an empty map in play whose rows give each cell's terrain. */
	static void map(String... rows)
	{
		int width = rows[0].length();
		int height = rows.length;
		// Two cells share a byte, the first in the high nibble, matching the 4-bit reading order
		// of getPixel; the count rounds up, so 9 x 9 = 81 cells take 41 bytes.
		int[] packed = new int[(width * height + 1) / 2];
		for (int cell = 0; cell < width * height; cell++)
		{
			int terrain = rows[cell / width].charAt(cell % width) - '0';
			packed[cell / 2] |= terrain << (cell % 2 == 0 ? 4 : 0);
		}
		game.currentMap = psm(width, height, 4, packed);
		game.mapWidth = width;
		game.mapHeight = height;
		// Every cell starts with owner -1 and reachMap becomes a zeroed array of the new size; all
		// unit slots are wiped, but the unit counts are left as they were.
		game.cellOwner = new byte[width * height];
		Arrays.fill(game.cellOwner, (byte) -1);
		game.reachMap = new byte[width * height];
		Arrays.fill(game.unitData, (byte) 0);
	}

	/** Places a ready unit of side 0 (player) or 1 (enemy) and returns its owner id. */
	static int unit(int side, int unitClass, int x, int y)
	{
		// addUnit's result plus 21 per side is the owner id, since enemy slots follow the 21
		// player slots; the cell owner is then written here as well.
		int id = game.addUnit(1, unitClass, x, y, 0, side) + 21 * side;
		game.cellOwner[y * game.mapWidth + x] = (byte) id;
		return id;
	}

	/**
	 * A one-row map with the unit at its west end, so the count is the cells reachable to the
	 * east.
	 */
	static int reach(String row, int unitClass)
	{
		map(row);
		return game.computeReach(game.reachMap, unit(0, unitClass, 0, 0), true);
	}

	@Test
	public void reachFollowsTheMoveCostsOfEachClassOnEachTerrain()
	{
		// On open ground classes 0 and 2 reach 3 cells and class 1 reaches 4; terrain 1 cuts
		// classes 0 and 2 to 2 and 1, while terrain 2 lets class 1 reach 5 and class 2 reach 4.
		assertEquals(3, reach("00000000", 0));
		assertEquals(4, reach("00000000", 1));
		assertEquals(3, reach("00000000", 2));
		assertEquals(2, reach("01111111", 0));
		assertEquals(1, reach("01111111", 2));
		assertEquals(5, reach("02222222", 1));
		assertEquals(4, reach("02222222", 2));
		assertEquals("class 0 climbs terrain 3 one cell at a time", 1, reach("03000000", 0));
		assertEquals(0, reach("03000000", 1));
		assertEquals(0, reach("03000000", 2));
		assertEquals("terrain 4 blocks every class", 0, reach("04000000", 0));
		assertEquals("terrain 5 and 6 cost as 0", 3, reach("05600000", 0));
		map("000000000", "000000000", "000000000", "000000000", "000000000", "000000000", "000000000", "000000000", "000000000");
		// On a 9 x 9 open map, cells within three steps of the centre number 4 + 8 + 12 = 24, the
		// centre not counted.
		assertEquals("a diamond of three steps", 24, game.computeReach(game.reachMap, unit(0, 0, 4, 4), true));
	}

	@Test
	public void ownUnitsAreCrossedButNotEndedOnWhileEnemiesAndFlagsBlock()
	{
		map("00000000");
		int mover = unit(0, 0, 0, 0);
		unit(0, 0, 1, 0);
		unit(1, 0, 3, 0);
		// Cell 1 holds a friend and cell 3 an enemy, so cell 2 is the only place to stop.
		assertEquals(1, game.computeReach(game.reachMap, mover, true));
		assertArrayEquals(new byte[] { 0, 0, 1, 0, 0, 0, 0, 0 }, game.reachMap);
		byte[] depths = new byte[8];
		// With false the array gets breadth-first depths instead, 1 at the start: the friend's
		// cell is passed at depth 2 and the enemy's cell stays 0.
		game.computeReach(depths, mover, false);
		assertArrayEquals("breadth-first depths for the path", new byte[] { 1, 2, 3, 0, 0, 0, 0, 0 }, depths);
		map("00000000");
		// -3 is the owner value of a flag cell, the same one level 3 puts on its map; it stops an
		// enemy mover at cell 1.
		game.cellOwner[2] = -3;
		assertEquals(1, game.computeReach(game.reachMap, unit(1, 0, 0, 0), true));
	}

	@Test
	public void attackRangeIsTheFourNeighboursOrForClassTwoADiamondOfThree()
	{
		map("0000000", "0000000", "0000000", "0000000", "0000000", "0000000", "0000000");
		// Enemies at (3, 2) and (4, 3) touch the infantry, (4, 4) only diagonally, and the friend
		// at (2, 3) is not counted, so 2; targets are marked -2 in reachMap.
		int infantry = unit(0, 0, 3, 3);
		unit(1, 0, 3, 2);
		unit(1, 0, 4, 3);
		unit(1, 0, 4, 4);
		unit(0, 0, 2, 3);
		assertEquals(2, game.markReachable(infantry, 3, 3, true));
		assertEquals(-2, game.reachMap[2 * 7 + 3]);
		assertEquals(0, game.reachMap[4 * 7 + 4]);
		map("0000000", "0000000", "0000000", "0000000", "0000000", "0000000", "0000000");
		// From (3, 3), enemies at (3, 0), (4, 5) and (6, 3) are three steps away and count, while
		// (5, 5) at four and (0, 6) at six do not.
		int artillery = unit(0, 2, 3, 3);
		unit(1, 0, 3, 0);
		unit(1, 0, 4, 5);
		unit(1, 0, 5, 5);
		unit(1, 0, 6, 3);
		unit(1, 0, 0, 6);
		assertEquals(3, game.markReachable(artillery, 3, 3, true));
		assertEquals(0, game.reachMap[5 * 7 + 5]);
		unit(0, 0, 6, 4);
		unit(1, 0, 5, 3);
		// The enemy at (6, 3) then looks for player units with false: of its neighbours only (6,
		// 4) counts, not the enemy at (5, 3), and the planted 1 at cell 0 survives the call.
		game.reachMap[0] = 1;
		assertEquals("an enemy looks for player units", 1, game.markReachable(game.cellOwner[3 * 7 + 6], 6, 3, false));
		assertEquals("marks of computeReach stay without clearing", 1, game.reachMap[0]);
	}

	private static void randomAlways(final int value)
	{
		// Only the no-argument nextInt is replaced, returning the same value every time.
		game.random = new Random()
		{
			public int nextInt()
			{
				return value;
			}
		};
	}

	@Test
	public void combatLossesFollowPowerFromHpTerrainAndBattles()
	{
		randomAlways(0);
		map("00003");
		int player = unit(0, 0, 0, 0);
		int enemy = unit(1, 0, 1, 0);
		// Both units are class 0 at full HP on terrain 0; prepareCombat sets mode 10 and the two
		// losses.
		game.prepareCombat(player, enemy, false);
		assertEquals(10, game.mode);
		assertEquals("equal power: the defender loses (10 + 2) / 3", 4, game.defenderDamage);
		assertEquals(4, game.attackerDamage);
		// Five battles raise the attacker's power from 100000 to 150000; the defender's loss stays
		// 4 and the attacker's shrinks to 4 * 100000 / 150000 = 2.
		game.unitData[player * 8 + 5] = 5;
		game.prepareCombat(player, enemy, false);
		assertEquals("battles add power: 150000 against 100000", 4, game.defenderDamage);
		assertEquals(4 * 100000 / 150000, game.attackerDamage);
		game.unitData[player * 8 + 5] = 0;
		game.unitData[enemy * 8 + 4] = 2;
		game.prepareCombat(player, enemy, false);
		assertEquals("losses are capped at the HP left", 2, game.defenderDamage);
		map("00003");
		// The fight moves to cells 3 and 4 so the enemy stands on terrain 3; called with true,
		// attackerDamage stays 4 and defenderDamage drops to 2.
		player = unit(0, 0, 3, 0);
		enemy = unit(1, 0, 4, 0);
		game.prepareCombat(player, enemy, true);
		assertEquals("the enemy on terrain 3 is stronger", 4, game.attackerDamage);
		assertEquals(4 * 100000 / 150000, game.defenderDamage);
		map("00003");
		player = unit(0, 0, 4, 0);
		enemy = unit(1, 0, 3, 0);
		// Now the player holds terrain 3 and nextInt gives 1, which raises each base loss from 4
		// to 5. With false the stronger attacker adds one more, 6, and the weaker side loses 5 *
		// 100000 / 150000 = 3; with true the defender's loss stays 5.
		randomAlways(1);
		game.prepareCombat(player, enemy, false);
		assertEquals("the stronger side that attacked inflicts one more", 4 + 1 + 1, game.defenderDamage);
		assertEquals(5 * 100000 / 150000, game.attackerDamage);
		game.prepareCombat(player, enemy, true);
		assertEquals(4 + 1, game.defenderDamage);
	}

	@Test
	public void aFightFreesTheSlotAndCellOfEachSideThatDies()
	{
		randomAlways(0);
		map("00000");
		int player = unit(0, 0, 0, 0);
		// Both sides keep 1 HP and are counted as the only unit of their side, so the fight kills
		// both.
		int enemy = unit(1, 0, 1, 0);
		game.unitData[player * 8 + 4] = 1;
		game.unitData[enemy * 8 + 4] = 1;
		game.playerUnitCount = 1;
		game.enemyUnitCount = 1;
		game.prepareCombat(player, enemy, false);
		// cancelRequested lets a single drawCombat on an off-screen image finish the fight and
		// apply its results.
		game.cancelRequested = true;
		game.drawCombat(Image.createImage(176, 208).getGraphics());
		assertEquals(0, game.mode);
		assertEquals("the player unit stays dead", 0, game.unitData[player * 8]);
		assertEquals(0, game.unitData[enemy * 8]);
		assertEquals(-1, game.cellOwner[0]);
		assertEquals(-1, game.cellOwner[1]);
		assertEquals(0, game.playerUnitCount);
		assertEquals(0, game.enemyUnitCount);
	}

	@Test
	public void attackModifierWeighsTheClassesAndTheRangeOfClassTwo()
	{
		map("00000");
		// With the second argument 1 throughout, the result depends on the first and third values
		// and, when the third is 2, on the last: 4 there turns 75 into 1, unless the first is also
		// 2.
		assertEquals(100, game.attackModifier(0, 1, 0, 2));
		assertEquals(75, game.attackModifier(0, 1, 2, 2));
		assertEquals("class 2 out of reach of a class 0 answer", 1, game.attackModifier(0, 1, 2, 4));
		assertEquals(125, game.attackModifier(1, 1, 0, 2));
		assertEquals(100, game.attackModifier(2, 1, 2, 4));
	}

	@Test
	public void levelStringsGiveUnitsClassesSidesTargetAndFlag()
	{
		game.levelId = 1;
		// startLevel reads level 1 into the map, slots and counts: 7 player and 6 enemy units on a
		// 15-column map.
		game.startLevel();
		assertEquals(15, game.mapWidth);
		assertEquals(7, game.playerUnitCount);
		assertEquals(6, game.enemyUnitCount);
		// The first enemy is ready, class 1 at (4, 0) with 10 HP; slot 26, the sixth enemy, is
		// class 0 at (9, 3); player slot 4 is class 1 at (9, 11).
		assertArrayEquals("codes 3 to 5 advance", new byte[] { 1, 1, 4, 0, 10, 0, 1, 0 }, Arrays.copyOfRange(game.unitData, 168, 176));
		assertArrayEquals(new byte[] { 1, 0, 9, 3, 10, 0, 0, 0 }, Arrays.copyOfRange(game.unitData, 168 + 5 * 8, 176 + 5 * 8));
		assertArrayEquals(new byte[] { 1, 1, 9, 11, 10, 0, 1, 0 }, Arrays.copyOfRange(game.unitData, 4 * 8, 5 * 8));
		assertArrayEquals(new byte[] { 1, 0, 10, 9, 10, 0, 1, 0 }, Arrays.copyOfRange(game.unitData, 0, 8));
		// targetCell is row-major, so 5 * 15 + 10 is (10, 5); the cursor opens on player slot 0 at
		// (10, 9).
		assertEquals(5 * 15 + 10, game.targetCell);
		assertEquals(10, game.mapX + game.cursorX);
		assertEquals(9, game.mapY + game.cursorY);
		game.levelId = 3;
		game.startLevel();
		// Level 3 marks (1, 2) with the flag value -3 and sets missionFlag to 'R'.
		assertEquals(-3, game.cellOwner[2 * 15 + 1]);
		assertEquals('R', game.missionFlag);
		// Expected live units for levels 0 to 8; every live slot must own its own cell, and the
		// target must lie inside the map.
		int[] units = { 7, 13, 15, 23, 19, 21, 26, 17, 27 };
		for (int level = 0; level <= 8; level++)
		{
			game.levelId = level;
			game.startLevel();
			int placed = 0;
			for (int id = 0; id < 42; id++)
			{
				if (game.unitData[id * 8] != 0)
				{
					placed++;
					assertEquals("level " + level + " unit " + id, id, game.cellOwner[game.unitData[id * 8 + 3] * game.mapWidth + game.unitData[id * 8 + 2]]);
				}
			}
			assertEquals("level " + level, units[level], placed);
			assertTrue(game.targetCell < game.mapWidth * game.mapHeight);
		}
	}

	@Test
	public void getPixelUnpacksOneToFourBitsMostSignificantFirst()
	{
		// 1 bit: 0xA0 is 10100000, so pixels 0 to 2 are 1, 0, 1; the second byte, 0x01, gives
		// pixel (7, 1).
		PsmImage one = psm(8, 2, 1, 0xA0, 0x01);
		assertEquals(1, one.getPixel(0, 0));
		assertEquals(0, one.getPixel(1, 0));
		assertEquals(1, one.getPixel(2, 0));
		assertEquals(1, one.getPixel(7, 1));
		assertEquals("outside the image", 0, one.getPixel(8, 0));
		// 2 bits: 0xE4 is 11 10 01 00, read as 3, 2, 1, 0.
		PsmImage two = psm(4, 1, 2, 0xE4);
		assertEquals(3, two.getPixel(0, 0));
		assertEquals(2, two.getPixel(1, 0));
		assertEquals(0, two.getPixel(3, 0));
		// 3 bits: 0xAF 0x00 reads 101, 011, then 11 from the first byte and 0 from the second,
		// giving 5, 3 and 6.
		PsmImage three = psm(3, 1, 3, 0xAF, 0x00);
		assertEquals(5, three.getPixel(0, 0));
		assertEquals(3, three.getPixel(1, 0));
		assertEquals("a pixel across two bytes", 6, three.getPixel(2, 0));
		// 4 bits: 0x5C splits into 5 and 12.
		PsmImage four = psm(2, 1, 4, 0x5C);
		assertEquals(5, four.getPixel(0, 0));
		assertEquals(12, four.getPixel(1, 0));
		assertNull("a bad signature", PsmImage.load(new ByteArrayInputStream(new byte[] { 'p', 'n', 'g' })));
		// SmpImage reads the same header: width 1, height 1, 4 bits, byte 7 set to 3, and pixel
		// byte 0x50 giving 5. Outside the image it returns byte 7, whereas PsmImage gave 0 though
		// psm() sets that byte to 1.
		SmpImage withDefault = SmpImage.load(new ByteArrayInputStream(new byte[] { 'p', 's', 'm', 0, 1, 1, 4, 3, 0, 0x50 }));
		assertEquals(5, withDefault.getPixel(0, 0));
		assertEquals("the file's default outside the image", 3, withDefault.getPixel(1, 0));
	}

	@Test
	public void theFrameTableAndALevelFileLoad()
	{
		// Frame ids 0 to 8, 14 to 57 and 63 to 127 get frames from the table; the others stay
		// null.
		for (int id = 0; id < 128; id++)
		{
			boolean read = id <= 8 || id >= 14 && id <= 57 || id >= 63;
			assertEquals("ingame frame " + id, read, BattleCanvas.sprites[id] != null);
		}
		assertEquals(176, BattleCanvas.sprites[0].width);
		// For the briefing image, frame 0 has the full 176 width and frame 1 a width of 0.
		assertEquals(176, game.getSpriteFrame("/briefing.png", 0).width);
		assertEquals(0, game.getSpriteFrame("/briefing.png", 1).width);
		LevelData level = new LevelData();
		// loadLevel fills a LevelData with the tile image, frames and three layers; for map3.lvl
		// only the first layer has data, three entries per tile.
		game.spriteManager.loadLevel("/map3.lvl", level);
		assertNotNull(level.tileImage);
		assertEquals(40, level.frames[0].width);
		assertEquals("a ground layer of 9 x 8 tiles", 9 * 8 * 3, level.layerOne.length);
		assertEquals(0, level.layerTwo.length);
		assertEquals(0, level.layerThree.length);
	}

	static final String[] NINE = { "000000000", "000000000", "000000000", "000000000", "000000000", "000000000", "000000000", "000000000", "000000000" };

	/** Checks level's objective: 1 won, 0 lost, -1 play on. */
	static int outcome(int level)
	{
		// mode is reset first, since a win is told by mode 7 and a loss by any other mode;
		// checkObjective returns false while the mission goes on.
		game.levelId = level;
		game.mode = 0;
		if (!game.checkObjective())
		{
			return -1;
		}
		return game.mode == 7 ? 1 : 0;
	}

	@Test
	public void eachLevelChecksItsOwnObjective()
	{
		map(NINE);
		// One player at (2, 2) and one class 1 enemy at (6, 6) on a 9 x 9 map serve every level;
		// each step changes one value and checks the levels that read it.
		int player = unit(0, 0, 2, 2);
		int enemy = unit(1, 1, 6, 6);
		game.playerUnitCount = 1;
		game.enemyUnitCount = 1;
		game.turnNumber = 1;
		game.gold = 0;
		// Level 0 goes by the counts: with both sides alive play goes on, no enemies is a win, and
		// no players a loss shown as 任务失败 in the dialog.
		assertEquals(-1, outcome(0));
		game.enemyUnitCount = 0;
		assertEquals("任务完成", outcome(0) == 1 ? game.messageText : null);
		game.enemyUnitCount = 1;
		game.playerUnitCount = 0;
		assertEquals(0, outcome(0));
		assertEquals("任务失败", game.dialogQuestion);
		assertEquals("level 4 wins only while a player unit lives", 0, outcome(4));
		game.playerUnitCount = 1;
		assertEquals("a class 1 enemy lives", -1, outcome(4));
		// Making the enemy class 0 leaves no class 1 enemy, so level 4 is won.
		game.unitData[enemy * 8 + 1] = 0;
		assertEquals(1, outcome(4));
		assertEquals("player at (2, 2)", 1, outcome(3));
		// (5, 2) becomes level 1's target; the player on row 2 is level with it, and on row 1 it
		// is above it.
		game.targetCell = 2 * 9 + 5;
		assertEquals("not above the target's row", -1, outcome(1));
		game.unitData[player * 8 + 3] = 1;
		assertEquals(1, outcome(1));
		// Level 2 plays on at turn 1 and is lost at turn 7 with enemies left; level 8 is won once
		// turn 8 comes.
		assertEquals(-1, outcome(2));
		game.turnNumber = 7;
		assertEquals("enemies left at turn 7", 0, outcome(2));
		assertEquals(-1, outcome(8));
		game.turnNumber = 8;
		assertEquals(1, outcome(8));
		// Level 7 is lost once an enemy stands on row 4.
		game.unitData[enemy * 8 + 3] = 4;
		assertEquals("an enemy reached row 4", 0, outcome(7));
		// Level 2 counts live slots rather than enemyUnitCount, which is still 1 here.
		game.unitData[enemy * 8] = 0;
		assertEquals("no enemy left", 1, outcome(2));
		// Level 6 needs 100 gold; 99 is not enough.
		game.gold = 99;
		assertEquals(-1, outcome(6));
		game.gold = 100;
		assertEquals(1, outcome(6));
		// Level 5 at turn 9 is won unless a live enemy stands on (4, 8).
		game.turnNumber = 9;
		assertEquals(1, outcome(5));
		game.unitData[enemy * 8 + 2] = 4;
		game.unitData[enemy * 8 + 3] = 8;
		assertEquals("a dead enemy on (4, 8)", 1, outcome(5));
		game.unitData[enemy * 8] = 1;
		assertEquals("an enemy on (4, 8)", 0, outcome(5));
		// 82 is the character code of 'R', the flag value asserted after starting level 3.
		assertEquals(82, game.missionFlag);
	}

	@Test
	public void theNewTurnReadiesEveryUnitAndHealsPlayersOnTerrainFiveAndSix()
	{
		// Cells (0, 0), (1, 0) and (0, 1) are terrain 5, (2, 0) and (3, 0) terrain 6, and (4, 0)
		// terrain 0; each unit row is x, y, HP before, HP after.
		map("556605000", "500000000", "500000000", "000000000", "000000000", "000000000", "000000000", "000000000", "000000000");
		// The unit on terrain 0 keeps its 5 HP, the one at full 10 stays at 10, and the others
		// gain HP.
		int[][] units = { { 0, 0, 6, 9 }, { 1, 0, 1, 2 }, { 2, 0, 6, 7 }, { 3, 0, 3, 4 }, { 4, 0, 5, 5 }, { 0, 1, 10, 10 } };
		for (int i = 0; i < units.length; i++)
		{
			int id = unit(0, 0, units[i][0], units[i][1]);
			// State 2 marks each unit as having acted, so the new turn must ready it.
			game.unitData[id * 8] = 2;
			game.unitData[id * 8 + 4] = (byte) units[i][2];
		}
		int enemy = unit(1, 0, 0, 2);
		game.unitData[enemy * 8] = 2;
		game.unitData[enemy * 8 + 4] = 4;
		game.playerUnitCount = 6;
		game.enemyUnitCount = 1;
		game.levelId = 0;
		game.turnNumber = 3;
		// Mode 8 on the map screen makes the next paint run the new turn; the off-screen paint
		// does that, and the canvas is parked again before the monitor is released.
		synchronized (game)
		{
			game.screenState = 14;
			game.mode = 8;
			game.mapX = game.mapY = game.cursorX = game.cursorY = 0;
			phone.pixel(0, 0);
			game.screenState = 15;
		}
		for (int i = 0; i < units.length; i++)
		{
			assertEquals("unit " + i, units[i][3], game.unitData[i * 8 + 4]);
			assertEquals(1, game.unitData[i * 8]);
		}
		assertEquals("enemies do not heal", 4, game.unitData[enemy * 8 + 4]);
		assertEquals(1, game.unitData[enemy * 8]);
		// The turn counter goes from 3 to 4 and the message carries the new number.
		assertEquals(4, game.turnNumber);
		assertEquals("回合4", game.messageText);
	}

	@Test
	public void theEnemyActsFirstWithItsStrongestUnitAndStrikesTheWeakestTarget()
	{
		map(NINE);
		// findTopEnemy picks among ready enemies: the class 2 unit wins even with 3 HP, then the
		// class 1 tank once it has acted.
		int infantry = unit(1, 0, 0, 0);
		int tank = unit(1, 1, 1, 0);
		int artillery = unit(1, 2, 2, 0);
		game.unitData[artillery * 8 + 4] = 3;
		assertEquals(artillery, game.findTopEnemy());
		game.unitData[artillery * 8] = 2;
		assertEquals(tank, game.findTopEnemy());
		int secondTank = unit(1, 1, 3, 0);
		assertEquals("ties go to the later slot", secondTank, game.findTopEnemy());
		game.unitData[tank * 8 + 5] = 1;
		assertEquals("then the more battles", tank, game.findTopEnemy());
		game.unitData[tank * 8] = 2;
		game.unitData[secondTank * 8] = 2;
		game.unitData[infantry * 8] = 2;
		// No ready enemy gives -1.
		assertEquals(-1, game.findTopEnemy());

		// findWeakestEnemy looks only at player units whose cells reachMap marks -2, as
		// markReachable leaves them.
		int strong = unit(0, 1, 4, 4);
		game.unitData[strong * 8 + 4] = 2;
		int healthy = unit(0, 0, 5, 5);
		int weak = unit(0, 0, 6, 6);
		game.unitData[weak * 8 + 4] = 4;
		int alike = unit(0, 0, 7, 7);
		game.unitData[alike * 8 + 4] = 4;
		game.reachMap[4 * 9 + 4] = game.reachMap[5 * 9 + 5] = game.reachMap[6 * 9 + 6] = game.reachMap[7 * 9 + 7] = -2;
		// The class 1 unit loses on class despite its 2 HP; of the class 0 units the two with 4 HP
		// beat the healthy one, and the lower cell index, (6, 6), wins the tie.
		assertEquals("lowest class, lowest HP, lowest cell", weak, game.findWeakestEnemy());
		assertNotEquals(healthy, game.findWeakestEnemy());
		Arrays.fill(game.reachMap, (byte) 0);
		assertEquals(-1, game.findWeakestEnemy());
	}

	@Test
	public void theEnemyMovesToTheCellWithTheBestOddsOrAdvancesAroundWalls()
	{
		// The enemy at (4, 0) can strike the player at (2, 1) from (3, 1) or the one at (6, 1) on
		// terrain 3; it picks the open-ground target, returns cell 1 * 9 + 3 and stores the target
		// in lastTargetId.
		map("000000000", "000000300", "000000000");
		int enemy = unit(1, 0, 4, 0);
		int open = unit(0, 0, 2, 1);
		unit(0, 0, 6, 1);
		game.selectedUnit = (byte) enemy;
		assertEquals("next to the target on open ground", 1 * 9 + 3, game.findBestAttack());
		assertEquals(open, game.lastTargetId);
		map("000000000", "000000000", "000000000");
		// A player at (8, 2) is beyond the reach of an enemy at (0, 0), so there is no attack
		// cell.
		game.selectedUnit = (byte) unit(1, 0, 0, 0);
		unit(0, 0, 8, 2);
		assertEquals(-1, game.findBestAttack());

		// Terrain 4 walls off column 4 in rows 0 and 1, and target cell 8 is (8, 0) beyond it.
		map("000040000", "000040000", "000000000");
		game.selectedUnit = (byte) unit(1, 0, 3, 0);
		game.targetCell = 8;
		// pathToTarget fills movePath with x values in its first half and y values in its second,
		// and enters mode 9 for the walk; the last step, (4, 2), is three moves round the wall
		// from (3, 0).
		assertTrue(game.pathToTarget((byte) 3, (byte) 0));
		assertEquals(9, game.mode);
		int steps = game.movePath.length / 2;
		assertEquals("the reachable cell nearest the target by land", 4, game.movePath[steps - 1]);
		assertEquals(2, game.movePath[2 * steps - 1]);
		// Four player units around the centre of a 3 x 3 map leave the enemy no cell to move to.
		map("000", "000", "000");
		game.selectedUnit = (byte) unit(1, 0, 1, 1);
		unit(0, 0, 1, 0);
		unit(0, 0, 0, 1);
		unit(0, 0, 2, 1);
		unit(0, 0, 1, 2);
		game.targetCell = 0;
		assertFalse("hemmed in", game.pathToTarget((byte) 1, (byte) 1));
	}

	@Test
	public void theStoreKeepsTheHighestLevelStarted() throws Exception
	{
		// The value is the first byte of record 13 in the Settings_OpE store, which then holds 13
		// records.
		SettingsStore.saveValue((byte) 5);
		assertEquals(5, SettingsStore.loadValue());
		RecordStore store = RecordStore.openRecordStore("Settings_OpE", false);
		assertEquals(13, store.getNumRecords());
		assertEquals(5, store.getRecord(13)[0]);
		store.closeRecordStore();
		// Starting a level saves its id only when higher: level 2 leaves 5, level 6 writes 6.
		game.levelId = 2;
		game.startLevel();
		assertEquals(5, SettingsStore.loadValue());
		game.levelId = 6;
		game.startLevel();
		assertEquals(6, SettingsStore.loadValue());
	}
}
