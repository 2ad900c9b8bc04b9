package sdk.chat.lib.core.model.callback;

/**
 * Result of creating (or finding) a one-to-one room.
 */
public interface CreateRoomCallback {
    void onSuccess(String roomId, boolean blocked);

    void onError(int errorCode);
}
