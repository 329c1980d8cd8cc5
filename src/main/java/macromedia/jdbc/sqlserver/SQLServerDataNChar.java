/*
 * Reads a fixed-width Unicode character column into the inherited charBuffer. Each non-NULL value
 * is padded with spaces up to fixedLength characters. On the stream, a two-byte unsigned length
 * comes first, and 65535 marks NULL. For variant data the caller supplies the length, and in
 * setValueFromBytes a null array marks NULL. All three non-NULL paths decode with the connection's
 * Unicode converter and then run the same padding loop, so a change to one should be made in the
 * others too.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataChar;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

public class SQLServerDataNChar extends BaseDataChar implements SQLServerData {

    /**
     * Column width in characters, taken from maxLen; padding fills charBuffer up to this count.
     */
    final int fixedLength;

    public SQLServerDataNChar(BaseConnection connection, int maxLen) {
        super(connection, 70, maxLen);
        fixedLength = maxLen;
    }

    //  This method populates the data value by reading it from the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;
            // This is a byte count passed to readChars, which returns the number of characters it
            // decoded.
            int runningLength = byteReader.readUnsignedShort();

            if (runningLength == 65535) {
                isNullValue = true;
            } else {
                // Set before readChars so the bytes are decoded with the connection's Unicode converter.
                byteReader.converter = tds.tdsConnection.unicodeConverter;

                int i = byteReader.readChars(runningLength, charBuffer);

                // Fill the rest of the NCHAR with spaces, if necessary.
                while (i < fixedLength) {
                    charBuffer[i++] = ' ';
                }
                // For example, with maxLen 5 and a payload that decodes to 2 characters, i is 2,
                // three spaces are added, and dataLength becomes 5.
                dataLength = i;
                isNullValue = false;
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;

            int runningLength = byteReader.readUnsignedShort();
            if (runningLength != 65535) {
                // Only the length prefix and the payload are consumed; no padding applies, because
                // nothing is stored.
                byteReader.skipBytes(runningLength);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;
            // The converter has to be set here as well, because this path does not go through
            // readValue; the length comes from the caller and is not read from the stream.
            byteReader.converter = tds.tdsConnection.unicodeConverter;

            int i = byteReader.readChars(length, charBuffer);

            while (i < fixedLength) {
                charBuffer[i++] = ' ';
            }
            dataLength = i;
            isNullValue = false;
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        try {
            // Only a null array means NULL; an empty array is decoded and padded like any other
            // input.
            if (null == buffer) {
                isNullValue = true;
            } else {

                // Convert the bytes to characters.
                int i = tds.tdsConnection.unicodeConverter.toChars(buffer, 0, buffer.length, charBuffer, 0);

                // Fill the rest of the NCHAR with spaces, if necessary.
                while (i < fixedLength) {
                    charBuffer[i++] = ' ';
                }
                dataLength = i;
                isNullValue = false;
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }
}
