/*
 * Holds one map's three tile-layer byte arrays, its tileset and frames, and the 140×140 off-screen
 * cache image with its world origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
  public byte[] groundLayer;
  public byte[] wallLayer;
  public byte[] decorLayer;
  public Image  tileset      = null;
  public Image  cacheImage   = null;
  public int        cacheX;
  public int        cacheY;
  public Graphics   cacheGraphics;
  public SpriteFrame[]    frames;

  public TileMap() {}
}
