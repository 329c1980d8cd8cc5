/*
 * Holds a variable-length character column value whose bytes are decoded into charBuffer with the
 * column's own CharacterConverter. readValue and readVariantData point the shared byte reader at
 * that converter for one readChars call. They then set it back to the connection's Unicode
 * converter for whatever is read next. skipValue moves past the bytes without decoding, and
 * setValueFromBytes decodes an in-memory array with the same converter.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseColumnDescriptor;
import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataChar;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.TdsException;

public class SQLServerDataVarChar extends BaseDataChar implements SQLServerData {
    /**
     * Converter for this column's encoding, set once by either constructor.
     */
    CharacterConverter charConverter;
    
    SQLServerDataVarChar(final BaseConnection baseConnection, final BaseColumnDescriptor descriptor) {
        // Both the length and the converter come from the column descriptor, the converter chosen
        // through the connection's conversion context.
        super(baseConnection, 53, descriptor.getLength());
        this.charConverter = descriptor.getConverter(baseConnection.getConversionContext());
    }
    
    public SQLServerDataVarChar(final BaseConnection baseConnection, final int length, final CharacterConverter charConverter) {
        super(baseConnection, 53, length);
        this.charConverter = charConverter;
    }
    
    @Override
    public void readValue(final TdsTokenStream stream) throws SQLException {
        try {
            final SQLServerByteOrderedDataReader reader = stream.byteReader;
            // Two-byte unsigned byte count; 65535 marks NULL, and no bytes follow it.
            final int length = reader.readUnsignedShort();
            if (length == 65535) {
                this.isNullValue = true;
            }
            else {
                // decode with this column's converter, then restore the stream default
                reader.converter = this.charConverter;
                // dataLength takes the char count that readChars returns, not the byte count read.
                this.dataLength = reader.readChars(length, this.charBuffer);
                reader.converter = stream.tdsConnection.unicodeConverter;
                this.isNullValue = false;
            }
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void skipValue(final TdsTokenStream tdsTokenStream) throws SQLException {
        try {
            final SQLServerByteOrderedDataReader byteReader = tdsTokenStream.byteReader;
            final int length = byteReader.readUnsignedShort();
            // Skipping needs no decoding, so the reader's converter is left alone.
            if (length != 65535) {
                byteReader.skipBytes(length);
            }
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void readVariantData(final TdsTokenStream tdsTokenStream, final int length) throws SQLException {
        try {
            final SQLServerByteOrderedDataReader byteReader = tdsTokenStream.byteReader;
            // length is a byte count from the caller; the converter is swapped and restored as in
            // readValue.
            byteReader.converter = this.charConverter;
            // As in readValue, the stored length is the number of chars produced.
            this.dataLength = byteReader.readChars(length, this.charBuffer);
            byteReader.converter = tdsTokenStream.tdsConnection.unicodeConverter;
            this.isNullValue = false;
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void setValueFromBytes(final TdsTokenStream tdsTokenStream, final byte[] buffer) throws SQLException {
        try {
            if (null == buffer) {
                this.isNullValue = true;
            }
            else {
                // dataLength becomes the number of characters produced, not buffer.length.
                this.dataLength = this.charConverter.toChars(buffer, 0, buffer.length, this.charBuffer, 0);
                this.isNullValue = false;
            }
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
}
