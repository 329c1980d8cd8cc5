/*
 * Gathers the encrypted values of one column encryption key, one EncryptionKeyInfo per addKey
 * call, in call order. getKeys returns the live list, so later adds show in it.
 */
package macromedia.jdbc.sqlserver.ce;

import java.util.ArrayList;
import java.util.List;

/**
 * One column encryption key: its encrypted values, one per column master key.
 */
public class CekTableEntry {

    private final List<EncryptionKeyInfo> keys;

    /**
     * size only presizes the list; more keys than size can still be added.
     */
    public CekTableEntry(int size) {
        keys = new ArrayList<>(size);
    }

    public void addKey(byte[] encryptedKey, int databaseId, int keyId, int keyVersion, byte[] metadataVersion,
            String keyStoreName, String keyPath, String algorithmName) {
        keys.add(new EncryptionKeyInfo(encryptedKey, databaseId, keyId, keyVersion, metadataVersion, keyStoreName,
                keyPath, algorithmName));
    }

    public List<EncryptionKeyInfo> getKeys() {
        return keys;
    }
}
