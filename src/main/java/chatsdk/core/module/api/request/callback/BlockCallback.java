package chatsdk.core.module.api.request.callback;

/**
 * Result of blocking a user.
 */
public interface BlockCallback {
    void onOK();

    void onNG(int errorCode);
}
