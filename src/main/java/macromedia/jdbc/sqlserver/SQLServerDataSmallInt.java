/*
 * Holds a non-nullable smallint in iValue. readValue reads two bytes, skipValue skips the same two
 * bytes, and setValueFromBytes decodes a byte array into the same field. isNull always answers
 * false.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataInteger;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Non-nullable smallint: two bytes, little-endian.
 */
public final class SQLServerDataSmallInt extends BaseDataInteger implements SQLServerData {

    public SQLServerDataSmallInt(BaseConnection connection) {
        // Internal type 57 marks the non-nullable form; the nullable class uses 58.
        super(connection, 57);
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            // Overwrites iValue; no null flag is kept, since isNull is fixed at false.
            iValue = tds.byteReader.readShort();
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            // Two bytes, the fixed width readValue consumes, so skipping and reading leave the
            // stream at the same place.
            tds.byteReader.skipBytes(2);
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    /**
     * The length argument is ignored; the value is always read as 2 byte(s).
     */
    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        readValue(tds);
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        // Reads from the start of buffer with no null or length check.
        iValue = bytesToShort(buffer);
    }
}
