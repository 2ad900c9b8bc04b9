/*
 * Reads and writes single typed values in a private SharedPreferences file chosen by suffix. The
 * raw pair, readPref and setPrefValue, stores each value under its own Java type, picking the
 * getter or putter from the runtime class of the default or value. The encoded pair, setPref and
 * getPref, instead stores every value as a String passed through SettingsDatabase encoding, and
 * getPref parses the decoded text back to the type of its default.
 */
package app.call;

import android.content.Context;
import android.content.SharedPreferences;

import ims.settings.SettingsDatabase;

public class PrefUtils {

    public static <T> T getPref(Context context, String name, T defaultValue, String suffix) {
        // A null default becomes the String "null", so the read succeeds but parseStoredValue then
        // throws IllegalArgumentException because null matches no supported type.
        String value = PrefUtils.readPref(context, name, String.valueOf(defaultValue), suffix);
        return parseStoredValue(value, defaultValue);
    }

    @SuppressWarnings("unchecked")
    private static <T> T parseStoredValue(String value, T defaultValue) {
        // Parsing follows the type of the default, so a stored "abc" read with an Integer default
        // throws NumberFormatException.
        String decoded = SettingsDatabase.decodeValue(value);
        Object result;
        if (defaultValue instanceof Boolean) {
            // Boolean.valueOf yields true only for "true" in any letter case and false for any
            // other text.
            result = Boolean.valueOf(decoded);
        } else if (defaultValue instanceof Float) {
            result = Float.valueOf(decoded);
        } else if (defaultValue instanceof Integer) {
            result = Integer.valueOf(decoded);
        } else if (defaultValue instanceof Long) {
            result = Long.valueOf(decoded);
        } else if (defaultValue instanceof String) {
            result = String.valueOf(decoded);
        } else {
            throw new IllegalArgumentException("Supported class is Boolean or Float or Integer or Long or String.");
        }
        return (T) result;
    }

    public static <T> T readPref(Context context, String key, T defaultValue, String suffix) {
        SharedPreferences prefs = PrefUtils.getPreferences(context, suffix);
        return readFromPreferences(prefs, key, defaultValue);
    }

    @SuppressWarnings("unchecked")
    private static <T> T readFromPreferences(SharedPreferences prefs, String key, T defaultValue) {
        Object value;

        if (defaultValue instanceof Boolean) {
            value = prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = prefs.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Integer) {
            value = prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof String) {
            // SharedPreferences.getString throws ClassCastException if the key already holds a
            // non-String value, so one key must not be shared between the raw and encoded pairs.
            value = prefs.getString(key, (String) defaultValue);
        } else {
            throw new IllegalArgumentException("Supported class is Boolean or Float or Integer or Long or String.");
        }

        return (T) value;
    }

    private static SharedPreferences getPreferences(Context context, String suffix) {
        // The package name and suffix are joined with no separator, so an empty suffix selects the
        // file named after the package alone.
        String prefName = context.getPackageName() + suffix;
        int mode = Context.MODE_PRIVATE;
        SharedPreferences prefs = context.getSharedPreferences(prefName, mode);
        return prefs;
    }

    public static <T> boolean setPref(Context context, String key, T value, String suffix) {
        // Every value, whatever its type, is written as the encoded text of String.valueOf, which
        // getPref expects to find.
        String encoded = SettingsDatabase.encodeValue(String.valueOf(value));
        return PrefUtils.setPrefValue(context, key, encoded, suffix);
    }

    public static <T> boolean setPrefValue(Context context, String key, T value, String suffix) {
        SharedPreferences prefs = PrefUtils.getPreferences(context, suffix);
        return writeToPreferences(prefs, key, value);
    }

    private static <T> boolean writeToPreferences(SharedPreferences prefs, String key, T value) {
        SharedPreferences.Editor editor;

        if (value instanceof Boolean) {
            editor = prefs.edit().putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor = prefs.edit().putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor = prefs.edit().putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor = prefs.edit().putLong(key, (Long) value);
        } else if (value instanceof String) {
            editor = prefs.edit().putString(key, (String) value);
        } else {
            throw new IllegalArgumentException("Supported class is Boolean or Float or Integer or Long or String.");
        }

        // commit writes synchronously and returns false if the change could not be saved.
        return editor.commit();
    }

}
