/*
 * Reads text columns whose bytes are in a code page. The layout is a text-pointer length, the
 * pointer, an 8-byte timestamp, a 4-byte data length, and then that many bytes, decoded with
 * charConverter. readValue loads them into the inherited character cache. readLongData either does
 * the same or returns a separate character value holding a stream, and skipValue passes over the
 * whole value.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Long text value: read like ntext (text pointer, timestamp, 4-byte length, data), with the bytes
 * decoded by the column's code-page converter.
 */
public class SQLServerDataText extends SQLServerAbstractLongVarChar {

    /**
     * Converter for this column's code page, used in place of the connection's Unicode converter.
     */
    private final CharacterConverter charConverter;

    public SQLServerDataText(BaseConnection connection, CharacterConverter charConverter) {
        super(connection, 73);
        this.charConverter = charConverter;
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;
            // Resets the inherited long-value state before each read, whether the new value is
            // NULL or not.
            resetLong();
            short runningLength = byteReader.readUnsignedByte();
            if (runningLength == 0) {
                isNullValue = true;
            } else {
                isNullValue = false;
                // the text pointer and the 8-byte timestamp are not used
                byteReader.skipBytes(runningLength + 8);
                // Byte count of the text that follows, handed to the cache as the amount to
                // decode.
                int dataLength = byteReader.readInt();
                initCharCache();
                // Decodes through a 16384-byte buffer obtained from the connection.
                charStreamCache.appendFromReader(byteReader, charConverter, dataLength,
                        tds.tdsConnection.getByteBuffer(16384));
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public BaseDataValue readLongData(final TdsTokenStream tds, final int streamtype) throws SQLException {
        // Stream type 20 loads the value into this object's cache; any other type returns a new
        // character value with a reader.
        if (streamtype == 20) {
            readValue(tds);
            return this;
        }
        try {
            final SQLServerByteOrderedDataReader byteReader = tds.byteReader;
            BaseDataValue returnVal = connection.dataValueFactory.createCharValue();
            final short textPtrLength = byteReader.readUnsignedByte();
            if (0 == textPtrLength) {
                // A text-pointer length of 0 means NULL, as in readValue.
                returnVal.setNull();
            } else {
                byteReader.skipBytes(textPtrLength + 8);
                final int primaryLength = byteReader.readInt();
                // The reader's converter is switched to the column's code page for this stream,
                // then set back to the connection's Unicode converter, so later values read
                // through the same reader decode as Unicode.
                byteReader.converter = charConverter;
                returnVal.setCharacterStream(byteReader.readCharacterStream(primaryLength, false));
                byteReader.converter = tds.tdsConnection.unicodeConverter;
            }
            return returnVal;
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;
            short runningLength = byteReader.readUnsignedByte();
            if (runningLength != 0) {
                byteReader.skipBytes(runningLength + 8);
                // Also skips the length-prefixed data: e.g. with a pointer length of 16, it passes
                // 16 + 8 bytes, then the length int, then that many bytes.
                byteReader.skipBytes(byteReader.readInt());
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }
}
