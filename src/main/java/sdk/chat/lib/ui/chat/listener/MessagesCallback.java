package sdk.chat.lib.ui.chat.listener;

import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import java.util.List;

/**
 * Receives loaded messages.
 */
public interface MessagesCallback {
    void onMessagesLoaded(List<ChatMessage> messages);
}
