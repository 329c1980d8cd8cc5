/*
 * Keeps a 4-byte real column's current value in fValue; getObject boxes it as a Float, or returns
 * null when the value is NULL.
 */
package macromedia.jdbc.sqlserver.base;

import java.sql.SQLException;

/**
 * A real (4-byte float) column.
 */
public abstract class BaseDataReal extends BaseDataValue {

    protected float fValue;

    protected BaseDataReal(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull() ? null : Float.valueOf(fValue);
    }
}
