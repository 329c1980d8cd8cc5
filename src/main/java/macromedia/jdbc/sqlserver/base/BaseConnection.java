/*
 * Wraps an SQLServerImplConnection that the constructor opens with the connection properties and
 * this object's warning and exception holders, and counts each opened connection in a JVM-wide
 * tally. Statement factories first check the connection is open, then pair a new
 * SQLServerImplStatement with its own BaseWarnings, which the wrapping statement also receives.
 * Commit, rollback and auto-commit calls go to the implementation connection; the auto-commit mode
 * is mirrored here, and close uses it to decide whether to roll back. Only closeQuietly marks the
 * connection closed and lowers the tally, whether reached through close or through a fatal
 * TdsException in handleException. The optional JDBC methods at the end throw a not-supported
 * exception.
 */
package macromedia.jdbc.sqlserver.base;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.SQLServerImplStatement;
import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * The driver's java.sql.Connection, over the SQL Server implementation connection.
 */
public class BaseConnection implements Connection {

    /** Driver connections open in this JVM. */
    private static final AtomicInteger OPEN_CONNECTIONS = new AtomicInteger();

    /**
     * Opened by the constructor and shared by every statement this connection creates.
     */
    public SQLServerImplConnection implConnection;

    /**
     * Starts true and changes only after the implementation connection has accepted a new mode.
     * close reads it to decide whether a rollback is needed.
     */
    public boolean autoCommit = true;

    /**
     * Field initializers run before the constructor body, so the factory is handed this connection
     * while implConnection is still null.
     */
    public BaseDataValueFactory dataValueFactory = new BaseDataValueFactory(this);

    /**
     * Builds this connection's SQLExceptions. It is also given to implConnection.open, so failures
     * during login are reported through it.
     */
    private final BaseExceptions exceptions = new BaseExceptions();

    /**
     * Connection-level warnings, starting with those raised while opening. Statements collect
     * their own in separate holders.
     */
    private final BaseWarnings warnings = new BaseWarnings();

    private final BaseConnectionProperties props;

    /**
     * Set only by closeQuietly; checkOpen tests it before most operations.
     */
    private boolean closed;

    /**
     * Stored and returned, nothing else.
     */
    private boolean readOnly;

    public BaseConnection(SQLServerImplConnection implConnection, BaseConnectionProperties props) throws SQLException {
        this.implConnection = implConnection;
        this.props = props;
        // If open throws, the constructor ends before the increment below, so a failed login is
        // never counted.
        implConnection.open(this, props, warnings, exceptions);
        OPEN_CONNECTIONS.incrementAndGet();
    }

    public static int getOpenConnectionCount() {
        // The number of constructors that completed, less the connections closed since, because
        // closeQuietly decrements at most once per connection.
        return OPEN_CONNECTIONS.get();
    }

    public BaseExceptions getExceptions() {
        return exceptions;
    }

    /** The converter for character data that has no collation of its own. */
    public CharacterConverter getConversionContext() {
        return implConnection.tdsConnection.defaultConverter;
    }

    /** Size of the in-memory cache of long values; -1 selects the default. */
    public int getLongDataCacheSize() {
        // getInt falls back on a missing or non-numeric value, so "abc" gives -1 just like an
        // absent property.
        return props.getInt("longDataCacheSize", -1);
    }

    /** Whether national character types are reported as their plain JDBC types. */
    public boolean convertNationalTypes() {
        return props.getBoolean("convertNationalTypes", false);
    }

