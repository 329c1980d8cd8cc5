/*
 * Holds a non-nullable smallmoney value as four raw bytes in the data buffer inherited from the
 * money base class. Every loading path copies exactly four bytes, and no decoding happens in this
 * class.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Non-nullable smallmoney: four bytes, the amount times 10^4.
 */
public class SQLServerDataSmallMoney extends SQLServerDataAbstractMoney implements SQLServerData {

    public SQLServerDataSmallMoney(BaseConnection connection) {
        super(connection, 65);
        // Fixed at 4, because every load here fills only the first four bytes of data.
        dataLength = 4;
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            // Reads into the start of data on each call, replacing the previous value.
            tds.byteReader.readBytes(data, 0, 4);
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            tds.byteReader.skipBytes(4);
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        // The length argument is ignored; four bytes are always read.
        readValue(tds);
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        // Copies only the first four bytes; any further bytes in buffer are ignored.
        System.arraycopy(buffer, 0, data, 0, 4);
    }
}
