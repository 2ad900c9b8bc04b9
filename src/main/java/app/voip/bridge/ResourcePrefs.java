/*
 * Reads SharedPreferences values whose defaults come from string resources, with the resource text
 * parsed as a boolean or an int when needed.
 */
package app.voip.bridge;

import android.content.Context;
import android.content.SharedPreferences;

public class ResourcePrefs {

    public static final boolean getPrefBoolean(Context context, SharedPreferences prefs, String key, int id) {
        // The default is read and parsed before the lookup, on every call, even when the key is
        // already stored.
        return prefs.getBoolean(key, parseBooleanResource(context, id));
    }

    public static final boolean parseBooleanResource(Context context, int id) {
        return Boolean.valueOf(getResourceString(context, id));
    }

    public static final int parseIntResource(Context context, int id) {
        // Integer.valueOf throws NumberFormatException for non-numeric text, and nothing here
        // catches it, so getPrefInt fails even when the key is already stored.
        return Integer.valueOf(getResourceString(context, id));
    }

    public static final String getResourceString(Context context, int id) {
        return context.getString(id);
    }

    public static final int getPrefInt(Context context, SharedPreferences prefs, String key, int id) {
        return prefs.getInt(key, parseIntResource(context, id));
    }

    public static final String getPrefString(Context context, SharedPreferences prefs, String key, int id) {
        return prefs.getString(key, getResourceString(context, id));
    }
}
