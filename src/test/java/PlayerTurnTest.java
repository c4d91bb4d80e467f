/*
 * Plays level 0 from the player's side by pressing keys on a live emulator and checking the
 * canvas's fields and painted pixels afterwards. Each test gets a fresh Phone, usually through
 * level0, and most steps rely on press waiting for the key to be handled, so mode and cursor can
 * be asserted right after it. Walks and fight animations run on the game thread and are awaited
 * through waitFor. Unit ids follow the canvas's slots: 0 to 20 are the player's, 21 onwards the
 * enemy's, and cellOwner maps each cell to the id on it or -1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Jobs 3, 7, 8, 9, 10, 12 and 14: from a new game through the player's side of play. */
public class PlayerTurnTest
{
	private Phone phone;

	@After
	public void close()
	{
		if (phone != null)
		{
			phone.close();
		}
	}

	/**
	 * cellOwner is row-major, one byte per cell, so (x, y) sits at y * mapWidth + x.
	 */
	private static int owner(BattleCanvas game, int x, int y)
	{
		return game.cellOwner[y * game.mapWidth + x];
	}

	@Test
	public void newGameLoadsThenShowsLevelZeroBriefingAndSavesZero()
	{
		phone = Phone.title();
		// A saved 3 is written first, so the 0 read afterwards shows that 新游戏 resets the saved
		// level.
		SettingsStore.saveValue((byte) 3);
		long before = System.currentTimeMillis();
		phone.pick("新游戏");
		assertTrue("the loading screen shows for a second", System.currentTimeMillis() - before >= 1000);
		assertEquals(17, phone.game.mode);
		assertEquals(0, phone.game.levelId);
		assertEquals(0, SettingsStore.loadValue());
		assertEquals("the briefing header is briefing.png", 0x785028, phone.pixel(5, 5));
	}

	@Test
	public void startingALevelPlacesItsUnitsAndPutsTheCursorOnTheFirst()
	{
		phone = Phone.title();
		phone.pick("新游戏");
		phone.startLevel();
		BattleCanvas game = phone.game;
		assertEquals(14, game.screenState);
		// Level 0 is 17 by 10 cells with 4 player units and 3 enemies, ids 21 to 23; the cursor
		// starts on unit 0 at (13, 1).
		assertEquals(17, game.mapWidth);
		assertEquals(10, game.mapHeight);
		assertEquals(4, game.playerUnitCount);
		assertEquals(3, game.enemyUnitCount);
		assertEquals(0, owner(game, 13, 1));
		assertEquals(21, owner(game, 9, 3));
		assertEquals(23, owner(game, 5, 2));
		// The cursor's map cell is the view origin plus the cursor's offset within the view.
		assertEquals(13, game.mapX + game.cursorX);
		assertEquals(1, game.mapY + game.cursorY);
		assertEquals("the map shows the tileset", 0x3C783C, phone.pixel(10, 150));
	}

	@Test
	public void theCursorMovesAndTheMapScrollsKeepingAOneCellMargin()
	{
		phone = Phone.level0();
		BattleCanvas game = phone.game;
		// Cell 13 is shown as mapX 8 plus cursorX 5.
		assertEquals(8, game.mapX);
		assertEquals(5, game.cursorX);
		// Three presses take the cursor from column 13 to 16, the last of 17; the fourth does
		// nothing, since mapX stays at 8 and cursorX stops at 8, a view nine columns wide.
		phone.press(Phone.RIGHT, 4);
		assertEquals("at the map's edge the cursor reaches the last column", 8, game.cursorX);
		// Moving left, the view stays put until the cursor is one cell from its left side; the
		// next press scrolls mapX from 8 to 7 and keeps cursorX at 1.
		phone.press(Phone.LEFT, 7);
		assertEquals(1, game.cursorX);
		assertEquals(8, game.mapX);
		phone.press(Phone.LEFT);
		assertEquals(1, game.cursorX);
		assertEquals(7, game.mapX);
		// Eight presses from row 1 reach row 9, the last of 10, with mapY 1 and cursorY 8.
		phone.press(Phone.DOWN, 8);
		assertEquals(8, game.cursorY);
		assertEquals(1, game.mapY);
		// needsRedraw is set and the paint done under the canvas's monitor, as one step against
		// other code synchronised on the canvas.
		synchronized (game)
		{
			game.needsRedraw = true;
			assertEquals("the HUD strip", 0xE6C828, phone.pixel(2, 180));
		}
	}

	@Test
	public void aUnitMovesAlongItsPathAndNextToATargetGetsFightOrEnd()
	{
		phone = Phone.level0();
		BattleCanvas game = phone.game;
		phone.moveTo(13, 3);
		phone.press(Phone.FIVE);
		assertEquals(4, game.mode);
		// Unit 3 stands at (13, 3); its menu starts with entry 4, and taking it enters mode 2,
		// where reachable cells are marked 1 in the static highlightMap, row-major with width 17.
		assertEquals(4, game.actionMenu[0]);
		phone.press(Phone.FIVE);
		assertEquals(2, game.mode);
		assertEquals(1, BattleCanvas.highlightMap[3 * 17 + 10]);
		phone.moveTo(10, 3);
		phone.press(Phone.FIVE);
		// Mode 9 is the walk along the path, run by the game thread; when it ends, the unit owns
		// (10, 3), (13, 3) is empty and the menu is rebuilt.
		assertEquals(9, game.mode);
		phone.waitFor("the walk", Phone.mode(4));
		assertEquals(3, owner(game, 10, 3));
		assertEquals(-1, owner(game, 13, 3));
		// Beside an enemy the menu has two entries, 1 and 3; the fight tests take entry 1 with 5,
		// and CampaignTest takes entry 3 with DOWN and 5.
		assertEquals(2, game.actionCount);
		assertEquals(1, game.actionMenu[0]);
		assertEquals(3, game.actionMenu[1]);
	}

