package chatsdk.ims.client.ui.app.listener;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import chat.core.lib.base.settings.prefs.ChatPreferences;

/**
 * Announces in the app that the list of chat rooms changed.
 */
public final class RoomListNotifier {
    /** Local broadcast sent when the room list changed. */
    public static final String ACTION_ROOM_LIST_CHANGED = "jp.co.obbetec.mb050chatmodule.ROOM_LIST_CHANGED";

    private RoomListNotifier() {
    }

    public static void notifyChanged() {
        Context context = ChatPreferences.getAppContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_ROOM_LIST_CHANGED));
        }
    }
}
