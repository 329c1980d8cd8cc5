/*
 * Parses the server's token stream for a SQL Server connection. nextToken pulls one token byte
 * from byteReader and handleToken dispatches it, while processResults, readUpdateCount, fetchRow
 * and drainResults loop over that dispatch under a parseState that decides whether each token is
 * consumed or pushed back for a later caller. Metadata tokens build SQLServerColumn arrays keyed
 * by column-set id, and each row is then read column by column through advanceToColumn, with
 * readColumnValue and readLongValue decoding values into BaseDataValue or BaseWrappedValue
 * targets. Errors are chained into pendingException and thrown when processing stops, ENVCHANGE
 * tokens update state on the shared TdsConnection, and a routing change reconnects. Encrypted
 * columns carry crypto metadata whose base column receives each value after it passes through
 * CryptoHelper.
 */
package macromedia.jdbc.sqlserver.tds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.UUID;

import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import macromedia.jdbc.sqlserver.SQLServerColumn;
import macromedia.jdbc.sqlserver.SQLServerData;
import macromedia.jdbc.sqlserver.SQLServerDataBigInt;
import macromedia.jdbc.sqlserver.SQLServerDataBigIntNullable;
import macromedia.jdbc.sqlserver.SQLServerDataBinary;
import macromedia.jdbc.sqlserver.SQLServerDataBit;
import macromedia.jdbc.sqlserver.SQLServerDataBitNullable;
import macromedia.jdbc.sqlserver.SQLServerDataChar;
import macromedia.jdbc.sqlserver.SQLServerDataDate;
import macromedia.jdbc.sqlserver.SQLServerDataDatetime;
import macromedia.jdbc.sqlserver.SQLServerDataDatetime2;
import macromedia.jdbc.sqlserver.SQLServerDataDatetimeNullable;
import macromedia.jdbc.sqlserver.SQLServerDataDatetimeOffset;
import macromedia.jdbc.sqlserver.SQLServerDataDecimal;
import macromedia.jdbc.sqlserver.SQLServerDataFloat;
import macromedia.jdbc.sqlserver.SQLServerDataFloatNullable;
import macromedia.jdbc.sqlserver.SQLServerDataImage;
import macromedia.jdbc.sqlserver.SQLServerDataInteger;
import macromedia.jdbc.sqlserver.SQLServerDataIntegerNullable;
import macromedia.jdbc.sqlserver.SQLServerDataMoney;
import macromedia.jdbc.sqlserver.SQLServerDataMoneyNullable;
import macromedia.jdbc.sqlserver.SQLServerDataNChar;
import macromedia.jdbc.sqlserver.SQLServerDataNText;
import macromedia.jdbc.sqlserver.SQLServerDataNVarChar;
import macromedia.jdbc.sqlserver.SQLServerDataNVarCharMax;
import macromedia.jdbc.sqlserver.SQLServerDataReal;
import macromedia.jdbc.sqlserver.SQLServerDataRealNullable;
import macromedia.jdbc.sqlserver.SQLServerDataSmallDatetime;
import macromedia.jdbc.sqlserver.SQLServerDataSmallDatetimeNullable;
import macromedia.jdbc.sqlserver.SQLServerDataSmallInt;
import macromedia.jdbc.sqlserver.SQLServerDataSmallIntNullable;
import macromedia.jdbc.sqlserver.SQLServerDataSmallMoney;
import macromedia.jdbc.sqlserver.SQLServerDataSmallMoneyNullable;
import macromedia.jdbc.sqlserver.SQLServerDataText;
import macromedia.jdbc.sqlserver.SQLServerDataTime;
import macromedia.jdbc.sqlserver.SQLServerDataTinyInt;
import macromedia.jdbc.sqlserver.SQLServerDataTinyIntNullable;
import macromedia.jdbc.sqlserver.SQLServerDataUniqueIdentifier;
import macromedia.jdbc.sqlserver.SQLServerDataVarBinary;
import macromedia.jdbc.sqlserver.SQLServerDataVarBinaryMax;
import macromedia.jdbc.sqlserver.SQLServerDataVarChar;
import macromedia.jdbc.sqlserver.SQLServerDataVarCharMax;
import macromedia.jdbc.sqlserver.SQLServerDataVariant;
import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.SQLServerImplStatement;
import macromedia.jdbc.sqlserver.SQLServerLongData;
import macromedia.jdbc.sqlserver.base.BaseColumn;
import macromedia.jdbc.sqlserver.base.BaseColumns;
import macromedia.jdbc.sqlserver.base.BaseConnectionProperties;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.base.BaseDataValueKind;
import macromedia.jdbc.sqlserver.base.DateTimeValue;
import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.base.BaseWarnings;
import macromedia.jdbc.sqlserver.base.BaseWrappedValue;
import macromedia.jdbc.sqlserver.util.ByteCache;
import macromedia.jdbc.sqlserver.util.TdsException;
import macromedia.jdbc.sqlserver.util.UtilBytes;
import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.UtilDebug;
import macromedia.jdbc.sqlserver.util.UtilDecimal;
import macromedia.jdbc.sqlserver.util.UtilList;

/**
 * This base class represents a stream of Tabular Data Stream (TDS) data coming from
 * the server.  It breaks the incoming data into tokens and is able to invoke
 * methods in subclasses to process the different types of tokens in the stream.
 * <p>
 * This class is also able to process generic tokens such as
 * DONE, ERROR, INFO and ENVCHANGE.
 */
public abstract class TdsTokenStream {

    private static String footprint = "$Revision$";

    /**
     * Decides how handleToken treats metadata, row and DONE tokens. In state 2 they are pushed
     * back and processing stops. In state 1 processing stops after a counted DONE or after
     * metadata. In states 3 and 5 metadata is read and its rows drained, and state 4 reads
     * metadata without draining. processResults and readUpdateCount set it, and processPending
     * saves and restores it around a drain.
     */
    protected int parseState;
    /**
     * Holds parseState while processPending drains rows through fetchRow, because fetchRow can
     * re-enter processResults with state 2 and overwrite it. processResults also reads it: when a
     * drain began in state 5, the end of the response reports an update count rather than
     * RESULTS_DONE. processPending resets it to 0 once the drain is over.
     */
    int savedParseState = 0;

    public static final short STATE_CLOSED = 0;
    public static final short STATE_OPEN = 1;
    public static final short STATE_READY = 2;
    public static final short STATE_BUSY = 3;
    public static final short STATE_DONE = 4;
    public static final short STATE_ERROR = 5;

    /**
     * Shared connection whose reader, writer, transaction descriptor and active reader/stream
     * slots this stream reads and updates; reconnect replaces it with a new TdsConnection to the
     * routed host, so earlier references to the old one no longer match this field.
     */
    public TdsConnection tdsConnection;
    public boolean pendingFlush;
    public TdsParameter currentParameter;
    protected int mode;
    /** Track the type of results that have been processed. */
    protected int resultType;

    /** the row count */
    protected int rowCount;

    /** Rows read from the current result set */
    protected int rowBatchCount;

    /** the return status of a stored procedure call */
    public int returnStatus;
    /** do we have a return status */
    public boolean hasReturnStatus;

    /** the current column definitions */
    protected BaseColumns columnSet;

    /** All column sets keyed by id */
    protected Hashtable columnSetsById;

    /** the current column definitions */
    public SQLServerColumn[] columns;

    /** All columns arrays keyed by id */
    protected Hashtable columnsById;

    /** The current state of response token processing */
    private int metaState;

    /**
     * Idle meta state: plain ROW and NBCROW tokens are returned by fetchRow as rows of the default
     * column set. metaState moves through the states below to let compute rows (ALTROW) be read
     * under their own column set.
     */
    private static int META_IDLE = 0;

    /**
     * Set by fetchRow when an ALTROW arrives while not yet switched; the token is pushed back, and
     * readAltRow, called from handleToken, accepts the ALTROW only in this state.
     */
    private static int META_PENDING = 1;

    /**
     * Set by readAltRow after it switched to the compute column set, so the next fetchRow consumes
     * the pushed-back ALTROW as a row.
     */
    private static int META_ALTMETA = 2;

    /**
     * Set after a compute row is consumed, or when a plain row ends the compute rows; a plain row
     * seen in any state other than idle makes fetchRow push it back and report the end of the
     * current rows.
     */
    private static int META_ROWS = 3;

    /** Index of the next column to read in the current row. */
    public int currentRowIndex;

    /** Record an exception to be thrown at the end of the operation. */
    protected SQLException pendingException;

    /**
     * Source of every token byte. It supports pushing bytes back through unreadByte and
     * unreadShort, which this class uses so that a token one method stopped at is read again in
     * full by the next method. reconnect replaces it with the new connection's reader.
     */
    public SQLServerByteOrderedDataReader byteReader;

    /**
     * Receives the transaction descriptor whenever an ENVCHANGE begins or ends a transaction;
     * reconnect replaces it with the new connection's writer.
     */
    public SQLServerByteOrderedDataWriter byteWriter;

    /** All rows in response have been seen. */
    private boolean rowsDone;

    /** Table names read from TABNAME tokens. */
    protected UtilList tableNames;

    /** The number of columns that have long data to process. */
    private int longDataColumns = -1;

    /** Space used in decimal string operations. */
    private static final int DECIMAL_BUFFER_SIZE = 42;
    /**
     * readError sets error942Seen on the implementation connection when an ERROR token carries
     * this number; the exception is still chained as for any other error.
     */
    static final int ERROR_942 = 942;

    /**
     * readError sets error8525Seen on the implementation connection for this number, in the same
     * way as ERROR_942.
     */
    static final int ERROR_8525 = 8525;

    /** Character buffer for output of decimal conversions. */
    private char[] decimalChars;

    /** Word buffer for remainder during decimal conversions. */
    private int[] decimalWords;

    /** Null bitmap of the current NBCROW */
    public byte[] rowBitmap;

    /** Byte buffer length */
    private int rowBitmapLength;

    /** Whether the current row has a null bitmap */
    public boolean rowBitmapPresent;

    /**
     * Reusable buffers of sizes 1 to 16, created on first use by getScratchBuffer. A buffer handed
     * out is overwritten by the next request of the same size, so its contents must be consumed
     * before then; readColumnValue uses them for decimal magnitudes, money bytes and variant
     * collations.
     */
    private byte[] scratch1;
    private byte[] scratch2;
    private byte[] scratch3;
    private byte[] scratch4;
    private byte[] scratch5;
    private byte[] scratch6;
    private byte[] scratch7;
    private byte[] scratch8;
    private byte[] scratch9;
    private byte[] scratch10;
    private byte[] scratch11;
    private byte[] scratch12;
    private byte[] scratch13;
    private byte[] scratch14;
    private byte[] scratch15;
    private byte[] scratch16;
    /** lastToken holds the most recent token received */
    public byte lastToken = 0;

    /** Column Meta Data seen */
    public boolean hasColumnMetadata = false;

    /**
     * When true on a connection that is fmt-only aware, handleToken in parseState 3 or 5 stops
     * right after reading column metadata instead of draining rows; checkTransactionCount sets it
     * on its probe stream so the probe's row can then be fetched.
     */
    public boolean fmtOnlyMode = false;

    /**
     * Nonzero value set through setPacketLimit; while it is nonzero and the connection is not
     * fmt-only aware, handleToken continues past every DONE-family token whatever
     * processResultsHeader returned.
     */
    private int packetLimit = 0;

    /** Constant for the default column set, zero */
    static final Integer DEFAULT_COLUMN_SET = 0;

    /**
     * When this stream is the connection's active stream and this is true, prepareForExecute of
     * another stream drains the raw reader instead of calling drainIfPending on this one.
     */
    public boolean batchMode = false;

    /**
     * Counts COLMETADATA and ALTMETADATA tokens read while colMetaFlag equals 1;
     * readColumnMetadata increments it after the header and key table, before the columns are
     * read.
     */
    protected int colMetaSeen = 0;

    protected int colMetaFlag = 0;

    /**
     * Column encryption key table read at the start of the latest COLMETADATA when column
     * encryption is enabled; null after an ALTMETADATA, when encryption is off, or when the server
     * sends a key count of 0.
     */
    private macromedia.jdbc.sqlserver.ce.CekTable encryptionKeys;

    /**
     * Starts with no result type, a row count of -1 meaning none known, no current columns, empty
     * column-set maps keyed by id, idle meta state and an empty table-name list.
     */
    public TdsTokenStream(TdsConnection tdsConnection, SQLServerByteOrderedDataReader byteReader,
            SQLServerByteOrderedDataWriter byteWriter, int mode) {
        this.tdsConnection = tdsConnection;
        this.byteReader = byteReader;
        this.byteWriter = byteWriter;
        this.mode = mode;
        resultType = 0;
        rowCount = -1;
        rowBatchCount = 0;
        columnSetsById = new Hashtable<>();
        columnsById = new Hashtable<>();
        metaState = META_IDLE;
        pendingException = null;
        currentRowIndex = 0;
        rowsDone = false;
        tableNames = new UtilList();
    }

    /**
     * Base answer is false; subclasses may report a pending execution instead.
     */
    protected boolean isExecutionPending() {
        return false;
    }

    /**
     * Releases the long-data holder of every current column, and for each encrypted column also
     * the holder of its base column. The loop is skipped only when hasLongData has already counted
     * zero such columns; a count of -1, not yet taken, still releases.
     */
    public void releaseLongData() throws SQLException {
        if (longDataColumns != 0
                && columns != null) {
            for (int i = 0; i < columns.length; i++) {
                SQLServerColumn col = columns[i];
                if (col.longData != null) {
                    col.longData.release();
                }
                SQLServerLongData longData;
                if (col.isEncrypted()
                        && (longData = col.getCryptoMetadata().getBaseColumn().longData) != null) {
                    longData.release();
                }
            }
        }
    }

