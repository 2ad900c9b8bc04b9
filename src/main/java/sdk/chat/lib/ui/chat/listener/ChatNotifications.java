package sdk.chat.lib.ui.chat.listener;

import android.app.NotificationManager;
import android.content.Context;

import chat.core.lib.base.settings.prefs.ChatPreferences;

/**
 * Keeps the chat notification in step with what is unread.
 */
public final class ChatNotifications {
    /** Id the chat notification is posted under. */
    private static final int NOTIFICATION_ID = 5;

    private static String currentRoomId;

    private ChatNotifications() {
    }

    /**
     * The room shown now; its messages need no notification.
     */
    public static void setCurrentRoom(String roomId) {
        currentRoomId = roomId;
    }

    /**
     * Removes the chat notification once nothing is unread.
     */
    public static void refreshBadge() {
        Context context = ChatPreferences.getAppContext();
        if (context != null && ChatPreferences.getUnreadTotal() == 0) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    }
}
