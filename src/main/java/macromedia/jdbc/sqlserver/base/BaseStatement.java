/*
 * Runs SQL through a SQLServerImplStatement and tracks the current result as either resultSet or
 * updateCount, never both at once. execute clears the previous result and warnings, sends the SQL,
 * then calls nextResult. nextResult asks the impl statement what comes next and either wraps its
 * token stream in a BaseResultSet or records a count. executeQuery and executeLargeUpdate are
 * built on execute and getMoreResults. close marks any open result set closed and closes the impl
 * statement only while the connection is still open, and many optional Statement methods throw
 * not-supported.
 */
package macromedia.jdbc.sqlserver.base;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import macromedia.jdbc.sqlserver.SQLServerImplStatement;

/**
 * The driver's java.sql.Statement: runs SQL text and steps through its results.
 */
public class BaseStatement implements Statement {

    /**
     * checkOpen and close both read this connection's closed state.
     */
    final BaseConnection connection;

    /**
     * Taken from the connection at construction, so this statement raises errors through the
     * connection's factory.
     */
    final BaseExceptions exceptions;

    /**
     * Supplied by the caller; execute clears it before each run.
     */
    final BaseWarnings warnings;

    /**
     * Does the server work; nextResult reads its result kind, update count and tokenStream.
     */
    final SQLServerImplStatement implStatement;

    /** The current result set, or null when the current result is a count or there is none. */
    BaseResultSet resultSet;

    /** The current update count; -1 when the current result is a result set or there is none. */
    long updateCount = -1;

    /**
     * Set by close and never reset, so a closed statement stays closed.
     */
    private boolean closed;

    BaseStatement(BaseConnection connection, SQLServerImplStatement implStatement, BaseWarnings warnings) {
        this.connection = connection;
        this.exceptions = connection.getExceptions();
        this.implStatement = implStatement;
        this.warnings = warnings;
    }

    void checkOpen() throws SQLException {
        if (closed || connection.isClosed()) {
            // Raised when either this statement or its connection is closed, with "statement" as
            // the message argument.
            throw exceptions.createException(6003, new String[] {"statement"});
        }
    }

    public boolean execute(String sql) throws SQLException {
        checkOpen();
        // The previous result set is marked closed and dropped before the new SQL is sent, so it
        // no longer stands as the current result.
        closeResultSet();
        warnings.clear();
        // Reset here so a count from the earlier run is not reported if the new response yields no
        // result.
        updateCount = -1;
        implStatement.execute(sql);
        // Returns true only when the first result is a result set.
        return nextResult();
    }

    /** Moves to the next result of the response. */
    boolean nextResult() throws SQLException {
        // Three outcomes: a result set, an update count, or anything else, which is treated as
        // having no further result.
        switch (implStatement.nextResult()) {
            case SQLServerImplStatement.RESULT_SET:
                // The new result set reads from the impl statement's token stream rather than from
                // a separate copy of the rows.
                resultSet = new BaseResultSet(this, implStatement.tokenStream);
                updateCount = -1;
                return true;
            case SQLServerImplStatement.UPDATE_COUNT:
                updateCount = implStatement.getUpdateCount();
                return false;
            default:
                // Both callers null resultSet beforehand, so here resultSet is null and the count
                // is -1, the "no more results" state.
                updateCount = -1;
                return false;
        }
    }

    /** Runs sql and returns its first result set; update counts before it are passed over. */
    public ResultSet executeQuery(String sql) throws SQLException {
        boolean isResultSet = execute(sql);
        // Skips update counts until a result set appears or the count is -1. For "UPDATE ...;
        // SELECT ...", execute returns false with count 5, then getMoreResults returns true and
        // that result set is returned.
        while (!isResultSet && updateCount != -1) {
            isResultSet = getMoreResults();
        }
        if (!isResultSet) {
            // A lone UPDATE gives false with count 3, then getMoreResults gives false with count
            // -1, so the loop ends without a set and 6004 is thrown.
            throw exceptions.createException(6004);
        }
        return resultSet;
    }

    public int executeUpdate(String sql) throws SQLException {
        // Narrowing cast; counts beyond the int range do not keep their value.
        return (int) executeLargeUpdate(sql);
    }

    /** Runs sql and returns its first update count, 0 when it has none. */
    public long executeLargeUpdate(String sql) throws SQLException {
        if (execute(sql)) {
            // A first result that is a result set throws 6008, and that set stays current until
            // the next execute or close.
            throw exceptions.createException(6008);
        }
        // -1, meaning no result at all, is reported as 0; a count of 7 is returned as 7.
        return Math.max(updateCount, 0);
    }

    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        return resultSet;
    }

    public int getUpdateCount() throws SQLException {
        checkOpen();
        // Narrowed to int; -1 still reads as -1.
        return (int) updateCount;
    }

    public long getLargeUpdateCount() throws SQLException {
        checkOpen();
        return updateCount;
    }

    public boolean getMoreResults() throws SQLException {
        checkOpen();
        // A set obtained earlier from getResultSet is marked closed before the next result
        // replaces it.
        closeResultSet();
        return nextResult();
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return warnings.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        checkOpen();
        warnings.clear();
    }

    public Connection getConnection() throws SQLException {
        checkOpen();
        return connection;
    }

    void closeResultSet() {
        if (resultSet != null) {
            // After this, resultSet is null, so a second call does nothing.
            resultSet.markClosed();
            resultSet = null;
        }
    }

    /** Closing drops what is left of the response, so the connection is free for others. */
    public void close() throws SQLException {
        // The flag makes repeated close calls do nothing after the first.
        if (!closed) {
            closed = true;
            closeResultSet();
            // When the connection is already closed, the impl statement is not closed here.
            if (!connection.isClosed()) {
                implStatement.close();
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Ends the statement running on another thread with error 6078; does nothing when none runs. */
    public void cancel() throws SQLException {
        // A closed statement throws 6003 here instead of passing the cancel on.
        checkOpen();
        implStatement.cancel();
    }

    public boolean isWrapperFor(Class<?> iface) {
        // True only for types this object itself implements.
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.createNotSupported();
    }

    // Not supported by this driver

    public void addBatch(String sql) throws SQLException {
        // Batch execution is not available; addBatch, clearBatch and executeBatch always throw.
        throw exceptions.createNotSupported();
    }

    public void clearBatch() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void closeOnCompletion() throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * The generated-key variants of execute and executeUpdate always throw, so only the plain SQL
     * forms run statements.
     */
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int[] executeBatch() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getFetchDirection() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getFetchSize() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getMaxFieldSize() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getMaxRows() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean getMoreResults(int current) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getQueryTimeout() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getResultSetConcurrency() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getResultSetHoldability() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getResultSetType() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean isPoolable() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setCursorName(String name) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setFetchDirection(int direction) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setFetchSize(int rows) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setMaxFieldSize(int max) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setMaxRows(int max) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setPoolable(boolean poolable) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Query timeout, like the other fetch and limit settings here, is neither read nor set by this
     * statement.
     */
    public void setQueryTimeout(int seconds) throws SQLException {
        throw exceptions.createNotSupported();
    }
}
