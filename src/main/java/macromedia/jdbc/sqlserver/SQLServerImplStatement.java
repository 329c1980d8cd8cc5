package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseWarnings;
import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserver.tds.TdsLanguageStream;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;

/**
 * Runs the SQL of one statement and steps through its results: result sets, update counts and
 * the end of the response.
 */
public class SQLServerImplStatement {

    /** Result kinds of nextResult, as TdsTokenStream.getResultType reports them. */
    public static final int RESULTS_DONE = 1;
    public static final int RESULT_SET = 2;
    public static final int UPDATE_COUNT = 3;

    /** The stream of the last execution; null before the first. */
    public TdsTokenStream tokenStream;

    private final SQLServerImplConnection implConnection;

    private final BaseWarnings warnings;

    /** Set while a cancel of this statement waits to be acknowledged. */
    private boolean cancelPending;

    public SQLServerImplStatement(SQLServerImplConnection implConnection, BaseWarnings warnings) {
        this.implConnection = implConnection;
        this.warnings = warnings;
    }

    public void setCancelPending(boolean b) {
        cancelPending = b;
    }

    /**
     * Reads and drops what is left of this statement's response, up to the acknowledgement of its
     * cancel when one was sent, freeing the connection.
     */
    public void unpinStream() throws SQLException {
        if (tokenStream != null && (tokenStream.tdsConnection.activeStream == tokenStream
                || tokenStream.tdsConnection.getCurrentStatement() == this)) {
            tokenStream.drainResults();
        }
    }

    /** Stops this statement while its response is being read; does nothing otherwise. */
    public void cancel() throws SQLException {
        TdsConnection tds = implConnection.tdsConnection;
        if (tokenStream != null && tds.activeStream == tokenStream && tds.getCurrentStatement() == null) {
            tds.sendAttention(this);
        }
    }

    /** Sends sql as a batch, after finishing the response another statement left unread. */
    public void execute(String sql) throws SQLException {
        TdsConnection tds = implConnection.tdsConnection;
        if (tds.activeStream != null) {
            tds.activeStream.drainResults();
        }
        TdsLanguageStream stream = new TdsLanguageStream(tds, tds.getReader(), tds.getWriter());
        stream.setSql(sql);
        tokenStream = stream;
        stream.execute(this, warnings);
    }

    /** Sends the request of an RPC stream, after finishing the response left unread. */
    public void execute(TdsTokenStream stream) throws SQLException {
        TdsConnection tds = implConnection.tdsConnection;
        if (tds.activeStream != null) {
            tds.activeStream.drainResults();
        }
        tokenStream = stream;
        stream.execute(this, warnings);
    }

    /**
     * Moves to the next result, draining the rows of the current result set that were not read.
     *
     * @return RESULT_SET, UPDATE_COUNT (see getUpdateCount) or RESULTS_DONE.
     */
    public int nextResult() throws SQLException {
        // The stream gives up the connection when its response ends.
        if (tokenStream == null || tokenStream.tdsConnection.activeStream != tokenStream) {
            return RESULTS_DONE;
        }
        if (tokenStream.getResultType() == RESULT_SET) {
            tokenStream.processPending(warnings);
            if (tokenStream.tdsConnection.activeStream != tokenStream) {
                return RESULTS_DONE;
            }
        }
        tokenStream.processResults(1, warnings);
        return tokenStream.getResultType();
    }

    public long getUpdateCount() {
        return tokenStream.getRowCount();
    }

    /** Drops the rest of the response when the statement is closed. */
    public void close() throws SQLException {
        unpinStream();
    }
}
