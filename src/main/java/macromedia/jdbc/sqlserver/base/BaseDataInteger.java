package macromedia.jdbc.sqlserver.base;

import java.sql.SQLException;

/**
 * A tinyint, smallint, int or bit column held as an int.
 */
public abstract class BaseDataInteger extends BaseDataValue {

    protected int iValue;

    protected BaseDataInteger(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull() ? null : Integer.valueOf(iValue);
    }
}
