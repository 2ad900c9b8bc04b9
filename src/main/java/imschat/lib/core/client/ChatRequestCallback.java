package imschat.lib.core.client;

import chatlib.core.api.callback.request.ChatRoomRequest;

/**
 * Receives the outcome of a chat account request.
 */
public interface ChatRequestCallback {
    void onResult(ChatRoomRequest result);
}
