/*
 * Holds a non-nullable tinyint in iValue as an unsigned number from 0 to 255, read, skipped or
 * copied as exactly one byte; isNull is always false. The bit type extends this class through the
 * protected constructor and only changes getObject.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataInteger;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Non-nullable tinyint: one unsigned byte, 0 to 255.
 */
public class SQLServerDataTinyInt extends BaseDataInteger implements SQLServerData {

    public SQLServerDataTinyInt(BaseConnection connection) {
        // Internal type 55 marks the tinyint form.
        this(connection, 55);
    }

    /**
     * Lets subclasses, such as the bit type with 71, supply their own internal type.
     */
    protected SQLServerDataTinyInt(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            iValue = tds.byteReader.readUnsignedByte();
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            tds.byteReader.skipBytes(1);
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    /**
     * The length argument is ignored; the value is always read as 1 byte(s).
     */
    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        readValue(tds);
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        // Masking keeps the byte unsigned, e.g. (byte) -1 becomes 255 rather than -1.
        iValue = buffer[0] & 0xFF;
    }
}
