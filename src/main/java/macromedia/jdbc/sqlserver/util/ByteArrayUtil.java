package macromedia.jdbc.sqlserver.util;

import java.util.Arrays;

/**
 * Byte-array helpers for building wire values.
 */
public final class ByteArrayUtil {

    private ByteArrayUtil() {
    }

    /** A new array of length bytes, each set to value. */
    public static byte[] filledArray(int length, int value) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /** Reverses the array in place (big-endian to little-endian and back). */
    public static void reverse(byte[] b) {
        for (int i = 0, j = b.length - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
    }
}
