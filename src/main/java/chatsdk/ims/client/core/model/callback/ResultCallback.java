package chatsdk.ims.client.core.model.callback;

/**
 * Result of a room request.
 */
public interface ResultCallback {
    void onSuccess();

    void onError(int errorCode);
}