	@Test
	public void aFightPlaysItsAnimationThatFiveSkipsAndAppliesTheLosses()
	{
		phone = Phone.level0();
		BattleCanvas game = phone.game;
		phone.walkNextToAnEnemy();
		// 5 on entry 1 enters mode 1, the target view, which places the cursor on enemy 21 at (9,
		// 3).
		phone.press(Phone.FIVE);
		assertEquals(1, game.mode);
		assertEquals("the target view jumps to the target", 21, owner(game, game.mapX + game.cursorX, game.mapY + game.cursorY));
		phone.press(Phone.FIVE);
		assertEquals(10, game.mode);
		// phaseTick above 1 shows the animation is under way before 5 is pressed, so the skip
		// comes mid-fight.
		phone.waitFor("the animation", new Phone.Condition() { public boolean holds(BattleCanvas g) { return g.phaseTick > 1; } });
		phone.press(Phone.FIVE);
		phone.waitFor("the result", Phone.mode(0));
		assertTrue("5 skipped the last phases", game.combatPhase < 4);
		// Unit 3 has acted (state 2), lost attackerDamage of its 10 HP and counts one battle;
		// enemy 21 lost defenderDamage, and gold ends equal to that loss.
		assertEquals(2, game.unitData[3 * 8]);
		assertEquals(10 - game.attackerDamage, game.unitData[3 * 8 + 4]);
		assertEquals(1, game.unitData[3 * 8 + 5]);
		assertEquals(10 - game.defenderDamage, game.unitData[168 + 4]);
		assertEquals(game.defenderDamage, game.gold);
	}

	@Test
	public void anEnemyOutOfReachIsNotFought()
	{
		phone = Phone.level0();
		BattleCanvas game = phone.game;
		phone.walkNextToAnEnemy();
		phone.press(Phone.FIVE);
		// (5, 2) holds enemy 23, far from unit 3; confirming on it leaves the target view for mode
		// 0 with no fight, its HP still 10.
		phone.moveTo(5, 2);
		phone.press(Phone.FIVE);
		assertEquals(0, game.mode);
		assertEquals(10, game.unitData[168 + 2 * 8 + 4]);
	}

	@Test
	public void theShopSaysWhenGoldIsShortAndPlacesABoughtUnitOnAHighlightedCell()
	{
		phone = Phone.level0();
		BattleCanvas game = phone.game;
		// '*' opens the shop in mode 5; with the starting gold the first item brings mode 7 and
		// 资金不足, and 5 returns to the shop.
		phone.press(Phone.STAR);
		assertEquals(5, game.mode);
		phone.press(Phone.FIVE);
		assertEquals(7, game.mode);
		assertEquals("资金不足", game.messageText);
		phone.press(Phone.FIVE);
		assertEquals(5, game.mode);
		// With gold set directly, the second item leads through a mode 6 confirmation into mode 3,
		// placement on highlighted cells.
		game.gold = 50;
		phone.press(Phone.DOWN);
		phone.press(Phone.FIVE);
		assertEquals(6, game.mode);
		phone.press(Phone.FIVE);
		assertEquals(3, game.mode);
		phone.moveTo(12, 1);
		assertEquals(1, BattleCanvas.highlightMap[17 + 12]);
		phone.press(Phone.FIVE);
		assertEquals(0, game.mode);
		// 50 - 35 = 15: the second item costs 35 and places a class 1 unit in slot 4, the first
		// free player slot.
		assertEquals(15, game.gold);
		assertEquals(5, game.playerUnitCount);
		assertEquals(4, owner(game, 12, 1));
		assertEquals(1, game.unitData[4 * 8 + 1]);
	}

	@Test
	public void aUnitBoughtWhileChoosingAMoveTargetLeavesTheNextConfirmWorking()
	{
		phone = Phone.level0();
		BattleCanvas game = phone.game;
		// 20 gold buys the first item but not the second, which costs 35.
		game.gold = 20;
		// The two 5 presses leave unit 0 choosing a move target (mode 2) when the shop is opened
		// over it.
		phone.press(Phone.FIVE);
		phone.press(Phone.FIVE);
		assertEquals(2, game.mode);
		phone.press(Phone.STAR);
		phone.press(Phone.FIVE);
		phone.press(Phone.FIVE);
		phone.moveTo(12, 1);
		phone.press(Phone.FIVE);
		assertEquals(4, owner(game, 12, 1));
		// After placing, 5 on the new unit opens its menu in mode 4 rather than being taken as a
		// move target.
		phone.press(Phone.FIVE);
		assertEquals(4, game.mode);
	}

	@Test
	public void theLeftSoftKeyOrHidingTheCanvasPausesAndBothAnswersWork()
	{
		phone = Phone.level0();
		BattleCanvas game = phone.game;
		// The left soft key on the map raises the pause dialog (mode 6) whose yes answer is 返回游戏;
		// 5 takes it and play resumes.
		phone.press(Phone.LEFT_SOFT);
		assertEquals(6, game.mode);
		assertEquals("返回游戏", game.dialogYes);
		phone.press(Phone.FIVE);
		assertEquals(0, game.mode);
		Display display = Display.getDisplay(phone.midlet);
		// Showing another displayable hides the canvas, and that alone brings up the same dialog
		// without a key press, hence waitFor.
		display.setCurrent(new Form("away"));
		phone.waitFor("the pause dialog", Phone.mode(6));
		display.setCurrent(game);
		// DOWN selects the second answer and the left soft key confirms it: back to the title in
		// mode 16 with screen state 15.
		phone.press(Phone.DOWN);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(16, game.mode);
		assertEquals(15, game.screenState);
	}
}
