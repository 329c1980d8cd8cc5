/*
 * Reads a variable-length Unicode character column into the inherited charBuffer. dataLength is
 * set to the number of characters decoded, and no padding is added. On the stream, a two-byte
 * unsigned byte count comes first, and 65535 marks NULL. readVariantData takes the count from its
 * caller, and setValueFromBytes treats a null array as NULL. Each non-NULL path decodes with the
 * connection's Unicode converter before storing the result.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataChar;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

public class SQLServerDataNVarChar extends BaseDataChar implements SQLServerData {

    public SQLServerDataNVarChar(BaseConnection connection, int maxLen) {

        super(connection, 69, maxLen);

    }

    //  This method populates the data value by reading it from the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;

            // The prefix counts bytes, not characters; readChars turns it into a character count,
            // and that becomes dataLength.
            int runningLength = byteReader.readUnsignedShort();
            if (runningLength == 65535) {
                // On NULL, charBuffer and dataLength keep the previous value's contents, and only
                // isNullValue marks the value as absent.
                isNullValue = true;
            } else {
                // Set before readChars so the bytes are decoded with the connection's Unicode converter.
                byteReader.converter = tds.tdsConnection.unicodeConverter;
                dataLength = byteReader.readChars(runningLength, charBuffer);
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
                // The 65535 sentinel has no payload, so in that case only the two length bytes are
                // consumed.
                byteReader.skipBytes(runningLength);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        try {
            // The converter is assigned here too, because this path skips readValue and must not
            // rely on whichever converter the reader used last.
            tds.byteReader.converter = tds.tdsConnection.unicodeConverter;
            dataLength = tds.byteReader.readChars(length, charBuffer);
            isNullValue = false;
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        try {
            // Only null means NULL; an empty array goes through the converter like any other
            // input.
            if (null == buffer) {
                isNullValue = true;
            } else {

                // Convert the bytes to characters.
                dataLength = tds.tdsConnection.unicodeConverter.toChars(buffer, 0, buffer.length, charBuffer, 0);
                isNullValue = false;
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

}
