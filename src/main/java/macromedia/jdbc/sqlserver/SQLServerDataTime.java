package macromedia.jdbc.sqlserver;

import java.sql.Types;

import macromedia.jdbc.sqlserver.base.BaseConnection;

/**
 * time(scale): 3 to 5 bytes counting 10^-scale seconds since midnight. Internal type 160 reads it
 * as a java.sql.Time, 161 as a Timestamp on 1900-01-01.
 */
public class SQLServerDataTime extends SQLServerDataTemporal {

    public SQLServerDataTime(BaseConnection connection, int internalType, int scale, int length, boolean encrypted) {
        super(connection, internalType, 0x29, scale, length, internalType == 160 ? Types.TIME : Types.TIMESTAMP);
    }
}
