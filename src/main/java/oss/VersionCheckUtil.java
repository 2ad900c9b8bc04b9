package oss;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrebex.voip.android.com050plus.R;

/**
 * バージョンチェックの設定と記録。
 * The check URL and timeout default to string resources and may be overridden in the
 * "version_check" preferences; the last announced version and the check interval are kept there.
 */
public class VersionCheckUtil {
    private static final String PREF_NAME = "version_check";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        return Boolean.parseBoolean(context.getString(R.string.defval_version_check_enabled));
    }

    /** URL of the update descriptor (UpdateXmlContents). */
    public static String getCheckUrl(Context context) {
        return getPrefs(context).getString("check_url", context.getString(R.string.defval_version_check_url));
    }

    public static int getTimeoutSeconds(Context context) {
        return Integer.parseInt(getPrefs(context).getString("timeout", context.getString(R.string.defval_version_check_timeout)));
    }

    /** Version code last read from the descriptor; 0 when none has been read. */
    public static int getUpdateVersion(Context context) {
        return getPrefs(context).getInt("update_version", 0);
    }

    public static void setUpdateVersion(Context context, int versionCode) {
        getPrefs(context).edit().putInt("update_version", versionCode).commit();
    }

    /** Milliseconds between periodic checks; 0 when none has been read. */
    public static long getCheckInterval(Context context) {
        return getPrefs(context).getLong("check_interval", 0);
    }

    public static void setCheckInterval(Context context, long intervalMillis) {
        getPrefs(context).edit().putLong("check_interval", intervalMillis).commit();
    }
}
