package macromedia.jdbc.sqlserver;

import java.sql.Types;

import macromedia.jdbc.sqlserver.base.BaseConnection;

/**
 * datetimeoffset(scale): UTC time and date as in datetime2, then the offset in minutes (2 bytes).
 * Internal type 167 reads it as a Timestamp of the local wall clock, 168 as text with the offset,
 * e.g. "2024-05-01 10:30:00.1234567 +02:00".
 */
public class SQLServerDataDatetimeOffset extends SQLServerDataTemporal {

    public SQLServerDataDatetimeOffset(BaseConnection connection, int internalType, int scale, int length,
            boolean encrypted) {
        super(connection, internalType, 0x2B, scale, length, internalType == 167 ? Types.TIMESTAMP : Types.VARCHAR);
    }
}
