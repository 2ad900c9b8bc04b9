package chatsdk.ims.client.ui.app.listener;

import chatsdk.ims.client.core.model.ConversationMember;
import chatsdk.ims.client.core.model.ImsMessage;
import chatsdk.ims.client.core.model.MemberState;
import chatkit.sdk.base.net.model.ChatRoomItem;
import java.util.List;

/**
 * Chat events for the room list.
 */
public interface ChatListener {
    void onChat(ImsMessage message);

    void onConnected();

    void onClose();

    void onConnectionStateChanged(int state);

    void onSyncStarted(boolean full, long since);

    void onSyncFinished(boolean full, long since);

    void onPrivateRoomMeAdded(String roomId, boolean isPrivate, List<String> mandatoryMembers, List<Boolean> optionalMembers, String creator);

    void onPrivateRoomUserAdded(String roomId, String userId, boolean isMandatory, String role);

    void onPrivateRoomUserRemoved(String roomId, String userId, String by);

    void onMessageDelivered(String conversationId, String userId);

    void onMessageDisplayed(String conversationId, String userId);

    void onConversationChanged(String conversationId, boolean isMandatory, boolean isNew, List<String> members, List<ChatRoomItem> rooms, List<ConversationMember> memberStates);

    void onMemberStateChanged(String conversationId, MemberState member);
}
