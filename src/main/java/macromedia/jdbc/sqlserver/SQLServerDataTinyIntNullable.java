/*
 * Holds a nullable tinyint. readValue consumes a length byte and, unless it is 0, one unsigned
 * byte, keeping isNullValue and iValue in step and storing 0 for NULL. skipValue skips what the
 * length byte names, and variant data is refused. The nullable bit type extends this class with
 * its own internal type.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataInteger;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Nullable tinyint: a length byte (0 = NULL, else 1) and one unsigned byte.
 */
public class SQLServerDataTinyIntNullable extends BaseDataInteger implements SQLServerData {

    public SQLServerDataTinyIntNullable(BaseConnection connection) {
        // Internal type 56 marks the nullable tinyint.
        this(connection, 56);
    }

    protected SQLServerDataTinyIntNullable(BaseConnection connection, int type) {
        // Lets the nullable bit subclass pass 72.
        super(connection, type);
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;
            // A length byte of 0 means NULL.
            if (byteReader.readUnsignedByte() == 0) {
                isNullValue = true;
                // Cleared so a NULL never carries the previous row's number.
                iValue = 0;
            } else {
                isNullValue = false;
                // Read unsigned, so the stored value is between 0 and 255.
                iValue = byteReader.readUnsignedByte();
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
            if (runningLength != 0) {
                // E.g. a length byte of 1 skips one byte, and 0 skips nothing.
                byteReader.skipBytes(runningLength);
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

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        // A null or empty buffer means NULL.
        isNullValue = null == buffer || buffer.length == 0;
        // Masked to stay unsigned, e.g. a byte of 0xFF gives 255.
        iValue = isNullValue ? 0 : buffer[0] & 0xFF;
    }
}
