/*
 * Reads a nullable floating-point column value, either from the TDS stream or from a raw byte
 * array. The value is kept as a double in the inherited fValue, and isNullValue marks SQL NULL. A
 * one-byte length comes before each value: 0 means NULL, 4 means a float that is widened to
 * double, and any other length is read as an 8-byte double. readValue, skipValue and
 * setValueFromBytes all branch on this length, and readVariantData always throws.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataDouble;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

public class SQLServerDataFloatNullable extends BaseDataDouble implements SQLServerData {

    public SQLServerDataFloatNullable(BaseConnection connection) {
        super(connection, 64);
    }

    //  This method populates the data value by reading it from the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            short runningLength = tds.byteReader.readUnsignedByte();

            // A zero length is NULL, and fValue is also reset to 0, so a later read returns 0
            // rather than the previous row's number.
            if (runningLength == 0) {
                isNullValue = true;
                fValue = 0;
            } else {
                isNullValue = false;
                // A 4-byte payload holds a float, and storing it in the double field widens it;
                // for example, 0.1f becomes 0.10000000149011612, not 0.1.
                if (runningLength == 4) {
                    fValue = tds.byteReader.readFloat();
                } else {
                    fValue = tds.byteReader.readDouble();
                }
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;

            short runningLength = byteReader.readUnsignedByte();
            // This consumes the length byte plus runningLength bytes, which leaves the reader at
            // the next column; for NULL only the length byte is consumed.
            if (runningLength != 0) {
                byteReader.skipBytes(runningLength);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        if (null == buffer || buffer.length == 0) {
            isNullValue = true;
            fValue = 0;
        } else {
            isNullValue = false;
            // The buffer length plays the part of the length byte on the stream: 4 bytes are
            // decoded as float bits, and any other length as 8-byte double bits.
            if (buffer.length == 4) {
                int intValue = bytesToInt(buffer);
                fValue = Float.intBitsToFloat(intValue);
            } else {
                long longValue = bytesToLong(buffer);
                fValue = Double.longBitsToDouble(longValue);
            }
        }
    }
}
