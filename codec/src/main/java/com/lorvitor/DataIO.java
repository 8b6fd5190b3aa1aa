package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class DataIO {
	static {
		// sine values for 0..90 degrees, scaled by 1000 (unused)
		int[] sineTable = { 0, 17, 34, 52, 69, 87, 104, 121, 139, 156, 173, 190, 207, 224, 241,
					258, 275, 292, 309, 325, 342, 358, 374, 390, 406, 422, 438, 453, 469, 484, 500, 515, 529, 544, 559,
					573, 587, 601, 615, 629, 642, 656, 669, 681, 694, 707, 719, 731, 743, 754, 766, 777, 788, 798, 809,
					819, 829, 838, 848, 857, 866, 874, 882, 891, 898, 906, 913, 920, 927, 933, 939, 945, 951, 956, 961,
					965, 970, 974, 978, 981, 984, 987, 990, 992, 994, 996, 997, 998, 999, 999, 1000 };
		redirectInput = null;
	}

	public static int readUnsignedByte(InputStream in) {
		try {
			int c = in.read();

			if (c == -1) {
				throw new IOException("read1 error");
			}

			return c;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static int readSignedByte(InputStream in) {
		try {
			int c = in.read();

			if (c == -1) {
				throw new IOException("read1 error");
			}
			if (c >= 128) {
				c -= 256;
			}

			return c;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static int readUnsignedShort(InputStream in) {
		try {
			int c1 = in.read();
			int c2 = in.read();

			// Only the last byte is checked. An ended stream keeps returning -1, so an earlier end
			// is caught too.
			if (c2 == -1) {
				throw new IOException("read2 error");
			}

			// Low byte first: 0x34 0x12 gives 0x1234.
			return (c1 & 0xff) | ((c2 & 0xff) << 8);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static int readSignedShort(InputStream in) {
		try {
			int c1 = in.read();
			int c2 = in.read();

			if (c2 == -1) {
				throw new IOException("read2 error");
			}
			// Only the high byte is sign-extended: 0xfe 0xff gives 254 | -256 = -2.
			if (c2 >= 128) {
				c2 -= 256;
			}

			return c1 | (c2 << 8);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/** Read a world coordinate: a signed 16-bit value, low byte first */
	public static int readFixed(InputStream in) {
		return readSignedShort(in);
	}

	/** Read exactly count bytes */
	public static byte[] readBytes(InputStream in, int count) {
		try {
			byte[] b = new byte[count];

			for (int done = 0, n; done < count; done += n) {
				if ((n = in.read(b, done, count - done)) == -1) {
					throw new IOException("readBytes error");
				}
			}

			return b;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Read 4-bytes integer value
	 * 
	 * @param in
	 *            input stream
	 * @return value
	 * @throws IOException
	 */
	public static int readInt(InputStream in) throws IOException {
		int c1 = in.read();
		int c2 = in.read();
		int c3 = in.read();
		int c4 = in.read();

		if (c4 == -1) {
			throw new IOException("read4 error");
		}

		// Low byte first, with the fourth byte carrying the sign: four 0xff bytes give -1.
		return (c1 & 0xff) | ((c2 & 0xff) << 8) | ((c3 & 0xff) << 16) | ((c4 & 0xff) << 24);
	}

	/**
	 * Read single-byte length UTF8 string value
	 * 
	 * @param in
	 *            input stream
	 * @return value
	 */
	public static String readString(InputStream in) {
		try {
			int len = in.read() & 0xff;

			if (len == 0) {
				return new String();
			}

			byte[] b = readBytes(in, len);

			return decodeUtf8(b);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Read dual-byte length UTF8 string value
	 * 
	 * @param in
	 *            input stream
	 * @return value
	 */
	public static String readShortString(InputStream in) {
		try {
			int len = readUnsignedShort(in);

			if (len == 0) {
				return new String();
			}

			byte[] b = readBytes(in, len);

			return decodeUtf8(b);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Write single-byte integer value
	 * 
	 * @param out
	 *            output stream
	 * @param val
	 *            value
	 * @throws IOException
	 */
	public static void writeUnsignedByte(OutputStream out, int val) throws IOException {
		out.write(val & 0xff);
	}

	/**
	 * Write dual-byte integer value in LSB order
	 * 
	 * @param out
	 *            output stream
	 * @param val
	 *            value
	 * @throws IOException
	 */
	public static void writeUnsignedShort(OutputStream out, int val) throws IOException {
		out.write(val & 0xff);
		out.write((val >> 8) & 0xff);
	}

	/**
	 * Write 4-bytes integer value
	 * 
	 * @param out
	 *            output stream
	 * @param val
	 *            value
	 * @throws IOException
	 */
	public static void writeInt(OutputStream out, int val) throws IOException {
		out.write(val & 0xff);
		out.write((val >> 8) & 0xff);
		out.write((val >> 16) & 0xff);
		out.write(val >>> 24);
	}

	/**
	 * Write single-byte length UTF8 string value
	 * 
	 * @param out
	 *            output stream
	 * @param str
	 *            value
	 * @throws IOException
	 */
	public static void writeString(OutputStream out, String str) throws IOException {
		byte[] b = str.getBytes("UTF-8");

		// Only the low 8 bits of the length are written, so the encoded string must stay within
		// 255 bytes, about 127 Cyrillic letters.
		out.write(b.length);
		out.write(b);
	}

	/**
	 * Write dual-byte length UTF8 string value in LSB order
	 * 
	 * @param out
	 *            output stream
	 * @param str
	 *            value
	 * @throws IOException
	 */
	public static void writeShortString(OutputStream out, String str) throws IOException {
		byte[] b = str.getBytes("UTF-8");

		// Length goes low byte first, as readShortString expects, up to 65535 bytes.
		out.write(b.length);
		out.write(b.length >> 8);
		out.write(b);
	}

	/**
	 * Convert date/time in seconds to string in format like D.MM.YYYY
	 * HH:mm
	 * 
	 * @param time
	 *            unix time in seconds
	 * @return formatted string
	 */
	public static String formatDate(int time) {
		Calendar calendar = Calendar.getInstance();
		// Widening to long first keeps times above about 2,147,483 seconds from overflowing when
		// multiplied by 1000.
		calendar.setTime(new Date(((long) time) * 1000));

		// MONTH is zero-based. Month, hour and minute are padded but the day is not: day 5, month
		// index 2, 9:07 gives "5.03.<year> 09:07" in the device time zone.
		return calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1 < 10 ? "0" : "")
						+ (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR) + " "
						+ (calendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + calendar.get(Calendar.HOUR_OF_DAY)
						+ ":" + (calendar.get(Calendar.MINUTE) < 10 ? "0" : "") + calendar.get(Calendar.MINUTE);
	}

	/**
	 * Unpack buffer from UTF8
	 * 
	 * @param arr
	 *            array
	 * @return string value
	 */
	private static String decodeUtf8(byte[] arr) throws IOException {
		// Each character takes at least one byte, so the input length bounds the output.
		char[] out = new char[arr.length];
		int i = 0;
		int j = 0;

		while (i < arr.length) {
			int c = arr[i++] & 0xff;
			int b = c;

			// lead byte of a multi-byte sequence has the two top bits set
			if ((c | 0xc0) == c) {
				int second = arr[i++] & 0xff;
				// A 0xff continuation byte yields (char) -1, that is U+FFFF, instead of an error.
				if (second == 0xff) {
					c = -1;
				} else {
					if (second < 0x80) {
						throw new IOException("Bad UTF-8 Encoding encountered 1: " + second);
					}
					// Three-byte form: E2 82 AC gives 0x20AC.
					if ((c | 0xe0) == c) {
						int third = arr[i++] & 0xff;
						if (third == 0xff) {
							c = -1;
						} else {
							if (third < 0x80) {
								throw new IOException("Bad UTF-8 Encoding encountered 2: " + third);
							}
							c = ((b & 0xf) << 12) | ((second & 0x3f) << 6) | (third & 0x3f);
							// Four-byte form: F0 9F 98 80 gives U+1F600, written as a surrogate pair.
							if ((b | 0xf0) == b) {
								c = ((c << 6) | (arr[i++] & 0x3f)) - 0x10000;
								out[j++] = (char) (0xd800 | (c >> 10));
								c = 0xdc00 | (c & 0x3ff);
							}
						}
					} else {
						// Two-byte form: D0 B0 gives (0x10 << 6) | 0x30 = 0x430.
						c = ((b & 0x1f) << 6) | (second & 0x3f);
					}
				}
			}

			out[j++] = (char) c;
		}

		return new String(out, 0, j);
	}

	/** Read text from the platform's redirect connection */
	public static String readRedirectText() {
		try {
			// The stream is opened once and kept for later calls.
			if (redirectInput == null) {
				String platform = System.getProperty("microedition.platform");

				if (platform != null && platform.indexOf("java_build_version") > 0) {
					InputConnection connection = (InputConnection) Connector.open("redirect://test", Connector.READ);
					redirectInput = connection.openInputStream();
				} else if (platform != null) {
					InputConnection connection = (InputConnection) Connector.open("redirect://", Connector.READ);
					redirectInput = connection.openInputStream();
				}
			}

			// The buffer holds at least 1024 bytes, more if more is already available, and is
			// filled by one read only.
			byte[] buffer = new byte[Math.max(1024, redirectInput.available())];
			int count = redirectInput.read(buffer);

			return new String(buffer, 0, count, "UTF-8");
		} catch (Throwable t) {
			// Any failure gives null, including a missing platform property, which leaves no
			// stream.
			return null;
		}
	}

	/** Throws any throwable without declaring it */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erased generics let a checked exception leave the read methods without a throws clause,
		// so callers may get an undeclared IOException.
		throw (T) thrown;
	}

	private static InputStream redirectInput;
}
