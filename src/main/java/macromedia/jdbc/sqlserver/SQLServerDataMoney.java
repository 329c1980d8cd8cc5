package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Non-nullable money value, kept as 8 raw bytes in data; it has no length prefix and no NULL
 * marker.
 */
public class SQLServerDataMoney extends SQLServerDataAbstractMoney implements SQLServerData {

    public SQLServerDataMoney(BaseConnection connection) {
        super(connection, 67);
    }

    //  This method populates the data value by reading it from the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            // Always exactly 8 bytes; skipValue must skip the same count.
            tds.byteReader.readBytes(data, 0, 8);
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    //  This method skips the data value in the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            tds.byteReader.skipBytes(8);
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        // The length argument is ignored; the value is always read as 8 bytes.
        readValue(tds);
    }

    //  This method is used to determine whether the value is SQL null.
    // 
    //  Returns:
    //  @return true if the value is SQL NULL and false otherwise.
    @Override
    public boolean isNull() {
        return false;
    }

    //  This method duplicates the current instance.
    // 
    //  Returns:
    //  @return the duplicated BaseDataValue object.
    @Override
    public BaseDataValue duplicate() throws SQLException {
        SQLServerDataMoney duplicate = new SQLServerDataMoney(connection);
        duplicate.dataLength = dataLength;
        System.arraycopy(data, 0, duplicate.data, 0, dataLength);
        return duplicate;
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        // The buffer must hold at least 8 bytes, or arraycopy throws IndexOutOfBoundsException;
        // any extra bytes are ignored.
        System.arraycopy(buffer, 0, data, 0, 8);
    }
}
