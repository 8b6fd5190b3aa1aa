/*
 * Writes a Cyrillic string in both string formats and reads it back through a stream that returns
 * at most three bytes per read, so the reader must keep reading until the whole string has
 * arrived.
 */
package com.lorvitor;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class DataIOTest {
	/** A socket-like stream that hands out at most three bytes a read. */
	private static InputStream chunked(byte[] data) {
		return new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Caps every bulk read at three bytes, just as a socket may deliver data in
				// pieces.
				return super.read(b, off, Math.min(len, 3));
			}
		};
	}

	@Test
	public void stringsArrivingInChunksAreReadWhole() throws Exception {
		// The Cyrillic text takes several bytes per character and spans many three-byte reads.
		String text = "Привет, мир: строка длиннее одного куска";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataIO.writeString(out, text);
		DataIO.writeShortString(out, text);
		InputStream in = chunked(out.toByteArray());
		assertEquals(text, DataIO.readString(in));
		assertEquals(text, DataIO.readShortString(in));
	}
}
