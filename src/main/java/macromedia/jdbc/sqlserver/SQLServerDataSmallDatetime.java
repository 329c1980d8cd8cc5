package macromedia.jdbc.sqlserver;

import macromedia.jdbc.sqlserver.base.BaseConnection;

/**
 * Non-nullable smalldatetime: days since 1900-01-01 and minutes since midnight, 2 bytes each.
 */
public class SQLServerDataSmallDatetime extends SQLServerDataDatetime {

    public SQLServerDataSmallDatetime(BaseConnection connection) {
        super(connection, 153, 4);
    }
}
