package chatsdk.ims.client.ui.app.manager;

import android.content.Context;

import imschat.lib.core.client.service.manager.ChatSettingsStore;
import sdk.chat.lib.ui.chat.engine.ChatSettings;

/**
 * The state of the account's chat service.
 */
public final class ServiceState {
    private ServiceState() {
    }

    /**
     * 3 when the account may not use chat.
     */
    public static int getServiceStatus(Context context) {
        return ChatSettingsStore.getAuthState(context);
    }

    public static boolean isChatDisabled(Context context) {
        return ChatSettings.isChatRestricted(context);
    }

    public static boolean isSuspended(Context context) {
        return ChatSettings.getUserStatus(context) == 3;
    }
}
