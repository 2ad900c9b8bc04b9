package chatkit.sdk.base.view.impl.listener;

import chatkit.sdk.base.net.model.ChatError;
import chatkit.sdk.base.net.model.ChatMemberItem;
import chatkit.sdk.base.net.model.ChatRoomItem;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import java.util.List;

/**
 * Chat events for the member screens of a room.
 */
public interface ChatEventListener {
    void onOpen();

    void onClose();

    void onError(ChatError result);

    void onParticipantAdded(String roomId, String userId, boolean duplicate, String by);

    void onParticipantRemoved(String roomId, String userId, String by);

    void onParticipantsChanged(String roomId, boolean isLeader, List<String> participantIds, List<Boolean> isAddedParticipant, String groupId);

    void onRoleChanged(String roomId, String role);

    void onKeyReceived(String id, String key);

    void onRoomCountChanged(int roomCount);

    void onMessageReceived(String roomId, ChatMessage message);

    void onSyncResult(String sendId, boolean created, boolean hasNew, List<String> groupIds, List<ChatRoomItem> chatRooms, List<ChatMemberItem> members);

    void onVersionResult(boolean success, long version);

    void onSendVersionResult(boolean success, long version);
}
