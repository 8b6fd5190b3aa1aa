/*
 * Parses a sprite from a stream: a length-prefixed PNG sheet, a frame table, and any trailing
 * bytes kept as extraData. The frame table stores six ints per frame: source x and y, width,
 * height, and draw offsets x and y. drawFrame draws one frame, skipping frames that lie fully off
 * screen.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	Image sheet = null;
	int[] frames = null;
	byte[] extraData = null;

  Sprite(InputStream in, int scale)
  {
    try
    {
      // A 16-bit size then one more byte. If that byte is 137 it is the first PNG byte, so the
      // size stays 16 bits and the byte goes into data[0]; otherwise it is the high byte, for
      // example 0x1234 with 2 gives 0x021234.
      int size = StreamUtil.readUnsignedShort(in);
      int sizeHigh = StreamUtil.readUnsignedByte(in);
      byte[] data;
      int offset = 0;

      // 137 is the first byte of a PNG signature: the size has no high byte
      if (sizeHigh != 137) {
        size |= sizeHigh << 16;
        data = new byte[size];
      } else {
        data = new byte[size];
        data[0] = (byte)sizeHigh;
        offset = 1;
      }

      // read may return fewer bytes than asked, so the loop continues until the buffer is full.
      while (offset < size)
        offset += in.read(data, offset, size - offset);
      sheet = Image.createImage(data, 0, data.length);
      int len = StreamUtil.readUnsignedByte(in);
      // The low six bits give the frame count and 64 or more selects two-byte entries, for example
      // 70 gives 6 frames (36 ints) in the wide form.
      boolean extraSprite = len >= 64;
      frames = new int[(len % 64) * 6];
      // The wide form is also used for sheets wider than 256 at scale 1, where a single byte
      // cannot hold a coordinate; byte entries are multiplied by scale.
      if (((sheet.getWidth() > 256) && (scale == 1)) || extraSprite) {
        for (int i = 0; i < frames.length; i += 6) {
          frames[i] = StreamUtil.readUnsignedShort(in);
          frames[(i + 1)] = StreamUtil.readUnsignedShort(in);
          frames[(i + 2)] = StreamUtil.readUnsignedShort(in);
          frames[(i + 3)] = StreamUtil.readUnsignedShort(in);
          frames[(i + 4)] = StreamUtil.readShort(in);
          frames[(i + 5)] = StreamUtil.readShort(in);
        } }
      else
      {
        for (int i = 0; i < frames.length; i += 6) {
          frames[i] = (StreamUtil.readUnsignedByte(in) * scale);
          frames[(i + 1)] = (StreamUtil.readUnsignedByte(in) * scale);
          frames[(i + 2)] = (StreamUtil.readUnsignedByte(in) * scale);
          frames[(i + 3)] = (StreamUtil.readUnsignedByte(in) * scale);
          frames[(i + 4)] = (StreamUtil.readSignedByte(in) * scale);
          frames[(i + 5)] = (StreamUtil.readSignedByte(in) * scale);
        }
      }

      int read;
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // Everything left in the stream after the frame table becomes extraData.
      while ((read = in.read()) != -1) {
        bout.write(read);
      }
      if (bout.size() != 0) {
        extraData = bout.toByteArray();
      }
      bout.close();
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }
  /**
   * An index outside the table draws nothing. Mode 2 (mirror) moves the frame to the other side of
   * x: offset 5 and width 20 at x 100 give 105 - 10 - 20 = 75. The clip is left set to the frame
   * region, and anchor 20 is TOP|LEFT.
   */
  public final void drawFrame(Graphics gfx, int i, int x, int y, int trans) {
    int off = i * 6;
    if (off < 0 || off >= this.frames.length)
      return;
    int dstX = this.frames[(off + 4)];
    int dstY = this.frames[(off + 5)];
    dstX += x;
    dstY += y;
    int regionW = this.frames[(off + 2)];
    int regionH = this.frames[(off + 3)];
    if (trans == 2) {
      dstX -= 2 * this.frames[(off + 4)] + regionW;
    }
    if ((dstX >= GameCanvas2.width) || (dstY >= GameCanvas2.height)) {
      return;
    }
    if ((dstX + regionW <= 0) || (dstY + regionH <= 0)) {
      return;
    }
    int srcX = this.frames[off];
    int srcY = this.frames[(off + 1)];
    gfx.setClip(dstX, dstY, regionW, regionH);
    gfx.drawRegion(this.sheet, srcX, srcY, regionW, regionH, trans, dstX, dstY, 20);
  }

  public final int getFrameCount()
  {
    return this.frames.length / 6;
  }

  /**
   * The negated vertical draw offset of frame i.
   */
  public final int getShift(int i) {
    return -this.frames[i * 6 + 5];
  }

  // Passes a checked exception on without declaring it
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
