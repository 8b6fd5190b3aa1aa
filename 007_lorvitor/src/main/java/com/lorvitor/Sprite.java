package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite sheet: image, frame rectangles and optional user data
public final class Sprite {
	private Image image;
	private int[] frameRects;

	byte[] userData;

	/**
	 * Layout: a u16 image length, the image bytes, a u8 frame count, six values per frame, then
	 * user data up to the end of the stream.
	 */
	Sprite(InputStream stream, int format) {
		image = null;
		frameRects = null;
		userData = null;

		try {
			// Read raw image data
			byte[] data = new byte[DataIo.readUnsignedShort(stream)];
			int i = 0;
			// read may return fewer bytes than asked, so this loops until the buffer is full.
			while (i < data.length) {
				i += stream.read(data, i, data.length - i);
			}
			image = Image.createImage(data, 0, data.length);

			// Allocate memory and read rectangles
			frameRects = new int[3 * 2 * DataIo.readUnsignedByte(stream)];

			// Widths up to 256 fit byte coordinates; wider sheets use 16-bit values.
			if (image.getWidth() > 256) {
				// Wide image with wider coordinates
				for (int j = 0; j < frameRects.length; j += 6) {
					frameRects[j] = DataIo.readUnsignedShort(stream);		// source x
					frameRects[j + 1] = DataIo.readUnsignedShort(stream);		// source y
					frameRects[j + 2] = DataIo.readUnsignedShort(stream);		// width
					frameRects[j + 3] = DataIo.readUnsignedShort(stream);		// height
					frameRects[j + 4] = DataIo.readSignedShort(stream);		// offset x
					frameRects[j + 5] = DataIo.readSignedShort(stream);		// offset y
				}
			} else {
				// Frames with single-byte coordinates
				for (int j = 0; j < frameRects.length; j += 6) {
					frameRects[j] = DataIo.readUnsignedByte(stream);			// source x
					frameRects[j + 1] = DataIo.readUnsignedByte(stream);		// source y
					frameRects[j + 2] = DataIo.readUnsignedByte(stream);		// width
					frameRects[j + 3] = DataIo.readUnsignedByte(stream);		// height
					frameRects[j + 4] = DataIo.readSignedByte(stream);		// offset x
					frameRects[j + 5] = DataIo.readSignedByte(stream);		// offset y
				}
			}

			// Any remaining bytes are the sprite's user data
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int k;
			while ((k = stream.read()) != -1) {
				System.out.println("User data set " + k);
				bos.write(k);
			}
			// With no trailing bytes userData stays null, which callers test before indexing.
			if (bos.size() != 0) {
				userData = bos.toByteArray();
			}
			bos.close();
		} catch (Throwable throwable) {
			// Stream errors propagate unchecked
			throw sneakyThrow(throwable);
		}
	}

	// Whether the point lies inside the frame's rectangle, mirrored about the anchor as paintRegion
	// draws it
	final boolean hitTest(int frame, int x, int y, boolean mirrorX) {
		frame = frame * 6;
		int dx = frameRects[frame + 4];
		int dy = frameRects[frame + 5];
		if (mirrorX) {
			dx = -dx - frameRects[frame + 2];
		}

		return x >= dx
				&& y >= dy
				&& x - dx < frameRects[frame + 2]
				&& y - dy < frameRects[frame + 3];
	}

	final void paintFrame(Graphics canvas, int frame, int x, int y) {
		frame = frame * 6;
		// Frame indexes past the end draw nothing.
		if (frame >= frameRects.length) {
			return;
		}

		int dx = frameRects[frame + 4];
		int dy = frameRects[frame + 5];

		if (x + dx >= GameCanvas.screenWidth || y + dy >= GameCanvas.screenHeight) {
			return;
		}

		// Width and height of frame
		int fw = frameRects[frame + 2];
		int fh = frameRects[frame + 3];

		// Skip frames outside the screen
		if (x + dx + fw <= 0 || y + dy + fh <= 0) {
			return;
		}

		// Clip to the frame
		canvas.setClip(x + dx, y + dy, fw, fh);

		// Frame coordinates in sprite
		int fx = frameRects[frame];
		int fy = frameRects[frame + 1];

		// Paint frame
		canvas.drawImage(image, x + dx - fx, y + dy - fy, Graphics.LEFT | Graphics.TOP);
	}

	// Paint frame with the given transform (2 mirrors it)
	public final void paintRegion(Graphics canvas, int frame, int x, int y, int mirror) {
		frame = frame * 6;
		if (frame >= frameRects.length) {
			return;
		}

		int dx = frameRects[frame + 4];
		int dy = frameRects[frame + 5];

		x = x + dx;
		y = y + dy;

		int fw = frameRects[frame + 2];
		int fh = frameRects[frame + 3];
		if (mirror == 2) {
			// Reflects the frame about the anchor. With dx 2 and fw 10, the span [x+2, x+12]
			// becomes [x-12, x-2].
			x -= dx * 2 + fw;
		}

		if (x >= GameCanvas.screenWidth || y >= GameCanvas.screenHeight) {
			return;
		}

		// Skip frames outside the screen
		if (x + fw <= 0 || y + fh <= 0) {
			return;
		}

		int fx = frameRects[frame];
		int fy = frameRects[frame + 1];

		// Clip to the frame
		canvas.setClip(x, y, fw, fh);
		canvas.drawRegion(image, fx, fy, fw, fh, mirror, x, y, Graphics.LEFT | Graphics.TOP);
	}

	// Number of frames
	public final int getFrameCount() {
		return frameRects.length / 6;
	}

	// Negated vertical offset of the frame
	public final int getOffsetY(int frame) {
		return -frameRects[frame * 6 + 5];
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