    /**
     * Counts the current columns that have a long-data holder on the first call and caches the
     * count until readColumnMetadata resets it to -1 for the next result set. columns must be
     * non-null when the count is taken.
     */
    public boolean hasLongData() {
        // The count is taken on the first call and cached until the next result set's metadata.
        if (longDataColumns == -1) {
            longDataColumns = 0;
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].longData != null) {
                    longDataColumns++;
                }
            }
        }

        if (longDataColumns > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads tokens until the next update count is known.
     *
     * @return true if no update count was found.
     */
    public boolean readUpdateCount(int[] updateCount, BaseWarnings handler) throws SQLException {
        // The count stays -1 until one is found: a RETURNSTATUS token turns it into 0, and the
        // first row count that processResultsHeader reports for a DONE token fills it.
        updateCount[0] = -1;
        pendingException = null;
        rowCount = -1;
        // parseState 1 makes processResultsHeader record the count of a counted DONE and stop, and
        // makes handleToken stop after metadata unless an ERROR or INFO token follows it.
        parseState = 1;
        while (true) {
            byte token;
            try {
                // A failure while reading the next token is thrown as it is.
                token = nextToken();
            } catch (SQLException e) {
                throw e;
            }
            // Token 0 from the reader marks the end of the response and ends the loop.
            if (token == 0) {
                break;
            }
            // DONEINPROC (-1) and DONEPROC (-2) get their status peeked first, so a final status
            // can end the loop right after the token is handled.
            if (token == -1 || token == -2) {
                try {
                    // Peek at the DONE status without consuming it
                    int status = byteReader.readUnsignedShort();
                    byteReader.unreadShort(status);
                    // Mask -128 is 0xFFFFFF80, so it tests bit 0x80 and every higher bit of the
                    // unsigned status; on a fmt-only aware connection a DONEPROC tests only bit 1
                    // instead. Example: status 0x0100 with mask -128 gives 0x0100, which is
                    // nonzero, so the token is handled and the loop ends.
                    int mask = -128;
                    if (tdsConnection.connection.implConnection.isFmtOnlyAware() && token == -2) {
                        mask = 1;
                    }
                    if ((status & mask) != 0) {
                        handleToken(token, handler);
                        break;
                    }
                    // A zero status also handles the token, then ends the response on the reader
                    // before leaving the loop.
                    if (status == 0) {
                        handleToken(token, handler);
                        byteReader.endResponse();
                        break;
                    }
                } catch (TdsException ex) {
                    throw tdsConnection.exceptions.toSQLException(ex);
                }
            }
            // Every other token, and a DONE-type token whose status did not end the loop, is
            // handled here; handleToken's return value is not consulted, so the loop continues
            // until the end of the response or a final status.
            handleToken(token, handler);
            // A RETURNSTATUS guarantees a count of at least 0 even when no DONE count follows.
            if (token == 121) {
                if (updateCount[0] == -1) {
                    updateCount[0] = 0;
                }
                continue;
            }
            // After COLMETADATA any rows of that result are read and discarded by processPending,
            // so the loop can reach the DONE token that follows them.
            if (token == -127) {
                processPending(handler);
                continue;
            }
            // Only the first row count is kept; later DONE counts do not overwrite it.
            if (updateCount[0] == -1 && rowCount != -1) {
                updateCount[0] = rowCount;
            }
        }
        // Errors collected during the loop win over any count: the count is set back to -1 and the
        // chained exception is thrown.
        if (pendingException != null) {
            updateCount[0] = -1;
            throw pendingException;
        }
        if (updateCount[0] == -1) {
            return true;
        }
        return false;
    }

    public final BaseColumns getColumnSet() {
        return columnSet;
    }

    public int getResultType() {
        return resultType;
    }

    public final int getRowCount() {
        return rowCount;
    }

    /**
     * Ends the current response and clears the connection's active reader and stream only where
     * they point at this stream's objects. If endResponse throws a TdsException, the exception is
     * swallowed and both slots keep their values.
     */
    public final void releaseConnection() {
        try {
            byteReader.endResponse();
            if (tdsConnection.activeReader == byteReader) {
                tdsConnection.activeReader = null;
            }
            if (tdsConnection.activeStream == this) {
                tdsConnection.activeStream = null;
            }
        } catch (TdsException ex) {
        }
    }

    /**
     * index is 1-based; 0, or a value above the column count, throws
     * ArrayIndexOutOfBoundsException, and a null columns array throws NullPointerException.
     */
    public final SQLServerColumn getColumn(int index) {
        return columns[index - 1];
    }

    /**
     * Gives names for a few TDS type codes and is used in error arguments; any other code yields
     * "Unknown: 0x" followed by the hex form of the byte.
     */
    static final String getTypeName(byte typeCode) {
        switch (typeCode) {
            case 31:
                return "VOID";
            case 37:
                return "VARBINARY";
            case 39:
                return "VARCHAR";
            case 45:
                return "BINARY";
            case 47:
                return "CHAR";
            case 58:
                return "SMALLDATETIME";
            case 59:
                return "SMALLFLOAT";
            case 60:
                return "MONEY";
            case 98:
                return "SQLVARIANT";
            case 122:
                return "SMALLMONEY";
            default:
                return "Unknown: 0x" + UtilBytes.toHex(typeCode);
        }
    }

    /**
     * Token bytes are signed, so each case is the signed value of the token byte; for example 0xD1
     * is 209 unsigned and -47 signed, the ROW token. Unknown tokens yield "Unknown token: 0x" plus
     * the hex form.
     */
    final String getTokenName(byte token) {
        switch (token) {
            case -127:
                return "COLMETADATA";
            case -120:
                return "ALTMETADATA";
            case -92:
                return "TABNAME";
            case -91:
                return "COLINFO";
            case -87:
                return "ORDER";
            case -86:
                return "ERROR";
            case -85:
                return "INFO";
            case -84:
                return "RETURNVALUE";
            case -83:
                return "LOGINACK";
            case -82:
                return "FEATURE_EXTENSION_ACK";
            case -47:
                return "ROW";
            case -46:
                return "NBCROW";
            case -45:
                return "ALTROW";
            case -29:
                return "ENVCHANGE";
            case -19:
                return "SSPI";
            case -18:
                return "FEDAUTHINFO";
            case -3:
                return "DONE";
            case -2:
                return "DONEPROC";
            case -1:
                return "DONEINPROC";
            case 96:
                return "DEBUG_CMD";
            case 120:
                return "OFFSET";
            case 121:
                return "RETURNSTATUS";
            default:
                return "Unknown token: 0x" + UtilBytes.toHex(token);
        }
    }

    /** Reads and discards the rest of the current response. */
    public void drainResults() throws SQLException {
        try {
            // If the last token was ROW or NBCROW, a row of this result was started and not every
            // column has been read, the remaining columns are skipped first so the reader sits at
            // the next token.
            if ((lastToken == -47 || lastToken == -46) && rowBatchCount > 0
                    && columns != null
                    && currentRowIndex + 1 <= columns.length) {
                readRemainingColumns();
            }
            // Tokens below are read straight from the reader, not through nextToken, so no cancel
            // check is made and lastToken is left unchanged while draining.
            byteReader.startDrain();
            while (true) {
                byte token = byteReader.readToken();
                // At the end of a response the reader continues into the next response while a
                // statement still owns the connection; with no current statement the loop ends.
                if (token == 0) {
                    byteReader.endResponse();
                    if (tdsConnection.getCurrentStatement() != null) {
                        byteReader.continueResponse();
                        continue;
                    }
                } else {
                    // parseState 3 makes handleToken consume metadata and drain rows rather than
                    // push them back, and the null handler makes INFO tokens be skipped unread.
                    parseState = 3;
                    handleToken(token, null);
                    // While a current statement exists, token handling goes on; with none, the
                    // response is ended after the first handled token and the loop stops.
                    if (tdsConnection.getCurrentStatement() != null) {
                        continue;
                    }
                    byteReader.endResponse();
                }
                break;
            }
            // Results are marked done and both active slots on the connection are cleared whatever
            // they held, even if another stream had set them.
            resultType = SQLServerImplStatement.RESULTS_DONE;
            tdsConnection.activeReader = null;
            tdsConnection.activeStream = null;
        } catch (TdsException ex) {
            throw tdsConnection.connection.handleException(tdsConnection.exceptions, ex);
        }
    }

    /**
     * Prepares the stream for execution: finishes any response still pending on the
     * connection and takes over the connection.
     *
     * @throws SQLException
     *             Internal error
     */
    protected void prepareForExecute() throws SQLException {
        try {
            SQLServerImplStatement prevCommand = tdsConnection.getCurrentStatement();
            // If a previous statement is current, its stream is unpinned; when that statement's
            // stream is this one, any cancel flag left from the earlier run is cleared first so
            // the next nextToken does not throw for it.
            if (prevCommand != null) {
                if (prevCommand.tokenStream == this) {
                    pendingCancel = false;
                }
                tdsConnection.getCurrentStatement().unpinStream();
            }

            // Finish the response another stream left on the connection
            if (tdsConnection.activeReader != null && tdsConnection.activeReader != byteReader) {
                // For TDS versions above 2, another stream's unfinished response is drained
                // through that stream's own token processing when draining is enabled for the
                // current transaction mode (no transaction, or manual commit) and that stream is
                // not in batch mode. Otherwise the raw reader drains its response, and a false
                // result raises error 6091.
                if (tdsConnection.getTdsVersion() > 2
                        && (tdsConnection.drainOnNoTransaction && tdsConnection.transactionDescriptor == 0L
                                || !tdsConnection.connection.autoCommit && tdsConnection.drainOnManualCommit)
                        && !tdsConnection.activeStream.batchMode) {
                    tdsConnection.activeStream.drainIfPending(tdsConnection.warnings);
                } else {
                    boolean readerRetValue;
                    try {
                        readerRetValue = tdsConnection.activeReader.drainResponse();
                    } catch (Exception e) {
                        // Any failure during the raw drain is converted and chained under error
                        // 6091, so the caller sees both the cause and that code.
                        throw tdsConnection.exceptions.chain(tdsConnection.exceptions.toSQLException(e), 1, 6091);
                    }
                    if (!readerRetValue) {
                        throw tdsConnection.exceptions.createException(6091);
                    }
                }
            }
            // Errors raised while draining our own pending results are ignored.
            try {
                // This drain of this stream's own results runs only when no reader is active or
                // the active reader is this stream's, so it never reads bytes that belong to
                // another stream's response.
                if (tdsConnection.getTdsVersion() > 2
                        && tdsConnection.connection.implConnection.drainPendingResults
                        && (tdsConnection.activeReader == null || tdsConnection.activeReader == byteReader)) {
                    // A partly read row is finished first, as in drainResults, so processResults
                    // starts at a token boundary.
                    if ((lastToken == -47 || lastToken == -46)
                            && columns != null
                            && currentRowIndex + 1 <= columns.length) {
                        readRemainingColumns();
                    }
                    // parseState 3 reads the rest of the response, draining rows of any result
                    // set, until the end of the response or a handler stops it.
                    processResults(3, tdsConnection.warnings);
                }
            } catch (SQLException e) {
            }

            // The response is ended whether or not draining ran, and only then does this stream
            // take the connection's active reader and stream slots.
            byteReader.endResponse();

            tdsConnection.activeReader = byteReader;
            tdsConnection.activeStream = this;
        } catch (TdsException ex) {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    /**
     * Read an ERROR token and record it as the pending exception.
     */
    final void readError() throws SQLException {
        try {
            // The token length is skipped, then fields are read in order: a 4-byte error number,
            // two single-byte fields, the message with a 2-byte character count doubled to bytes,
            // two names with 1-byte character counts, and a trailing number.
            byteReader.readUnsignedShort();
            int number = byteReader.readInt();
            byteReader.readUnsignedByte();
            byteReader.readUnsignedByte();
            String msg = byteReader.readString(byteReader.readUnsignedShort() * 2);
            byteReader.readString(byteReader.readUnsignedByte() * 2);
            byteReader.readString(byteReader.readUnsignedByte() * 2);

            // The trailing field is 4 bytes above TDS version 2 and 2 bytes otherwise; reading it
            // keeps the reader aligned with the next token.
            if (tdsConnection.getTdsVersion() > 2) {
                byteReader.readInt();
            } else {
                byteReader.readUnsignedShort();
            }

            // Only these two numbers set a flag on the implementation connection; the exception
            // below is built for every number.
            if (number == ERROR_8525) {
                tdsConnection.connection.implConnection.error8525Seen = true;
            } else if (number == ERROR_942) {
                tdsConnection.connection.implConnection.error942Seen = true;
            }

            // Each ERROR is chained onto any earlier pendingException under message 6001, with a
            // SQLState mapped from the server number and that number as vendor code, so several
            // errors in one response are all kept and thrown together.
            String[] ss = {msg};
            pendingException = tdsConnection.exceptions.chainWithVendorCode(pendingException, 1, 6001, ss,
                    SQLServerImplConnection.getSqlState(number), number);
        } catch (TdsException ex) {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    /**
     * Decipher an information or error token.
     */
    final boolean readInfoOrError(BaseWarnings handler) throws SQLException {
        boolean result = true;
        try {
            int length = byteReader.readUnsignedShort();
            // In parseState 2, if peekForTokens finds a prelogin token within length + 4 bytes,
            // the length and the INFO byte -85 are pushed back so the whole token is read again
            // later, and false stops token processing.
            if (parseState == 2 && byteReader.peekForTokens(length + 4, TdsConstants.PRELOGIN_TOKENS)) {
                // Put the token back so it is read again later
                byteReader.unreadShort(length);
                byteReader.unreadByte((byte) -85);
                return false;
            }

            // With no handler the token body is skipped, so no warning or exception is recorded
            // and handleErrorInfo is not called; the method then returns true.
            if (handler == null) {
                byteReader.skipBytes(length);
            } else {
                int number = byteReader.readInt();
                // Field layout mirrors readError: number, two single-byte fields, message with a
                // 2-byte character count, two names with 1-byte counts, and a 4-byte or 2-byte
                // trailing number chosen by TDS version.
                byte state = byteReader.readByte();
                byte severity = byteReader.readByte();
                String msg = byteReader.readString(byteReader.readUnsignedShort() * 2);
                byteReader.readString(byteReader.readByte() * 2);
                byteReader.readString(byteReader.readByte() * 2);
                if (tdsConnection.getTdsVersion() > 2) {
                    byteReader.readUnsignedInt();
                } else {
                    byteReader.readUnsignedShort();
                }

                String[] ss = {msg};

                // A message becomes a warning only while no exception is pending and its number is
                // not 4506. Numbers 5701 and 5703 are then dropped when connection warnings are
                // suppressed, unless all warnings are reported. Once an exception is pending, and
                // for number 4506, the message is chained onto pendingException instead.
                if (pendingException == null && number != 4506) {
                    if (number != 5701 && number != 5703
                            || !tdsConnection.connection.implConnection.suppressConnectionWarnings
                            || tdsConnection.connection.implConnection.reportAllWarnings) {
                        handler.addWarning(6001, ss, SQLServerImplConnection.getSqlState(number), number);
                    }
                } else {
                    pendingException = tdsConnection.exceptions.chainWithVendorCode(pendingException, 1, 6001, ss,
                            SQLServerImplConnection.getSqlState(number), number);
                }

                // handleErrorInfo decides whether processing continues; its value becomes
                // handleToken's result for this INFO token.
                result = handleErrorInfo(number, state, severity);
            }
            return result;
        } catch (TdsException ex) {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    /** Push additional errors out to the handler. */
    protected boolean handleErrorInfo(int number, byte state, byte severity) {
        // Base version continues processing for every message; subclasses may override it to stop
        // on a given number, state or severity.
        return true;
    }

    /**
     * Read and act on an ENVCHANGE token.
     */
    final void readEnvChange(BaseWarnings handler) throws TdsException, SQLException {
        int tokenLength = byteReader.readUnsignedShort() - 1; // -1 for the type byte
        byte envType = byteReader.readByte();

        // Types 8 and 11 carry a length byte and an 8-byte transaction descriptor, which both the
        // connection and the writer take; one trailing byte is then skipped to reach the next
        // token.
        if (envType == 8 || envType == 11) {
            // Transaction begin
            byteReader.readByte();
            tdsConnection.transactionDescriptor = byteReader.readLong();
            byteWriter.setTransactionDescriptor(tdsConnection.transactionDescriptor);
            byteReader.skipBytes(1);
        } else if (envType == 9 || envType == 10 ||
                envType == 12 || envType == 17) {
            // Transaction ended
            byteReader.readByte();
            // Types 9, 10, 12 and 17 clear the descriptor to 0 on the connection and the writer,
            // then consume a length byte and an 8-byte value without using them.
            tdsConnection.transactionDescriptor = 0L;
            byteWriter.setTransactionDescriptor(0L);
            byteReader.readByte();
            byteReader.readLong();
        } else if (envType == 18) {
            // Type 18 is consumed as two bytes with no effect on connection state.
            byteReader.readByte();
            byteReader.readByte();
        } else if (envType == 16 ||
                envType == 19) {
            // Types 16 and 19 read a 1-byte length, that many bytes as a string and one more byte,
            // without using the value.
            byte b1 = byteReader.readByte();
            byteReader.readString(b1);
            byteReader.readByte();
        } else if (envType == 13) {
            // Type 13 reads a character count, doubled to bytes, and one trailing byte, ignoring
            // the value.
            byte b1 = byteReader.readByte();
            byteReader.readString(b1 * 2);
            byteReader.readByte();
        } else if (envType == 15) {
            // Type 15 is skipped whole using the token length minus the type byte already read.
            byteReader.skipBytes(tokenLength);
        } else if (envType == 20) { // routing
            // Routing carries a 2-byte value length, which is not used, then a protocol byte, a
            // 2-byte port and a host name given as a 2-byte character count.
            byteReader.readUnsignedShort();
            // skip protocol
            byteReader.skipBytes(1);
            int port = byteReader.readUnsignedShort();
            short hostLength = byteReader.readShort();
            String redirectServer = byteReader.readString(hostLength * 2);
            // The response is ended and the old connection closed before logging in elsewhere,
            // since reconnect replaces tdsConnection, byteReader and byteWriter on this stream; a
            // close failure is converted and thrown.
            byteReader.endResponse();

            try {
                tdsConnection.close();
            } catch (SQLException e) {
                throw tdsConnection.exceptions.toSQLException(e);
            }

            // The array holds host, port and, after a failure, the error message; it feeds warning
            // 7019 on success or exception 7030 with SQLState 08001 on failure.
            String[] ss = new String[3];
            ss[0] = redirectServer;
            ss[1] = Integer.toString(port);
            try {
                // When the connection has multi-subnet failover on, the property is set to false
                // for the routed login and set back to true in the finally block whether the login
                // succeeds or fails.
                if (tdsConnection.connection.implConnection.multiSubnetFailover) {
                    tdsConnection.connection.implConnection.connectProps.put("MULTISUBNETFAILOVER", "false");
                }
                reconnect(redirectServer, port, handler);
                tdsConnection.warnings.addWarningWithArgs(7019, ss);
            } catch (SQLException e) {
                ss[2] = e.getMessage();
                throw tdsConnection.exceptions.chainWithState(e, 0, 7030, ss, "08001");
            } finally {
                if (tdsConnection.connection.implConnection.multiSubnetFailover) {
                    tdsConnection.connection.implConnection.connectProps.put("MULTISUBNETFAILOVER", "true");
                }
            }
        } else {
            String newValue;
            byte newLen = byteReader.readByte();

            // Type 7 carries raw collation bytes with a byte count; the collation is stored, and a
            // failure to apply it is kept in pendingException rather than thrown.
            if (envType == 7) { // Read the binary collation information
                byte[] bin = new byte[newLen];
                byteReader.readBytes(bin, 0, newLen);
                tdsConnection.setCollation(bin);
                try {
                    tdsConnection.applyCollation(bin);
                } catch (SQLException e) {
                    pendingException = e;
                }
                newValue = "";
            } else if (envType == 3) {
                // Type 3 names a character set with a character count; a failure to set it
                // replaces pendingException with that exception.
                newValue = byteReader.readString(newLen * 2);

                // Handle servers that return "iso_1" instead of "Cp1252"
                if (newValue.equalsIgnoreCase("iso_1")) {
                    newValue = "Cp1252";
                }
                try {
                    tdsConnection.setCharset(newValue);
                } catch (SQLException e) {
                    pendingException = e;
                }
            } else {
                newValue = byteReader.readString(newLen * 2);
            }

            // The old value is skipped: as raw bytes for a collation, and as a character count
            // doubled to bytes for every other type.
            byte oldLen = byteReader.readByte();
            if (envType == 7) {
                byteReader.skipBytes(oldLen);
            } else {
                byteReader.skipBytes(oldLen * 2);
            }

            // Process database & packet size changes locally
            if (envType == 1 || envType == 2) {
                // Type 1 changes the catalog, type 2 is read without being applied, and type 4
                // parses the new value as the packet size; other types only consume their values.
                if (envType == 1) {
                    tdsConnection.setCatalog(newValue);
                }
            } else if (envType == 4) {
                tdsConnection.setPacketSize(Integer.valueOf(newValue));
            }
        }
    }

    /**
     * Opens a new connection to the host named in a ROUTING token and logs in.
     * 
     * @param host
     *            ip address or named instance host.
     * @param port
     *            tcp/ip port
     */
    public void reconnect(String host, int port, BaseWarnings handler) throws SQLException {
        BaseConnectionProperties cp = tdsConnection.connection.implConnection.connectProps;
        // replyBufferSize stays 0 when the property is absent or does not parse as an integer.
        String tmpString = cp.get("replyBufferSize");
        int replyBufferSize = 0;
        if (tmpString != null) {
            try {
                replyBufferSize = Integer.parseInt(tmpString);
            } catch (Exception e) {
            }
        }

        // Pick the largest packet size if none was specified
        int maxPacketSize = 32767;
        tmpString = cp.get("packetSize");
        int packetSize = maxPacketSize;
        if (tmpString != null) {
            try {
                // Values up to 63 other than -1 are taken as multiples of 512 bytes, with 0 kept
                // as 0; -1 and values above 63 give 32767, and an unparsable value leaves 32767.
                // Example: 8 gives 4096, 64 gives 32767.
                int parsedSize = Integer.parseInt(tmpString);
                if (parsedSize != -1 && parsedSize <= 63) {
                    if (parsedSize == 0) {
                        packetSize = 0;
                    } else {
                        packetSize = parsedSize * 512;
                    }
                } else {
                    packetSize = maxPacketSize;
                }
            } catch (Exception e) {
            }
        }

        // The cache size is read through the old connection before tdsConnection is replaced.
        int longDataCacheSize = tdsConnection.connection.getLongDataCacheSize();

        // The new connection reuses the old connection's properties, password, warnings,
        // exceptions and owning connection; from here on, tdsConnection refers to the routed
        // server and the old object is no longer reachable through this stream.
        tdsConnection = new TdsConnection(host, Integer.toString(port), false, new String(cp.getPasswordChars()),
                cp.get("authenticationMethod"), cp.get("encryptionMethod"), replyBufferSize, packetSize, longDataCacheSize,
                cp.get("codePageOverride"), cp, tdsConnection.connection.implConnection.warnings,
                tdsConnection.connection.implConnection.exceptions, tdsConnection.connection);

        byteWriter = tdsConnection.getWriter();
        byteReader = tdsConnection.getReader();
        // When prelogin is enabled it is marked done on the new connection, then a login stream
        // authenticates against the routed host using database, application, program, address and
        // workstation values from the properties.
        if (tdsConnection.preLoginEnabled) {
            tdsConnection.preLoginDone = true;
        }

        new TdsLoginStream(tdsConnection, byteReader, byteWriter, handler, tdsConnection.getUsername(), cp.get("databaseName"),
                cp.get("applicationName"), cp.get("programID"), cp.get("netAddress"), cp.get("wsid"),
                host, cp).executeStatement(null);
    }

    /**
     * Process a DONE, DONEPROC or DONEINPROC token.
     * 
     * @return true if token processing should continue.
     */
    final boolean processResultsHeader(byte startToken) throws SQLException {
        try {
            // The token body is a 2-byte status, a 2-byte command and a row count of 8 bytes above
            // TDS version 2 or 4 bytes otherwise. Each branch below either reads the count or
            // pushes status, command and token back, so the reader stays aligned either way.
            int status = byteReader.readUnsignedShort();
            int curCmd = byteReader.readUnsignedShort();
            boolean retVal;

            // Bit 0x20 passes control to handleAttention, then the count is discarded and
            // processing continues.
            if ((status & 0x20) != 0) {
                // attention acknowledged
                tdsConnection.handleAttention(null);
                if (tdsConnection.getTdsVersion() > 2) {
                    byteReader.readLong();
                } else {
                    byteReader.readInt();
                }
                retVal = true;
            } else if ((status & 2) != 0 && pendingException == null) {
                if (tdsConnection.getCurrentStatement() == null) {
                    String[] ss = {Integer.toString(curCmd)};
                    pendingException = tdsConnection.exceptions.chainWithState(pendingException, 1, 7007, ss, "08006");
                }
                if (tdsConnection.getTdsVersion() > 2) {
                    byteReader.readLong();
                } else {
                    byteReader.readInt();
                }
                retVal = true;
            } else if ((status & 0x10) != 0 && curCmd != 193 && curCmd != 224) {
                if (parseState == 2) {
                    // Put the token back
                    byteReader.unreadShort(curCmd);
                    byteReader.unreadShort(status);
                    byteReader.unreadByte(startToken);
                    retVal = false;
                } else if (parseState == 1) {
                    resultType = SQLServerImplStatement.UPDATE_COUNT;
                    if (tdsConnection.getTdsVersion() > 2) {
                        rowCount = (int) byteReader.readLong();
                    } else {
                        rowCount = byteReader.readInt();
                    }
                    retVal = false;
                } else if (parseState == 5) {
                    resultType = SQLServerImplStatement.UPDATE_COUNT;
                    if (tdsConnection.getTdsVersion() > 2) {
                        rowCount = (int) byteReader.readLong();
                    } else {
                        rowCount = byteReader.readInt();
                    }
                    retVal = true;
                } else {
                    if (tdsConnection.getTdsVersion() > 2) {
                        byteReader.readLong();
                    } else {
                        byteReader.readInt();
                    }
                    retVal = true;
                }
            } else if (curCmd != 193 && curCmd != 224) {
                if (curCmd != 198 && curCmd != 216 && curCmd != 199 && curCmd != 222 && curCmd != 223 && curCmd != 253) {
                    if (tdsConnection.getTdsVersion() > 2) {
                        byteReader.readLong();
                    } else {
                        byteReader.readInt();
                    }
                    retVal = true;
                } else {
                    int savedRowCount = rowCount; // save a rowcount found previously

                    if (parseState == 2) {
                        byteReader.unreadShort(curCmd);
                        byteReader.unreadShort(status);
                        byteReader.unreadByte(startToken);
                        retVal = false;
                    } else if (parseState == 1) {
                        resultType = SQLServerImplStatement.UPDATE_COUNT;
                        if (tdsConnection.getTdsVersion() > 2) {
                            rowCount = (int) byteReader.readLong();
                        } else {
                            rowCount = byteReader.readInt();
                        }
                        // On fmt-only aware connections a count of -1 becomes 0 except for command
                        // 253, and a count below 1 falls back to a count seen earlier. Example:
                        // earlier 5 and new 0 give 5; earlier -1 and new -1 with command 198 give
                        // 0.
                        if (tdsConnection.connection.implConnection.isFmtOnlyAware()
                                && curCmd != 253 && rowCount == -1) {
                            rowCount = 0;
                        }
                        if (tdsConnection.connection.implConnection.isFmtOnlyAware()
                                && rowCount < 1 && savedRowCount != -1) {
                            rowCount = savedRowCount;
                        }
                        retVal = false;
                    } else if (parseState == 5) {
                        resultType = SQLServerImplStatement.UPDATE_COUNT;
                        if (tdsConnection.getTdsVersion() > 2) {
                            rowCount = (int) byteReader.readLong();
                        } else {
                            rowCount = byteReader.readInt();
                        }
                        if (tdsConnection.connection.implConnection.isFmtOnlyAware()
                                && curCmd != 253 && rowCount == -1) {
                            rowCount = 0;
                        }
                        if (tdsConnection.connection.implConnection.isFmtOnlyAware()
                                && rowCount < 1 && savedRowCount != -1) {
                            rowCount = savedRowCount;
                        }
                        retVal = true;
                    } else {
                        if (tdsConnection.getTdsVersion() > 2) {
                            byteReader.readLong();
                        } else {
                            byteReader.readInt();
                        }
                        retVal = true;
                    }
                }
            } else {
                // Commands 193 and 224 never yield a count; in parseState 1 they stop processing
                // only once a result set has been seen in this response.
                if (tdsConnection.getTdsVersion() > 2) {
                    byteReader.readLong();
                } else {
                    byteReader.readInt();
                }
                if (parseState == 1 && resultType == SQLServerImplStatement.RESULT_SET) {
                    retVal = false;
                } else {
                    retVal = true;
                }
            }

            return retVal;
        } catch (TdsException ex) {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    /**
     * Parse raw column data from the Data Stream into the target location
     * provided.
     * 
     * @param jdbcType
     *            JDBC type for type checking
     * @param target
     *            Target for the data. Either BaseWrappedValue or BaseDataValue
     * @param typeCode
     *            TDS type identifier
     * @param converter
     *            Character converter for the data
     * @param precision
     *            Value precision
     * @param scale
     *            Value scale
     * @param lengthGiven
     *            Whether length is already known.
     * @param length
     *            Data length if lengthGiven is true.
     * @param wrapped
     *            Value false if target is BaseDataValue, true if BaseWrappedValue
     * @param bytes
     *            Data if already received from wire. Null if no data present.
     * @param offset
     *            Passed on when reading a sql_variant base value.
     * @param fromBytes
     *            True if passing data already cached, false if reading data from wire.
     */
    void readColumnValue(final int jdbcType, final Object target, final byte typeCode,
            final CharacterConverter converter, final int precision, int scale, final boolean lengthGiven,
            final int length, final boolean wrapped, final byte[] bytes, final int offset,
            final boolean fromBytes) throws SQLException {
        try {
            // targetValue is the BaseDataValue underneath either kind of target and is used only
            // to decode cached bytes.
            final BaseDataValue targetValue = wrapped ? ((BaseWrappedValue) target).getDataValue() : (BaseDataValue) target;
            int len = length;
            // Cached input supplies its own length; a null array gives -1, which the checks below
            // treat as SQL NULL.
            if (fromBytes) {
                len = lengthOf(bytes);
            }

            switch (typeCode) {
                // Variable (-91) and fixed (-83) binary read a 2-byte length unless one is given,
                // and 0xFFFF, seen as (short) -1, means NULL. A given length read from the wire
                // skips that check and is always used as the value length.
                case -91:
                case -83: {
                    if (!lengthGiven) {
                        len = byteReader.readUnsignedShort();
                    }
                    if (lengthGiven && !fromBytes || (short) len != -1) {
                        byte[] data;
                        // Fixed binary is sized to precision, and the loop clears bytes from index
                        // len up to precision - 1. Example: precision 4 and len 2 clear data[3]
                        // and then data[2].
                        if (typeCode == -83) {
                            // fixed-length binary: pad with zeros up to the precision
                            data = new byte[precision];
                            copyBytes(fromBytes, bytes, data, len, 0, 0);
                            for (long pad = data.length - len; pad > 0L; pad -= 1L) {
                                data[(int) (len + pad) - 1] = 0;
                            }
                        } else {
                            data = new byte[len];
                            copyBytes(fromBytes, bytes, data, len, 0, 0);
                        }
                        if (wrapped) {
                            ((BaseWrappedValue) target).setBytes(data);
                            break;
                        }
                        ((BaseDataValue) target).setBytes(data);
                        break;
                    }
                    setNullValue(wrapped, target, 2);
                    break;
                }

                // Single-byte character types decode with the column's converter; on the wire path
                // the reader's converter is swapped in for the read and then set to the
                // connection's Unicode converter. A NULL length of 0xFFFF is handled as for
                // binary.
                case -89:
                case -81: {
                    if (!lengthGiven) {
                        len = byteReader.readUnsignedShort();
                    }
                    if (lengthGiven && !fromBytes || (short) len != -1) {
                        String str;
                        if (fromBytes) {
                            str = converter.decode(bytes, 0, len);
                        } else {
                            byteReader.converter = converter;
                            str = byteReader.readString(len);
                            byteReader.converter = tdsConnection.unicodeConverter;
                        }

                        // Fixed char is padded with spaces up to precision, counting bytes read.
                        // Example: precision 5 with the 2 bytes of "ab" gives "ab" followed by 3
                        // spaces.
                        if (typeCode == -81 && precision > len) {
                            int padLength = precision - len;
                            StringBuilder pad = new StringBuilder(padLength);
                            for (; padLength > 0; padLength--) {
                                pad.append(' ');
                            }
                            str = str.concat(pad.toString());
                        }

                        if (wrapped) {
                            ((BaseWrappedValue) target).setString(str);
                            break;
                        }
                        ((BaseDataValue) target).setString(str);
                        break;
                    }
                    setNullValue(wrapped, target, 10);
                    break;
                }

                // Unicode types always decode with the connection's Unicode converter, and nchar
                // is not padded here.
                case -25:
                case -17: {
                    if (!lengthGiven) {
                        len = byteReader.readUnsignedShort();
                    }
                    if (lengthGiven && !fromBytes || (short) len != -1) {
                        String str;
                        if (fromBytes) {
                            str = tdsConnection.unicodeConverter.decode(bytes, 0, len);
                        } else {
                            str = byteReader.readString(len);
                        }
                        if (wrapped) {
                            ((BaseWrappedValue) target).setString(str);
                            break;
                        }
                        ((BaseDataValue) target).setString(str);
                        break;
                    }
                    setNullValue(wrapped, target, 10);
                    break;
                }

                // A 1-byte length precedes the value and 0 means NULL; the raw bytes are stored as
                // type 101 in the order they arrive.
                case 36: {
                    if (!lengthGiven) {
                        len = byteReader.readUnsignedByte();
                    }
                    if (len > 0) {
                        byte[] guid = new byte[len];
                        copyBytes(fromBytes, bytes, guid, len, 0, 0);
                        if (wrapped) {
                            ((BaseWrappedValue) target).setBytesAs(guid, 101);
                            break;
                        }
                        ((BaseDataValue) target).setBytesAs(guid, 101);
                        break;
                    }
                    setNullValue(wrapped, target, 101);
                    break;
                }

                // Nullable integer: the length byte picks the width, 1 read unsigned, 2, 4 or 8
                // bytes; any other length, including 0, sets NULL. Cached input uses the array
                // length even when lengthGiven is true.
                case 38: {
                    if (!fromBytes) {
                        len = byteReader.readUnsignedByte();
                    }

                    switch (len) {
                        case 1: {
                            short b;
                            if (fromBytes) {
                                b = targetValue.getUnsignedByte(bytes);
                            } else {
                                b = byteReader.readUnsignedByte();
                            }
                            setIntValue(wrapped, target, b);
                            break;
                        }
                        case 2: {
                            short i;
                            if (fromBytes) {
                                i = targetValue.bytesToShort(bytes);
                            } else {
                                i = byteReader.readShort();
                            }
                            setIntValue(wrapped, target, i);
                            break;
                        }
                        case 4: {
                            int j;
                            if (fromBytes) {
                                j = targetValue.bytesToInt(bytes);
                            } else {
                                j = byteReader.readInt();
                            }
                            setIntValue(wrapped, target, j);
                            break;
                        }
                        case 8: {
                            long l;
                            if (fromBytes) {
                                l = targetValue.bytesToLong(bytes);
                            } else {
                                l = byteReader.readLong();
                            }
                            if (wrapped) {
                                ((BaseWrappedValue) target).setLong(l);
                                break;
                            }
                            ((BaseDataValue) target).setLong(l);
                            break;
                        }
                        default:
                            if (wrapped) {
                                ((BaseWrappedValue) target).setNull(4);
                                break;
                            }
                            ((BaseDataValue) target).setNull();
                            break;
                    }
                    break;
                }

                // Above TDS version 3 a date arrives as length-prefixed bytes stored as type 112,
                // with 0 meaning NULL; otherwise it arrives as a Unicode string with a 2-byte
                // length, stored as type 207.
                case 40: {
                    if (tdsConnection.getTdsVersion() > 3) {
                        if (!lengthGiven) {
                            len = byteReader.readUnsignedByte();
                        }
                        if (len > 0) {
                            byte[] newData = new byte[len];
                            copyBytes(fromBytes, bytes, newData, len, 0, 0);
                            if (wrapped) {
                                ((BaseWrappedValue) target).setTemporalBytes(newData, len, 0, false, 112);
                                break;
                            }
                            ((BaseDataValue) target).setTemporalBytes(newData, len, 0, false, 112);
                            break;
                        }
                        setNullValue(wrapped, target, 112);
                        break;
                    }
                    if (!lengthGiven) {
                        len = byteReader.readUnsignedShort();
                    }
                    if (lengthGiven && !fromBytes || (short) len != -1) {
                        String strVal;
                        if (fromBytes) {
                            strVal = tdsConnection.unicodeConverter.decode(bytes, 0, len);
                        } else {
                            strVal = byteReader.readString(len);
                        }
                        if (wrapped) {
                            ((BaseWrappedValue) target).setTemporalString(strVal, false, 207);
                            break;
                        }
                        ((BaseDataValue) target).setTemporalString(strVal, false, 207);
                        break;
                    }
                    setNullValue(wrapped, target, 207);
                    break;
                }

                // Time has the same two layouts as date; the byte form uses type 113 and the
                // string form 208.
                case 41: {
                    if (tdsConnection.getTdsVersion() > 3) {
                        if (!lengthGiven) {
                            len = byteReader.readUnsignedByte();
                        }
                        if (len > 0) {
                            byte[] newData = new byte[len];
                            copyBytes(fromBytes, bytes, newData, len, 0, 0);
                            // Cached time bytes are decoded with scale 7 whatever the column's
                            // scale.
                            if (fromBytes) {
                                scale = 7;
                            }
                            // The flag passed is the inverse of timeAsTimeType, in both the byte
                            // and the string form.
                            if (wrapped) {
                                ((BaseWrappedValue) target).setTemporalBytes(newData, len, scale,
                                        !tdsConnection.connection.implConnection.timeAsTimeType, 113);
                                break;
                            }
                            ((BaseDataValue) target).setTemporalBytes(newData, len, scale,
                                    !tdsConnection.connection.implConnection.timeAsTimeType, 113);
                            break;
                        }
                        setNullValue(wrapped, target, 113);
                        break;
                    }
                    if (!lengthGiven) {
                        len = byteReader.readUnsignedShort();
                    }
                    if (lengthGiven && !fromBytes || (short) len != -1) {
                        String strVal;
                        if (fromBytes) {
                            strVal = tdsConnection.unicodeConverter.decode(bytes, 0, len);
                        } else {
                            strVal = byteReader.readString(len);
                        }
                        if (wrapped) {
                            ((BaseWrappedValue) target).setTemporalString(strVal,
                                    !tdsConnection.connection.implConnection.timeAsTimeType, 208);
                            break;
                        }
                        ((BaseDataValue) target).setTemporalString(strVal,
                                !tdsConnection.connection.implConnection.timeAsTimeType, 208);
                        break;
                    }
                    setNullValue(wrapped, target, 208);
                    break;
                }

                // datetime2 follows the same layout as time; the flag passed is always true, with
                // types 114 and 209.
                case 42: {
                    if (tdsConnection.getTdsVersion() > 3) {
                        if (!lengthGiven) {
                            len = byteReader.readUnsignedByte();
                        }
                        if (len > 0) {
                            byte[] newData = new byte[len];
                            copyBytes(fromBytes, bytes, newData, len, 0, 0);
                            if (fromBytes) {
                                scale = 7;
                            }
                            if (wrapped) {
                                ((BaseWrappedValue) target).setTemporalBytes(newData, len, scale, true, 114);
                                break;
                            }
                            ((BaseDataValue) target).setTemporalBytes(newData, len, scale, true, 114);
                            break;
                        }
                        setNullValue(wrapped, target, 114);
                        break;
                    }
                    if (!lengthGiven) {
                        len = byteReader.readUnsignedShort();
                    }
                    if (lengthGiven && !fromBytes || (short) len != -1) {
                        String strVal;
                        if (fromBytes) {
                            strVal = tdsConnection.unicodeConverter.decode(bytes, 0, len);
                        } else {
                            strVal = byteReader.readString(len);
                        }
                        if (wrapped) {
                            ((BaseWrappedValue) target).setTemporalString(strVal, true, 209);
                            break;
                        }
                        ((BaseDataValue) target).setTemporalString(strVal, true, 209);
                        break;
                    }
                    setNullValue(wrapped, target, 209);
                    break;
                }

                // datetimeoffset follows the same layout; the flag follows
                // dateTimeOffsetAsTimestamp, with types 115 and 210.
                case 43: {
                    if (tdsConnection.getTdsVersion() > 3) {
                        if (!lengthGiven) {
                            len = byteReader.readUnsignedByte();
                        }
                        if (len > 0) {
                            byte[] newData = new byte[len];
                            copyBytes(fromBytes, bytes, newData, len, 0, 0);
                            if (fromBytes) {
                                scale = 7;
                            }
                            if (wrapped) {
                                ((BaseWrappedValue) target).setTemporalBytes(newData, len, scale,
                                        tdsConnection.connection.implConnection.dateTimeOffsetAsTimestamp, 115);
                                break;
                            }
                            ((BaseDataValue) target).setTemporalBytes(newData, len, scale,
                                    tdsConnection.connection.implConnection.dateTimeOffsetAsTimestamp, 115);
                            break;
                        }
                        setNullValue(wrapped, target, 115);
                        break;
                    }
                    if (!lengthGiven) {
                        len = byteReader.readUnsignedShort();
                    }
                    if (lengthGiven && !fromBytes || (short) len != -1) {
                        String strVal;
                        if (fromBytes) {
                            strVal = tdsConnection.unicodeConverter.decode(bytes, 0, len);
                        } else {
                            strVal = byteReader.readString(len);
                        }
                        if (wrapped) {
                            ((BaseWrappedValue) target).setTemporalString(strVal,
                                    tdsConnection.connection.implConnection.dateTimeOffsetAsTimestamp, 210);
                            break;
                        }
                        ((BaseDataValue) target).setTemporalString(strVal,
                                tdsConnection.connection.implConnection.dateTimeOffsetAsTimestamp, 210);
                        break;
                    }
                    setNullValue(wrapped, target, 210);
                    break;
                }

                // Fixed one-byte unsigned value with no length prefix, so it never arrives as NULL
                // here.
                case 48: {
                    short b;
                    if (fromBytes) {
                        b = targetValue.getUnsignedByte(bytes);
                    } else {
                        b = byteReader.readUnsignedByte();
                    }
                    setIntValue(wrapped, target, b);
                    break;
                }

                // Fixed bit is read as one byte through readTinyIntValue.
                case 50:
                    readTinyIntValue(targetValue, wrapped, target, fromBytes, bytes);
                    break;

                // Fixed smallint of 2 bytes with no length prefix.
                case 52: {
                    short i;
                    if (fromBytes) {
                        i = targetValue.bytesToShort(bytes);
                    } else {
                        i = byteReader.readShort();
                    }
                    setIntValue(wrapped, target, i);
                    break;
                }

                // Fixed int of 4 bytes with no length prefix.
                case 56: {
                    int j;
                    if (fromBytes) {
                        j = targetValue.bytesToInt(bytes);
                    } else {
                        j = byteReader.readInt();
                    }
                    setIntValue(wrapped, target, j);
                    break;
                }

                // Fixed 4-byte value kept as raw bytes of type 103, like the 4-byte form of the
                // nullable datetime below.
                case 58: {
                    byte[] val = new byte[4];
                    copyBytes(fromBytes, bytes, val, 4, 0, 0);
                    if (wrapped) {
                        ((BaseWrappedValue) target).setBytesAs(val, 103);
                        break;
                    }
                    ((BaseDataValue) target).setBytesAs(val, 103);
                    break;
                }

                // Fixed 4-byte float.
                case 59:
                    readRealValue(targetValue, wrapped, target, fromBytes, bytes);
                    break;

                // Money arrives as a high 4-byte int followed by a low 4-byte int; UtilDecimal
                // combines them with the column scale, which applyColumnType sets to 4 for money.
                case 60: {
                    int high;
                    int low;
                    if (fromBytes) {
                        high = targetValue.bytesToInt(bytes);
                        low = targetValue.getIntAt(bytes, 4);
                    } else {
                        high = byteReader.readInt();
                        low = byteReader.readInt();
                    }
                    if (wrapped) {
                        ((BaseWrappedValue) target).setDecimalValue(new UtilDecimal(high, low, scale));
                        break;
                    }
                    ((BaseDataValue) target).setDecimalValue(new UtilDecimal(high, low, scale));
                    break;
                }

                // Fixed 8-byte value kept as raw bytes of type 102.
                case 61: {
                    byte[] val = new byte[8];
                    copyBytes(fromBytes, bytes, val, 8, 0, 0);
                    if (wrapped) {
                        ((BaseWrappedValue) target).setBytesAs(val, 102);
                        break;
                    }
                    ((BaseDataValue) target).setBytesAs(val, 102);
                    break;
                }

                // Fixed 8-byte double.
                case 62:
                    readDoubleValue(targetValue, wrapped, target, fromBytes, bytes);
                    break;

                // sql_variant always reads from the wire: a 4-byte total size where 0 means NULL,
                // a base type byte, a property byte count, the type-specific properties, then the
                // value. The value is read by recursion with lengthGiven true and length totalSize
                // - (2 + property count). Example: total 6 for an int base with no properties
                // gives length 4.
                case 98: {
                    int totalSize = byteReader.readInt();
                    if (totalSize == 0) {
                        ((BaseDataValue) target).setNull(10);
                        break;
                    }
                    // Five bytes hold the collation of a character base type; this is a shared
                    // scratch buffer, valid only until the next request of size 5.
                    byte[] variantBytes = getScratchBuffer(5);
                    CharacterConverter variantConverter = null;
                    int variantPrecision = 0;
                    short variantScale = 0;

                    // Read the base type and the property count
                    byte variantBaseType = byteReader.readByte();
                    short variantPropertyCount = byteReader.readUnsignedByte();

                    switch (variantBaseType) {
                        case -91:
                        case -83:
                        case 37:
                        case 45:
                            // Binary bases carry a 2-byte maximum length used as precision, so a
                            // fixed binary base is padded to it.
                            variantPrecision = byteReader.readUnsignedShort();
                            break;
                        case -89:
                        case -81:
                        case -25:
                        case -17:
                        case 39:
                        case 47:
                            // collation, then maximum length
                            byteReader.readBytes(variantBytes, 0, 5);
                            // The code page is taken from the collation bytes to pick the
                            // converter for single-byte character bases; the 2-byte maximum length
                            // after it is read and dropped.
                            variantConverter = tdsConnection.getConverter(tdsConnection.getCodePage(variantBytes));
                            byteReader.readUnsignedShort();
                            break;
                        case -15:
                        case 34:
                        case 35:
                        case 38:
                        case 55:
                        case 63:
                        case 98:
                        case 99:
                        case 104:
                        case 109:
                        case 110:
                        case 111:
                            // These base types are rejected by a debug assertion; the value is
                            // still read below with default properties.
                            UtilDebug.assertCondition("Unexpected sql_variant type.", false);
                            break;
                        case 36:
                        case 40:
                        case 48:
                        case 50:
                        case 52:
                        case 56:
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        case 62:
                        case 122:
                        case 127:
                            // Fixed-size bases must carry no property bytes, which the debug
                            // assertion checks.
                            UtilDebug.assertCondition("Unexpected sql_variant property", variantPropertyCount == 0);
                            break;
                        case 41:
                        case 42:
                        case 43:
                            // Time-family bases carry one scale byte.
                            variantScale = byteReader.readUnsignedByte();
                            break;
                        case 106:
                        case 108:
                            // Decimal bases carry a precision byte and then a scale byte.
                            variantPrecision = byteReader.readUnsignedByte();
                            variantScale = byteReader.readUnsignedByte();
                            break;
                        default:
                            break;
                    }

                    readColumnValue(jdbcType, target, variantBaseType, variantConverter, variantPrecision,
                            variantScale, true, totalSize - (2 + variantPropertyCount), false, bytes, offset, fromBytes);
                    break;
                }

                // Nullable bit reads a 1-byte length; 0 means NULL and any positive length reads
                // the value byte.
                case 104: {
                    if (!fromBytes) {
                        len = byteReader.readByte();
                    }
                    if (len > 0) {
                        readTinyIntValue(targetValue, wrapped, target, fromBytes, bytes);
                        break;
                    }
                    setNullValue(wrapped, target, 1);
                    break;
                }

                // Decimal and numeric: a length byte, with 0 meaning NULL, then a sign byte where
                // 0 means negative, then len - 1 little-endian magnitude bytes.
                case 106:
                case 108: {
                    if (!lengthGiven) {
                        len = byteReader.readUnsignedByte();
                    }

                    // A given length on the wire path bypasses the zero check.
                    if (lengthGiven && !fromBytes || len > 0) {
                        // sign is the first byte
                        short decSign;
                        // Cached input keeps the sign at index 0, which is why the magnitude is
                        // copied from offset 1.
                        if (fromBytes && bytes != null) {
                            decSign = bytes[0];
                        } else {
                            decSign = byteReader.readUnsignedByte();
                        }
                        len--;

                        // The magnitude goes into a shared scratch buffer of exactly len - 1
                        // bytes, so it must be consumed before another request of the same size.
                        byte[] bytesToSwap = getScratchBuffer(len);
                        copyBytes(fromBytes, bytes, bytesToSwap, len, 1, 0);
                        // jdbcType 10 builds the decimal text directly through
                        // bytesToDecimalString instead of a BigDecimal, and always sets it on the
                        // target as a BaseDataValue.
                        if (jdbcType == 10) {
                            ((BaseDataValue) target).setString(bytesToDecimalString(bytesToSwap, len, decSign, scale));
                            break;
                        }
                        // Precision above 18 reverses the magnitude into big-endian order for
                        // BigInteger. Example: len 5 swaps index 0 with 4 and 1 with 3, leaving
                        // index 2 in place.
                        if (precision > 18) {
                            // little-endian to big-endian
                            int l = len / 2 - 1;
                            int m = len - 1;
                            for (int k = l; k >= 0; k--) {
                                byte tmp = bytesToSwap[m - k];
                                bytesToSwap[m - k] = bytesToSwap[k];
                                bytesToSwap[k] = tmp;
                            }

                            // BigInteger reads the magnitude as unsigned, so the sign byte alone
                            // decides the sign; BigDecimal then applies the scale.
                            BigInteger bint = new BigInteger(decSign == 0 ? -1 : 1, bytesToSwap);
                            if (wrapped) {
                                ((BaseWrappedValue) target).setBigDecimal(new BigDecimal(bint, scale));
                                break;
                            }
                            ((BaseDataValue) target).setBigDecimal(new BigDecimal(bint, scale));
                            break;
                        }
                        if (wrapped) {
                            ((BaseWrappedValue) target).setDecimalValue(new UtilDecimal(bytesToSwap, decSign == 0 ? -1 : 1, scale));
                            break;
                        }
                        // reuse the decimal already held by the target
                        Object val = ((BaseDataValue) target).getValue();
                        // For precision up to 18, a UtilDecimal already held by the target is
                        // updated in place, so repeated rows need no new object; otherwise a new
                        // one is set.
                        if (val instanceof UtilDecimal) {
                            ((UtilDecimal) val).set(bytesToSwap, decSign == 0 ? -1 : 1, scale);
                            break;
                        }
                        ((BaseDataValue) target).setDecimalValue(new UtilDecimal(bytesToSwap, decSign == 0 ? -1 : 1, scale));
                        break;
                    }
                    if (wrapped) {
                        ((BaseWrappedValue) target).setNull(8);
                        break;
                    }
                    ((BaseDataValue) target).setNull();
                    break;
                }

                // Length 4 reads a float and 8 a double; any other length, including 0, sets NULL.
                case 109: {
                    if (!fromBytes) {
                        len = byteReader.readUnsignedByte();
                    }
                    if (len == 4) {
                        readRealValue(targetValue, wrapped, target, fromBytes, bytes);
                        break;
                    }
                    if (len == 8) {
                        readDoubleValue(targetValue, wrapped, target, fromBytes, bytes);
                        break;
                    }
                    if (wrapped) {
                        ((BaseWrappedValue) target).setNull(7);
                        break;
                    }
                    ((BaseDataValue) target).setNull();
                    break;
                }

                // Length 8 is money as a high and a low int; other nonzero lengths go through the
                // byte form of UtilDecimal; 0 sets NULL.
                case 110: {
                    if (!fromBytes) {
                        len = byteReader.readUnsignedByte();
                    }
                    if (len > 0) {
                        if (len == 8) {
                            int high;
                            int low;
                            if (fromBytes) {
                                high = targetValue.bytesToInt(bytes);
                                low = targetValue.getIntAt(bytes, 4);
                            } else {
                                high = byteReader.readInt();
                                low = byteReader.readInt();
                            }
                            if (wrapped) {
                                ((BaseWrappedValue) target).setDecimalValue(new UtilDecimal(high, low, scale));
                                break;
                            }
                            ((BaseDataValue) target).setDecimalValue(new UtilDecimal(high, low, scale));
                            break;
                        }
                        byte[] val = getScratchBuffer(len);
                        copyBytes(fromBytes, bytes, val, len, 0, 0);
                        if (wrapped) {
                            ((BaseWrappedValue) target).setDecimalValue(new UtilDecimal(val, scale));
                            break;
                        }
                        ((BaseDataValue) target).setDecimalValue(new UtilDecimal(val, scale));
                        break;
                    }
                    setNullValue(wrapped, target, 21);
                    break;
                }

                // Length 4 keeps the raw bytes as type 103 and any other nonzero length as type
                // 102; 0 sets NULL.
                case 111: {
                    if (!fromBytes) {
                        len = byteReader.readUnsignedByte();
                    }
                    if (len > 0) {
                        byte[] newData = new byte[len];
                        copyBytes(fromBytes, bytes, newData, len, 0, 0);
                        if (len == 4) {
                            if (wrapped) {
                                ((BaseWrappedValue) target).setBytesAs(newData, 103);
                                break;
                            }
                            ((BaseDataValue) target).setBytesAs(newData, 103);
                            break;
                        }
                        if (wrapped) {
                            ((BaseWrappedValue) target).setBytesAs(newData, 102);
                            break;
                        }
                        ((BaseDataValue) target).setBytesAs(newData, 102);
                        break;
                    }
                    if (wrapped) {
                        ((BaseWrappedValue) target).setNull(102);
                        break;
                    }
                    ((BaseDataValue) target).setNull();
                    break;
                }

                // Fixed 4-byte value; on the cached path the bytes are taken from offset 4 of the
                // array, while on the wire path the offset has no effect.
                case 122: {
                    byte[] newVal = getScratchBuffer(4);
                    copyBytes(fromBytes, bytes, newVal, 4, 4, 0);
                    if (wrapped) {
                        ((BaseWrappedValue) target).setDecimalValue(new UtilDecimal(newVal, scale));
                        break;
                    }
                    ((BaseDataValue) target).setDecimalValue(new UtilDecimal(newVal, scale));
                    break;
                }

                // Fixed 8-byte integer with no length prefix.
                case 127: {
                    long l;
                    if (fromBytes) {
                        l = targetValue.bytesToLong(bytes);
                    } else {
                        l = byteReader.readLong();
                    }
                    if (wrapped) {
                        ((BaseWrappedValue) target).setLong(l);
                        break;
                    }
                    ((BaseDataValue) target).setLong(l);
                    break;
                }

                // Any other type code fails with error 7005 and SQLState 08006, naming the type
                // through getTypeName.
                default: {
                    String[] ss = {getTypeName(typeCode)};
                    throw tdsConnection.exceptions.createWithState(7005, ss, "08006");
                }
            }
        } catch (TdsException ex) {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    /**
     * On the cached path, len bytes are copied from bytes at offset; on the wire path they are
     * read into toBytes at toOffset and offset is ignored.
     */
    private void copyBytes(boolean fromBytes, byte[] bytes, byte[] toBytes, int len, int offset, int toOffset) throws TdsException {
        if (fromBytes) {
            System.arraycopy(bytes, offset, toBytes, toOffset, len);
        } else {
            byteReader.readBytes(toBytes, toOffset, len);
        }
    }

    /**
     * Reads one byte as signed; cached input passes through getUnsignedByte and is narrowed back,
     * so a stored 200 becomes -56 on both paths.
     */
    private void readTinyIntValue(final BaseDataValue targetValue, final boolean wrapped, final Object target,
            final boolean fromBytes, final byte[] bytes) throws TdsException, SQLException {
        final byte b = ((fromBytes) ? ((byte) targetValue.getUnsignedByte(bytes))
                : byteReader.readByte());
        if (wrapped) {
            ((BaseWrappedValue) target).setByte(b);
        } else {
            ((BaseDataValue) target).setByte(b);
        }
    }

    /**
     * Cached input is read as an int and reinterpreted as float bits through Float.intBitsToFloat.
     */
    private void readRealValue(final BaseDataValue targetValue, final boolean wrapped, final Object target,
            final boolean fromBytes, final byte[] bytes) throws TdsException, SQLException {
        final float f = ((fromBytes) ? (Float.intBitsToFloat(targetValue
                .bytesToInt(bytes))) : (byteReader.readFloat()));
        if (wrapped) {
            ((BaseWrappedValue) target).setFloat(f);
        } else {
            ((BaseDataValue) target).setFloat(f);
        }
    }

    /**
     * Cached input is read as a long and reinterpreted as double bits through
     * Double.longBitsToDouble.
     */
    private void readDoubleValue(final BaseDataValue targetValue, final boolean wrapped, final Object target,
            final boolean fromBytes, final byte[] bytes) throws TdsException, SQLException {
        final double d = ((fromBytes) ? Double.longBitsToDouble(targetValue
                .bytesToLong(bytes)) : (byteReader.readDouble()));
        if (wrapped) {
            ((BaseWrappedValue) target).setDouble(d);
        } else {
            ((BaseDataValue) target).setDouble(d);
        }
    }

    /**
     * Sets an int on either kind of target; tinyint, smallint and int cases of readColumnValue all
     * go through it.
     */
    private void setIntValue(final boolean wrapped, final Object target, final int i) throws SQLException {
        if (wrapped) {
            ((BaseWrappedValue) target).setInt(i);
        } else {
            ((BaseDataValue) target).setInt(i);
        }
    }

    /**
     * Passes the type code to setNull on both kinds of target, so a NULL keeps its expected type.
     */
    private void setNullValue(final boolean wrapped, final Object target, final int targetType) throws SQLException {
        if (wrapped) {
            ((BaseWrappedValue) target).setNull(targetType);
        } else {
            ((BaseDataValue) target).setNull(targetType);
        }
    }

    /** Calculate the target type of a data element given a token stream type */
    final int getJdbcType(final byte tdsType, final int len, final int scale) {
        // Maps a TDS type with its declared length and scale to the internal type code used by
        // getOrCreateValue; -1 means no mapping. For binary and character types a length of 65535
        // selects a separate code.
        int jdbcType = -1;

        switch (tdsType) {
            case -91:
            case -83:
                if (len == 65535) {
                    jdbcType = 14;
                    break;
                }
                jdbcType = 2;
                break;

            case -89:
            case -81:
            case -25:
            case -17:
                if (len == 65535) {
                    jdbcType = 18;
                    break;
                }
                jdbcType = 10;
                break;

            // xml depends on xmlDescribeType: -4 gives 14, -1 and 2009 give 18, and any other
            // value gives -1.
            case -15:
                switch (tdsConnection.connection.implConnection.xmlDescribeType) {
                    case -4:
                        jdbcType = 14;
                        return jdbcType;
                    case -1:
                    case 2009:
                        jdbcType = 18;
                        return jdbcType;
                    default:
                        return jdbcType;
                }

            case 34:
                jdbcType = 14;
                break;

            case 35:
            case 99:
                jdbcType = 18;
                break;

            case 36:
                jdbcType = 101;
                break;

            // For type 38 only length 8 differs; lengths 1, 2 and 4 share one code.
            case 38:
                if (len == 8) {
                    jdbcType = 5;
                    break;
                }
                jdbcType = 4;
                break;

            // Temporal types map to different codes above TDS version 3, matching the byte form
            // and string form read in readColumnValue.
            case 40:
                if (tdsConnection.getTdsVersion() > 3) {
                    jdbcType = 112;
                    break;
                }
                jdbcType = 207;
                break;

            case 41:
                if (tdsConnection.getTdsVersion() > 3) {
                    jdbcType = 113;
                    break;
                }
                jdbcType = 208;
                break;

            case 42:
                if (tdsConnection.getTdsVersion() > 3) {
                    jdbcType = 114;
                    break;
                }
                jdbcType = 209;
                break;

            case 43:
                if (tdsConnection.getTdsVersion() > 3) {
                    jdbcType = 115;
                    break;
                }
                jdbcType = 210;
                break;

            case 48:
            case 52:
            case 56:
                jdbcType = 4;
                break;

            case 50:
            case 104:
                jdbcType = 1;
                break;

            case 58:
                jdbcType = 103;
                break;

            case 59:
                jdbcType = 6;
                break;

            case 60:
            case 110:
            case 122:
                jdbcType = 21;
                break;

            case 61:
                jdbcType = 102;
                break;

            case 62:
                jdbcType = 7;
                break;

            // Decimal and numeric choose by scale: above 18 gives 8, otherwise 21.
            case 106:
            case 108:
                if (scale > 18) {
                    jdbcType = 8;
                    break;
                }
                jdbcType = 21;
                break;

            case 109:
                if (len == 4) {
                    jdbcType = 6;
                    break;
                }
                jdbcType = 7;
                break;

            case 111:
                if (len == 4) {
                    jdbcType = 103;
                    break;
                }
                jdbcType = 102;
                break;

            case 127:
                jdbcType = 5;
                break;

            default:
                break;
        }

        return jdbcType;
    }

    /**
     * Get or create a BaseDataValue object for a TDS token type. Subclasses may
     * define alternate BaseDataValue types for data output.
     */
    protected BaseDataValue getOrCreateValue(byte tdsType, int len, int scale, BaseDataValue rv) {
        // Reuses rv when its type already equals the mapped code; with no rv and no mapping it
        // returns the connection's default value; otherwise the implementation connection creates
        // a standard value for the code, which may be -1.
        final int jdbcType = getJdbcType(tdsType, len, scale);
        if (rv == null && jdbcType == -1) {
            return BaseDataValue.createDefault(tdsConnection.connection);
        }
        if (rv != null && rv.getType() == jdbcType) {
            return rv;
        }
        return tdsConnection.connection.implConnection.createDataValue(jdbcType, BaseDataValueKind.STANDARD);
    }

    /** Skip the next token from the DataStream */
    final void skipToken() throws TdsException, SQLException {
        // Skips a token whose body has a 2-byte length prefix, such as ORDER; it cannot be used
        // for tokens without that prefix.
        int len = byteReader.readUnsignedShort();
        byteReader.skipBytes(len);
    }

    /** Read a COLMETADATA or ALTMETADATA token describing the next result-set in a response */
    final void readColumnMetadata(final byte tdsTokenType) throws TdsException, SQLException {
        // Row state is reset for a new result set; these resets happen even when the count below
        // says no metadata follows.
        rowsDone = false;
        resultType = SQLServerImplStatement.RESULT_SET;
        rowBatchCount = 0;

        int numberColumns = byteReader.readUnsignedShort();

        // No metadata present
        if (numberColumns == 65535) {
            // With 65535 columns the previous column arrays stay current and hasColumnMetadata is
            // left unchanged.
            return;
        }
        hasColumnMetadata = true;
        final boolean isAltMeta = tdsTokenType == -120;
        Integer id;

        // ALTMETADATA carries a 2-byte compute id and a by-column list that is read and dropped;
        // its columns are stored under that id, while COLMETADATA uses id 0.
        if (isAltMeta) {
            id = byteReader.readUnsignedShort();
            short byColumnCount = byteReader.readUnsignedByte();
            for (int i = 0; i < byColumnCount; i++) {
                byteReader.readUnsignedShort();
            }
        } else {
            id = DEFAULT_COLUMN_SET;
        }

        // New column objects replace the current ones, and the map entries for this id are
        // overwritten, so rows read later use these columns.
        columnSet = new BaseColumns();

        // keep track of state
        columnSetsById.put(id, columnSet);
        columns = new SQLServerColumn[numberColumns];
        columnSet.setColumns(columns);
        // A new result set's long columns are counted afresh.
        longDataColumns = -1;

        // update map
        columnsById.put(id, columns);
        // The key table comes before the columns only in COLMETADATA with column encryption
        // enabled; an ALTMETADATA clears encryptionKeys.
        if (!isAltMeta && tdsConnection.columnEncryptionEnabled) {
            encryptionKeys = readEncryptionKeys(byteReader);
        } else {
            encryptionKeys = null;
        }
        if (colMetaFlag == 1) {
            colMetaSeen++;
        }

        SQLServerImplConnection conn = tdsConnection.connection.implConnection;

        for (int i = 0; i < numberColumns; i++) {
            short operation = 0;
            int baseColumnNumber = 0;

            SQLServerColumn newColumn = new SQLServerColumn(tdsConnection.connection);
            // Each ALTMETADATA column starts with an aggregate operation byte and the number of
            // the base column it summarizes.
            if (isAltMeta) {
                operation = byteReader.readUnsignedByte();
                baseColumnNumber = byteReader.readUnsignedShort();
            }
            // Is this column encrypted?
            boolean isSubjectToCekEncryption = readColumnTypeInfo(newColumn, tdsConnection, byteReader, true);
            // An encrypted column's crypto entry follows its type info. The base column takes the
            // outer column's flags, and the outer column takes the base column's collation and
            // converters, so character data is converted as the base type requires.
            if (tdsConnection.columnEncryptionEnabled && isSubjectToCekEncryption) {
                macromedia.jdbc.sqlserver.ce.CryptoMetadata cryptoMetaData = readCekEntry(byteReader, tdsConnection, encryptionKeys);
                cryptoMetaData.getBaseColumn().flags = newColumn.flags;
                newColumn.collation = cryptoMetaData.getBaseColumn().collation;
                newColumn.collationInfo = cryptoMetaData.getBaseColumn().collationInfo;
                newColumn.converter = cryptoMetaData.getBaseColumn().converter;
                newColumn.dataConverter = cryptoMetaData.getBaseColumn().dataConverter;
                newColumn.setCryptoMetadata(cryptoMetaData);
                // The base column gets its own data holder with encrypted and copyFlags set.
                applyColumnType(tdsConnection, cryptoMetaData.getBaseColumn(), conn, false, true, true);
            }
            byte tdsType = newColumn.tdsType;
            // text, ntext and image columns carry their table name
            if (tdsType == 35 ||
                    tdsType == 99 ||
                    tdsType == 34) {
                // Above TDS version 2 the table name is a part count followed by up to four parts
                // with 2-byte character counts; the first of four is dropped and catalog, schema
                // and table follow. Older versions send one string, kept only when it contains no
                // dot (character 46).
                if (tdsConnection.getTdsVersion() > 2) {
                    byte parts = byteReader.readByte();
                    if (parts >= 4) {
                        byteReader.readString(byteReader.readUnsignedShort() * 2);
                    }
                    if (parts >= 3) {
                        newColumn.catalogName = byteReader.readString(byteReader.readUnsignedShort() * 2);
                    }
                    if (parts >= 2) {
                        newColumn.schemaName = byteReader.readString(byteReader.readUnsignedShort() * 2);
                    }
                    if (parts >= 1) {
                        newColumn.tableName = byteReader.readString(byteReader.readUnsignedShort() * 2);
                    }
                } else {
                    String newTable = byteReader.readString(byteReader.readUnsignedShort() * 2);
                    if (newTable.indexOf(46) == -1) {
                        newColumn.tableName = newTable;
                    }
                }
            }

            // xml schema information
            if (tdsType == -15 && byteReader.readByte() == 1) {
                // A schema flag of 1 means three schema strings follow, which are read and
                // dropped; the flag byte itself is consumed for every xml column.
                byteReader.readString(byteReader.readByte() * 2);
                byteReader.readString(byteReader.readByte() * 2);
                byteReader.readString(byteReader.readUnsignedShort() * 2);
            }
            // For type -16, three names with 1-byte counts and a string with a 2-byte count
            // follow; only the third name is checked, ignoring case, for hierarchyid, which makes
            // applyColumnType keep the declared length.
            boolean isHierarchyId = false;
            // user-defined type information
            if (tdsType == -16) {
                byteReader.readString(byteReader.readByte() * 2);
                byteReader.readString(byteReader.readByte() * 2);
                isHierarchyId = byteReader.readString(byteReader.readByte() * 2).equalsIgnoreCase("hierarchyid");
                byteReader.readString(byteReader.readUnsignedShort() * 2);
            }

            // Column names use a 1-byte character count.
            newColumn.name = byteReader.readString(byteReader.readUnsignedByte() * 2);

            // An unnamed compute column gets a label built from its aggregate operation and base
            // column.
            if (newColumn.name.length() == 0 && isAltMeta) {
                newColumn.name = getAggregateColumnLabel(operation, baseColumnNumber);
            }

            newColumn.label = newColumn.name;

            // Builds the outer column's data holder and flag-derived attributes; for an encrypted
            // column it uses the converters copied from the base column above.
            applyColumnType(tdsConnection, newColumn, conn, isHierarchyId, false, true);

            // The crypto metadata and its base column take the outer column's name and label.
            if (tdsConnection.columnEncryptionEnabled && isSubjectToCekEncryption) {
                newColumn.getCryptoMetadata().setColumnName(newColumn.name);
                newColumn.getCryptoMetadata().getBaseColumn().name = newColumn.name;
                newColumn.getCryptoMetadata().getBaseColumn().label = newColumn.label;
            }

            columnSet.addColumn(newColumn);
            columns[i] = newColumn;
        }

        // After ALTMETADATA the default column set becomes current again, so compute columns apply
        // only once readAltRow switches to them. After COLMETADATA the following ORDER, TABNAME,
        // COLINFO and ALTMETADATA tokens are read, then switchToResultSet restores the columns
        // stored under id, which a nested ALTMETADATA had replaced.
        if (isAltMeta) {
            switchToResultSet(DEFAULT_COLUMN_SET);
        } else {
            readColumnMetadataTokens();
            switchToResultSet(id);
        }

        // The NBCROW null bitmap has one bit per column, rounded up to whole bytes. Example: 9
        // columns need 2 bytes.
        rowBitmapLength = (columns.length + 7) / 8;
        rowBitmap = new byte[rowBitmapLength];
        rowBitmapPresent = false;
    }

    /**
     * Read a TABNAME token into the tableNames internal store.
     */
    final void readTableNames() throws TdsException, SQLException {
        // length counts the token body in bytes; each entry subtracts the bytes it used, so the
        // loop ends once the body is consumed.
        int length = byteReader.readUnsignedShort();
        while (length > 0) {
            int bytesRead = 0;
            int newLen;
            TableNameParts newParts = new TableNameParts();

            // Above TDS version 2 each entry is a part count byte and up to four parts with 2-byte
            // character counts. Example: schema "dbo" (6 bytes) and table "T" (2 bytes) use 1 + (2
            // + 6) + (2 + 2) = 13 bytes.
            if (tdsConnection.getTdsVersion() > 2) {
                byte parts = byteReader.readByte();

                if (parts >= 4) {
                    newLen = byteReader.readUnsignedShort() * 2;
                    byteReader.readString(newLen);
                    bytesRead += 2 + newLen;
                }

                if (parts >= 3) {
                    newLen = byteReader.readUnsignedShort() * 2;
                    newParts.catalogName = byteReader.readString(newLen);
                    bytesRead += 2 + newLen;
                }

                if (parts >= 2) {
                    newLen = byteReader.readUnsignedShort() * 2;
                    newParts.schemaName = byteReader.readString(newLen);
                    bytesRead += 2 + newLen;
                }

                if (parts >= 1) {
                    newLen = byteReader.readUnsignedShort() * 2;
                    newParts.tableName = byteReader.readString(newLen);
                    bytesRead += 2 + newLen;
                }

                // Each entry is added even with empty parts, which keeps COLINFO's table numbers
                // aligned with positions in tableNames.
                tableNames.add(newParts);
                length -= (bytesRead + 1);
                continue;
            }
            // Older versions send one name per entry with a 2-byte count; a dotted name leaves
            // tableName empty but still takes a slot.
            newLen = byteReader.readUnsignedShort() * 2;
            if (newLen > 0) {
                String newName = byteReader.readString(newLen);
                if (newName.indexOf(46) == -1) {
                    newParts.tableName = newName;
                }
            }
            tableNames.add(newParts);
            length -= (newLen + 2);
        }
    }

    /**
     * Read a COLINFO token for the columns of the current result set.
     */
    final void readColumnInfo() throws TdsException, SQLException {
        // The token length is read and not used; entries are walked by the column count of the
        // current set, so the preceding metadata must have set columns.
        byteReader.readUnsignedShort();

        for (int i = 1; i <= columns.length; i++) {
            // The first byte of each entry is dropped; the next is a 1-based index into
            // tableNames, with 0 meaning no table.
            byteReader.readUnsignedByte();

            BaseColumn col = columns[i - 1];

            short tableNum = byteReader.readUnsignedByte();
            // An index beyond the list leaves the column's catalog, schema and table names as they
            // were.
            if (tableNum != 0 && tableNum <= tableNames.size()) {
                TableNameParts parts = (TableNameParts) tableNames.get(tableNum - 1);
                col.catalogName = parts.catalogName;
                col.schemaName = parts.schemaName;
                col.tableName = parts.tableName;
            }
            short readFlags = byteReader.readUnsignedByte();
            // Flag 0x10 marks the column hidden, 0x08 marks a key, and 0x20 means a name with a
            // 1-byte count follows, which is read and dropped.
            if ((readFlags & 0x10) != 0) {
                col.isHidden = true;
            }
            if ((readFlags & 8) != 0) {
                col.isKey = true;
            }
            if ((readFlags & 0x20) != 0) {
                byteReader.readString(byteReader.readUnsignedByte() * 2);
            }
        }

        // Lets the column set finish any work that depends on the names and flags just filled in.
        columnSet.finishColumnInfo();
    }

    /**
     * Read an ALTROW token from the DataStream and set state to
     * reflect current row.
     */
    final void readAltRow() throws TdsException, SQLException {
        // Called from handleToken and legal only in META_PENDING, which fetchRow sets after
        // pushing an ALTROW back. The compute id is peeked to switch to its column set, then id
        // and token are pushed back so the next fetchRow consumes the row in META_ALTMETA. Any
        // other state raises 7004 with SQLState 08006.
        if (metaState == META_PENDING) {
            int computeId = byteReader.readUnsignedShort();
            switchToResultSet(Integer.valueOf(computeId));
            resultType = SQLServerImplStatement.RESULT_SET;
            // Put the token back for the row reader
            byteReader.unreadShort(computeId);
            byteReader.unreadByte((byte) -45);
            metaState = META_ALTMETA;
            return;
        }
        String[] ss = {getTokenName((byte) -45)};
        throw tdsConnection.exceptions.createWithState(7004, ss, "08006");
    }

    /** Starts a ROW or NBCROW token in the DataStream and set state to reflect it */
    final void startRow(byte tokenID) throws TdsException, SQLException {
        // Switch back to the base resultSet
        switchToResultSet(DEFAULT_COLUMN_SET);

        // Row counters are reset and the token is pushed back so fetchRow reads the row itself;
        // metaState returns to idle so that row is taken as a plain row.
        rowsDone = false;
        resultType = SQLServerImplStatement.RESULT_SET;
        rowBatchCount = 0;
        byteReader.unreadByte(tokenID);
        metaState = META_IDLE;
    }

    /**
     * Switches context to a new result set, use DEFAULT_COLUMN_SET for the base result set
     */
    private void switchToResultSet(Integer id) {
        // Makes the set and array stored under id current; an id never stored sets both to null.
        columnSet = (BaseColumns) columnSetsById.get(id);
        columns = (SQLServerColumn[]) columnsById.get(id);
    }

    /**
     * Reads the current row up to and including the given column.
     * 
     * @param index
     *            1-based index of the column to read up to.
     * @param colNum
     *            unused.
     * @return the last column read, or the requested column if it was already read.
     */
    public final SQLServerColumn advanceToColumn(int index, int colNum) throws SQLException {
        // Values are read in order from currentRowIndex up to index, since a row's columns can
        // only be read in sequence; asking for an earlier column reads nothing.
        SQLServerColumn col = null;
        // With an NBCROW bitmap, a set bit means NULL and no bytes are on the wire for that
        // column. Example: bitmap byte 0x04 marks the column at index 2 as null.
        if (rowBitmapPresent) {
            while (index > currentRowIndex) {
                int currentColumn = currentRowIndex;
                col = columns[currentColumn];
                byte byteval = rowBitmap[currentColumn >> 3];
                if ((byteval == 0) || ((byteval & (1 << (currentColumn & 7))) == 0)) {
                    configureLargeBuffer(col);
                    col.data.readValue(this);
                }
                // It's null
                else {
                    // A null column only resets its holder; nothing is read from the reader.
                    col.value.setNull();
                }

                currentRowIndex++;
                // Encrypted columns are passed to decryptColumnValue right after their raw value,
                // so the base column is filled before the next column is read.
                decryptColumnValue(col);
            }
        } else {
            while (index > currentRowIndex) {
                int currentColumn = currentRowIndex;
                col = columns[currentColumn];
                configureLargeBuffer(col);
                col.data.readValue(this);
                currentRowIndex++;
                decryptColumnValue(col);
            }
        }

        // Once the last column is read, finishRow consumes any INFO tokens that follow the row.
        if (currentRowIndex == columns.length) {
            finishRow();
        }

        // When index was already passed, nothing was read and the requested column is returned
        // with the value read earlier.
        if (col == null) {
            col = columns[index - 1];
        }
        return col;
    }

    /**
     * A varbinary(max) holder uses the large buffer only when the column is encrypted; other
     * holders are left alone.
     */
    private void configureLargeBuffer(SQLServerColumn col) {
        if (col.data instanceof SQLServerDataVarBinaryMax) {
            ((SQLServerDataVarBinaryMax) col.data).setUseLargeBuffer(col.isEncrypted());
        }
    }

    /** Skip the remaining data columns in the current row */
    public final void readRemainingColumns() throws SQLException {
        // Values are skipped rather than read, and columns marked null in the bitmap have no bytes
        // to skip; finishRow runs even when every column had already been read.
        int numColumns = columns.length;

        if (rowBitmapPresent) {
            while (numColumns > currentRowIndex) {
                int currentColumn = currentRowIndex;
                byte byteval = rowBitmap[currentColumn >> 3];

                if ((byteval == 0) || ((byteval & (1 << (currentColumn & 7))) == 0)) {
                    columns[currentColumn].data.skipValue(this);
                }
                currentRowIndex++;
            }
        } else {
            while (numColumns > currentRowIndex) {
                columns[currentRowIndex].data.skipValue(this);
                currentRowIndex++;
            }
        }

        finishRow();
    }

    /**
     * Processes INFO tokens that follow the last column of a row.
     */
    public void finishRow() throws SQLException {
        // Only for server version 12 or higher and only after the whole row is read, INFO tokens
        // right after the row are read through readInfoOrError with the connection's warnings,
        // before the next row token.
        int numColumns = columns.length;
        int serverVersion = tdsConnection.serverVersion;

        if (serverVersion >= 12 && currentRowIndex == numColumns) {
            try {
                while (byteReader.peekToken((byte) -85)) {
                    byteReader.readByte();
                    readInfoOrError(tdsConnection.warnings);
                }
            } catch (TdsException ex) {
                throw tdsConnection.connection.getExceptions().toSQLException(ex);
            }
        }
    }

    /**
     * Positions to the next row in the result set.
     * 
     * @return true when navigation to the next row succeeds, false when no more rows
     *         can be read from the current result set.
     */
    public boolean fetchRow(BaseWarnings handler) throws SQLException {
        try {
            // Skip any columns left over from the previous row.
            if ((rowBatchCount > 0) && (currentRowIndex + 1 <= columns.length)) {
                readRemainingColumns();
            }

            // Clear the row bitmap
            if (rowBitmapPresent) {
                for (int i = 0; i < rowBitmapLength; i++) {
                    this.rowBitmap[i] = 0;
                }
                this.rowBitmapPresent = false;
            }

            byte token = nextToken();

            // End of response ends the rows of this result set.
            if (token == 0) {
                rowsDone = true;
                return false;
            } else if (token == -47 || token == -46) {
                // While compute processing is active, a plain row ends the current rows: the token
                // is pushed back, and when handleToken later handles it, startRow switches back to
                // the default set and resets metaState to idle.
                if (metaState != META_IDLE) {
                    // push token back on the stream
                    metaState = META_ROWS;
                    byteReader.unreadByte(token);
                    rowsDone = true;
                    rowBatchCount = 0;
                    return false;
                } else {
                    // A plain row restarts column reading at index 0; for an NBCROW the bitmap is
                    // read right after the token.
                    currentRowIndex = 0;
                    rowBatchCount++;
                    rowsDone = false;

                    if (token == -46) {
                        // Read the NBC row bitmap
                        byteReader.readBytes(rowBitmap, 0, rowBitmapLength);
                        rowBitmapPresent = true;
                    }
                    return true;
                }
            } else if (token == -45) {
                // An ALTROW seen before the switch is pushed back with META_PENDING so
                // handleToken's readAltRow can change column sets; once META_ALTMETA is set, the
                // row is consumed here and its 2-byte compute id dropped.
                if (metaState != META_ALTMETA) {
                    metaState = META_PENDING;
                    byteReader.unreadByte(token);
                    rowsDone = true;
                    rowBatchCount = 0;
                    return false;
                } else {
                    metaState = META_ROWS;
                    byteReader.readUnsignedShort();

                    currentRowIndex = 0;
                    rowBatchCount++;
                    rowsDone = false;
                    return true;
                }
            } else {
                // process any other token normally
                metaState = META_IDLE;
                // Any other token ends the rows: it is pushed back and processed in parseState 2,
                // which stops at the next metadata, row or counted DONE token and leaves it
                // unread.
                byteReader.unreadByte(token);
                processResults(2, handler);
                rowsDone = true;
                return false;
            }
        } catch (TdsException ex) {
            // A TdsException here is not rethrown; it only ends the rows and fetchRow reports
            // false.
            rowsDone = true;
            return false;
        }
    }

    /**
     * ERROR and INFO token bytes; in parseState 1, handleToken keeps going after metadata only if
     * peekForTokens finds one of them next.
     */
    private byte errorInfoTokens[] = {-86, -85};
    /**
     * Volatile so a write from another thread is seen by nextToken, which checks it before each
     * read and throws 6078 with SQLState HY008 after clearing it.
     */
    public volatile boolean pendingCancel;

    /** Dispatch a token based on type */
    protected boolean handleToken(final byte token, BaseWarnings handler) throws SQLException {
        // Returns whether the caller's loop should keep reading tokens; TdsException from any
        // token reader is converted to SQLException.
        boolean rv = true;

        try {
            switch (token) {
                case -127:
                case -120:
                    if (parseState == 2) {
                        byteReader.unreadByte(token);
                        rv = false;
                        break;
                    }
                    // In parseState 1 the metadata is read and processing continues only when
                    // peekForTokens finds one of errorInfoTokens (ERROR or INFO) next. This keeps
                    // errors raised right after the metadata from being missed.
                    if (parseState == 1) {
                        readColumnMetadata(token);
                        rv = byteReader.peekForTokens(1, errorInfoTokens);
                        break;
                    }
                    // parseState 4 reads metadata and continues without draining rows.
                    if (parseState == 4) {
                        readColumnMetadata(token);
                        rv = true;
                        break;
                    }
                    // Other states outside 3 and 5 leave the metadata body unread; in 3 and 5 the
                    // metadata is read and its rows drained, unless fmt-only mode on an aware
                    // connection stops right after the metadata.
                    if (parseState != 5 && parseState != 3) {
                        break;
                    }
                    readColumnMetadata(token);
                    if (tdsConnection.connection.implConnection.isFmtOnlyAware() && fmtOnlyMode) {
                        rv = false;
                        break;
                    }
                    processPending(handler);
                    rv = true;
                    break;

                case -92:
                case -91:
                case -87: {
                    // TABNAME, COLINFO and ORDER arriving outside metadata reading are skipped
                    // whole in parseState 3; in any other state they raise 7003 with SQLState
                    // 08006.
                    if (parseState == 3) {
                        int len = byteReader.readUnsignedShort();
                        byteReader.skipBytes(len);
                        rv = true;
                        break;
                    }
                    String[] ss = {getTokenName(token)};
                    throw tdsConnection.exceptions.createWithState(7003, ss, "08006");
                }

                // An ERROR token is recorded in pendingException by readError and processing
                // continues; the exception is thrown when processing ends.
                case -86:
                    readError();
                    rv = true;
                    break;

                case -85:
                    rv = readInfoOrError(handler);
                    break;

                case -84:
                    // Above TDS version 2 only a 2-byte field after the token is consumed;
                    // otherwise the whole body, with its 2-byte length, is skipped.
                    if (tdsConnection.getTdsVersion() > 2) {
                        byteReader.readUnsignedShort();
                    } else {
                        int len = byteReader.readUnsignedShort();
                        byteReader.skipBytes(len);
                    }
                    rv = true;
                    break;

                case -47:
                case -46:
                    startRow(token);
                    // Rows are drained in parseState 3 or 5; in other states processing stops so
                    // the caller can fetch them.
                    if (parseState != 3 && parseState != 5) {
                        rv = false;
                        break;
                    }
                    processPending(handler);
                    rv = true;
                    break;

                case -45:
                    readAltRow();
                    if (parseState != 3 && parseState != 5) {
                        rv = false;
                        break;
                    }
                    processPending(handler);
                    rv = true;
                    break;

                case -29:
                    readEnvChange(handler);
                    break;

                case -3:
                case -2:
                case -1:
                    // processResultsHeader decides continuation, but a packet limit on a
                    // connection that is not fmt-only aware forces processing to continue.
                    rv = processResultsHeader(token);
                    if (packetLimit != 0 && !tdsConnection.connection.implConnection.isFmtOnlyAware()) {
                        rv = true;
                    }
                    break;

                case 121:
                    // The 4-byte return status of a procedure call is kept, and hasReturnStatus
                    // records that one arrived.
                    returnStatus = byteReader.readInt();
                    hasReturnStatus = true;
                    rv = true;
                    break;

                default: {
                    // Any token not listed raises 7003 with SQLState 08006, naming the token
                    // through getTokenName.
                    final String[] ss = {getTokenName(token)};
                    throw tdsConnection.exceptions.createWithState(7003, ss, "08006");
                }
            }
        } catch (TdsException ex) {
            throw tdsConnection.exceptions.toSQLException(ex);
        }

        return rv;
    }

    /**
     * Runs handleToken with parseState set to initialState until a handler returns false or the
     * response ends. Except in state 2, result type, row count and pending exception are reset
     * first, so state 2 can resume inside fetchRow without losing them.
     */
    public void processResults(final int initialState, BaseWarnings handler) throws SQLException {
        this.parseState = initialState;
        boolean tokenError = false;

        try {
            if (initialState != 2) {
                resultType = 0;
                rowCount = -1;
                pendingException = null;
            }

            boolean more = true;
            while (more) {
                byte token = nextToken();
                if (token == 0) {
                    // At the end of the response resultType becomes RESULTS_DONE, unless a state-5
                    // run already found an update count or a drain that began in state 5 asks for
                    // UPDATE_COUNT; the connection is then released.
                    if (initialState != 5 || resultType != SQLServerImplStatement.UPDATE_COUNT) {
                        if (savedParseState == 5) {
                            resultType = SQLServerImplStatement.UPDATE_COUNT;
                        } else {
                            resultType = SQLServerImplStatement.RESULTS_DONE;
                        }
                    }
                    more = false;
                    releaseConnection();
                    continue;
                }
                if (token == -86) {
                    // The flag lets the finally block check the transaction count after an ERROR
                    // on fmt-only aware connections.
                    tokenError = true;
                }

                more = handleToken(token, handler);
            }
        } finally {
            // After an error, check whether a transaction is still open on the connection.
            if (tdsConnection.connection.implConnection.isFmtOnlyAware() && tokenError) {
                // A count of 0 while a descriptor is still set chains 7036, clears the descriptor
                // and rolls back; 1 sets the descriptor to 1; any other count chains 7035 naming
                // the count.
                int savedTranCount = checkTransactionCount(" SET FMTONLY OFF SELECT @@TRANCOUNT ");

                switch (savedTranCount) {
                    case 0:
                        if (tdsConnection.transactionDescriptor != 0L) {
                            pendingException = tdsConnection.exceptions.chain(pendingException, 1, 7036);
                            tdsConnection.transactionDescriptor = 0L;
                            tdsConnection.connection.rollback();
                        }
                        break;
                    case 1:
                        if (tdsConnection.transactionDescriptor != 1L) {
                            tdsConnection.transactionDescriptor = 1L;
                        }
                        break;
                    default: {
                        final String[] ss = {String.valueOf(savedTranCount)};
                        pendingException = tdsConnection.exceptions.chainWithArgs(pendingException, 1, 7035, ss);
                        break;
                    }
                }
            }

            // Collected errors are thrown here; a throw from finally replaces any exception
            // already leaving the loop.
            if (pendingException != null) {
                throw pendingException;
            }
        }
    }

    /**
     * Runs the query on a new language stream sharing this stream's reader and writer, reads
     * column 1 of its first row and returns it as the count. A count of 1 is reported as 0 when
     * this stream's next token is a DONE with status 17.
     */
    private int checkTransactionCount(String traceQuery) throws SQLException {
        try {
            TdsLanguageStream transactionQuery = new TdsLanguageStream(tdsConnection, byteReader, byteWriter);
            transactionQuery.setSql(traceQuery);
            transactionQuery.fmtOnlyMode = true;
            transactionQuery.executeStatement(null);
            // parseState 3 reads the probe's metadata, and fmtOnlyMode makes handleToken stop
            // there so fetchRow can read the row.
            transactionQuery.processResults(3, null);
            transactionQuery.fetchRow(null);
            transactionQuery.advanceToColumn(1, 4);
            int tranCount = transactionQuery.getColumn(1).value.getInteger();

            if (tranCount == 1 && nextToken() == -3 && byteReader.readUnsignedShort() == 17) {
                tranCount = 0;
            }
            transactionQuery.releaseConnection();

            return tranCount;
        } catch (TdsException ex) {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    /**
     * Read all remaining rows in the current result-set, so that another statement can borrow the connection.
     */
    public void processPending(final BaseWarnings handler) throws SQLException {
        // Runs only while a result set is current and its rows are not done; parseState is saved
        // because fetchRow may call processResults, which overwrites it, and is restored
        // afterwards.
        if (resultType == SQLServerImplStatement.RESULT_SET && !rowsDone) {
            savedParseState = parseState;
            // A stale cancel is cleared so it does not interrupt the drain.
            pendingCancel = false;
            while (fetchRow(handler)) {
            }
            parseState = savedParseState;
            savedParseState = 0;
            // rowsDone is reset so the next result set starts as not done.
            rowsDone = false;
        }
    }

    /**
     * Retrieves the label for a COMPUTE column with the given aggregate operation and column number.
     * 
     * @param operation
     *            A SQL Server aggregate operation code.
     * @param column
     *            The column number in the base result set.
     * @return The label of the aggregate column.
     */
    private String getAggregateColumnLabel(int operation,
            int column) {
        // With basicComputeLabels the label is a short lowercase name; otherwise it is the
        // aggregate name applied to the base column's name, such as "Sum(price)" for operation 77
        // on a column named price.
        if (tdsConnection.connection.implConnection.basicComputeLabels) {
            switch (operation) {
                case 48:
                    return "stdev";
                case 49:
                    return "stdevp";
                case 50:
                    return "var";
                case 51:
                    return "varp";
                case 75:
                    return "cnt";
                case 77:
                    return "sum";
                case 79:
                    return "avg";
                case 81:
                    return "min";
                case 82:
                    return "max";
                default:
                    return "Unknow Operation";
            }
        }

        String opcode = getAggregateName(operation);
        String columnName = ((BaseColumns) columnSetsById.get(DEFAULT_COLUMN_SET)).getColumn(column)
                .name;
        return opcode + "(" + columnName + ")";
    }

    /**
     * Retrieves the label associated with a given aggregate type.
     * 
     * @param operation
     *            A SQL Server aggregate operation code
     * @return A basic string value representing the operation.
     */
    private String getAggregateName(int operation) {
        // Operation codes not listed give the text "Unknow Operation", as in
        // getAggregateColumnLabel.
        switch (operation) {
            case 48:
                return "StDev";
            case 49:
                return "StDevP";
            case 50:
                return "Var";
            case 51:
                return "VarP";
            case 75:
                return "Count";
            case 77:
                return "Sum";
            case 79:
                return "Avg";
            case 81:
                return "Min";
            case 82:
                return "Max";
            default:
                return "Unknow Operation";
        }
    }

    /**
     * Empty in this class; subclasses may override it.
     */
    public void onDone(BaseWarnings handler) throws SQLException {
    }

    /**
     * Reads the ALTMETADATA, ORDER, TABNAME and COLINFO tokens that follow a COLMETADATA token.
     */
    private void readColumnMetadataTokens() throws TdsException, SQLException {
        // Table names are cleared so COLINFO indexes refer only to this result's TABNAME entries.
        byte token;

        // clear the old table names
        tableNames.clear();

        for (;;) {
            token = nextToken();
            // An end of response in the middle of metadata raises TdsException 1001; a nested
            // ALTMETADATA recurses into readColumnMetadata.
            if (token == 0) {
                throw new TdsException(1001, true);
            } else if (token == -120) {
                readColumnMetadata(token);
            } else if (token == -87) {
                skipToken();
            } else if (token == -92) {
                readTableNames();
            } else if (token == -91) {
                readColumnInfo();
            } else {
                // put it back on the stream for other methods.
                byteReader.unreadByte(token);
                return;
            }
        }
    }

    /**
     * Each subclass sends its request here; execute calls it without using the handler.
     */
    protected abstract void executeStatement(SQLServerImplStatement stmt) throws SQLException;

    public void execute(SQLServerImplStatement stmt, BaseWarnings handler) throws SQLException {
        executeStatement(stmt);
    }

    // Retrieves a small scratchpad buffer instead of always allocating one.
    private byte[] getScratchBuffer(int sz) {
        // Sizes 1 to 16 each share one array created on first use; any other size gets a new
        // array. Two requests of the same size return the same array.
        switch (sz) {
            case 1:
                if (scratch1 == null)
                    scratch1 = new byte[1];

                return scratch1;
            case 2:
                if (scratch2 == null)
                    scratch2 = new byte[2];

                return scratch2;
            case 3:
                if (scratch3 == null)
                    scratch3 = new byte[3];

                return scratch3;
            case 4:
                if (scratch4 == null)
                    scratch4 = new byte[4];

                return scratch4;
            case 5:
                if (scratch5 == null)
                    scratch5 = new byte[5];

                return scratch5;
            case 6:
                if (scratch6 == null)
                    scratch6 = new byte[6];

                return scratch6;
            case 7:
                if (scratch7 == null)
                    scratch7 = new byte[7];

                return scratch7;
            case 8:
                if (scratch8 == null)
                    scratch8 = new byte[8];

                return scratch8;
            case 9:
                if (scratch9 == null)
                    scratch9 = new byte[9];

                return scratch9;
            case 10:
                if (scratch10 == null)
                    scratch10 = new byte[10];

                return scratch10;
            case 11:
                if (scratch11 == null)
                    scratch11 = new byte[11];

                return scratch11;
            case 12:
                if (scratch12 == null)
                    scratch12 = new byte[12];

                return scratch12;
            case 13:
                if (scratch13 == null)
                    scratch13 = new byte[13];

                return scratch13;
            case 14:
                if (scratch14 == null)
                    scratch14 = new byte[14];

                return scratch14;
            case 15:
                if (scratch15 == null)
                    scratch15 = new byte[15];

                return scratch15;
            case 16:
                if (scratch16 == null)
                    scratch16 = new byte[16];

                return scratch16;
        }

        return new byte[sz];
    }

    /**
     * Converts a little-endian unsigned magnitude to a decimal string.
     */
    public String bytesToDecimalString(byte[] bytes, int len, int sign, int scale) {
        // Digits are written right to left into decimalChars from its last slot, and the result is
        // taken from the written tail.
        int pos = DECIMAL_BUFFER_SIZE - 1;
        int numWords = 0;
        int rem;
        int cnt = 0;

        // Trim leading zeros
        int last = len - 1;
        // Zero bytes at the high end are dropped, keeping at least one byte.
        while (last != 0 && bytes[last] == 0) {
            last--;
            len--;
        }

        int off = 0;
        // Both buffers are created once per stream and reused across calls.
        if (decimalChars == null) {
            decimalChars = new char[DECIMAL_BUFFER_SIZE];
        }

        if (decimalWords == null) {
            decimalWords = new int[6];
        }

        // Create word list from bytes
        while (len > 2) {
            // Every three bytes form a 24-bit word, lowest word first. Example: bytes 0x39 and
            // 0x30 leave len 2, giving the single word 0x3039 = 12345.
            decimalWords[numWords] = (((int) bytes[off++]) & 0xFF) |
                    ((((int) bytes[off++]) & 0xFF) << 8) |
                    ((((int) bytes[off++]) & 0xFF) << 16);

            numWords++;
            len -= 3;
        }

        if (len == 2) {
            decimalWords[numWords] = ((((int) bytes[off++]) & 0xFF) |
                    ((((int) bytes[off]) & 0xFF) << 8));
        } else if (len == 1) {
            decimalWords[numWords] = (((int) bytes[off]) & 0xFF);
        } else {
            // With no leftover bytes the last full word is the top one, so the index steps back.
            numWords--;
        }

        int top = numWords;
        // Divide by 100 until the word list collapses
        do {
            // Long division by 100 from the top word down, two decimal digits per pass; rem is
            // below 100, so rem << 24 plus a 24-bit word stays below 2^31 and cannot overflow an
            // int.
            rem = 0;
            for (int i = top; i >= 0; i--) {
                int next = decimalWords[i] + (rem << 24);
                int quot = next / 100;
                rem = next - quot * 100;
                decimalWords[i] = quot;
            }

            // Collapse word array if leading word is now empty
            if (decimalWords[top] == 0) {
                top--;
            }

            // Each pass writes the ones digit then the tens digit of the remainder, adding the
            // point as soon as scale digits are written. Example: 12345 with scale 2 gives 45,
            // then 23, then 01, building "0123.45".
            cnt++;
            decimalChars[pos--] = BaseDataValue.ONES_DIGITS[rem];
            if (cnt == scale) {
                decimalChars[pos--] = '.';
            }
            cnt++;
            decimalChars[pos--] = BaseDataValue.TENS_DIGITS[rem];
            if (cnt == scale) {
                decimalChars[pos--] = '.';
            }
        } while (top >= 0);

        // Add leading zeros
        if (scale > cnt) {
            while (scale > cnt) {
                cnt++;
                decimalChars[pos--] = '0';
            }
            decimalChars[pos--] = '.';
            decimalChars[pos--] = '0';
        } else if (scale == cnt) {
            decimalChars[pos--] = '0';
        } else if (decimalChars[pos + 1] == '0' && decimalChars[pos + 2] != '.') {
            pos++;
        }

        // Add negative sign if sign byte is 0
        if (sign == 0) {
            decimalChars[pos--] = '-';
        }

        return new String(decimalChars, pos + 1, DECIMAL_BUFFER_SIZE - pos - 1);
    }

    /**
     * Retrieve next byte in TDS token stream.
     * 
     * @return Token ID as a byte.
     */
    public final byte nextToken() throws SQLException {
        // Clears the current statement's cancel-pending flag, then honours a cancel on this stream
        // by throwing 6078 with SQLState HY008 without reading. The byte read is kept in
        // lastToken, which drainResults and prepareForExecute use to find a partly read row.
        SQLServerImplStatement cmd = tdsConnection.getCurrentStatement();
        if (cmd != null) {
            cmd.setCancelPending(false);
        }

        if (pendingCancel) {
            pendingCancel = false;
            throw tdsConnection.exceptions.createForState(6078, "HY008");
        }
        try {
            lastToken = byteReader.readToken();
            return lastToken;
        } catch (TdsException ex) {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    /** Drain the response stream until the results are complete. */
    public void drainToReady(BaseWarnings handler) throws SQLException {
        // Alternates draining rows and processing in parseState 1 until the response is done; each
        // round stops at the next counted DONE or result set.
        while (resultType != SQLServerImplStatement.RESULTS_DONE) {
            processPending(handler);
            processResults(1, handler);
        }
    }

    /**
     * If rows or counts are still pending, drain the response stream.
     */
    public void drainIfPending(BaseWarnings handler) throws SQLException {
        // Drains only while a result set or update count is outstanding; otherwise it returns at
        // once.
        if ((resultType == SQLServerImplStatement.RESULT_SET) || (resultType == SQLServerImplStatement.UPDATE_COUNT)) {
            while (resultType != SQLServerImplStatement.RESULTS_DONE) {
                processPending(handler);
                processResults(1, handler);
            }
        }
    }

    /**
     * Read a long (max or partially length-prefixed) value.
     * 
     * @param target
     *            If wrapped is true, a BaseWrappedValue target. Otherwise a BaseDataValue target.
     * @param typetag
     *            TDS data type tag
     * @param converter
     *            Converter for data
     * @param padLength
     *            Length to pad fixed-length values to when reading from bytes
     * @param wrapped
     *            Whether the target is a BaseWrappedValue
     * @param bytes
     *            Buffer to read the value from if data available
     * @param fromBuffer
     *            Source of data true = buffer, false = TDS input stream
     */
    void readLongValue(Object target, byte typetag, CharacterConverter converter, int padLength, boolean wrapped,
            byte[] bytes, boolean fromBuffer) throws SQLException {
        try {
            long totalLen;
            // Cached input gives its own length, null meaning -1; the wire gives an 8-byte total
            // length, -1 meaning NULL.
            if (fromBuffer) {
                totalLen = lengthOf(bytes);
            } else {
                totalLen = byteReader.readLong();
            }

            if (totalLen == -1L) {
                // NULL typing: varbinary gets 2, varchar and nvarchar get 10, xml follows
                // xmlDescribeType; other tags set nothing on the target.
                switch (typetag) {
                    case -91:
                        if (wrapped) {
                            ((BaseWrappedValue) target).setNull(2);
                            break;
                        }
                        ((BaseDataValue) target).setNull(2);
                        break;

                    case -89:
                    case -25:
                        if (wrapped) {
                            ((BaseWrappedValue) target).setNull(10);
                            break;
                        }
                        ((BaseDataValue) target).setNull(10);
                        break;

                    case -15: {
                        short describeType = tdsConnection.connection.implConnection.xmlDescribeType;
                        if (describeType != -1 && describeType != 2009) {
                            if (wrapped) {
                                ((BaseWrappedValue) target).setNull(2);
                                break;
                            }
                            ((BaseDataValue) target).setNull(2);
                            break;
                        }
                        if (wrapped) {
                            ((BaseWrappedValue) target).setNull(10);
                            break;
                        }
                        ((BaseDataValue) target).setNull(10);
                        break;
                    }

                    default:
                        break;
                }
            } else {
                // The ByteCache starts at 2048 bytes, or at the connection's longDataBufferSize
                // when that is positive.
                int buffSize = 2048;
                if (tdsConnection.longDataBufferSize > 0) {
                    buffSize = tdsConnection.longDataBufferSize;
                }

                long[] outBytesRead = new long[1];
                ByteCache outBytes = null;
                // From bytes, padLength is the length to pad to, which matters only for
                // fixed-length binary and char.
                if (fromBuffer) {
                    outBytes = new ByteCache(buffSize);
                    copyStreamToLong(bytes, converter, outBytes, typetag, padLength, tdsConnection.exceptions);
                } else if (typetag != -91 && (typetag != -15
                        || tdsConnection.connection.implConnection.xmlDescribeType != -4)) {
                    // Non-binary tags, and xml not described as -4, are read in one call with the
                    // total length cast to int and additive set, without reading 4-byte chunk
                    // lengths here.
                    CharacterConverter chunkConverter = null;

                    switch (typetag) {
                        // varchar keeps the column converter for decoding while the reader's own
                        // converter is set to the Unicode one; nvarchar and xml use the reader's
                        // current converter.
                        case -89:
                            chunkConverter = converter;
                            byteReader.converter = tdsConnection.unicodeConverter;
                            break;
                        case -25:
                        case -15:
                            chunkConverter = byteReader.converter;
                            break;
                        default:
                            break;
                    }

                    outBytes = readStreamChunks(buffSize, byteReader, (int) totalLen, chunkConverter,
                            true, outBytesRead, true, outBytes, tdsConnection.exceptions);
                } else {
                    // binary data arrives in chunks ending with a zero-length chunk
                    boolean initial = true;
                    // Each chunk has a 4-byte length; a first length of 0 still creates an empty
                    // cache so an empty value yields a stream. Example: chunks 5, 3, 0 write 8
                    // bytes, with initial true only for the first.
                    int chunkLength = byteReader.readInt();
                    if (chunkLength == 0) {
                        outBytes = readStreamChunks(buffSize, byteReader, chunkLength, null, initial,
                                outBytesRead, false, outBytes, tdsConnection.exceptions);
                    }

                    for (; chunkLength != 0; chunkLength = byteReader.readInt()) {
                        outBytes = readStreamChunks(buffSize, byteReader, chunkLength, null, initial,
                                outBytesRead, false, outBytes, tdsConnection.exceptions);
                        initial = false;
                    }
                }

                // Binary tags become binary streams, character tags character streams, and xml
                // follows xmlDescribeType as it does for NULL.
                switch (typetag) {
                    case -91:
                    case -83:
                        if (wrapped) {
                            ((BaseWrappedValue) target).setBinaryStream(outBytes.getInputStream());
                            break;
                        }
                        ((BaseDataValue) target).setBinaryStream(outBytes.getInputStream());
                        break;

                    case -89:
                    case -81:
                    case -25:
                    case -17:
                        if (wrapped) {
                            ((BaseWrappedValue) target).setCharacterStream(outBytes.getInputStream());
                            break;
                        }
                        ((BaseDataValue) target).setCharacterStream(outBytes.getInputStream());
                        break;

                    case -15: {
                        short describeType = tdsConnection.connection.implConnection.xmlDescribeType;
                        if (describeType != -1 && describeType != 2009) {
                            if (wrapped) {
                                ((BaseWrappedValue) target).setBinaryStream(outBytes.getInputStream());
                                break;
                            }
                            ((BaseDataValue) target).setBinaryStream(outBytes.getInputStream());
                            break;
                        }
                        if (wrapped) {
                            ((BaseWrappedValue) target).setCharacterStream(outBytes.getInputStream());
                            break;
                        }
                        ((BaseDataValue) target).setCharacterStream(outBytes.getInputStream());
                        break;
                    }

                    default:
                        break;
                }
            }
        } catch (TdsException ex) {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    /**
     * Null means no cached value and yields -1, the same marker the wire uses for NULL.
     */
    private int lengthOf(byte[] bytes) {
        return (bytes == null) ? -1 : bytes.length;
    }

    /**
     * Read a chunk of a long value from the reader into a ByteCache.
     */
    public ByteCache readStreamChunks(int buffSize, SQLServerByteOrderedDataReader reader, int chunkLength,
            CharacterConverter converter, boolean initial, long[] inOutBytesRead, boolean additive, ByteCache inBytes,
            BaseExceptions exceptions) throws SQLException {
        try {
            // if no cache is passed in then make one.
            if (inBytes == null) {
                inBytes = new ByteCache(buffSize);
            } else if (initial && !inBytes.isNew) {
                inBytes.reset(2);
            }

            // inOutBytesRead carries the write offset across calls so later chunks append; only
            // the first chunk resets it to 0.
            if (initial) {
                inOutBytesRead[0] = 0L;
            }

            // Without a converter, raw bytes are copied in pieces of at most 16384 through the
            // connection's shared buffer.
            if (converter == null) {
                byte[] buff = tdsConnection.getByteBuffer(16384);
                int bytesRead;
                for (; chunkLength > 0; chunkLength -= bytesRead) {
                    bytesRead = reader.readBytes(buff, 0, Math.min(16384, chunkLength));
                    inOutBytesRead[0] += inBytes.write(inOutBytesRead[0], buff, 0, bytesRead);
                }
            } else {
                boolean writeFailed = false;
                TdsException writeException = null;
                int len = 0;
                byte[] buff = tdsConnection.getByteBuffer(16384);
                // With a converter, the chunk is read as a binary stream wrapped for conversion
                // and copied until the stream ends.
                InputStream input = converter.wrapStream(reader.readBinaryStream(chunkLength, additive), chunkLength);
                while (len != -1) {
                    len = input.read(buff, 0, 16384);
                    try {
                        if (len != -1 && !writeFailed) {
                            inOutBytesRead[0] += inBytes.write(inOutBytesRead[0], buff, 0, len);
                        }
                    } catch (TdsException e) {
                        // keep reading so the stream is fully consumed
                        input.skip(chunkLength);
                        writeException = e;
                        writeFailed = true;
                    }
                }

                // A saved write failure surfaces only after the read loop ends; every exception,
                // IOException included, is converted through exceptions.toSQLException.
                if (writeException != null) {
                    throw writeException;
                }
            }
            return inBytes;
        } catch (Exception e) {
            throw exceptions.toSQLException(e);
        }
    }

    /**
     * Any nonzero size makes handleToken continue past every DONE-family token on connections that
     * are not fmt-only aware; 0 restores normal handling.
     */
    public void setPacketLimit(int size) {
        packetLimit = size;
    }

    /**
     * Reads a 2-byte key count and that many entries; a count of 0 returns null, and readCekEntry
     * then reads no key ordinal.
     */
    private macromedia.jdbc.sqlserver.ce.CekTable readEncryptionKeys(final SQLServerByteOrderedDataReader reader) throws TdsException {
        final short cryptoCount = reader.readShort();
        if (0 != cryptoCount) {
            final macromedia.jdbc.sqlserver.ce.CekTable keys = new macromedia.jdbc.sqlserver.ce.CekTable(cryptoCount);
            for (int i = 0; i < cryptoCount; i++) {
                keys.setEntry(i, readEncryptionKey(reader));
            }
            return keys;
        }
        return null;
    }

    /**
     * Each entry starts with database id, key id and key version as 4-byte ints, an 8-byte
     * metadata version and a 1-byte count of key values.
     */
    private macromedia.jdbc.sqlserver.ce.CekTableEntry readEncryptionKey(final SQLServerByteOrderedDataReader reader) throws TdsException {
        final int dbId = reader.readInt();
        final int keyId = reader.readInt();
        final int keyVersion = reader.readInt();
        final byte[] keyMdVersion = new byte[8];
        reader.readBytes(keyMdVersion, 0, 8);

        final short encryptedKeySize = reader.readUnsignedByte();
        final macromedia.jdbc.sqlserver.ce.CekTableEntry keyValue = new macromedia.jdbc.sqlserver.ce.CekTableEntry(encryptedKeySize);
        for (int j = 0; j < encryptedKeySize; j++) {
            // read the encrypted key
            final short encryptedLength = reader.readShort();
            // Per key value: the encrypted bytes with a 2-byte length, a key store name with a
            // 1-byte char count, a key path with a 2-byte char count and an algorithm name with a
            // 1-byte char count.
            final byte[] encryptedBytes = new byte[encryptedLength];
            reader.readBytes(encryptedBytes, 0, encryptedLength);

            // read key store name
            final String providerName = reader.readString(reader.readUnsignedByte() * 2);

            // read key path
            final String keyPath = reader.readString(reader.readShort() * 2);

            // read algorithm name
            final String algoName = reader.readString(reader.readUnsignedByte() * 2);

            // Every key value in the entry shares the ids and metadata version read above.
            keyValue.addKey(encryptedBytes, dbId, keyId, keyVersion, keyMdVersion, providerName, keyPath, algoName);
        }
        return keyValue;
    }

    macromedia.jdbc.sqlserver.ce.CryptoMetadata readCekEntry(final SQLServerByteOrderedDataReader reader, final TdsConnection conn,
            final macromedia.jdbc.sqlserver.ce.CekTable keys) throws SQLException, TdsException {
        // Reads a 2-byte key ordinal only when a key table exists, the base type info without
        // flags, an algorithm byte, an encryption type byte and a normalization byte. Algorithm 0
        // is followed by a name whose 1-byte length is passed to readString as is; 2 gets the
        // fixed name below; others leave it null.
        short keyOrdinal = 0;
        if (null != keys) {
            keyOrdinal = reader.readShort();
        }
        final SQLServerColumn baseCol = new SQLServerColumn(conn.connection);
        readColumnTypeInfo(baseCol, conn, reader, false);
        final byte algo = (byte) reader.readUnsignedByte();
        String algoName = null;

        if (0 == algo) {
            algoName = reader.readString(reader.readUnsignedByte());
        }
        if (2 == algo) {
            algoName = "AEAD_AES_256_CBC_HMAC_SHA256";
        }

        final byte encType = (byte) reader.readUnsignedByte();
        final byte normVersion = (byte) reader.readUnsignedByte();

        final macromedia.jdbc.sqlserver.ce.CryptoMetadata cryptoMetaData = new macromedia.jdbc.sqlserver.ce.CryptoMetadata(
                null == keys ? null : keys.getEntry(keyOrdinal), keyOrdinal, algo, algoName, encType, normVersion);
        cryptoMetaData.setBaseColumn(baseCol);

        return cryptoMetaData;
    }

    // returns whether the column is encrypted
    boolean readColumnTypeInfo(SQLServerColumn newColumn, TdsConnection conn, SQLServerByteOrderedDataReader reader,
            boolean readFlags) throws TdsException, SQLException {
        int len = 0;
        // User type is 4 bytes above TDS version 2 and 2 bytes otherwise.
        if (conn.getTdsVersion() > 2) {
            newColumn.setUserType(reader.readInt());
        } else {
            newColumn.setUserType(reader.readUnsignedShort());
        }

        boolean isSubjectToCekEncryption = false;
        // Flags exist only in outer column metadata, not in the base type inside a crypto entry;
        // bit 0x800 marks the column as encrypted.
        if (readFlags) {
            int flags = reader.readUnsignedShort();
            newColumn.flags = flags;
            if ((flags & 0x800) != 0) {
                isSubjectToCekEncryption = true;
            }
        }

        byte tdsType = reader.readByte();
        newColumn.tdsType = tdsType;

        // Length prefix width depends on the type: 2 bytes for variable binary, character and -16
        // types, 4 bytes for text-like types, 1 byte for the nullable fixed families; fixed types
        // have none and keep 0.
        switch (tdsType) {
            case -91:
            case -89:
            case -83:
            case -81:
            case -25:
            case -17:
            case -16:
                len = reader.readUnsignedShort();
                break;

            case 34:
            case 35:
            case 99:
                len = (int) reader.readUnsignedInt();
                break;

            case 36:
            case 38:
            case 104:
            case 106:
            case 108:
            case 109:
            case 110:
            case 111:
                len = reader.readUnsignedByte();
                break;

            case 98:
                // sql_variant's 4-byte length is stored with 9 subtracted.
                len = (int) reader.readUnsignedInt() - 9;
                break;

            default:
                break;
        }

        // Time types carry a scale byte, and their length comes from TIME_LENGTHS: plus 3 bytes
        // for datetime2 and plus 5 for datetimeoffset.
        if (tdsType == 41) {
            short scale = reader.readUnsignedByte();
            newColumn.scale = scale;
            len = TdsConstants.TIME_LENGTHS[scale];
        } else if (tdsType == 42) {
            short scale = reader.readUnsignedByte();
            newColumn.scale = scale;
            len = TdsConstants.TIME_LENGTHS[scale] + 3;
        } else if (tdsType == 43) {
            short scale = reader.readUnsignedByte();
            newColumn.scale = scale;
            len = TdsConstants.TIME_LENGTHS[scale] + 3 + 2;
        }

        newColumn.length = len;
        // A 2-byte length of 65535 marks a MAX type, whose values are PLP.
        newColumn.isPlp = len == 65535;

        // Decimal and numeric carry a precision byte and then a scale byte.
        if (tdsType == 106 || tdsType == 108) {
            newColumn.precision = reader.readUnsignedByte();
            newColumn.scale = reader.readUnsignedByte();
        }

        // At TDS version 2 and higher, character types carry a 5-byte collation: single-byte types
        // get a code-page converter in both converter fields, Unicode types use the Unicode
        // converter and leave dataConverter unset. Below version 2 single-byte types use the
        // default converter.
        if (conn.getTdsVersion() >= 2) {
            byte[] collation = new byte[5];
            switch (tdsType) {
                case -89:
                case -81:
                case 35:
                    reader.readBytes(collation, 0, 5);
                    newColumn.dataConverter = conn.getConverter(conn.getCodePage(collation));
                    newColumn.converter = newColumn.dataConverter;
                    newColumn.collation = collation;
                    break;
                case -25:
                case -17:
                case 99:
                    reader.readBytes(collation, 0, 5);
                    newColumn.converter = conn.unicodeConverter;
                    newColumn.collation = collation;
                    break;
                default:
                    break;
            }
        } else if (tdsType == -81 || tdsType == -89 || tdsType == 35) {
            newColumn.dataConverter = conn.defaultConverter;
            newColumn.converter = conn.defaultConverter;
        }
        return isSubjectToCekEncryption;
    }

    /**
     * Sets the column's type metadata and data holder from its TDS type.
     */
    public static void applyColumnType(final TdsConnection tdsConnection, final SQLServerColumn column, final SQLServerImplConnection conn,
            final boolean isHierarchyId, final boolean encrypted, final boolean copyFlags) throws SQLException {

        // Sets display size, precision, searchability, sign, JDBC type, type name, internal type
        // and data holder from the TDS type and length, then derives nullable, identity, case and
        // writability from flags when copyFlags is true. MAX lengths of 65535 rewrite tdsType to
        // 34, 35 or 99; unknown types raise 7005.
        final int userType = column.getUserType();
        final int srcLength = column.length;
        switch (column.tdsType) {
            case -91:
            case -16:
                // Type -16 without hierarchyid and with a bounded length is exposed as varbinary;
                // hierarchyid keeps its length for precision and display size but otherwise
                // becomes varbinary(max).
                if (srcLength != 65535 && !isHierarchyId) {
                    column.precision = srcLength;
                    column.displaySize = column.precision * 2;
                    column.searchable = 4;
                    column.signed = false;
                    column.setJdbcType(-3);
                    column.typeName = "varbinary";
                    column.value = new SQLServerDataVarBinary(conn.connection, srcLength);
                    column.internalType = 164;
                    break;
                }
                column.displaySize = Integer.MAX_VALUE;
                column.precision = Integer.MAX_VALUE;
                if (isHierarchyId) {
                    column.precision = srcLength;
                    column.displaySize = srcLength * 2;
                }
                column.signed = false;
                column.searchable = 1;
                column.setJdbcType(-4);
                column.typeName = "varbinary(max)";
                column.isLong = true;
                column.tdsType = 34;
                column.value = new SQLServerDataVarBinaryMax(conn.connection, 78);
                column.internalType = 78;
                // Long holders also become the column's longData, which hasLongData and
                // releaseLongData look for.
                column.longData = (SQLServerLongData) column.value;
                break;

            case -89:
                if (srcLength == 65535) {
                    column.displaySize = Integer.MAX_VALUE;
                    column.precision = Integer.MAX_VALUE;
                    column.signed = false;
                    column.searchable = 4;
                    column.setJdbcType(-1);
                    column.internalType = 18;
                    column.typeName = "varchar(max)";
                    column.isLong = true;
                    column.tdsType = 35;
                    column.value = new SQLServerDataVarCharMax(conn.connection, column.dataConverter);
                    column.internalType = 76;
                    column.longData = (SQLServerLongData) column.value;
                    break;
                }
                column.displaySize = srcLength;
                column.precision = srcLength;
                column.searchable = 4;
                column.signed = false;
                column.setJdbcType(12);
                column.typeName = "varchar";
                column.value = new SQLServerDataVarChar(conn.connection, srcLength, column.dataConverter);
                column.internalType = 53;
                break;

            case -83:
                column.precision = srcLength;
                column.displaySize = column.precision * 2;
                column.searchable = 4;
                column.signed = false;
                column.setJdbcType(-2);
                // A user type of 80 names the binary column timestamp.
                if (userType == 80) {
                    column.typeName = "timestamp";
                } else {
                    column.typeName = "binary";
                }
                column.value = new SQLServerDataBinary(conn.connection, srcLength);
                column.internalType = 163;
                break;

            case -81:
                column.displaySize = srcLength;
                column.precision = srcLength;
                column.searchable = 4;
                column.signed = false;
                column.setJdbcType(1);
                column.typeName = "char";
                column.value = new SQLServerDataChar(conn.connection, srcLength, column.dataConverter);
                column.internalType = 54;
                break;

            case -25:
                if (srcLength == 65535) {
                    // nvarchar(max) reports 1073741823, Integer.MAX_VALUE halved and rounded down;
                    // convertNationalTypes picks setJdbcType(-1) over -16.
                    column.displaySize = 1073741823;
                    column.precision = 1073741823;
                    column.signed = false;
                    column.searchable = 4;
                    if (tdsConnection.connection.convertNationalTypes()) {
                        column.setJdbcType(-1);
                    } else {
                        column.setJdbcType(-16);
                    }
                    column.typeName = "nvarchar(max)";
                    column.isLong = true;
                    column.tdsType = 99;
                    column.value = new SQLServerDataNVarCharMax(conn.connection, 77);
                    column.internalType = 77;
                    column.longData = (SQLServerLongData) column.value;
                    break;
                }
                // Unicode lengths are in bytes, so sizes are half. Example: length 100 gives
                // display size and precision 50; user type 256 names it sysname.
                column.displaySize = srcLength / 2;
                column.precision = srcLength / 2;
                column.searchable = 4;
                column.signed = false;
                if (tdsConnection.connection.convertNationalTypes()) {
                    column.setJdbcType(12);
                } else {
                    column.setJdbcType(-9);
                }
                if (userType == 256) {
                    column.typeName = "sysname";
                } else {
                    column.typeName = "nvarchar";
                }
                column.value = new SQLServerDataNVarChar(conn.connection, column.precision);
                column.internalType = 69;
                break;

            case -17:
                column.displaySize = srcLength / 2;
                column.precision = srcLength / 2;
                column.searchable = 4;
                column.signed = false;
                if (tdsConnection.connection.convertNationalTypes()) {
                    column.setJdbcType(1);
                } else {
                    column.setJdbcType(-15);
                }
                column.typeName = "nchar";
                column.value = new SQLServerDataNChar(conn.connection, column.precision);
                column.internalType = 70;
                break;

            case -15: {
                // The JDBC type is xmlDescribeType itself; -4 gets a binary max holder, while -1
                // and 2009 get character max holders.
                short describeType = tdsConnection.connection.implConnection.xmlDescribeType;
                column.signed = false;
                column.searchable = 1;
                column.typeName = "xml";
                column.setJdbcType(describeType);
                switch (describeType) {
                    case -4:
                        column.displaySize = Integer.MAX_VALUE;
                        column.precision = Integer.MAX_VALUE;
                        column.internalType = 79;
                        column.value = new SQLServerDataVarBinaryMax(conn.connection, 79);
                        break;
                    case -1:
                        column.displaySize = 1073741823;
                        column.precision = 1073741823;
                        column.internalType = 80;
                        column.value = new SQLServerDataNVarCharMax(conn.connection, 80);
                        break;
                    case 2009:
                        column.displaySize = Integer.MAX_VALUE;
                        column.precision = Integer.MAX_VALUE;
                        column.internalType = 81;
                        column.value = new SQLServerDataNVarCharMax(conn.connection, 81);
                        break;
                    default:
                        break;
                }
                column.longData = (SQLServerLongData) column.value;
                column.isLong = true;
                break;
            }

            case 34:
                column.displaySize = srcLength;
                column.precision = srcLength;
                column.signed = false;
                column.searchable = 1;
                column.setJdbcType(-4);
                column.typeName = "image";
                column.internalType = 75;
                column.value = new SQLServerDataImage(conn.connection);
                column.longData = (SQLServerLongData) column.value;
                break;

            case 35:
                column.displaySize = srcLength;
                column.precision = srcLength;
                column.signed = false;
                column.searchable = 4;
                column.setJdbcType(-1);
                column.typeName = "text";
                column.internalType = 73;
                column.value = new SQLServerDataText(conn.connection, column.dataConverter);
                column.longData = (SQLServerLongData) column.value;
                break;

            case 36:
                column.displaySize = 36;
                column.precision = 36;
                column.searchable = 4;
                column.signed = false;
                column.setJdbcType(1);
                column.typeName = "uniqueidentifier";
                column.internalType = 151;
                column.value = new SQLServerDataUniqueIdentifier(conn.connection);
                break;

            case 38:
                column.searchable = 4;
                // For the nullable integer family the length picks tinyint, smallint, int or
                // bigint.
                if (srcLength == 1) {
                    column.typeName = "tinyint";
                    column.setJdbcType(-6);
                    column.displaySize = 3;
                    column.signed = false;
                    column.internalType = 56;
                    column.value = new SQLServerDataTinyIntNullable(conn.connection);
                    break;
                }
                if (srcLength == 2) {
                    column.typeName = "smallint";
                    column.setJdbcType(5);
                    column.internalType = 58;
                    column.value = new SQLServerDataSmallIntNullable(conn.connection);
                    break;
                }
                if (srcLength == 4) {
                    column.typeName = "int";
                    column.setJdbcType(4);
                    column.internalType = 52;
                    column.value = new SQLServerDataIntegerNullable(conn.connection);
                    break;
                }
                if (srcLength == 8) {
                    column.typeName = "bigint";
                    column.setJdbcType(-5);
                    column.internalType = 60;
                    column.value = new SQLServerDataBigIntNullable(conn.connection);
                    break;
                }
                UtilDebug.assertCondition("Unexpected integer length returned", false);
                break;

            case 40:
                column.searchable = 4;
                column.signed = false;
                column.typeName = "date";
                column.setJdbcType(91);
                column.displaySize = 10;
                column.precision = 10;
                column.scale = 0;
                column.internalType = 162;
                column.value = new SQLServerDataDate(conn.connection);
                break;

            case 41: {
                column.typeName = "time";
                column.searchable = 4;
                column.signed = false;
                int scale = column.scale;
                // timeAsTimeType picks the SQL type and display size: 8 for time or 19 for a
                // timestamp, plus the point and scale digits. Example: scale 3 gives 12 or 23.
                if (tdsConnection.connection.implConnection.timeAsTimeType) {
                    column.sqlType = 92;
                    column.displaySize = 8 + (scale > 0 ? scale + 1 : 0);
                } else {
                    column.sqlType = 93;
                    column.displaySize = 19 + (scale > 0 ? scale + 1 : 0);
                }
                column.precision = column.displaySize;
                if (tdsConnection.connection.implConnection.timeAsTimeType) {
                    column.internalType = 160;
                } else {
                    column.internalType = 161;
                }
                column.value = new SQLServerDataTime(conn.connection, column.internalType, column.scale, column.length, encrypted);
                break;
            }

            case 42: {
                column.typeName = "datetime2";
                column.searchable = 4;
                column.signed = false;
                column.sqlType = 93;
                int scale = column.scale;
                // Example: scale 7 gives a display size of 27, and scale 0 gives 19.
                column.displaySize = 19 + (scale > 0 ? scale + 1 : 0);
                column.precision = column.displaySize;
                column.scale = scale;
                column.internalType = 166;
                column.value = new SQLServerDataDatetime2(conn.connection, scale, srcLength, encrypted);
                break;
            }

            case 43: {
                column.typeName = "datetimeoffset";
                column.searchable = 4;
                column.signed = false;
                // Only dateTimeOffsetAsTimestamp sets sqlType directly; otherwise setJdbcType gets
                // 12, or -9 unless convertNationalTypes. Display size is 26 plus point and scale
                // digits, for example 34 at scale 7.
                if (tdsConnection.connection.implConnection.dateTimeOffsetAsTimestamp) {
                    column.sqlType = 93;
                } else if (tdsConnection.connection.convertNationalTypes()) {
                    column.setJdbcType(12);
                } else {
                    column.setJdbcType(-9);
                }
                int scale = column.scale;
                column.displaySize = 26 + (scale > 0 ? scale + 1 : 0);
                column.precision = column.displaySize;
                column.scale = scale;
                column.internalType = tdsConnection.connection.implConnection.dateTimeOffsetAsTimestamp ? 167 : 168;
                column.value = new SQLServerDataDatetimeOffset(conn.connection, column.internalType, scale, srcLength, encrypted);
                break;
            }

            case 48:
                column.searchable = 4;
                column.setJdbcType(-6);
                column.displaySize = 3;
                column.signed = false;
                column.typeName = "tinyint";
                column.internalType = 55;
                column.value = new SQLServerDataTinyInt(conn.connection);
                break;

            case 50:
            case 104:
                column.searchable = 4;
                column.signed = false;
                column.setJdbcType(-7);
                column.typeName = "bit";
                if (column.tdsType == 104) {
                    column.internalType = 72;
                    column.value = new SQLServerDataBitNullable(conn.connection);
                    break;
                }
                column.internalType = 71;
                column.value = new SQLServerDataBit(conn.connection);
                break;

            case 52:
                column.searchable = 4;
                column.setJdbcType(5);
                column.typeName = "smallint";
                column.internalType = 57;
                column.value = new SQLServerDataSmallInt(conn.connection);
                break;

            case 56:
                column.searchable = 4;
                column.setJdbcType(4);
                column.typeName = "int";
                column.internalType = 51;
                column.value = new SQLServerDataInteger(conn.connection);
                break;

            case 58:
                column.searchable = 4;
                column.signed = false;
                column.typeName = "smalldatetime";
                column.setJdbcType(93);
                column.displaySize = 16;
                column.precision = 16;
                column.scale = 3;
                column.internalType = 153;
                column.value = new SQLServerDataSmallDatetime(conn.connection);
                break;

            case 59:
                column.searchable = 4;
                column.typeName = "real";
                column.setJdbcType(7);
                column.internalType = 61;
                column.value = new SQLServerDataReal(conn.connection);
                break;

            case 60:
                column.scale = 4;
                column.currency = true;
                column.searchable = 4;
                column.setJdbcType(3);
                column.typeName = "money";
                column.displaySize = 21;
                column.precision = 19;
                column.internalType = 67;
                column.value = new SQLServerDataMoney(conn.connection);
                break;

            case 61:
                column.searchable = 4;
                column.signed = false;
                column.typeName = "datetime";
                column.setJdbcType(93);
                column.displaySize = 23;
                column.precision = 23;
                column.scale = 3;
                column.internalType = 152;
                column.value = new SQLServerDataDatetime(conn.connection);
                break;

            case 62:
                column.searchable = 4;
                column.typeName = "float";
                column.setJdbcType(6);
                column.internalType = 63;
                column.value = new SQLServerDataFloat(conn.connection);
                break;

            case 98:
                column.displaySize = srcLength;
                column.precision = 8000;
                column.signed = false;
                column.searchable = 4;
                column.setJdbcType(12);
                column.typeName = "sql_variant";
                column.internalType = 169;
                column.value = new SQLServerDataVariant(conn.connection);
                break;

            case 99:
                column.displaySize = srcLength / 2;
                column.precision = srcLength / 2;
                column.signed = false;
                column.searchable = 4;
                if (tdsConnection.connection.convertNationalTypes()) {
                    column.setJdbcType(-1);
                } else {
                    column.setJdbcType(-16);
                }
                column.typeName = "ntext";
                column.internalType = 74;
                column.value = new SQLServerDataNText(conn.connection);
                column.longData = (SQLServerLongData) column.value;
                break;

            case 106:
            case 108:
                // Display size is precision plus 2, plus 1 more when precision equals scale.
                // Example: decimal(5,5) gives 8 and decimal(10,2) gives 12.
                column.displaySize = column.precision + 2;
                if (column.precision == column.scale) {
                    column.displaySize++;
                }
                column.searchable = 4;
                if (column.tdsType == 108) {
                    column.setJdbcType(2);
                    column.typeName = "numeric";
                } else {
                    column.setJdbcType(3);
                    column.typeName = "decimal";
                }
                column.internalType = 159;
                column.value = new SQLServerDataDecimal(conn.connection, column.length, column.precision, column.scale);
                break;

            case 109:
                column.searchable = 4;
                if (srcLength == 4) {
                    column.typeName = "real";
                    column.setJdbcType(7);
                    column.internalType = 62;
                    column.value = new SQLServerDataRealNullable(conn.connection);
                    break;
                }
                if (srcLength == 8) {
                    column.typeName = "float";
                    column.setJdbcType(6);
                    column.internalType = 64;
                    column.value = new SQLServerDataFloatNullable(conn.connection);
                }
                break;

            case 110:
                column.scale = 4;
                column.currency = true;
                column.searchable = 4;
                column.setJdbcType(3);
                if (srcLength == 4) {
                    column.typeName = "smallmoney";
                    column.displaySize = 12;
                    column.precision = 10;
                    column.internalType = 66;
                    column.value = new SQLServerDataSmallMoneyNullable(conn.connection);
                    break;
                }
                if (srcLength == 8) {
                    column.typeName = "money";
                    column.displaySize = 21;
                    column.precision = 19;
                    column.internalType = 68;
                    column.value = new SQLServerDataMoneyNullable(conn.connection);
                }
                break;

            case 111:
                column.searchable = 4;
                column.signed = false;
                column.setJdbcType(93);
                if (srcLength == 4) {
                    column.typeName = "smalldatetime";
                    column.displaySize = 16;
                    column.precision = 16;
                    column.scale = 0;
                    column.internalType = 165;
                    column.value = new SQLServerDataSmallDatetimeNullable(conn.connection);
                    break;
                }
                if (srcLength == 8) {
                    column.typeName = "datetime";
                    column.displaySize = 23;
                    column.precision = 23;
                    column.scale = 3;
                    column.internalType = 158;
                    column.value = new SQLServerDataDatetimeNullable(conn.connection);
                }
                break;

            case 122:
                column.scale = 4;
                column.currency = true;
                column.searchable = 4;
                column.setJdbcType(3);
                column.typeName = "smallmoney";
                column.displaySize = 12;
                column.precision = 10;
                column.internalType = 65;
                column.value = new SQLServerDataSmallMoney(conn.connection);
                break;

            case 127:
                column.searchable = 4;
                column.setJdbcType(-5);
                column.typeName = "bigint";
                column.internalType = 59;
                column.value = new SQLServerDataBigInt(conn.connection);
                break;

            default: {
                String[] ss = {getTypeName(column.tdsType)};
                throw tdsConnection.exceptions.createWithState(7005, ss, "08006");
            }
        }

        // The holder also reads rows: advanceToColumn calls data.readValue, and
        // readRemainingColumns calls data.skipValue.
        column.data = (SQLServerData) column.value;
        column.definitelyWritable = false;

        // Flag bits: 1 nullable, 0x10 identity, 2 case-sensitive; bits 0x0C choose writability, 0
        // read-only, 4 or 8 writable, both set tripping a debug assertion.
        if (copyFlags) {
            int flags = column.flags;
            if ((flags & 1) == 0) {
                column.nullable = 0;
            } else {
                column.nullable = 1;
            }

            if ((flags & 0x10) == 0) {
                column.autoIncrement = false;
            } else {
                column.autoIncrement = true;
            }

            if ((flags & 2) == 0) {
                column.caseSensitive = false;
            } else {
                column.caseSensitive = true;
            }

            switch (flags & 0xc) {
                case 0:
                    column.isReadOnly = true;
                    column.writable = false;
                    break;
                case 4:
                case 8:
                    column.isReadOnly = false;
                    column.writable = true;
                    break;
                default:
                    UtilDebug.assertCondition("Unexpected read flags", false);
                    break;
            }
        }

        // Identity columns get " identity" appended, such as "int identity"; without copyFlags,
        // autoIncrement keeps its earlier value.
        if (column.autoIncrement) {
            column.typeName = column.typeName + " identity";
        }
    }

    /**
     * For an encrypted column, passes the value just read through applyColumnValue with jdbcType
     * 0, filling the base column.
     */
    public void decryptColumnValue(final SQLServerColumn col) throws SQLException {
        if (col.isEncrypted()) {
            applyColumnValue(col, col.value, 0);
        }
    }

    /**
     * Same path as decryptColumnValue but with a caller-chosen jdbcType; 19 or 20 keeps the base
     * column off its long-data path.
     */
    public void setColumnValue(final SQLServerColumn column, final BaseDataValue value, final int jdbcType) throws SQLException {
        if (column.isEncrypted()) {
            applyColumnValue(column, value, jdbcType);
        }
    }

    /**
     * Transforms value through encryptBytes, which sets value to NULL, then fills the base column
     * from the result; a NULL or empty value yields null bytes, which are passed on as well.
     */
    private void applyColumnValue(SQLServerColumn column, BaseDataValue value, final int jdbcType) throws SQLException {
        final byte[] encryptedValue = encryptBytes(value, column.getCryptoMetadata());

        // The outer column's long data is released before the base column is filled again.
        if (column.longData != null) {
            // release the previous value
            column.longData.release();
        }
        // The base column is filled through its long-data reader only when a long-data cache
        // size is set (not -1) and jdbcType is neither 19 nor 20; otherwise it caches the value
        // as an unencrypted column does.
        if (column.getCryptoMetadata().getBaseColumn().longData != null
                && tdsConnection.connection.getLongDataCacheSize() != -1
                && jdbcType != 20
                && jdbcType != 19) {
            column.getCryptoMetadata().getBaseColumn().value = column.getCryptoMetadata().getBaseColumn().longData.getLongValueFromBytes(this, encryptedValue);
        } else {
            column.getCryptoMetadata().getBaseColumn().data.setValueFromBytes(this, encryptedValue);
        }
    }

    protected byte[] encryptBytes(BaseDataValue value,
            macromedia.jdbc.sqlserver.ce.CryptoMetadata metadata) throws SQLException {
        // Takes the value's bytes with the default converter and transforms them through
        // CryptoHelper, then sets value to NULL; NULL or empty values return null and leave value
        // unchanged.
        if (!value.isNull()) {
            byte[] valueBytes = value.getBytesValue(-1, tdsConnection.defaultConverter, tdsConnection.exceptions);
            if (null != valueBytes && valueBytes.length > 0) {
                byte[] result = macromedia.jdbc.sqlserver.ce.CryptoHelper.transform(valueBytes, metadata, tdsConnection);
                // release the old value
                value.setNull();
                return result;
            }
            return null;
        }
        return null;
    }

    /**
     * Converts a value to the byte representation used for the given TDS type.
     */
    protected byte[] toBytes(final Object value, final byte typeId, final int jdbcType,
            final String paramName, final int precision) throws SQLException {
        // Builds the raw byte form of a value for the given TDS type; byte arrays pass through,
        // and unhandled types or JDBC types give null.
        if (value instanceof byte[]) {
            return (byte[]) value;
        }

        byte[] primByte = null;

        // Single-byte character types are encoded as UTF-8 and Unicode types fall through with
        // UTF-16LE; an unsupported encoding raises 7076 naming the parameter and both encodings.
        String encoding = "UTF-8";
        String originalEncoding = "VARCHAR/CHAR/LONGVARCHAR";
        switch (typeId) {
            case -25:
            case -17:
            case 99:
                encoding = "UTF-16LE";
                originalEncoding = "NVARCHAR/NCHAR/LONGNVARCHAR";
                // fall through
            case -89:
            case -81:
            case 35:
                try {
                    primByte = UtilBytes.encode(encoding, ((String) value).toCharArray());
                } catch (UnsupportedEncodingException ueEx) {
                    final String[] args = {paramName, originalEncoding, encoding};
                    throw tdsConnection.connection.getExceptions().createException(7076, args);
                }
                break;

            case 36:
                try {
                    // A string UUID.fromString rejects, or a value that is not a String, raises
                    // 7076.
                    primByte = uuidToBytes(UUID.fromString((String) value));
                    break;
                } catch (Exception e) {
                    final String[] args = {paramName, "STRING", "UNIQUE IDENTIFIER"};
                    throw tdsConnection.connection.getExceptions().createException(7076, args);
                }

            case 38:
            case 48:
            case 52:
            case 56:
            case 127: {
                // Integers of every width widen to an 8-byte little-endian long; value's class
                // must match jdbcType, Short for -6 and 5, Long for -5, Integer for 4.
                final ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                switch (jdbcType) {
                    case -6:
                    case 5:
                        primByte = bb.putLong(((Short) value).shortValue()).array();
                        break;
                    case -5:
                        primByte = bb.putLong(((Long) value).longValue()).array();
                        break;
                    case 4:
                        primByte = bb.putLong(((Integer) value).intValue()).array();
                        break;
                    default:
                        break;
                }
                break;
            }

            case 42:
                primByte = DateTimeEncoder.encodeDateTime2Bytes((DateTimeValue) value, precision);
                break;

            case 43:
                primByte = DateTimeEncoder.encodeDateTimeOffsetBytes((String) value, precision);
                break;

            case 50:
            case 104:
                // Bits become an 8-byte little-endian 1 or 0.
                primByte = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(((Boolean) value).booleanValue() ? 1L : 0L).array();
                break;

            case 58:
            case 61:
            case 111:
                primByte = convertNumericBytes(value, precision);
                break;

            case 59:
            case 62:
            case 109:
                // precision selects a 4-byte float or an 8-byte double, little-endian; other
                // precisions give null.
                switch (precision) {
                    case 4:
                        primByte = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(((Float) value).floatValue())
                                .array();
                        break;
                    case 8:
                        primByte = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(((Double) value).doubleValue())
                                .array();
                        break;
                    default:
                        break;
                }
                break;

            case 60:
            case 110:
            case 122: {
                final ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                switch (precision) {
                    case 4: {
                        // smallmoney goes in the 8-byte form, its high int the low int's sign.
                        final int i = (Integer) value;
                        // Example: -5 writes int -1 then -5, each little-endian, 8 bytes in all.
                        primByte = bb.putInt(i >> 31).putInt(i).array();
                        break;
                    }
                    case 8: {
                        // A long value is split into its high int then its low int. Example: 2^32
                        // + 7 gives 1 then 7.
                        final long l = (Long) value;
                        primByte = bb.putInt((int) (l >> 32)).putInt((int) l).array();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case 106:
            case 108:
                // value must be a BigDecimal; its own scale is used.
                primByte = decimalToBytes((BigDecimal) value);
                break;

            default:
                break;
        }
        return primByte;
    }

    /**
     * Converts a BigDecimal to its unsigned scaled byte array, without the
     * leading length and scale bytes.
     *
     * @param bd
     *            Source BigDecimal
     * @return scaled byte array
     */
    private byte[] decimalToBytes(BigDecimal bd) {
        // Drops the first two bytes of the encoded form and zero-pads the rest to at least 16
        // bytes. Example: an 18-byte encoding gives 16 bytes, a 21-byte one 19.
        final byte bdBytes[] = TdsParameter.encodeDecimal(bd, bd.scale());

        // first 2 bytes are <length> and <scale>, leave them out
        final byte bytes[] = new byte[(bdBytes.length > 18) ? bdBytes.length - 2 : 16];
        System.arraycopy(bdBytes, 2, bytes, 0, bdBytes.length - 2);
        return bytes;
    }

    /**
     * Precision 4 expects a short[] of two and 8 an int[] of two, each element little-endian;
     * other precisions give null. Example: shorts {1, 2} give 01 00 02 00.
     */
    private byte[] convertNumericBytes(Object value, int precision) {
        byte[] primByte = null;
        ByteBuffer bb;

        switch (precision) {
            case 4:
                primByte = new byte[4];
                short s[] = (short[]) value;
                bb = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
                bb.putShort(s[0]);
                System.arraycopy(bb.array(), 0, primByte, 0, 2);
                bb.clear();
                bb.putShort(s[1]);
                System.arraycopy(bb.array(), 0, primByte, 2, 2);
                break;
            case 8:
                primByte = new byte[8];
                int i[] = (int[]) value;
                bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                bb.putInt(i[0]);
                System.arraycopy(bb.array(), 0, primByte, 0, 4);
                bb.clear();
                bb.putInt(i[1]);
                System.arraycopy(bb.array(), 0, primByte, 4, 4);
                break;
            default:
                break;
        }

        return primByte;
    }

    // SQL Server stores the first three GUID fields little-endian
    private byte[] uuidToBytes(UUID uuid) {
        // The UUID is written big-endian, then bytes 0-3, 4-5 and 6-7 are reversed. Example:
        // 00112233-4455-6677-... becomes 33 22 11 00 55 44 77 66, then the rest unchanged.
        final ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        byte[] primByte = bb.array();

        // first 4 bytes
        byte temp = primByte[0];
        primByte[0] = primByte[3];
        primByte[3] = temp;
        temp = primByte[1];
        primByte[1] = primByte[2];
        primByte[2] = temp;

        // next 2 bytes
        temp = primByte[4];
        primByte[4] = primByte[5];
        primByte[5] = temp;

        // next 2 bytes
        temp = primByte[6];
        primByte[6] = primByte[7];
        primByte[7] = temp;

        return primByte;
    }

    /**
     * Key table from the latest COLMETADATA read with encryption on, or null.
     */
    public macromedia.jdbc.sqlserver.ce.CekTable getEncryptionKeys() {
        return encryptionKeys;
    }

    /**
     * Copies the bytes of a value to the cache, converting them when a converter is given.
     * 
     * @param valueBytes
     *            value bytes to copy into the ByteCache
     * @param cache
     *            the cache to write to
     * @param len
     *            the length to pad fixed-length values to
     */
    public void copyStreamToLong(byte[] valueBytes, CharacterConverter converter, ByteCache cache, byte typetag, int len,
            BaseExceptions exceptions) throws SQLException {
        try {
            long bytesRead = 0L;
            int readLen = 0;

            // Raw copy writes pieces of at most 16384 bytes; an empty array still makes one
            // zero-length write.
            if (converter == null) {
                int remaining = valueBytes.length;
                do {
                    int wantedLen = Math.min(16384, remaining);
                    bytesRead += cache.write(bytesRead, valueBytes, (int) bytesRead, wantedLen);
                    remaining -= wantedLen;
                } while (remaining > 0);
            } else {
                // With a converter, the bytes stream through it via the connection's shared
                // buffer, and both streams are closed even on failure.
                byte[] buff = tdsConnection.getByteBuffer(16384);
                InputStream source = new ByteArrayInputStream(valueBytes);
                InputStream input = converter.wrapStream(source, valueBytes.length);
                try {
                    while (readLen != -1) {
                        readLen = input.read(buff, 0, 16384);
                        if (readLen != -1) {
                            bytesRead += cache.write(bytesRead, buff, 0, readLen);
                        }
                    }
                } finally {
                    try {
                        source.close();
                    } catch (IOException e) {
                    }
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Pad fixed-length binary with zeros and char with spaces
            if (typetag == -83 || typetag == -81) {
                // Padding counts bytes already written to the cache; a len at or below that count
                // adds nothing. Example: 3 bytes written with len 5 add two.
                int pad = (typetag == -81) ? 32 : 0;
                while (bytesRead < len) {
                    cache.writeByte(bytesRead++, (byte) pad);
                }
            }
        } catch (Exception e) {
            throw exceptions.toSQLException(e);
        }
    }

    /**
     * One TABNAME entry; parts not sent stay empty strings, which readColumnInfo copies to columns
     * unchanged.
     */
    class TableNameParts {
        String catalogName = "";
        String schemaName = "";
        String tableName = "";
    }
}
