package chatlib.core.api.callback;

import chatlib.core.api.callback.request.ChatRoomRequest;

/**
 * Told which room was opened for a number.
 */
public interface ChatRoomListener {
    /**
     * @param error  null on success
     * @param roomId the room, or null when none could be opened
     */
    void onChatRoomResult(ChatRoomRequest error, String roomId);
}
