package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataDouble;
import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Non-nullable double value: always 8 bytes on the stream, with no length prefix and no NULL
 * marker.
 */
public class SQLServerDataFloat extends BaseDataDouble implements SQLServerData {

    public SQLServerDataFloat(BaseConnection connection) {
        super(connection, 63);
    }

    //  This method populates the data value by reading it from the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            fValue = tds.byteReader.readDouble();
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
            // Must match the 8 bytes readValue consumes, or every following column is read out of
            // step.
            tds.byteReader.skipBytes(8);
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    /**
     * The length argument is ignored; the value is always read as 8 bytes.
     */
    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        readValue(tds);
    }

    //  This method is used to determine whether the value is SQL null.
    @Override
    public boolean isNull() {
        return false;
    }

    // 
    //  double
    //  getDouble()
    //  Description:
    //  Returns the Java double value of this SQL value. The destination
    //  JDBC type is DOUBLE, so we simply return the internal Java double
    //  that we keep for this SQL value.
    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException {
        return fValue;
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        // The bits are reinterpreted, not converted numerically: bits 0x3FF0000000000000 give 1.0.
        long longValue = bytesToLong(buffer);
        fValue = Double.longBitsToDouble(longValue);
    }

}
