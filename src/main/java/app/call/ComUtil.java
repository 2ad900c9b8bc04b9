/*
 * Static helpers shared by call code. Most read or write typed items of SettingsDatabase addressed
 * by a label and an int key, and the ForCall variants fix the label to ImsConstants.LABEL. Each
 * update method loads the item and returns false if it is missing or already holds the value;
 * otherwise it sets the value, saves it and returns true. The AES methods wrap javax.crypto
 * Cipher, log every checked exception and return null instead of throwing. The rest truncate
 * strings to a UTF-8 byte budget, map setting keys to names for logging, and check for a WebView
 * provider.
 */
package app.call;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ResourceIds;

import codec.ByteUtil;
import app.register.CoreConfig;
import app.util.Logger;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsDatabase;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import sip.core2.FrameworkSettingNames;
import sip.session.CallSettingNames;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ComUtil implements ImsConstants {

    /**
     * A missing item is never created, so false means either absent or unchanged and callers
     * cannot tell the two apart.
     */
    public static boolean updateIntSetting(final Context context, final String label, final int key, final int value) {
        final ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        if (item == null) {
            return false;
        }

        if (value == item.getIntValue()) {
            // 値に変化がない
            return false;
        }

        item.setIntValue(value);
        SettingsDatabase.updateItem(context, item);
        return true;
    }

    /**
     * 数値の設定アイテムを設定値と差があれば保存する。
     *
     * @param context
     * @param key   キー
     * @param value 設定値
     * @return 保存したらtrue
     */
    public static boolean updateIntSettingForCall(final Context context, final int key, final int value) {
        return updateIntSetting(context, ImsConstants.LABEL, key, value);
    }

    /**
     * Same read, compare and write sequence as updateIntSetting, on the long value.
     */
    public static boolean updateLongSetting(final Context context, final String label, final int key, final long value) {
        final ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        if (item == null) {
            return false;
        }

        if (value == item.getLongValue()) {
            // 値に変化がない
            return false;
        }

        item.setLongValue(value);
        SettingsDatabase.updateItem(context, item);
        return true;
    }

    public static boolean updateLongSettingForCall(final Context context, final int key, final long value) {
        return updateLongSetting(context, ImsConstants.LABEL, key, value);
    }

    public static boolean updateStringSetting(final Context context, final String label, final int key, final String value) {
        final ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        if (item == null) {
            return false;
        }

        // value must not be null because equals is called on it; a stored null string compares
        // unequal, so any non-null value replaces it.
        if (value.equals(item.getStringValue())) {
            // 値に変化がない
            return false;
        }

        item.setStringValue(value);
        SettingsDatabase.updateItem(context, item);
        return true;
    }

    public static boolean updateStringSettingForCall(final Context context, final int key, final String value) {
        return updateStringSetting(context, ImsConstants.LABEL, key, value);
    }

    /**
     * The application object must be a BaseComApplication or the cast throws. Only a version of
     * zero or more is saved; a negative result from getVersionNumber leaves the stored agreement
     * version untouched.
     */
    public static void updatePrivacyPolicyAgreementVersion(final Context context, final String date) {
        final BaseComApplication app = (BaseComApplication) context.getApplicationContext();
        final int version = app.getVersionNumber(date);
        Logger.debug("ComUtil", "updatePrivacyPolicyAgreementVersion: " + version + " Date: " + date);
        if (version > -1) {
            updateIntSettingForCall(context, PrefKeys.PRIVACY_POLICY_AGREEMENT_VERSION, version);
        }
    }

    /**
     * Cuts str to the longest prefix of whole code points whose UTF-8 encoding fits in maxBytes;
     * null and empty strings are returned as given.
     */
    public static String truncateToUtf8Bytes(final String str, final int maxBytes) {
        if (str == null || str.length() == 0) {
            return str;
        }

        try {
            final byte[] bytes = str.getBytes("UTF-8");
            // A string that already fits is returned itself without scanning.
            if (bytes.length <= maxBytes) {
                return str;
            }
            // サイズが超過する
            final int length = str.length();
            // Grows the prefix one code point at a time and re-encodes it each round, so a
            // surrogate pair is never split. With maxBytes 3 and "aあb" (5 bytes), "a" is 1 byte
            // and "aあ" is 4, so "a" is returned.
            for (int i = 0; i < length; ) {
                final int next = str.offsetByCodePoints(i, 1);
                final String partStr = str.substring(0, next);
                // 1文字ずつ増やしながら容量に達するまで繰り返す
                final byte[] partBytes = partStr.getBytes("UTF-8");
                if (partBytes.length > maxBytes) {
                    // 文字数が最大値を超えたら、1文字少なめでsubstringする
                    if (i == 0) {
                        // The first code point alone is over budget, e.g. "あ" (3 bytes) with
                        // maxBytes 2, or any non-empty string when maxBytes is zero or negative.
                        return "";
                    }
                    return str.substring(0, i);
                }

                i = next;
            }
        } catch (final UnsupportedEncodingException e) {
            // On this path the input comes back untruncated.
            Logger.warn("ComUtil", "UnsupportedEncodingException occurred. return=[" + str + "]", e);
            return str;
        }

        return str;
    }

    /**
     * The AES key is key's bytes in the platform default charset, so the string must encode to 16,
     * 24 or 32 bytes or init fails. transform picks mode and padding, e.g. "AES/CBC/PKCS5Padding".
     * Every failure is logged and returns null.
     */
    public static String decryptAes(final String key, final String transform, final byte[] cryptData) {
        Logger.debug("ComUtil", "decode.");
        final SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
        String result = null;

        // CipherをAESで暗号化、復号化設定で初期化を行う。
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(transform);
        } catch (final NoSuchAlgorithmException e) {
            Logger.error("ComUtil", "Failed to create Cipher instance. ", e);
            return result;
        } catch (final NoSuchPaddingException e) {
            Logger.error("ComUtil", "Failed to create Cipher instance. ", e);
            return result;
        }

        // IVを0埋めで初期化
        final byte[] ivBytes = new byte[16];
        // Decryption always uses sixteen zero bytes as IV, so the data must have been encrypted
        // with that IV, as encryptAesBytes does when given a null iv.
        Arrays.fill(ivBytes, (byte) 0);
        final IvParameterSpec iv = new IvParameterSpec(ivBytes);
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        } catch (final InvalidKeyException e) {
            Logger.error("ComUtil", "Failed to init Cipher(invalid key). ", e);
            return result;
        } catch (final InvalidAlgorithmParameterException e) {
            Logger.error("ComUtil", "Failed to init Cipher(invalid algorithm parameter). ", e);
            return result;
        }

        byte[] fin = null;
        try {
            fin = cipher.doFinal(cryptData);
        } catch (final IllegalBlockSizeException e) {
            Logger.error("ComUtil", "Failed to doFinal(). ", e);
            return result;
        } catch (final BadPaddingException e) {
            Logger.error("ComUtil", "Failed to doFinal(). ", e);
            return result;
        }

        if (fin != null) {
            // The plaintext bytes are decoded with the platform default charset.
            result = new String(fin);
        }

        return result;
    }

    /**
     * All three strings become bytes in the platform default charset; iv must be non-null here,
     * while encryptAesBytes itself accepts a null IV.
     */
    public static String encryptAes(final String key, final String iv, final String transform, final String plaintext) {
        return ComUtil.encryptAesToBase64String(key.getBytes(), iv.getBytes(), transform, plaintext.getBytes());
    }

    public static String encryptAesToBase64String(final byte[] key, final byte[] iv, final String transform, final byte[] plainBytes) {
        String encrypted = null;
        final byte[] encryptedBytes = encryptAesBytes(key, iv, transform, plainBytes);
        // The Base64 form of the ciphertext is also written to the verbose log.
        encrypted = new String(ByteUtil.encodeBase64(encryptedBytes));
        Logger.verbose("ComUtil", "encrypted=[" + encrypted + "]");
        return encrypted;
    }

    /**
     * Returns the raw ciphertext, or null after logging a failure in getInstance, init or doFinal.
     * key must be 16, 24 or 32 bytes, and a non-null iv must suit the mode, e.g. 16 bytes for CBC.
     */
    public static byte[] encryptAesBytes(final byte[] key, final byte[] iv, final String transform, final byte[] plainBytes) {
        Logger.debug("ComUtil", "encode.");

        byte[] encrypted = null;
        // CipherをAESで暗号化、復号化設定で初期化を行う。
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(transform);
        } catch (final NoSuchAlgorithmException e) {
            Logger.error("ComUtil", "Failed to create Cipher instance. ", e);
            return encrypted;
        } catch (final NoSuchPaddingException e) {
            Logger.error("ComUtil", "Failed to create Cipher instance. ", e);
            return encrypted;
        }

        final SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

        byte[] ivBytes = null;
        // A null iv falls back to sixteen zero bytes, the IV decryptAes always uses, so output
        // made with the same key and transform decrypts there.
        if (iv != null) {
            ivBytes = iv;
        } else {
            // IVを0埋めで初期化
            ivBytes = new byte[16];
            Arrays.fill(ivBytes, (byte) 0);
        }

        final IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        } catch (final InvalidKeyException e) {
            Logger.error("ComUtil", "Failed to init Cipher(invalid key). ", e);
            return encrypted;
        } catch (final InvalidAlgorithmParameterException e) {
            Logger.error("ComUtil", "Failed to init Cipher(invalid algorithm parameter). ", e);
            return encrypted;
        }

        byte[] fin = null;
        try {
            fin = cipher.doFinal(plainBytes);
        } catch (final IllegalBlockSizeException e) {
            Logger.error("ComUtil", "Failed to doFinal(). ", e);
            return encrypted;
        } catch (final BadPaddingException e) {
            Logger.error("ComUtil", "Failed to doFinal(). ", e);
            return encrypted;
        }

        if (fin != null) {
            encrypted = fin;
        }

        return encrypted;
    }

    /**
     * 論理設定アイテムからboolean型のものを取得する。
     *
     * @param context
     * @param label   ラベル
     * @param key     キー
     * @return 設定値
     */
    public static boolean getBooleanSetting(final Context context, final String label, final int key) {
        // The item must exist; a null item makes getBoolValue throw NullPointerException, which
        // getBooleanSettingOrDefault avoids.
        final ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        return item.getBoolValue();
    }

    public static boolean getBooleanSettingOrDefault(
            final Context context, final String label, final int key, final boolean defaultValue) {
        // Any exception from the lookup or the read, a missing item included, yields defaultValue;
        // getIntSettingOrDefault by contrast guards only against a null item.
        try {
            final ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
            return item.getBoolValue();
        } catch (final Exception e) {
            return defaultValue;
        }
    }

    /**
     * 論理設定アイテムからboolean型のものを取得する。(call向け)
     *
     * @param context
     * @param key     キー
     * @return 設定値
     */
    public static boolean getBooleanSettingForCall(final Context context, final int key) {
        return getBooleanSetting(context, ImsConstants.LABEL, key);
    }

    public static boolean getBooleanSettingForCallOrDefault(final Context context, final int key, final boolean defaultValue) {
        return getBooleanSettingOrDefault(context, ImsConstants.LABEL, key, defaultValue);
    }

    /**
     * 論理設定アイテムからint型のものを取得する。
     *
     * @param context
     * @param label   ラベル
     * @param key     キー
     * @return 設定値
     */
    public static int getIntSetting(final Context context, final String label, final int key) {
        final ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        return item.getIntValue();
    }

    public static int getIntSettingOrDefault(final Context context, final String label, final int key, final int defaultValue) {
        final ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        if (item != null) {
            return item.getIntValue();
        }

        return defaultValue;
    }

    /**
     * 論理設定アイテムからint型のものを取得する。(call向け)
     *
     * @param context
     * @param key     キー
     * @return 設定値
     */
    public static int getIntSettingForCall(final Context context, final int key) {
        return getIntSetting(context, ImsConstants.LABEL, key);
    }

    public static int getIntSettingForCallOrDefault(final Context context, final int key, final int defaultValue) {
        return getIntSettingOrDefault(context, ImsConstants.LABEL, key, defaultValue);
    }

    /**
     * Picks the name table by label; an unknown label gives null, which logSetting prints as
     * "null".
     */
    public static String getSettingName(final String label, final int key) {
        if ("framework".equals(label)) {
            return FrameworkSettingNames.getName(key);
        }
        if ("framework.core".equals(label)) {
            return CoreConfig.keyName(key);
        }
        if ("spitz.call".equals(label)) {
            return CallSettingNames.getName(key);
        }
        if (ImsConstants.LABEL.equals(label)) {
            return PrefKeys.getName(key);
        }

        return null;
    }

    /**
     * 論理設定アイテムからlong型のものを取得する。
     *
     * @param context
     * @param label   ラベル
     * @param key     キー
     * @return 設定値
     */
    public static long getLongSetting(final Context context, final String label, final int key) {
        final ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        return item.getLongValue();
    }

    /**
     * 論理設定アイテムからlong型のものを取得する。(call向け)
     *
     * @param context
     * @param key     キー
     * @return 設定値
     */
    public static long getLongSettingForCall(final Context context, final int key) {
        return getLongSetting(context, ImsConstants.LABEL, key);
    }

    /**
     * The resource value is returned only while no stored agreement version item exists.
     */
    public static int getPrivacyPolicyAgreementVersion(final Context context) {
        int initialValue = VersionUtil.getInteger(context, ResourceIds.StringIds.privacyPolicyVersion());
        return ComUtil.getIntSettingForCallOrDefault(context, PrefKeys.PRIVACY_POLICY_AGREEMENT_VERSION, initialValue);
    }

    public static String getFrameworkStringSetting(final Context context) {
        return ComUtil.getStringSetting(context, "framework", 196615);
    }

    public static String getBeagleStringSetting(final Context context) {
        return ComUtil.getStringSetting(context, "beagle", 1245186);
    }

    public static String getStringSetting(final Context context, final String label, final int key) {
        final ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        if (item != null) {
            return item.getStringValue();
        }
        return null;
    }

    public static String getStringSettingForCall(final Context context, final int key) {
        return getStringSetting(context, ImsConstants.LABEL, key);
    }

    public static String getCallStringSetting(final Context context) {
        return getStringSettingForCall(context, PrefKeys.SERVICE_ID);
    }

    /**
     * WebViewが利用可能かどうか判定する
     *
     * @return :true 利用可能
     * :false 利用不可
     */
    public static boolean isWebViewAvailable() {
        // Below Android 10 (Q) nothing is checked and WebView is assumed available; from Q on, a
        // null current WebView package means none is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (WebView.getCurrentWebViewPackage() == null) {
                return false;
            }

            return true;
        }
        return true;
    }

    /**
     * Logs at debug level; a missing item logs nothing.
     */
    public static void logSetting(final Context context, final String label, final int key) {
        final ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        if (item == null) {
            return;
        }

        final String name = getSettingName(label, key);
        final int dataType = item.getDataType();
        // Only data types 1 and 3 are printed, as int and boolean values; other types are skipped
        // without output.
        switch (dataType) {
            case 1: {
                Logger.debug("ComUtil", "settingsItem key=[" + name + "], value=[" + item.getIntValue() + "]");
                break;
            }
            case 3: {
                Logger.debug("ComUtil", "settingsItem key=[" + name + "], value=[" + item.getBoolValue() + "]");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 論理設定アイテムからboolean型のものを設定値と差があれば保存する。
     *
     * @param context
     * @param label   ラベル
     * @param key     キー
     * @param value   設定値
     * @return 保存したらtrue
     */
    public static boolean updateBooleanSetting(final Context context, final String label, final int key, final boolean value) {
        // Same read, compare and write sequence as updateIntSetting, on the boolean value.
        final ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        if (item == null) {
            return false;
        }

        if (value == item.getBoolValue()) {
            // 値に変化がない
            return false;
        }

        item.setBoolValue(value);
        SettingsDatabase.updateItem(context, item);
        return true;
    }

    /**
     * 論理設定アイテムからboolean型のものを設定値と差があれば保存する。(call向け)
     *
     * @param context
     * @param key   キー
     * @param value 設定値
     * @return 保存したらtrue
     */
    public static boolean updateBooleanSettingForCall(final Context context, final int key, final boolean value) {
        return updateBooleanSetting(context, ImsConstants.LABEL, key, value);
    }
}
