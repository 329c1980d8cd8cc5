package macromedia.jdbc.sqlserver.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.TdsException;
import macromedia.jdbc.sqlserver.util.UtilDecimal;

/**
 * One value: a column of the current row, a parameter, or a value read from a sql_variant or an
 * output parameter.
 * <p>
 * The SQLServerData* subclasses hold a column in its wire form and answer getObject. Values made
 * by createDefault, the connection's createDataValue and the value factory hold whatever their
 * setters were given; their type is one of the value kinds: 1 bit, 2 bytes, 3 short, 4 int,
 * 5 long, 6 real, 7 double, 8 decimal, 9 boolean, 10 string, 13 date/time, 14 binary stream,
 * 15 ASCII stream, 18 character stream, 21 money, 101 GUID bytes, 102 datetime bytes,
 * 103 smalldatetime bytes, 112-115 date/time/datetime2/datetimeoffset, 207-210 the same four as
 * text.
 * <p>
 * Every JDBC getter converts from getObject() through the getXxx(BaseExceptions) methods below;
 * a conversion that cannot be made raises message 6011, a number that is not one or does not fit
 * message 6012.
 */
public class BaseDataValue {

    /** ONES_DIGITS[n] and TENS_DIGITS[n] are the last and the tens digit of n, 0 &lt;= n &lt; 100. */
    public static final char[] ONES_DIGITS = new char[100];

    public static final char[] TENS_DIGITS = new char[100];

    static {
        for (int i = 0; i < 100; i++) {
            ONES_DIGITS[i] = (char) ('0' + i % 10);
            TENS_DIGITS[i] = (char) ('0' + i / 10);
        }
    }

    protected BaseConnection connection;

    protected int type;

    protected boolean isNullValue = true;

    /** What the setters of a plain value were given. */
    private Object objectValue;

    public BaseDataValue(BaseConnection connection, int type) {
        this.connection = connection;
        this.type = type;
    }

    public static BaseDataValue createDefault(BaseConnection connection) {
        return new BaseDataValue(connection, -1);
    }

    public int getType() {
        return type;
    }

    public boolean isNull() {
        return isNullValue;
    }

    public boolean isTextType() {
        return false;
    }

    public BaseDataValue duplicate() throws SQLException {
        BaseDataValue copy = new BaseDataValue(connection, type);
        copy.isNullValue = isNullValue;
        copy.objectValue = objectValue;
        return copy;
    }

    protected BaseExceptions exceptions() {
        return connection.getExceptions();
    }

    // ---- the held value

    /** The value as held: e.g. the UtilDecimal of a decimal, so a reader can update it in place. */
    public Object getValue() throws SQLException {
        return isNull() ? null : objectValue;
    }

    /** The value as the JDBC object for its type, or null for NULL. */
    public Object getObject() throws SQLException {
        if (isNull()) {
            return null;
        }
        Object o = objectValue;
        if (o instanceof UtilDecimal) {
            return ((UtilDecimal) o).getBigDecimal();
        }
        if (o instanceof DateTimeValue) {
            return ((DateTimeValue) o).toObject();
        }
        return o;
    }

    /** The date/time held, or null if this is no date/time value. */
    public DateTimeValue getDateTime() throws SQLException {
        return isNull() || !(objectValue instanceof DateTimeValue) ? null : (DateTimeValue) objectValue;
    }

    // ---- setters of plain values

    private void set(Object o) {
        objectValue = o;
        isNullValue = o == null;
    }

    public void setNull() {
        set(null);
    }

    public void setNull(int type) throws SQLException {
        this.type = type;
        set(null);
    }

    public void setString(String v) throws SQLException {
        set(v);
    }

    public void setBytes(byte[] v) throws SQLException {
        set(v);
    }

    /** Bytes in the wire form of a type: 101 GUID, 102 datetime, 103 smalldatetime. */
    public void setBytesAs(byte[] v, int type) throws SQLException {
        this.type = type;
        if (type == 102) {
            set(DateTimeValue.fromDatetime(bytesToInt(v), bytesToUnsignedInt(v, 4)));
        } else if (type == 103) {
            set(DateTimeValue.fromSmallDatetime(getUnsignedShort(v, 0), getUnsignedShort(v, 2)));
        } else {
            set(type == 101 ? guidToString(v) : v);
        }
    }

