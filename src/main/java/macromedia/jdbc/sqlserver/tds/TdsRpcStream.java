package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import macromedia.jdbc.sqlserver.SQLServerColumn;
import macromedia.jdbc.sqlserver.SQLServerImplStatement;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.base.BaseWarnings;
import macromedia.jdbc.sqlserver.base.NamedParameter;
import macromedia.jdbc.sqlserver.base.ParameterInfo;
import macromedia.jdbc.sqlserver.base.ParameterSet;
import macromedia.jdbc.sqlserver.ce.ParameterEncryption;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Sends a statement's parameters as an RPC request: a procedure called by name, or SQL text with
 * @P1, @P2 ... markers, prepared with sp_prepexec and run again with sp_execute while the
 * parameter types stay the same. The OUTPUT values and the return status are read from the
 * RETURNVALUE and RETURNSTATUS tokens of the response.
 */
public class TdsRpcStream extends TdsTokenStream {

    static final int RPC = 3;

    static final int SP_EXECUTE = 12;

    static final int SP_PREPEXEC = 13;

    static final int SP_UNPREPARE = 15;

    /** The procedure called by name; null for SQL text. */
    private final String procedureName;

    private final String sql;

    private TdsParameter[] parameters = new TdsParameter[0];

    /** Per parameter, the type of the encrypted column it goes to (see ParameterEncryption). */
    private ParameterInfo[] encryptedColumns = new ParameterInfo[0];

    private int parameterCount;

    /** The handle sp_prepexec returned; 0 before the text is prepared. */
    private int handle;

    /** Set while the response to sp_prepexec is read: its first RETURNVALUE is the new handle. */
    private boolean preparing;

    /** The handle parameter of sp_prepexec, sp_execute and sp_unprepare. */
    private TdsParameter handleParameter;

    /** OUTPUT values of the last call by parameter ordinal. */
    private final Map<Integer, SQLServerColumn> returnValues = new HashMap<>();

    /** Calls procedureName, or runs sql when procedureName is null. */
    public TdsRpcStream(TdsConnection c, SQLServerByteOrderedDataReader r, SQLServerByteOrderedDataWriter w,
            String procedureName, String sql) {
        super(c, r, w, RPC);
        this.procedureName = procedureName;
        this.sql = sql;
    }

    /** Binds parameters 1 to count of params for the next execution. */
    public void bind(ParameterSet params, int count) throws SQLException {
        if (parameters.length < count) {
            TdsParameter[] grown = new TdsParameter[count];
            System.arraycopy(parameters, 0, grown, 0, parameters.length);
            parameters = grown;
        }
        for (int i = 0; i < count; i++) {
            if (parameters[i] == null) {
                parameters[i] = new TdsParameter(tdsConnection, 38);
            }
        }
        bindParameters(params, count);
        parameterCount = count;
        // With column encryption the server tells which parameters go to encrypted columns when
        // the text is prepared; they are bound again to be typed for their columns.
        if (tdsConnection.columnEncryptionEnabled && sql != null && count > 0 && (handle == 0 || typeChanged())) {
            encryptedColumns = ParameterEncryption.describe(tdsConnection, sql, declarations(), parameters, count);
            bindParameters(params, count);
        }
    }

    /** Binds each parameter, one that goes to an encrypted column as that column's type. */
    private void bindParameters(ParameterSet params, int count) throws SQLException {
        for (int i = 0; i < count; i++) {
            ParameterInfo info = params.getParameter(i + 1);
            if (i < encryptedColumns.length && encryptedColumns[i] != null && info != null) {
                info.jdbcType = encryptedColumns[i].jdbcType;
                info.length = encryptedColumns[i].length;
            }
            parameters[i].bindFromRow(i + 1, params, true, 0, 0);
        }
    }

    private boolean typeChanged() {
        boolean changed = false;
        for (int i = 0; i < parameterCount; i++) {
            changed |= parameters[i].isTypeChanged();
        }
        return changed;
    }

    /** The parameters as declared to the server: @P1 int,@P2 nvarchar(4000),... */
    private String declarations() {
        StringBuilder declarations = new StringBuilder();
        for (int i = 0; i < parameterCount; i++) {
            if (i > 0) {
                declarations.append(',');
            }
            declarations.append(parameters[i].paramName).append(' ').append(parameters[i].getCryptoMetadata() != null
                    ? parameters[i].getSqlTypeString() : parameters[i].sqlTypeName);
        }
        return declarations.toString();
    }

    /** Adds a parameter passed by name after those bound by bind. */
    public void bindNamed(NamedParameter p, BaseDataValue value) throws SQLException {
        TdsParameter parameter = new TdsParameter(tdsConnection, 38);
        parameter.bindNamed(p, value);
        TdsParameter[] grown = new TdsParameter[parameterCount + 1];
        System.arraycopy(parameters, 0, grown, 0, parameterCount);
        grown[parameterCount++] = parameter;
        parameters = grown;
    }

    /** Whether SQL text has been prepared on the server. */
    public boolean isPrepared() {
        return handle != 0;
    }

    /** The OUTPUT value of the parameter at ordinal (0-based, as sent), or null if none came. */
    public BaseDataValue getReturnValue(int ordinal) {
        SQLServerColumn col = returnValues.get(ordinal);
        return col == null ? null : col.value;
    }

