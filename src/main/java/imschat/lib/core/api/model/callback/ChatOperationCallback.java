package imschat.lib.core.api.model.callback;

/**
 * Result of a chat setting change.
 */
public interface ChatOperationCallback {
    void onSuccess();

    void onFailure(int failureMode);
}
