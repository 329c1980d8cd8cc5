/*
 * Holds a non-nullable 4-byte integer column. readValue reads an int from the TDS stream into the
 * inherited iValue, skipValue moves past the same fixed width, and setValueFromBytes decodes the
 * value from a byte array. There is no length prefix, so isNull returns false and readVariantData
 * hands off to readValue.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataInteger;
import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

public final class SQLServerDataInteger extends BaseDataInteger implements SQLServerData {

    public SQLServerDataInteger(BaseConnection connection) {
        super(connection, 51);
    }

    @Override
    public int getInt(BaseExceptions exceptions) throws SQLException {
        return iValue;
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            iValue = tds.byteReader.readInt();
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            // This width must match what readValue reads, or the reader would fall out of step
            // with the next column.
            tds.byteReader.skipBytes(4);
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        readValue(tds);
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        iValue = bytesToInt(buffer);
    }

}
