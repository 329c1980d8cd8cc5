package macromedia.jdbc.sqlserver.tds;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import macromedia.jdbc.sqlserver.SQLServerImplStatement;
import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseConnectionProperties;
import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.base.BaseWarnings;
import macromedia.jdbc.sqlserver.ce.JavaKeyStoreProvider;
import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * One TDS session with a server: the socket, the reader and writer over it, and the session state
 * the token streams share (TDS version, collation and its converters, transaction descriptor,
 * which stream owns the reader).
 */
public class TdsConnection {

    /** Packet size used until the server confirms the one asked for in the login. */
    static final int INITIAL_PACKET_SIZE = 4096;

    /** Packet type of an attention, which asks the server to stop the running request. */
    static final int ATTENTION = 6;

    public BaseConnection connection;
    public BaseExceptions exceptions;
    public BaseWarnings warnings;

    /** The reader and the stream whose response is being read; null when none is. */
    public SQLServerByteOrderedDataReader activeReader;
    public TdsTokenStream activeStream;

    /** The server's descriptor of the open transaction; 0 when none is open. */
    public long transactionDescriptor;

    public boolean drainOnNoTransaction;
    public boolean drainOnManualCommit;
    public boolean columnEncryptionEnabled;

    /** The column master keys of a connection with column encryption; null without. */
    public JavaKeyStoreProvider keyStoreProvider;

    public boolean preLoginEnabled;
    public boolean preLoginDone;
    public int longDataBufferSize;

    /** Major version of the server, from LOGINACK. */
    public int serverVersion;

    /** UTF-16LE: the resting converter of the reader and writer, used for the N-types. */
    public CharacterConverter unicodeConverter;

    /** The code page of the login collation, used for CHAR, VARCHAR and TEXT. */
    public CharacterConverter defaultConverter;

    /** The code page of the current database. */
    public CharacterConverter databaseConverter;

    /** The internal TDS version: 1 = 7.0, 2 = 7.1, 3 = 7.2, 4 = 7.3 and later. */
    int tdsVersion;

    String catalog;

    final char[] password;

    final String authenticationMethod;

    final String encryptionMethod;

    /** Packet size asked for in the login; 0 lets the server choose. */
    final int requestedPacketSize;

    private final String codePageOverride;

    private final BaseConnectionProperties props;

    private final Socket socket;

    private final SQLServerByteOrderedDataReader reader;

    private final SQLServerByteOrderedDataWriter writer;

    private byte[] collation;

    /** The statement whose cancel waits for the server's acknowledgement; null while none does. */
    private volatile SQLServerImplStatement currentStatement;

    private byte[] byteBuffer = new byte[0];

    private char[] charBuffer = new char[0];

    /**
     * Opens the socket to host:port. With multiSubnetFailover every address of the host is tried
     * in turn, otherwise only the first. The login itself is TdsLoginStream's work.
     */
    public TdsConnection(String host, String port, boolean multiSubnetFailover, String password,
            String authenticationMethod, String encryptionMethod, int replyBufferSize, int packetSize,
            int longDataCacheSize, String codePageOverride, BaseConnectionProperties props, BaseWarnings warnings,
            BaseExceptions exceptions, BaseConnection connection) throws SQLException {
        this.password = password.toCharArray();
        this.authenticationMethod = authenticationMethod;
        this.encryptionMethod = encryptionMethod;
        this.requestedPacketSize = packetSize;
        this.longDataBufferSize = longDataCacheSize;
        this.codePageOverride = codePageOverride;
        this.props = props;
        this.warnings = warnings;
        this.exceptions = exceptions;
        this.connection = connection;
        this.preLoginEnabled = true;
        // The login response is read as TDS 7.3 and later send it; LOGINACK gives the version.
        this.tdsVersion = 4;

        Socket opened = null;
        IOException failure = null;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            int tries = multiSubnetFailover ? addresses.length : 1;
            for (int i = 0; i < tries && opened == null; i++) {
                Socket s = new Socket();
                try {
                    if (replyBufferSize > 0) {
                        s.setReceiveBufferSize(replyBufferSize);
                    }
                    s.connect(new InetSocketAddress(addresses[i], Integer.parseInt(port)));
                    s.setTcpNoDelay(true);
                    opened = s;
                } catch (IOException e) {
                    s.close();
                    failure = e;
                }
            }
        } catch (IOException e) {
            failure = e;
        }
        if (opened == null) {
            String[] args = {host + ":" + port, String.valueOf(failure.getMessage())};
            SQLException ex = exceptions.createException(6002, args);
            ex.initCause(failure);
            throw ex;
        }
        socket = opened;

