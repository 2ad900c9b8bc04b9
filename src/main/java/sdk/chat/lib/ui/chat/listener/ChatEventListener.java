package sdk.chat.lib.ui.chat.listener;

import sdk.chat.lib.core.model.ChatEvent;
import sdk.chat.lib.core.model.MessageItem;
import sdk.chat.lib.core.model.RoomData;
import sdk.chat.lib.core.model.RoomItem;
import java.util.List;

/**
 * Chat events for an open room.
 */
public interface ChatEventListener {
    void onChat(ChatEvent event);

    void onClose();

    void onRoomRefreshed(String roomId);

    void onGroupRoomAdded(String roomId, boolean confirmed, List<String> joinedUsers, List<Boolean> firstTimeUsers, String admin);

    void onUserStatusChanged(String roomId, String userId);

    void onPrivateRoomUserRemoved(String roomId, String userId, String by);

    void onPrivateRoomUserAdded(String roomId, String userId, boolean blocked, String by);

    void onRoomDataReceived(String roomId, RoomData data);

    void onLoginError(int error);

    void onLogout();

    void onConnectionClosed();

    void onRoomEnded(String roomId, String endTime);

    void onUploadProgress(boolean success, long bytes);

    void onDownloadProgress(boolean success, long bytes);

    void onLogin(String userId, boolean success, boolean searchResult, List<String> openRooms, List<RoomItem> rooms, List<MessageItem> messages);
}
