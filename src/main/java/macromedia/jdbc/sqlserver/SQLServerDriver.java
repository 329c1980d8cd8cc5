/*
 * Plugs SQL Server into BaseDriver. Loading the class registers one instance with DriverManager.
 * The overrides supply the URL subprotocol, the default port, the property table and a fresh
 * SQLServerImplConnection for each connection. PROPERTIES gives each setting's default as text;
 * the port default is written from DEFAULT_PORT so the two always agree.
 */
package macromedia.jdbc.sqlserver;

import java.sql.DriverManager;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseDriver;

/**
 * The SQL Server JDBC driver. URLs: {@code jdbc:macromedia:sqlserver://host[:port][;name=value]...}
 */
public class SQLServerDriver extends BaseDriver {

    /**
     * getDefaultPort returns this number, and PROPERTIES holds it as text, "1433", for the
     * portNumber default.
     */
    static final int DEFAULT_PORT = 1433;

    /** The connection properties: {name, default value or null, description}. */
    private static final String[][] PROPERTIES = {
        {"serverName", null, "Host name or IP address of the server."},
        {"portNumber", String.valueOf(DEFAULT_PORT), "TCP port of the server."},
        {"databaseName", null, "Database to use after the login."},
        {"user", null, "Login name."},
        {"password", null, "Login password."},
        {"authenticationMethod", "auto", "Only SQL Server logins (auto, userIdPassword) are supported."},
        {"encryptionMethod", "noEncryption", "Only noEncryption is supported."},
        {"packetSize", "-1", "TDS packet size in units of 512 bytes; -1 asks for the largest, 0 lets the server choose."},
        {"applicationName", null, "Application name sent in the login."},
        {"programID", null, "Client program version sent in the login, in hex."},
        {"wsid", null, "Workstation name sent in the login."},
        {"netAddress", null, "MAC address sent in the login, in hex."},
        {"codePageOverride", null, "Code page or Java charset for CHAR, VARCHAR and TEXT instead of the collation's."},
        {"replyBufferSize", "0", "Socket receive buffer size in bytes; 0 keeps the system default."},
        {"longDataCacheSize", "-1", "Size of the in-memory cache of long values; -1 selects the default."},
        {"convertNationalTypes", "false", "Report NCHAR, NVARCHAR and NTEXT as CHAR, VARCHAR and LONGVARCHAR."},
        {"suppressConnectionWarnings", "true", "Drop the server's database and language change messages."},
        {"reportAllWarnings", "false", "Report the messages suppressConnectionWarnings would drop."},
        {"multiSubnetFailover", "false", "Try every address of the host name in turn."},
        {"timeAsTimeType", "true", "Report TIME columns as TIME rather than TIMESTAMP."},
        {"dateTimeOffsetAsTimestamp", "false", "Report DATETIMEOFFSET columns as TIMESTAMP."},
        {"xmlDescribeType", "-1", "JDBC type reported for XML columns: -1 LONGVARCHAR, -4 LONGVARBINARY."},
        {"drainPendingResults", "true", "Read unread results of this connection before the next request."},
        {"fmtOnlyAware", "false", "After an error, ask the server whether the transaction is still open."},
        {"basicComputeLabels", "false", "Label COMPUTE columns with the aggregate's name only."},
        {"useSqlTypeDeclarations", "false", "Declare parameters with the SQL types of their values."},
        {"maxTypeDisabled", "false", "Never declare long character parameters as MAX types."},
        {"dateTimeParameterType", "0", "Type of date/time parameters: 0 by their JDBC type, 1 datetime, 2 datetimeoffset."},
        {"nullDateTimeParameterType", "0", "Type of NULL date/time parameters, as dateTimeParameterType."},
        {"truncateFractionalSeconds", "false", "Drop fractional second digits a datetime parameter cannot hold."},
        {"defaultScale", "6", "Scale of decimal parameters whose value gives none."},
        {"enableBulkLoad", "false", "Send a batch of INSERT INTO table [(columns)] VALUES (?, ...) as one bulk load."},
        {"columnEncryption", "disabled", "enabled: encrypt and decrypt the values of encrypted columns (Always Encrypted)."},
        {"keyStoreLocation", null, "Java key store file (JKS or PKCS12) holding the column master keys."},
        {"keyStoreSecret", null, "Password of the key store and of its keys."},
    };

    static {
        try {
            // Runs once, when the class is initialized. Loading the class, for example with
            // Class.forName, is therefore enough to register this driver with DriverManager.
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            // A failed registration makes class initialization fail, so the class is not left
            // half-set-up; later uses of it fail too.
            throw new ExceptionInInitializerError(e);
        }
    }

    protected String getSubProtocol() {
        return "sqlserver";
    }

    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    /**
     * Returns the shared array itself, not a copy, so any change made through it affects every
     * later reader of the table.
     */
    protected String[][] getPropertyDefinitions() {
        return PROPERTIES;
    }

    /**
     * Returns a new, unopened object each time; its open method then reads these properties and
     * logs in.
     */
    protected SQLServerImplConnection createImplConnection() {
        return new SQLServerImplConnection();
    }
}
