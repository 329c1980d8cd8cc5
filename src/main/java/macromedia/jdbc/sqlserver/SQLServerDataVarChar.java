package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseColumnDescriptor;
import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataChar;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Variable-length character value, decoded with a per-column converter.
 */
public class SQLServerDataVarChar extends BaseDataChar implements SQLServerData {
    CharacterConverter charConverter;
    
    SQLServerDataVarChar(final BaseConnection baseConnection, final BaseColumnDescriptor descriptor) {
        super(baseConnection, 53, descriptor.getLength());
        // The converter is chosen by the column descriptor for this connection's conversion
        // context.
        this.charConverter = descriptor.getConverter(baseConnection.getConversionContext());
    }
    
    public SQLServerDataVarChar(final BaseConnection baseConnection, final int n, final CharacterConverter charConverter) {
        super(baseConnection, 53, n);
        this.charConverter = charConverter;
    }
    
    @Override
    public void readValue(final TdsTokenStream stream) throws SQLException {
        try {
            final SQLServerByteOrderedDataReader reader = stream.byteReader;
            // The prefix counts bytes; readChars returns the number of characters decoded, which
            // differs for multi-byte encodings.
            final int n = reader.readUnsignedShort();
            if (n == 65535) {
                this.isNullValue = true;
            }
            else {
                // decode with this column's converter, then restore the stream default
                reader.converter = this.charConverter;
                this.dataLength = reader.readChars(n, this.charBuffer);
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
            final int n = byteReader.readUnsignedShort();
            // Skips the raw bytes without decoding them.
            if (n != 65535) {
                byteReader.skipBytes(n);
            }
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void readVariantData(final TdsTokenStream tdsTokenStream, final int n) throws SQLException {
        try {
            final SQLServerByteOrderedDataReader byteReader = tdsTokenStream.byteReader;
            // n is a byte count from the caller; the converter is swapped and restored as in
            // readValue.
            byteReader.converter = this.charConverter;
            this.dataLength = byteReader.readChars(n, this.charBuffer);
            byteReader.converter = tdsTokenStream.tdsConnection.unicodeConverter;
            this.isNullValue = false;
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void setValueFromBytes(final TdsTokenStream tdsTokenStream, final byte[] array) throws SQLException {
        try {
            if (null == array) {
                this.isNullValue = true;
            }
            else {
                // dataLength becomes the number of characters produced, not array.length.
                this.dataLength = this.charConverter.toChars(array, 0, array.length, this.charBuffer, 0);
                this.isNullValue = false;
            }
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
}
