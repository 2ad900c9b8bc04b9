package sdk.chat.lib.ui.chat.engine;

import android.app.Activity;

import chat.core.lib.base.settings.prefs.ChatPreferences;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import sdk.chat.lib.ui.chat.listener.DeleteCallback;

/**
 * Stand-in for the chat SDK's message sender: hands messages to the in-memory chat server of
 * ChatPreferences. Only the members the chat module calls.
 */
public final class MessageSender {
    private MessageSender() {
    }

    /**
     * Sends the message (its status tells the outcome), then runs done.
     */
    public static void sendMessage(Activity activity, ChatMessage message, Runnable done) {
        ChatPreferences.send(message);
        done.run();
    }

    public static void deleteMessage(Activity activity, ChatMessage message, DeleteCallback callback) {
        if (ChatPreferences.delete(message)) {
            callback.onDeleted();
        } else {
            callback.onError("no room " + message.getRoomId());
        }
    }
}