    /** The SQLException for a TDS failure; a fatal one leaves the connection closed. */
    public SQLException handleException(BaseExceptions exceptions, TdsException ex) {
        // A fatal failure closes the connection before the exception is built, so the caller
        // already sees isClosed() as true. The holder passed in may belong to a statement rather
        // than to this connection.
        if (ex.isFatal()) {
            closeQuietly();
        }
        return exceptions.toSQLException(ex);
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            // Error 6003, with "connection" as its argument, is raised for any call after close.
            throw exceptions.createException(6003, new String[] {"connection"});
        }
    }

    private void closeQuietly() {
        // The guard makes repeated closing harmless and keeps the tally from dropping twice.
        // closed is set before the implementation close, so a failure there still leaves the
        // connection marked closed, and that failure is discarded.
        if (!closed) {
            closed = true;
            OPEN_CONNECTIONS.decrementAndGet();
            try {
                implConnection.close();
            } catch (SQLException e) {
            }
        }
    }

    public Statement createStatement() throws SQLException {
        checkOpen();
        // Each statement gets its own warning holder, shared by the Base statement and its
        // implementation statement, so messages for one statement do not land on the connection.
        BaseWarnings statementWarnings = new BaseWarnings();
        return new BaseStatement(this, new SQLServerImplStatement(implConnection, statementWarnings),
                statementWarnings);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        BaseWarnings statementWarnings = new BaseWarnings();
        return new BasePreparedStatement(this, new SQLServerImplStatement(implConnection, statementWarnings),
                statementWarnings, sql);
    }

    /** A {call ...} escape calls the procedure by name; other SQL runs as a prepared statement. */
    public CallableStatement prepareCall(String sql) throws SQLException {
        checkOpen();
        BaseWarnings statementWarnings = new BaseWarnings();
        SQLServerImplStatement implStatement = new SQLServerImplStatement(implConnection, statementWarnings);
        // A null matcher means the text is not a call escape and runs as given. Otherwise the
        // matcher and the TDS connection let the statement call the procedure by name.
        Matcher call = BaseCallableStatement.parseCall(sql);
        return call == null ? new BaseCallableStatement(this, implStatement, statementWarnings, sql)
                : new BaseCallableStatement(this, implStatement, statementWarnings, implConnection.tdsConnection, call);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        // Asking for the mode already in force sends nothing. If the implementation call throws,
        // the field keeps its old value.
        if (autoCommit != this.autoCommit) {
            implConnection.setAutoCommit(autoCommit);
            this.autoCommit = autoCommit;
        }
    }

    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return autoCommit;
    }

    public void commit() throws SQLException {
        checkOpen();
        // Forwarded whatever the auto-commit mode is.
        implConnection.commit();
    }

    public void rollback() throws SQLException {
        checkOpen();
        implConnection.rollback();
    }

    /** Closing rolls back an open transaction, as the server does when the session ends. */
    public void close() throws SQLException {
        if (!closed) {
            try {
                // A rollback is sent only in manual-commit mode. The finally block closes the
                // connection even when the rollback throws, and that exception still reaches the
                // caller.
                if (!autoCommit) {
                    implConnection.rollback();
                }
            } finally {
                closeQuietly();
            }
        }
    }

    /**
     * No checkOpen here, so this can be called after close.
     */
    public boolean isClosed() {
        return closed;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        // A new metadata object is built on each call.
        return new BaseDatabaseMetaData(this);
    }

    /** Read-only is a hint only; the server is not told. */
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() throws SQLException {
        checkOpen();
        return readOnly;
    }

    public String getCatalog() throws SQLException {
        checkOpen();
        return implConnection.tdsConnection.getCatalog();
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        // Only connection-level warnings; statement warnings stay with their statements.
        return warnings.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        checkOpen();
        warnings.clear();
    }

    public boolean isWrapperFor(Class<?> iface) {
        // Only types this object already is are accepted: unwrap(Connection.class) returns this,
        // while unwrap(String.class) throws not-supported.
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.createNotSupported();
    }

    // Not supported by this driver

    public void abort(Executor executor) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Blob createBlob() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Clob createClob() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public NClob createNClob() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public SQLXML createSQLXML() throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Every overload that takes a result set type, concurrency or holdability throws, even for the
     * default values; only the plain forms above create statements.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Properties getClientInfo() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public String getClientInfo(String name) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getHoldability() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getNetworkTimeout() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public String getSchema() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getTransactionIsolation() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean isValid(int timeout) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public String nativeSQL(String sql) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setCatalog(String catalog) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // The interface only allows SQLClientInfoException here, so the message, SQLState and
        // error code of the not-supported exception are copied into one, with no failed-property
        // map and the original as its cause.
        SQLException e = exceptions.createNotSupported();
        throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        SQLException e = exceptions.createNotSupported();
        throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
    }

    public void setHoldability(int holdability) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Savepoint setSavepoint() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setSchema(String schema) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw exceptions.createNotSupported();
    }
}
