package macromedia.jdbc.sqlserver.util;

import java.io.UnsupportedEncodingException;

/**
 * Byte helpers for the TDS layer.
 */
public final class UtilBytes {

    private UtilBytes() {
    }

    public static String toHex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /** Encodes chars with the named Java encoding, e.g. "UTF-16LE". */
    public static byte[] encode(String encoding, char[] chars) throws UnsupportedEncodingException {
        return new String(chars).getBytes(encoding);
    }
}
