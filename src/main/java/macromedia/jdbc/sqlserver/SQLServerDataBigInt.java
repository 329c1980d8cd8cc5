/*
 * Holds a non-nullable bigint column value as a long. readValue fills lValue from the TDS stream,
 * skipValue passes over the same eight bytes without decoding them, and getObject boxes the value.
 * The nullable subclass reuses lValue and getObject and adds a length byte in front.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Non-nullable bigint: eight bytes, little-endian.
 */
public class SQLServerDataBigInt extends BaseDataValue implements SQLServerData {

    /**
     * Decoded value; the nullable subclass sets it to 0 for NULL.
     */
    protected long lValue;

    public SQLServerDataBigInt(BaseConnection connection) {
        // Internal type 59 marks the non-nullable form; the nullable subclass passes 60 through
        // the package constructor instead.
        this(connection, 59);
    }

    SQLServerDataBigInt(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public Object getObject() throws SQLException {
        // The isNull call lets the nullable subclass share this method; for this class it is
        // always false.
        return isNull() ? null : Long.valueOf(lValue);
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            lValue = tds.byteReader.readLong();
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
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

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        lValue = bytesToLong(buffer);
    }
}
