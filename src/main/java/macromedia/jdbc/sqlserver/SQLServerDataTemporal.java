/*
 * Shared base for date, time, datetime2 and datetimeoffset values. readValue takes the length
 * byte, readVariantData copies that many bytes into data, and getDateTime passes the raw bytes
 * with scale, TDS type and JDBC type to DateTimeValue for decoding. Subclasses differ only in
 * their constructor arguments. getObject returns whatever DateTimeValue.toObject gives for the
 * chosen JDBC type.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.base.DateTimeValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * date, time, datetime2 and datetimeoffset: a length byte (0 = NULL) and the value bytes, kept as
 * read and decoded when asked for.
 */
abstract class SQLServerDataTemporal extends BaseDataValue implements SQLServerData {

    /**
     * TDS type code supplied by the subclass, e.g. 0x28 for date.
     */
    private final int tdsType;

    private final int scale;

    /**
     * JDBC type to produce, e.g. Types.TIME or Types.TIMESTAMP for time.
     */
    private final int jdbcType;

    /**
     * Starts at the constructor length and is replaced by a larger array when a longer value
     * arrives; it never shrinks.
     */
    private byte[] data;

    /**
     * Number of bytes in data that belong to the current value; the array may be longer.
     */
    private int dataLength;

    SQLServerDataTemporal(BaseConnection connection, int type, int tdsType, int scale, int length, int jdbcType) {
        super(connection, type);
        this.tdsType = tdsType;
        this.scale = scale;
        this.jdbcType = jdbcType;
        data = new byte[length];
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            int length = tds.byteReader.readUnsignedByte();
            if (length == 0) {
                isNullValue = true;
            } else {
                readVariantData(tds, length);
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

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        try {
            if (length > data.length) {
                // Grows only: e.g. a 5-byte array receiving 7 bytes is replaced by a 7-byte array.
                data = new byte[length];
            }
            tds.byteReader.readBytes(data, 0, length);
            dataLength = length;
            isNullValue = false;
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        isNullValue = null == buffer || buffer.length == 0;
        if (!isNullValue) {
            // Cloned, so the caller's array stays separate from this value.
            data = buffer.clone();
            dataLength = buffer.length;
        }
    }

    @Override
    public DateTimeValue getDateTime() {
        return isNull() ? null : DateTimeValue.fromTemporalBytes(data, 0, dataLength, scale, tdsType, jdbcType);
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull() ? null : getDateTime().toObject();
    }
}
