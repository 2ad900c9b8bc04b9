package chatsdk.core.module.api.request.callback;

import java.util.List;

/**
 * Result of creating a group room.
 */
public interface CreateGroupRoomCallback {
    void onOK(String roomId, List<String> invitedUsers, List<Boolean> blockedUsers);

    void onNG(int errorCode);
}
