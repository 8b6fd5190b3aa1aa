package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet plus six ints per frame: source x, source y, width, height, draw offset x and
 * draw offset y.
 */
public final class Sprite {
	
	private Image image = null;
	private int[] frames = null;
	
	byte[] extraData = null;

	Sprite(InputStream in, int modifier) {
		try {
			int size;
			// Image bytes follow an unsigned-short length. The loop keeps reading until every byte
			// is filled.
			byte[] imageData = new byte[size = DataIo.readUnsignedShort(in)];
			for(int pos = 0; pos < size; pos += in.read(imageData, pos, size - pos)) {}
			image = Image.createImage(imageData, 0, size);
			frames = new int[DataIo.readUnsignedByte(in) * 6];
			int i0;
			// Wide sheets at modifier 1 use 16-bit fields, since bytes cannot address past 255.
			// Otherwise each byte is scaled, so 10 at modifier 2 becomes 20.
			if(image.getWidth() > 256 && modifier == 1) {
				for(i0 = 0; i0 < frames.length; i0 += 6) {
					frames[i0] = DataIo.readUnsignedShort(in);
					frames[i0 + 1] = DataIo.readUnsignedShort(in);
					frames[i0 + 2] = DataIo.readUnsignedShort(in);
					frames[i0 + 3] = DataIo.readUnsignedShort(in);
					frames[i0 + 4] = DataIo.readSignedShort(in);
					frames[i0 + 5] = DataIo.readSignedShort(in);
				}
			} else {
				for(i0 = 0; i0 < frames.length; i0 += 6) {
					frames[i0] = DataIo.readUnsignedByte(in) * modifier;
					frames[i0 + 1] = DataIo.readUnsignedByte(in) * modifier;
					frames[i0 + 2] = DataIo.readUnsignedByte(in) * modifier;
					frames[i0 + 3] = DataIo.readUnsignedByte(in) * modifier;
					frames[i0 + 4] = DataIo.readSignedByte(in) * modifier;
					frames[i0 + 5] = DataIo.readSignedByte(in) * modifier;
				}
			}
			ByteArrayOutputStream extraDataBuffer = new ByteArrayOutputStream();
			int b;
			// Trailing stream bytes become extraData, which stays null when none remain.
			while((b = in.read()) != -1) {
				System.out.println(new StringBuffer().append("User data set ").append(b).toString());
				extraDataBuffer.write(b);
			}
			if(extraDataBuffer.size() != 0) {
				extraData = extraDataBuffer.toByteArray();
			}
			extraDataBuffer.close();
		} catch(Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Checks the rectangle [offX, offX+width) × [offY, offY+height) of the first table entry.
	 */
	final boolean containsPoint(int frame, int pointX, int pointY, boolean transform) {
		int x2 = frames[4];
		int y2 = frames[5];
		if(pointX < x2 || pointY < y2) {
			return false;
		}
		int width = frames[2];
		int height = frames[3];
		if(pointX - x2 < width && pointY - y2 < height) {
			return true;
		}
		return false;
	}

	final void paintFrame(Graphics g, int frame, int x, int y) {
		int i0;
		// A frame index beyond the table draws nothing.
		if((i0 = frame * 6) >= frames.length) {
			return;
		}
		int x2 = frames[i0 + 4];
		int y2 = frames[i0 + 5];
		if((x += x2) >= GameCanvas.screenWidth || (y += y2) >= GameCanvas.screenHeight) {
			return;
		}
		int width = frames[i0 + 2];
		int height = frames[i0 + 3];
		if(x + width <= 0 || y + height <= 0) {
			return;
		}
		// The clip shows only this frame's cell. The sheet is shifted so the cell lands at x, y.
		g.setClip(x, y, width, height);
		int frameX = frames[i0];
		int frameY = frames[i0 + 1];
		g.drawImage(image, x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
	}

	public final void paintFrameTransformed(Graphics g, int frame, int x, int y, int transform) {
		int i0;
		if((i0 = frame * 6) >= frames.length) {
			return;
		}
		int x2 = frames[i0 + 4];
		int y2 = frames[i0 + 5];
		x += x2;
		y += y2;
		int width = frames[i0 + 2];
		int height = frames[i0 + 3];
		if(transform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR) {
			// Mirrors the offset around the anchor. With anchor 100, offset 5 and width 20, the
			// left edge is 75 and the right edge 95.
			x -= x2 * 2 + width;
		}
		if(x >= GameCanvas.screenWidth || y >= GameCanvas.screenHeight) {
			return;
		}
		if(x + width <= 0 || y + height <= 0) {
			return;
		}
		int frameX = frames[i0];
		int frameY = frames[i0 + 1];
		g.setClip(x, y, width, height);
		g.drawRegion(image, frameX, frameY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int getFrameCount() {
		return frames.length / 6;
	}

	public final int getFrameOffsetY(int frame) {
		int offsetY;
		// Negated y offset of the first table entry.
		return -(offsetY = frames[5]);
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
