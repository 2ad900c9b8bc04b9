package chat.core.lib.base.settings.prefs;

import android.content.Context;

/**
 * Where the chat server is. Until one is saved the server on this machine is used.
 */
public final class ChatServerSettings {
    static final String PREFS = "chat_settings";
    private static final String DEFAULT_URL = "ws://127.0.0.1:8000/chat";

    private ChatServerSettings() {
    }

    public static String getServerUrl(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("server_url", DEFAULT_URL);
    }

    public static void setServerUrl(String url, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("server_url", url).apply();
    }
}
