package imschat.lib.core.client.service.listener;

import imschat.lib.core.api.model.ChatNotice;
import chatkit.sdk.base.net.model.ChatMemberItem;
import chatkit.sdk.base.net.model.ChatRoomItem;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import java.util.List;

/**
 * Chat session events for the settings screen.
 */
public interface ChatEventListener {
    void onConnected();

    void onClose();

    void onLogin(String myName, boolean isChatEnable, boolean loginAfterDetail, List<String> unreadRoomIds, List<ChatRoomItem> rooms, List<ChatMemberItem> members);

    void onRoomList(String myName, boolean isChatEnable, List<String> unreadRoomIds, List<Boolean> readAccess, String roomIds);

    void onStatus(int resultCode);

    void onError(String chatRoomId, String errorCode, String errorMessage);

    void onUpdate(String chatRoomId, String userId, boolean isContract, String friendStatus);

    void onMessageUpdate(String chatRoomId, ChatMessage message);

    void onNotice(ChatNotice notice);

    void onMessage(String chatRoomId, String userId);

    void onRoomNotice(String chatRoomId, String userId);

    void onSync(boolean isResult, long createdDate);

    void onSyncTimeout(boolean isResult, long createdDate);
}
