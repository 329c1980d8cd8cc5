/*
 * Holds a variable-length binary column value whose bytes arrive after a two-byte unsigned length.
 * readValue and readVariantData copy the bytes into data and set dataLength, and skipValue
 * consumes them without storing anything. setValueFromBytes fills the same state from a caller's
 * array, growing data when needed.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataVarBinary;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

public class SQLServerDataVarBinary extends BaseDataVarBinary implements SQLServerData {
    public SQLServerDataVarBinary(final BaseConnection connection, final int maxLength) {
        super(connection, 164, maxLength);
    }
    
    @Override
    public void readValue(final TdsTokenStream stream) throws SQLException {
        try {
            final SQLServerByteOrderedDataReader byteReader = stream.byteReader;
            // The prefix is an unsigned 16-bit count, so a non-NULL value has 0 to 65534 bytes.
            final int length = byteReader.readUnsignedShort();
            // a length of 0xFFFF marks a NULL value
            if (length == 65535) {
                this.isNullValue = true;
            }
            else {
                // A length of 0 is not NULL: it leaves dataLength at 0 with isNullValue false.
                byteReader.readBytes(this.data, 0, length);
                this.dataLength = length;
                this.isNullValue = false;
            }
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void skipValue(final TdsTokenStream stream) throws SQLException {
        try {
            final SQLServerByteOrderedDataReader byteReader = stream.byteReader;
            final int length = byteReader.readUnsignedShort();
            // A NULL value has no payload, so only the two length bytes are consumed.
            if (length != 65535) {
                byteReader.skipBytes(length);
            }
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void readVariantData(final TdsTokenStream stream, final int length) throws SQLException {
        try {
            // The variant header already supplied length, so no prefix is read here.
            stream.byteReader.readBytes(this.data, 0, length);
            this.dataLength = length;
            this.isNullValue = false;
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void setValueFromBytes(final TdsTokenStream tdsTokenStream, final byte[] buffer) throws SQLException {
        if (null == buffer) {
            this.isNullValue = true;
        }
        else {
            final int length = buffer.length;
            // data grows to fit a larger buffer but never shrinks, e.g. a 10-byte data given a
            // 30-byte buffer becomes a new 30-byte array; dataLength marks the part in use.
            if (length > this.data.length) {
                this.data = new byte[length];
            }
            System.arraycopy(buffer, 0, this.data, 0, length);
            this.dataLength = length;
            this.isNullValue = false;
        }
    }
}
