package macromedia.jdbc.sqlserver.ce;

/**
 * A column encryption key encrypted by one column master key, with the identifiers the server
 * uses for it.
 */
public class EncryptionKeyInfo {

    private final int databaseId;

    private final int keyId;

    private final int keyVersion;

    private final byte[] metadataVersion;

    EncryptionKeyInfo(int databaseId, int keyId, int keyVersion, byte[] metadataVersion) {
        this.databaseId = databaseId;
        this.keyId = keyId;
        this.keyVersion = keyVersion;
        this.metadataVersion = metadataVersion;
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
}
