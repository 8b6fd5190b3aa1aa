package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image with a set of frames and optional group data. */
public final class Animation {
	
	/** Loads from a stream. */
	Animation(InputStream inputStream) {
		// Format: an unsigned short image length, the image bytes, a frame count byte, then 6
		// values per frame (four unsigned bytes and two signed offsets), then group data up to the
		// end of the stream.
		try {
			int imageLength = DataIO.readUnsignedShort(inputStream);
			byte[] rawImage = new byte[imageLength];
			// read may return fewer bytes than asked, so the loop repeats until imageLength bytes
			// are in.
			for (int i = 0; i < imageLength; i += inputStream.read(rawImage, i, imageLength - i)) {}
			image = Image.createImage(rawImage, 0, imageLength);
			
			boxes = new int[6 * DataIO.readUnsignedByte(inputStream)];
			for (int i = 0; i < boxes.length; i += 6) {
				boxes[i] = DataIO.readUnsignedByte(inputStream);
				boxes[i + 1] = DataIO.readUnsignedByte(inputStream);
				boxes[i + 2] = DataIO.readUnsignedByte(inputStream);
				boxes[i + 3] = DataIO.readUnsignedByte(inputStream);
				boxes[i + 4] = DataIO.readSignedByte(inputStream);
				boxes[i + 5] = DataIO.readSignedByte(inputStream);
			}
			
			ByteArrayOutputStream groupStream = new ByteArrayOutputStream();
			int byteRead;
			while ((byteRead = inputStream.read()) != -1) {
				groupStream.write(byteRead);
			}
			
			// groups stays null when nothing follows the frames.
			if (groupStream.size() != 0) {
				this.groups = groupStream.toByteArray();
			}
			
			groupStream.close();
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}
	
	final void draw(Graphics graphics, int frame, int x, int y) {
		final int frameOffset = frame * 6;
		// A frame past the end draws nothing.
		if (frameOffset >= boxes.length) {
			return; // Incorrect frame
		}

		int offsetX = this.boxes[frameOffset + 4];
		int offsetY = this.boxes[frameOffset + 5]; 
		x += offsetX;
		y += offsetY;
		// Skips frames entirely outside the canvas.
		if (x >= GameCanvas.width || y >= GameCanvas.height) {
			return;
		}

		int xSize = this.boxes[frameOffset + 2];
		int ySize = this.boxes[frameOffset + 3];
		if (x + xSize <= 0 || y + ySize <= 0) {
			return;
		}

		graphics.setClip(x, y, xSize, ySize);
		// The first value is subtracted from x and the second from y, so the clip shows that part
		// of the image.
		graphics.drawImage(image, x - this.boxes[frameOffset], y - this.boxes[frameOffset + 1], Graphics.LEFT | Graphics.TOP);
	}
	
	/** Throws any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	private Image image = null;
	
	/** 6 values per frame: source position, size and screen offset. */
	int[] boxes = null;
	
	/** Groups: a frame count, a delay in 10 ms units, then the frame numbers. */
	byte[] groups = null;
	
}
