package macromedia.jdbc.sqlserver.base;

import java.io.InputStream;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.util.ByteCache;

/**
 * An image or varbinary(max) column, kept in a ByteCache. A stream handed out over the cache marks
 * it exposed; the next row then starts a new cache unless the stream has been closed.
 */
public abstract class BaseDataLongBinary extends BaseDataValue {

    /** The first size of a new cache; -1 selects the default. */
    protected int longDataCacheSize;

    protected ByteCache longBinaryCache;

    protected boolean cacheExposed;

    protected BaseDataLongBinary(BaseConnection connection, int type) {
        super(connection, type);
        longDataCacheSize = connection.getLongDataCacheSize();
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull() ? null : longBinaryCache.getBytes();
    }

    @Override
    public InputStream getBinaryStreamValue(int maxLength, BaseConnection connection, BaseExceptions exceptions)
            throws SQLException {
        if (isNull() || maxLength >= 0 && maxLength < longBinaryCache.getLength()) {
            return super.getBinaryStreamValue(maxLength, connection, exceptions);
        }
        cacheExposed = true;
        return longBinaryCache.getInputStream();
    }

    public void release() {
        longBinaryCache = null;
    }
}
