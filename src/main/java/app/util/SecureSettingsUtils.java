package app.util;

import crypto.CryptoUtils;

import javax.crypto.SecretKey;

public class SecureSettingsUtils {

    private static SecretKey secretKey;

    /**
     * The plain value of a value in its stored (encrypted) form; encrypt gives the stored form of
     * a plain value. Null or empty input always gives "". Without a key from initSecretKey the
     * input comes back unchanged, and on a crypto error the result is null.
     */
    public static String decrypt(String str) {
        String ret = str;
        if (ret == null || "".equals(ret)) {
            return "";
        }

        if (secretKey != null) {
            try {
                ret = CryptoUtils.decrypt(ret, getSecretKey());
            } catch (Exception e) {
                Logger.e("SecureSettingsUtils", e.toString());
                e.printStackTrace();
                ret = null;
            }
        }
        return ret;
    }

    public static String encrypt(String str) {
        String ret = str;
        if (ret == null || "".equals(ret)) {
            return "";
        }

        if (secretKey != null) {
            try {
                ret = CryptoUtils.encrypt(ret, getSecretKey());
            } catch (Exception e) {
                Logger.e("SecureSettingsUtils", e.toString());
                e.printStackTrace();

                ret = null;
            }
        }
        return ret;
    }

    /**
     * If key generation fails, the previous key stays in place and the error is only logged.
     */
    public static void initSecretKey(String seed) {
        try {
            secretKey = CryptoUtils.generateKey(seed.getBytes());
        } catch (Exception e) {
            Logger.e("SecureSettingsUtils", "failed to generate secret key.", e);
        }
    }

    public static SecretKey getSecretKey() {
        return secretKey;
    }

}
