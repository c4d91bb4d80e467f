/*
 * Sets up the MIDlet: startApp builds the BattleCanvas, loads its resources, starts it and shows
 * it, and destroyApp only clears the canvas's running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Omnicide extends MIDlet
{
	private static Omnicide instance;
	private BattleCanvas game;
	public Omnicide()
	{
		// getInstance returns the most recently constructed instance.
		instance = this;
	}

	public void startApp() throws MIDletStateChangeException
	{
		game = new BattleCanvas();
		game.loadResources();
		game.start();
		Display.getDisplay(this).setCurrent(game);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		if (this.game != null)
		{
			this.game.running = false;
		}
	}
	
	public static Omnicide getInstance()
	{
		return instance;
	}
}
