/*
 * Reads the rows of one result from a TDS token stream in a forward-only, read-only way. next()
 * asks the stream for each row. Every getter goes through value(), which checks state and index,
 * has the stream advance to the column and hands back its BaseDataValue for conversion. Label
 * getters resolve the label with findColumn and call the index form. Four flags hold the state:
 * onRow and done track position, closed is set by close() or by the statement through
 * markClosed(), and wasNull records the last value read. A column can be read only after next()
 * returned true. Every scrolling, updating and Calendar method throws.
 */
package macromedia.jdbc.sqlserver.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

import macromedia.jdbc.sqlserver.SQLServerColumn;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;

/**
 * The driver's forward-only, read-only java.sql.ResultSet over the rows a token stream reads.
 * Columns are read from the wire in order as they are asked for; earlier columns of the current
 * row keep their values.
 */
public class BaseResultSet implements ResultSet {

    /**
     * Provides the exception factory, the warnings list that next() passes to the stream and the
     * connection that the stream getters need; getStatement returns it.
     */
    private final BaseStatement statement;

    private final BaseExceptions exceptions;

    /**
     * Owned together with the connection: next() reads from it only while it is the connection's
     * active stream.
     */
    private final TdsTokenStream stream;

    /**
     * Taken from the stream once, in the constructor; index checks, findColumn and getMetaData all
     * use this same array.
     */
    private final SQLServerColumn[] columns;

    /**
     * True only from a next() that returned true until the next call of next(). value() refuses to
     * read without it.
     */
    private boolean onRow;

    /**
     * Once set it stays set: next() then returns false without touching the stream.
     */
    private boolean done;

    /**
     * Set by close() or markClosed(). From then on every method that calls checkOpen throws 6003.
     */
    private boolean closed;

    /**
     * Reflects the last column read by any getter, getObject included. It is false until the first
     * read.
     */
    private boolean wasNull;

    /**
     * The stream must already hold the result's column metadata, because columns is copied from it
     * here.
     */
    BaseResultSet(BaseStatement statement, TdsTokenStream stream) {
        this.statement = statement;
        this.exceptions = statement.exceptions;
        this.stream = stream;
        this.columns = stream.columns;
    }

    /**
     * 6003 is raised with "result set" as its argument.
     */
    private void checkOpen() throws SQLException {
        if (closed) {
            throw exceptions.createException(6003, new String[] {"result set"});
        }
    }

    /** The statement moved on to another result. */
    void markClosed() {
        // Has the same effect as close(), reached by the statement from inside the package.
        closed = true;
    }

    public boolean next() throws SQLException {
        checkOpen();
        // Once another statement took over the connection, this stream has no rows left to read.
        if (done || stream.tdsConnection.activeStream != stream) {
            // done is set here, so later calls return false at once even if this stream becomes
            // active again.
            done = true;
            onRow = false;
            return false;
        }
        // fetchRow's answer sets both flags: true puts the cursor on a row, false ends this result
        // for good.
        onRow = stream.fetchRow(statement.warnings);
        done = !onRow;
        return onRow;
    }

    /** Reads up to the column and returns its value for the current row. */
    private BaseDataValue value(int columnIndex) throws SQLException {
        checkOpen();
        // 6007 before the first next() and after next() has returned false.
        if (!onRow) {
            throw exceptions.createException(6007);
        }
        // 6005 for an index outside 1 through the column count, for example 4 on a three-column
        // result.
        if (columnIndex < 1 || columnIndex > columns.length) {
            throw exceptions.createException(6005, new String[] {String.valueOf(columnIndex)});
        }
        // advanceToColumn returns the column object whose value holds this row's data for the
        // asked column.
        SQLServerColumn col = stream.advanceToColumn(columnIndex, columnIndex);
        // An encrypted column's plain value is in its base column.
        BaseDataValue value = col.isEncrypted() ? col.getCryptoMetadata().getBaseColumn().value : col.value;
        // wasNull is updated before any conversion, so a getter that then fails to convert has
        // still recorded this column's null state.
        wasNull = value.isNull();
        return value;
    }

    /**
     * Answers for the last column read, not for any particular index, so reading another column in
     * between changes the answer.
     */
    public boolean wasNull() throws SQLException {
        checkOpen();
        return wasNull;
    }