        unicodeConverter = getConverter("UTF-16LE");
        defaultConverter = getConverter("Cp1252");
        databaseConverter = defaultConverter;
        try {
            reader = new SQLServerByteOrderedDataReader(socket.getInputStream());
            writer = new SQLServerByteOrderedDataWriter(socket.getOutputStream(), unicodeConverter);
        } catch (IOException e) {
            throw exceptions.toSQLException(new TdsException(TdsException.IO_FAILURE, true, e));
        }
        reader.setRestingConverter(unicodeConverter);
        writer.setPacketSize(INITIAL_PACKET_SIZE);
    }

    public int getTdsVersion() {
        return tdsVersion;
    }

    public SQLServerImplStatement getCurrentStatement() {
        return currentStatement;
    }

    public SQLServerByteOrderedDataReader getReader() {
        return reader;
    }

    public SQLServerByteOrderedDataWriter getWriter() {
        return writer;
    }

    public String getUsername() {
        String user = props.get("user");
        return user == null ? "" : user;
    }

    public String getCatalog() {
        return catalog;
    }

    public void close() throws SQLException {
        try {
            socket.close();
        } catch (IOException e) {
            throw exceptions.toSQLException(new TdsException(TdsException.IO_FAILURE, true, e));
        }
    }

    /** Sets the packet type of the message being written. */
    public void beginMessage(int type) throws TdsException {
        writer.setMessageType(type);
    }

    /**
     * Sends an attention for st, whose response is being read on another thread. The next token
     * read for st then throws 6078, and its response is read up to the server's acknowledgement.
     */
    public void sendAttention(SQLServerImplStatement st) throws SQLException {
        currentStatement = st;
        st.setCancelPending(true);
        st.tokenStream.pendingCancel = true;
        try {
            writer.sendEmpty(ATTENTION);
        } catch (TdsException e) {
            throw exceptions.toSQLException(e);
        }
    }

    /** The server acknowledged an attention: the cancelled statement is no longer waiting. */
    public void handleAttention(SQLServerImplStatement st) throws SQLException {
        if (currentStatement != null) {
            currentStatement.setCancelPending(false);
        }
        currentStatement = null;
    }

    public void setCollation(byte[] collation) {
        this.collation = collation.clone();
    }

    /** Takes the converters for CHAR, VARCHAR and TEXT from the collation's code page. */
    public void applyCollation(byte[] collation) throws SQLException {
        CharacterConverter converter = codePageOverride != null && !codePageOverride.isEmpty()
                ? getConverter(codePageOverride) : getConverter(getCodePage(collation));
        defaultConverter = converter;
        databaseConverter = converter;
    }

    /** A TDS 7.0 server names its character set instead of sending a collation. */
    public void setCharset(String charset) throws SQLException {
        defaultConverter = getConverter(charset);
        databaseConverter = defaultConverter;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setPacketSize(int size) {
        writer.setPacketSize(size);
    }

    /**
     * The Windows code page of a collation: from the sort id of a SQL collation, else from the
     * language of its locale id.
     */
    public int getCodePage(byte[] collation) {
        int sortId = collation[4] & 0xFF;
        if (sortId != 0) {
            if (sortId >= 30 && sortId <= 34) {
                return 437;
            } else if (sortId >= 40 && sortId <= 61 && (sortId < 51 || sortId > 54)) {
                return 850;
            } else if (sortId >= 80 && sortId <= 96) {
                return 1250;
            } else if (sortId >= 104 && sortId <= 108) {
                return 1251;
            } else if (sortId >= 112 && sortId <= 124) {
                return 1253;
            } else if (sortId >= 128 && sortId <= 130) {
                return 1254;
            } else if (sortId >= 136 && sortId <= 138) {
                return 1255;
            } else if (sortId >= 144 && sortId <= 146) {
                return 1256;
            } else if (sortId >= 152 && sortId <= 160) {
                return 1257;
            }
            return 1252;
        }
        int lcid = (collation[0] & 0xFF) | (collation[1] & 0xFF) << 8 | (collation[2] & 0x0F) << 16;
        switch (lcid & 0x3FF) {
            case 0x04:
                return lcid == 0x0804 || lcid == 0x1004 ? 936 : 950;
            case 0x11:
                return 932;
            case 0x12:
                return 949;
            case 0x1E:
                return 874;
            case 0x2A:
                return 1258;
            case 0x05: case 0x0E: case 0x15: case 0x18: case 0x1A: case 0x1B: case 0x1C: case 0x24:
                return 1250;
            case 0x02: case 0x19: case 0x22: case 0x23: case 0x2F: case 0x3F: case 0x44:
                return 1251;
            case 0x08:
                return 1253;
            case 0x1F:
                return 1254;
            case 0x0D:
                return 1255;
            case 0x01: case 0x20: case 0x29:
                return 1256;
            case 0x25: case 0x26: case 0x27:
                return 1257;
            default:
                return 1252;
        }
    }

    public CharacterConverter getConverter(int codePage) throws SQLException {
        return CharacterConverter.forCodePage(codePage);
    }

    /** A converter for a Java charset name, or for a code page number given as text. */
    private CharacterConverter getConverter(String charset) throws SQLException {
        if (!charset.isEmpty() && Character.isDigit(charset.charAt(0))) {
            return getConverter(Integer.parseInt(charset));
        }
        try {
            return new CharacterConverter(Charset.forName(charset));
        } catch (IllegalArgumentException e) {
            throw exceptions.createException(6013, new String[] {charset});
        }
    }

    public byte[] getDefaultCollation() {
        return collation;
    }

    /** A scratch buffer of at least size bytes, shared by the streams of this connection. */
    public byte[] getByteBuffer(int size) {
        if (byteBuffer.length < size) {
            byteBuffer = new byte[size];
        }
        return byteBuffer;
    }

    public char[] getCharBuffer(int size) {
        if (charBuffer.length < size) {
            charBuffer = new char[size];
        }
        return charBuffer;
    }
}
