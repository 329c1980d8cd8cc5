package macromedia.jdbc.sqlserver;

import java.io.Reader;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.base.CharStreamCache;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * A long character column (text, ntext, varchar(max), nvarchar(max), xml), kept in a
 * CharStreamCache. The max types arrive as PLP: an 8-byte total length (-1 for NULL), then
 * chunks each led by a 4-byte length, ended by a zero length; subclasses decode the body in
 * readLongFromStream and writeLongValue.
 */
public abstract class SQLServerAbstractLongVarChar extends BaseDataValue implements SQLServerData, SQLServerLongData {

    /** The first size of a new cache; -1 selects the default. */
    protected int longDataCacheSize;

    /** Set once the current value has been read into the cache. */
    protected boolean hasStream;

    protected CharStreamCache charStreamCache;

    protected SQLServerAbstractLongVarChar(BaseConnection connection, int type) {
        super(connection, type);
        longDataCacheSize = connection.getLongDataCacheSize();
    }

    protected void resetLong() {
        hasStream = false;
    }

    /** The total byte length of the value: from the buffer, or the PLP length from the stream. */
    protected long readDataLength(TdsTokenStream tds, byte[] buffer, boolean bufferStream)
            throws TdsException, SQLException {
        if (bufferStream) {
            return buffer == null ? -1 : buffer.length;
        }
        return tds.byteReader.readLong();
    }

    protected void initCharCache() throws SQLException {
        if (charStreamCache == null) {
            charStreamCache = new CharStreamCache(longDataCacheSize == -1 ? 2048 : longDataCacheSize,
                    connection.getExceptions());
        } else {
            charStreamCache.open();
        }
        hasStream = true;
    }

    /** Reads the value into this object, from the buffer when bufferStream is set. */
    protected void readLongFromStream(TdsTokenStream tds, byte[] buffer, boolean bufferStream) throws SQLException {
        throw unsupportedException(tds);
    }

    /** Puts a value of blockLength bytes into value instead of this object. */
    protected void writeLongValue(TdsTokenStream tds, byte[] buffer, boolean bufferStream, BaseDataValue value,
            long blockLength) throws TdsException, SQLException {
        throw unsupportedException(tds);
    }

    public static SQLException unsupportedException(TdsTokenStream tds) {
        return tds.tdsConnection.exceptions.createNotSupported();
    }

    /** Passes over a PLP value. */
    public static void skipLongValue(TdsTokenStream tds, BaseConnection connection) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;
            if (byteReader.readLong() != -1L) {
                for (int n = byteReader.readInt(); n != 0; n = byteReader.readInt()) {
                    byteReader.skipBytes(n);
                }
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readValue(TdsTokenStream tds) throws SQLException {
        readLongFromStream(tds, null, false);
    }

    @Override
    public void skipValue(TdsTokenStream tds) throws SQLException {
        skipLongValue(tds, connection);
    }

    @Override
    public void readVariantData(TdsTokenStream tds, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        readLongFromStream(tds, buffer, true);
    }

    @Override
    public BaseDataValue readLongData(TdsTokenStream tds, int streamType) throws SQLException {
        if (streamType == 20) {
            readValue(tds);
            return this;
        }
        BaseDataValue value = connection.dataValueFactory.createCharValue();
        try {
            writeLongValue(tds, null, false, value, readDataLength(tds, null, false));
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
        return value;
    }

    @Override
    public BaseDataValue getLongValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        BaseDataValue value = connection.dataValueFactory.createCharValue();
        try {
            writeLongValue(tds, buffer, true, value, readDataLength(tds, buffer, true));
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
        return value;
    }

    @Override
    public void release() {
        charStreamCache = null;
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull() ? null : charStreamCache.getString();
    }

    @Override
    public Reader getCharacterStreamValue(int maxLength, BaseConnection connection, BaseExceptions exceptions)
            throws SQLException {
        if (isNull() || maxLength >= 0) {
            return super.getCharacterStreamValue(maxLength, connection, exceptions);
        }
        return charStreamCache.getReader();
    }
}