    /** The OUTPUT value of the parameter sent as @name, or null if none came. */
    public BaseDataValue getReturnValue(String name) {
        for (SQLServerColumn col : returnValues.values()) {
            if (col.name.equalsIgnoreCase("@" + name)) {
                return col.value;
            }
        }
        return null;
    }

    @Override
    protected void executeStatement(SQLServerImplStatement stmt) throws SQLException {
        prepareForExecute();
        returnValues.clear();
        hasReturnStatus = false;
        returnStatus = 0;
        try {
            byteWriter.reset();
            byteWriter.writeAllHeaders();
            byteWriter.converter = tdsConnection.unicodeConverter;
            if (procedureName != null) {
                byteWriter.writeShort(procedureName.length());
                byteWriter.writeString(procedureName);
                byteWriter.writeShort(0);
                writeParameters();
            } else if (sql == null) {
                writeHandleCall(SP_UNPREPARE);
                handle = 0;
            } else {
                if (handle != 0 && !typeChanged()) {
                    writeHandleCall(SP_EXECUTE);
                    writeParameters();
                } else {
                    // A prepared text whose parameter types changed is prepared again.
                    if (handle != 0) {
                        writeHandleCall(SP_UNPREPARE);
                        byteWriter.writeByte(0xFF);
                    }
                    writePrepareExecute();
                }
            }
            tdsConnection.beginMessage(mode);
            byteWriter.flush();
            byteReader.readResponse();
        } catch (TdsException e) {
            throw tdsConnection.exceptions.toSQLException(e);
        }
    }

    /** A stream whose execution drops the prepared text on the server. */
    public TdsRpcStream unprepareStream() {
        TdsRpcStream unprepare = new TdsRpcStream(tdsConnection, byteReader, byteWriter, null, null);
        unprepare.handle = handle;
        handle = 0;
        return unprepare;
    }

    private void writeProcedureId(int id) throws TdsException {
        byteWriter.writeShort(0xFFFF);
        byteWriter.writeShort(id);
        byteWriter.writeShort(0);
    }

    private void writeHandleCall(int id) throws TdsException, SQLException {
        writeProcedureId(id);
        handleParameter().bindInt((byte) 38, true, false, 4, 4, 0, handle);
        handleParameter.writeValue(byteWriter);
    }

    /** sp_prepexec: the handle (OUTPUT), the declarations @P1 type, ..., the text, the values. */
    private void writePrepareExecute() throws TdsException, SQLException {
        writeProcedureId(SP_PREPEXEC);
        handleParameter().bindString((byte) 38, true, true, 4, 0, 0, null);
        handleParameter.writeValue(byteWriter);
        writeText(declarations());
        for (int i = 0; i < parameterCount; i++) {
            parameters[i].saveType();
        }
        writeText(sql);
        writeParameters();
        preparing = true;
    }

    private TdsParameter handleParameter() {
        if (handleParameter == null) {
            handleParameter = new TdsParameter(tdsConnection, 38);
        }
        return handleParameter;
    }

    /** An nvarchar parameter; text over 4000 characters goes as nvarchar(max). */
    private void writeText(String text) throws TdsException, SQLException {
        TdsParameter p = new TdsParameter(tdsConnection, 38);
        p.bindString((byte) -25, true, false, text.length() > 4000 ? 65535 : 8000, text.length(), 0, text);
        p.writeValue(byteWriter);
    }

    private void writeParameters() throws TdsException, SQLException {
        for (int i = 0; i < parameterCount; i++) {
            if (parameters[i].getCryptoMetadata() != null) {
                parameters[i].writeBinaryParam(parameters[i].toBytes(), byteWriter);
            } else {
                parameters[i].writeValue(byteWriter);
            }
        }
    }

    /**
     * Reads the rest of the response token by token, keeping the handle and OUTPUT values in it.
     * After a cancel, the messages that follow are read too, up to the acknowledgement.
     */
    @Override
    public void drainResults() throws SQLException {
        if ((lastToken == -47 || lastToken == -46) && rowBatchCount > 0 && currentRowIndex + 1 <= encryptedColumns.length) {
            readRemainingColumns();
        }
        pendingCancel = false;
        processResults(3, null);
        try {
            while (tdsConnection.getCurrentStatement() != null) {
                byteReader.continueResponse();
                processResults(3, null);
            }
        } catch (TdsException e) {
            throw tdsConnection.exceptions.toSQLException(e);
        }
    }

    @Override
    protected boolean handleToken(final byte token, BaseWarnings handler) throws SQLException {
        if (token != -84) {
            return super.handleToken(token, handler);
        }
        try {
            readReturnValue();
        } catch (TdsException e) {
            throw tdsConnection.exceptions.toSQLException(e);
        }
        return true;
    }

    /** RETURNVALUE: ordinal, name, status, user type, flags, type info and the value. */
    private void readReturnValue() throws TdsException, SQLException {
        int ordinal = byteReader.readUnsignedShort();
        String name = byteReader.readString(byteReader.readUnsignedByte() * 2);
        byteReader.readUnsignedByte();
        SQLServerColumn col = new SQLServerColumn(tdsConnection.connection);
        readColumnTypeInfo(col, tdsConnection, byteReader, true);
        col.name = name;
        col.label = name;
        applyColumnType(tdsConnection, col, tdsConnection.connection.implConnection,
                false, false, true);
        col.data.readValue(this);
        if (preparing && ordinal == 0) {
            preparing = false;
            handle = col.value.getInteger();
        } else {
            returnValues.put(ordinal, col);
        }
    }
}
