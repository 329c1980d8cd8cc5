package macromedia.jdbc.sqlserver.base;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;

import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.portal.impl.util.CachedConnection;
import macromedia.jdbc.sqlserver.portal.impl.util.SchemaHandler;

/**
 * The java.sql.Driver side of a driver: URL parsing, the connection properties and connect.
 * URLs have the form {@code jdbc:macromedia:<subprotocol>://host[:port][;name=value]...}.
 */
public abstract class BaseDriver implements Driver {

    static final String URL_PREFIX = "jdbc:macromedia:";

    /** The subprotocol of this driver's URLs, e.g. "sqlserver". */
    protected abstract String getSubProtocol();

    protected abstract int getDefaultPort();

    /** The connection properties: {name, default value or null, description}. */
    protected abstract String[][] getPropertyDefinitions();

    protected abstract SQLServerImplConnection createImplConnection();

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        BaseConnectionProperties props = new BaseConnectionProperties(parseUrl(url), info);
        for (String[] definition : getPropertyDefinitions()) {
            if (definition[1] != null && props.get(definition[0]) == null) {
                props.put(definition[0], definition[1]);
            }
        }
        return new BaseConnection(createImplConnection(), props);
    }

    public boolean acceptsURL(String url) {
        String prefix = URL_PREFIX + getSubProtocol() + "://";
        return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Splits a URL into its properties: serverName and portNumber from host[:port], then each
     * name=value pair after a ';'.
     */
    Map<String, String> parseUrl(String url) throws SQLException {
        Map<String, String> values = new LinkedHashMap<>();
        String rest = url.substring(URL_PREFIX.length() + getSubProtocol().length() + 3);
        String[] parts = rest.split(";");
        String hostPort = parts[0];
        int colon = hostPort.lastIndexOf(':');
        if (colon >= 0) {
            values.put("serverName", hostPort.substring(0, colon));
            values.put("portNumber", hostPort.substring(colon + 1));
        } else {
            values.put("serverName", hostPort);
        }
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                values.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
            } else if (!parts[i].trim().isEmpty()) {
                throw new SQLException(BaseExceptions.DRIVER_PREFIX + "Invalid URL property: " + parts[i], "08001");
            }
        }
        if (values.get("serverName").isEmpty()) {
            values.put("serverName", "localhost");
        }
        if (values.get("portNumber") == null) {
            values.put("portNumber", String.valueOf(getDefaultPort()));
        }
        return values;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        BaseConnectionProperties props = new BaseConnectionProperties(
                acceptsURL(url) ? parseUrl(url) : new LinkedHashMap<>(), info);
        String[][] definitions = getPropertyDefinitions();
        DriverPropertyInfo[] result = new DriverPropertyInfo[definitions.length];
        for (int i = 0; i < definitions.length; i++) {
            String value = props.get(definitions[i][0]);
            result[i] = new DriverPropertyInfo(definitions[i][0], value != null ? value : definitions[i][1]);
            result[i].description = definitions[i][2];
            result[i].required = "serverName".equals(definitions[i][0]);
        }
        return result;
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new BaseExceptions().createNotSupported();
    }

    // portal: the members the portal UI (macromedia.jdbc.sqlserver.portal) calls

    private static final String UI_TEST_CONNECT_SQL = "SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
            + " WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA' ORDER BY TABLE_SCHEMA, TABLE_NAME";

    private final CachedConnectionAPI cachedConnection = new CachedConnection();

    /** Puts the driver's connection properties, with the values the URL gives them, into props by name. */
    public void getDriverProperties(String url, LinkedHashMap<String, DriverPropertyInfo> props) throws IOException {
        try {
            for (DriverPropertyInfo info : getPropertyInfo(url, new Properties())) {
                props.put(info.name, info);
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public String getDriverRootName() {
        return getSubProtocol();
    }

    public String getDriverFullName() {
        return "SQL Server JDBC driver";
    }

    /** @return the portal's entry page; null for the default page */
    public String getUILaunchPath() {
        return null;
    }

    /** @return the query the portal runs to test a connection when it is given none: the user tables */
    public String getUITestConnectQuery() {
        return UI_TEST_CONNECT_SQL;
    }

    public boolean isODBC() {
        return false;
    }

    public boolean isPhoenixDriver() {
        return false;
    }

    /** @return the one connection the portal UI keeps open between requests */
    public CachedConnectionAPI getCachedConnection() {
        return cachedConnection;
    }

    public SchemaHandlerAPI newSchemaHandler() {
        return new SchemaHandler(this);
    }

    /** @return null: the driver has no OAuth */
    public OAuthHandlerAPI newOAuthHandler(String driverRootName, int oauthVersion) {
        return null;
    }
}