    public void setByte(byte v) throws SQLException {
        set(Integer.valueOf(v));
    }

    public void setShort(short v) throws SQLException {
        set(Integer.valueOf(v));
    }

    public void setInt(int v) throws SQLException {
        set(Integer.valueOf(v));
    }

    public void setLong(long v) throws SQLException {
        set(Long.valueOf(v));
    }

    public void setFloat(float v) throws SQLException {
        set(Float.valueOf(v));
    }

    public void setDouble(double v) throws SQLException {
        set(Double.valueOf(v));
    }

    public void setBoolean(boolean v) throws SQLException {
        set(Boolean.valueOf(v));
    }

    public void setBigDecimal(BigDecimal v) throws SQLException {
        set(v);
    }

    public void setDecimalValue(UtilDecimal v) throws SQLException {
        set(v);
    }

    public void setDateTime(DateTimeValue v) throws SQLException {
        set(v);
    }

    /**
     * date (112), time (113), datetime2 (114) or datetimeoffset (115) in wire form. asTimestamp
     * makes a time a TIMESTAMP, and a datetimeoffset a TIMESTAMP instead of text.
     */
    public void setTemporalBytes(byte[] data, int length, int scale, boolean asTimestamp, int type) throws SQLException {
        this.type = type;
        int jdbcType = type == 112 ? Types.DATE
                : type == 113 ? (asTimestamp ? Types.TIMESTAMP : Types.TIME)
                : type == 114 || asTimestamp ? Types.TIMESTAMP : Types.VARCHAR;
        set(DateTimeValue.fromTemporalBytes(data, 0, length, scale, type - 112 + 0x28, jdbcType));
    }

    /** A date/time sent as text (types 207-210, servers before TDS 7.3). */
    public void setTemporalString(String s, boolean asTimestamp, int type) throws SQLException {
        this.type = type;
        DateTimeValue dt = DateTimeValue.parse(s);
        set(dt == null || type == 210 && !asTimestamp ? s : dt);
    }

    public void setBinaryStream(InputStream s) throws SQLException {
        set(s);
    }

    public void setAsciiStream(InputStream s) throws SQLException {
        set(s);
    }

    public void setCharacterStream(Reader r) throws SQLException {
        set(r);
    }

    /** A character stream given as UTF-16LE bytes. */
    public void setCharacterStream(InputStream s) throws SQLException {
        set(s == null ? null : new InputStreamReader(s, StandardCharsets.UTF_16LE));
    }

    // ---- converting getters (the JDBC get matrix)