    /**
     * Labels are searched first across all columns, then names, both ignoring case, and the lowest
     * index wins in each pass. For SELECT a AS b, b AS c, findColumn("b") returns 1, because the
     * label pass finds it before the name pass reaches column 2.
     */
    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].label.equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].name.equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        // 6006 naming the label when neither pass matches.
        throw exceptions.createException(6006, new String[] {columnLabel});
    }

    /**
     * Returns the value's own default Java object; no type is requested.
     */
    public Object getObject(int columnIndex) throws SQLException {
        return value(columnIndex).getObject();
    }

    public String getString(int columnIndex) throws SQLException {
        return value(columnIndex).getStringValue(-1, exceptions);
    }

    public int getInt(int columnIndex) throws SQLException {
        return value(columnIndex).getInt(exceptions);
    }

    public long getLong(int columnIndex) throws SQLException {
        return value(columnIndex).getLongValue(exceptions);
    }

    public short getShort(int columnIndex) throws SQLException {
        return value(columnIndex).getShortValue(exceptions);
    }

    public byte getByte(int columnIndex) throws SQLException {
        return value(columnIndex).toByte(exceptions);
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        return value(columnIndex).getBooleanValue(exceptions);
    }

    public float getFloat(int columnIndex) throws SQLException {
        return value(columnIndex).getFloat(exceptions);
    }

    public double getDouble(int columnIndex) throws SQLException {
        return value(columnIndex).getDouble(exceptions);
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return value(columnIndex).getBigDecimalValue(exceptions);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        return value(columnIndex).getBytesValue(-1, null, exceptions);
    }

    /**
     * A null DateTimeValue gives a null Date rather than an exception. getTime and getTimestamp do
     * the same with their types.
     */
    public Date getDate(int columnIndex) throws SQLException {
        DateTimeValue d = value(columnIndex).getDateTimeValue(Types.DATE, exceptions);
        return d == null ? null : d.toDate();
    }

    public Time getTime(int columnIndex) throws SQLException {
        DateTimeValue d = value(columnIndex).getDateTimeValue(Types.TIME, exceptions);
        return d == null ? null : d.toTime();
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        DateTimeValue d = value(columnIndex).getDateTimeValue(Types.TIMESTAMP, exceptions);
        return d == null ? null : d.toTimestamp();
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // Passes the statement's connection to the value along with the exception factory.
        return value(columnIndex).getBinaryStreamValue(-1, statement.connection, exceptions);
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        return value(columnIndex).getCharacterStreamValue(-1, statement.connection, exceptions);
    }

    /**
     * Each label getter runs findColumn on every call. A loop over many rows can look up the index
     * once and call the int form.
     */
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    /**
     * A new metadata object on each call, built over the same columns array.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return new BaseResultSetMetaData(columns);
    }

    public Statement getStatement() throws SQLException {
        checkOpen();
        return statement;
    }

    /**
     * Fixed answers that match what the class offers: movement only through next(), and no update
     * methods.
     */
    public int getType() throws SQLException {
        checkOpen();
        return TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        checkOpen();
        return CONCUR_READ_ONLY;
    }

    /**
     * Doesn't check state, so closing twice does no harm. Only the flag changes; nothing is read
     * from or sent on the stream.
     */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * True for ResultSet, its superinterfaces and this class. unwrap casts in exactly those cases
     * and throws otherwise.
     */
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.createNotSupported();
    }

    // Not supported by this driver

    public boolean absolute(int row) throws SQLException {
        // Positioning other than next() throws. These methods throw before any checkOpen, so even
        // on a closed result set they give the not-supported error rather than 6003.
        throw exceptions.createNotSupported();
    }

    public void afterLast() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void beforeFirst() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void cancelRowUpdates() throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * next() passes statement.warnings to the stream, so warnings from reading rows land in the
     * statement's list; this object keeps none of its own.
     */
    public void clearWarnings() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void deleteRow() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean first() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Array getArray(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Array getArray(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * For raw bytes getBinaryStream reads the column, and for text getCharacterStream does.
     */
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Only the getBigDecimal forms without a scale argument read the value.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Blob and Clob getters throw; getBinaryStream and getCharacterStream hand the same column
     * back as a stream.
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Clob getClob(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Clob getClob(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public String getCursorName() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Calendar getters throw. getDate, getTime and getTimestamp without a Calendar convert through
     * DateTimeValue.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getFetchDirection() throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Fetch size and direction can be neither read nor set; rows come from the stream one per
     * next() call.
     */
    public int getFetchSize() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public int getHoldability() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public String getNString(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * getString reads character columns through getStringValue.
     */
    public String getNString(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Typed and map-based getObject forms throw. getObject(int) returns the value's default
     * object.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Ref getRef(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Ref getRef(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * The class keeps no row counter, only the onRow and done flags.
     */
    public int getRow() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public URL getURL(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public URL getURL(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Warnings are read from the statement, the list next() fills.
     */
    public SQLWarning getWarnings() throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Row changes throw: insertRow, deleteRow, updateRow and the rowDeleted, rowInserted and
     * rowUpdated checks.
     */
    public void insertRow() throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Position queries throw. Callers learn the end of the rows when next() returns false.
     */
    public boolean isAfterLast() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean isBeforeFirst() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean isFirst() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean isLast() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean last() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void moveToCurrentRow() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void moveToInsertRow() throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * previous and relative throw, in line with TYPE_FORWARD_ONLY from getType.
     */
    public boolean previous() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void refreshRow() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean relative(int rows) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean rowDeleted() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean rowInserted() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public boolean rowUpdated() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setFetchDirection(int direction) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setFetchSize(int rows) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Every updateXxx method throws, in both index and label forms, in line with CONCUR_READ_ONLY
     * from getConcurrency.
     */
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Throws before reading its arguments, as the other update methods do, so an out-of-range
     * index gives the same error.
     */
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNull(String columnLabel) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateNull(int columnIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateObject(String columnLabel, Object x, int length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateObject(int columnIndex, Object x, int length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Since no updateXxx call can succeed, no change ever waits to be sent.
     */
    public void updateRow() throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Like every update method it throws at once, with no checkOpen, so a closed result set, a
     * null x or a bad index all give the not-supported error.
     */
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw exceptions.createNotSupported();
    }
}
