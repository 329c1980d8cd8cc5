package macromedia.jdbc.sqlserver.ce;

import java.security.GeneralSecurityException;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsConnection;

/**
 * Decrypts column values and finds the cipher of a column: its column encryption key, decrypted
 * with the first column master key the connection's key store holds.
 */
public final class CryptoHelper {

    /** Encryption algorithm id of AEAD_AES_256_CBC_HMAC_SHA256. */
    static final byte AEAD_AES_256_CBC_HMAC_SHA256 = 2;

    /** Encryption type of a deterministic column; 2 is randomized. */
    static final byte DETERMINISTIC = 1;

    private CryptoHelper() {
    }

    /** The plain bytes of a value read from an encrypted column. */
    public static byte[] transform(byte[] value, CryptoMetadata metadata, TdsConnection connection)
            throws SQLException {
        AeadAes256CbcHmacSha256 cipher = cipher(metadata, connection);
        try {
            return cipher.decrypt(value);
        } catch (GeneralSecurityException e) {
            throw connection.exceptions.createException(7092, new String[] {metadata.getName(), e.getMessage()});
        }
    }

    static AeadAes256CbcHmacSha256 cipher(CryptoMetadata metadata, TdsConnection connection) throws SQLException {
        String failure = "no column master key of the entry is in the key store";
        if (metadata.getEncryptionAlgorithm() != AEAD_AES_256_CBC_HMAC_SHA256) {
            failure = "encryption algorithm " + metadata.getEncryptionAlgorithm() + " is not supported";
        } else if (connection.keyStoreProvider != null && metadata.getKeyInfo() != null) {
            for (EncryptionKeyInfo key : metadata.getKeyInfo().getKeys()) {
                if (JavaKeyStoreProvider.NAME.equalsIgnoreCase(key.getKeyStoreName())) {
                    try {
                        return new AeadAes256CbcHmacSha256(connection.keyStoreProvider.decryptColumnEncryptionKey(
                                key.getKeyPath(), key.getAlgorithmName(), key.getEncryptedKey()));
                    } catch (GeneralSecurityException e) {
                        failure = e.getMessage();
                    }
                }
            }
        }
        throw connection.exceptions.createException(7091, new String[] {metadata.getName(), failure});
    }
}
