package sdk.chat.lib.core.model.callback;

import java.util.List;

/**
 * Result of creating a group room from a one-to-one room.
 */
public interface GroupRoomCallback {
    void onSuccess(String roomId, List<String> joinedUserIds, List<Boolean> blockedUsers);

    void onError(int errorCode);
}
