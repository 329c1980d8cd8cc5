package macromedia.jdbc.sqlserver;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseConnectionProperties;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.base.BaseDataValueKind;
import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.base.BaseWarnings;
import macromedia.jdbc.sqlserver.ce.JavaKeyStoreProvider;
import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserver.tds.TdsLoginStream;

/**
 * The SQL Server side of a connection: logs in over a TdsConnection, holds the settings taken
 * from the connection properties and runs the transaction commands.
 */
public class SQLServerImplConnection {

    public BaseConnection connection;
    public BaseConnectionProperties connectProps;
    public BaseWarnings warnings;
    public BaseExceptions exceptions;
    public TdsConnection tdsConnection;

    /** Codes of warnings queued while parameters are written. */
    public final List<Integer> warningCodes = new ArrayList<>();

    /** Scratch space for decimal text, shared by the parameters of this connection. */
    public StringBuilder stringBuilder = new StringBuilder();

    public boolean basicComputeLabels;
    public int columnEncryptionSetting;
    public boolean dateTimeOffsetAsTimestamp;
    public int dateTimeParameterType;
    public int nullDateTimeParameterType;
    public int defaultScale;
    public boolean enableBulkLoad;
    public boolean drainPendingResults;
    public boolean error8525Seen;
    public boolean error942Seen;
    public boolean multiSubnetFailover;
    public boolean reportAllWarnings;
    public boolean suppressConnectionWarnings;
    public boolean timeAsTimeType;
    public boolean truncateFractionalSeconds;
    public short xmlDescribeType;

    private boolean fmtOnlyAware;
    private boolean maxTypeDisabled;
    private boolean sqlTypeDeclarations;

    /** Reads the settings and logs in. */
    public void open(BaseConnection connection, BaseConnectionProperties props, BaseWarnings warnings,
            BaseExceptions exceptions) throws SQLException {
        this.connection = connection;
        this.connectProps = props;
        this.warnings = warnings;
        this.exceptions = exceptions;
        basicComputeLabels = props.getBoolean("basicComputeLabels", false);
        dateTimeOffsetAsTimestamp = props.getBoolean("dateTimeOffsetAsTimestamp", false);
        dateTimeParameterType = props.getInt("dateTimeParameterType", 0);
        nullDateTimeParameterType = props.getInt("nullDateTimeParameterType", 0);
        defaultScale = props.getInt("defaultScale", 6);
        enableBulkLoad = props.getBoolean("enableBulkLoad", false);
        drainPendingResults = props.getBoolean("drainPendingResults", true);
        multiSubnetFailover = props.getBoolean("multiSubnetFailover", false);
        reportAllWarnings = props.getBoolean("reportAllWarnings", false);
        suppressConnectionWarnings = props.getBoolean("suppressConnectionWarnings", true);
        timeAsTimeType = props.getBoolean("timeAsTimeType", true);
        truncateFractionalSeconds = props.getBoolean("truncateFractionalSeconds", false);
        xmlDescribeType = (short) props.getInt("xmlDescribeType", -1);
        fmtOnlyAware = props.getBoolean("fmtOnlyAware", false);
        maxTypeDisabled = props.getBoolean("maxTypeDisabled", false);
        sqlTypeDeclarations = props.getBoolean("useSqlTypeDeclarations", false);
        columnEncryptionSetting = "enabled".equalsIgnoreCase(props.get("columnEncryption")) ? 1 : 0;
        JavaKeyStoreProvider keyStore = columnEncryptionSetting == 1 ? openKeyStore(props.get("keyStoreLocation"),
                props.get("keyStoreSecret")) : null;

        // packetSize counts units of 512 bytes; -1, values above 63 and text that is not a
        // number ask for the largest packet, 0 lets the server choose.
        int packetSize = props.getInt("packetSize", -1);
        packetSize = packetSize == -1 || packetSize > 63 ? 32767 : packetSize * 512;

        String host = props.get("serverName");
        tdsConnection = new TdsConnection(host, props.get("portNumber"), multiSubnetFailover,
                new String(props.getPasswordChars()), props.get("authenticationMethod"),
                props.get("encryptionMethod"), props.getInt("replyBufferSize", 0), packetSize,
                connection.getLongDataCacheSize(), props.get("codePageOverride"), props, warnings, exceptions,
                connection);
        tdsConnection.keyStoreProvider = keyStore;
        try {
            new TdsLoginStream(tdsConnection, tdsConnection.getReader(), tdsConnection.getWriter(), warnings,
                    tdsConnection.getUsername(), props.get("databaseName"), props.get("applicationName"),
                    props.get("programID"), props.get("netAddress"), props.get("wsid"), host, props)
                    .execute(null, warnings);
        } catch (SQLException e) {
            try {
                tdsConnection.close();
            } catch (SQLException ignored) {
            }
            throw e;
        }
    }

