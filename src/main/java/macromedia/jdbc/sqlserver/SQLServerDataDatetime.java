/*
 * Holds datetime and smalldatetime column values as raw bytes and decodes them only in
 * getDateTime. dataLength, set by the constructor or by the last read, chooses the layout: 8 bytes
 * for datetime and 4 for smalldatetime. readValue delegates to readVariantData with the current
 * dataLength. The nullable subclass reuses readVariantData after reading its own length byte.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.base.DateTimeValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Non-nullable datetime: days since 1900-01-01 (4 bytes) and 1/300 seconds since midnight
 * (4 bytes). With dataLength 4 the bytes are a smalldatetime: days and minutes, 2 bytes each.
 */
public class SQLServerDataDatetime extends BaseDataValue implements SQLServerData {

    /**
     * Eight bytes, the size of the datetime layout and the largest length this class reads.
     */
    protected final byte[] data = new byte[8];

    /**
     * Byte count of the current value, 8 or 4; it decides which layout getDateTime decodes.
     */
    protected int dataLength;

    public SQLServerDataDatetime(BaseConnection connection) {
        this(connection, 152, 8);
    }

    SQLServerDataDatetime(BaseConnection connection, int type, int length) {
        super(connection, type);
        dataLength = length;
        // Set explicitly so a non-nullable value never reports NULL.
        isNullValue = false;
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        readVariantData(tds, dataLength);
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            tds.byteReader.skipBytes(dataLength);
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        try {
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
            // Copies the caller's bytes, so later changes to buffer don't alter this value.
            System.arraycopy(buffer, 0, data, 0, buffer.length);
            dataLength = buffer.length;
        }
    }

    @Override
    public DateTimeValue getDateTime() {
        if (isNull()) {
            return null;
        }
        // Four bytes mean smalldatetime: two unsigned shorts at offsets 0 and 2, days first, then
        // minutes.
        if (dataLength == 4) {
            return DateTimeValue.fromSmallDatetime(getUnsignedShort(data, 0), getUnsignedShort(data, 2));
        }
        // The mask turns the second int into an unsigned count, e.g. an int of -1 becomes
        // 4294967295.
        return DateTimeValue.fromDatetime(bytesToInt(data), getIntAt(data, 4) & 0xFFFFFFFFL);
    }

    @Override
    public Object getObject() throws SQLException {
        // getDateTime cannot return null here, because isNull was checked first.
        return isNull() ? null : getDateTime().toTimestamp();
    }
}
