package chatsdk.ims.client.core.model;

import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;

/**
 * A message of the room list's event stream.
 */
public class ImsMessage {
    private final ChatMessage message;

    public ImsMessage(ChatMessage message) {
        this.message = message;
    }

    public ChatMessage getMessage() {
        return message;
    }
}
