/*
 * Reads nullable datetime and smalldatetime columns. readValue takes a length byte and marks NULL
 * on 0. Otherwise it hands the length to the parent's readVariantData, which records it as
 * dataLength, so a 4-byte value is decoded as smalldatetime.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Nullable datetime: a length byte (0 = NULL, 8 datetime, 4 smalldatetime) and the value.
 */
public class SQLServerDataDatetimeNullable extends SQLServerDataDatetime {

    public SQLServerDataDatetimeNullable(BaseConnection connection) {
        super(connection, 158, 8);
    }

    /**
     * Used by the nullable smalldatetime subclass with type 165 and length 4.
     */
    SQLServerDataDatetimeNullable(BaseConnection connection, int type, int length) {
        super(connection, type, length);
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            short runningLength = tds.byteReader.readUnsignedByte();
            if (runningLength == 0) {
                isNullValue = true;
            } else {
                // Calls the parent's method directly, because this class's own readVariantData
                // always throws.
                super.readVariantData(tds, runningLength);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            // A length byte of 0 skips nothing.
            tds.byteReader.skipBytes(tds.byteReader.readUnsignedByte());
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }
}
