/*
 * Loads a level file into a LevelData and draws its three tile layers through a cached off-screen
 * buffer. loadLevel reads the header strings and derives the tile sheet name, then fetches the
 * sheet and its frames through the shared game canvas and reads the three layer byte arrays.
 * drawMap reuses the buffer when it still covers the requested view. Otherwise it recentres the
 * buffer on the view, repaints all layers in order, and then blits through drawClipped. The static
 * game field must be set before drawClipped, loadFrames or loadLevel run. The text helpers share
 * the static charWidths, which setCharWidths fills and measureWidth reads.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelRenderer {
   
   /**
    * Set by splitText to the number of pieces in the array it returns.
    */
   public static int segmentCount = 0;
   /**
    * Glyph widths of the last message given to setCharWidths, indexed by character position rather
    * than by character.
    */
   public static int[] charWidths = null;
   public static String text;
   /**
    * Dereferenced by drawClipped, loadFrames and loadLevel, so it must be assigned before any of
    * them runs.
    */
   public static BattleCanvas game = null;

    /**
     * Stores each character's glyph width from font for measureWidth. Spaces are measured as the
     * '8' glyph. Every other character must be one that charToCode maps.
     */
    public void setCharWidths(String message, SpriteFrame[] font)
    {
      text = message;
      charWidths = new int[message.length()];
      for (int i=0; i<message.length(); ++i)
      {
          char currentChar = message.charAt(i);
          if (currentChar == ' ') currentChar = '8';
          // An unmapped character gives -1, and font[-1] then throws
          // ArrayIndexOutOfBoundsException.
          int codeValue = charToCode(currentChar);
          charWidths[i] = font[codeValue].width;
      }
    };

    /**
     * Draws the part of the level at camera (cameraX, cameraY) into a width x height window at (x,
     * y) on gc. It redraws l.buffer only when the cached area cannot supply that view.
     */
    public void drawMap(LevelData l, int cameraX, int cameraY, int x, int y, int width, int height, Graphics gc)
    {
        int clipx;
        int clipy;
        int offsetx;
        int offsety;
        int imagex;
        int imagey;
        int imageWidth;
        int imageHeight;
        int itile;
        int jtile;
        int tile;
        int clipWidth;
        int clipHeight;
        int layersize;
        // A tile is drawn only if its top-left corner lies more than 70 pixels inside the left and
        // top limits below, so a tile that starts up to 69 pixels off the buffer can still show
        // its lower or right part.
        int levelStartX = -70, levelStartY = -70;
        
        // The buffer is reused when it exists and the requested view lies entirely inside the
        // 500x300 area it holds. For example, l.cameraX 100 and a request at cameraX 150 with
        // width 176 ends at 326, which is within 600, so the buffer is blitted from source x 50.
        if ((l.buffer == null || l.cameraX > cameraX || l.cameraX + l.viewWidth < cameraX + width || l.cameraY > cameraY || l.cameraY + l.viewHeight < cameraY + height) == false)
        {
            //The buffer already covers the requested view: just blit it
            drawClipped(gc, l.buffer, x, y, cameraX - l.cameraX, cameraY - l.cameraY, width, height);
            return;
        }
                
        int levelScreenWidth  = l.viewWidth;
        int levelScreenHeight = l.viewHeight;

        //Create image buffer
        if (l.buffer == null)
        {
            l.buffer = Image.createImage(l.viewWidth, l.viewHeight);
            l.bufferGraphics = l.buffer.getGraphics();
        }
        //Draw all the tiles of the level in a buffer.
        Image imagefull = l.tileImage;
        layersize =   l.layerOne.length;
        int layersize2 = l.layerTwo.length;
        int layersize3 = l.layerThree.length;
        // Recentres the buffer on the requested view. With width 176, (500-176)>>1 is 162, so the
        // buffer starts 162 pixels left of cameraX and small camera moves stay inside it.
        l.cameraX = cameraX - ((levelScreenWidth - width) >> 1);
        l.cameraY = cameraY - ((levelScreenHeight - height) >> 1);

        //Set clipping area :- same as image size, forget about viewport size.
        Graphics gc2 = l.bufferGraphics;
        // Same value as l.cameraX just computed, so tile positions below are relative to the
        // buffer's new origin.
        int bufferX = cameraX - ((levelScreenWidth - width) >> 1);
        int bufferY = l.cameraY;
        // Resets the clip to the whole buffer, because the tile draws of the previous redraw left
        // it narrowed to their last cell and fillRect must clear everything.
        gc2.setClip(0, 0, levelScreenWidth, levelScreenHeight);
        
        //Fill background with black
        gc2.setColor(0, 0, 0);
        gc2.fillRect(0, 0, levelScreenWidth, levelScreenHeight);
            int wrapTileX, wrapTileY, wraps = 0, wrapt = 0;
            // Each layer entry is three bytes: column, row and frame index into l.frames.
            for (int i2 = 0; i2 < layersize; i2 += 3)
            {
                wrapTileX = l.layerOne[i2];
                wrapTileY = l.layerOne[i2 + 1];
                // Bytes are signed, so adding 256 maps -128..-1 to 128..255, giving columns and
                // rows from 0 to 255.
                if (wrapTileX < 0)
                    wrapTileX += 256;
                if (wrapTileY < 0)
                    wrapTileY = 256 + wrapTileY;
                tile = l.layerOne[i2 + 2];
                // The grid is 8 pixels per cell, so column 20 lands at pixel 160 in level space.
                itile = wrapTileX << 3;
                jtile = wrapTileY << 3;
                imagex = itile - bufferX;
                imagey = jtile - bufferY;
                // Keeps tiles whose corner is in (-70, 500) horizontally and (-70, 300) vertically
                // relative to the buffer.
                if ((!(imagex > levelStartX) || !(imagex < levelScreenWidth) || !(imagey > levelStartY) || !(imagey < levelScreenHeight)) == false)
                {
                    // The frame index is a signed byte, so it must be between 0 and 127 and must
                    // have an entry loaded by loadFrames.
                    SpriteFrame sf = l.frames[tile];
                    imageHeight = sf.height;
                    imageWidth = sf.width;
                    offsetx = imagex;
                    offsety = imagey;

                    // Skips frames that end at or before the buffer's left or top edge, since no
                    // pixel of them would show.
                    if ((offsety + imageHeight > 0 && offsetx + imageWidth > 0) == false)
                    {
                        continue;
                    }
                    clipHeight = imageHeight;
                    clipWidth = imageWidth;
                    clipx = offsetx;
                    clipy = offsety;
                    // Trims the cell to the buffer. For example, imagex -5 with width 16 gives a
                    // clip at 0 that is 11 wide, and imagex 495 with width 16 is cut to 5 wide by
                    // the right-edge check.
                    if (clipx < 0)
                    {
                        clipWidth += clipx;
                        clipx = 0;
                    }
                    if (clipy < 0)
                    {
                        clipHeight += clipy;
                        clipy = 0;
                    }
                    if (clipHeight + clipy >= levelScreenHeight)
                    {
                        clipHeight = levelScreenHeight - clipy;
                    }
                    if (clipWidth + clipx >= levelScreenWidth)
                    {
                        clipWidth = levelScreenWidth - clipx;
                    }
                    // The clip confines the whole tile sheet to this tile's cell. The sheet is
                    // shifted by the frame offset so only this frame shows, anchored at its
                    // top left.
                    gc2.setClip(clipx, clipy, clipWidth, clipHeight);
                    gc2.drawImage(imagefull, imagex - sf.offsetX, imagey - sf.offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }

        // Layer two is painted after layer one, so its tiles cover layer one wherever they
        // overlap. The per-tile steps are the same.
        for (int i3 = 0; i3 < layersize2; i3 += 3)
        {
            wraps = l.layerTwo[i3];
            wrapt = l.layerTwo[i3 + 1];
            if (wraps < 0)
                wraps += 256;
            if (wrapt < 0)
                wrapt = 256 + wrapt;
            tile = l.layerTwo[i3 + 2];
            itile = wraps << 3;
            jtile = wrapt << 3;
            imagex = itile - bufferX;
            imagey = jtile - bufferY;
            if ((!(imagex > levelStartX) || !(imagex < levelScreenWidth) || !(imagey > levelStartY) || !(imagey < levelScreenHeight)) == false)
            {
					SpriteFrame sf = l.frames[tile];
					imageHeight = sf.height;
					imageWidth = sf.width;
					offsetx = imagex;
					offsety = imagey;

					if ((offsety + imageHeight > 0 && offsetx + imageWidth > 0) == false)
					{
						continue;
					}
					clipHeight = imageHeight;
					clipWidth = imageWidth;
					clipx = offsetx;
					clipy = offsety;
					if (clipx < 0)
					{
						clipWidth += clipx;
						clipx = 0;
					}
					if (clipy < 0)
					{
						clipHeight += clipy;
						clipy = 0;
					}
					if (clipHeight + clipy >= levelScreenHeight)
					{
						clipHeight = levelScreenHeight - clipy;
					}
					if (clipWidth + clipx >= levelScreenWidth)
					{
						clipWidth = levelScreenWidth - clipx;
					}
					gc2.setClip(clipx, clipy, clipWidth, clipHeight);
					gc2.drawImage(imagefull, imagex - sf.offsetX, imagey - sf.offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }

			// Layer three is painted last and sits on top of both other layers.
			for (int i4 = 0; i4 < layersize3; i4 += 3)
			{
				int x3 = l.layerThree[i4];
				int y3 = l.layerThree[i4 + 1];
				if (x3 < 0)
					x3 += 256;
				if (y3 < 0)
					y3 = 256 + y3;
				tile = l.layerThree[i4 + 2];
				itile = x3 << 3;
				jtile = y3 << 3;
				imagex = itile - bufferX;
				imagey = jtile - bufferY;
				if ((!(imagex > levelStartX) || !(imagex < levelScreenWidth) || !(imagey > levelStartY) || !(imagey < levelScreenHeight)) == false)
				{
					SpriteFrame sf = l.frames[tile];
					imageHeight = sf.height;
					imageWidth = sf.width;
					offsetx = imagex;
					offsety = imagey;

					if ((offsety + imageHeight > 0 && offsetx + imageWidth > 0) == false)
					{
						continue;
					}
					clipHeight = imageHeight;
					clipWidth = imageWidth;
					clipx = offsetx;
					clipy = offsety;
					if (clipx < 0)
					{
						clipWidth += clipx;
						clipx = 0;
					}
					if (clipy < 0)
					{
						clipHeight += clipy;
						clipy = 0;
					}
					if (clipHeight + clipy >= levelScreenHeight)
					{
						clipHeight = levelScreenHeight - clipy;
					}
					if (clipWidth + clipx >= levelScreenWidth)
					{
						clipWidth = levelScreenWidth - clipx;
					}
					gc2.setClip(clipx, clipy, clipWidth, clipHeight);
					gc2.drawImage(imagefull, imagex - sf.offsetX, imagey - sf.offsetY, Graphics.TOP | Graphics.LEFT);
				}
			}
            
			if (l.buffer != null)
			{
				//The level was drawn, print buffer.
				drawClipped(gc, l.buffer, x, y, cameraX - l.cameraX, cameraY - l.cameraY, width, height);
			}
    };

    /**
     * Draws img so that its point (offsetx, offsety) lands at screen point (clipx, clipy), showing
     * only a clipWidth x clipHeight window. The window is clamped to the limits read from game.
     */
    public void drawClipped(Graphics gc, Image img, int clipx, int clipy, int offsetx, int offsety, int clipWidth, int clipHeight)
    {
        // Keeps the unclamped destination, so trimming the window's left or top edge does not move
        // the image. With clipx -10 and width 50, the window becomes 0..40 while the image is
        // still placed at -10-offsetx.
        int origclipy = clipy;
        int origclipx = clipx;
        int origclipheight = clipHeight;
        int origclipwidth = clipWidth;

        if (clipx < 0)
        {
            clipWidth += clipx;
            // A window lying wholly off the left or top edge draws nothing.
            if (clipWidth <= 0)
            {
                return;
            }
            clipx = 0;
        }
        if (clipy < 0)
        {
            clipHeight += clipy;
            if (clipHeight <= 0)
            {
                return;
            }
            clipy = 0;
        }
        if (clipHeight + clipy >= game.clipHeight)
        {
            clipHeight = game.clipHeight - clipy;
        }
        if (clipWidth + clipx >= game.screenWidth)
        {
            clipWidth = game.screenWidth - clipx;
        }
        // Windows starting at or beyond the fixed 176x208 area draw nothing.
        if (clipx >= 176)
        {
            return;
        }
        if (clipy >= 208)
        {
            return;
        }
        gc.setClip(clipx, clipy, clipWidth, clipHeight);
        gc.drawImage(img, origclipx - offsetx, origclipy - offsety, Graphics.TOP | Graphics.LEFT);
        // Restores the full 176x208 clip so later drawing on gc is not confined to this window.
        gc.setClip(0, 0, 176, 208);
    };

    /**
     * Copies each frame registered under filename in game.spriteFrames into frames at its Integer
     * key. A filename with no table gives a null ht here, and a key at or past frames.length
     * throws.
     */
    public void loadFrames(String filename, SpriteFrame[] frames)
    {
		int index;
		SpriteFrame sf;
		Hashtable ht = (Hashtable)game.spriteFrames.get(filename);
		Enumeration e = ht.keys();

		while (e.hasMoreElements())
		{
			index = ((Integer)e.nextElement()).intValue();
			sf = (SpriteFrame)ht.get(new Integer(index));
			frames[index] = sf;
		}
    };

    /**
     * readInt is big-endian, so its four bytes are reversed to read a little-endian int. For
     * example, bytes 05 00 00 00 give 0x05000000 from readInt, and this returns 5. Masking each
     * byte keeps negative values correct despite the long's sign extension.
     */
    public int readSwappedInt(DataInputStream dis) throws IOException 
    {
		long b1 = dis.readInt();
		long b2 = ((b1 & 0xFF) << 24) | (((b1 >> 8) & 0xFF) << 16) | (((b1 >> 16) & 0xFF) << 8) | ((b1 >> 24) & 0xFF);
		
        return (int)b2;
    };

    /**
     * Reads one level file with this layout: a version byte; three length-prefixed strings (title,
     * keywords, image name); then three layers, each a little-endian byte count followed by that
     * many bytes.
     */
    public void loadLevel(String levelfile, LevelData l)
    {
		try
		{
			// With the cached camera at -1000, the buffer covers only up to -500. drawMap's
			// coverage test then fails for any view ending past -500, so a buffer left from an
			// earlier level is redrawn.
			l.cameraX = -1000;
			l.cameraY = -1000;
			InputStream is = game.getClass().getResourceAsStream(levelfile);
			DataInputStream dis = new DataInputStream(is);
			int version = dis.readByte();
			String title = readString(dis);
			String keywords = readString(dis);
			String imagefront = readString(dis);
			// Replaces the last four characters of the name with ".png" and adds a leading slash,
			// so "tiles.bmp" becomes "/tiles.png". A name shorter than four characters throws
			// StringIndexOutOfBoundsException, which the IOException handler does not catch.
			String pngname = "/" + imagefront.substring(0, imagefront.length() - 4) + ".png";

			l.tileImage = game.loadImage(pngname);
			l.frames = new SpriteFrame[128];
			loadFrames(pngname, l.frames);
            // drawMap reads the layer in triples, so each count should be a multiple of three.
            int n = readSwappedInt(dis);
			l.layerOne = new byte[n];

			for (int i = 0; i != n; i++)
			{
				l.layerOne[i] = dis.readByte();
			}
			n = readSwappedInt(dis);
			l.layerTwo = new byte[n];

			for (int i2 = 0; i2 != n; i2++)
			{
				l.layerTwo[i2] = dis.readByte();
			}
			n = readSwappedInt(dis);
			l.layerThree = new byte[n];

			for (int i3 = 0; i3 != n; i3++)
			{
				l.layerThree[i3] = dis.readByte();
			}
			dis.close();
		}
		catch (IOException ioexception)
		{
			// Fields assigned before the failing read keep their new values, and those after it
			// keep the previous level's values.
			System.err.println(ioexception.toString());
        }
    };

    /**
     * Reads a little-endian length and then that many bytes, decoded with the platform's default
     * charset.
     */
    public String readString(DataInputStream dis) throws IOException
    {
		int n = readSwappedInt(dis);
		byte[] data = new byte[n];

		for (int i = 0; i != n; i++)
		{
			data[i] = dis.readByte();
		}
		return new String(data);
    };

   /**
    * Cuts text into pieces of width/12 characters. For example, 25 characters at width 120 give
    * pieces of 10, 10 and 5 characters, and segmentCount 3. A width below 12 makes glyphCount zero
    * and throws ArithmeticException.
    */
   static public String[] splitText(String text, int width)
   {
     String[] elements = null;
     int i = -1;
     int glyphCount;
     glyphCount = width / 12;

     if (text.length()%glyphCount==0)
     {
         segmentCount=text.length()/glyphCount;
     }
     else
     {
         segmentCount=text.length()/glyphCount+1;
     }
     elements=new String[segmentCount];

     // The loop runs one index past a whole number of pieces. When the length divides evenly, that
     // index's start equals the length, the check below skips it, and nothing is written past the
     // array. Empty text returns an empty array this way.
     for (i = 0; i <= text.length()/glyphCount; i++)
     {
         if ((i*glyphCount) != text.length())
         {
           // The final index takes whatever remains after the full pieces.
           if (i == (text.length()/glyphCount))
           {
               elements[i]=text.substring((i*glyphCount));
           }
           else
           {
               elements[i]=text.substring((i*glyphCount),((i+1)*glyphCount));
           }
         }
     }
     return elements;
   }
    
   /**
    * message must be no longer than the one last passed to setCharWidths.
    */
   public int measureWidth(String message)
   {
      int totalWidth = 0;
      for (int i=0; i<message.length(); ++i)
      {
          // Adds the stored widths by position and ignores message's own characters, so the result
          // matches only if message begins like the stored text.
          totalWidth += charWidths[i];
      }
      return totalWidth;
   }

    /**
     * Maps letters case-insensitively to 32..57 in alphabet order, digits 1..9 to 70..78 and 0 to
     * 79, and the listed punctuation to fixed codes. Every other character, including space, gives
     * -1.
     */
    public int charToCode(char c)
    {
        switch (c)
        {
          case 'A':
          case 'a':
              return 32;
          case 'B':
          case 'b':
              return 33;
          case 'C':
          case 'c':
              return 34;
          case 'D':
          case 'd':
              return 35;
          case 'E':
          case 'e':
              return 36;
          case 'F':
          case 'f':
              return 37;
          case 'G':
          case 'g':
              return 38;
          case 'H':
          case 'h':
              return 39;
          case 'I':
          case 'i':
              return 40;
          case 'J':
          case 'j':
              return 41;
          case 'K':
          case 'k':
              return 42;
          case 'L':
          case 'l':
              return 43;
          case 'M':
          case 'm':
              return 44;
          case 'N':
          case 'n':
              return 45;
          case 'O':
          case 'o':
              return 46;
          case 'P':
          case 'p':
              return 47;
          case 'Q':
          case 'q':
              return 48;
          case 'R':
          case 'r':
              return 49;
          case 'S':
          case 's':
              return 50;
          case 'T':
          case 't':
              return 51;
          case 'U':
          case 'u':
              return 52;
          case 'V':
          case 'v':
              return 53;
          case 'W':
          case 'w':
              return 54;
          case 'X':
          case 'x':
              return 55;
          case 'Y':
          case 'y':
              return 56;
          case 'Z':
          case 'z':
              return 57;
          case ':':
              return 63;
          case '.':
          case ';':
              return 64;
          case '\'':
          // The Unicode replacement character shares the apostrophe's code.
          case 0xFFFD:
              return 65;
          case '-':
              return 66;
          case '*':
              return 67;
          case '#':
              return 68;
          case '?':
              return 69;
          case '$':
              return 101;
          case '1':
              return 70;
          case '2':
              return 71;
          case '3':
              return 72;
          case '4':
              return 73;
          case '5':
              return 74;
          case '6':
              return 75;
          case '7':
              return 76;
          case '8':
              return 77;
          case '9':
              return 78;
          case '0':
              return 79;
          case '!':
              return 126;
          case ',':
              return 127;
        }
        return -1;
    }

}
