/*
 * Drives the game through a Phone harness from cold start to the title menu: each test starts a
 * phone, sends key presses, then checks pixels or the game's mode, menu and scroll fields. The
 * shared phone is closed after every test so no session carries into the next.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 5 and 6: the splash, the title menu, Help and About, and Exit. */
public class TitleScreensTest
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

	@Test
	public void splashShowsForTwoSecondsThenTheTitle()
	{
		long started = System.currentTimeMillis();
		phone = Phone.start();
		// Sampled before waiting, so it sees the splash frame rather than the title.
		assertEquals("the splash is s1.png", 0x282828, phone.pixel(88, 104));
		phone.waitFor("the title", Phone.mode(16));
		// Timing starts before the phone does, so this checks two seconds as a lower bound.
		assertTrue(System.currentTimeMillis() - started >= 2000);
		assertEquals("the title is cover.png", 0xAABED2, phone.pixel(10, 10));
	}

	@Test
	public void leftAndRightCycleTheMenuWithWrapAround()
	{
		phone = Phone.title();
		assertArrayEquals(new String[] { "新游戏", "帮助", "关于", "退出" }, phone.game.menuItems);
		// From the first item, LEFT wraps to the last; two RIGHTs then wrap past the end to the
		// second item.
		phone.press(Phone.LEFT);
		assertEquals("退出", phone.game.menuItems[phone.game.menuIndex]);
		phone.press(Phone.RIGHT, 2);
		assertEquals("帮助", phone.game.menuItems[phone.game.menuIndex]);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(21, phone.game.mode);
	}

	@Test
	public void helpScrollsAndAboutShowsAndTheRightSoftKeyReturns()
	{
		phone = Phone.title();
		phone.pick("帮助");
		assertEquals(21, phone.game.mode);
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.UP);
		assertEquals(1, phone.game.textScroll);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(16, phone.game.mode);
		phone.pick("关于");
		assertEquals(20, phone.game.mode);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(16, phone.game.mode);
	}

	@Test
	public void exitEndsTheLoopAndTheMidlet() throws Exception
	{
		phone = Phone.title();
		phone.pick("退出");
		phone.game.gameThread.join(5000);
		assertFalse(phone.game.gameThread.isAlive());
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
