package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.base.CharStreamCache;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Long national text value: the bytes follow a text pointer and timestamp, and are decoded into a
 * CharStreamCache or exposed as a reader.
 */
public class SQLServerDataNText extends SQLServerAbstractLongVarChar {

    public SQLServerDataNText(BaseConnection connection) {
        super(connection, 74);
    }

    //  This method populates the data value by reading it from the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;

            resetLong();
            short runningLength = byteReader.readUnsignedByte();
            if (runningLength == 0) {
                isNullValue = true;
            } else {
                isNullValue = false;

                // skip text/textptr length and timestamp info (8 bytes)
                byteReader.skipBytes(runningLength + 8);
                // Example: a pointer length byte of 16 skips 24 bytes, and then this 4-byte int
                // gives the data length in bytes, not characters.
                int dataLength = byteReader.readInt();

                // create the cache and add the initial page to the cache
                if (null == charStreamCache) {
                    int size = longDataCacheSize;
                    // A longDataCacheSize of -1 falls back to a cache of size 2048.
                    if (size == -1) {
                        size = 2048;
                    }
                    charStreamCache = new CharStreamCache(size, connection.getExceptions());
                } else {
                    // An existing cache is reopened and reused instead of reallocated.
                    charStreamCache.open();
                }
                hasStream = true;

                // First, fetch a scratch buffer for the conversion.
                byte[] aByteBuffer = tds.tdsConnection.getByteBuffer(16384);

                // Then, load the cache from the stream.
                charStreamCache.appendFromReader(byteReader, tds.tdsConnection.unicodeConverter, dataLength, aByteBuffer);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public BaseDataValue readLongData(final TdsTokenStream tds,
        final int streamtype) throws SQLException {
        BaseDataValue returnVal;

        // Stream type 20 loads the value into this object's cache. Any other type returns a new
        // character value with a reader, and this object is left untouched.
        if (streamtype == 20) {
            readValue(tds);
            returnVal = this;
        } else {
            try {
                final SQLServerByteOrderedDataReader byteReader = tds.byteReader;
                returnVal = connection.dataValueFactory.createCharValue();

                // Read the text pointer length
                final short textPtrLength = byteReader.readUnsignedByte();
                if (0 == textPtrLength) {
                    // No data
                    returnVal.setNull();
                } else {
                    // Skip the text pointer and the timestamp.
                    byteReader.skipBytes(textPtrLength + 8);

                    // Primary int == length in bytes of the data that follows primaryLength.
                    final int primaryLength = byteReader.readInt();
                    // Set before readCharacterStream so the reader decodes with the Unicode converter.
                    byteReader.converter = tds.tdsConnection.unicodeConverter;
                    returnVal.setCharacterStream(byteReader.readCharacterStream(primaryLength, false));
                }
            } catch (TdsException ex) {
                throw connection.getExceptions().toSQLException(ex);
            }
        }

        return returnVal;
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;

            short runningLength = byteReader.readUnsignedByte();

            // A zero length byte means NULL, and nothing else follows it.
            if (runningLength != 0) {
                // skip over the TEXTPTR and TIMESTAMP.  We don't use them.
                byteReader.skipBytes(runningLength + 8);

                // skip over the data itself
                int dataLength = byteReader.readInt(); // skip over the text data.
                byteReader.skipBytes(dataLength);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

}
