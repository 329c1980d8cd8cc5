package macromedia.jdbc.sqlserver.ce;

/**
 * A column encryption key encrypted by one column master key, with the identifiers the server
 * uses for it and where the master key is kept.
 */
public class EncryptionKeyInfo {

    private final byte[] encryptedKey;

    private final int databaseId;

    private final int keyId;

    private final int keyVersion;

    private final byte[] metadataVersion;

    private final String keyStoreName;

    private final String keyPath;

    private final String algorithmName;

    EncryptionKeyInfo(byte[] encryptedKey, int databaseId, int keyId, int keyVersion, byte[] metadataVersion,
            String keyStoreName, String keyPath, String algorithmName) {
        this.encryptedKey = encryptedKey;
        this.databaseId = databaseId;
        this.keyId = keyId;
        this.keyVersion = keyVersion;
        this.metadataVersion = metadataVersion;
        this.keyStoreName = keyStoreName;
        this.keyPath = keyPath;
        this.algorithmName = algorithmName;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public int getKeyId() {
        return keyId;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public byte[] getMetadataVersion() {
        return metadataVersion;
    }

    public String getKeyStoreName() {
        return keyStoreName;
    }

    public String getKeyPath() {
        return keyPath;
    }

    /** The algorithm the column master key encrypted the key with, e.g. RSA_OAEP. */
    public String getAlgorithmName() {
        return algorithmName;
    }
}
