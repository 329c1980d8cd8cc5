package macromedia.jdbc.sqlserver.ce;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AEAD_AES_256_CBC_HMAC_SHA256 under one 256-bit column encryption key. A cell is the version
 * byte 1, an HMAC-SHA256 of the version byte, IV, AES ciphertext and the version byte's length,
 * the 16-byte IV and the AES-256-CBC (PKCS#7) ciphertext. The encryption, MAC and IV keys are
 * HMAC-SHA256 of the column encryption key over fixed UTF-16LE labels. Deterministic encryption
 * takes the IV from an HMAC of the plain value, randomized encryption draws it at random.
 */
final class AeadAes256CbcHmacSha256 {

    static final String NAME = "AEAD_AES_256_CBC_HMAC_SHA256";

    private static final byte VERSION = 1;

    private static final int MAC_LENGTH = 32;

    private static final int IV_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] encryptionKey;

    private final byte[] macKey;

    private final byte[] ivKey;

    AeadAes256CbcHmacSha256(byte[] columnEncryptionKey) throws GeneralSecurityException {
        encryptionKey = derive(columnEncryptionKey, "encryption");
        macKey = derive(columnEncryptionKey, "MAC");
        ivKey = derive(columnEncryptionKey, "IV");
    }

    private static byte[] derive(byte[] key, String purpose) throws GeneralSecurityException {
        String label = "Microsoft SQL Server cell " + purpose + " key with encryption algorithm:" + NAME
                + " and key length:256";
        return hmac(key, label.getBytes(StandardCharsets.UTF_16LE));
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    byte[] encrypt(byte[] plain, boolean deterministic) throws GeneralSecurityException {
        byte[] iv;
        if (deterministic) {
            iv = Arrays.copyOf(hmac(ivKey, plain), IV_LENGTH);
        } else {
            iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
        }
        byte[] body = aes(Cipher.ENCRYPT_MODE, iv).doFinal(plain);
        byte[] cell = new byte[1 + MAC_LENGTH + IV_LENGTH + body.length];
        cell[0] = VERSION;
        System.arraycopy(iv, 0, cell, 1 + MAC_LENGTH, IV_LENGTH);
        System.arraycopy(body, 0, cell, 1 + MAC_LENGTH + IV_LENGTH, body.length);
        System.arraycopy(mac(cell), 0, cell, 1, MAC_LENGTH);
        return cell;
    }

    /** The plain value of a cell; a cell whose MAC does not match is refused. */
    byte[] decrypt(byte[] cell) throws GeneralSecurityException {
        int bodyAt = 1 + MAC_LENGTH + IV_LENGTH;
        if (cell.length < bodyAt + IV_LENGTH || cell[0] != VERSION
                || !MessageDigest.isEqual(mac(cell), Arrays.copyOfRange(cell, 1, 1 + MAC_LENGTH))) {
            throw new GeneralSecurityException("the value is not a cell of this key");
        }
        return aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(cell, 1 + MAC_LENGTH, bodyAt))
                .doFinal(cell, bodyAt, cell.length - bodyAt);
    }

    private Cipher aes(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(encryptionKey, "AES"), new IvParameterSpec(iv));
        return aes;
    }

    private byte[] mac(byte[] cell) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        mac.update(cell, 0, 1);
        mac.update(cell, 1 + MAC_LENGTH, cell.length - 1 - MAC_LENGTH);
        mac.update((byte) 1);
        return mac.doFinal();
    }
}
