/*
 * Parses a tileset record: a length-prefixed encoded image, then a count-prefixed table of six
 * values per tile, then any remaining bytes as user data. load reads the record from a resource
 * and closes the stream afterwards.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Tileset {

	Image image = null;
	/**
	 * Six ints per tile, stored one after another.
	 */
	int[] tileData = null;
	byte[] userData = null;

	private Tileset(InputStream dis) throws IOException {
		int length = DataIO.readUnsignedShort(dis);
		byte[] ab = new byte[length];
		for (int i = 0; i < length; i += dis.read(ab, i, length - i));
		image = Image.createImage(ab, 0, length);
		tileData = new int[DataIO.readUnsignedByte(dis) * 6];
		// Images wider than 256 pixels use 16-bit table entries, narrower ones 8-bit entries; the
		// last two values of each six are signed.
		if (image.getWidth() > 256) {
			for (int i = 0; i < tileData.length; i+= 6) {
				tileData[i] = DataIO.readUnsignedShort(dis);
				tileData[i + 1] = DataIO.readUnsignedShort(dis);
				tileData[i + 2] = DataIO.readUnsignedShort(dis);
				tileData[i + 3] = DataIO.readUnsignedShort(dis);
				tileData[i + 4] = DataIO.readSignedShort(dis);
				tileData[i + 5] = DataIO.readSignedShort(dis);
			}
		} else {
			for (int i = 0; i < tileData.length; i+= 6) {
				tileData[i] = DataIO.readUnsignedByte(dis);
				tileData[i + 1] = DataIO.readUnsignedByte(dis);
				tileData[i + 2] = DataIO.readUnsignedByte(dis);
				tileData[i + 3] = DataIO.readUnsignedByte(dis);
				tileData[i + 4] = DataIO.readSignedByte(dis);
				tileData[i + 5] = DataIO.readSignedByte(dis);
			}
		}
		// Read the rest as user data
		int c;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reads to the end of the stream, so the stream must hold only this record. userData stays
		// null when no bytes remain.
		while ((c = dis.read()) != -1) {
			System.out.println("User data set " + c);
			baos.write(c);
		}
		if (baos.size() != 0) {
			userData = baos.toByteArray();
		}
		baos.close();
	}

	// Loads a tileset from a resource
	static Tileset load(String name) throws IOException {
		InputStream is = Main.gameScreen.getClass().getResourceAsStream(name);
		Tileset tileset = new Tileset(is);
		is.close();
		return tileset;
	}

}
