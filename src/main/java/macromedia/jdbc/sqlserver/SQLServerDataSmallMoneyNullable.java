package macromedia.jdbc.sqlserver;

import macromedia.jdbc.sqlserver.base.BaseConnection;

/**
 * Nullable smallmoney: read like a nullable money value, whose length byte is 4 here.
 */
public class SQLServerDataSmallMoneyNullable extends SQLServerDataMoneyNullable {

    public SQLServerDataSmallMoneyNullable(BaseConnection connection) {
        super(connection);
    }
}