    /** The value with streams read in; a stream can be read only once, so it is kept as read. */
    private Object materialized() throws SQLException {
        Object o = getObject();
        try {
            if (o instanceof Reader) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = ((Reader) o).read(buf)) > 0;) {
                    sb.append(buf, 0, n);
                }
                o = sb.toString();
                objectValue = o;
            } else if (o instanceof InputStream) {
                o = ((InputStream) o).readAllBytes();
                objectValue = type == 15 ? new String((byte[]) o, StandardCharsets.US_ASCII) : o;
                o = objectValue;
            }
        } catch (IOException ex) {
            throw exceptions().toSQLException(ex);
        }
        return o;
    }

    public String getStringValue(int maxLength, BaseExceptions exceptions) throws SQLException {
        DateTimeValue dt = getDateTime();
        Object o = dt != null ? dt : materialized();
        String s;
        if (o == null) {
            return null;
        } else if (o instanceof byte[]) {
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) o) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            s = sb.toString().toUpperCase();
        } else if (o instanceof BigDecimal) {
            s = ((BigDecimal) o).toPlainString();
        } else if (o instanceof Boolean) {
            s = ((Boolean) o) ? "1" : "0";
        } else {
            s = o.toString();
        }
        return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    /** The value as a whole number in [min, max]; fractions are cut off. */
    private long toLong(BaseExceptions exceptions, long min, long max) throws SQLException {
        Object o = materialized();
        BigDecimal d;
        if (o == null) {
            return 0;
        } else if (o instanceof Boolean) {
            return ((Boolean) o) ? 1 : 0;
        } else if (o instanceof Integer || o instanceof Long) {
            d = BigDecimal.valueOf(((Number) o).longValue());
        } else if (o instanceof Number) {
            d = toBigDecimal(o, exceptions);
        } else if (o instanceof String) {
            d = parse((String) o, exceptions);
        } else {
            throw exceptions.createException(6011);
        }
        d = d.setScale(0, RoundingMode.DOWN);
        if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0) {
            throw exceptions.createException(6012, new String[] {d.toPlainString()});
        }
        return d.longValue();
    }

    private static BigDecimal parse(String s, BaseExceptions exceptions) throws SQLException {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException ex) {
            throw exceptions.createException(6012, new String[] {s});
        }
    }

    private static BigDecimal toBigDecimal(Object o, BaseExceptions exceptions) throws SQLException {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw exceptions.createException(6012, new String[] {o.toString()});
            }
            return new BigDecimal(o.toString());
        }
        return BigDecimal.valueOf(((Number) o).longValue());
    }

    public int getInt(BaseExceptions exceptions) throws SQLException {
        return (int) toLong(exceptions, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public long getLongValue(BaseExceptions exceptions) throws SQLException {
        return toLong(exceptions, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public short getShortValue(BaseExceptions exceptions) throws SQLException {
        return (short) toLong(exceptions, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    /** A tinyint is 0 to 255; values above 127 come back as the negative byte of the same bits. */
    public byte toByte(BaseExceptions exceptions) throws SQLException {
        return (byte) toLong(exceptions, Byte.MIN_VALUE, 255);
    }

    public boolean getBooleanValue(BaseExceptions exceptions) throws SQLException {
        Object o = materialized();
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.equalsIgnoreCase("true")) {
                return true;
            }
            if (s.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return o instanceof Boolean ? (Boolean) o : getDouble(exceptions) != 0;
    }

    public double getDouble(BaseExceptions exceptions) throws SQLException {
        Object o = materialized();
        if (o == null) {
            return 0;
        } else if (o instanceof Boolean) {
            return ((Boolean) o) ? 1 : 0;
        } else if (o instanceof Number) {
            return ((Number) o).doubleValue();
        } else if (o instanceof String) {
            return parse((String) o, exceptions).doubleValue();
        }
        throw exceptions.createException(6011);
    }

    public float getFloat(BaseExceptions exceptions) throws SQLException {
        Object o = materialized();
        return o instanceof Float ? (Float) o : (float) getDouble(exceptions);
    }

    public BigDecimal getBigDecimalValue(BaseExceptions exceptions) throws SQLException {
        Object o = materialized();
        if (o == null) {
            return null;
        } else if (o instanceof Boolean) {
            return ((Boolean) o) ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (o instanceof Number) {
            return toBigDecimal(o, exceptions);
        } else if (o instanceof String) {
            return parse((String) o, exceptions);
        }
        throw exceptions.createException(6011);
    }

    /** Binary values as they are; text only when a converter is given to encode it. */
    public byte[] getBytesValue(int maxLength, CharacterConverter converter, BaseExceptions exceptions)
            throws SQLException {
        Object o = materialized();
        byte[] b;
        if (o == null) {
            return null;
        } else if (o instanceof byte[]) {
            b = (byte[]) o;
        } else if (o instanceof String && converter != null) {
            try {
                b = converter.encode((String) o);
            } catch (TdsException ex) {
                throw exceptions.toSQLException(ex);
            }
        } else {
            throw exceptions.createException(6011);
        }
        if (maxLength >= 0 && b.length > maxLength) {
            byte[] cut = new byte[maxLength];
            System.arraycopy(b, 0, cut, 0, maxLength);
            return cut;
        }
        return b;
    }

    public DateTimeValue getDateTimeValue(int jdbcType, BaseExceptions exceptions) throws SQLException {
        DateTimeValue dt = getDateTime();
        if (dt != null || isNull()) {
            return dt;
        }
        Object o = materialized();
        dt = o instanceof String ? DateTimeValue.parse((String) o) : null;
        if (dt == null) {
            throw exceptions.createException(6011);
        }
        return dt;
    }

    public InputStream getBinaryStreamValue(int maxLength, BaseConnection connection, BaseExceptions exceptions)
            throws SQLException {
        byte[] b = getBytesValue(maxLength, null, exceptions);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public InputStream getAsciiStreamValue(int maxLength, BaseConnection connection, BaseExceptions exceptions)
            throws SQLException {
        String s = getStringValue(maxLength, exceptions);
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    public Reader getCharacterStreamValue(int maxLength, BaseConnection connection, BaseExceptions exceptions)
            throws SQLException {
        String s = getStringValue(maxLength, exceptions);
        return s == null ? null : new StringReader(s);
    }

    public Blob getBlobValue(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        byte[] b = getBytesValue(-1, null, exceptions);
        return b == null ? null : new SerialBlob(b);
    }

    // ---- the plain getters the parameter writer uses, with the connection's exceptions

    public String getString() throws SQLException {
        return getStringValue(-1, exceptions());
    }

    public byte[] getBytes() throws SQLException {
        return getBytesValue(-1, null, exceptions());
    }

    public boolean getBoolean() throws SQLException {
        return getBooleanValue(exceptions());
    }

    public byte getByte() throws SQLException {
        return toByte(exceptions());
    }

    public short getShort() throws SQLException {
        return getShortValue(exceptions());
    }

    public int getInteger() throws SQLException {
        return getInt(exceptions());
    }

    public long getLong() throws SQLException {
        return getLongValue(exceptions());
    }

    public float getFloat() throws SQLException {
        return getFloat(exceptions());
    }

    public double getDouble() throws SQLException {
        return getDouble(exceptions());
    }

    public BigDecimal getBigDecimal() throws SQLException {
        return getBigDecimalValue(exceptions());
    }

    /** The stream a stream value was set with, or a stream over the value. */
    public InputStream getBinaryStream() throws SQLException {
        Object o = getObject();
        return o instanceof InputStream ? (InputStream) o : getBinaryStreamValue(-1, connection, exceptions());
    }

    public InputStream getAsciiStream() throws SQLException {
        Object o = getObject();
        return o instanceof InputStream ? (InputStream) o : getAsciiStreamValue(-1, connection, exceptions());
    }

    public Reader getCharacterStream() throws SQLException {
        Object o = getObject();
        return o instanceof Reader ? (Reader) o : getCharacterStreamValue(-1, connection, exceptions());
    }

    public Clob getClob() throws SQLException {
        String s = getString();
        return s == null ? null : new SerialClob(s.toCharArray());
    }

    // ---- little-endian helpers for wire bytes

    public static int bytesToInt(byte[] b) {
        return getIntAt(b, 0);
    }

    public static long bytesToLong(byte[] b) {
        return (getIntAt(b, 0) & 0xFFFFFFFFL) | ((long) getIntAt(b, 4) << 32);
    }

    public static short bytesToShort(byte[] b) {
        return (short) getUnsignedShort(b, 0);
    }

    public static byte bytesToByte(byte[] b) {
        return b[0];
    }

    public static short getUnsignedByte(byte[] b) {
        return (short) (b[0] & 0xFF);
    }

    public static int getIntAt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | b[offset + 3] << 24;
    }

    protected static long bytesToUnsignedInt(byte[] b, int offset) {
        return getIntAt(b, offset) & 0xFFFFFFFFL;
    }

    protected static int getUnsignedShort(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    /** A GUID in SQL Server's byte order (first three groups little-endian) as text. */
    private static String guidToString(byte[] b) {
        byte[] be = {b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14],
            b[15]};
        String hex = String.format("%032X", new BigInteger(1, be));
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }
}
