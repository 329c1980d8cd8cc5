package macromedia.jdbc.sqlserver.base;

import java.sql.SQLException;

/**
 * A char, varchar, nchar or nvarchar column: the decoded characters of the current row, reused
 * from row to row.
 */
public abstract class BaseDataChar extends BaseDataValue {

    protected char[] charBuffer;

    protected int dataLength;

    protected BaseDataChar(BaseConnection connection, int type, int maxLength) {
        super(connection, type);
        charBuffer = new char[maxLength];
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull() ? null : new String(charBuffer, 0, dataLength);
    }
}
