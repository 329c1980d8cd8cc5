/*
 * Reads a bigint column that may be NULL. readValue consumes a length byte and then, unless that
 * byte is 0, eight bytes. It sets isNullValue and lValue together, so the getObject inherited from
 * the parent returns either null or the boxed long.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Nullable bigint: a length byte (0 = NULL, else 8) and eight bytes.
 */
public final class SQLServerDataBigIntNullable extends SQLServerDataBigInt {

    public SQLServerDataBigIntNullable(BaseConnection connection) {
        super(connection, 60);
    }

    @Override
    public boolean isNull() {
        return isNullValue;
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;
            // Only zero is tested; any nonzero length byte leads to an 8-byte read.
            if (byteReader.readUnsignedByte() == 0) {
                isNullValue = true;
                // Zeroing keeps the value of an earlier read out of lValue when the new value is
                // NULL.
                lValue = 0;
            } else {
                isNullValue = false;
                lValue = byteReader.readLong();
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
                // Skips exactly as many bytes as the length byte names, e.g. 8 for a value and
                // none for NULL.
                byteReader.skipBytes(runningLength);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        // Variant data is refused for this class; the call always fails with SQLSTATE HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        // A null or empty buffer means NULL, and lValue is then set to 0.
        isNullValue = null == buffer || buffer.length == 0;
        lValue = isNullValue ? 0 : bytesToLong(buffer);
    }
}
