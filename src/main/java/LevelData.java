/*
 * Holds one level's three tile layers, its tile sheet and frame table, and the 500x300 off-screen
 * buffer with the camera position it was last drawn at.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelData
{
	public byte[] layerOne;
	public byte[] layerTwo;
	public byte[] layerThree;
	public Image tileImage = null;
	public Image buffer = null;
	public final int viewWidth = 500;
	public final int viewHeight = 300;
	public int cameraX;
	public int cameraY;
	public Graphics bufferGraphics;
	public SpriteFrame[] frames;
		
	public LevelData()
	{
	}
}
