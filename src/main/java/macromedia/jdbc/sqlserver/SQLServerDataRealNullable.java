package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataReal;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Nullable 4-byte float: a one-byte length precedes the value, and 0 means NULL.
 */
public class SQLServerDataRealNullable extends BaseDataReal implements SQLServerData {

    public SQLServerDataRealNullable(BaseConnection connection) {
        super(connection, 62);
    }

    //  This method populates the data value by reading it from the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            // A zero length marks a NULL value.
            short runningLength = tds.byteReader.readUnsignedByte();

            if (runningLength == 0) {
                isNullValue = true;
                // Zeroed so a NULL row does not report the previous row's number.
                fValue = 0;
            } else {
                isNullValue = false;
                // Any non-zero length byte leads to a 4-byte float read.
                fValue = tds.byteReader.readFloat();
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        // This class does not support variant data; the call always fails with SQLSTATE HY000.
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
                byteReader.skipBytes(runningLength);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        // A null or empty buffer means NULL; otherwise the first bytes are reinterpreted as float
        // bits.
        if (null == buffer || buffer.length == 0) {
            isNullValue = true;
            fValue = 0;
        } else {
            isNullValue = false;
            int intValue = bytesToInt(buffer);
            fValue = Float.intBitsToFloat(intValue);
        }
    }

}
