package macromedia.jdbc.sqlserver.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A decimal value built from the wire forms of decimal, numeric, money and smallmoney.
 */
public class UtilDecimal {

    private BigDecimal value;

    /** money: the value times 10^scale as a high and a low 32-bit word. */
    public UtilDecimal(int high, int low, int scale) {
        value = BigDecimal.valueOf(((long) high << 32) | (low & 0xFFFFFFFFL), scale);
    }

    /** smallmoney and other integers: the value times 10^scale, little-endian two's complement. */
    public UtilDecimal(byte[] littleEndian, int scale) {
        byte[] bigEndian = new byte[littleEndian.length];
        for (int i = 0; i < bigEndian.length; i++) {
            bigEndian[i] = littleEndian[littleEndian.length - 1 - i];
        }
        value = new BigDecimal(new BigInteger(bigEndian), scale);
    }

    /** decimal and numeric: a little-endian magnitude and a sign of 1 or -1. */
    public UtilDecimal(byte[] magnitude, int sign, int scale) {
        set(magnitude, sign, scale);
    }

    public void set(byte[] magnitude, int sign, int scale) {
        byte[] bigEndian = new byte[magnitude.length];
        for (int i = 0; i < bigEndian.length; i++) {
            bigEndian[i] = magnitude[magnitude.length - 1 - i];
        }
        value = new BigDecimal(new BigInteger(sign, bigEndian), scale);
    }

    public BigDecimal getBigDecimal() {
        return value;
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
