package macromedia.jdbc.sqlserver.ce;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Column master keys kept in a Java key store file (JKS or PKCS12): the key store name
 * MSSQL_JAVA_KEYSTORE, the key path the alias of a private key entry with an RSA certificate.
 * An encrypted column encryption key is the version byte 1, the key path's and the ciphertext's
 * byte lengths (2 bytes each), the key path in lower case UTF-16LE, the RSA-OAEP ciphertext and
 * an SHA256withRSA signature of all that.
 */
public class JavaKeyStoreProvider {

    static final String NAME = "MSSQL_JAVA_KEYSTORE";

    static final String KEY_ALGORITHM = "RSA_OAEP";

    private static final String RSA_OAEP = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    private final KeyStore keyStore;

    private final char[] password;

    /** Decrypted column encryption keys by key path and encrypted value. */
    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();

    /** Opens the key store; a wrong password fails here. */
    public JavaKeyStoreProvider(String location, char[] password) throws IOException, GeneralSecurityException {
        this.keyStore = KeyStore.getInstance(new File(location), password);
        this.password = password;
    }

    byte[] decryptColumnEncryptionKey(String keyPath, String algorithm, byte[] encryptedKey)
            throws GeneralSecurityException {
        String cacheKey = keyPath + ':' + Base64.getEncoder().encodeToString(encryptedKey);
        byte[] key = keys.get(cacheKey);
        if (key != null) {
            return key;
        }
        checkAlgorithm(algorithm);
        ByteBuffer in = ByteBuffer.wrap(encryptedKey).order(ByteOrder.LITTLE_ENDIAN);
        if (encryptedKey.length < 5 || in.get() != 1) {
            throw new GeneralSecurityException("unknown format of the encrypted key");
        }
        int pathLength = in.getShort() & 0xFFFF;
        int cipherLength = in.getShort() & 0xFFFF;
        int signedLength = 5 + pathLength + cipherLength;
        if (signedLength > encryptedKey.length) {
            throw new GeneralSecurityException("the encrypted key is cut short");
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(certificate(keyPath).getPublicKey());
        signature.update(encryptedKey, 0, signedLength);
        if (!signature.verify(Arrays.copyOfRange(encryptedKey, signedLength, encryptedKey.length))) {
            throw new GeneralSecurityException("the signature of the encrypted key does not match key " + keyPath);
        }
        Cipher rsa = Cipher.getInstance(RSA_OAEP);
        rsa.init(Cipher.DECRYPT_MODE, privateKey(keyPath));
        key = rsa.doFinal(encryptedKey, 5 + pathLength, cipherLength);
        keys.put(cacheKey, key);
        return key;
    }

    /** The ENCRYPTED_VALUE of a new column encryption key under the key at keyPath. */
    public byte[] encryptColumnEncryptionKey(String keyPath, String algorithm, byte[] columnEncryptionKey)
            throws GeneralSecurityException {
        checkAlgorithm(algorithm);
        Cipher rsa = Cipher.getInstance(RSA_OAEP);
        rsa.init(Cipher.ENCRYPT_MODE, certificate(keyPath).getPublicKey());
        byte[] cipherText = rsa.doFinal(columnEncryptionKey);
        byte[] path = keyPath.toLowerCase().getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer out = ByteBuffer.allocate(5 + path.length + cipherText.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 1).putShort((short) path.length).putShort((short) cipherText.length).put(path).put(cipherText);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey(keyPath));
        signature.update(out.array());
        byte[] signed = signature.sign();
        byte[] result = Arrays.copyOf(out.array(), out.capacity() + signed.length);
        System.arraycopy(signed, 0, result, out.capacity(), signed.length);
        return result;
    }

    private static void checkAlgorithm(String algorithm) throws GeneralSecurityException {
        if (!KEY_ALGORITHM.equalsIgnoreCase(algorithm)) {
            throw new GeneralSecurityException("key encryption algorithm " + algorithm + " is not supported");
        }
    }

    private PrivateKey privateKey(String keyPath) throws GeneralSecurityException {
        Key key = keyStore.getKey(keyPath, password);
        if (!(key instanceof PrivateKey)) {
            throw new GeneralSecurityException("no private key " + keyPath + " in the key store");
        }
        return (PrivateKey) key;
    }

    private Certificate certificate(String keyPath) throws GeneralSecurityException {
        Certificate certificate = keyStore.getCertificate(keyPath);
        if (certificate == null) {
            throw new GeneralSecurityException("no certificate " + keyPath + " in the key store");
        }
        return certificate;
    }
}
