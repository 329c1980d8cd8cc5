/*
 * Holds a decimal or numeric column value. readValue reads the length byte, and then
 * readVariantData or setValueFromBytes copies the sign byte and the magnitude into data. After
 * that, set builds or refreshes a single UtilDecimal with the column scale. getValue hands out
 * that UtilDecimal, and getObject its BigDecimal; a length byte of 0 only marks NULL.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;
import java.util.Arrays;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;
import macromedia.jdbc.sqlserver.util.UtilDecimal;

/**
 * decimal and numeric: a length byte (0 = NULL), a sign byte (1 positive, 0 negative) and the
 * little-endian magnitude in the remaining length - 1 bytes (4, 8, 12 or 16).
 */
public class SQLServerDataDecimal extends BaseDataValue implements SQLServerData {

    /**
     * Column scale, passed to every UtilDecimal built from this value.
     */
    private final int scale;

    /**
     * At least 17 bytes: room for the sign byte plus a 16-byte magnitude, the largest size listed.
     */
    private final byte[] data;

    /**
     * Created on the first non-NULL value and reused afterward through set.
     */
    private UtilDecimal value;

    public SQLServerDataDecimal(BaseConnection connection, int length, int precision, int scale) {
        super(connection, 159);
        this.scale = scale;
        data = new byte[Math.max(length, 17)];
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            short runningLength = tds.byteReader.readUnsignedByte();
            if (runningLength == 0) {
                // value keeps its earlier contents; isNull hides them from getValue and getObject.
                isNullValue = true;
            } else {
                readVariantData(tds, runningLength);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            tds.byteReader.skipBytes(tds.byteReader.readUnsignedByte());
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    /** Reads length bytes: the sign byte and the magnitude. */
    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        try {
            tds.byteReader.readBytes(data, 0, length);
            set(length);
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        if (null == buffer || buffer.length == 0) {
            isNullValue = true;
        } else {
            System.arraycopy(buffer, 0, data, 0, buffer.length);
            set(buffer.length);
        }
    }

    private void set(int length) {
        // Skips the sign byte; for length 9 the magnitude is bytes 1 to 8, eight bytes in all.
        byte[] magnitude = Arrays.copyOfRange(data, 1, length);
        // A sign byte of 0 means negative; any other value is taken as positive.
        int sign = data[0] == 0 ? -1 : 1;
        if (value == null) {
            value = new UtilDecimal(magnitude, sign, scale);
        } else {
            // The existing object is reused rather than replaced.
            value.set(magnitude, sign, scale);
        }
        isNullValue = false;
    }

    @Override
    public Object getValue() {
        // Returns the held UtilDecimal itself, not a copy.
        return isNull() ? null : value;
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull() ? null : value.getBigDecimal();
    }
}
