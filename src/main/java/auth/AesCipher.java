package auth;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES-128 block cipher E_K of Milenage (3GPP TS 35.206): one 16 byte block at a time.
 */
public class AesCipher {

    private Cipher cipher;

    public synchronized void setKey(byte[] key) {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("illegal AES key", e);
        }
    }

    /**
     * Returns a new array; the input is left as it is.
     */
    public synchronized byte[] encrypt(byte[] block) {
        try {
            return cipher.doFinal(block, 0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
