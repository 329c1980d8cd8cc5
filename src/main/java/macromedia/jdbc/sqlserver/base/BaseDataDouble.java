/*
 * Keeps an 8-byte float column's current value in fValue; getObject boxes it as a Double, or
 * returns null when the value is NULL.
 */
package macromedia.jdbc.sqlserver.base;

import java.sql.SQLException;

/**
 * A float (8-byte) column.
 */
public abstract class BaseDataDouble extends BaseDataValue {

    protected double fValue;

    protected BaseDataDouble(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull() ? null : Double.valueOf(fValue);
    }
}
