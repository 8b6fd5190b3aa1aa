/*
 * Reads and writes little-endian integers and length-prefixed UTF-8 strings on raw byte streams,
 * and formats Unix-second timestamps as day.month.year hour:minute text. The byte, short and
 * short-string readers pass any failure through rethrow, so they declare no checked exception.
 * readInt, readString and readBytes declare IOException instead. Both string readers decode their
 * payload with decodeUtf8, and each writer emits the low byte first, in the same order the readers
 * expect.
 */
package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public final class DataIo {

    static {
        // Quarter-wave sine table in thousandths, one entry per degree (0..90); built but not kept
        int[] sineTable = {0, 17, 34, 52, 69, 87, 104, 121, 139, 156, 173, 190, 207, 224, 241, 258, 275, 292, 309, 325, 342,
                358, 374, 390, 406, 422, 438, 453, 469, 484, 500, 515, 529, 544, 559, 573, 587, 601, 615, 629, 642, 656,
                669, 681, 694, 707, 719, 731, 743, 754, 766, 777, 788, 798, 809, 819, 829, 838, 848, 857, 866, 874, 882,
                891, 898, 906, 913, 920, 927, 933, 939, 945, 951, 956, 961, 965, 970, 974, 978, 981, 984, 987, 990, 992,
                994, 996, 997, 998, 999, 999, 1000};
    }

    /**
     * Returns 0..255, and end of stream (-1 from read) becomes an IOException rather than a value.
     */
    public static int readUnsignedByte(InputStream in) {
        try {
            int read;
            if((read = in.read()) == -1) {
                throw new IOException("read1 error");
            }
            return read;
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static int readSignedByte(InputStream in) {
        try {
            int read;
            if((read = in.read()) == -1) {
                throw new IOException("read1 error");
            }
            // Maps 128..255 onto -128..-1, so 200 gives 200 - 256 = -56.
            return read < 128 ? read : read - 256;
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static int readUnsignedShort(InputStream in) {
        try {
            int b1 = in.read();
            int b2;
            if((b2 = in.read()) == -1) {
                throw new IOException("read2 error");
            }
            // Low byte comes first, so bytes 0x34 then 0x12 give 0x1234 = 4660, in the range
            // 0..65535.
            return b1 & 255 | (b2 & 255) << 8;
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static int readSignedShort(InputStream in) {
        try {
            int b1 = in.read();
            int b2;
            if((b2 = in.read()) == -1) {
                throw new IOException("read2 error");
            }
            // The second byte carries the sign, so bytes 0x10, 0xFF give 0x10 | (-1 << 8) = -240.
            return b1 | ((b2 < 128 ? b2 : b2 - 256) << 8);
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static int readInt(InputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        int b4;
        if((b4 = in.read()) == -1) {
            throw new IOException("read4 error");
        }
        // Assembles four bytes from low to high, so 0x01, 0x00, 0x00, 0x80 yields 0x80000001, a
        // negative int.
        return b1 & 255 | (b2 & 255) << 8 | (b3 & 255) << 16 | (b4 & 255) << 24;
    }

    public static String readShortString(InputStream in) {
        try {
            int len;
            // A one-byte length prefixes the text, and a zero length returns an empty string
            // without reading further.
            if((len = in.read() & 0xFF) == 0) {
                return new String();
            }
            byte[] bts = new byte[len];
            // The payload must arrive from a single read call of exactly len bytes, otherwise the
            // IOException is wrapped and rethrown.
            if(in.read(bts) != bts.length) {
                throw new IOException("readString1 error");
            }
            return decodeUtf8(bts);
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static String readString(InputStream in) throws IOException {
        int len;
        // The length is two bytes, low first, so it ranges up to 65535.
        if((len = readUnsignedShort(in)) == 0) {
            return new String();
        }
        byte[] bts = new byte[len];
        if(in.read(bts) != bts.length) {
            throw new IOException("readString2 error");
        }
        return decodeUtf8(bts);
    }

    public static byte[] readBytes(InputStream in, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Keeps reading until size bytes are filled, advancing pos by whatever each read call
        // returns.
        for(int pos = 0; pos < size; pos += in.read(bytes, pos, size - pos)) {}
        return bytes;
    }

    public static void writeByte(OutputStream out, int i) throws IOException {
        // Only the low 8 bits are written, so 300 writes 44.
        out.write(i & 255);
    }

    public static void writeShort(OutputStream out, int i) throws IOException {
        out.write(i & 255);
        // Writes the low byte then the high byte and drops bits above 16, matching
        // readUnsignedShort and readSignedShort.
        out.write(i >> 8 & 255);
    }

    public static void writeInt(OutputStream out, int i) throws IOException {
        out.write(i & 255);
        out.write(i >> 8 & 255);
        out.write(i >> 16 & 255);
        // The unsigned shift leaves just the top byte, so no mask is needed.
        out.write(i >>> 24);
    }

    public static void writeShortString(OutputStream out, String str) throws IOException {
        byte[] bytes = str.getBytes("UTF-8");
        // write(int) sends only the low 8 bits of the UTF-8 byte count, which forms the one-byte
        // prefix readShortString reads.
        out.write(bytes.length);
        out.write(bytes);
    }

    public static void writeString(OutputStream out, String str) throws IOException {
        byte[] bytes = str.getBytes("UTF-8");
        // Sends the byte count low byte then high byte, each through write(int), which keeps 8
        // bits, giving the two-byte prefix readString reads.
        out.write(bytes.length);
        out.write(bytes.length >> 8);
        out.write(bytes);
    }

    public static String formatTimestamp(int ts) {
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(new Date(ts * 1000L));
        // Calendar months are zero-based, hence the +1; month, hour and minute get a leading zero
        // below 10 but the day does not, giving d.MM.yyyy HH:mm.
        return new StringBuffer().append(calendar.get(Calendar.DAY_OF_MONTH)).append(".").append(calendar.get(Calendar.MONTH) + 1 < 10 ? "0" : "").append(calendar.get(Calendar.MONTH) + 1).append(".")
                .append(calendar.get(Calendar.YEAR)).append(" ").append(calendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":")
                .append(calendar.get(Calendar.MINUTE) < 10 ? "0" : "").append(calendar.get(Calendar.MINUTE)).toString();
    }

    // Decodes 1-3 byte UTF-8 sequences; a 0xFF continuation byte yields the char 0xFFFF
    private static String decodeUtf8(byte[] bts) throws IOException {
        int pos = 0;
        int c = 0;
        // Each byte yields at most one char, so bts.length is enough room, and only the first c
        // chars form the result.
        char[] chars = new char[bts.length];
        while(pos < bts.length) {
            int c1 = bts[pos++] & 255;
            int ch = c1;
            // Both top bits set means a lead byte of 0xC0 or above; any lower byte becomes a char
            // of the same value.
            if((c1 | 192) == ch) {
                int c2;
                if((c2 = bts[pos++] & 255) == 255) {
                    ch = -1;
                } else if(c2 < 128) {
                    throw new IOException("Bad UTF-8 Encoding encountered 1: " + c2);
                } else if((ch | 224) == ch) {
                    int c3;
                    if((c3 = bts[pos++] & 255) == 255) {
                        ch = -1;
                    } else if(c3 < 128) {
                        throw new IOException("Bad UTF-8 Encoding encountered 2: " + c3);
                    } else {
                        // For example, E2 82 AC gives (2 << 12) | (2 << 6) | 44 = 0x20AC.
                        ch = ((c1 & 15) << 12) | ((c2 & 63) << 6) | (c3 & 63);
                    }
                } else {
                    // Two-byte form, so C3 A9 gives (3 << 6) | 41 = 233.
                    ch = ((c1 & 31) << 6) | (c2 & 63);
                }
            }
            chars[c++] = (char) ch;
        }
        return new String(chars, 0, c);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the Throwable is thrown unchanged; the RuntimeException
        // return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

}
