/*
 * Encrypts a value for an encrypted column. CryptoHelper.cipher picks the key from the metadata
 * and connection, or throws error 7091. The cell is then made deterministic or randomized by the
 * column's encryption type.
 */
package macromedia.jdbc.sqlserver.ce;

import java.security.GeneralSecurityException;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsConnection;

/**
 * Encrypts the plain bytes of a parameter or bulk value for an encrypted column.
 */
public final class ColumnEncryption {

    private ColumnEncryption() {
    }

    public static byte[] encrypt(byte[] value, CryptoMetadata metadata, TdsConnection connection)
            throws SQLException {
        AeadAes256CbcHmacSha256 cipher = CryptoHelper.cipher(metadata, connection);
        try {
            // Type 1 derives the IV from the value, so equal values give equal cells; any other
            // type draws a random IV. A crypto failure becomes error 7092 naming the column.
            return cipher.encrypt(value, metadata.getEncryptionType() == CryptoHelper.DETERMINISTIC);
        } catch (GeneralSecurityException e) {
            throw connection.exceptions.createException(7092, new String[] {metadata.getName(), e.getMessage()});
        }
    }
}
