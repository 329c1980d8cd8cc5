package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;

/**
 * Non-nullable bit: one byte, 0 or 1; read as a Boolean.
 */
public final class SQLServerDataBit extends SQLServerDataTinyInt {

    public SQLServerDataBit(BaseConnection connection) {
        super(connection, 71);
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull() ? null : Boolean.valueOf(iValue != 0);
    }
}
