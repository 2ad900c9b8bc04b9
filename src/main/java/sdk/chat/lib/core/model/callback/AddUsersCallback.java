package sdk.chat.lib.core.model.callback;

/**
 * Result of adding users to a room.
 */
public interface AddUsersCallback {
    void onSuccess(String[] addedUsers, boolean[] rejectedUsers);

    void onError(int errorCode);
}
