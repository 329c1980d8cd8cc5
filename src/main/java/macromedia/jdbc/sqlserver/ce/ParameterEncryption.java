package macromedia.jdbc.sqlserver.ce;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import macromedia.jdbc.sqlserver.base.ParameterInfo;
import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserver.tds.TdsParameter;

/**
 * Asks the server with sp_describe_parameter_encryption which parameters of a statement go to
 * encrypted columns, and gives each of them the crypto metadata of its column; with
 * sp_describe_undeclared_parameters, the type of that column.
 */
public final class ParameterEncryption {

    /** Per column type: the JDBC type its parameters are bound as and the type code TdsParameter reads. */
    private static final Map<String, int[]> TYPES = Map.ofEntries(Map.entry("BIT", new int[] {Types.BIT, 104}),
            Map.entry("TINYINT", new int[] {Types.TINYINT, 48}), Map.entry("SMALLINT", new int[] {Types.SMALLINT, 52}),
            Map.entry("INT", new int[] {Types.INTEGER, 56}), Map.entry("BIGINT", new int[] {Types.BIGINT, 127}),
            Map.entry("REAL", new int[] {Types.REAL, 59}), Map.entry("FLOAT", new int[] {Types.DOUBLE, 62}),
            Map.entry("DECIMAL", new int[] {Types.DECIMAL, 106}), Map.entry("NUMERIC", new int[] {Types.NUMERIC, 108}),
            Map.entry("MONEY", new int[] {Types.DECIMAL, 60}), Map.entry("SMALLMONEY", new int[] {Types.DECIMAL, 122}),
            Map.entry("DATE", new int[] {Types.DATE, 40}), Map.entry("TIME", new int[] {Types.TIME, 41}),
            Map.entry("DATETIME2", new int[] {Types.TIMESTAMP, 42}), Map.entry("DATETIMEOFFSET", new int[] {Types.TIMESTAMP, 43}),
            Map.entry("DATETIME", new int[] {Types.TIMESTAMP, 111}), Map.entry("SMALLDATETIME", new int[] {Types.TIMESTAMP, 58}),
            Map.entry("CHAR", new int[] {Types.CHAR, 47}), Map.entry("VARCHAR", new int[] {Types.VARCHAR, -89}),
            Map.entry("NCHAR", new int[] {Types.NCHAR, -17}), Map.entry("NVARCHAR", new int[] {Types.NVARCHAR, -25}),
            Map.entry("BINARY", new int[] {Types.BINARY, -83}), Map.entry("VARBINARY", new int[] {Types.VARBINARY, -91}),
            Map.entry("UNIQUEIDENTIFIER", new int[] {Types.VARCHAR, 36}));

    private ParameterEncryption() {
    }

    /**
     * @param declarations
     *            the parameters as declared to the server, "@P1 int,@P2 nvarchar(4000)".
     * @return per parameter, the JDBC type and type code (as length) of the encrypted column it goes
     *         to; null for a parameter that goes to none
     */
    public static ParameterInfo[] describe(TdsConnection connection, String sql, String declarations, TdsParameter[] parameters,
            int count) throws SQLException {
        for (int i = 0; i < count; i++) {
            parameters[i].setCryptoMetadata(null);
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
                    parameters[rs.getInt(1) - 1].setCryptoMetadata(metadata);
                }
            }
        }
        ParameterInfo[] columns = new ParameterInfo[count];
        try (CallableStatement call = connection.connection.prepareCall("{call sp_describe_undeclared_parameters(?)}")) {
            call.setString(1, sql);
            try (ResultSet rs = call.executeQuery()) {
                while (rs.next()) {
                    int i = rs.getInt("parameter_ordinal") - 1;
                    String name = rs.getString("suggested_system_type_name").toUpperCase(Locale.ROOT).replaceAll("\\(.*", "");
                    int[] type = TYPES.get(name);
                    if (parameters[i].getCryptoMetadata() == null || type == null) {
                        continue;
                    }
                    int length = rs.getInt("suggested_max_length");
                    boolean max = length == -1, unicode = type[0] == Types.NCHAR || type[0] == Types.NVARCHAR;
                    columns[i] = new ParameterInfo();
                    columns[i].jdbcType = max ? (unicode ? Types.LONGNVARCHAR : type[0] == Types.VARCHAR ? Types.LONGVARCHAR
                            : Types.LONGVARBINARY) : type[0];
                    columns[i].length = type[1];
                    parameters[i].userTypeName = name;
                    parameters[i].setDeclaredLength(type[0] == Types.DECIMAL || type[0] == Types.NUMERIC
                            ? rs.getInt("suggested_precision") : max ? 0 : unicode ? length / 2 : length);
                    parameters[i].setFractionScale(rs.getInt("suggested_scale"));
                }
            }
        }
        return columns;
    }
}
