package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataLongBinary;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.ByteCache;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Long binary value: the bytes follow a text pointer and timestamp, and are loaded into a
 * ByteCache or exposed as a stream by readLongData.
 */
public class SQLServerDataImage extends BaseDataLongBinary implements SQLServerData, SQLServerLongData {

    public SQLServerDataImage(BaseConnection connection) {
        super(connection, 75);
    }

    //  This method populates the data value by reading it from the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;

            // Drop the cache if it is being reused and was not closed.
            if (cacheExposed == true) {
                if (longBinaryCache != null) {
                    if (!longBinaryCache.released) {
                        longBinaryCache = null;
                    }
                }
            }
            // Cleared so the check above runs only once until cacheExposed is set again.
            cacheExposed = false;

            short runningLength = byteReader.readUnsignedByte();
            if (runningLength == 0) {
                isNullValue = true;
            } else {
                isNullValue = false;

                // skip text/textptr length and timestamp info (8 bytes)
                byteReader.skipBytes(runningLength + 8);
                // Example: a pointer length byte of 16 skips 24 bytes, and then this 4-byte int
                // gives the data length.
                int dataLength = byteReader.readInt(); // length of the long binary data.

                if (null == longBinaryCache) {
                    // A longDataCacheSize of -1 falls back to a cache of size 2048.
                    int size = longDataCacheSize;
                    if (size == -1) {
                        size = 2048;
                    }
                    longBinaryCache = new ByteCache(size);
                } else {
                    // An existing cache is reset and reused instead of reallocated.
                    longBinaryCache.reset(2);
                }
                // Loads dataLength bytes from the stream, starting at offset 0 of the cache.
                longBinaryCache.writeFromReader(0L, byteReader, dataLength);
            }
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
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;

            short runningLength = byteReader.readUnsignedByte();
            // The length byte must be read even when skipping; zero means NULL and nothing else
            // follows it.
            if (runningLength != 0) {
                // skip over the TEXTPTR and TIMESTAMP.  We don't use them.
                byteReader.skipBytes(runningLength + 8);

                // skip over the data itself
                int dataLength = byteReader.readInt(); // skip over the text data
                byteReader.skipBytes(dataLength);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");

    }

    //  Reads the binary data from the TDS stream, either into this object
    //  or into a new value holding a stream over the data.
    @Override
    public BaseDataValue readLongData(final TdsTokenStream tds, final int streamtype) throws SQLException {
        BaseDataValue returnVal;

        // Stream type 19 loads the value into this object's cache. Any other type returns a new
        // value wrapping a stream over the data, and this object is left untouched.
        if (streamtype == 19) {
            readValue(tds);
            returnVal = this;
        } else {
            try {
                final SQLServerByteOrderedDataReader byteReader = tds.byteReader;

                returnVal = connection.dataValueFactory.createDataValue();

                // Read the text pointer length
                final short textPtrLength = byteReader.readUnsignedByte();
                if (0 == textPtrLength) {
                    // No data
                    returnVal.setNull();
                } else {
                    // Skip the text pointer and the timestamp.
                    byteReader.skipBytes(textPtrLength + 8);

                    // Primary int == length of the data.
                    final int dataLength = byteReader.readInt();

                    // Represents the actual binary data.
                    returnVal.setBinaryStream(byteReader.readBinaryStream(dataLength, false));
                }
            } catch (TdsException ex) {
                throw connection.getExceptions().toSQLException(ex);
            }
        }

        return returnVal;
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        // Image values come only from the TDS stream; building one from a byte buffer is always
        // rejected.
        throw SQLServerAbstractLongVarChar.unsupportedException(tds);
    }

    @Override
    public BaseDataValue getLongValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        throw SQLServerAbstractLongVarChar.unsupportedException(tds);
    }
}
