package chatsdk.core.module.api.request.callback;

/**
 * Result of asking whether a number can chat.
 */
public interface CheckTelnoCallback {
    void onOK(boolean isExist);

    void onNG(int errorCode);
}
