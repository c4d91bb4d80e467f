/*
 * Parses a "psm" image: a three-byte magic, five single-byte header values, a length-prefixed
 * name, and then packed pixel bits. getPixel unpacks 1-, 2-, 3- or 4-bit values stored row by row,
 * high bit first. Pixel storage exists only for format 0. For any other format or bit depth,
 * getPixel returns 0, and coordinates outside the image return defaultPixel.
 */
import java.io.InputStream;

public class PsmImage
{
	public int format;
	public int width;
	public int height;
	public int bitsPerPixel;
	public int frameCount;
	public String name;
	private byte[] pixels;	
	public int defaultPixel = 0;

	private PsmImage()
	{
	}
	
	public PsmImage(int format, int width, int height, int bitsPerPixel, int frameCount, String name)
	{
		this.format = format;
		this.width = width;
		this.height = height;
		this.bitsPerPixel = bitsPerPixel;
		this.frameCount = frameCount;
		this.name = name;
		// Rounds the bit count up to whole bytes. A 10x3 image at 3 bits is 90 bits, which is 11
		// bytes plus one for the leftover 2 bits, so 12.
		int dataSize = (width * height * bitsPerPixel) >> 3;
		if (0 != (width * height * bitsPerPixel) % 8)
			dataSize += 1;
		if (0 == format)
			pixels = new byte[dataSize];
	}
	
	public int getPixel(int x, int y)
	{
		if (x < 0 || x >= width || y < 0 || y >= height)
			return defaultPixel;

		if (0 == format)
		{
			int offset = (y * width) + x;
			int byteOffset = (offset * bitsPerPixel) >> 3;
			
			if (1 == bitsPerPixel)
			{
				// Pixel 0 of each byte is in bit 7. Offset 10 reads byte 1 shifted right by 5.
				return (pixels[byteOffset] >> (7 - (offset & 0x7))) & 0x01;
			}
			else if (2 == bitsPerPixel)
			{
				// Offset 5 reads byte 1 shifted right by (3-1)*2 = 4, taking bits 5 and 4.
				return (pixels[byteOffset] >> ((3 - (offset & 0x3)) << 1)) & 0x03;
			}
			else if (4 == bitsPerPixel)
			{
				return (pixels[byteOffset] >> ((1 - (offset & 0x1)) << 2)) & 0x0F;
			}
			else if (3 == bitsPerPixel)
			{
				// At 3 bits a pixel can straddle two bytes, so the bits are read one at a time
				// from bit position 3*offset. Offset 2 takes bits 6 and 7 of byte 0 and then bit 0
				// of byte 1.
				int bitOffset = offset + (offset << 1);
				int value = 0;
				for (int a = 3 - 1; a >= 0; a--)
				{
					value |= (((pixels[byteOffset] & (0x80 >> (bitOffset & 0x07))) >> (7 - (bitOffset & 0x07))) << a);
					
					bitOffset++;
					if (0 == (bitOffset & 0x07))
						byteOffset++;
				}
				return value;
			}
		}

		return 0;
	}

	public static PsmImage load(InputStream is)
	{
		PsmImage img = null;
		try
		{
			// read() returns -1 at end of stream, so short input fails this check. The exception
			// is caught and null is returned.
			if ('p' != is.read() || 's' != is.read() || 'm' != is.read())
			{
				throw (new Exception("Invalid file!"));
			}

			// Each header value is one unsigned byte, so width and height are at most 255.
			int format = is.read();
			int width = is.read();
			int height = is.read();
			int bitsPerPixel = is.read();
			int frameCount = is.read();
			String stringName = null;

			int nameLength = is.read();
			if (0 != nameLength)
			{
				byte[] buffer = new byte[nameLength];
				is.read(buffer);
				stringName = new String(buffer);
			}

			img = new PsmImage(format, width, height, bitsPerPixel, frameCount, stringName);
			is.read(img.pixels);
			is.close();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

		return img;
	}
}
