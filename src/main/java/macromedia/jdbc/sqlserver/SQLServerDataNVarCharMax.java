package macromedia.jdbc.sqlserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Max-length national character value, decoded through a Reader built by the connection's
 * converter.
 */
public class SQLServerDataNVarCharMax extends SQLServerAbstractLongVarChar {

    public SQLServerDataNVarCharMax(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    protected void readLongFromStream(final TdsTokenStream tds, final byte[] buffer, final boolean bufferStream) throws SQLException {
        try {
            resetLong();

            // Read the length of the block (the total data we must read)
            final long blockLength = readDataLength(tds, buffer, bufferStream);

            // A block length of -1 marks NULL.
            if (-1 == blockLength) {
                // No data.
                isNullValue = true;
            } else {
                isNullValue = false;
                // create the cache and add the initial page to the cache
                initCharCache();

                // Create the stream we will use to read the character data with.
                InputStream inStream = null;

                // Read from the given buffer or from the TDS stream directly.
                if (bufferStream) {
                    // When bufferStream is true, the bytes already held in buffer are used;
                    // otherwise the block is read straight off the TDS stream.
                    inStream = new ByteArrayInputStream(buffer);
                } // Otherwise, go to the stream directly
                else {
                    inStream = tds.byteReader.readBinaryStream((int)blockLength, true);
                }

                // Now get the stream reader from the converter
                final Reader reader = tds.tdsConnection.unicodeConverter.getReader(inStream);
                // The cache is handed a reader, not the bytes themselves.
                charStreamCache.setReader(reader);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    protected void writeLongValue(final TdsTokenStream tds, final byte[] buffer, final boolean bufferStream, final BaseDataValue value, final long blockLength) throws TdsException, SQLException {
        // Same -1 NULL rule as readLongFromStream; here the passed value gets the reader, not this
        // object.
        if (-1 == blockLength) {
            value.setNull();
        } else {
            if (bufferStream) {
                // Create the stream; use the buffer
                final ByteArrayInputStream inStream = new ByteArrayInputStream(buffer);

                // Now get the stream reader from the converter
                value.setCharacterStream(tds.tdsConnection.unicodeConverter.getReader(inStream));
            } else { // Use the stream directly
                // Have to inform the byte ordered data reader of the converter
                final SQLServerByteOrderedDataReader byteReader = tds.byteReader;
                byteReader.converter = tds.tdsConnection.unicodeConverter;
                value.setCharacterStream(byteReader.readCharacterStream((int)blockLength, true));
            }
        }
    }
}
