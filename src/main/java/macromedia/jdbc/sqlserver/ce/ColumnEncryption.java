package macromedia.jdbc.sqlserver.ce;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsConnection;

/**
 * Column encryption of values. The driver reaches no column master key store, so a connection
 * with column encryption cannot encrypt or decrypt; the server sends encrypted columns only to a
 * connection that asks for them.
 */
public final class ColumnEncryption {

    private ColumnEncryption() {
    }

    public static byte[] encrypt(byte[] value, CryptoMetadata metadata, TdsConnection connection)
            throws SQLException {
        throw connection.exceptions.createNotSupported();
    }
}
