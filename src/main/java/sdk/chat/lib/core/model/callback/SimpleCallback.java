package sdk.chat.lib.core.model.callback;

/**
 * Result of a chat request without data.
 */
public interface SimpleCallback {
    void onSuccess();

    void onError(int errorCode);
}
