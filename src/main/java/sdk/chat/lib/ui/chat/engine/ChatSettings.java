package sdk.chat.lib.ui.chat.engine;

import android.content.Context;

import chat.core.lib.base.settings.prefs.ChatPreferences;
import imschat.lib.core.client.service.manager.ChatSettingsStore;

/**
 * What the account may do in a room.
 */
public final class ChatSettings {
    private static final String PREFS = "chat_settings";

    private ChatSettings() {
    }

    /**
     * Chat is restricted while it is switched off, also while that change still waits for the
     * server.
     */
    public static boolean isChatRestricted(Context context) {
        return !ChatPreferences.getSettings().isEnabled() || ChatSettingsStore.isSyncPending(context);
    }

    /**
     * The account's status: 0 normal, 3 suspended, 50 without chat service.
     */
    public static int getUserStatus(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("user_status", 0);
    }

    /**
     * Whether the chat server can not be reached now.
     */
    public static boolean isServiceUnavailable(Context context) {
        return !ChatPreferences.getSession().isConnected();
    }
}
