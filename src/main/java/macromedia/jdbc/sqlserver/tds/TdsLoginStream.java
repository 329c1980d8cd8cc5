package macromedia.jdbc.sqlserver.tds;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import macromedia.jdbc.sqlserver.SQLServerImplStatement;
import macromedia.jdbc.sqlserver.base.BaseConnectionProperties;
import macromedia.jdbc.sqlserver.base.BaseWarnings;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Logs in to the server: PRELOGIN (unless already done), then LOGIN7, then the login response,
 * whose LOGINACK gives the TDS and server versions and whose ENVCHANGEs set the database,
 * collation and packet size.
 */
public class TdsLoginStream extends TdsTokenStream {

    static final int PRELOGIN = 0x12;
    static final int LOGIN7 = 0x10;

    /** The TDS version asked for: 7.4. */
    static final int TDS_7_4 = 0x74000004;

    /** PRELOGIN ENCRYPTION values: encryption is not supported, or required by the server. */
    static final int ENCRYPT_NOT_SUP = 2;
    static final int ENCRYPT_REQ = 3;

    static final byte LOGINACK = -83;
    static final byte FEATUREEXTACK = -82;

    /** FEATUREEXT id of column encryption; the feature block asks for its version 1. */
    static final int COLUMN_ENCRYPTION = 4;
    static final byte[] COLUMN_ENCRYPTION_FEATURE = {COLUMN_ENCRYPTION, 1, 0, 0, 0, 1, (byte) 0xFF};

    /** Size of the fixed part of LOGIN7, where its variable data begins. */
    static final int LOGIN7_FIXED_SIZE = 94;

    private final BaseWarnings handler;
    private final String user;
    private final String database;
    private final String application;
    private final String programId;
    private final String netAddress;
    private final String wsid;
    private final String host;

    private boolean loginAcknowledged;

    public TdsLoginStream(TdsConnection c, SQLServerByteOrderedDataReader r, SQLServerByteOrderedDataWriter w,
            BaseWarnings handler, String user, String database, String application, String programId,
            String netAddress, String wsid, String host, BaseConnectionProperties props) throws SQLException {
        super(c, r, w, LOGIN7);
        this.handler = handler;
        this.user = user;
        this.database = database;
        this.application = application;
        this.programId = programId;
        this.netAddress = netAddress;
        this.wsid = wsid;
        this.host = host;
    }

    @Override
    protected void executeStatement(SQLServerImplStatement stmt) throws SQLException {
        String auth = tdsConnection.authenticationMethod;
        String encryption = tdsConnection.encryptionMethod;
        if (auth != null && !auth.equalsIgnoreCase("auto") && !auth.equalsIgnoreCase("userIdPassword")
                || encryption != null && !encryption.equalsIgnoreCase("noEncryption")) {
            throw tdsConnection.exceptions.createNotSupported();
        }
        try {
            if (tdsConnection.preLoginEnabled && !tdsConnection.preLoginDone) {
                preLogin();
                tdsConnection.preLoginDone = true;
            }
            writeLogin7();
            tdsConnection.beginMessage(LOGIN7);
            byteWriter.flush();
            byteReader.readResponse();
        } catch (TdsException e) {
            throw tdsConnection.exceptions.toSQLException(e);
        }
        processResults(3, handler);
        if (!loginAcknowledged) {
            throw tdsConnection.exceptions.toSQLException(new TdsException(TdsException.PROTOCOL, true));
        }
    }

    /**
     * Sends PRELOGIN with VERSION, ENCRYPTION (not supported), INSTOPT, THREADID and MARS, and
     * reads the server's version from the reply.
     */
    private void preLogin() throws TdsException, SQLException {
        int[] lengths = {6, 1, 1, 4, 1};
        int offset = lengths.length * 5 + 1;
        for (int option = 0; option < lengths.length; option++) {
            byteWriter.writeByte(option);
            writeBigEndianShort(offset);
            writeBigEndianShort(lengths[option]);
            offset += lengths[option];
        }
        byteWriter.writeByte(0xFF);
        byteWriter.writeBytes(new byte[] {1, 0, 0, 0, 0, 0});
        byteWriter.writeByte(ENCRYPT_NOT_SUP);
        byteWriter.writeByte(0);
        byteWriter.writeInt(0);
        byteWriter.writeByte(0);
        tdsConnection.beginMessage(PRELOGIN);
        byteWriter.flush();

        byteReader.readResponse();
        int headerSize = 1;
        int end = 0;
        int versionAt = -1;
        int encryptionAt = -1;
        for (int option = byteReader.readUnsignedByte(); option != 0xFF; option = byteReader.readUnsignedByte()) {
            int at = readBigEndianShort();
            int length = readBigEndianShort();
            headerSize += 5;
            end = Math.max(end, at + length);
            if (option == 0) {
                versionAt = at;
            } else if (option == 1) {
                encryptionAt = at;
            }
        }
        byte[] data = new byte[Math.max(end - headerSize, 0)];
        byteReader.readBytes(data, 0, data.length);
        byteReader.endResponse();
        if (versionAt >= headerSize) {
            tdsConnection.serverVersion = data[versionAt - headerSize] & 0xFF;
        }
        if (encryptionAt >= headerSize && data[encryptionAt - headerSize] == ENCRYPT_REQ) {
            throw tdsConnection.exceptions.createNotSupported();
        }
    }

