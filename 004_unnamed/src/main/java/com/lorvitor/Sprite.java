/*
 * Builds a sprite from a stream holding a ushort image length, the image bytes, a frame-count
 * byte, six bytes per frame and then optional trailing bytes kept as userData. load opens a
 * classpath resource and parses it this way, and drawFrame draws one frame by clipping to the
 * frame rectangle on the whole sheet.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Спрайт: изображение с набором кадров и необязательными пользовательскими данными. */
public final class Sprite {
	
	/** Загрузка из streams. */
	private Sprite(InputStream inputStream) {
		try {
			int imageLength = DataIO.readUnsignedShort(inputStream);
			byte[] rawImage = new byte[imageLength];
			// read may return fewer bytes than asked, so the loop advances by the count actually
			// read until the buffer is full.
			for (int i = 0; i < imageLength; i += inputStream.read(rawImage, i, imageLength - i)) {}
			image = Image.createImage(rawImage, 0, imageLength);
			
			// The frame-count byte times six gives the table size, for example 3 frames → 18 ints.
			frameData = new int[6 * DataIO.readUnsignedByte(inputStream)];
			for (int i = 0; i < frameData.length; i += 6) {
				frameData[i] = DataIO.readUnsignedByte(inputStream);
				frameData[i + 1] = DataIO.readUnsignedByte(inputStream);
				frameData[i + 2] = DataIO.readUnsignedByte(inputStream);
				frameData[i + 3] = DataIO.readUnsignedByte(inputStream);
				// The screen offsets are signed so a frame can be shifted left or up from its
				// anchor.
				frameData[i + 4] = DataIO.readSignedByte(inputStream);
				frameData[i + 5] = DataIO.readSignedByte(inputStream);
			}
			
			ByteArrayOutputStream userDataStream = new ByteArrayOutputStream();
			int byteRead;
			// Every byte up to the end of the stream becomes user data.
			while ((byteRead = inputStream.read()) != -1) {
				System.out.println("User data set " + byteRead);
				userDataStream.write(byteRead);
			}
			
			// userData stays null when nothing follows the frame table.
			if (userDataStream.size() != 0) {
				this.userData = userDataStream.toByteArray();
			}
			
			userDataStream.close();
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}
	
	static Sprite load(String location) {
		try {
			InputStream inputStream = Main.gameCanvas.getClass().getResourceAsStream(location);
			Sprite sprite = new Sprite(inputStream);
			inputStream.close();
			return sprite;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}
	
	final void drawFrame(Graphics graphics, int frame, int x, int y) {
		final int frameOffset = frame * 6;
		// An index past the table draws nothing.
		if (frameOffset >= frameData.length) {
			return; // Incorrect frame
		}

		int offsetX = this.frameData[frameOffset + 4];
		int offsetY = this.frameData[frameOffset + 5]; 
		x += offsetX;
		y += offsetY;
		// Frames entirely outside the canvas are skipped before any clipping.
		if (x >= GameCanvas.canvasWidth || y >= GameCanvas.canvasHeight) {
			return;
		}

		int xSize = this.frameData[frameOffset + 2];
		int ySize = this.frameData[frameOffset + 3];
		if (x + xSize <= 0 || y + ySize <= 0) {
			return;
		}

		// The clip limits drawing to the frame, and the sheet is shifted so its point (srcX, srcY)
		// lands at (x, y).
		graphics.setClip(x, y, xSize, ySize);
		int srcX = this.frameData[frameOffset];
		int srcY = this.frameData[frameOffset + 1];
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
	}
	
	/** Пробрасывает исключение без объявления в throws. */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	private Image image = null;
	
	/** 6 values per frame: source position, size and screen offset. */
	int[] frameData = null;
	
	/** Optional user data. */
	byte[] userData = null;
	
}