    /** The key store of the column master keys; null when no location is given. */
    private JavaKeyStoreProvider openKeyStore(String location, String secret) throws SQLException {
        if (location == null) {
            return null;
        }
        try {
            return new JavaKeyStoreProvider(location, secret == null ? new char[0] : secret.toCharArray());
        } catch (IOException | GeneralSecurityException e) {
            SQLException ex = exceptions.createException(7090, new String[] {location, String.valueOf(e.getMessage())});
            ex.initCause(e);
            throw ex;
        }
    }

    public void close() throws SQLException {
        tdsConnection.close();
    }

    /**
     * The SQLState for a SQL Server error number: 0 (PRINT) is a warning, the rest by the kind of
     * error.
     */
    public static String getSqlState(int number) {
        switch (number) {
            case 0:
                return "01000";
            case 208:
                return "42S02";
            case 207:
                return "42S22";
            case 2714:
                return "42S01";
            case 102:
            case 156:
            case 170:
            case 229:
            case 230:
                return "42000";
            case 515:
            case 547:
            case 2601:
            case 2627:
                return "23000";
            case 8152:
                return "22001";
            case 245:
            case 8114:
                return "22018";
            case 8134:
                return "22012";
            case 220:
            case 8115:
                return "22003";
            case 1205:
                return "40001";
            case 4060:
                return "08004";
            case 18452:
            case 18456:
                return "28000";
            default:
                return "HY000";
        }
    }

    public boolean isFmtOnlyAware() {
        return fmtOnlyAware;
    }

    public boolean isMaxTypeDisabled() {
        return maxTypeDisabled;
    }

    /**
     * Encrypted parameters are written with the SQL types of their values, so column encryption
     * turns this on.
     */
    public boolean usesSqlTypeDeclarations() {
        return sqlTypeDeclarations || columnEncryptionSetting == 1;
    }

    /** A value holder for a JDBC type; result columns and parameters hold the same kinds. */
    public BaseDataValue createDataValue(int jdbcType, BaseDataValueKind kind) {
        return new BaseDataValue(connection, jdbcType);
    }

    /** Runs SQL whose results are not wanted, such as a transaction command. */
    void executeCommand(String sql) throws SQLException {
        SQLServerImplStatement statement = new SQLServerImplStatement(this, warnings);
        statement.execute(sql);
        while (statement.nextResult() != SQLServerImplStatement.RESULTS_DONE) {
        }
    }

    public void commit() throws SQLException {
        if (tdsConnection.transactionDescriptor != 0L) {
            executeCommand("IF @@TRANCOUNT > 0 COMMIT TRAN");
        }
    }

    public void rollback() throws SQLException {
        if (tdsConnection.transactionDescriptor != 0L) {
            executeCommand("IF @@TRANCOUNT > 0 ROLLBACK TRAN");
        }
    }

    /** Manual commit runs in implicit transactions; returning to auto-commit commits first. */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        if (autoCommit) {
            commit();
            executeCommand("SET IMPLICIT_TRANSACTIONS OFF");
        } else {
            executeCommand("SET IMPLICIT_TRANSACTIONS ON");
        }
    }
}
