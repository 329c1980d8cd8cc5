package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataInteger;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Nullable integer: a one-byte length precedes the value. 0 means NULL, 1 and 2 give narrow
 * values, and any other length is read as 4 bytes.
 */
public final class SQLServerDataIntegerNullable extends BaseDataInteger implements SQLServerData {

    public SQLServerDataIntegerNullable(BaseConnection connection) {
        super(connection, 52);
    }

    //  This method populates the data value by reading it from the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;

            // The value is stored as a single byte length followed by the data.
            // NULL values have a length of 0x0 and no data following that length.
            short runningLength = byteReader.readUnsignedByte();

            if (runningLength == 0) {
                isNullValue = true;
                // Zeroed so a NULL row does not carry the previous row's value.
                iValue = 0;
            } else {
                isNullValue = false;

                // Note that 1-byte and 2-byte integers can be converted to 4-byte integers safely and with no loss.
                if (runningLength == 1) {
                    // The 1-byte width is unsigned: byte 0xFF gives 255. The 2-byte width is
                    // signed, as in setValueFromBytes: 0xFFFF gives -1.
                    iValue = byteReader.readUnsignedByte();
                } else if (runningLength == 2) {
                    iValue = byteReader.readShort();
                } else {
                    iValue = byteReader.readInt();
                }
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    /**
     * This class does not support variant data; the call always fails with SQLSTATE HY000.
     */
    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    //  This method skips the data value in the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;

            short runningLength = byteReader.readUnsignedByte();
            if (runningLength != 0) {
                // Skips the declared length, so every width stays in step.
                byteReader.skipBytes(runningLength);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        if (null == buffer || buffer.length == 0) {
            isNullValue = true;
            iValue = 0;
        } else {
            isNullValue = false;
            // The buffer length picks the width in the same way as the length byte in readValue; a
            // null or empty buffer means NULL.
            if (buffer.length == 1) {
                iValue = bytesToByte(buffer);
            } else if (buffer.length == 2) {
                iValue = bytesToShort(buffer);
            } else {
                iValue = bytesToInt(buffer);
            }
        }
    }
}
