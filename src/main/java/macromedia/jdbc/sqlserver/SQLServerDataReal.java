package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataReal;
import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Non-nullable 4-byte float: read with no length prefix and never NULL.
 */
public class SQLServerDataReal extends BaseDataReal implements SQLServerData {

    public SQLServerDataReal(BaseConnection connection) {
        super(connection, 61);
    }

    //  This method populates the data value by reading it from the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            fValue = tds.byteReader.readFloat();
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
            // Must match the 4 bytes readValue consumes, or every following column is read out of
            // step.
            tds.byteReader.skipBytes(4);
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    /**
     * The length argument is ignored; the value is always read as 4 bytes.
     */
    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        readValue(tds);
    }

    //  getFloat()
    // 
    //  Description:
    //  Returns the Java float value of this SQL value.
    //  The destination JDBC type is FLOAT, so we simply return the internal
    //  Java float that we keep for this SQL value.
    @Override
    public float getFloat(BaseExceptions exceptions) throws SQLException {
        return fValue;
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        // The bits are reinterpreted, not converted numerically: bits 0x3F800000 give 1.0f.
        int intValue = bytesToInt(buffer);
        fValue = Float.intBitsToFloat(intValue);
    }

}
