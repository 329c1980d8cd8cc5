package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;

/**
 * Nullable bit: a length byte (0 = NULL, else 1) and one byte; read as a Boolean.
 */
public final class SQLServerDataBitNullable extends SQLServerDataTinyIntNullable {

    public SQLServerDataBitNullable(BaseConnection connection) {
        super(connection, 72);
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull() ? null : Boolean.valueOf(iValue != 0);
    }
}
