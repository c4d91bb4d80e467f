/*
 * Reads a small raster image from a stream that starts with a three-byte 'psm' header, and decodes
 * single pixels from it. load parses the header and builds the object through the private
 * constructor, which sizes the packed pixel buffer; load then fills that buffer straight from the
 * stream. getPixel later unpacks one value of 1, 2, 3 or 4 bits from the buffer. Only compression
 * 0 gets a buffer and is decoded, and coordinates outside the image yield defaultPixel.
 */
import java.io.InputStream;

public final class SmpImage {
  /**
   * Only 0 allocates and decodes pixel data; any other value leaves the buffer null, and getPixel
   * then returns 0.
   */
  public int     compression;
  public int     width;
  public int     height;
  public int     bitsPerPixel;
  public String  name;
  private byte[] pixelData;
  /**
   * Returned by getPixel for coordinates outside the image.
   */
  public int     defaultPixel = 0;

  private SmpImage() {}

  // Required for load()
  private SmpImage(int compression, int width, int height, int bitsPerPixel, int defaultPixel, String name) {
    this.compression = compression;
    this.width = width;
    this.height = height;
    this.bitsPerPixel = bitsPerPixel;
    this.name = name;
    this.defaultPixel = defaultPixel;

    // Buffer size is width*height*bitsPerPixel bits rounded up to whole bytes: 3×3 pixels at 3
    // bits is 27 bits, 27>>3 = 3, plus one byte for the 3 leftover bits, so 4 bytes.
    int dataSize = width * height * bitsPerPixel >> 3;

    if(0 != (width * height * bitsPerPixel) % 8) {
      dataSize++;
    }

    if(0 == compression) {
      pixelData = new byte[dataSize];
    }
  }

  public final int getPixel(int column, int row) {
    if(column < 0 || column >= width) {
      return defaultPixel;
    }

    if(row < 0 || row >= height) {
      return defaultPixel;
    }

    if(0 == compression) {
      // Pixels are packed row by row with no row padding, most significant bits first in each
      // byte.
      int index = row * width + column;

      // Index of the byte holding the pixel
      int byteIndex = index * bitsPerPixel >> 3;

      // At 1 bit, pixel 10 is in byte 1 at shift 7-2 = 5. The final mask also strips the sign bits
      // that >> copies in from a negative byte.
      if(1 == bitsPerPixel) {
        return pixelData[byteIndex] >> (7 - (index & 7)) & 1;
      } else if(2 == bitsPerPixel) {
        // bpp = 2. ( & 3): ensure element is in range 0..3.
        return pixelData[byteIndex] >> ((3 - (index & 3)) << 1) & 3;
      } else if(4 == bitsPerPixel) {
        // bpp = 4. One byte stores two elements.
        return pixelData[byteIndex] >> ((1 - (index & 1)) << 2) & 0xf;
      } else if(3 == bitsPerPixel) {
        // Tripling the index gives the pixel's first bit offset. A 3-bit pixel can span two bytes,
        // so the loop reads one bit at a time, most significant first, and advances byteIndex
        // whenever the offset reaches a multiple of 8. Pixel 2 starts at bit 6: bits 6 and 7 of
        // byte 0, then bit 0 of byte 1.
        index += index << 1;
        int value = 0;

        for(int i = 2; i >= 0; i--) {
          value |= (pixelData[byteIndex]  & (128 >> (index & 7))) >> (7 - (index & 7)) << i;
          if (0 == (++index & 7)) {
            byteIndex++;
          }
        }

        return value;
      }
    }

    // Reached for other bit depths or non-zero compression.
    return 0;
  }

  public static SmpImage load(InputStream inputStream) {
    SmpImage smpImage = null;

    try {
      // Header: the bytes 'p','s','m', then compression, width, height, bits per pixel, default
      // pixel and name length, each one unsigned byte, so width and height are at most 255.
      if ('p' != inputStream.read() || 's' != inputStream.read() || 'm' != inputStream.read()) {
        throw new Exception("Invalid file!");
      }

      int compression = inputStream.read();
      int width = inputStream.read();
      int height = inputStream.read();

      int bitsPerPixel = inputStream.read();
      int defaultPixel = inputStream.read();
      int nameLength = inputStream.read();

      String name = null;

      if(0 != nameLength) {
        byte[] nameBuffer = new byte[nameLength];
        inputStream.read(nameBuffer);
        // Name bytes are decoded with the platform default charset; a zero length leaves name
        // null.
        name = new String(nameBuffer);
      }

      smpImage = new SmpImage(compression, width, height, bitsPerPixel, defaultPixel, name);
      inputStream.read(smpImage.pixelData);

      inputStream.close();
    } catch(Exception ex) {
			System.out.println(ex);
		}

    // Exceptions are printed, not thrown. The result is null if one occurred before the object was
    // built, and the partly filled object otherwise.
    return smpImage;
  }
}
