/**
 * One frame of a sprite sheet: its position (offsetX, offsetY) and size in the sheet image, as
 * read from the frame table in /gfx.obj.
 */
public class SpriteFrame
{
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;

	/**
	 * The x and y arguments become offsetX and offsetY; nothing is checked, so a zero or negative
	 * size is kept.
	 */
	public SpriteFrame(int x, int y, int width, int height)
	{
		this.offsetX = x;
		this.offsetY = y;
		this.width = width;
		this.height = height;
	}
}
