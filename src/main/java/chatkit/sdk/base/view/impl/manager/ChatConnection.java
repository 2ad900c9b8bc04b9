package chatkit.sdk.base.view.impl.manager;

import android.content.Context;

import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * The device's connection as the chat sees it.
 */
public final class ChatConnection {
    private ChatConnection() {
    }

    public static boolean isOffline(Context context) {
        return !Utilities.isNetworkConnected(context);
    }
}
