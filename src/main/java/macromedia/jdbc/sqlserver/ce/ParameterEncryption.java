package macromedia.jdbc.sqlserver.ce;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserver.tds.TdsParameter;

/**
 * Asks the server with sp_describe_parameter_encryption which parameters of a statement go to
 * encrypted columns, and gives each of them the crypto metadata of its column.
 */
public final class ParameterEncryption {

    private ParameterEncryption() {
    }

    /**
     * @param declarations
     *            the parameters as declared to the server, "@P1 int,@P2 nvarchar(4000)".
     */
    public static void describe(TdsConnection connection, String sql, String declarations, TdsParameter[] parameters,
            int count) throws SQLException {
        for (int i = 0; i < count; i++) {
            parameters[i].setTvpMetadata(null);
        }
        try (CallableStatement call = connection.connection.prepareCall("{call sp_describe_parameter_encryption(?, ?)}")) {
            call.setString(1, sql);
            call.setString(2, declarations);
            call.execute();
            // The keys: ordinal, database id, key id, version, metadata version, encrypted value,
            // key store name, key path and algorithm, one row per encrypted value.
            Map<Integer, CekTableEntry> keys = new HashMap<>();
            try (ResultSet rs = call.getResultSet()) {
                while (rs.next()) {
                    keys.computeIfAbsent(rs.getInt(1), ordinal -> new CekTableEntry(1)).addKey(rs.getBytes(6),
                            rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getBytes(5), rs.getString(7), rs.getString(8),
                            rs.getString(9));
                }
            }
            // The parameters: ordinal, name, algorithm, encryption type, key ordinal and
            // normalization version.
            call.getMoreResults();
            try (ResultSet rs = call.getResultSet()) {
                while (rs.next()) {
                    CryptoMetadata metadata = new CryptoMetadata(keys.get(rs.getInt(5)), (short) rs.getInt(5),
                            (byte) rs.getInt(3), null, (byte) rs.getInt(4), (byte) rs.getInt(6));
                    metadata.setColumnName(rs.getString(2));
                    parameters[rs.getInt(1) - 1].setTvpMetadata(metadata);
                }
            }
        }
    }
}
