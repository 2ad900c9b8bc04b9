package sdk.chat.lib.core.model;

import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;

/**
 * A message that arrived in a room.
 */
public class ChatEvent {
    private final ChatMessage message;

    public ChatEvent(ChatMessage message) {
        this.message = message;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public String getRoomId() {
        return message.getRoomId();
    }

    public String getSenderId() {
        return message.getSenderId();
    }
}
