package imschat.lib.core.client.service.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat settings kept on the device. Notifications start on, their popup off.
 */
public final class ChatSettingsStore {
    private static final String PREFS = "chat_settings";

    private ChatSettingsStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 3 when the account may not change chat settings (e.g. its service is stopped).
     */
    public static int getAuthState(Context context) {
        return prefs(context).getInt("auth_state", 0);
    }

    /** A "chat off" made offline that the server has not heard yet. */
    public static boolean isSyncPending(Context context) {
        return prefs(context).getBoolean("sync_pending", false);
    }

    public static void setSyncPending(Context context, boolean value) {
        prefs(context).edit().putBoolean("sync_pending", value).apply();
    }

    public static boolean isNotifyEnabled(Context context) {
        return prefs(context).getBoolean("notify", true);
    }

    public static void setNotifyEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean("notify", value).apply();
    }

    public static boolean isNotifyPopupEnabled(Context context) {
        return prefs(context).getBoolean("notify_popup", false);
    }

    public static void setNotifyPopupEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean("notify_popup", value).apply();
    }

    /** Debug: log in without the push token. */
    public static boolean isDontPushToken(Context context) {
        return prefs(context).getBoolean("dont_push_token", false);
    }

    public static void setDontPushToken(Context context, boolean value) {
        prefs(context).edit().putBoolean("dont_push_token", value).apply();
    }

    /** Debug: connect with SSL. */
    public static boolean isSsl(Context context) {
        return prefs(context).getBoolean("ssl", false);
    }

    public static void setSsl(Context context, boolean value) {
        prefs(context).edit().putBoolean("ssl", value).apply();
    }
}
