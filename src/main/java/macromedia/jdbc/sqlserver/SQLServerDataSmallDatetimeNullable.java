package macromedia.jdbc.sqlserver;

import macromedia.jdbc.sqlserver.base.BaseConnection;

/**
 * Nullable smalldatetime: a length byte (0 = NULL, else 4) and the value.
 */
public class SQLServerDataSmallDatetimeNullable extends SQLServerDataDatetimeNullable {

    public SQLServerDataSmallDatetimeNullable(BaseConnection connection) {
        super(connection, 165, 4);
    }
}
