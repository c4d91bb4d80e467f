/*
 * Wraps one emulated run of the Omnicide MIDlet so tests can press keys and read BattleCanvas
 * fields directly. start or restart launches the MIDlet, and attach polls until its canvas is
 * current. The helpers build on one another: title waits for mode 16, level0 picks a new game and
 * starts level 0, and moveTo and walkNextToAnEnemy press arrows and 5 on top of that. Every press
 * waits for the display's event queue to drain, so fields read right after it already reflect the
 * key; work the game thread does later, such as walks and the enemy turn, is awaited with waitFor.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as `org.microemu.app.Main --appclassloader
 * system Omnicide` does in a window, and presses keys through the emulated display.
 */
public class Phone
{
	/**
	 * FIVE and STAR equal the characters '5' and '*', as MIDP numbers keypad keys; the soft and
	 * arrow keys use negative codes.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int STAR = 42;
	static final int FIVE = 53;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;

	/**
	 * midlet is kept for Display.getDisplay and the emulator's MIDlet access; game is the canvas
	 * the tests read and change.
	 */
	final MIDlet midlet;
	final BattleCanvas game;

	private Phone(MIDlet midlet, BattleCanvas game)
	{
		this.midlet = midlet;
		this.game = game;
	}

	/** Starts the MIDlet in a new emulator and waits for its canvas. */
	static Phone start()
	{
		// The arguments match the windowed launch, loading Omnicide through the system class
		// loader, so its classes are the same ones the tests cast to and read.
		Headless.main(new String[] { "--appclassloader", "system", "Omnicide" });
		return attach();
	}

	/** Starts the MIDlet again in the same emulator, which keeps its record stores. */
	static Phone restart()
	{
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return attach();
	}

	private static Phone attach()
	{
		// Polls every 20 ms for up to ten seconds; an Omnicide MIDlet whose current displayable is
		// not yet the canvas is simply polled again.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof Omnicide)
			{
				DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
				if (display != null && display.getCurrent() instanceof BattleCanvas)
				{
					return new Phone(midlet, (BattleCanvas) display.getCurrent());
				}
			}
			sleep(20);
		}
		throw new AssertionError("the MIDlet did not show its canvas");
	}

	/** Starts the MIDlet and waits past the splash for the title menu. */
	static Phone title()
	{
		Phone phone = start();
		phone.waitFor("the title", mode(16));
		return phone;
	}

	/** Starts a new game and level 0 from its briefing with 5. */
	static Phone level0()
	{
		Phone phone = title();
		phone.pick("新游戏");
		phone.startLevel();
		return phone;
	}

	/** Presses 5 on the briefing once it takes keys, a second after it shows. */
	void startLevel()
	{
		sleep(1100);
		press(FIVE);
	}

	/** Moves the map cursor to the map cell (x, y). */
	void moveTo(int x, int y)
	{
		// Adjusts x fully before y, one cell per press; the loops have no limit, so the cell must
		// be one the cursor can reach.
		while (game.mapX + game.cursorX != x)
		{
			press(game.mapX + game.cursorX < x ? RIGHT : LEFT);
		}
		while (game.mapY + game.cursorY != y)
		{
			press(game.mapY + game.cursorY < y ? DOWN : UP);
		}
	}

	/** Moves level 0's unit at (13, 3) to (10, 3), beside the enemy at (9, 3), to its fight-or-end menu. */
	void walkNextToAnEnemy()
	{
		// Unit 3 of level 0: the first 5 opens its menu, the second takes the move entry, and the
		// last 5 starts a walk that ends on the game thread, hence the wait for mode 4.
		moveTo(13, 3);
		press(FIVE);
		press(FIVE);
		moveTo(10, 3);
		press(FIVE);
		waitFor("the walk", mode(4));
	}

	void press(int keyCode)
	{
		// Press and release go out back to back; settle then waits until the canvas has handled
		// both.
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		settle();
	}

	/** Waits until the display's event thread has handled every event queued so far. */
	void settle()
	{
		// The runnable is queued behind the key events already posted, so once it runs they have
		// been handled. Holding done while queuing means its notifyAll can only come after wait
		// has released the lock, and ran guards against waking without it. After ten seconds
		// settle returns without an error.
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		synchronized (done)
		{
			Display.getDisplay(midlet).callSerially(new Runnable()
			{
				public void run()
				{
					synchronized (done)
					{
						ran[0] = true;
						done.notifyAll();
					}
				}
			});
			long end = System.currentTimeMillis() + 10000;
			while (!ran[0] && System.currentTimeMillis() < end)
			{
				try
				{
					done.wait(100);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	void press(int keyCode, int times)
	{
		for (int i = 0; i < times; i++)
		{
			press(keyCode);
		}
	}

	/** Picks the title menu item with this label: RIGHT until it shows, then the left soft key. */
	void pick(String item)
	{
		// At most one press per menu item, so an absent label ends the loop after a full round and
		// the left soft key then picks whatever item is shown.
		for (int i = 0; i < game.menuItems.length && !game.menuItems[game.menuIndex].equals(item); i++)
		{
			press(RIGHT);
		}
		press(LEFT_SOFT);
	}

	interface Condition
	{
		boolean holds(BattleCanvas game);
	}

	/**
	 * The mode field is read on each poll without taking the canvas's monitor.
	 */
	static Condition mode(final int mode)
	{
		return new Condition() { public boolean holds(BattleCanvas game) { return game.mode == mode; } };
	}

	void waitFor(String what, Condition condition)
	{
		// The condition is checked before the clock, so one already true never times out; after 15
		// seconds the failure names what was awaited.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds(game))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Paints the canvas off screen and returns the RGB colour at (x, y). */
	int pixel(int x, int y)
	{
		// The canvas paints into a 176 by 208 off-screen image; the alpha byte is masked off so
		// results compare with 0xRRGGBB constants.
		Image image = Image.createImage(176, 208);
		Graphics g = image.getGraphics();
		game.paint(g);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Ends the game loop, as the platform's destroyApp does, and waits for the MIDlet to go. */
	void close()
	{
		// Clearing running lets the loop exit; join waits at most five seconds, and is skipped
		// when no game thread was ever set.
		game.running = false;
		try
		{
			if (game.gameThread != null)
			{
				game.gameThread.join(5000);
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Interruption is swallowed, so a sleep may end early and the caller's polling carries on.
	 */
	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}
}
