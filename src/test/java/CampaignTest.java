/*
 * Drives whole campaign steps through a Phone: ending a turn and watching the enemy act, winning
 * or losing a level, and resuming from the saved level. Each test starts its own emulated MIDlet.
 * Where it needs a shortcut it changes counters or unit slots under the canvas's monitor. It then
 * presses keys and polls the canvas's mode until the expected screen shows. The @After hook stops
 * the game loop so its thread ends before the next test starts another.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 4, 11, 13 and 15: the enemy's turn, the objectives and the progress kept between runs. */
public class CampaignTest
{
	private Phone phone;

	/**
	 * Runs after every test, a failed one included, and skips the stop when the test never got a
	 * phone.
	 */
	@After
	public void close()
	{
		if (phone != null)
		{
			phone.close();
		}
	}

	/** Confirms on an empty cell and answers yes to ending the turn. */
	private void endTurn()
	{
		// Cell (12, 1) of level 0 holds no unit, so 5 there asks whether to end the turn instead
		// of opening a unit's menu; the second 5 confirms.
		phone.moveTo(12, 1);
		phone.press(Phone.FIVE);
		assertEquals("回合结束?", phone.game.dialogQuestion);
		phone.press(Phone.FIVE);
	}

	@Test
	public void continueIsOfferedOnlyForASavedLevelAndOpensItsBriefing()
	{
		phone = Phone.title();
		assertFalse(phone.game.menuItems[0].equals("继续"));
		// The title shown before the save does not change when the value is written; going to 帮助
		// and back with the right soft key makes it show 继续 first.
		SettingsStore.saveValue((byte) 3);
		phone.pick("帮助");
		phone.press(Phone.RIGHT_SOFT);
		assertEquals("继续", phone.game.menuItems[0]);
		// Mode 17 is the briefing that startLevel answers, here for the saved level 3.
		phone.pick("继续");
		assertEquals(17, phone.game.mode);
		assertEquals(3, phone.game.levelId);
	}

	@Test
	public void endingTheTurnLetsEachEnemyAttackOrMoveThenStartsTheNextTurn()
	{
		phone = Phone.level0();
		BattleCanvas game = phone.game;
		phone.walkNextToAnEnemy();
		// DOWN then 5 takes the second entry of the fight-or-end menu, so unit 3 ends its action
		// without fighting and sits in state 2.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIVE);
		assertEquals(2, game.unitData[3 * 8]);
		endTurn();
		// The enemy's moves run on the game thread, so the test polls for mode 7, the new-turn
		// message.
		phone.waitFor("the next turn", Phone.mode(7));
		assertEquals("回合1", game.messageText);
		assertEquals(1, game.turnNumber);
		// Offset 168 is slot 21, the first enemy; each slot has 8 bytes, read from offset 0 as
		// state, class, x, y, HP and battles, so these are enemy 23's x, y, HP and battles.
		assertArrayEquals("the class 1 enemy has no attack cell and stays", new byte[] { 5, 2, 10, 0 }, new byte[] { game.unitData[168 + 16 + 2], game.unitData[168 + 16 + 3], game.unitData[168 + 16 + 4], game.unitData[168 + 16 + 5] });
		// Enemy 22 ends on (10, 4), just below unit 3 at (10, 3), and counts one battle.
		assertEquals("an enemy moved to its attack cell", 10, game.unitData[168 + 8 + 2]);
		assertEquals(4, game.unitData[168 + 8 + 3]);
		assertEquals("and fought", 1, game.unitData[168 + 8 + 5]);
		// The new turn leaves every slot dead (0) or ready (1); none stays at 2.
		for (int id = 0; id < 42; id++)
		{
			assertTrue(game.unitData[id * 8] == 0 || game.unitData[id * 8] == 1);
		}
		// 5 dismisses the turn message and play returns to mode 0.
		phone.press(Phone.FIVE);
		assertEquals(0, game.mode);
	}

	@Test
	public void aCompleteMissionLeadsThroughTheDebriefingToTheNextBriefing()
	{
		phone = Phone.level0();
		BattleCanvas game = phone.game;
		// Removing the three enemies by hand means clearing both the slot state and the cell
		// owner, and zeroing enemyUnitCount, which level 0's objective reads.
		synchronized (game)
		{
			for (int enemy = 21; enemy < 24; enemy++)
			{
				game.unitData[enemy * 8] = 0;
				game.cellOwner[game.unitData[enemy * 8 + 3] * game.mapWidth + game.unitData[enemy * 8 + 2]] = -1;
			}
			game.enemyUnitCount = 0;
		}
		endTurn();
		// The objective is checked after the enemy turn; a win shows 任务完成 as a message in mode 7.
		phone.waitFor("the objective", Phone.mode(7));
		assertEquals("任务完成", game.messageText);
		phone.press(Phone.FIVE);
		// Mode 18 is the debriefing; it still reports level 0 until 5 moves on to level 1's
		// briefing.
		assertEquals(18, game.mode);
		assertEquals(0, game.levelId);
		phone.startLevel();
		assertEquals(17, game.mode);
		assertEquals(1, game.levelId);
		phone.startLevel();
		// The second 5 starts level 1 on its 15-column map, and starting it stores 1 as the saved
		// level.
		assertEquals(14, game.screenState);
		assertEquals(15, game.mapWidth);
		assertEquals("the highest level started is saved", 1, SettingsStore.loadValue());
	}

	@Test
	public void aFailedMissionOffersARestartOrTheTitle()
	{
		phone = Phone.level0();
		BattleCanvas game = phone.game;
		// The first round takes the first answer and retries level 0 from its briefing; the second
		// shows the same failure dialog and takes the second answer, back to the title in mode 16.
		for (int round = 0; round < 2; round++)
		{
			synchronized (game)
			{
				// With no player units left, the check after the enemy turn fails the mission.
				game.playerUnitCount = 0;
			}
			endTurn();
			phone.waitFor("the objective", Phone.mode(6));
			assertEquals("任务失败", game.dialogQuestion);
			if (round == 0)
			{
				phone.press(Phone.FIVE);
				assertEquals(17, game.mode);
				assertEquals(0, game.levelId);
				phone.startLevel();
			}
		}
		phone.press(Phone.DOWN);
		phone.press(Phone.FIVE);
		assertEquals(16, game.mode);
	}

	@Test
	public void afterTheLastDebriefingTheGameReturnsToTheTitle()
	{
		phone = Phone.title();
		synchronized (phone.game)
		{
			// Level 8 is the highest level RulesTest starts; its debriefing is shown directly
			// rather than reached by play.
			phone.game.levelId = 8;
			phone.game.setScreen((byte) 18);
		}
		phone.startLevel();
		assertEquals(16, phone.game.mode);
	}

	@Test
	public void theSavedLevelOutlastsARestartAndContinueOpensIt() throws Exception
	{
		phone = Phone.title();
		SettingsStore.saveValue((byte) 4);
		// Picking 退出 ends the game thread; joining it lets the emulator start the MIDlet again
		// with the saved record still present.
		phone.pick("退出");
		phone.game.gameThread.join(5000);
		phone = Phone.restart();
		phone.waitFor("the title", Phone.mode(16));
		assertEquals("继续", phone.game.menuItems[0]);
		// The left soft key alone picks 继续, the item under the cursor when the title opens, and
		// goes to the saved level's briefing.
		phone.press(Phone.LEFT_SOFT);
		assertEquals(4, phone.game.levelId);
		assertEquals(17, phone.game.mode);
	}
}
