/*
 * Draws a tile map through an off-screen cache, loads tile maps from a little-endian binary
 * resource, and does simple fixed-width text layout. loadTileMap fills a TileMap (tileset image,
 * frame table, three byte layers) using readString, readSwappedInt and fillFrames. drawTileMap
 * then renders those layers into the map's 140×140 cache and copies the visible part with
 * drawClippedImage. The static gameCanvas must be set before these run, since loading, frame
 * lookup and clipping all read it. setCharWidths must run before measureWidth, and splitText
 * leaves its line count in lineCount.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteUtil {
  /**
   * Number of lines from the last splitText call; equals the length of the array it returned.
   */
  public static int         lineCount;
  /**
   * Per-position pixel widths from the last setCharWidths call; measureWidth sums the leading
   * entries.
   */
  public static int[]       charWidths;

  public static GameCanvas  gameCanvas = null;

  /**
   * Looks up each character's frame through charToIndex and stores that frame's width by position,
   * replacing the previous array.
   */
  public final void setCharWidths(String string, SpriteFrame[] frames) {
    charWidths = new int[string.length()];

    for(int i = 0; i < string.length(); i++) {
      char elem = string.charAt(i);

      // charToIndex gives -1 for a space, so a space borrows the width of the '8' frame.
      if(elem == ' ') {
        elem = '8';
      }

      charWidths[i] = frames[charToIndex(elem)].width;
    }
  }

  /**
   * Renders the viewWidth×viewHeight view whose world top-left is (cameraX, cameraY) at (destX,
   * destY) on graphics. While the view still lies inside the cached 140×140 area, the cache is
   * simply copied. Otherwise the cache is recentred on the view and all three layers are redrawn
   * into it first.
   */
  public final void drawTileMap(TileMap tileMap, int cameraX, int cameraY, int destX, int destY, int viewWidth, int viewHeight, Graphics graphics) {
    // Cache hit test: the view's left and top edges must be at or past the cache origin, and its
    // right and bottom edges within 140 px of it.
    if(tileMap.cacheImage != null && tileMap.cacheX <= cameraX && tileMap.cacheX + 140 >= cameraX + viewWidth && tileMap.cacheY <= cameraY
       && tileMap.cacheY + 140 >= cameraY + viewHeight) {
      drawClippedImage(graphics, tileMap.cacheImage, destX, destY, cameraX - tileMap.cacheX, cameraY - tileMap.cacheY, viewWidth, viewHeight);

    } else {

      // The cache image and its Graphics are created once per TileMap and reused on later
      // rebuilds.
      if(tileMap.cacheImage == null) {
        tileMap.cacheImage    = Image.createImage(140, 140);
        tileMap.cacheGraphics = tileMap.cacheImage.getGraphics();
      }

      Image tileset     = tileMap.tileset;
      int   groundCount = tileMap.groundLayer.length;
      int   wallCount   = tileMap.wallLayer.length;
      int   decorCount  = tileMap.decorLayer.length;

      // Centres the cache on the view. With a 128×128 view at camera (100, 50), the margin is
      // (140-128)>>1 = 6, so the cache origin is (94, 44), and the camera can move 6 px in any
      // direction before the next rebuild.
      tileMap.cacheX = cameraX - (140 - viewWidth >> 1);
      tileMap.cacheY = cameraY - (140 - viewHeight >> 1);

      int     ox = cameraX - (140 - viewWidth >> 1);
      int     oy = tileMap.cacheY;
      Graphics cg = tileMap.cacheGraphics;

      // The whole cache is reset and filled with the background colour, so no pixels from the
      // previous position survive in gaps between tiles.
      cg.setClip(0, 0, 140, 140);
      cg.setColor(78, 126, 78);
      cg.fillRect(0, 0, 140, 140);

      // Ground Layer
      SpriteFrame   frame;

      // Each layer is a flat run of triples (tile x, tile y, frame index), so the loop steps by 3.
      // Ground is drawn first, then walls, then decor, so later layers paint over earlier ones.
      for(int i = 0; i < groundCount; i += 3) {
        int     tileX = tileMap.groundLayer[i];
        int     tileY = tileMap.groundLayer[i + 1];

        // Layer bytes are signed, so adding 256 maps negative values back into 0..255; a stored -1
        // becomes tile 255.
        if(tileX < 0) {
          tileX = 256 + tileX;
        }

        if(tileY < 0) {
          tileY = 256 + tileY;
        }

        int     frameIdx = tileMap.groundLayer[i + 2];
        // Tiles sit on an 8-pixel grid; sx and sy give the tile's position inside the cache.
        int     px = tileX << 3;
        int     py = tileY << 3;
        int     sx = px - ox;
        int     sy = py - oy;

        // Skips entries whose origin lies 70 px or more above or left of the cache, or at or past
        // its right or bottom edge.
        if(sx > -70 && sx < 140 && sy > -70 && sy < 140) {
          frame = tileMap.frames[frameIdx];

          // The clip is the part of this frame that lies inside the cache.
          if(sy + frame.height > 0 && sx + frame.width > 0) {
            // Shrinks the frame rectangle to the part inside the cache. A 16×16 frame at sx = -4
            // gives cx = 0 and w = 12; at cx = 130 the width is cut to 140 - 130 = 10.
            int     h = frame.height;
            int     w = frame.width;
            int     cx = sx;
            int     cy = sy;

            if(sx < 0) {
              w += cx;
              cx = 0;
            }

            if(cy < 0) {
              h += cy;
              cy = 0;
            }

            if(h + cy >= 140) {
              h = 140 - cy;
            }

            if(w + cx >= 140) {
              w = 140 - cx;
            }

            // offsetX and offsetY are the frame's top-left corner within the tileset, so
            // subtracting them aligns that frame with (sx, sy).
            cg.setClip(cx, cy, w, h);
            // Draws the whole tileset shifted so this frame lands at (sx, sy). The clip leaves
            // only that frame visible.
            cg.drawImage(tileset, sx - frame.offsetX, sy - frame.offsetY, Graphics.TOP | Graphics.LEFT);
          }
        }
      }

      // Wall Layer

      for(int i = 0; i < wallCount; i += 3) {
        // Same placement and clipping as the ground loop, applied to the wall triples.
        int     tileX = tileMap.wallLayer[i];
        int     tileY = tileMap.wallLayer[i + 1];

        if(tileX < 0) {
          tileX = 256 + tileX;
        }

        if(tileY < 0) {
          tileY = 256 + tileY;
        }

        int     frameIdx = tileMap.wallLayer[i + 2];
        int     px = tileX << 3;
        int     py = tileY << 3;
        int     sx = px - ox;
        int     sy = py - oy;

        if(sx > -70 && sx < 140 && sy > -70 && sy < 140) {
          frame = tileMap.frames[frameIdx];

          if(sy + frame.height > 0 && sx + frame.width > 0) {
            int     h = frame.height;
            int     w = frame.width;
            int     cx = sx;
            int     cy = sy;

            if(sx < 0) {
              w += cx;
              cx = 0;
            }

            if(cy < 0) {
              h += cy;
              cy = 0;
            }

            if(h + cy >= 140) {
              h = 140 - cy;
            }

            if(w + cx >= 140) {
              w = 140 - cx;
            }

            cg.setClip(cx, cy, w, h);
            cg.drawImage(tileset, sx - frame.offsetX, sy - frame.offsetY, Graphics.TOP | Graphics.LEFT);

          }
        }
      }

      // Decor Layer

      for(int i = 0; i < decorCount; i += 3) {
        // Decor triples, drawn last so they appear above ground and walls.
        int     tileX = tileMap.decorLayer[i];
        int     tileY = tileMap.decorLayer[i + 1];

        if(tileX < 0) {
          tileX = 256 + tileX;
        }

        if(tileY < 0) {
          tileY = 256 + tileY;
        }

        int     frameIdx = tileMap.decorLayer[i + 2];
        int     px = tileX << 3;
        int     py = tileY << 3;
        int     sx = px - ox;
        int     sy = py - oy;

        if(sx > -70 && sx < 140 && sy > -70 && sy < 140) {
          frame = tileMap.frames[frameIdx];

          if(sy + frame.height > 0 && sx + frame.width > 0) {
            int     h = frame.height;
            int     w = frame.width;
            int     cx = sx;
            int     cy = sy;

            if(sx < 0) {
              w += cx;
              cx = 0;
            }

            if(cy < 0) {
              h += cy;
              cy = 0;
            }

            if(h + cy >= 140) {
              h = 140 - cy;
            }

            if(w + cx >= 140) {
              w = 140 - cx;
            }

            cg.setClip(cx, cy, w, h);
            cg.drawImage(tileset, sx - frame.offsetX, sy - frame.offsetY, Graphics.TOP | Graphics.LEFT);
          }
        }
      }

      if(tileMap.cacheImage == null) {
        return;
      }

      // Copies the view's part of the freshly built cache. The source offset is the camera's
      // position relative to the cache origin, (6, 6) in the example above.
      drawClippedImage(graphics, tileMap.cacheImage, destX, destY, cameraX - tileMap.cacheX, cameraY - tileMap.cacheY, viewWidth, viewHeight);
    }
  }

  /**
   * Draws the part of image that starts at (cameraX, cameraY) into the destWidth×destHeight
   * rectangle at (x, y), clipped to the canvas view. Afterwards the clip is reset to the full
   * 128×128 screen, so later drawing is not limited by it.
   */
  public static void drawClippedImage(Graphics g, Image image, int x, int y, int cameraX, int cameraY, int destWidth, int destHeight) {
    // The unclamped position is kept so the image stays aligned after x and y are clamped. With x
    // = -10 and width 128, 118 px are drawn from x 0, while the image is still placed at -10 -
    // cameraX.
    int sy = y;
    int sx = x;

    if(x < 0) {
      destWidth += x;
      // A rectangle lying wholly left of the screen draws nothing; the same holds above it.
      if(destWidth <= 0) {
        return;
      }

      x = 0;
    }

    if(y < 0) {
      destHeight += y;
      if(destHeight <= 0) {
        return;
      }

      y = 0;
    }

    // Trims the right and bottom edges to the canvas view size.
    if(destHeight + y >= gameCanvas.viewHeight) {
      destHeight = gameCanvas.viewHeight - y;
    }

    if(destWidth + x >= gameCanvas.viewWidth) {
      destWidth = gameCanvas.viewWidth - x;
    }

    if(x >= 128) {
      return;
    }

    if(y >= 128) {
      return;
    }

    g.setClip(x, y, destWidth, destHeight);
    g.drawImage(image, sx - cameraX, sy - cameraY, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 128, 128);
  }

  /**
   * Copies the frames registered under this image path in gameCanvas.levelImages into frames,
   * using each Integer key as the array index. Slots with no entry keep their previous value.
   */
  public static void fillFrames(String string, SpriteFrame[] frames) {
    Hashtable hash = (Hashtable)gameCanvas.levelImages.get(string);
		Enumeration en = hash.keys();

		while (en.hasMoreElements()) {
			Integer key = (Integer)en.nextElement();
			frames[key.intValue()] = (SpriteFrame)hash.get(key);
		}
  }

  /**
   * Reads four bytes stored least significant first. readInt takes them big-endian and the shifts
   * reverse the byte order: bytes 05 00 00 00 give 0x05000000 from readInt and 5 here. Masking
   * with 0xFF drops the sign bits that >> copies in.
   */
  public static int readSwappedInt(DataInputStream stream) throws IOException {
    int v = stream.readInt();

    return (v & 0xFF) << 24 | (v >> 8 & 0xFF) << 16 | (v >> 16 & 0xFF) << 8 | (v >> 24 & 0xFF);
  }

  public final void loadTileMap(String path, TileMap tileMap) {
    try {
      // The origin is set so the next drawTileMap fails its cache test and rebuilds from this
      // map's layers: -1000 + 140 is below any camera x ≥ 0 plus the view width.
      tileMap.cacheX = -1000;
      tileMap.cacheY = -1000;

      InputStream           resource = gameCanvas.getClass().getResourceAsStream(path);
      DataInputStream       stream = new DataInputStream(resource);
      // Resource layout: one skipped byte, three length-prefixed strings, then three layers, each
      // a little-endian byte count followed by that many bytes.
      stream.readByte();

      // Two strings that are read and not used
      readString(stream);
      readString(stream);

      // Tileset reference
      String  reference = readString(stream);
      // The reference's last four characters are replaced by .png and a leading slash is added, so
      // "tiles.bmp" resolves to "/tiles.png". The same path also keys the frame table in
      // fillFrames.
      String  tilesetPath = "/" + reference.substring(0, reference.length() - 4) + ".png";
      tileMap.tileset = gameCanvas.getImage(tilesetPath);
      // 128 slots cover every non-negative frame index byte, 0..127.
      tileMap.frames = new SpriteFrame[128];

      // Find defined frames
      fillFrames(tilesetPath, tileMap.frames);

      // The count is in bytes, three per tile entry, not in tiles.
      int       tileCount = readSwappedInt(stream);

      tileMap.groundLayer = new byte[tileCount];

      for(int i = 0; i != tileCount; i++) {
        tileMap.groundLayer[i] = stream.readByte();
      }

      tileCount = readSwappedInt(stream);

      tileMap.wallLayer = new byte[tileCount];

      for(int i = 0; i != tileCount; i++) {
        tileMap.wallLayer[i] = stream.readByte();
      }

      tileCount = readSwappedInt(stream);

      tileMap.decorLayer = new byte[tileCount];

      for(int i = 0; i != tileCount; i++) {
        tileMap.decorLayer[i] = stream.readByte();
      }
      stream.close();
    } catch(IOException ex) {
      System.err.println(ex.toString());
    }
  }

  /**
   * Reads a little-endian length, then that many bytes, and decodes them with the platform default
   * charset; a length of 0 gives an empty string.
   */
  public final String readString(DataInputStream stream) throws IOException {
    byte[]  string = new byte[readSwappedInt(stream)];

    for(int i = 0; i != string.length; i++) {
      string[i] = stream.readByte();
    }

    return new String(string);
  }

  /**
   * Breaks string into lines of charCount = maxWidth / 12 characters, with one extra when maxWidth
   * is exactly 127 (127/12 = 10, so 11). For 25 characters and maxWidth 120: charCount 10,
   * lineCount 3, and lines of 10, 10 and 5 characters.
   */
  public static String[] splitText(String string, int maxWidth) {
    int charCount = maxWidth == 127 ? maxWidth / 12 + 1 : maxWidth / 12;
    int charsLeft = string.length();

    lineCount = charsLeft % charCount == 0 ? charsLeft / charCount : charsLeft / charCount + 1;

    String[] array = new String[lineCount];

    // When the length is an exact multiple of charCount, the last pass starts at the string end
    // and is skipped, so no empty trailing line is stored. An empty string yields a zero-length
    // array.
    for(int i = 0; i <= charsLeft / charCount; i++) {
      if(i * charCount != charsLeft) {
        // The last pass takes whatever remains.
        if(i == charsLeft / charCount) {
          array[i] = string.substring(i * charCount);
        } else {
          array[i] = string.substring(i * charCount, (i + 1) * charCount);
        }
      }
    }

    return array;
  }

  /**
   * Sums charWidths by position and ignores the characters themselves. The result therefore
   * reflects the string last given to setCharWidths, and this string must be no longer than that
   * one.
   */
  public static int measureWidth(String string) {
    int length = 0;

    for(int i = 0; i < string.length(); i++) {
      length += charWidths[i];
    }

    return length;
  }

  /**
   * Maps a character to its index in the font frame array. Letters of either case map to 32..57 in
   * alphabet order, '1'..'9' to 70..78 and '0' to 79. A fixed set of punctuation has its own
   * indices, and anything else gives -1.
   */
  private static int charToIndex(char c) {
    return (c == 'a' || c == 'A') ? 32 : (c == 'b' || c == 'B') ? 33 : (c == 'c' || c == 'C') ? 34 : (c == 'd' || c == 'D') ? 35 : (c == 'e' || c == 'E') ? 36
        : (c == 'f' || c == 'F') ? 37 : (c == 'g' || c == 'G') ? 38 : (c == 'h' || c == 'H') ? 39 : (c == 'i' || c == 'I') ? 40 : (c == 'j' || c == 'J') ? 41
        : (c == 'k' || c == 'K') ? 42 : (c == 'l' || c == 'L') ? 43 : (c == 'm' || c == 'M') ? 44 : (c == 'n' || c == 'N') ? 45 : (c == 'o' || c == 'O') ? 46
        : (c == 'p' || c == 'P') ? 47 : (c == 'q' || c == 'Q') ? 48 : (c == 'r' || c == 'R') ? 49 : (c == 's' || c == 'S') ? 50 : (c == 't' || c == 'T') ? 51
        : (c == 'u' || c == 'U') ? 52 : (c == 'v' || c == 'V') ? 53 : (c == 'w' || c == 'W') ? 54 : (c == 'x' || c == 'X') ? 55 : (c == 'y' || c == 'Y') ? 56
        : (c == 'z' || c == 'Z') ? 57 : c == ':' ? 63 : (c == '.' || c == ';') ? 64 : (c == '\'' || c == '\ufffd') ? 65 : (c == '-' || c == '\ufffd') ? 66
        : c == '!' ? 126 : c == ',' ? 127 : c == '*' ? 67 : c == '#' ? 68 : c == '$' ? 101 : c == '?' ? 69 : c == '1' ? 70 : c == '2' ? 71 : c == '3' ? 72
        : c == '4' ? 73 : c == '5' ? 74 : c == '6' ? 75 : c == '7' ? 76 : c == '8' ? 77 : c == '9' ? 78 : c == '0' ? 79 : -1;
  }
}
