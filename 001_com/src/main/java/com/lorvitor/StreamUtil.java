/*
 * Little-endian binary helpers for streams: readers and writers for bytes, shorts, ints and
 * length-prefixed UTF-8 strings, where the prefix is one byte for short strings and two for long
 * ones. Each reader throws IOException when its last read hits end of stream. readFully and
 * decodeUtf8 back both string readers. Also formats epoch-second timestamps, shortens text and
 * reads a chunk of text from a redirect connection that is opened once and kept in a static field.
 */
package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class StreamUtil
{

	/**
	 * Opened by the first successful readAllText and reused by later calls.
	 */
	private static InputStream inputStream = null;

	public static int readUnsignedByte(InputStream stream) throws IOException
	{
		int b;

		if ((b = stream.read()) != -1)
		{
			return b;
		}
		else {
			throw new IOException("read1 error");
		}
	}

	public static int readSignedByte(InputStream stream) throws IOException
	{
		int b;

		if ((b = stream.read()) != -1)
		{
			// Two's complement: 200 becomes -56.
			return b < 128 ? b : b - 256;
		}
		else {
			throw new IOException("read1 error");
		}
	}

	public static int readUnsignedShort(InputStream stream) throws IOException
	{
		int b1 = stream.read();
		int b2;

		if ((b2 = stream.read()) != -1)
		{
			// Low byte first: bytes 0x34 then 0x12 give 0x1234.
			return (b1 & 255) | ((b2 & 255) << 8);
		}
		else {
			throw new IOException("read2 error");
		}
	}

	public static int readShort(InputStream stream) throws IOException
	{
		int b1 = stream.read();
		int b2;

		if ((b2 = stream.read()) != -1)
		{
			// Only the high byte is sign-extended: 0x00 then 0xFF give -256.
			return b1 | ((b2 < 128 ? b2 : b2 - 256) << 8);
		}
		else {
			throw new IOException("read2 error");
		}
	}

	public static int readInt(InputStream stream) throws IOException
	{
		int b1 = stream.read();
		int b2 = stream.read();
		int b3 = stream.read();
		int b4;

		if ((b4 = stream.read()) != -1)
		{
			return (b1 & 255) | ((b2 & 255) << 8) | ((b3 & 255) << 16) | ((b4 & 255) << 24);
		}
		else {
			throw new IOException("read4 error");
		}
	}

	public static String readShortString(InputStream stream) throws IOException
	{
		int l;

		// The length byte gives 0 to 255 bytes; zero returns at once without further reads.
		if ((l = stream.read() & 255) == 0) return new String();

		byte[] bytes = readFully(stream, l);

		return decodeUtf8(bytes);
	}

	public static String readLongString(InputStream is) throws IOException
	{
		// The length is a 16-bit little-endian prefix, up to 65535 bytes.
		int i = readUnsignedShort(is);

		if (i == 0) return new String();

		byte[] ab = readFully(is, i);
		return decodeUtf8(ab);
	}

	private static byte[] readFully(InputStream stream, int l) throws IOException
	{
		byte[] buffer = new byte[l];
		int offset = 0;

		// Loops because a single read may return fewer bytes than requested.
		while (offset < buffer.length) {
			offset += stream.read(buffer, offset, buffer.length - offset);
		}
		return buffer;
	}

	public static void writeByte(OutputStream stream, int i) throws IOException
	{
		stream.write(i & 255);
	}

	public static void writeShort(OutputStream stream, int c) throws IOException
	{
		stream.write(c & 255);
		stream.write((c >> 8) & 255);
	}

	public static void writeInt(OutputStream stream, int t) throws IOException
	{
		stream.write(t & 255);
		stream.write((t >> 8) & 255);
		stream.write((t >> 16) & 255);
		// An unsigned shift keeps the top byte in 0 to 255.
		stream.write(t >>> 24);
	}

	public static void writeString(OutputStream stream, String s) throws IOException
	{
		byte[] ab = s.getBytes("UTF-8");
		// OutputStream.write(int) writes only the low 8 bits of the length, matching
		// readShortString.
		stream.write(ab.length);
		stream.write(ab);
	}

	public static void writeLongString(OutputStream os, String s) throws IOException
	{
		byte[] array = s.getBytes("UTF-8");
		os.write(array.length);
		// Low then high length byte, matching readUnsignedShort in readLongString.
		os.write(array.length >> 8);
		os.write(array);
	}

	public static String formatDate(int date)
	{
		Calendar calendar;
		(calendar = java.util.Calendar.getInstance()).setTime(new Date(date * 1000L));
		// Calendar fields are day of month, zero-based month, year, hour of day and minute. Month,
		// hour and minute get a leading zero, but the day does not: day 5, month 3, 9:07 gives
		// "5.03.<year> 09:07".
		String s = new StringBuffer().append(calendar.get(5)).append(".").append(calendar.get(2) + 1 < 10 ? "0" : "").append(calendar.get(2) + 1).append(".")
			.append(calendar.get(1)).append(" ").append(calendar.get(11) < 10 ? "0" : "").append(calendar.get(11)).append(":")
			.append(calendar.get(12) < 10 ? "0" : "").append(calendar.get(12)).toString();
		return s;
	}

	// decodes one-, two- and three-byte UTF-8 sequences; a 0xFF continuation byte yields '\uffff'
	private static String decodeUtf8(byte[] bytes) throws IOException
	{
		int ptr = 0;
		int max = bytes.length;
		// Sized to the byte count; multi-byte sequences make fewer chars, and offset counts them.
		char[] chars = new char[max];
		int offset = 0;

		while (ptr < max)
		{
			int xc = (int)bytes[(ptr++)] & 255;

			// Both top bits set marks a lead byte; any other byte becomes the char with that
			// value.
			if ((xc | 0xC0) == xc) {
				int aint = (int)bytes[(ptr++)] & 255;

				if (aint == 255) {
					xc = -1;
				}
				else
				{
					if (aint < 128) {
						throw new IOException(new StringBuffer("Bad UTF-8 Encoding encountered 1: ").append(aint).toString());
					}
					if ((xc | 0xE0) == xc) {
						int third = (int)bytes[(ptr++)] & 255;

						if (third == 255) {
							xc = -1;
						}
						else
						{
							if (third < 128) {
								throw new IOException(new StringBuffer("Bad UTF-8 Encoding encountered 2: ").append(third).toString());
							}
							xc = (xc & 0xF) << 12 | (aint & 0x3F) << 6 | third & 0x3F;
						}
					}
					else {
						// Two-byte form: 0xD0 0x9F gives 0x10<<6 | 0x1F = 0x041F.
						xc = (xc & 0x1F) << 6 | aint & 0x3F;
					}
				}
			}
			chars[(offset++)] = (char)xc;
		}
		return new String(chars, 0, offset);
	}

	static final String abbreviate(String text)
	{
		// Longer text becomes its first 18 chars plus "...", 21 chars in total.
		if (text.length() < 20) {
			return text;
		}
		String shortStr = new StringBuffer().append(text.substring(0, 18)).append("...").toString();
		return shortStr;
	}

	public static String readAllText()
	{
		try
		{
			if (inputStream == null) {
				String platform;
				// The URL depends on whether the platform property contains "java_build_version";
				// with no property, inputStream stays null and the read below throws.
				if (((platform = System.getProperty("microedition.platform")) != null) && (platform.indexOf("java_build_version") > 0))
				{
					InputConnection ic = (InputConnection)Connector.open("redirect://test", Connector.READ);
					inputStream = ic.openInputStream();
				}
				else if (platform != null) {
					InputConnection ic = (InputConnection)Connector.open("redirect://", Connector.READ);
					inputStream = ic.openInputStream();
				}
			}

			// A single read fills at most one buffer of 1024 bytes or the available count,
			// whichever is larger.
			byte[] buffer = new byte[Math.max(1024, inputStream.available())];

			int r = inputStream.read(buffer);

			return new String(buffer, 0, r, "UTF-8");
		}
		catch (Throwable e) {
		}
		return null;
	}

}
