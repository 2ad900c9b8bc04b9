package sdk.chat.lib.ui.chat.listener;

/**
 * Result of deleting a message.
 */
public interface DeleteCallback {
    void onDeleted();

    void onError(Object error);
}
