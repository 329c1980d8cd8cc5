/*
 * Implements CallableStatement on top of the prepared statement. parseCall matches the JDBC call
 * escape. A match is built around an RPC stream named after the procedure, with one extra leading
 * parameter slot when the {? = ...} form asks for the return status. By-name setters reuse the
 * indexed ones by setting pendingName around the call, so set stores name, type and value in two
 * parallel lists instead. At bind time the RPC stream gets the ordinary parameter set and then
 * each named value, in the order the names were first set. Getters drain the rest of the response,
 * take the return status or an OUTPUT value from the RPC stream and record wasNull.
 */
package macromedia.jdbc.sqlserver.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import macromedia.jdbc.sqlserver.SQLServerImplStatement;
import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserver.tds.TdsRpcStream;

/**
 * The driver's java.sql.CallableStatement. {call proc(?, ...)} and {? = call proc(?, ...)} call
 * the procedure by name in an RPC request; the OUTPUT values and the return status (index 1 of
 * the second form) are read from the response. Parameters set by name are sent as @name; output
 * parameters registered by name are sent and read back as @name. Other SQL runs as a prepared
 * statement.
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement {

    /**
     * Example: "{? = call dbo.p(?, ?)}" gives group 1 "? = ", group 2 "dbo.p" and group 3 "?, ?".
     * The name ends at whitespace, '(' or '}'. Without parentheses, group 3 is null. DOTALL lets
     * the argument list span several lines.
     */
    private static final Pattern CALL = Pattern.compile(
            "\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+([^\\s(}]+)\\s*(?:\\((.*)\\))?\\s*}\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Kept parallel with namedValues: the same index holds one name with its type, and that name's
     * value.
     */
    private final List<NamedParameter> namedParameters = new ArrayList<>();

    private final List<BaseDataValue> namedValues = new ArrayList<>();

    /** Output parameters registered by name; they are numbered in registration order. */
    private int namedOutputs;

    /** The name a by-name setter binds to while it runs the indexed setter. */
    private String pendingName;

    /**
     * Set by checkOut from the last output value fetched, by index or by name.
     */
    private boolean wasNull;

    /** The call escape in sql (group 1 the return marker, 2 the procedure, 3 the arguments), or null. */
    static Matcher parseCall(String sql) {
        // matches() needs the whole string to be the escape, so any text before or after it makes
        // this return null.
        Matcher call = CALL.matcher(sql);
        return call.matches() ? call : null;
    }

    /**
     * Used for SQL that is not a call escape; the text goes to the prepared statement as it is.
     */
    BaseCallableStatement(BaseConnection connection, SQLServerImplStatement implStatement, BaseWarnings warnings,
            String sql) {
        super(connection, implStatement, warnings, sql);
    }

    /**
     * The matcher must come from parseCall and have matched, because its groups are read here.
     */
    BaseCallableStatement(BaseConnection connection, SQLServerImplStatement implStatement, BaseWarnings warnings,
            TdsConnection tds, Matcher call) {
        // The parameter count is 1 for the return marker, plus what replaceMarkers returns for the
        // argument text. The last argument, firstParameter, is 1 only with the return marker, so
        // that user index 1 then means the return status.
        super(connection, implStatement, warnings,
                new TdsRpcStream(tds, tds.getReader(), tds.getWriter(), call.group(2), null),
                (call.group(1) == null ? 0 : 1)
                        + (call.group(3) == null ? 0 : replaceMarkers(call.group(3), new StringBuilder())),
                call.group(1) == null ? 0 : 1);
    }

    /**
     * Indexed setters go to the inherited set. While setNamed runs, pendingName is set, the index
     * is ignored, and the value is stored under the name instead.
     */
    @Override
    void set(int index, int jdbcType, BaseDataValue value) throws SQLException {
        if (pendingName == null) {
            super.set(index, jdbcType, value);
        } else {
            // Setting a name again replaces its value.
            int i = 0;
            // Linear search that ignores case, so "@Qty" and "@QTY" share one entry.
            while (i < namedParameters.size() && !namedParameters.get(i).name.equalsIgnoreCase(pendingName)) {
                i++;
            }
            // A name not yet seen gets null slots appended, so that i, now equal to the old size,
            // indexes them.
            if (i == namedParameters.size()) {
                namedParameters.add(null);
                namedValues.add(null);
            }
            // Setting a name again keeps its first position but replaces both the type and the
            // value. For example, setInt("@a", 1) then setString("@A", "x") leaves one entry
            // holding the string.
            namedParameters.set(i, new NamedParameter(pendingName, type(jdbcType)));
            namedValues.set(i, value);
        }
    }

    /** Runs an indexed setter for the parameter called name. */
    private void setNamed(String name, NamedSetter setter) throws SQLException {
        // The open check comes before pendingName is set, so a closed statement never routes a
        // value by name.
        checkOpen();
        // Stays set only while the setter runs. The finally block clears it even when the setter
        // throws, so later indexed setters are not taken for named ones.
        pendingName = name;
        try {
            setter.set();
        } finally {
            pendingName = null;
        }
    }

    /**
     * Its own interface rather than Runnable, so that the setter lambdas may throw SQLException.
     */
    private interface NamedSetter {
        void set() throws SQLException;
    }

    @Override
    void bind(ParameterSet set) throws SQLException {
        // Parameters passed by name replace the ? markers.
        boolean byName = set.namingMode == 1 || !namedParameters.isEmpty();
        // By name, the count passed is the number of outputs registered by name. Otherwise it is
        // the marker count minus the return-status slot: for "{? = call p(?, ?)}" with 3
        // parameters, that gives 3 - 1 = 2.
        rpc.bind(set, byName ? namedOutputs : parameterCount - firstParameter);
        // Named inputs follow the ordinary set, in the order their names were first set.
        for (int i = 0; i < namedParameters.size(); i++) {
            rpc.bindNamed(namedParameters.get(i), namedValues.get(i));
        }
    }

    /**
     * Also empties both named lists, so the next execution sends only the names set again.
     * namedOutputs is kept.
     */
    public void clearParameters() throws SQLException {
        super.clearParameters();
        namedParameters.clear();
        namedValues.clear();
    }

    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        // With no scale given, 0 is registered.
        registerOutParameter(parameterIndex, sqlType, 0);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        // The slot is relative to firstParameter. With a return marker, index 1 maps to slot 0
        // (the return status) and index 2 maps to slot 1.
        checkIndex(parameterIndex);
        ParameterInfo info = new ParameterInfo();
        info.jdbcType = sqlType;
        info.scale = scale;
        parameters.setOutputParameter(parameterIndex - firstParameter, info);
    }

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        registerOutParameter(parameterName, sqlType, 0);
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        checkOpen();
        ParameterInfo info = new ParameterInfo();
        info.name = parameterName;
        info.jdbcType = sqlType;
        info.scale = scale;
        // Switches the parameter set to naming mode, which bind then uses to pass values by name.
        parameters.namingMode = 1;
        // The pre-increment numbers named outputs 1, 2, ... in the order they are registered;
        // nothing is ever renumbered.
        parameters.setOutputParameter(++namedOutputs, info);
    }

    /** The value of an OUTPUT parameter, or the return status; the rest of the response is read first. */
    private BaseDataValue out(int parameterIndex) throws SQLException {
        checkIndex(parameterIndex);
        // The return status and OUTPUT values come from the response, so what is left of it is
        // read before they are looked up.
        implStatement.unpinStream();
        BaseDataValue v;
        // With a return marker, index 1 equals firstParameter and gets the return status.
        if (parameterIndex == firstParameter) {
            v = value(4);
            // When the response carried no return status, the holder from value(4) is returned
            // untouched.
            if (rpc.hasReturnStatus) {
                v.setInt(rpc.returnStatus);
            }
        } else {
            // OUTPUT values are numbered from 0 after the return-status slot. With a marker, index
            // 2 gives 2 - 1 - 1 = 0; without one, index 1 gives 1 - 0 - 1 = 0.
            v = rpc.getReturnValue(parameterIndex - firstParameter - 1);
        }
        return checkOut(v, String.valueOf(parameterIndex));
    }

    private BaseDataValue out(String parameterName) throws SQLException {
        // Unlike the indexed form there is no index check, only the open check. The name is looked
        // up as given.
        checkOpen();
        implStatement.unpinStream();
        return checkOut(rpc.getReturnValue(parameterName), parameterName);
    }

    private BaseDataValue checkOut(BaseDataValue v, String parameter) throws SQLException {
        if (v == null) {
            // Having no value for the index or name fails with error 6017, which names the
            // parameter as text.
            throw exceptions.createException(6017, new String[] {parameter});
        }
        // Recorded before any conversion, so wasNull reflects this parameter even if the getter's
        // conversion then throws.
        wasNull = v.isNull();
        return v;
    }

    public boolean wasNull() throws SQLException {
        // Reports the null state of the last output fetched by any getter, by index or by name.
        checkOpen();
        return wasNull;
    }

    public Object getObject(int parameterIndex) throws SQLException {
        // Each getter below fetches through out, which drains the response and updates wasNull,
        // and then converts the value with the statement's exception factory.
        return out(parameterIndex).getObject();
    }

    public Object getObject(String parameterName) throws SQLException {
        return out(parameterName).getObject();
    }

    public String getString(int parameterIndex) throws SQLException {
        // Passes -1 as the maximum length to the value holder.
        return out(parameterIndex).getStringValue(-1, exceptions);
    }

    public String getString(String parameterName) throws SQLException {
        return out(parameterName).getStringValue(-1, exceptions);
    }

    public boolean getBoolean(int parameterIndex) throws SQLException {
        return out(parameterIndex).getBooleanValue(exceptions);
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        return out(parameterName).getBooleanValue(exceptions);
    }

    public byte getByte(int parameterIndex) throws SQLException {
        return out(parameterIndex).toByte(exceptions);
    }

    public byte getByte(String parameterName) throws SQLException {
        return out(parameterName).toByte(exceptions);
    }

    public short getShort(int parameterIndex) throws SQLException {
        return out(parameterIndex).getShortValue(exceptions);
    }

    public short getShort(String parameterName) throws SQLException {
        return out(parameterName).getShortValue(exceptions);
    }

    public int getInt(int parameterIndex) throws SQLException {
        return out(parameterIndex).getInt(exceptions);
    }

    public int getInt(String parameterName) throws SQLException {
        return out(parameterName).getInt(exceptions);
    }

    public long getLong(int parameterIndex) throws SQLException {
        return out(parameterIndex).getLongValue(exceptions);
    }

    public long getLong(String parameterName) throws SQLException {
        return out(parameterName).getLongValue(exceptions);
    }

    public float getFloat(int parameterIndex) throws SQLException {
        return out(parameterIndex).getFloat(exceptions);
    }

    public float getFloat(String parameterName) throws SQLException {
        return out(parameterName).getFloat(exceptions);
    }

    public double getDouble(int parameterIndex) throws SQLException {
        return out(parameterIndex).getDouble(exceptions);
    }

    public double getDouble(String parameterName) throws SQLException {
        return out(parameterName).getDouble(exceptions);
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return out(parameterIndex).getBigDecimalValue(exceptions);
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        return out(parameterName).getBigDecimalValue(exceptions);
    }

    public byte[] getBytes(int parameterIndex) throws SQLException {
        // Passes -1 as the length and null as the second argument to the value holder.
        return out(parameterIndex).getBytesValue(-1, null, exceptions);
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        return out(parameterName).getBytesValue(-1, null, exceptions);
    }

    public Date getDate(int parameterIndex) throws SQLException {
        // The date, time and timestamp getters ask the holder for a DateTimeValue of the JDBC type
        // they need, then convert it to the java.sql class.
        return toDate(out(parameterIndex).getDateTimeValue(Types.DATE, exceptions));
    }

    public Date getDate(String parameterName) throws SQLException {
        return toDate(out(parameterName).getDateTimeValue(Types.DATE, exceptions));
    }

    public Time getTime(int parameterIndex) throws SQLException {
        return toTime(out(parameterIndex).getDateTimeValue(Types.TIME, exceptions));
    }

    public Time getTime(String parameterName) throws SQLException {
        return toTime(out(parameterName).getDateTimeValue(Types.TIME, exceptions));
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return toTimestamp(out(parameterIndex).getDateTimeValue(Types.TIMESTAMP, exceptions));
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        return toTimestamp(out(parameterName).getDateTimeValue(Types.TIMESTAMP, exceptions));
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        // The statement's connection is passed to the value holder along with the length of -1.
        return out(parameterIndex).getCharacterStreamValue(-1, connection, exceptions);
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        return out(parameterName).getCharacterStreamValue(-1, connection, exceptions);
    }

    /**
     * A null DateTimeValue stays null, so an SQL NULL reaches the caller as null. toTime and
     * toTimestamp do the same.
     */
    private static Date toDate(DateTimeValue d) {
        return d == null ? null : d.toDate();
    }

    private static Time toTime(DateTimeValue d) {
        return d == null ? null : d.toTime();
    }

    private static Timestamp toTimestamp(DateTimeValue d) {
        return d == null ? null : d.toTimestamp();
    }

    // Setters by name

    public void setNull(String parameterName, int sqlType) throws SQLException {
        // Each by-name setter runs the matching indexed setter with index 0 under setNamed. set
        // ignores that index while a name is pending, so the value is stored under parameterName.
        setNamed(parameterName, () -> setNull(0, sqlType));
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        setNamed(parameterName, () -> setBoolean(0, x));
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        setNamed(parameterName, () -> setByte(0, x));
    }

    public void setShort(String parameterName, short x) throws SQLException {
        setNamed(parameterName, () -> setShort(0, x));
    }

    public void setInt(String parameterName, int x) throws SQLException {
        setNamed(parameterName, () -> setInt(0, x));
    }

    public void setLong(String parameterName, long x) throws SQLException {
        setNamed(parameterName, () -> setLong(0, x));
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        setNamed(parameterName, () -> setFloat(0, x));
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        setNamed(parameterName, () -> setDouble(0, x));
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        setNamed(parameterName, () -> setBigDecimal(0, x));
    }

    public void setString(String parameterName, String x) throws SQLException {
        setNamed(parameterName, () -> setString(0, x));
    }

    public void setNString(String parameterName, String value) throws SQLException {
        setNamed(parameterName, () -> setNString(0, value));
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        setNamed(parameterName, () -> setBytes(0, x));
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        setNamed(parameterName, () -> setDate(0, x));
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        setNamed(parameterName, () -> setTime(0, x));
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        setNamed(parameterName, () -> setTimestamp(0, x));
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        setNamed(parameterName, () -> setObject(0, x));
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        setNamed(parameterName, () -> setObject(0, x, targetSqlType));
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        setNamed(parameterName, () -> setObject(0, x, targetSqlType));
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        setNamed(parameterName, () -> setBinaryStream(0, x, length));
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        setNamed(parameterName, () -> setBinaryStream(0, x, length));
    }

    /**
     * The stream forms of the setters go through the same setNamed path as the scalar ones.
     */
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        setNamed(parameterName, () -> setBinaryStream(0, x));
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        setNamed(parameterName, () -> setAsciiStream(0, x, length));
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        setNamed(parameterName, () -> setAsciiStream(0, x, length));
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        setNamed(parameterName, () -> setAsciiStream(0, x));
    }

    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        setNamed(parameterName, () -> setCharacterStream(0, reader, length));
    }

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        setNamed(parameterName, () -> setCharacterStream(0, reader, length));
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        setNamed(parameterName, () -> setCharacterStream(0, reader));
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        // The Blob and Clob forms likewise reuse the indexed setters through setNamed.
        setNamed(parameterName, () -> setBlob(0, x));
    }

    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        setNamed(parameterName, () -> setBlob(0, inputStream, length));
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        setNamed(parameterName, () -> setBlob(0, inputStream));
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        setNamed(parameterName, () -> setClob(0, x));
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        setNamed(parameterName, () -> setClob(0, reader, length));
    }

    public void setClob(String parameterName, Reader reader) throws SQLException {
        setNamed(parameterName, () -> setClob(0, reader));
    }

    // Not supported by this driver

    public Array getArray(int parameterIndex) throws SQLException {
        // Each method from here on throws the exception from createNotSupported, without reading
        // the statement's state.
        throw exceptions.createNotSupported();
    }

    public Array getArray(String parameterName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * The deprecated getter that takes a scale is refused, not mapped onto getBigDecimal.
     */
    @Deprecated
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Blob getBlob(String parameterName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Clob getClob(String parameterName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * The date, time and timestamp getters that take a Calendar throw, even though the forms
     * without one work.
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public NClob getNClob(String parameterName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * getNString throws, although getString returns character output values.
     */
    public String getNString(int parameterIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public String getNString(String parameterName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * The forms that take a type map or a target class both throw, for index and name alike.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Ref getRef(int parameterIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Ref getRef(String parameterName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public RowId getRowId(String parameterName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public URL getURL(int parameterIndex) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public URL getURL(String parameterName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Registering with a type name throws; only the forms taking a JDBC type and an optional scale
     * are served.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * Setters by name that take a Calendar throw, while the same setters without a Calendar work
     * through setNamed.
     */
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * The national-character stream and NClob setters by name all throw.
     */
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setNClob(String parameterName, NClob value) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * setNull with a type name throws, while setNull with a name and a JDBC type works through
     * setNamed.
     */
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        throw exceptions.createNotSupported();
    }

    /**
     * setURL by name throws, as does getURL above.
     */
    public void setURL(String parameterName, URL val) throws SQLException {
        throw exceptions.createNotSupported();
    }
}