    private void writeBigEndianShort(int value) throws TdsException {
        byteWriter.writeByte(value >> 8);
        byteWriter.writeByte(value);
    }

    private int readBigEndianShort() throws TdsException {
        int value = byteReader.readUnsignedShort();
        return (value & 0xFF) << 8 | value >> 8;
    }

    /** Writes the LOGIN7 record: the fixed part with offsets and lengths, then the strings. */
    private void writeLogin7() throws TdsException {
        String[] strings = {wsid, user, new String(tdsConnection.password), application, host, "", "JDBC", "",
                database};
        byte[][] data = new byte[strings.length][];
        int total = LOGIN7_FIXED_SIZE;
        for (int i = 0; i < strings.length; i++) {
            data[i] = (strings[i] == null ? "" : strings[i]).getBytes(StandardCharsets.UTF_16LE);
            total += data[i].length;
        }
        // With column encryption the extension is the offset of the feature block, which follows
        // the strings.
        boolean columnEncryption = tdsConnection.connection.implConnection.columnEncryptionSetting == 1;
        if (columnEncryption) {
            int featureAt = total + 4;
            data[5] = new byte[] {(byte) featureAt, (byte) (featureAt >> 8), (byte) (featureAt >> 16),
                (byte) (featureAt >> 24)};
            total = featureAt + COLUMN_ENCRYPTION_FEATURE.length;
        }
        // The password is sent with each byte's nibbles swapped and XORed with 0xA5.
        for (int i = 0; i < data[2].length; i++) {
            int b = data[2][i] & 0xFF;
            data[2][i] = (byte) (((b << 4) | (b >> 4)) ^ 0xA5);
        }

        byteWriter.writeInt(total);
        byteWriter.writeInt(TDS_7_4);
        byteWriter.writeInt(tdsConnection.requestedPacketSize);
        byteWriter.writeInt(parseProgramId());
        byteWriter.writeInt((int) ProcessHandle.current().pid());
        byteWriter.writeInt(0);
        // OptionFlags1: fUseDB, fDatabase, fSetLang; OptionFlags2, TypeFlags clear; OptionFlags3
        // fExtension with column encryption.
        byteWriter.writeByte(0xE0);
        byteWriter.writeByte(0);
        byteWriter.writeByte(0);
        byteWriter.writeByte(columnEncryption ? 0x10 : 0);
        byteWriter.writeInt(0);
        byteWriter.writeInt(0x0409);
        int offset = LOGIN7_FIXED_SIZE;
        for (byte[] d : data) {
            byteWriter.writeShort(offset);
            // Lengths count characters, the extension's bytes.
            byteWriter.writeShort(d == data[5] ? d.length : d.length / 2);
            offset += d.length;
        }
        byteWriter.writeBytes(parseNetAddress());
        // SSPI, AtchDBFile and ChangePassword are empty; cbSSPILong is 0.
        for (int i = 0; i < 3; i++) {
            byteWriter.writeShort(offset);
            byteWriter.writeShort(0);
        }
        byteWriter.writeInt(0);
        for (byte[] d : data) {
            byteWriter.writeBytes(d);
        }
        if (columnEncryption) {
            byteWriter.writeBytes(COLUMN_ENCRYPTION_FEATURE);
        }
    }

    private int parseProgramId() {
        try {
            return programId == null ? 0 : (int) Long.parseLong(programId, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The client id: the 6 bytes of the netAddress property, a MAC address in hex. */
    private byte[] parseNetAddress() {
        byte[] id = new byte[6];
        String hex = netAddress == null ? "" : netAddress.replaceAll("[^0-9A-Fa-f]", "");
        for (int i = 0; i < 6 && 2 * i + 2 <= hex.length(); i++) {
            id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return id;
    }

    @Override
    protected boolean handleToken(byte token, BaseWarnings handler) throws SQLException {
        try {
            if (token == LOGINACK) {
                readLoginAcknowledgement();
                return true;
            }
            if (token == FEATUREEXTACK) {
                // The server turns column encryption on by acknowledging the feature.
                for (int feature = byteReader.readUnsignedByte(); feature != 0xFF; feature = byteReader
                        .readUnsignedByte()) {
                    if (feature == COLUMN_ENCRYPTION) {
                        tdsConnection.columnEncryptionEnabled = true;
                    }
                    byteReader.skipBytes(byteReader.readInt());
                }
                return true;
            }
        } catch (TdsException e) {
            throw tdsConnection.exceptions.toSQLException(e);
        }
        return super.handleToken(token, handler);
    }

    /**
     * LOGINACK: length, interface, the TDS version (big-endian), the program name and the
     * server's version, major first.
     */
    private void readLoginAcknowledgement() throws TdsException {
        byteReader.readUnsignedShort();
        byteReader.readByte();
        int version = byteReader.readUnsignedByte();
        byteReader.skipBytes(3);
        if (version >= 0x73) {
            tdsConnection.tdsVersion = 4;
        } else {
            tdsConnection.tdsVersion = Math.max(version - 0x6F, 1);
        }
        byteReader.readString(byteReader.readUnsignedByte() * 2);
        tdsConnection.serverVersion = byteReader.readUnsignedByte();
        byteReader.skipBytes(3);
        loginAcknowledged = true;
    }
}
