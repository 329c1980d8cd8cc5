/*
 * Prepares SQL for SQL Server and runs it with bound parameters. The constructor rewrites each ?
 * outside quoted text, bracketed names and comments into a numbered @Pn marker and builds one RPC
 * stream for that text. The setXxx methods wrap each Java value in a BaseDataValue and store it in
 * a ParameterSet under its index. execute binds that set to the stream, runs it through the
 * implementation statement and moves to the first result. addBatch queues copies of the set for
 * executeBatch, which runs them one request each or, with bulk load enabled and a plain INSERT ...
 * VALUES (?, ...) statement, sends them as rows of one bulk insert. The targetType field is shared
 * with the setters and is set only for the length of a setObject call that names a target type.
 */
package macromedia.jdbc.sqlserver.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import macromedia.jdbc.sqlserver.SQLServerColumn;
import macromedia.jdbc.sqlserver.SQLServerImplStatement;
import macromedia.jdbc.sqlserver.tds.RpcParamWriter;
import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserver.tds.TdsLanguageStream;
import macromedia.jdbc.sqlserver.tds.TdsRpcStream;

/**
 * The driver's java.sql.PreparedStatement: SQL text whose ? markers become @P1, @P2 ...; each
 * execution sends the bound parameters in one RPC request.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement {

    /**
     * Built once per statement and reused by every execution: execute binds fresh values into it,
     * and close uses it to unprepare on the server.
     */
    final TdsRpcStream rpc;

    /** The number of parameters the JDBC caller numbers. */
    final int parameterCount;

    /** The JDBC index before the first parameter sent: 1 when index 1 is a return status. */
    final int firstParameter;

    /**
     * The live set the setXxx methods fill, keyed by JDBC index minus firstParameter. execute()
     * sends it as it stands, and clearParameters empties it.
     */
    final ParameterSet parameters = new ParameterSet();

    /**
     * Parameter sets queued by addBatch, in call order. executeBatch runs them and then empties
     * the list in a finally block, even when a row fails.
     */
    private final List<ParameterSet> batch = new ArrayList<>();

    /** The JDBC type setObject was given, which replaces the type of the value's class; 0 if none. */
    private int targetType;

    /** INSERT INTO table [(columns)] VALUES (?, ...): group 1 the table, group 2 the columns. */
    private static final Pattern BULK_INSERT = Pattern.compile(
            "\\s*INSERT\\s+INTO\\s+([^\\s(]+)\\s*(?:\\(([^)]*)\\))?\\s*VALUES\\s*\\(\\s*\\?(?:\\s*,\\s*\\?)*\\s*\\)\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);

    /** With EnableBulkLoad, the SQL matched against BULK_INSERT, whose batches go as a bulk load; else null. */
    private final Matcher bulkInsert;

    /**
     * Rewrites the markers, so parameterCount is the number of ? found outside quotes and
     * comments. firstParameter is 0, so JDBC index n is stored under n.
     */
    BasePreparedStatement(BaseConnection connection, SQLServerImplStatement implStatement, BaseWarnings warnings,
            String sql) {
        super(connection, implStatement, warnings);
        StringBuilder text = new StringBuilder(sql.length() + 16);
        parameterCount = replaceMarkers(sql, text);
        firstParameter = 0;
        TdsConnection tds = connection.implConnection.tdsConnection;
        rpc = new TdsRpcStream(tds, tds.getReader(), tds.getWriter(), null, text.toString());
        // The Matcher is kept only when matches() succeeded on the whole text, which is what lets
        // bulkLoad read its groups later. For "insert into dbo.t (a, b) values (?, ?)", group 1 is
        // "dbo.t" and group 2 is "a, b".
        Matcher m = BULK_INSERT.matcher(sql);
        bulkInsert = connection.implConnection.enableBulkLoad && m.matches() ? m : null;
    }

    /**
     * Takes a stream the caller already built, with its own count and offset. No markers are
     * rewritten here, and batches never take the bulk path.
     */
    BasePreparedStatement(BaseConnection connection, SQLServerImplStatement implStatement, BaseWarnings warnings,
            TdsRpcStream rpc, int parameterCount, int firstParameter) {
        super(connection, implStatement, warnings);
        this.rpc = rpc;
        this.parameterCount = parameterCount;
        this.firstParameter = firstParameter;
        bulkInsert = null;
    }

    /**
     * Copies sql to text with the n-th ? outside quotes and comments written as @Pn.
     *
     * @return the number of markers.
     */
    static int replaceMarkers(String sql, StringBuilder text) {
        // Walks the text once, copying quoted strings, [bracketed] names and comments whole so
        // that a ? inside them is kept. Example: "SELECT ? FROM [a?] WHERE b = '?' -- ?" becomes
        // "SELECT @P1 FROM [a?] WHERE b = '?' -- ?" and 1 is returned.
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            int end = i;
            if (c == '\'' || c == '"' || c == '[') {
                // A quote or [ spans to the next matching quote or ]. A doubled quote in 'it''s'
                // ends the first span at the inner quote, and the following quote opens a second
                // span, so the whole literal is still copied unchanged.
                end = sql.indexOf(c == '[' ? ']' : c, i + 1);
            } else if (c == '-' && sql.startsWith("--", i)) {
                // A line comment is copied up to and including its newline.
                end = sql.indexOf('\n', i);
            } else if (c == '/' && sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i) + 1;
            } else if (c == '?') {
                // Markers are numbered by their position among the markers, so the third ? becomes
                // @P3.
                text.append("@P").append(++count);
                continue;
            }
            // When no closing quote, ] or newline exists, indexOf gave -1 and the rest of the text
            // is copied as is, ending the loop. An ordinary character leaves end at i, and just
            // that one character is copied.
            end = end < i ? sql.length() - 1 : end;
            text.append(sql, i, end + 1);
            i = end;
        }
        return count;
    }

    /**
     * Valid indexes run from 1 through parameterCount, so on a statement with no markers every
     * index fails. Others raise 6016 naming the index, and checkOpen runs first, so a closed
     * statement reports that instead.
     */
    void checkIndex(int index) throws SQLException {
        checkOpen();
        if (index < 1 || index > parameterCount) {
            throw exceptions.createException(6016, new String[] {String.valueOf(index)});
        }
    }

    /** Binds value as parameter index of the given JDBC type. */
    void set(int index, int jdbcType, BaseDataValue value) throws SQLException {
        checkIndex(index);
        // A new ParameterInfo is built for every call rather than an existing entry being changed.
        ParameterInfo info = new ParameterInfo();
        // A pending setObject target type wins over the setter's own type. setInt called through
        // setObject(i, 5, Types.BIGINT) is stored with BIGINT.
        info.jdbcType = type(jdbcType);
        info.setValue(value, true);
        // With firstParameter 1, JDBC index 2 goes under 1.
        parameters.setParameter(index - firstParameter, info);
    }

    /**
     * 0 means no override. Because Types.NULL is also 0, setObject(i, x, Types.NULL) keeps the
     * type of x's class.
     */
    int type(int jdbcType) {
        return targetType != 0 ? targetType : jdbcType;
    }

    BaseDataValue value(int kind) {
        return new BaseDataValue(connection, kind);
    }

    /**
     * Binds only the parameters past firstParameter: with parameterCount 3 and firstParameter 1,
     * two values are sent.
     */
    void bind(ParameterSet set) throws SQLException {
        rpc.bind(set, parameterCount - firstParameter);
    }

    /** Sends the parameters in one RPC request and moves to its first result. */
    boolean execute(ParameterSet set) throws SQLException {
        checkOpen();
        // A result set left from an earlier execution is closed before the new request uses the
        // connection.
        closeResultSet();
        warnings.clear();
        // Reset before sending, so a failing request can't leave the previous execution's count
        // readable.
        updateCount = -1;
        bind(set);
        implStatement.execute(rpc);
        // The answer follows PreparedStatement.execute: true when the first result is a result
        // set.
        return nextResult();
    }

    /**
     * parameters is not cleared after sending, so calling execute again resends the same values.
     */
    public boolean execute() throws SQLException {
        return execute(parameters);
    }

    /** Runs the statement and returns its first result set; update counts before it are passed over. */
    public ResultSet executeQuery() throws SQLException {
        boolean isResultSet = execute();
        // Update counts ahead of the rows are passed over. For an INSERT followed by a SELECT, the
        // first result has count 1; getMoreResults then reaches the SELECT and returns true. An
        // updateCount of -1 means results ran out.
        while (!isResultSet && updateCount != -1) {
            isResultSet = getMoreResults();
        }
        if (!isResultSet) {
            // 6004 when no result set came back at all.
            throw exceptions.createException(6004);
        }
        return resultSet;
    }

    /**
     * 6008 when the first result is a result set. A count of -1 is returned as 0.
     */
    public int executeUpdate() throws SQLException {
        if (execute()) {
            throw exceptions.createException(6008);
        }
        return (int) Math.max(updateCount, 0);
    }

    /**
     * Queues parameters.copy(). The live set is not cleared, so a value not set again carries over
     * into the next queued row.
     */
    public void addBatch() throws SQLException {
        checkOpen();
        batch.add(parameters.copy());
    }

    public void clearBatch() throws SQLException {
        checkOpen();
        batch.clear();
    }

    /** Runs every parameter set added, one request each, and returns their update counts. */
    public int[] executeBatch() throws SQLException {
        checkOpen();
        int[] counts = new int[batch.size()];
        try {
            // The bulk path is taken only for a non-empty batch. An empty batch returns an empty
            // array and sends nothing.
            if (bulkInsert != null && counts.length > 0) {
                return bulkLoad(counts);
            }
            for (int i = 0; i < counts.length; i++) {
                // One request per queued set, in addBatch order. A set that yields rows throws
                // 6008, later sets are not run, and the finally still empties the queue.
                if (execute(batch.get(i))) {
                    throw exceptions.createException(6008);
                }
                // Negative counts are recorded as 0.
                counts[i] = (int) Math.max(updateCount, 0);
            }
        } finally {
            batch.clear();
        }
        return counts;
    }

    /**
     * Sends the batch as one bulk load: the columns' metadata by a FMTONLY select, INSERT BULK, then
     * every parameter set as a row of one bulk message. counts gets 1 per row.
     */
    private int[] bulkLoad(int[] counts) throws SQLException {
        closeResultSet();
        warnings.clear();
        String table = bulkInsert.group(1);
        TdsConnection tds = connection.implConnection.tdsConnection;
        // A separate language stream learns the column layout: with FMTONLY ON the select returns
        // metadata and no rows. Group 2 "a, b" gives "SET FMTONLY ON SELECT a, b FROM dbo.t SET
        // FMTONLY OFF", and no column list gives SELECT *.
        TdsLanguageStream describe = new TdsLanguageStream(tds, tds.getReader(), tds.getWriter());
        describe.setSql("SET FMTONLY ON SELECT " + (bulkInsert.group(2) == null ? "*" : bulkInsert.group(2))
                + " FROM " + table + " SET FMTONLY OFF");
        describe.fmtOnlyMode = true;
        implStatement.execute(describe);
        // describe.columns is read only after processResults returns.
        describe.processResults(3, warnings);
        SQLServerColumn[] columns = describe.columns;
        // Each column's name and declared type make up the statement, for example "INSERT BULK
        // dbo.t (a int, b varchar(20))".
        StringBuilder sql = new StringBuilder("INSERT BULK ").append(table).append(" (");
        int[] ordinals = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(columns[i].name).append(' ').append(declaration(columns[i]));
            // Column i maps to ordinal i + 1, in the order the select returned the columns.
            ordinals[i] = i + 1;
        }
        implStatement.execute(sql.append(')').toString());
        // The INSERT BULK results are read to RESULTS_DONE before any row is written on the same
        // connection.
        while (implStatement.nextResult() != SQLServerImplStatement.RESULTS_DONE) {
        }
        // One RowData serves every row: each set overwrites all of its columns before
        // writeParamValues sends them.
        RowData row = new RowData(columns.length);
        RpcParamWriter writer = new RpcParamWriter(tds, tds.getReader(), tds.getWriter(), row, table, columns,
                ordinals, warnings, false, describe.getEncryptionKeys());
        writer.writeParamMetadata();
        for (ParameterSet set : batch) {
            for (int i = 0; i < columns.length; i++) {
                // Parameter n fills column n - 1, so the ? order must match the column order the
                // select returned. A parameter never set goes as null with Types.NULL.
                ParameterInfo info = set.getParameter(i + 1);
                row.set(i, info == null ? null : info.getValue(), info == null ? Types.NULL : info.jdbcType);
            }
            writer.writeParamValues();
        }
        writer.writeEndOfRpc();
        // Each row is reported as 1 without any count being read back from the server.
        Arrays.fill(counts, 1);
        return counts;
    }

    /** The column's type as a column definition: the type name with its length, precision and scale. */
    private static String declaration(SQLServerColumn column) {
        // Examples: varchar with precision 50 gives "varchar(50)", decimal 10 and 2 gives
        // "decimal(10,2)", datetime2 with scale 7 gives "datetime2(7)", and int stays "int".
        switch (column.typeName) {
            case "char":
            case "varchar":
            case "nchar":
            case "nvarchar":
            case "binary":
            case "varbinary":
                return column.typeName + "(" + column.precision + ")";
            case "decimal":
            case "numeric":
                return column.typeName + "(" + column.precision + "," + column.scale + ")";
            case "time":
            case "datetime2":
            case "datetimeoffset":
                return column.typeName + "(" + column.scale + ")";
            default:
                return column.typeName;
        }
    }

    /**
     * Empties only the live set; sets already queued by addBatch keep their values.
     */
    public void clearParameters() throws SQLException {
        checkOpen();
        parameters.clear();
    }

    /** Closing also drops the prepared text on the server. */
    public void close() throws SQLException {
        // Taken before super.close() turns isClosed() true. A second close therefore sends
        // nothing, and neither does a close after the connection has closed.
        boolean open = !isClosed() && !connection.isClosed();
        super.close();
        if (open && rpc.isPrepared()) {
            // The server-side prepared handle is dropped with the stream's own unprepare request
            // before the implementation statement closes.
            implStatement.execute(rpc.unprepareStream());
            implStatement.close();
        }
    }

    // Setters

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        set(parameterIndex, sqlType, BaseDataValue.createDefault(connection));
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        BaseDataValue v = value(9);
        v.setBoolean(x);
        set(parameterIndex, Types.BIT, v);
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        BaseDataValue v = value(3);
        v.setByte(x);
        set(parameterIndex, Types.TINYINT, v);
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        BaseDataValue v = value(3);
        v.setShort(x);
        set(parameterIndex, Types.SMALLINT, v);
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        BaseDataValue v = value(4);
        v.setInt(x);
        set(parameterIndex, Types.INTEGER, v);
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        BaseDataValue v = value(5);
        v.setLong(x);
        set(parameterIndex, Types.BIGINT, v);
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        BaseDataValue v = value(6);
        v.setFloat(x);
        set(parameterIndex, Types.REAL, v);
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        BaseDataValue v = value(7);
        v.setDouble(x);
        set(parameterIndex, Types.DOUBLE, v);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        BaseDataValue v = value(8);
        v.setBigDecimal(x);
        set(parameterIndex, Types.DECIMAL, v);
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        BaseDataValue v = value(10);
        v.setString(x);
        set(parameterIndex, Types.VARCHAR, v);
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        BaseDataValue v = value(10);
        v.setString(value);
        set(parameterIndex, Types.NVARCHAR, v);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        BaseDataValue v = value(2);
        v.setBytes(x);
        set(parameterIndex, Types.VARBINARY, v);
    }

    /** A date/time value of kind 13; scale is the number of fraction digits kept. */
    private void setDateTime(int parameterIndex, int jdbcType, LocalDateTime x, int scale) throws SQLException {
        // A null x gives a null DateTimeValue, and jdbcType is still recorded.
        BaseDataValue v = value(13);
        v.setDateTime(x == null ? null : new DateTimeValue(x, scale, 0, jdbcType));
        set(parameterIndex, jdbcType, v);
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        // The date's midnight is sent with scale 0, so it carries no fraction digits.
        setDateTime(parameterIndex, Types.DATE, x == null ? null : x.toLocalDate().atStartOfDay(), 0);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        // The Time becomes a local date-time in the JVM's zone through Timestamp, then its date is
        // replaced by the fixed day, leaving only the time of day. Scale 3 keeps milliseconds, so
        // 13:45:30.250 keeps .250.
        setDateTime(parameterIndex, Types.TIME,
                x == null ? null : new Timestamp(x.getTime()).toLocalDateTime().with(LocalDate.of(1970, 1, 1)), 3);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        // Scale 7 allows seven fraction digits, down to 100 nanoseconds.
        setDateTime(parameterIndex, Types.TIMESTAMP, x == null ? null : x.toLocalDateTime(), 7);
    }

    /** A stream of known length (kind 14 binary, 15 ASCII), or NULL for a null stream. */
    private void setStream(int parameterIndex, int kind, int jdbcType, InputStream x, long length)
            throws SQLException {
        BaseDataValue v = value(kind);
        if (x != null) {
            // A negative length means unknown: the whole stream is read into memory to learn its
            // size, so a 5-byte stream given without a length is sent with length 5. A read
            // failure becomes a SQLException.
            if (length < 0) {
                try {
                    byte[] b = x.readAllBytes();
                    x = new ByteArrayInputStream(b);
                    length = b.length;
                } catch (IOException e) {
                    throw exceptions.toSQLException(e);
                }
            }
            // A null stream skips the wrapper and is stored as null.
            x = new SizedInputStream(x, length);
        }
        if (kind == 14) {
            v.setBinaryStream(x);
        } else {
            v.setAsciiStream(x);
        }
        set(parameterIndex, jdbcType, v);
    }

    /** A character stream of known length (kind 18), or NULL for a null reader. */
    private void setReader(int parameterIndex, int jdbcType, Reader x, long length) throws SQLException {
        BaseDataValue v = value(18);
        // With an unknown length, the reader is drained in 4096-char chunks, and the length
        // becomes the number of chars read rather than bytes.
        if (x != null && length < 0) {
            StringBuilder s = new StringBuilder();
            char[] chunk = new char[4096];
            try {
                for (int n; (n = x.read(chunk)) >= 0;) {
                    s.append(chunk, 0, n);
                }
            } catch (IOException e) {
                throw exceptions.toSQLException(e);
            }
            x = new StringReader(s.toString());
            length = s.length();
        }
        v.setCharacterStream(x == null ? null : new SizedReader(x, length));
        set(parameterIndex, jdbcType, v);
    }

    /**
     * int lengths widen to long, and any negative value is handled as unknown.
     */
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setStream(parameterIndex, 14, Types.LONGVARBINARY, x, length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        setStream(parameterIndex, 14, Types.LONGVARBINARY, x, length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        setStream(parameterIndex, 14, Types.LONGVARBINARY, x, -1);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setStream(parameterIndex, 15, Types.LONGVARCHAR, x, length);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        setStream(parameterIndex, 15, Types.LONGVARCHAR, x, length);
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        setStream(parameterIndex, 15, Types.LONGVARCHAR, x, -1);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        setReader(parameterIndex, Types.LONGVARCHAR, reader, length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        setReader(parameterIndex, Types.LONGVARCHAR, reader, length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        setReader(parameterIndex, Types.LONGVARCHAR, reader, -1);
    }

    /**
     * A null Blob passes a null stream. Otherwise its binary stream goes with x.length() as the
     * size.
     */
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        setStream(parameterIndex, 14, Types.BLOB, x == null ? null : x.getBinaryStream(), x == null ? 0 : x.length());
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        setStream(parameterIndex, 14, Types.BLOB, inputStream, length);
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        setStream(parameterIndex, 14, Types.BLOB, inputStream, -1);
    }

    /**
     * A null Clob passes a null reader. Otherwise its character stream goes with x.length() as the
     * size.
     */
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        setReader(parameterIndex, Types.CLOB, x == null ? null : x.getCharacterStream(),
                x == null ? 0 : x.length());
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        setReader(parameterIndex, Types.CLOB, reader, length);
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        setReader(parameterIndex, Types.CLOB, reader, -1);
    }

    /** Binds x by its Java class, as the JDBC type that class maps to. */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        // java.sql.Date, Time and Timestamp are separate subclasses of java.util.Date, so each
        // reaches its own setter whatever the order. A null x binds as a VARCHAR null unless a
        // target type overrides it.
        if (x == null) {
            setNull(parameterIndex, Types.VARCHAR);
        } else if (x instanceof String) {
            setString(parameterIndex, (String) x);
        } else if (x instanceof Integer) {
            setInt(parameterIndex, (Integer) x);
        } else if (x instanceof Long) {
            setLong(parameterIndex, (Long) x);
        } else if (x instanceof Short) {
            setShort(parameterIndex, (Short) x);
        } else if (x instanceof Byte) {
            setByte(parameterIndex, (Byte) x);
        } else if (x instanceof Boolean) {
            setBoolean(parameterIndex, (Boolean) x);
        } else if (x instanceof Float) {
            setFloat(parameterIndex, (Float) x);
        } else if (x instanceof Double) {
            setDouble(parameterIndex, (Double) x);
        } else if (x instanceof BigDecimal) {
            setBigDecimal(parameterIndex, (BigDecimal) x);
        } else if (x instanceof BigInteger) {
            // A BigInteger becomes a BigDecimal of scale 0 bound as DECIMAL, so 12345 goes as
            // 12345.
            setBigDecimal(parameterIndex, new BigDecimal((BigInteger) x));
        } else if (x instanceof byte[]) {
            setBytes(parameterIndex, (byte[]) x);
        } else if (x instanceof Date) {
            setDate(parameterIndex, (Date) x);
        } else if (x instanceof Time) {
            setTime(parameterIndex, (Time) x);
        } else if (x instanceof Timestamp) {
            setTimestamp(parameterIndex, (Timestamp) x);
        } else if (x instanceof LocalDate) {
            // A LocalDate goes through java.sql.Date and so gets the same midnight and scale 0 as
            // setDate.
            setDate(parameterIndex, Date.valueOf((LocalDate) x));
        } else if (x instanceof LocalTime) {
            // A LocalTime gets scale 7, unlike setTime's 3, since it can carry nanoseconds.
            setDateTime(parameterIndex, Types.TIME, ((LocalTime) x).atDate(LocalDate.of(1970, 1, 1)), 7);
        } else if (x instanceof LocalDateTime) {
            setDateTime(parameterIndex, Types.TIMESTAMP, (LocalDateTime) x, 7);
        } else if (x instanceof Blob) {
            setBlob(parameterIndex, (Blob) x);
        } else if (x instanceof Clob) {
            setClob(parameterIndex, (Clob) x);
        } else if (x instanceof InputStream) {
            setBinaryStream(parameterIndex, (InputStream) x);
        } else if (x instanceof Reader) {
            setCharacterStream(parameterIndex, (Reader) x);
        } else {
            // checkIndex runs first, so a bad index or closed statement is reported before 6022
            // for a class with no mapping.
            checkIndex(parameterIndex);
            throw exceptions.createException(6022);
        }
    }

    /** Binds x as targetSqlType; the value is converted when the request is written. */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // The override lives in a field that set() reads through type(). The finally resets it
        // even if the setter throws, so later plain setters use their own types. setObject(1, 5,
        // Types.BIGINT) binds the Integer's value typed BIGINT.
        targetType = targetSqlType;
        try {
            setObject(parameterIndex, x);
        } finally {
            targetType = 0;
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        setObject(parameterIndex, x, targetSqlType);
    }

    // Not supported by this driver

    public void addBatch(String sql) throws SQLException {
        // Each Statement method that takes SQL text throws here; this object runs only the text
        // given at construction.
        throw exceptions.createNotSupported();
    }

    public boolean execute(String sql) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int executeUpdate(String sql) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * The Calendar forms throw; setDate, setTime and setTimestamp without one take local fields in
     * the JVM's zone.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw exceptions.createNotSupported();
    }
}
