package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers for values kept in settings: the key is derived from a seed, and encrypted values
 * are stored as Base64 text.
 */
public class CryptoUtils {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * A 128-bit AES key from the first 16 bytes of the seed's SHA-256 digest.
     */
    public static SecretKey generateKey(byte[] seed) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed);
        return new SecretKeySpec(Arrays.copyOf(digest, 16), ALGORITHM);
    }

    public static String encrypt(String plain, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String encoded, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] plain = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
