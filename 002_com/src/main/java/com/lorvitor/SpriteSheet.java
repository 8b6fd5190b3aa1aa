package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image sheet plus six ints per frame: source x, source y, width, height, draw offset x and
 * draw offset y. Bytes after the frames are kept as userData.
 */
public final class SpriteSheet {

	private Image image = null;
	private int[] frames = null;

	byte[] userData = null;

	SpriteSheet(InputStream in, int modifier) throws IOException {
		int size;
		// Image bytes follow an unsigned-short length. The loop keeps reading until every byte is
		// filled.
		byte[] imageData = new byte[size = DataIO.readUnsignedShort(in)];
		for(int pos = 0; pos < size; pos += in.read(imageData, pos, size - pos)) {}
		image = Image.createImage(imageData, 0, size);
		frames = new int[DataIO.readUnsignedByte(in) * 6];
		int i0;
		// Wide sheets at modifier 1 use 16-bit fields, since bytes cannot address past 255.
		// Otherwise each byte is scaled, so 10 at modifier 2 becomes 20.
		if(image.getWidth() > 256 && modifier == 1) {
			for(i0 = 0; i0 < frames.length; i0 += 6) {
				frames[i0] = DataIO.readUnsignedShort(in);
				frames[i0 + 1] = DataIO.readUnsignedShort(in);
				frames[i0 + 2] = DataIO.readUnsignedShort(in);
				frames[i0 + 3] = DataIO.readUnsignedShort(in);
				frames[i0 + 4] = DataIO.readSignedShort(in);
				frames[i0 + 5] = DataIO.readSignedShort(in);
			}
		} else {
			for(i0 = 0; i0 < frames.length; i0 += 6) {
				frames[i0] = DataIO.readUnsignedByte(in) * modifier;
				frames[i0 + 1] = DataIO.readUnsignedByte(in) * modifier;
				frames[i0 + 2] = DataIO.readUnsignedByte(in) * modifier;
				frames[i0 + 3] = DataIO.readUnsignedByte(in) * modifier;
				frames[i0 + 4] = DataIO.readSignedByte(in) * modifier;
				frames[i0 + 5] = DataIO.readSignedByte(in) * modifier;
			}
		}
		ByteArrayOutputStream userDataBuffer = new ByteArrayOutputStream();
		int b;
		// Trailing stream bytes become userData, which stays null when none remain.
		while((b = in.read()) != -1) {
			userDataBuffer.write(b);
		}
		if(userDataBuffer.size() != 0) {
			userData = userDataBuffer.toByteArray();
		}
		userDataBuffer.close();
	}

	/**
	 * Transform 2 (TRANS_MIRROR) mirrors the frame and its offset around x. A frame index beyond
	 * the table draws nothing.
	 */
	public final void drawFrameRegion(Graphics g, int frame, int x, int y, int transform) {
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
		if(transform == Sprite.TRANS_MIRROR) {
			// Mirrors the offset around the anchor. With anchor 100, offset 5 and width 20, the
			// left edge is 75 and the right edge 95.
			x -= x2 * 2 + width;
		}
		if(x >= Game.screenWidth || y >= Game.screenHeight) {
			return;
		}
		if(x + width <= 0 || y + height <= 0) {
			return;
		}
		g.setClip(x, y, width, height);
		g.drawRegion(image, frames[i0], frames[i0 + 1], width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int getFrameCount() {
		return frames.length / 6;
	}

	/** Negated y offset of the first table entry, whatever the frame. */
	public final int getOffsetY(int frame) {
		return -frames[5];
	}
}
