package macromedia.jdbc.sqlserver;

import java.sql.Types;

import macromedia.jdbc.sqlserver.base.BaseConnection;

/**
 * datetime2(scale): the time bytes of time(scale), then the 3 date bytes.
 */
public class SQLServerDataDatetime2 extends SQLServerDataTemporal {

    public SQLServerDataDatetime2(BaseConnection connection, int scale, int length, boolean encrypted) {
        super(connection, 166, 0x2A, scale, length, Types.TIMESTAMP);
    }
}
