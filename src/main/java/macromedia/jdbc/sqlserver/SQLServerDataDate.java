/*
 * Builds a date value on the shared temporal reader, with TDS type 0x28, scale 0, a 3-byte buffer
 * and JDBC type DATE.
 */
package macromedia.jdbc.sqlserver;

import java.sql.Types;

import macromedia.jdbc.sqlserver.base.BaseConnection;

/**
 * date: 3 bytes, days since 0001-01-01.
 */
public class SQLServerDataDate extends SQLServerDataTemporal {

    public SQLServerDataDate(BaseConnection connection) {
        super(connection, 162, 0x28, 0, 3, Types.DATE);
    }
}
