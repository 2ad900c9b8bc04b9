package chatlib.core.api.callback;

import chatlib.core.api.callback.request.ChatRoomRequest;

/**
 * Told whether a number can chat.
 */
public interface ChatRoomResultListener {
    /**
     * @param error   null on success
     * @param enabled whether a room can be opened with the number
     */
    void onChatAvailability(ChatRoomRequest error, boolean enabled);
}
