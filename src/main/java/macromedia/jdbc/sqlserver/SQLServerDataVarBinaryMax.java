/*
 * Holds a large binary column value that the TDS stream sends as an 8-byte total length followed
 * by length-prefixed chunks. readValue gathers the chunks into a ByteCache that the instance keeps
 * and resets from row to row. A fresh cache is built instead when the old one was exposed to a
 * caller and not yet released. For stream types other than 19, readLongData returns a separate
 * data value backed by a binary stream. setValueFromBytes and getLongValueFromBytes do the same
 * two jobs from an array already in memory.
 */
package macromedia.jdbc.sqlserver;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataLongBinary;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.ByteCache;
import macromedia.jdbc.sqlserver.util.TdsException;

public class SQLServerDataVarBinaryMax extends BaseDataLongBinary implements SQLServerData, SQLServerLongData {
    /**
     * When true, a cache created by readValue gets MAX_BUFFER_SIZE instead of the configured size;
     * it only matters before that cache first exists.
     */
    private boolean useLargeBuffer;
    private final int MAX_BUFFER_SIZE = 2097152;
    
    public SQLServerDataVarBinaryMax(final BaseConnection baseConnection, final int type) {
        super(baseConnection, type);
        this.useLargeBuffer = false;
    }
    
    @Override
    public void readValue(final TdsTokenStream stream) throws SQLException {
        try {
            final SQLServerByteOrderedDataReader reader = stream.byteReader;
            // A cache handed out to a caller and still in use is dropped rather than overwritten,
            // so a new one is built below; an unexposed or released cache is kept and reset.
            if (this.cacheExposed && this.longBinaryCache != null && !this.longBinaryCache.released) {
                this.longBinaryCache = null;
            }
            this.cacheExposed = false;
            // Eight-byte total length; -1 marks NULL, and no chunks are read in that case.
            final long totalLength = reader.readLong();
            if (totalLength == -1L) {
                this.isNullValue = true;
            }
            else {
                this.isNullValue = false;
                if (this.longBinaryCache == null) {
                    // A longDataCacheSize of -1 means unset and falls back to 2048 bytes; the
                    // large-buffer flag overrides either value.
                    int cacheSize = (this.longDataCacheSize == -1) ? 2048 : this.longDataCacheSize;
                    if (this.useLargeBuffer) {
                        cacheSize = MAX_BUFFER_SIZE;
                    }
                    this.longBinaryCache = new ByteCache(cacheSize);
                }
                else {
                    this.longBinaryCache.reset(2);
                }
                // the value arrives in chunks; a chunk length of zero ends it
                long offset = 0L;
                for (int chunkLength = reader.readInt(); chunkLength != 0; chunkLength = reader.readInt()) {
                    // offset advances by what each write reports, so chunks are stored back to
                    // back, e.g. chunks of 8000 and 3000 bytes end at offset 11000.
                    offset += this.longBinaryCache.writeFromReader(offset, reader, chunkLength);
                }
            }
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void skipValue(final TdsTokenStream tdsTokenStream) throws SQLException {
        // Skipping is delegated to the shared long-value routine of SQLServerAbstractLongVarChar.
        SQLServerAbstractLongVarChar.skipLongValue(tdsTokenStream, this.connection);
    }
    
    @Override
    public BaseDataValue readLongData(final TdsTokenStream tdsTokenStream, final int streamType) throws SQLException {
        // Stream type 19 reads into this object; every other type yields a new value from the
        // connection's factory, leaving this object's cache untouched.
        if (streamType == 19) {
            this.readValue(tdsTokenStream);
            return this;
        }
        try {
            final SQLServerByteOrderedDataReader byteReader = tdsTokenStream.byteReader;
            final BaseDataValue value = this.connection.dataValueFactory.createDataValue();
            final long totalLength = byteReader.readLong();
            if (totalLength == -1L) {
                value.setNull();
            }
            else {
                // The caller gets the value as a binary stream from the reader rather than as a
                // cached copy.
                value.setBinaryStream(byteReader.readBinaryStream((int)totalLength, true));
            }
            return value;
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void readVariantData(final TdsTokenStream tdsTokenStream, final int length) throws SQLException {
        // This type has no variant form, so the call always fails with SQLState HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }
    
    @Override
    public void setValueFromBytes(final TdsTokenStream tdsTokenStream, final byte[] buffer) throws SQLException {
        if (this.cacheExposed && this.longBinaryCache != null && !this.longBinaryCache.released) {
            this.longBinaryCache = null;
        }
        this.cacheExposed = false;
        if (null == buffer) {
            // Only null marks NULL; an empty array is stored as a zero-length value, because the
            // loop runs once with a slice of 0.
            this.isNullValue = true;
        }
        else {
            try {
                this.isNullValue = false;
                if (this.longBinaryCache == null) {
                    // Unlike readValue, this path ignores useLargeBuffer.
                    this.longBinaryCache = new ByteCache((this.longDataCacheSize == -1) ? 2048 : this.longDataCacheSize);
                }
                else {
                    this.longBinaryCache.reset(2);
                }
                long offset = 0L;
                int i = 0;
                final int length = buffer.length;
                do {
                    // Slices of at most 16384 bytes, e.g. 40000 bytes go in as 16384, 16384, 7232.
                    // offset is also the source offset, and equals i while each write stores the whole
                    // slice.
                    final int sliceLength = Math.min(16384, length - i);
                    offset += this.longBinaryCache.write(offset, buffer, (int)offset, sliceLength);
                    i += sliceLength;
                } while (i < length);
            }
            catch (TdsException ex) {
                throw this.connection.getExceptions().toSQLException(ex);
            }
        }
    }
    
    @Override
    public BaseDataValue getLongValueFromBytes(final TdsTokenStream tdsTokenStream, final byte[] buffer) throws SQLException {
        final BaseDataValue value = this.connection.dataValueFactory.createDataValue();
        if (null == buffer) {
            value.setNull();
        }
        else {
            // The stream reads the caller's array directly, without copying it.
            value.setBinaryStream(new ByteArrayInputStream(buffer));
        }
        return value;
    }
    
    public void setUseLargeBuffer(final boolean useLargeBuffer) {
        this.useLargeBuffer = useLargeBuffer;
    }
}
