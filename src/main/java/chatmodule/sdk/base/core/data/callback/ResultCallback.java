package chatmodule.sdk.base.core.data.callback;

/**
 * Result of a media operation.
 */
public interface ResultCallback {
    void onSuccess();

    void onError(Object error);
}
