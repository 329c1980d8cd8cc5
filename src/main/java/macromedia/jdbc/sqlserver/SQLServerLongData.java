package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;

/**
 * A long column (text, ntext, image and the max types), whose value may also be handed out as a
 * stream value instead of being cached.
 */
public interface SQLServerLongData {

    /**
     * Reads the value: for the stream type the column keeps (19 binary, 20 character) into this
     * object, otherwise into a new value holding a stream.
     */
    BaseDataValue readLongData(TdsTokenStream tds, int streamType) throws SQLException;

    /** A new value holding the given bytes of a long value. */
    BaseDataValue getLongValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException;

    /** Drops the cached value (the result is closed or its metadata replaced). */
    void release() throws SQLException;
}
